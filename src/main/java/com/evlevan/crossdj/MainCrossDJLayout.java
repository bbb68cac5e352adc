/*
 * Measures and positions the main DJ screen's children by hand instead of using RelativeLayout
 * rules. onFinishInflate caches the child views once. onMeasure then gives each child an exact
 * size derived from the total size: a top bar takes 15% of the height (capped), the bottom
 * crossfader bar has the same height, and the waveforms fill the rest. onLayout places the
 * children using those measured sizes and the stored bar height. Tablets add a mixer strip above
 * the crossfader, while phones add a vumeter, a sampler slider and a sampler button in the middle,
 * and both passes report touch zones to the activity's tutorial view.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.evlevan.crossdj.widgets.DynamicTutoView;

/**
 * A RelativeLayout that has a custom measure specs.
 */
public final class MainCrossDJLayout extends RelativeLayout {

    private View mPlayerFragmentContainer;
    private View mSyncBeatmatcherView;
    private View mBtnSwitcherLayout;
    private View mAutomixLabel;
    private View mVumeterPhoneView;
    private View mCrossfaderView;
    private View mMixerTabletView;
    private View mMoreViewContainer;
    private View mDynamicTutoView;
    private View mWaveformsView;
    private View mBtnMore;
    private View mBtnWaveform;
    private View mVolumeSampler;
    private View mBtnSampler;

    /**
     * Top bar height computed in onMeasure and reused by onLayout for the sync view's left edge
     * and the more-view container's top, so it is only valid after a measure pass.
     */
    int mMeasuredTopBarHeight;
    boolean isInTutoMode = true;


    public MainCrossDJLayout(Context context, AttributeSet attrs,
                             int defStyle) {
        super(context, attrs, defStyle);
    }

    public MainCrossDJLayout(Context context) {
        this(context, null);
    }

    public MainCrossDJLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Tablet layouts supply a mixer view; phone layouts supply a master vumeter and a sampler
        // button, and the fields for the other variant stay null. onMeasure and onLayout branch on
        // CrossDJActivity.sIsLayoutTablet instead of this value, so that flag has to match this
        // resource for the fields they use to be non-null.
        final boolean isLayoutTablet = getResources().getBoolean(R.bool.isLayoutTablet);

