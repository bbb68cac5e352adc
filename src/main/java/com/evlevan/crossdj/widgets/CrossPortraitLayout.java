/*
 * Arranges four children, looked up by id once inflation finishes, into a portrait stack: a player
 * area on top, a crossfader bar along the bottom with an automix label centered over its top edge,
 * and a secondary container covering the space between a top bar and the crossfader. onMeasure
 * derives every child size from the bar height. onLayout then places the children from their
 * measured sizes and margin parameters, so it depends on a measure pass having run first. All four
 * ids must exist among the inflated children, because the cached references are used without null
 * checks.
 */
package com.evlevan.crossdj.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.crossdj.R;

public class CrossPortraitLayout extends ViewGroup {
    private View mPlayerFragmentContainer;
    private View mAutomixLabel;
    private View mCrossfaderView;
    private View mMoreViewContainer;

    public CrossPortraitLayout(Context context) {
        super(context);
    }

    public CrossPortraitLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CrossPortraitLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CrossPortraitLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The lookups run once here. onMeasure and onLayout use only these references and never
        // iterate the children, so any other child added to this group is neither measured nor
        // laid out.
        mPlayerFragmentContainer = findViewById(R.id.player_fragment_container);
        mAutomixLabel = findViewById(R.id.automix_label);
        mCrossfaderView = findViewById(R.id.bottom_layout);
        mMoreViewContainer = findViewById(R.id.more_view_container);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children without explicit params get margin params, because onLayout casts the
        // children's params to MarginLayoutParams.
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

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // Returning false for plain LayoutParams makes the framework convert them through
        // generateLayoutParams(LayoutParams), which keeps the casts in onLayout valid.
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int measuredTotalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredTotalHeight = MeasureSpec.getSize(heightMeasureSpec);
        int maxBarHeight = getResources().getDimensionPixelOffset(R.dimen.control_bar_max_height);

        // The bar takes 15% of the available height, capped by the control_bar_max_height
        // dimension: a 1000 px height gives 150 px, or the cap if that is smaller.
        int measuredBarHeight = (int) (measuredTotalHeight * 0.15f);
        if (measuredBarHeight > maxBarHeight) {
            measuredBarHeight = maxBarHeight;
        }


        /* Measure player fragment container */
        int widthMeasureSpecMatchParent = getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight(), LayoutParams.MATCH_PARENT);
        // The player area gets exactly the height left above the bar, e.g. 1000 - 150 = 850 px, at
        // full width minus horizontal padding.
        int heightPlayerContainerSpec = MeasureSpec.makeMeasureSpec(measuredTotalHeight - measuredBarHeight, MeasureSpec.EXACTLY);
        mPlayerFragmentContainer.measure(widthMeasureSpecMatchParent, heightPlayerContainerSpec);

        /* Measure automix label */
        measureChild(mAutomixLabel, widthMeasureSpec, heightMeasureSpec); //not constraint by fixed height

        /* Measure crossfader view */
        int heightMeasureSpecCrossfader = MeasureSpec.makeMeasureSpec(measuredBarHeight, MeasureSpec.EXACTLY);
        // The crossfader is forced to exactly the bar height at the padded full width. Its
        // measured height feeds the secondary container's height below.
        mCrossfaderView.measure(widthMeasureSpecMatchParent, heightMeasureSpecCrossfader);


        /* Measure more view container */

        int topBarHeight = getResources().getDimensionPixelSize(R.dimen.top_bar_height);
        // The secondary container's height is the parent height minus the crossfader height, the
        // top bar height and vertical padding. With 1000 px, a 150 px bar, a 100 px top bar and no
        // padding it is 750 px, which matches the span onLayout gives it when margins are zero.
        int heightMeasureSpecMoreViewContainer = getChildMeasureSpec(heightMeasureSpec, mCrossfaderView.getMeasuredHeight() + topBarHeight + getPaddingTop() + getPaddingBottom(), LayoutParams.MATCH_PARENT);
        int widthMeasureSpecMoreViewContainer = getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight(), LayoutParams.MATCH_PARENT);
        mMoreViewContainer.measure(widthMeasureSpecMoreViewContainer, heightMeasureSpecMoreViewContainer);

        // The spec sizes are reported as-is whatever their mode, so this view takes the full size
        // it is offered.
        setMeasuredDimension(measuredTotalWidth, measuredTotalHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int totalHeight = getHeight();
        int totalWidth = getWidth();

        /* Layout player fragment container */

        MarginLayoutParams marginLayoutParams = (MarginLayoutParams) mPlayerFragmentContainer.getLayoutParams();
        // Only margins position children here; the group's padding is not added to the
        // coordinates.
        mPlayerFragmentContainer.layout(marginLayoutParams.leftMargin, marginLayoutParams.topMargin, marginLayoutParams.leftMargin + mPlayerFragmentContainer.getMeasuredWidth(), marginLayoutParams.topMargin + mPlayerFragmentContainer.getMeasuredHeight());

        /* Layout automix label and crossfader view */
        marginLayoutParams = (MarginLayoutParams) mCrossfaderView.getLayoutParams();
        int halfAutomixLabel = mAutomixLabel.getMeasuredWidth() >> 1;
        // The crossfader top is counted up from the bottom edge, above the bottom margin. Both the
        // label's top and the secondary container's bottom use this value.
        int crossfaderTopPosition = totalHeight - mCrossfaderView.getMeasuredHeight() - marginLayoutParams.bottomMargin;
        // The label is centered horizontally and overlaps the top of the crossfader. The >> 1
        // halves with truncation, so a 1080 px width and a 201 px label give half 100 and a span
        // of 440 to 640, one pixel less than the measured width.
        mAutomixLabel.layout((totalWidth >> 1) - halfAutomixLabel, crossfaderTopPosition, (totalWidth >> 1) + halfAutomixLabel, crossfaderTopPosition + mAutomixLabel.getMeasuredHeight());
        mCrossfaderView.layout(marginLayoutParams.leftMargin, crossfaderTopPosition, +marginLayoutParams.leftMargin + mCrossfaderView.getMeasuredWidth(), totalHeight - marginLayoutParams.bottomMargin);

        marginLayoutParams = (MarginLayoutParams) mMoreViewContainer.getLayoutParams();
        int topBarHeight = getResources().getDimensionPixelSize(R.dimen.top_bar_height);
        // The container's bottom is pinned to the crossfader top rather than taken from its
        // measured height. Its top sits below the top bar, so it overlaps the player area.
        mMoreViewContainer.layout(marginLayoutParams.leftMargin, marginLayoutParams.topMargin + topBarHeight, marginLayoutParams.leftMargin + mMoreViewContainer.getMeasuredWidth(), crossfaderTopPosition);
    }


}
