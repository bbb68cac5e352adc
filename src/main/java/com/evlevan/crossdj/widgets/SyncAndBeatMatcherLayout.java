/*
 * Lays out exactly two children: child 0, which must be a SyncMeter, is measured as a square, and
 * child 1, the beat matcher, fills the lower half of the content area. The device orientation
 * decides both the square's size and where it sits: centred along the top in landscape, anchored
 * to the bottom-right corner in portrait. shouldShowBeatmatcher shows or hides child 1 with a
 * fade-in, switches the meter into its matching drawing mode and requests a new layout so
 * onMeasure and onLayout run again. Both layout passes cast child params to MarginLayoutParams,
 * which generateLayoutParams supplies for children inflated with attributes.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.evlevan.crossdj.R;

public final class SyncAndBeatMatcherLayout extends ViewGroup{

	/**
	 * Two separate instances of the same fade-in, so each child's animation can be cancelled and
	 * restarted on its own.
	 */
	Animation transitionAnimationBeatMatcher = null;
	Animation transitionAnimationSync = null;
	boolean shouldShowBeatMatcher = false;
	
	 public SyncAndBeatMatcherLayout(Context context, AttributeSet attrs, 
	            int defStyle) {
	        super(context, attrs, defStyle);
	        transitionAnimationSync = AnimationUtils.loadAnimation(context, R.anim.fade_in);
	        transitionAnimationBeatMatcher = AnimationUtils.loadAnimation(context, R.anim.fade_in);

	    }

	    public SyncAndBeatMatcherLayout(Context context) {
	        this(context, null);
	    }

	    public SyncAndBeatMatcherLayout(Context context, AttributeSet attrs) {
	        this(context, attrs, 0);
	    }
	    
	 @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	        final int paddingTop = getPaddingTop();
	        final int paddingBottom = getPaddingBottom();
	        
	        final int height = MeasureSpec.getSize(heightMeasureSpec);
	        final int width = MeasureSpec.getSize(widthMeasureSpec) ;
	       
	        
	        // Side of the square meter. In landscape it is the content height minus the meter's
	        // vertical margins, e.g. height 400, padding 10+10, margins 5+5 gives 370; in portrait
	        // it is simply half the full height, 200.
	        View syncMeterLayout = getChildAt(0);
	        MarginLayoutParams syncMeterMargins = (MarginLayoutParams) syncMeterLayout.getLayoutParams();
	        final int halfContentHeight = (height - paddingTop - paddingBottom) >> 1;
	        final int heightSyncMeter;
	        
	        
	        
	        final int orientationNow = getResources().getConfiguration().orientation;
	        if(orientationNow == Configuration.ORIENTATION_LANDSCAPE){
	        	heightSyncMeter = height - paddingTop - paddingBottom -syncMeterMargins.bottomMargin - syncMeterMargins.topMargin;
	        }else{
	        	heightSyncMeter = height / 2;
	        }
	        // The same size is passed for width and height, so the meter is always square.
	        syncMeterLayout.measure(MeasureSpec.makeMeasureSpec(heightSyncMeter, MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(heightSyncMeter, MeasureSpec.EXACTLY));

	        
	        
	        
	        View beatMatcherLayout = getChildAt(1);
	        MarginLayoutParams beatMatcherMargins = (MarginLayoutParams) beatMatcherLayout.getLayoutParams();
	        
	        // Beat matcher height is half the content height minus its own vertical margins, e.g.
	        // (400-20)>>1 = 190, minus 10 gives 180; the width comes from its layout width and
	        // horizontal margins.
	        final int heightBeatMatcherSpec = MeasureSpec.makeMeasureSpec(halfContentHeight - beatMatcherMargins.bottomMargin - beatMatcherMargins.topMargin, MeasureSpec.EXACTLY);

	        final int widthSpec = getChildMeasureSpec(widthMeasureSpec, beatMatcherMargins.leftMargin + beatMatcherMargins.rightMargin, beatMatcherMargins.width);
	        beatMatcherLayout.measure(widthSpec, heightBeatMatcherSpec);
	       
	        
	        // Takes whatever size the parent offered, whatever the children measured.
	        this.setMeasuredDimension(width, height);
	    }
	    
	    /**
	     * Hides with GONE rather than INVISIBLE, and cancels the animation first so a repeated
	     * call restarts the fade from the beginning.
	     */
	    public void shouldShowBeatmatcher(boolean shouldShow){
	        this.shouldShowBeatMatcher = shouldShow;

	    	SyncMeter syncMeterLayout = (SyncMeter) getChildAt(0);
	    	View beatMatcherLayout = getChildAt(1);
	    	transitionAnimationBeatMatcher.cancel();
	    	if(shouldShow){
	    		beatMatcherLayout.setVisibility(VISIBLE);
	    		beatMatcherLayout.startAnimation(transitionAnimationBeatMatcher);
	    	}else{
	    		beatMatcherLayout.setVisibility(GONE);
	    	}
	    	// Changes the meter's ring geometry; the requestLayout below then re-runs measure and
	    	// layout for the new arrangement.
	    	syncMeterLayout.setSyncMeterForBeatMatcher(shouldShow);
	    	
	        transitionAnimationSync.cancel();
	        syncMeterLayout.startAnimation(transitionAnimationSync);
 	        
	        requestLayout();
	    }

	
	    @Override
	    public LayoutParams generateLayoutParams(AttributeSet attrs) {
	        // Needed so the MarginLayoutParams casts in onMeasure and onLayout hold for inflated
	        // children.
	        return new MarginLayoutParams(getContext(), attrs);
	    }
	    
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
	        /* Get the child and it's dimensions as well as it's margins */
	        View syncMeterLayout = getChildAt(0);
	        MarginLayoutParams marginsSync = (MarginLayoutParams) syncMeterLayout.getLayoutParams();
	        
	        
	        
	        final int heightSync = syncMeterLayout.getMeasuredHeight();
	        int width = getWidth();
	        int height = getHeight();

	        /* Layout the child taking into account the margins */
	        final int orientationNow = getResources().getConfiguration().orientation;
	        // Landscape centres the square horizontally at its top margin, e.g. width 800 and side
	        // 370 gives left 215 and right 585. Portrait places its bottom-right corner inside the
	        // right and bottom margins.
	        if(orientationNow == Configuration.ORIENTATION_LANDSCAPE){
	        	syncMeterLayout.layout((width - heightSync) >> 1 , marginsSync.topMargin,
		        		(width + heightSync) >> 1, marginsSync.topMargin + heightSync);
	        }else{
	        	syncMeterLayout.layout(width - marginsSync.rightMargin - heightSync, height - marginsSync.bottomMargin - heightSync,
	        		width - marginsSync.rightMargin, height - marginsSync.bottomMargin);	        	
	        }

	        View beatMatcherLayout = getChildAt(1);
	        MarginLayoutParams margins = (MarginLayoutParams) beatMatcherLayout.getLayoutParams();
	        final int heightBeatMatcher = beatMatcherLayout.getMeasuredHeight();
	        final int widthBeatMatcher = beatMatcherLayout.getMeasuredWidth();
	        // The beat matcher starts halfway down the content height, offset by its top margin,
	        // matching the half height it was measured with.
	        int finalHeight = (b - t - getPaddingBottom() - getPaddingTop()) >> 1;
	        beatMatcherLayout.layout(margins.leftMargin, margins.topMargin + finalHeight,
	        		margins.leftMargin + widthBeatMatcher, margins.topMargin + finalHeight + heightBeatMatcher);

	}
	
}
