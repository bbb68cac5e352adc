/*
 * Lets a user swap the views stacked in two side-by-side sliding containers, left side 0 and right
 * side 1. Each container holds one deck's locator/loop, FX, sampler and, outside the tablet
 * layout, mixer views, plus a default player view at mPlayerIndex. mCurrentIndexLeft and
 * mCurrentIndexRight record which child each side shows, and every toggle and close method reads
 * and updates them. A drag past the left or right edge of a pane button slides that side's view
 * away, and a release decides whether to open it or snap it back. A tap inside the button switches
 * both sides to the button's view, or closes what it opened.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.TextView;

import com.evlevan.crossdj.widgets.CrossAnimator;
import com.evlevan.crossdj.widgets.PlayerPaneButton;
import com.evlevan.crossdj.widgets.SamplerView;
import com.evlevan.crossdj.utils.CrossUtils;

public final class DoubleViewSlidingOverlay extends SimpleSlidingOverlay {
    /**
     * Both stay null in the tablet layout, where setSlidingContainer inflates no mixer, so
     * getMixer can return null there.
     */
    private MixerView mixerLeft = null, mixerRight = null;
    /**
     * Kept so a record or edit press on either sampler can be mirrored on both sides.
     */
    private SamplerView mSamplerLeft, mSamplerRight;

    public DoubleViewSlidingOverlay(Context context){
        super(context);
    }

    /**
     * Builds the left container first and the right second, and each call stores its container in
     * the matching left or right field.
     */
    public DoubleViewSlidingOverlay(Context context, CrossAnimator containerLayoutL, CrossAnimator containerLayoutR,
                                    LayoutInflater inflater) {
        super(context);
        setSlidingContainer(0, containerLayoutL, inflater);
        setSlidingContainer(1, containerLayoutR, inflater);
    }


    @Override
    public boolean closePaneIfNeeded(int playerIdx) {
        this.resetViewPosition();
        boolean anyChangeOnEdit = false;
        if (mCurrentIndexLeft != mPlayerIndex) {
            anyChangeOnEdit = true;
            // Each button's left-side opened flag is cleared, because the view it opened is about
            // to be replaced.
            final int al = mAdditionalViewsButtons.size();
            for (int i =0; i < al; i++) {
                mAdditionalViewsButtons.get(i).setPartOpened(0, false);
            }
            // Passing mPlayerIndex always takes the closing branch of toggleExclusiveView, so this
            // shows the player view on the left.
            this.toggleExclusiveView(mPlayerIndex, 0, true);
        }
        if (mCurrentIndexRight != mPlayerIndex) {
            anyChangeOnEdit = true;
            final int al = mAdditionalViewsButtons.size();
            for (int i =0; i < al; i++) {
                mAdditionalViewsButtons.get(i).setPartOpened(1, false);
            }
            this.toggleExclusiveView(mPlayerIndex, 1, true);
        }
        return anyChangeOnEdit;
    }


    @Override
    protected View.OnTouchListener getSwitchTouchListener() {
        return mAdditionnalViewSlideTouchListener;
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        mCurrentIndexRight =  mPlayerIndex;
        mCurrentIndexLeft =  mPlayerIndex;
    }

    /**
     * Tracks a drag from a PlayerPaneButton. The event's x is relative to the button, so a
     * negative x means the finger has left it on the left side and an x beyond its width means it
     * has left on the right side.
     */
    private View.OnTouchListener mAdditionnalViewSlideTouchListener = new View.OnTouchListener() {
        VelocityTracker velocity = null;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            PlayerPaneButton paneButton = (PlayerPaneButton) v;

            if (mContainerViewLeft == null) {
                return false;
            }

            // The distance a slow release must travel past the edge to open a pane: a quarter of
            // the left container's width, so 200 px for an 800 px container.
            final int minDiff = mContainerViewLeft.getWidth() / 4;

            // Obtained lazily and recycled on ACTION_UP, so each gesture gets a fresh tracker.
            if (velocity == null) {
                velocity = VelocityTracker.obtain();
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    float new_x = event.getX();
                    velocity.addMovement(event);
                    // Only a side that this button has not already opened follows the finger. The
                    // right-side offset is measured from the button's right edge, so the value
                    // passed is positive.
                    if (new_x < 0 && !paneButton.isPartOpened(0)) {
                        movePane(paneButton.getViewIndex(), new_x, 0);
                    }
                    else if(new_x > v.getWidth() && !paneButton.isPartOpened(1)){
                        movePane(paneButton.getViewIndex(), new_x - v.getWidth(), 1);
                    }
                    // The move is consumed so that the rest of the gesture keeps arriving here.
                    return true;
                case MotionEvent.ACTION_UP:
                    new_x = event.getX();
                    // A unit of 1 gives the velocity in pixels per millisecond, which is the scale
                    // the 1.5 threshold below uses.
                    velocity.computeCurrentVelocity(1);
                    float xVelocity = Math.abs(velocity.getXVelocity());
                    velocity.clear();
                    velocity.recycle();
                    velocity = null;
                    // A release outside the button finishes a slide on the side it left by. A
                    // release inside it counts as a tap.
                    if (new_x < 0 || new_x > v.getWidth()) {
                        int playerIdx;
                        if(new_x < 0){
                            playerIdx = 0;
                        }
                        else{
                            playerIdx = 1;
                        }
                        boolean wasPartOpen = paneButton.isPartOpened(playerIdx);
                        if (!wasPartOpen) {
                            // A pane opens when it was dragged past minDiff or flicked faster than
                            // 1.5 px/ms, and otherwise snaps back. With minDiff 200, a left
                            // release at -100 and 0.5 px/ms snaps back. The same release at 2.0
                            // px/ms, or at -300, opens the pane.
                            if (!(new_x > -minDiff && xVelocity < 1.5 && playerIdx == 0) && !(new_x - v.getWidth() < minDiff && xVelocity < 1.5 && playerIdx == 1)) {
                                // Clearing the flag on every button first means only this button
                                // owns the newly opened side.
                                final int al = mAdditionalViewsButtons.size();
                                for (int i =0; i < al; i++) {
                                    mAdditionalViewsButtons.get(i).setPartOpened(playerIdx, false);
                                }
                                paneButton.setPartOpened(playerIdx, !wasPartOpen);
                                toggleExclusiveView(paneButton.getViewIndex(), playerIdx, true);
                            } else {
                                // The drag was too short and too slow, so the view that slid away
                                // is returned to its place.
                                closePane(playerIdx);
                            }
                        }
                    } else {
                        // A tap on a button that reports CrossUtils.BOTH as opened toggles each
                        // side it opened, which returns a side showing the button's view to the
                        // player view. It then clears the button's flags.
                        if (paneButton.isPartOpened(CrossUtils.BOTH)) {
                            if(paneButton.isPartOpened(0)){
                                toggleExclusiveView(paneButton.getViewIndex(), 0, true);
                            }
                            if(paneButton.isPartOpened(1)){
                                toggleExclusiveView(paneButton.getViewIndex(), 1, true);
                            }
                            paneButton.setPartOpened(CrossUtils.BOTH, false);
                        } else {
                            // Otherwise the tap opens the button's view on both sides, after
                            // dropping any drag offsets and every button's opened flags.
                            resetViewPosition();
                            int al = mAdditionalViewsButtons.size();
                            for (int i = 0; i < al; i++) {
                                mAdditionalViewsButtons.get(i).setPartOpened(CrossUtils.BOTH, false);
                            }
                            int switchIndex = paneButton.getViewIndex();
                            changeTabViewForEachSide(switchIndex);
                            paneButton.setPartOpened(CrossUtils.BOTH, true);
                        }
                    }
            }

            // Returning false on DOWN and UP leaves those events free for the button's own
            // handling. Only MOVE is claimed.
            return false;
        }
    };

    /**
     * Record and edit modes exclude each other and are applied to both samplers together.
     */
    private SamplerView.OnControlButtonSelectedListener mOnControlButtonSelectedListener = new SamplerView.OnControlButtonSelectedListener() {

        @Override
        public void onControlButtonSelected(SamplerView samplerView, TextView controlButton, SamplerView.Control_Type type) {
            // The new state is the inverse of the pressed button's current selection, so each
            // press flips the mode.
            boolean controlOn = !controlButton.isSelected();
            switch (type) {
                case record:
                    if (mSamplerLeft != null) {
                        mSamplerLeft.setEditMode(false);
                        mSamplerLeft.setRecordMode(controlOn);
                    }
                    if (mSamplerRight != null) {
                        mSamplerRight.setEditMode(false);
                        mSamplerRight.setRecordMode(controlOn);
                    }
                    break;
                case edit:
                    if (mSamplerLeft != null) {
                        mSamplerLeft.setRecordMode(false);
                        mSamplerLeft.setEditMode(controlOn);
                    }
                    if (mSamplerRight != null) {
                        mSamplerRight.setRecordMode(false);
                        mSamplerRight.setEditMode(controlOn);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void setSlidingContainer(int playerIdx, CrossAnimator container, LayoutInflater inflater) {
        container.setPlayerIdx(playerIdx);
        // The container is flagged as not initialized while children are added, and flagged as
        // initialized once they are all in place.
        container.setIsInitialized(false);
        container.setVinylViewIndex(mPlayerIndex);
        MixerView mix = null;
        // The tablet layout gets no mixer here, and the mixer stays null for this side.
        if (!mIsTabletLayout) {
            mix = (MixerView) inflater.inflate(R.layout.mixer_view, container, false);
            mix.setPlayerIdx(playerIdx);
        }
        LocatorLoopView locatorLoopView;
        SamplerView sampView;
        // Inflated without attaching, so each view can be inserted at the child slot that the
        // toggle methods use as its index.
        locatorLoopView = (LocatorLoopView) inflater.inflate(R.layout.locator_loop_view, container, false);
        locatorLoopView.setPlayerIdx(playerIdx);
        container.addView(locatorLoopView, mLocatorLoopIndex);
        sampView = (SamplerView) inflater.inflate(R.layout.sampler_view, container, false);
        sampView.setPlayerIdx(playerIdx);
        sampView.setOnControlButtonListener(mOnControlButtonSelectedListener);
        if (playerIdx == 0) {
            mContainerViewLeft = container;
            mixerLeft = mix;
            mSamplerLeft = sampView;
            if(!mIsTabletLayout) {
                mContainerViewLeft.addView(mixerLeft, mEqIndex);
            }
        } else {
            mContainerViewRight = container;
            mixerRight = mix;
            mSamplerRight = sampView;
            if(!mIsTabletLayout) {
                mContainerViewRight.addView(mixerRight, mEqIndex);
            }
        }
        FxView fxView = (FxView) inflater.inflate(R.layout.fx_view, container, false);
        fxView.setPlayerIdx(playerIdx);

        container.addView(fxView, mFxIndex);
        container.addView(sampView, mSamplerIndex);
        container.setIsInitialized(true);
        // Each side starts on the player view with no transition, which matches the start index
        // set in init.
        container.setDisplayedChildWithoutAnimation(mPlayerIndex);
    }

    /**
     * Returns the width of the left container's player view, or -1 when it has no child at that
     * index.
     */
    private int getViewWidth(){
        View v = mContainerViewLeft.getChildAt(mPlayerIndex);
        if(v != null){
            return v.getWidth();
        }
        return -1;
    }

    @Override
    public MixerView getMixer(int playerIdx) {
        return playerIdx == 0 ? mixerLeft : mixerRight;
    }

    /**
     * Slides the player view on one side and shows the target child behind it. The left
     * translation is clamped to [-width, 0] and the right to [0, width]. For a 400 px left view,
     * -500 becomes -400, -120 stays -120 and 30 becomes 0.
     */
    public void movePane(int index, float translationX, int playerIdx){
        // Both sides are bounds-checked against the left container's child count.
        if(index >= 0 && index < mContainerViewLeft.getChildCount()){
            if(playerIdx == 0){
                View playerView = mContainerViewLeft.getChildAt(mCurrentIndexLeft);
                View v = mContainerViewLeft.getChildAt(index);
                v.setVisibility(View.VISIBLE);
                if(translationX < -playerView.getWidth()){
                    playerView.setTranslationX(-playerView.getWidth());
                }
                else{
                    if(translationX < 0){
                        playerView.setTranslationX(translationX);
                    }
                    else{
                        playerView.setTranslationX(0);
                    }
                }
            }
            else{
                View playerView = mContainerViewRight.getChildAt(mCurrentIndexRight);
                View v = mContainerViewRight.getChildAt(index);
                v.setVisibility(View.VISIBLE);
                if(translationX > playerView.getWidth()){
                    playerView.setTranslationX(playerView.getWidth());
                }
                else{
                    if(translationX < 0){
                        playerView.setTranslationX(0);
                    }
                    else{
                        playerView.setTranslationX(translationX);
                    }
                }
            }
        }
    }

    /**
     * The right side is toggled only if the left side accepted the index. The result is true only
     * when both sides succeed.
     */
    public boolean toggleExclusiveView(int index) {
        if (toggleExclusiveView(index, 0, false)) {
            if (toggleExclusiveView(index, 1, false)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean toggleExclusiveView(int index, int playerIdx) {
        return toggleExclusiveView(index, playerIdx, false);
    }

    /**
     * Only sides not already showing index are toggled, so both sides end up showing index,
     * whether it is a tool view or the player view.
     */
    public void changeTabViewForEachSide(int index){
        if (mCurrentIndexLeft != index) {
            toggleExclusiveView(index, 0, false);
        }
        if (mCurrentIndexRight != index) {
            toggleExclusiveView(index, 1, false);
        }
    }

    /**
     * Shows index on one side, or returns that side to the player view when index is already shown
     * there or is mPlayerIndex itself. Returns false only for an out-of-range index. mContext must
     * be a CrossDJActivity, or the cast throws.
     */
    public boolean toggleExclusiveView(int index, int playerIdx, boolean wasInTransition) {
        if (index >= 0 && index < mContainerViewLeft.getChildCount()) {

            if (playerIdx == 0) {

                // The activity gets the side (true for left) and whether the player view is now
                // shown, so it can update its side buttons.
                if (mCurrentIndexLeft != index && index != mPlayerIndex) { // if no view opened or select new view
                    mCurrentIndexLeft = index;
                    ((CrossDJActivity) mContext).manageLeftAndRightButtonVisibility(true, false);
                } else { // if same view selected close it to show vinyl
                    mCurrentIndexLeft = mPlayerIndex;
                    ((CrossDJActivity) mContext).manageLeftAndRightButtonVisibility(true, true);
                }

                mContainerViewLeft.setDisplayedChild(mCurrentIndexLeft, wasInTransition);
            }else{
                if (mCurrentIndexRight != index && index != mPlayerIndex) { // if no view opened or select new view
                    mCurrentIndexRight = index;
                    ((CrossDJActivity) mContext).manageLeftAndRightButtonVisibility(false, false);
                } else { // if same view selected close it to show vinyl
                    mCurrentIndexRight = mPlayerIndex;
                    ((CrossDJActivity) mContext).manageLeftAndRightButtonVisibility(false, true);
                }

                mContainerViewRight.setDisplayedChild(mCurrentIndexRight, wasInTransition);
            }

            // On phones, the sampler pane mode is 1 when both sides show the sampler and 0 when
            // only one does. The global sampler volume is shown only in the first case.
            if (!mIsTabletLayout) {
                boolean globalSamplerVolVisible = false;
                if (mCurrentIndexLeft == mSamplerIndex && mCurrentIndexRight == mSamplerIndex) { // show sampler volume layout for each player
                    mSamplerLeft.managePaneView(1);
                    mSamplerRight.managePaneView(1);
                    globalSamplerVolVisible = true;
                } else if (mCurrentIndexLeft == mSamplerIndex) {
                    mSamplerLeft.managePaneView(0);
                } else if (mCurrentIndexRight == mSamplerIndex) {
                    mSamplerRight.managePaneView(0);
                }
                ((CrossDJActivity) mContext).manageGlobalSamplerVolumeVisibility(globalSamplerVolVisible);
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean hasAllCurrentView(int viewToBeActive, int playerIdx) {
        return mCurrentIndexLeft == viewToBeActive && mCurrentIndexRight == viewToBeActive;
    }

    @Override
    public boolean toggleExclusiveViewWithNoAnimation(int index, int playerIdx) {
        if (index >= 0 && index < mContainerViewLeft.getChildCount()) {
            if(playerIdx == 0 || playerIdx == CrossUtils.BOTH) {
                if (mCurrentIndexLeft == index) {
                    mCurrentIndexLeft = mPlayerIndex;
                    ((CrossDJActivity) mContext).manageLeftAndRightButtonVisibility(true, true);
                } else {
                    mCurrentIndexLeft = index;
                    ((CrossDJActivity) mContext).manageLeftAndRightButtonVisibility(true, false);
                }
                mContainerViewLeft.setDisplayedChildWithoutAnimation(mCurrentIndexLeft);
            }
            if(playerIdx == 1|| playerIdx == CrossUtils.BOTH){
                if (mCurrentIndexRight == index) {
                    mCurrentIndexRight = mPlayerIndex;
                    ((CrossDJActivity) mContext).manageLeftAndRightButtonVisibility(false, true);
                } else {
                    mCurrentIndexRight = index;
                    ((CrossDJActivity) mContext).manageLeftAndRightButtonVisibility(false, false);
                }
                mContainerViewRight.setDisplayedChildWithoutAnimation(mCurrentIndexRight);
            }
        } else {
            return false;
        }
        return true;
    }

    public void resetViewPosition() {
        // Puts every child of both containers back at x 0 with full opacity, which undoes the
        // offsets left by movePane.
        for (int i = 0; i < mContainerViewLeft.getChildCount(); i++) {
            View v = mContainerViewLeft.getChildAt(i);
            v.setX(0);
            v.setAlpha(1.0f);
        }
        for (int i = 0; i < mContainerViewRight.getChildCount(); i++) {
            View v = mContainerViewRight.getChildAt(i);
            v.setX(0);
            v.setAlpha(1.0f);
        }
    }

    /**
     * Asks the container to close the view that this side currently shows.
     */
    public void closePane(int playerIdx) {
        if(playerIdx == 0) {
            mContainerViewLeft.closePane(mCurrentIndexLeft);
        }
        else{
            mContainerViewRight.closePane(mCurrentIndexRight);
        }
    }

    /**
     * Toggles the left side first and the right side only if that worked. Returns true when both
     * sides succeed.
     */
    public boolean toggleExclusiveViewWithNoAnimation(int index) {
        if(toggleExclusiveViewWithNoAnimation(index, 0)){
            if(toggleExclusiveViewWithNoAnimation(index, 1)){
                return true;
            }
        }
        return false;
    }

}