        mPlayerFragmentContainer = findViewById(R.id.player_fragment_container);
        mSyncBeatmatcherView = findViewById(R.id.sync_beatmatcher_layout);
        mBtnSwitcherLayout = findViewById(R.id.btn_switch_layout);
        mAutomixLabel = findViewById(R.id.automix_label);
        mCrossfaderView = findViewById(R.id.crossfader_layout);
        mBtnMore = findViewById(R.id.toggle_more_view_btn);
        mMoreViewContainer = findViewById(R.id.more_view_container);
        mDynamicTutoView = findViewById(R.id.dynamic_tuto_view);
        mWaveformsView = findViewById(R.id.waveforms_layout);
        mBtnWaveform = findViewById(R.id.toggle_waveform_btn);
        // The sampler volume slider may be absent, so measure and layout check it for null and
        // GONE before touching it.
        mVolumeSampler = findViewById(R.id.sampler_global_vol_slider);
        if (isLayoutTablet) {
            mMixerTabletView = findViewById(R.id.mixer_layout);
        } else {
            mVumeterPhoneView = findViewById(R.id.master_vumeter);
            mBtnSampler = findViewById(R.id.switch_sampler_btn);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    @SuppressWarnings("SuspiciousNameCombination")
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Only the sizes are read and the spec modes are ignored, so this view always claims the
        // full given size at the end.
        final int measuredTotalWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int measuredTotalHeight = MeasureSpec.getSize(heightMeasureSpec);

        int yOffset = 0;
        // On tablets yOffset reserves the mixer strip's height, which is subtracted from the
        // waveform height and added to the space reserved around the more-view container.
        if (CrossDJActivity.sIsLayoutTablet) {
            yOffset = getResources().getDimensionPixelSize(R.dimen.mixerSpace);
        }

        measureChildWithExactSize(mPlayerFragmentContainer, measuredTotalWidth,
                measuredTotalHeight);

        final int maxBarHeight = getResources().getDimensionPixelSize(R.dimen.control_bar_max_height);

        // Example: a height of 1000 px gives 150; if control_bar_max_height were 120 px, the cap
        // below would make it 120. The bottom bar reuses this value.
        mMeasuredTopBarHeight = (int) (measuredTotalHeight * 0.15F);

        if (mMeasuredTopBarHeight > maxBarHeight) {
            mMeasuredTopBarHeight = maxBarHeight;
        }


        //set the tuto view Y collection btn zone
        if (((CrossDJActivity) getContext()).tutoView == null){
            ((CrossDJActivity) getContext()).tutoView = (DynamicTutoView) mDynamicTutoView;
        }
        ((CrossDJActivity) getContext()).tutoView.setCollectionBtnZone(mMeasuredTopBarHeight);

        // The sync/beatmatcher view spans the width minus one bar height on each side and fits
        // inside the top bar after its vertical margins; onLayout shifts it right by one bar
        // height so it ends up centered. Example: a width of 1920 with a 150 px bar gives 1620 px.
        final MarginLayoutParams mlp = (MarginLayoutParams) mSyncBeatmatcherView.getLayoutParams();
        measureChildWithExactSize(mSyncBeatmatcherView, measuredTotalWidth - mMeasuredTopBarHeight * 2,
                mMeasuredTopBarHeight - mlp.topMargin - mlp.bottomMargin);
        // On phones this height is subtracted from the middle zone handed to the vumeter and
        // sampler slider.
        final int measuredButtonSwitchLayoutHeight = measureButtonSwitchLayoutAndGiveHeight();

        // The two toggle buttons get the parent's own specs, so their size comes from their layout
        // params.
        measureChild(mBtnMore, widthMeasureSpec, heightMeasureSpec);
        measureChild(mBtnWaveform, widthMeasureSpec, heightMeasureSpec);

        if (CrossDJActivity.sIsLayoutTablet) {
            final int measuredZoneMixerHeight = getResources().getDimensionPixelSize(R.dimen.mixerSpace);
            // The mixer strip gets the full width and the fixed mixerSpace height, matching the
            // yOffset reserved above.
            measureChildWithExactSize(mMixerTabletView, measuredTotalWidth, measuredZoneMixerHeight);
        } else {
            final int measuredButtonSamplerViewHeight = measureButtonSamplerViewAndGiveHeight();
            // The middle zone is 70% of the height; after the switch row and sampler button are
            // subtracted, the remainder goes to the vumeter and the sampler slider. Example: 1000
            // px tall, an 80 px switch row and a 60 px sampler button give 560 px.
            final int middleZoneHeight = (int) (measuredTotalHeight * 0.7F);
            measureVumeter(middleZoneHeight - measuredButtonSwitchLayoutHeight - measuredButtonSamplerViewHeight);
            if (mVolumeSampler != null && mVolumeSampler.getVisibility() != GONE) {
                // Width follows the slider's layout params resolved against this view's width spec
                // with no padding; height is forced to the same middle-zone remainder given to the
                // vumeter.
                final int volSamplerWidthSpec = getChildMeasureSpec(widthMeasureSpec, 0, ((MarginLayoutParams) mVolumeSampler.getLayoutParams()).width);
                final int volSamplerHeightSpec = MeasureSpec
                        .makeMeasureSpec((middleZoneHeight - measuredButtonSwitchLayoutHeight - measuredButtonSamplerViewHeight), MeasureSpec.EXACTLY);

                mVolumeSampler.measure(volSamplerWidthSpec, volSamplerHeightSpec);
            }
        }

        final int measuredBottomBarHeight = mMeasuredTopBarHeight;

        // The crossfader gets 30% of the width and the bottom bar height, each less its own
        // margins; for example, 1920 px wide gives 576 px before margins.
        final int supposedCrossFaderWidth = (int) (measuredTotalWidth * 0.3F);
        measureCrossfader(supposedCrossFaderWidth, measuredBottomBarHeight);
        // getChildMeasureSpec treats the sum as padding, so with MATCH_PARENT the container
        // receives the parent size minus the top bar, crossfader, padding and tablet mixer strip,
        // floored at zero.
        final int heightMoreViewMeasureSpec = getChildMeasureSpec(heightMeasureSpec,
                mMeasuredTopBarHeight + mCrossfaderView.getMeasuredHeight()
                        + getPaddingTop() + getPaddingBottom() + yOffset, LayoutParams.MATCH_PARENT);
        final int widthMoreViewMeasureSpec = getChildMeasureSpec(widthMeasureSpec,
                getPaddingLeft() + getPaddingRight(), LayoutParams.MATCH_PARENT);
        mMoreViewContainer.measure(widthMoreViewMeasureSpec, heightMoreViewMeasureSpec);
        measureChildWithExactSize(mDynamicTutoView, measuredTotalWidth, measuredTotalHeight);
        // Waveforms fill what the two bars and the tablet mixer leave: on a phone 1000 px tall
        // with 150 px bars this gives 700 px.
        final int measuredWaveformHeight = measuredTotalHeight - mMeasuredTopBarHeight
                - measuredBottomBarHeight - yOffset;

        final MarginLayoutParams mlp1 = (MarginLayoutParams) mWaveformsView.getLayoutParams();
        // Waveform width excludes its horizontal margins so that the left-margin offset in
        // onLayout keeps it inside the view.
        measureChildWithExactSize(mWaveformsView, measuredTotalWidth - mlp1.leftMargin - mlp1.rightMargin, measuredWaveformHeight);


        setMeasuredDimension(measuredTotalWidth, measuredTotalHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int halfWidth;
        final int totalWidth = getWidth();
        final int totalHeight = getHeight();
        int yOffset = 0;

        //Begin with player fragments
        ViewGroup v = (ViewGroup) getChildAt(0);

        // The first two children in XML order are placed by index rather than through the cached
        // fields: child 0 sits at the origin at its measured size, and child 1 sits to its right,
        // stretching to the full width. Child 0 must be a ViewGroup or the cast fails.
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());

        View v2 = getChildAt(1);
        v2.layout(v.getMeasuredWidth(), 0, getWidth(), v2.getMeasuredHeight());

        ViewGroup.MarginLayoutParams marginlp = (ViewGroup.MarginLayoutParams) mSyncBeatmatcherView.getLayoutParams();
        // The x offset of one bar height matches the width reduction in onMeasure, so the view is
        // horizontally centered; its top is its own top margin.
        mSyncBeatmatcherView.layout(mMeasuredTopBarHeight, marginlp.topMargin, mMeasuredTopBarHeight + mSyncBeatmatcherView.getMeasuredWidth(),
                marginlp.topMargin + mSyncBeatmatcherView.getMeasuredHeight());

        // This is the full top-bar extent including margins; the waveforms, the switch row and the
        // tablet more button start below it.
        final int measuredSyncAndBeatMatcherHeight = mSyncBeatmatcherView.getMeasuredHeight() + marginlp.topMargin + marginlp.bottomMargin;
        yOffset += measuredSyncAndBeatMatcherHeight;

        //Btn switcher layout
        final int buttonSwitchLayoutWidth = mBtnSwitcherLayout.getMeasuredWidth();

        //Toggle more view button
        int offsetForMoreViewButton = 0;

        if (!CrossDJActivity.sIsLayoutTablet) {
            // On phones the vumeter and sampler slider sit below both the top bar and the switch
            // row.
            yOffset += mBtnSwitcherLayout.getMeasuredHeight();

            //get the vumeter width
            MarginLayoutParams marginlp1 = (MarginLayoutParams) mVumeterPhoneView.getLayoutParams();
            int vumeterWidth = mVumeterPhoneView.getMeasuredWidth();
            // Centering idiom used throughout: left = (total - w) >> 1 and right = (total + w) >>
            // 1. Example: a 200 px child in a 1080 px view spans 440 to 640.
            mVumeterPhoneView.layout((totalWidth - vumeterWidth) >> 1, marginlp1.topMargin + yOffset,
                    (totalWidth + vumeterWidth) >> 1, mVumeterPhoneView.getMeasuredHeight() + yOffset);

            //get the volume sampler
            if (mVolumeSampler != null && mVolumeSampler.getVisibility() != GONE) {
                MarginLayoutParams marginlp2 = (MarginLayoutParams) mVolumeSampler.getLayoutParams();
                // The slider is centered over the same vertical band as the vumeter, and its
                // bottom is derived from the vumeter's measured height.
                mVolumeSampler.layout((totalWidth - mVolumeSampler.getMeasuredWidth()) >> 1,
                        marginlp2.topMargin + yOffset,
                        (totalWidth + mVolumeSampler.getMeasuredWidth()) >> 1,
                        marginlp2.topMargin + yOffset + mVumeterPhoneView.getMeasuredHeight());
            }

            final int toggleMoreViewWidth = mBtnMore.getMeasuredWidth();
            MarginLayoutParams marginlp2 = (MarginLayoutParams) mBtnMore.getLayoutParams();
            // On phones the more button sits at the right edge just below the sync view's measured
            // height, mirroring the waveform toggle on the left.
            mBtnMore.layout(totalWidth - toggleMoreViewWidth - marginlp2.rightMargin,
                    marginlp2.topMargin + mSyncBeatmatcherView.getMeasuredHeight(),
                    totalWidth - marginlp2.rightMargin,
                    marginlp2.topMargin + mBtnMore.getMeasuredHeight() + mSyncBeatmatcherView.getMeasuredHeight());

            MarginLayoutParams marginlp3 = (MarginLayoutParams) mCrossfaderView.getLayoutParams();
            // Crossfader extent including its margins; the sampler button is stacked directly
            // above it.
            final int offsetBottom = mCrossfaderView.getMeasuredHeight() + marginlp3.topMargin + marginlp3.bottomMargin;

            //Button sampler
            MarginLayoutParams marginlp4 = (MarginLayoutParams) mBtnSampler.getLayoutParams();
            halfWidth = mBtnSampler.getMeasuredWidth() >> 1;
            // Bottom edge = total height - crossfader extent - own bottom margin. Horizontal
            // centering uses half the width on each side, so an odd width loses one pixel.
            mBtnSampler.layout((totalWidth >> 1) - halfWidth,
                    totalHeight - offsetBottom
                            - marginlp4.bottomMargin - mBtnSampler.getMeasuredHeight(),
                    (totalWidth >> 1) + halfWidth,
                    totalHeight - offsetBottom
                            - marginlp4.bottomMargin);
        }

        //Toggle waveforms button
        MarginLayoutParams marginlp1 = (MarginLayoutParams) mBtnWaveform.getLayoutParams();
        // The waveform toggle sits at its left margin, just below the sync view, on both phone and
        // tablet.
        mBtnWaveform.layout(marginlp1.leftMargin,
                marginlp1.topMargin + mSyncBeatmatcherView.getMeasuredHeight(),
                marginlp1.leftMargin + mBtnWaveform.getMeasuredWidth(),
                marginlp1.topMargin + mBtnWaveform.getMeasuredHeight()
                        + mSyncBeatmatcherView.getMeasuredHeight());

        //Waveforms layout
        if (mWaveformsView.getVisibility() != GONE) {
            // The waveforms start right under the full top bar, at their left margin.
            MarginLayoutParams marginlp2 = (MarginLayoutParams) mWaveformsView.getLayoutParams();
            mWaveformsView.layout(marginlp2.leftMargin, measuredSyncAndBeatMatcherHeight,
                    marginlp2.leftMargin + mWaveformsView.getMeasuredWidth(),
                    mWaveformsView.getMeasuredHeight() + measuredSyncAndBeatMatcherHeight);
        }
        // The switch row is centered directly under the top bar; on phones its height was already
        // added to yOffset for the vumeter.
        mBtnSwitcherLayout.layout((totalWidth - buttonSwitchLayoutWidth) >> 1,
                measuredSyncAndBeatMatcherHeight, (totalWidth + buttonSwitchLayoutWidth) >> 1,
                mBtnSwitcherLayout.getMeasuredHeight() + measuredSyncAndBeatMatcherHeight);

        //Automix label
        if (mAutomixLabel.getVisibility() != GONE) {
            // The automix label is bottom-centered at the same spot as the crossfader, each using
            // its own bottom margin.
            final int automixLabelWidth = mAutomixLabel.getMeasuredWidth();
            final int automixLabelHeight = mAutomixLabel.getMeasuredHeight();
            MarginLayoutParams lp = (MarginLayoutParams) mAutomixLabel.getLayoutParams();
            mAutomixLabel.layout((totalWidth - automixLabelWidth) >> 1,
                    totalHeight - automixLabelHeight - lp.bottomMargin,
                    (totalWidth + automixLabelWidth) >> 1,
                    totalHeight - lp.bottomMargin);
        }

        //Crossfader
        final int crossfaderHeight = mCrossfaderView.getMeasuredHeight();
        // The crossfader rectangle computed here is also sent to the activity's tutorial view,
        // which relies on onMeasure having already stored tutoView.
        final int crossfaderWidth = mCrossfaderView.getMeasuredWidth();
        MarginLayoutParams lp = (MarginLayoutParams) mCrossfaderView.getLayoutParams();
        mCrossfaderView.layout((totalWidth - crossfaderWidth) >> 1,
                totalHeight - crossfaderHeight - lp.bottomMargin,
                (totalWidth + crossfaderWidth) >> 1,
                totalHeight - lp.bottomMargin);

        //set the tuto view X crossfader zone
        ((CrossDJActivity) getContext()).tutoView.setCrossfaderZone((totalWidth - crossfaderWidth) >> 1,
                totalHeight - crossfaderHeight
                        - lp.bottomMargin,
                (totalWidth + crossfaderWidth) >> 1,
                totalHeight - lp.bottomMargin);

        // getHeight is read after the crossfader's layout call above, so it reflects the bounds
        // just set; the offset then lifts the tablet mixer above the crossfader bar.
        offsetForMoreViewButton += mCrossfaderView.getHeight() + lp.topMargin + lp.bottomMargin;

        if (CrossDJActivity.sIsLayoutTablet) {

            // The mixer strip spans the full width directly above the crossfader.
            mMixerTabletView.layout(0,
                    totalHeight - offsetForMoreViewButton - mMixerTabletView.getMeasuredHeight(),
                    totalWidth,
                    totalHeight - offsetForMoreViewButton);

            offsetForMoreViewButton += mMixerTabletView.getMeasuredHeight();

            MarginLayoutParams lp1 = (MarginLayoutParams) mBtnMore.getLayoutParams();
            final int toggleMoreViewWidth = mBtnMore.getMeasuredWidth();
            // On tablets the more button is centered below the switch row instead of sitting at
            // the right edge.
            mBtnMore.layout((totalWidth - toggleMoreViewWidth) >> 1,
                    mBtnSwitcherLayout.getMeasuredHeight() + measuredSyncAndBeatMatcherHeight + lp1.topMargin,
                    (totalWidth + toggleMoreViewWidth) >> 1,
                    mBtnSwitcherLayout.getMeasuredHeight() + measuredSyncAndBeatMatcherHeight + lp1.topMargin + mBtnMore.getMeasuredHeight());
        }

        MarginLayoutParams lp1 = (MarginLayoutParams) mMoreViewContainer.getLayoutParams();
        // The more-view container starts one top-bar height down, plus its margins, and keeps the
        // size measured from the reserved space.
        mMoreViewContainer.layout(lp1.leftMargin, lp1.topMargin + mMeasuredTopBarHeight,
                lp1.leftMargin + mMoreViewContainer.getMeasuredWidth(),
                lp1.topMargin + mMeasuredTopBarHeight + mMoreViewContainer.getMeasuredHeight());

        // The tutorial overlay is laid out last and fills the whole view.
        mDynamicTutoView.layout(0, 0, totalWidth, totalHeight);
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // Returns the index unchanged, so whenever a custom drawing order is in effect, children
        // still draw in index order.
        return i;
    }

