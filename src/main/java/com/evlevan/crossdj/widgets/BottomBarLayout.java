/*
 * Arranges four bottom-bar buttons (cue, play, sync and master downbeat) in one row. onMeasure
 * gives cue and play one shared width and sync and master downbeat another, both as a fraction of
 * the bar width that depends on orientation and is capped by a dimension resource. onLayout
 * spreads three slots with equal gaps over the full width, or over 70% of it in landscape. Sync
 * and master downbeat share the third slot, and only visible ones are placed. mPlayerIdx 0 fills
 * the row from the left; other values fill it from the right edge.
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

public final class BottomBarLayout extends ViewGroup {

    private View mCueBtn;
    private View mPlayBtn;
    private View mSyncBtn;
    private View mMasterDownBeatBtn;

    /**
     * Set through setPlayerIdx, which does not request a layout, so a change shows at the next
     * layout pass.
     */
    private int mPlayerIdx;

    public BottomBarLayout(Context context) {
        super(context);
    }

    public BottomBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomBarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BottomBarLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setPlayerIdx(int playerIdx) {
        mPlayerIdx = playerIdx;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // All four ids must be present: measure and layout use these fields with no null checks.
        mCueBtn = findViewById(R.id.cueBtn);
        mPlayBtn = findViewById(R.id.playBtn);
        mSyncBtn = findViewById(R.id.syncBtn);
        mMasterDownBeatBtn = findViewById(R.id.masterDownBeatBtn);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Spec sizes are used whatever the spec mode, and they become this view's size directly.
        int totalMeasuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int totalMeasuredHeight = MeasureSpec.getSize(heightMeasureSpec);


        // Every button fills the parent's height minus the vertical padding.
        int measureSpecHeightMatchParent = getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), LayoutParams.MATCH_PARENT);

        setMeasuredDimension(totalMeasuredWidth, totalMeasuredHeight);

        int controlBtnRequestedWidth, syncBtnRequestedWidth;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // For example, a 1000-pixel-wide bar gives 230-pixel buttons in landscape and 300 in
            // portrait, before the cap below.
            controlBtnRequestedWidth = (int) (totalMeasuredWidth * 0.23f);
            syncBtnRequestedWidth = (int) (totalMeasuredWidth * 0.23f);
        } else {
            controlBtnRequestedWidth = (int) (totalMeasuredWidth * 0.3f);
            syncBtnRequestedWidth = (int) (totalMeasuredWidth * 0.3f);
        }

        int controlBtnMaxWidth = getResources().getDimensionPixelSize(R.dimen.control_btn_max_width);

        // The cap limits both widths together, so all four buttons stay the same width once it
        // applies.
        if (controlBtnRequestedWidth > controlBtnMaxWidth) {
            controlBtnRequestedWidth = controlBtnMaxWidth;
            syncBtnRequestedWidth = controlBtnMaxWidth;
        }

        int controlBtnWidthMeasureSpec = MeasureSpec.makeMeasureSpec(controlBtnRequestedWidth, MeasureSpec.EXACTLY);
        int syncBtnWidthMeasureSpec = MeasureSpec.makeMeasureSpec(syncBtnRequestedWidth, MeasureSpec.EXACTLY);

        mCueBtn.measure(controlBtnWidthMeasureSpec, measureSpecHeightMatchParent);
        mPlayBtn.measure(controlBtnWidthMeasureSpec, measureSpecHeightMatchParent);

        mSyncBtn.measure(syncBtnWidthMeasureSpec, measureSpecHeightMatchParent);
        // These two share one slot, so they get the same width.
        mMasterDownBeatBtn.measure(syncBtnWidthMeasureSpec, measureSpecHeightMatchParent);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int totalWidth = getWidth();

        // In landscape the row uses only 70% of the width; the rest on the far side is left empty.
        float scaleWidthFactor = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 0.7f : 1.0f;

        // Four equal gaps surround three slots. For example, a width of 1000 in landscape with
        // 200-pixel buttons gives (700-600)/4=25.
        int spaceBetweenBtns = (int) ((totalWidth * scaleWidthFactor - mCueBtn.getMeasuredWidth() -
                mPlayBtn.getMeasuredWidth() - mSyncBtn.getMeasuredWidth()) / 4f);

        int xOffset = spaceBetweenBtns;
        if (mPlayerIdx == 0) {
            // Player 0 runs left to right: cue, then play, then the sync slot. In the example that
            // puts cue at 25–225, play at 250–450 and sync at 475–675. Left padding is ignored;
            // the top is inset by the top padding.
            mCueBtn.layout(
                    xOffset,
                    getPaddingTop(),
                    xOffset + mCueBtn.getMeasuredWidth(),
                    getPaddingTop() + mCueBtn.getMeasuredHeight());

            xOffset += mCueBtn.getMeasuredWidth() + spaceBetweenBtns;

            mPlayBtn.layout(
                    xOffset,
                    getPaddingTop(),
                    xOffset + mPlayBtn.getMeasuredWidth(),
                    getPaddingTop() + mPlayBtn.getMeasuredHeight());

            xOffset += mPlayBtn.getMeasuredWidth() + spaceBetweenBtns;

            // Both share the same x, so they overlap if both are visible; a hidden one keeps its
            // previous position.
            if (mSyncBtn.getVisibility() == View.VISIBLE)
                mSyncBtn.layout(
                        xOffset,
                        getPaddingTop(),
                        xOffset + mSyncBtn.getMeasuredWidth(),
                        getPaddingTop() + mSyncBtn.getMeasuredHeight());
            if (mMasterDownBeatBtn.getVisibility() == View.VISIBLE)
                mMasterDownBeatBtn.layout(
                        xOffset,
                        getPaddingTop(),
                        xOffset + mMasterDownBeatBtn.getMeasuredWidth(),
                        getPaddingTop() + mMasterDownBeatBtn.getMeasuredHeight());

        } else {

            // Other players count from the right edge: play is outermost, then cue, then the sync
            // slot.
            mPlayBtn.layout(
                    totalWidth - xOffset - mPlayBtn.getMeasuredWidth(),
                    getPaddingTop(),
                    totalWidth - xOffset,
                    getPaddingTop() + mPlayBtn.getMeasuredHeight());

            xOffset += mPlayBtn.getMeasuredWidth() + spaceBetweenBtns;


            mCueBtn.layout(
                    totalWidth - xOffset - mCueBtn.getMeasuredWidth(),
                    getPaddingTop(),
                    totalWidth - xOffset,
                    getPaddingTop() + mCueBtn.getMeasuredHeight());

            xOffset += mPlayBtn.getMeasuredWidth() + spaceBetweenBtns;

            if (mSyncBtn.getVisibility() == View.VISIBLE)
                mSyncBtn.layout(
                        totalWidth - xOffset - mSyncBtn.getMeasuredWidth(),
                        getPaddingTop(),
                        totalWidth - xOffset,
                        getPaddingTop() + mSyncBtn.getMeasuredHeight());

            if (mMasterDownBeatBtn.getVisibility() == View.VISIBLE)
                mMasterDownBeatBtn.layout(
                        totalWidth - xOffset - mMasterDownBeatBtn.getMeasuredWidth(),
                        getPaddingTop(),
                        totalWidth - xOffset,
                        getPaddingTop() + mMasterDownBeatBtn.getMeasuredHeight());
        }
    }
}
