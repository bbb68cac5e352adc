/*
 * A ViewAnimator that picks the animations for each switch depending on whether the target or the
 * current child is the vinyl view, and that draws one chosen child above the others. setPlayerIdx
 * loads the slide animations for one side, and setVinylViewIndex names the vinyl child.
 * setDisplayedChild does nothing until setIsInitialized(true) has been called. The view listens to
 * its own in and out animations: it puts the moving children on hardware layers while they run,
 * and moves the top-drawn index when the out animation ends.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewAnimator;

import com.evlevan.crossdj.R;

public class CrossAnimator extends ViewAnimator implements Animation.AnimationListener {

    /**
     * The main slides are null until setPlayerIdx runs. The sub fades and the transition fade are
     * loaded in the constructor.
     */
    Animation mainAnimationIn = null;
    Animation mainAnimationOut = null;
    Animation subAnimationIn = null;
    Animation subAnimationOut = null;
    Animation transitionAnimation = null;
    private int vinylIndex;
    int playerIdx;

    /**
     * displayedIndex is the child drawn on top. hiddenIndex is the child being switched away from.
     * indexThatShouldBeDisplayed is the switch target.
     */
    int displayedIndex = 0;
    int hiddenIndex = 0;
    int indexThatShouldBeDisplayed = 0;

    private boolean isInitialized = false;

    public CrossAnimator(Context context) {
        this(context, null);
    }

    public CrossAnimator(Context context, AttributeSet attrs) {
        super(context, attrs);

        subAnimationIn = (AnimationUtils.loadAnimation(context, R.anim.fade_in));
        subAnimationOut = (AnimationUtils.loadAnimation(context, R.anim.fade_out));
        transitionAnimation = (AnimationUtils.loadAnimation(context, android.R.anim.fade_out));

        setChildrenDrawingOrderEnabled(true); //Children are drawn in the order given by getChildDrawingOrder
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        //We measure all the invisible views with the same size as the main parent
        for(int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // ViewAnimator keeps non-displayed children GONE. Measuring them at the parent's exact
            // size gives them full dimensions before they animate in.
            if(child.getVisibility() == View.GONE) {
                child.measure(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY));
            }
        }
    }

    public void setPlayerIdx(int playerIdx) {
        this.playerIdx = playerIdx;
        Context context = getContext();
        // Player 0 slides on the left side; every other index slides on the right.
        if (playerIdx == 0) {
            mainAnimationIn = (AnimationUtils.loadAnimation(context, R.anim.slide_in_left_no_fade));
            mainAnimationOut = (AnimationUtils.loadAnimation(context, R.anim.slide_out_left_no_fade));
        } else {
            mainAnimationIn = (AnimationUtils.loadAnimation(context, R.anim.slide_in_right_no_fade));
            mainAnimationOut = (AnimationUtils.loadAnimation(context, R.anim.slide_out_right_no_fade));
        }
        mainAnimationIn.setInterpolator(context, android.R.interpolator.decelerate_quad);
        mainAnimationOut.setInterpolator(context, android.R.interpolator.accelerate_quad);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setDisplayedChild(int whichChild, boolean hasTransition) {

        // Before initialization, switch requests are dropped rather than queued.
        if (isInitialized) {
            internalComputeAnimationAndChild(whichChild, hasTransition);
            super.setDisplayedChild(whichChild);
        }

    }

    private void internalComputeAnimationAndChild(int whichChild, boolean hasTransition) {
        // Four cases: entering the vinyl view slides it in while the old child fades out; leaving
        // the vinyl view slides it out with no in animation; a transition slides the old child
        // out; anything else cross-fades.
        if (whichChild == vinylIndex) {
            setInAnimation(mainAnimationIn);
            setOutAnimation(transitionAnimation);
        } else if (getDisplayedChild() == vinylIndex) {
            setOutAnimation(mainAnimationOut);
            setInAnimation(null);
        } else if (hasTransition) {
            setInAnimation(null);
            setOutAnimation(mainAnimationOut);
        } else {
            setInAnimation(subAnimationIn);
            setOutAnimation(subAnimationOut);
        }

        // This must run before super.setDisplayedChild, so getDisplayedChild still returns the old
        // child to store as hiddenIndex.
        indexThatShouldBeDisplayed = whichChild;

        // The vinyl view is raised at once so it slides in on top. For other targets the old child
        // stays on top until onAnimationEnd handles the out animation.
        if ( indexThatShouldBeDisplayed == vinylIndex) {
            displayedIndex = indexThatShouldBeDisplayed;
        }

        hiddenIndex = getDisplayedChild();
    }

    public void closePane(int whichChild) {
        if (isInitialized) {
            View childDisplayed = getChildAt(whichChild);
            // Slides the child back to zero horizontal offset over 250 ms on a hardware layer.
            childDisplayed.animate().translationX(0).withLayer().setDuration(250)
                    .setInterpolator(AnimationUtils.loadInterpolator(getContext(), android.R.interpolator.decelerate_cubic)).start();
        }
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int index) {
        // The last draw slot goes to displayedIndex, and the later children shift down one. For
        // example, with 3 children and displayedIndex 0, slots 0, 1 and 2 draw children 1, 2 and
        // 0.
        if(index == childCount - 1) {
            index = displayedIndex;
        } else if(index >= displayedIndex) {
            index++;
        }
        return index;
    }

    @Override
    public void setDisplayedChild(int whichChild) {
        // The standard entry point never requests the slide-out transition case.
        setDisplayedChild(whichChild, false);
    }

    public void setIsInitialized(boolean isInitialized) {
        this.isInitialized = isInitialized;
    }

    /**
     * This bypasses the isInitialized check, and it raises the target immediately because no
     * animation end will do so.
     */
    public void setDisplayedChildWithoutAnimation(int whichChild) {
        setInAnimation(null);
        setOutAnimation(null);
        displayedIndex = whichChild;
        hiddenIndex = getDisplayedChild();
        super.setDisplayedChild(whichChild);
    }

    public void setVinylViewIndex(int vinylIndex) {
        this.vinylIndex = vinylIndex;
    }

    private void unRegisterAnimationInternal(Animation animation) {
        if (animation != null) {
            animation.setAnimationListener(null);
        }
    }

    private void registerAnimationInternal(Animation animation) {
        if (animation != null) {
            animation.setAnimationListener(this);
        }
    }

    @Override
    public void setInAnimation(Animation inAnimation) {
        // Only the current in and out animations report to this listener. Replaced animations are
        // detached first, so a stale animation cannot change the indexes.
        unRegisterAnimationInternal(getInAnimation());
        super.setInAnimation(inAnimation);
        registerAnimationInternal(inAnimation);
    }

    @Override
    public void setOutAnimation(Animation outAnimation) {
        unRegisterAnimationInternal(getOutAnimation());
        super.setOutAnimation(outAnimation);
        registerAnimationInternal(outAnimation);
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Only the incoming child is promoted for the in animation, and only the outgoing child
        // for the out animation.
        View displayedChild = getChildAt(indexThatShouldBeDisplayed);
        View hiddenChild = getChildAt(hiddenIndex);

        if (displayedChild != null && animation == getInAnimation()) {
            displayedChild.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        if(hiddenChild != null && animation == getOutAnimation()) {
            hiddenChild.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        View displayedChild = getChildAt(indexThatShouldBeDisplayed);
        View hiddenChild = getChildAt(hiddenIndex);

        if (displayedChild != null && animation == getInAnimation()) {
            displayedChild.setLayerType(View.LAYER_TYPE_NONE, null);
            // Clears any leftover offset, such as one left by closePane or a drag, once the child
            // has settled.
            displayedChild.setTranslationX(0);
        }
        if(hiddenChild != null && animation == getOutAnimation()) {
            hiddenChild.setLayerType(View.LAYER_TYPE_NONE, null);
            hiddenChild.setTranslationX(0);
        }
        // Ending the out animation completes the switch by moving the target to the top of the
        // drawing order.
        if(animation == getOutAnimation()) {
            displayedIndex = indexThatShouldBeDisplayed;
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        //do nothing
    }
}
