/*
 * Vertical player layout that stacks a top bar, an optional switch-pane view, a main view, an
 * optional mixer spacer and a bottom bar, taking the full size offered by its parent's specs. The
 * bars and main view are found by id once inflation finishes, while the spacer is created in code
 * on tablet layouts. onMeasure gives the spacer and switch view their own heights, sizes both bars
 * from the total height, and hands what is left to the main view. onLayout then stacks the
 * children using those measured sizes and their margins, which relies on every child carrying
 * MarginLayoutParams.
 */
package com.evlevan.crossdj.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.crossdj.R;

public class PlayerViewGroup extends ViewGroup {

    private View mTopBar;
    private View mBottomBar;
    private View mMainView;
    private View mMixerSpace;
    private View mSwitchPaneLayout;

    /**
     * Chooses which side of the top bar gets the end margin in landscape: 0 sets the right margin,
     * any other value the left.
     */
    private int mPlayerIdx;

    public PlayerViewGroup(Context context) {
        super(context);
        initOptionnalViews();
    }

    public PlayerViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        initOptionnalViews();
    }

    public PlayerViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initOptionnalViews();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PlayerViewGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initOptionnalViews();
    }

    public void setPlayerIndex(int playerIdx) {
        mPlayerIdx = playerIdx;
    }

    /**
     * Runs from every constructor, so on tablets the spacer becomes the first child, ahead of any
     * inflated ones; its position on screen comes from onLayout, not from child order.
     */
    private void initOptionnalViews() {
        boolean isTablet = getResources().getBoolean(R.bool.isLayoutTablet);
        if (isTablet) {
            mMixerSpace = new View(getContext());
            mMixerSpace.setId(R.id.mixer_space_player);
            MarginLayoutParams mixerLp = new MarginLayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.mixerSpace));

            addView(mMixerSpace, mixerLp);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Top bar, main view and bottom bar are used without null checks in onMeasure and
        // onLayout, so the inflated layout must supply those ids; only the switch view may be
        // absent.
        mTopBar = findViewById(R.id.player_top_bar);
        mMainView = findViewById(R.id.player_main_view);
        mBottomBar = findViewById(R.id.player_bottom_bar);
        mSwitchPaneLayout = findViewById(R.id.btn_switch_layout);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    /**
     * Together with the generate methods, this keeps every child's params as MarginLayoutParams so
     * the casts in measuring and layout hold.
     */
    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return (p instanceof MarginLayoutParams);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //Views are laid out in this order : Top bar, switch pane button if there is one, main view, mixer space if there is one, bottom bar
        //Top and bottom bars are 15% of the whole height, capped to control_bar_max_height
        //Main view is sized to occupy the remaining space
        final int totalWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int totalHeight = MeasureSpec.getSize(heightMeasureSpec);

        int remainingHeight = totalHeight;

        setMeasuredDimension(totalWidth, totalHeight);

        //First, we measure spaceMixer if we're into 2 pane layout mode
        if (mMixerSpace != null) {
            // getChildMeasureSpec turns the spacer's fixed mixerSpace height into an exact spec,
            // so it keeps that height.
            measureChild(mMixerSpace, widthMeasureSpec, heightMeasureSpec);
            remainingHeight -= mMixerSpace.getMeasuredHeight();
        }

        //Then, if we have a switch pane button, we measure it
        if (mSwitchPaneLayout != null) {
            measureChildWithMargins(mSwitchPaneLayout, widthMeasureSpec, 0, heightMeasureSpec, 0);
            final MarginLayoutParams marginlp = (MarginLayoutParams) mSwitchPaneLayout.getLayoutParams();
            remainingHeight -= mSwitchPaneLayout.getMeasuredHeight() + marginlp.topMargin + marginlp.bottomMargin;
        }
        //Finally, we measure the top and bottom bars

        //We begin by adapting their height depending on orientation
        final int orientation = getResources().getConfiguration().orientation;
        // Worked example: a 1000px tall group gives 150px bars, but if control_bar_max_height is
        // 120px, both bars get 120px.
        int sizeControlBars = (int) (totalHeight * 0.15f);
        final int maxSizeBar = getResources().getDimensionPixelSize(R.dimen.control_bar_max_height);
        sizeControlBars = sizeControlBars > maxSizeBar ? maxSizeBar : sizeControlBars;
        int topControlBar = sizeControlBars;
        final MarginLayoutParams topBarlp = (MarginLayoutParams) mTopBar.getLayoutParams();
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            //In portrait, the top bar has a fixed height
            topControlBar = getResources().getDimensionPixelSize(R.dimen.top_bar_height);

        } else if (mPlayerIdx == 0) {
            // Margins are written here, before the top bar is measured, because measurePlayerViews
            // subtracts them from its width; setting them afterwards would leave the bar measured
            // at its old width.
            topBarlp.rightMargin = getResources().getDimensionPixelSize(R.dimen.margin_end_top_bar);
        } else {
            topBarlp.leftMargin = getResources().getDimensionPixelSize(R.dimen.margin_end_top_bar);
        }

        measurePlayerViews(mTopBar, topControlBar, widthMeasureSpec);
        measurePlayerViews(mBottomBar, sizeControlBars, widthMeasureSpec);
        // In portrait the top bar's fixed height is subtracted here, not the capped 15% value.
        remainingHeight -= topControlBar + sizeControlBars;

        //Finally, resolve bottom margin for top bar
        remainingHeight -= topBarlp.bottomMargin;

        // Example: 1000px minus 120px for each bar, a 40px switch view and a 10px top bar bottom
        // margin leaves exactly 710px for the main view.
        measurePlayerViews(mMainView, remainingHeight, widthMeasureSpec);
    }

    private void measurePlayerViews(View playerView, int heightBar, int widthMeasureSpec) {
        final int barHeightSpec = MeasureSpec.makeMeasureSpec(heightBar, MeasureSpec.EXACTLY);
        // Width is always MATCH_PARENT minus horizontal padding and the child's horizontal margins.
        final MarginLayoutParams lp = (MarginLayoutParams) playerView.getLayoutParams();
        final int barWidthSpec = getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin, LayoutParams.MATCH_PARENT);

        playerView.measure(barWidthSpec, barHeightSpec);
    }

    /**
     * Places a child at its left margin, with its top at yOffset plus its top margin, using its
     * measured size. It returns the child's bottom plus its bottom margin as the next yOffset;
     * padding is not applied here.
     */
    private int layoutPlayerViews(View playerView, int yOffset) {
        MarginLayoutParams lp = (MarginLayoutParams) playerView.getLayoutParams();

        final int bottomView = lp.topMargin + yOffset + playerView.getMeasuredHeight();

        playerView.layout(lp.leftMargin, lp.topMargin + yOffset, lp.leftMargin + playerView.getMeasuredWidth(), bottomView);

        return lp.bottomMargin + bottomView;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Each call feeds its returned yOffset to the next, so a height change in any child shifts
        // every child below it.
        int yOffset = layoutPlayerViews(mTopBar, 0);
        if (mSwitchPaneLayout != null) {
            yOffset = layoutPlayerViews(mSwitchPaneLayout, yOffset);
        }
        yOffset = layoutPlayerViews(mMainView, yOffset);
        if (mMixerSpace != null) {
            yOffset = layoutPlayerViews(mMixerSpace, yOffset);
        }
        layoutPlayerViews(mBottomBar, yOffset);
    }
}
