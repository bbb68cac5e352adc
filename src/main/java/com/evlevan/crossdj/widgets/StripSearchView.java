/*
 * Renders a track strip on top of a SeekBar. It draws a 1dp thumb line with the played part
 * darkened, up to eight locator markers, a loop region, a cue flag, and a tinted overlay for the
 * part of the track that is not cached yet. setTrackDuration sets max to the duration, and
 * onSizeChanged works out paddedWidth, which every conversion from track position to pixels uses.
 * The listener methods take parameter arrays, update the fields, and ask for a redraw through
 * sendInvalidateOnUIThread, so other threads can call them. Touches past the cached portion are
 * consumed without seeking.
 */
package com.evlevan.crossdj.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.crossdj.utils.ThemeUtils;

import java.util.ArrayList;

public class StripSearchView extends SeekBar {

	private ThumbDrawable thumb = new ThumbDrawable(); 
	private LoopDrawable loopDrawable = new LoopDrawable();
	boolean loopActive = false;
	/**
	 * Eight locators, addressed by index 0 to 7; the constructor gives each LocatorDrawable the
	 * number i+1.
	 */
	private ArrayList<LocatorDrawable> locators = new ArrayList<LocatorDrawable>();
	Paint cueFlagPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
	int playerIdx;
	int sizeFlag;
	
	int paddedWidth;
	Paint cachePainter = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * -1 means no duration is known yet, and the width clamps in onMeasure and onSizeChanged are
	 * then skipped.
	 */
	private double trackDuration = -1;
	/**
	 * Fraction of the track that is cached, from 0 to 1; once complete it becomes
	 * Integer.MAX_VALUE, so the overlay test fails and every touch passes.
	 */
	double cachingProgress = 0;
	
	/**
	 * Loop start and length, in the same units as max; -1 until loopListener supplies them.
	 */
	float startLoopMs = -1;
	float lengthLoopMs = -1;
	