    private int measureButtonSwitchLayoutAndGiveHeight() {
        MarginLayoutParams marginLp = (MarginLayoutParams) mBtnSwitcherLayout.getLayoutParams();
        // Both sizes are taken straight from the layout params as exact values, so they must be
        // pixel sizes rather than MATCH_PARENT or WRAP_CONTENT.
        mBtnSwitcherLayout.measure(MeasureSpec.makeMeasureSpec(marginLp.width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(marginLp.height, MeasureSpec.EXACTLY));
        return mBtnSwitcherLayout.getMeasuredHeight();

    }

    private int measureButtonSamplerViewAndGiveHeight() {
        MarginLayoutParams marginLp = (MarginLayoutParams) mBtnSampler.getLayoutParams();
        mBtnSampler.measure(MeasureSpec.makeMeasureSpec(marginLp.width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(marginLp.height, MeasureSpec.EXACTLY));
        // Unlike the switch-row helper, this height comes from the layout params rather than the
        // measured height, and it includes the vertical margins.
        return marginLp.height + marginLp.topMargin + marginLp.bottomMargin;
    }

    private void measureVumeter(int supposedHeight) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mVumeterPhoneView.getLayoutParams();
        final int measuredWidth = lp.width;
        // Width is the layout-param pixel width; height is the given zone less the vumeter's
        // vertical margins.
        final int measuredHeight = supposedHeight - lp.topMargin - lp.bottomMargin;
        mVumeterPhoneView.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));

    }

    private void measureCrossfader(int supposedWidth, int supposedHeight) {
        MarginLayoutParams marginlp = (MarginLayoutParams) mCrossfaderView.getLayoutParams();
        final int measuredWidth = supposedWidth - marginlp.leftMargin - marginlp.rightMargin;
        final int measuredHeight = supposedHeight - marginlp.topMargin - marginlp.bottomMargin;
        mCrossfaderView.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
        // The automix label gets the same inner size as the crossfader, so the two overlap
        // exactly.
        measureChildWithExactSize(mAutomixLabel, measuredWidth, measuredHeight);
    }

    private void measureChildWithExactSize(View child, int measuredWidth, int measuredHeight) {
        // Null children are skipped, which covers views absent from the current phone or tablet
        // layout.
        if (child != null) {
            child.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
        }
    }

}
