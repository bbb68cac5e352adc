/*
 * A RelativeLayout that measures and places its children by fixed rules instead of
 * relative-position rules. It expects three children in index order: a collection button at 0, an
 * info and search area at 1, and a flag view at 2. The button is sized from the bar height, child
 * 1 gets the remaining width, and the flag gets that same width at half the bar height. playerIdx
 * selects the side: 0 puts the button on the left, and any other value puts it on the right.
 * onMeasure writes the side margins of child 1 that onLayout then reads, so both methods must
 * agree on the side.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class TopBarRelativeLayout extends RelativeLayout {

    /**
     * 0 puts the button on the left, any other value mirrors the bar; defaults to 0.
     */
    private int playerIdx;


    public TopBarRelativeLayout(Context context) {
        super(context);
    }

    public TopBarRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TopBarRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredTotalHeight = MeasureSpec.getSize(heightMeasureSpec);
        int measuredTotalWidth = MeasureSpec.getSize(widthMeasureSpec);

        //Measure First view
        View collectionBtn = getChildAt(0);
        RelativeLayout.LayoutParams collectionBtnlp = (RelativeLayout.LayoutParams) collectionBtn
                .getLayoutParams();
        // Button height is the bar height less its vertical margins.
        int measuredCollectionBtnHeight = measuredTotalHeight - collectionBtnlp.topMargin
                - collectionBtnlp.bottomMargin;
        // Width is also taken from the bar height, so the button is square when its margins match:
        // height 48 with 4 px margins all round gives 40 by 40.
        int measuredCollectionBtnWidth = measuredTotalHeight - collectionBtnlp.leftMargin
                - collectionBtnlp.rightMargin;
        collectionBtn.measure(
                MeasureSpec.makeMeasureSpec(measuredCollectionBtnWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredCollectionBtnHeight, MeasureSpec.EXACTLY));

        //Measure Second View
        View layoutInfoAndStripSearch = getChildAt(1);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layoutInfoAndStripSearch
                .getLayoutParams();

        // Child 1's side margins are rewritten on every measure pass, and the half-height gap goes
        // on the end away from the button.
        if (playerIdx == 0) {
            lp.rightMargin = measuredTotalHeight / 2; // Hack so the evlevanFlag does not go
            // behind the SearchStrip
            lp.leftMargin = 0;
        } else {
            lp.leftMargin = measuredTotalHeight / 2;
            lp.rightMargin = 0;
        }

        // Child 1 gets what the button and all margins leave: width 400, height 48, a 40 px button
        // with 4 px margins and a 24 px gap give 400 - 40 - 8 - 24 = 328 px.
        layoutInfoAndStripSearch.measure(
                MeasureSpec.makeMeasureSpec(measuredTotalWidth
                        - measuredCollectionBtnWidth
                        - collectionBtnlp.leftMargin
                        - collectionBtnlp.rightMargin
                        - lp.leftMargin
                        - lp.rightMargin, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredTotalHeight
                        - lp.topMargin - lp.bottomMargin, MeasureSpec.EXACTLY));
        //Measure Third view
        View evlevanFlag = getChildAt(2);
        // The flag uses child 1's width, and its height is half the bar height less child 1's
        // vertical margins, not its own.
        evlevanFlag.measure(
                MeasureSpec.makeMeasureSpec(measuredTotalWidth
                                - measuredCollectionBtnWidth - collectionBtnlp.leftMargin
                        - collectionBtnlp.rightMargin - lp.leftMargin
                        - lp.rightMargin, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredTotalHeight / 2
                        - lp.topMargin - lp.bottomMargin, MeasureSpec.EXACTLY));

        // Spec sizes are taken whatever the spec modes are.
        setMeasuredDimension(measuredTotalWidth, measuredTotalHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Used to center the flag vertically.
        int totalHeight = getHeight();
        if (playerIdx == 0) {
            //Set collection button layout
            View collectionBtn = getChildAt(0);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) collectionBtn
                    .getLayoutParams();
            // The button sits at its own margins from the left edge and is always placed, even
            // when it is GONE.
            collectionBtn.layout(lp.leftMargin, lp.topMargin, lp.leftMargin
                            + collectionBtn.getMeasuredWidth(),
                    lp.topMargin + collectionBtn.getMeasuredHeight());

            //Set infoAndStripSearch layout
            int xOffset = lp.leftMargin + collectionBtn.getMeasuredWidth()
                    + lp.rightMargin;
            // xOffset is where the button's right margin ends; children 1 and 2 start there plus
            // their own left margins.
            View infoLayout = getChildAt(1);
            // GONE children are skipped; INVISIBLE ones are still placed.
            if (infoLayout.getVisibility() != View.GONE) {
                RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) infoLayout
                        .getLayoutParams();
                infoLayout.layout(xOffset + lp1.leftMargin, lp1.topMargin, xOffset
                                + lp1.leftMargin + infoLayout.getMeasuredWidth(),
                        lp1.topMargin + infoLayout.getMeasuredHeight());
            }
            //Set evlevan Flag layout
            View evlevanFlag = getChildAt(2);
            if (evlevanFlag.getVisibility() != View.GONE) {
                RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) evlevanFlag
                        .getLayoutParams();
                // Vertical centering with halving shifts: bar 48 and flag 24 give a top of 12 and
                // a bottom of 36.
                evlevanFlag.layout(xOffset + lp1.leftMargin,
                        (totalHeight - evlevanFlag.getMeasuredHeight()) >> 1,
                        xOffset + lp1.leftMargin + evlevanFlag.getMeasuredWidth(),
                        (evlevanFlag.getMeasuredHeight() + totalHeight) >> 1);
            }
        } else {
            //Set infoAndStripSearch layout
            View infoLayout = getChildAt(1);
            // When the button is on the right, child 1 starts at its left margin, which onMeasure
            // set to half the bar height.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) infoLayout
                    .getLayoutParams();
            if (infoLayout.getVisibility() != View.GONE) {
                infoLayout.layout(lp.leftMargin, lp.topMargin, lp.leftMargin
                                + infoLayout.getMeasuredWidth(),
                        lp.topMargin + infoLayout.getMeasuredHeight());
            }
            // The button follows child 1 and its right margin (0 here). With the numbers above,
            // child 1 spans 24 to 352, so the button spans 356 to 396.
            int xOffset = lp.leftMargin + infoLayout.getMeasuredWidth() + lp.rightMargin;
            //Set evlevan Flag layout
            View evlevanFlag = getChildAt(2);
            if (evlevanFlag.getVisibility() != View.GONE) {
                // The flag is placed from child 1's left margin, not its own.
                evlevanFlag.layout(lp.leftMargin,
                        (totalHeight - evlevanFlag.getMeasuredHeight()) >> 1,
                        lp.leftMargin + evlevanFlag.getMeasuredWidth(),
                        (evlevanFlag.getMeasuredHeight() + totalHeight) >> 1);
            }
            //Set collection button layout
            View collectionBtn = getChildAt(0);
            RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) collectionBtn
                    .getLayoutParams();
            collectionBtn.layout(lp1.leftMargin + xOffset, lp1.topMargin, lp1.leftMargin + xOffset
                            + collectionBtn.getMeasuredWidth(),
                    lp1.topMargin + collectionBtn.getMeasuredHeight());
        }

    }

    /**
     * Does not request a new layout; the side changes on the next measure and layout pass.
     */
    public void setPlayerIdx(int playerIdx) {
        this.playerIdx = playerIdx;
    }
}