	/**
	 * Cue position as a fraction of paddedWidth; a negative value hides the flag.
	 */
	float currentCuePositionNormalized = -1;
	
	
	public StripSearchView(Context context) {		
		this(context, null);
	}
	public StripSearchView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.seekBarStyle);
	}

	public StripSearchView(Context context, AttributeSet attrs, int defStyle) {
			
		super(context, attrs, defStyle);
		float dp = getContext().getResources().getDisplayMetrics().density;
		cueFlagPainter.setColor(Color.WHITE);
		cueFlagPainter.setStrokeWidth(1*dp);
		for (int i = 0; i < 8; i++) {
			locators.add(new LocatorDrawable(dp, i+1));
		}
		sizeFlag = (int) (5 * dp);
	}
	
	@Override
	// when the measured width exceeds the track duration, limit the width to the max progress
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int measuredWidth = getMeasuredWidth();
		
		// A width in pixels larger than the duration is cut down to max; a duration of 300.7 with
		// a measured width of 800 gives width 300.
		if (trackDuration>=0 && measuredWidth > trackDuration) {
			setMeasuredDimension(getMax(), getMeasuredHeight());
		}
	}
	
	@Override
	// resize the thumb, the locators and the loop to the new size.
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		// Applies the same clamp so that layout sizes match the measured width.
		if(trackDuration>=0 && w > trackDuration) 
			w = getMax();
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Keeps the thumb's current left edge and makes it span the full height and 1dp of width.
		Rect thumbBounds = thumb.getBounds();
		thumbBounds.top = 0;
		thumbBounds.bottom = h;

		float dp = getContext().getResources().getDisplayMetrics().density;
		thumbBounds.right = (int) (thumbBounds.left+1*dp);
		
		thumb.setBounds(thumbBounds);
		setThumb(thumb);
		
		// Width inside the padding, used by every conversion from position to pixels.
		paddedWidth = w-getPaddingLeft()-getPaddingRight();

		for (int i = 0; i < 8; i++) {
			LocatorDrawable loc = locators.get(i);
			loc.computeSize(h, false);
			loc.changePositionLocator(paddedWidth);
		}
		
		
		if (startLoopMs>=0 && lengthLoopMs>0) {
			// With max 200000, paddedWidth 1000, start 50000 and length 400, startPos is 250 and
			// the width is 2; a width of 0 is raised to 1 so the loop stays visible.
			int startPos = (int) (((double) startLoopMs/getMax())*paddedWidth);
			int endPos = (int) (((double) lengthLoopMs/getMax())*paddedWidth);
			if (endPos==0) endPos = 1;
			loopDrawable.setBounds(startPos, 0, startPos + endPos, h);	
		}
	}
	
	@Override
	public synchronized void setProgress(int progress) {
		
		super.setProgress(progress);
	}
	
	
	public synchronized void setFloatProgress(float progress) {
		
		// The fractional part is truncated toward zero.
		super.setProgress((int) progress);
	}
	
	public void setPlayerIdx(int playerIdx) {
		cachePainter.setColor(ThemeUtils.getPlayerColor(playerIdx));
		cachePainter.setAlpha(120);
		this.playerIdx = playerIdx;
	}
	
	@Override
	protected synchronized void onDraw(Canvas canvas) {
		
		canvas.save();
		// Shifts the canvas so everything below draws in padded coordinates; restore undoes this
		// and the cache clip.
		canvas.translate(getPaddingLeft(), getPaddingTop());

		int bottom = getBottom();

		if (currentCuePositionNormalized>=0) {
			// At 0.25 with a width of 1000, the line is drawn at x 250 with a sizeFlag-square flag
			// at the top to its right.
			int cuePositionPx = (int) (currentCuePositionNormalized * paddedWidth);
			canvas.drawLine(cuePositionPx, 0, cuePositionPx, bottom, cueFlagPainter);
			canvas.drawRect(cuePositionPx, 0, cuePositionPx+sizeFlag,sizeFlag, cueFlagPainter);
		}

		
		// Draw order is cue, locators, thumb, loop, and the cache overlay last, on top.
		for (LocatorDrawable locator : locators) {
			locator.draw(canvas);
		}
	    
		thumb.draw(canvas);
		
		if (loopActive) {
			loopDrawable.draw(canvas);
		}
		// The overlay appears only while caching is in progress (at most 1) and no analysis runs
		// for this player; clipRect limits drawPaint to the cached width.
		if (cachingProgress<=1 && !MixSession.getDjMixInstance().mediaLoader().isAnalysisInProgress(playerIdx)) {
			canvas.clipRect(0, 0,(int)(paddedWidth*cachingProgress), bottom);
			canvas.drawPaint(cachePainter);
		}
		canvas.restore();
	}
	
	
	private class LoopDrawable extends Drawable {

		private Paint loopPainter, borderLoopPainter;
		float borderWidth;
		private Path trianglePath = new Path();
		
		public LoopDrawable() {
			float dp = getContext().getResources().getDisplayMetrics().density;
	        borderLoopPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
	        borderLoopPainter.setColor(Color.WHITE);
	        borderWidth = 1 * dp;
	        borderLoopPainter.setStrokeWidth(borderWidth);
	        loopPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
	        loopPainter.setStyle(Paint.Style.FILL);
	        loopPainter.setColor(Color.argb(150, 255, 255, 255));
		}
		
		
		@Override
		public void draw(Canvas canvas) {
			Rect bounds = getBounds();
			// Two white edge lines mark the loop's start and end.
			canvas.drawLine(bounds.left, bounds.top, bounds.left, bounds.bottom, borderLoopPainter);
			canvas.drawLine(bounds.right, bounds.top, bounds.right, bounds.bottom, borderLoopPainter);
			canvas.drawPath(trianglePath, loopPainter);
			
				
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {	
		}

		@Override
		public int getOpacity() {
			return 0;
		}
		
		@Override
		public void setBounds(int left, int top, int right, int bottom) {
			super.setBounds(left, top, right, bottom);
			Rect bounds = getBounds();
			trianglePath.reset();
			// The triangle runs from top left down to bottom left, out to the right edge at y
			// bottom>>1 (bottom 40 gives 20), then back to top left.
			trianglePath.moveTo(bounds.left, bounds.top);
			trianglePath.lineTo(bounds.left, bounds.bottom);
			trianglePath.lineTo(bounds.right, bounds.bottom>>1);
			trianglePath.lineTo(bounds.left, bounds.top);
		}
		
	}
	
	
	private class ThumbDrawable extends Drawable {
		private Paint thumbPainter;

		@SuppressWarnings("deprecation")
		public ThumbDrawable() {
			float dp = getContext().getResources().getDisplayMetrics().density;
			thumbPainter = new Paint();
			thumbPainter.setAntiAlias(true);
			thumbPainter.setColor(Color.WHITE);
			thumbPainter.setStyle(Paint.Style.STROKE);
			thumbPainter.setStrokeWidth(1*dp);	
		}

		@Override
		public synchronized void draw(Canvas canvas) {
			
			canvas.save();
			
			// Darkens everything from x 0 to the thumb's right edge, which is the played part,
			// before drawing the line itself.
			canvas.clipRect(0, getBounds().top, getBounds().right, getBounds().bottom);
			canvas.drawARGB(120, 0, 0, 0);
			
			canvas.restore();
				
			canvas.drawLine(getBounds().left, getBounds().top, getBounds().left, getBounds().bottom, thumbPainter);
			
		}

		@Override
		public int getOpacity() {
			return PixelFormat.UNKNOWN;
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}

		@Override
		public int getIntrinsicWidth() {
			// Intrinsic size comes from the current bounds, so SeekBar keeps the 1dp thumb size
			// that onSizeChanged sets.
			return getBounds().right-getBounds().left;
		}

		@Override
		public int getIntrinsicHeight() {
			return getBounds().bottom-getBounds().top;
		}
	}
	
	
	public void loopListener(float[] loopParamaters, int parametersLength) {
		
		// Index 0 is the loop start, index 1 the length, and index 3 a flag that is active when
		// above 0; index 2 is not read.
		if (parametersLength<4) {
			return;
		}
		
		startLoopMs = loopParamaters[0];
		lengthLoopMs = loopParamaters[1];
		loopActive = loopParamaters[3] > 0;
		
		if (loopActive) {		
			int startPos = (int) (((double) startLoopMs/getMax())*paddedWidth);
			int endPos = (int) (((double) lengthLoopMs/getMax())*paddedWidth);
			if (endPos==0) endPos = 1;
			// Here the vertical extent comes from getTop and getBottom, while onSizeChanged uses 0
			// to h.
			loopDrawable.setBounds(startPos, getTop(), startPos + endPos, getBottom());
		}

		sendInvalidateOnUIThread();
	}
	
	public void resetLocatorsAndLoops() {
		loopActive = false;
		for (int i = 0; i < locators.size(); i++) {
			locators.get(i).removeLocator();
		}
		sendInvalidateOnUIThread();
	}
	
	
	public void locatorListener(float[] locatorParamaters, int parametersLength) {
		
		if (parametersLength < 3 ) {
			return;
		}
		else {
			// The float index is truncated to a locator number from 0 to 7; a negative position
			// removes that locator.
			int locatorNum = (int) locatorParamaters[0];
			float positionNormalized = locatorParamaters[1];
			if (positionNormalized>=0) {
				locators.get(locatorNum).setLocator(positionNormalized, paddedWidth);
			}
			else {
				locators.get(locatorNum).removeLocator();
			}
			sendInvalidateOnUIThread();
		}
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches right of the cached width are consumed without moving progress.
		if (event.getX()>cachingProgress*paddedWidth) {
			return true;
		}
		return super.onTouchEvent(event);
	}

	private void sendInvalidateOnUIThread() {
		// With an Activity context, the redraw is posted through runOnUiThread; otherwise
		// postInvalidate queues it, which works from any thread.
		if (getContext() instanceof Activity) {
			Activity activity = (Activity) getContext();
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					invalidate();
				}
			});
		} else {
			postInvalidate();
		}
	}
	
	public synchronized void cuePosListener(float[] cuePosValue, int tabLength) {
		// Only the first value is read.
		currentCuePositionNormalized = cuePosValue[0];
		sendInvalidateOnUIThread();
	}


	public void cacheProgressListener(double normalizedProgress) {
		// Completion is stored as Integer.MAX_VALUE, which turns off the overlay and the touch
		// limit.
		if (normalizedProgress>=1) {
			cachingProgress = Integer.MAX_VALUE;	
		}else {
			cachingProgress = normalizedProgress;	
		}
		sendInvalidateOnUIThread();
	}
	
	public void setTrackDuration(double totalSongDuration) {
		trackDuration = totalSongDuration;
		// Max becomes the duration truncated to an int, and a duration of 0 or more also turns on
		// the width clamp.
		setMax((int) trackDuration);
	}
	
	
}
