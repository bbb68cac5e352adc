/*
 * Draws a round sync meter with two concentric arcs, one per deck, each sweeping the phase of that
 * deck's playback position since its master downbeat over a window of mNumBeatsRepresented beats.
 * Values reach it through the six listener methods, which are registered with the mix player by
 * name when MixSession reports a mode change; the mode listener itself is only registered while
 * the view is attached. Each update recomputes that deck's angle and redraws on the UI thread,
 * even when called from another thread. The arcs turn white when both angles are close, and beat
 * matcher mode shrinks the rings into the top half of the square.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.utils.ThemeUtils;

public class SyncMeter extends View implements MixSession.ModeListener {
	/**
	 * Half and quarter of the diameter after padding, set in onSizeChanged and used as centre
	 * coordinates and radii.
	 */
	private int halfHeight;
	private int quarterHeight;
	private Paint mProgressPainter = new Paint();
	private Paint mSecondaryProgressPainter = new Paint();
	private Paint mBackgroundPainter = new Paint();
	private float mProgress = 0.0f;
	private float mSecondaryProgress = 0.0f;
	private boolean mIndeterminate = false;
	/**
	 * Downbeat, BPM and position per deck, in the units the player listeners deliver, with
	 * positions in milliseconds.
	 */
	private double mMasterDownBeatA = 0;
	private double mMasterDownBeatB = 0;
	private double mCurrentBpmA = 0;
	private double mCurrentBpmB = 0;
	private double mCurrentPositionA = 0;
	private double mCurrentPositionB = 0;
	private int mNumBeatsRepresented = 4;
	private RectF circleBounds = new RectF();
	private RectF secondCircleBounds = new RectF();
	private boolean isBeatmatcherMode = false;
	private boolean mDemoMode = false;
	private int colorBtn = Color.BLACK;
	/**
	 * Used both as the arc stroke width and as part of the inner ring's inset.
	 */
	private int mCircleSize = getResources().getDimensionPixelSize(R.dimen.syncCircleSize);
	private int mMarginBetweenCircle = getResources().getDimensionPixelSize(R.dimen.syncMarginBetweenCircle);
	/**
	 * Null until the first onSizeChanged.
	 */
	private Matrix pictoWaveMatrix; 
	private Drawable pictoWave = getResources().getDrawable(R.drawable.picto_beatmatcher);
	
	    public interface onSyncMeterSizeChangeListener{
	    	void onSyncMeterSizeChanged(int newSize);
	    }
	    
	 public SyncMeter(Context context, AttributeSet attrs,int defStyle) {
	        super(context, attrs, defStyle);
	        
	        setupPainters();
	    }

	    public SyncMeter(Context context) {
	        this(context, null);
	    }

	    public SyncMeter(Context context, AttributeSet attrs) {
	        this(context, attrs, 0);
	    }
    
	    private void setupPainters(){
			mProgressPainter.setColor(ThemeUtils.getPlayerColor(0));
			mProgressPainter.setStyle(Paint.Style.STROKE);
			mProgressPainter.setAntiAlias(true);
			
			mSecondaryProgressPainter.setColor(ThemeUtils.getPlayerColor(1));
			mSecondaryProgressPainter.setStyle(Paint.Style.STROKE);
			mSecondaryProgressPainter.setAntiAlias(true);


			mProgressPainter.setStrokeWidth(mCircleSize );
			mSecondaryProgressPainter.setStrokeWidth(mCircleSize );
			
			mBackgroundPainter.setColor(Color.BLACK);
			mBackgroundPainter.setStyle(Paint.Style.FILL);
			mBackgroundPainter.setAntiAlias(true);

	    }
    
	    /**
	     * Sizes everything from the height only, since the meter is laid out as a square.
	     */
	    @Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	 			super.onSizeChanged(h, h, oldh, oldh);

				int diameter = h - getPaddingTop() - getPaddingBottom();
				halfHeight = diameter >> 1;
				quarterHeight = diameter >> 2;
				calculateCircleBounds(diameter);
				
				 // The wave icon takes 30% of the diameter, capped by the space left inside six
				 // margins and four stroke widths, e.g. diameter 300, margin 10, stroke 20 gives
				 // min(90, 160) = 90.
				 float sizePer = diameter * 0.3f;
				 float sizeView = diameter - (mMarginBetweenCircle * 6) - (mCircleSize * 4) ;
				 if(sizeView < sizePer){
					 sizePer = sizeView; 
				 }
				 pictoWaveMatrix = generatePictoMatrix(diameter, sizePer, pictoWave);
			}

	    
	    public void setDemoMode(boolean demoModeActive){
	    	if(demoModeActive != mDemoMode){
	    		mDemoMode = demoModeActive;
	    		invalidate();
	    	}
	    }
	    
	/**
	 * Uses the stored position, downbeat and BPM of the chosen deck (0 for A, anything else for B)
	 * and writes the result to the primary or secondary progress.
	 */
	private void computeSyncMeterProgress(int whichDeck) {
		double currentPosition;
		double masterDownBeat;
		double currentBpm;
		if (whichDeck == 0) {
			currentPosition = mCurrentPositionA;
			masterDownBeat = mMasterDownBeatA;
			currentBpm = mCurrentBpmA;
		} else {
			currentPosition = mCurrentPositionB;
			masterDownBeat = mMasterDownBeatB;
			currentBpm = mCurrentBpmB;
		}
		// beats per millisecond is BPM / 60000; one full turn covers
		// mNumBeatsRepresented beats.
		float syncMeterDegreeByMs = (float) currentBpm
				/ (mNumBeatsRepresented * 60 * 1000);
		// Nothing is updated while indeterminate, so the arcs stay frozen.
		float progressToDisplay;
		if (!isIndeterminate()) {
			double totalPhase = (currentPosition - masterDownBeat)
					* syncMeterDegreeByMs;
			// Keeps only the fractional turn and converts it to degrees, e.g. 120 BPM over 4 beats
			// gives 0.0005 turns per ms, and 3000 ms past the downbeat gives 1.5 turns, drawn as
			// 180 degrees. A position before the downbeat gives a negative angle, because the int
			// cast truncates toward zero.
			progressToDisplay = (float) (totalPhase - (int) totalPhase) * 360;
			if (whichDeck == 0) {
				setProgress(progressToDisplay);
			} else {
				setSecondaryProgress(progressToDisplay);
			}
		}

	}
	    
	/**
	 * Scales the drawable uniformly to fit a sizePicto square and centres it in the view, rounding
	 * offsets to whole pixels. For a 100x50 icon, sizePicto 60 and view 200: the scale is min(0.6,
	 * 1.2) = 0.6, giving 60x30, so dx = 70 and dy = 85.
	 */
	private Matrix generatePictoMatrix(int sizeOfView, float sizePicto,
			Drawable pictoToDraw) {
		int height = pictoToDraw.getIntrinsicHeight();
		int width = pictoToDraw.getIntrinsicWidth();
		// Bounds are set to the intrinsic size so that the matrix alone does the scaling and
		// placement.
		pictoToDraw.setBounds(new Rect(0, 0, width, height));
		Matrix pictoMatrix = new Matrix();

		float maxScaleY, maxScaleX;
		maxScaleX = sizePicto / width;
		maxScaleY = sizePicto / height;
		float scale, dx, dy;
		scale = maxScaleY;
		if (maxScaleX < maxScaleY) {
			scale = maxScaleX;
		}
		dx = (int) ((sizeOfView - width * scale) * 0.5f + 0.5f);
		dy = (int) ((sizeOfView - height * scale) * 0.5f + 0.5f);
		pictoMatrix.setScale(scale, scale);
		pictoMatrix.postTranslate(dx, dy);
		return pictoMatrix;
	}
	    
	 /**
	  * The outer ring is inset by one margin and the inner ring by two margins plus one stroke
	  * width. Paint strokes are centred on these bounds. In beat matcher mode both rings fit a
	  * half-size square spanning quarterHeight to three quarterHeight horizontally and 0 to
	  * halfHeight vertically, so halfHeight and quarterHeight must already be set.
	  */
	 private void calculateCircleBounds(int sizeOfView){
		 if(isBeatmatcherMode){
				circleBounds.set(mMarginBetweenCircle + quarterHeight,mMarginBetweenCircle, 
						quarterHeight * 3 - mMarginBetweenCircle, halfHeight - mMarginBetweenCircle);
				secondCircleBounds.set(mMarginBetweenCircle * 2 + mCircleSize + quarterHeight,mMarginBetweenCircle * 2 + mCircleSize, 
						quarterHeight * 3 -  (mMarginBetweenCircle * 2 + mCircleSize), halfHeight -  (mMarginBetweenCircle * 2 + mCircleSize));

			}else{
				circleBounds.set(mMarginBetweenCircle,mMarginBetweenCircle, 
						sizeOfView - mMarginBetweenCircle, sizeOfView -mMarginBetweenCircle);
				secondCircleBounds.set(mMarginBetweenCircle * 2 + mCircleSize,mMarginBetweenCircle * 2 + mCircleSize, 
						sizeOfView -  (mMarginBetweenCircle * 2 + mCircleSize), sizeOfView -  (mMarginBetweenCircle * 2 + mCircleSize));
			}
	    }
	 
	    /**
	     * Switches the gap between rings and reapplies the stroke width. The bounds are recomputed
	     * now only if the view already has a height; otherwise onSizeChanged computes them later.
	     */
	    public void setSyncMeterForBeatMatcher(boolean shouldChangeDisplay){
        	if(isBeatmatcherMode != shouldChangeDisplay){
        		isBeatmatcherMode = shouldChangeDisplay;
        		if(isBeatmatcherMode){
        			mMarginBetweenCircle = getResources().getDimensionPixelSize(R.dimen.syncSmallMarginBetweenCircle);
        			mCircleSize =  getResources().getDimensionPixelSize(R.dimen.syncCircleSize);
        		}else{
        			mMarginBetweenCircle = getResources().getDimensionPixelSize(R.dimen.syncMarginBetweenCircle);
        			mCircleSize =  getResources().getDimensionPixelSize(R.dimen.syncCircleSize);
        		}
    			mProgressPainter.setStrokeWidth(mCircleSize );
    			mSecondaryProgressPainter.setStrokeWidth(mCircleSize );
    			int heightTotal = getHeight();
    			if(heightTotal > 0){
    				calculateCircleBounds(heightTotal);

    			}
        	}
        }
	    
	    /**
	     * Synchronized because the player listeners may call it off the UI thread while onDraw
	     * reads the same fields; unchanged values skip the redraw.
	     */
	    public synchronized void setProgress(float progress) {
		if (!mIndeterminate && mProgress != progress) {
			if (mProgress >= 360) {
				mProgress = 0;
			}
			mProgress = progress;
			invalidateOnUIThread();
		}
	}
	    
	    public synchronized void setSecondaryProgress(float secondProgress) {
	    	if (!mIndeterminate && mSecondaryProgress != secondProgress) {
				if (mSecondaryProgress >= 360) {
					mSecondaryProgress = 0;
				}
				mSecondaryProgress = secondProgress;
				invalidateOnUIThread();
			}
	    }

		/**
		 * While true, both setters and computeSyncMeterProgress leave the arcs unchanged.
		 */
		public void setIndeterminate(boolean indeterminate) {
			mIndeterminate = indeterminate;
		}
		public boolean isIndeterminate(){
			return mIndeterminate;
		}
		
		  /**
	     * We need to be able to invalidate on the UI thread, so we'll use a little trick here
	     */
	    private void invalidateOnUIThread() {
	        // Are we on the UI thread?
	        if (Looper.myLooper() == Looper.getMainLooper()) {
	            // Direct invalidate only works on the main looper; other threads must post it.
	            invalidate();
	        }
	        else {
	            postInvalidate();
	        }
	    }
	    
	    @Override
	    public void setPressed(boolean pressed) {
	        super.setPressed(pressed);
	        invalidateOnUIThread();
	    }

	
    
	    @Override
	    protected synchronized void onDraw(Canvas canvas) {
	        // Translate the canvas by the padding before drawing

	        float scaledDensity = getContext().getResources().getDisplayMetrics().density;
	        
	        // Drawing is offset by the top-left padding, so all coordinates below are relative to
	        // the content area.
	        canvas.save();
        	canvas.translate(getPaddingLeft(), getPaddingTop());
        	// Colour of the inner disc: lighter grey when pressed, darker grey when selected,
        	// otherwise black.
        	if (isPressed()) {
				colorBtn = 0xFF666666;
			} else if (isSelected()) {
				colorBtn = 0xFF333333;
			} else {
				colorBtn = Color.BLACK;
			}
			// Demo mode draws fixed half-circle arcs in white, ignoring the live progress.
			if (mDemoMode) {
				mProgressPainter.setColor(Color.WHITE);
				mSecondaryProgressPainter.setColor(Color.WHITE);
				
				mBackgroundPainter.setColor(Color.BLACK);
				canvas.drawCircle(halfHeight, halfHeight, halfHeight,
						mBackgroundPainter);

				mBackgroundPainter.setColor(colorBtn);
				// Inner disc radius is the distance from the centre to the inner ring's left
				// bound, filling the area inside both rings.
				canvas.drawCircle(halfHeight, halfHeight, halfHeight
						- secondCircleBounds.left, mBackgroundPainter);
				canvas.drawArc(circleBounds, -90 - scaledDensity, 180, false,
						mProgressPainter);
				canvas.drawArc(secondCircleBounds, -90 - scaledDensity, 180,
						false, mSecondaryProgressPainter);

			} else {
				// Arcs turn white when the two angles differ by less than 5 dp-scaled degrees,
				// e.g. 10 degrees at density 2; otherwise each arc takes its deck's colour.
				if (Math.abs(mProgress - mSecondaryProgress) < 5
						* scaledDensity) {
					mProgressPainter.setColor(Color.WHITE);
					mSecondaryProgressPainter.setColor(Color.WHITE);
				}else{
					mProgressPainter.setColor(ThemeUtils.getPlayerColor(0));
					mSecondaryProgressPainter.setColor(ThemeUtils.getPlayerColor(1));
				}
				if (isBeatmatcherMode) {
					mBackgroundPainter.setColor(Color.BLACK);

					// In beat matcher mode only a black disc behind the top-half rings is drawn,
					// centred at (halfHeight, quarterHeight), with no button colour and no icon.
					canvas.drawCircle(halfHeight, quarterHeight, quarterHeight
							- scaledDensity, mBackgroundPainter);

					// Arcs start from the top, -90 degrees, nudged by the density value, and sweep
					// the current progress in degrees.
					canvas.drawArc(circleBounds, -90 - scaledDensity, mProgress, false,
							mProgressPainter);
					canvas.drawArc(secondCircleBounds, -90 - scaledDensity, mSecondaryProgress, false,
							mSecondaryProgressPainter);
				} else {

					mBackgroundPainter.setColor(Color.BLACK);
					canvas.drawCircle(halfHeight, halfHeight, halfHeight,
							mBackgroundPainter);

					mBackgroundPainter.setColor(colorBtn);
					canvas.drawCircle(halfHeight, halfHeight, halfHeight
							- secondCircleBounds.left, mBackgroundPainter);
					canvas.drawArc(circleBounds, -90 - scaledDensity, mProgress, false,
							mProgressPainter);
					canvas.drawArc(secondCircleBounds, -90 - scaledDensity, mSecondaryProgress, false,
							mSecondaryProgressPainter);
						drawPicto(canvas, pictoWaveMatrix, pictoWave);
					canvas.restore();
				}
        	}
	    }
	    
	    /**
	     * With a null matrix, which is the case before the first onSizeChanged, the drawable is
	     * drawn untransformed; save and restore keep the matrix from leaking into later drawing.
	     */
	    private void drawPicto(Canvas canvasForPicto, Matrix matrixPicto,
				Drawable pictoToDraw) {
			canvasForPicto.save();
			if (matrixPicto != null) {
				canvasForPicto.concat(matrixPicto);
			}
			pictoToDraw.draw(canvasForPicto);
			canvasForPicto.restore();
		}
	    
	    @Override
	    protected void onAttachedToWindow() {
	    	super.onAttachedToWindow();
	    	
			// Native player listeners are not registered here; they are registered only through
			// modeHasChanged.
			MixSession.registerModeListener(this);
	    }
	    
	    @Override
	    protected void onDetachedFromWindow() {
			// Unregisters before super so no mode callbacks reach a detached view.
			MixSession.unRegisterModeListener(this);
	    	super.onDetachedFromWindow();
	    }

	    /**
	     * Each listener stores one value and recomputes only its own deck.
	     */
	    public void bpmListenerA(double bpm) {
			this.mCurrentBpmA = bpm;
			computeSyncMeterProgress(0);
		}

		public void bpmListenerB(double bpm) {
			this.mCurrentBpmB = bpm;
			computeSyncMeterProgress(1);
		}

		public void positionListenerA(double positionInMillis) {
			this.mCurrentPositionA = positionInMillis;
			computeSyncMeterProgress(0);
		}

		public void positionListenerB(double positionInMillis) {
			this.mCurrentPositionB = positionInMillis;
			computeSyncMeterProgress(1);
		}

		public void masterBeatListenerA(double positionInMillis) {
			this.mMasterDownBeatA = positionInMillis;
			computeSyncMeterProgress(0);
		}

		public void masterBeatListenerB(double positionInMillis) {
			this.mMasterDownBeatB = positionInMillis;
			computeSyncMeterProgress(1);
		}

		/**
		 * Recomputes both decks for the new beat window; the engine receives the count only in
		 * modeHasChanged.
		 */
		public void setNumBeats(int numBeatsReconfig) {
			mNumBeatsRepresented = numBeatsReconfig;
			computeSyncMeterProgress(0);
			computeSyncMeterProgress(1);
		}
	    
		/**
		 * Each string names one of the listener methods above, with deck index 0 going to the A
		 * methods and 1 to the B methods.
		 */
		private void registerNativeListeners() {
			MixSession.getDjMixInstance()
					.player()
					.registerListener(0, IMixPlayer.ListenableParam.MASTERDOWNBEAT,
							"masterBeatListenerA", this);
			MixSession.getDjMixInstance()
					.player()
					.registerListener(1, IMixPlayer.ListenableParam.MASTERDOWNBEAT,
							"masterBeatListenerB", this);
			MixSession.getDjMixInstance()
					.player()
					.registerListener(0, IMixPlayer.ListenableParam.POSITION,
							"positionListenerA", this);
			MixSession.getDjMixInstance()
					.player()
					.registerListener(1, IMixPlayer.ListenableParam.POSITION,
							"positionListenerB", this);
			MixSession.getDjMixInstance()
					.player()
					.registerListener(0, IMixPlayer.ListenableParam.BEATGRID_BPM,
							"bpmListenerA", this);
			MixSession.getDjMixInstance()
					.player()
					.registerListener(1, IMixPlayer.ListenableParam.BEATGRID_BPM,
							"bpmListenerB", this);
		}

		private void unregisterNativeListeners() {

			MixSession.getDjMixInstance().player().unRegisterListener(0, this);
			MixSession.getDjMixInstance().player().unRegisterListener(1, this);

		}

		@Override
		public void modeWillChange() {
			// Listeners are dropped before the mode switches and re-added once it has finished.
			unregisterNativeListeners();
		}
		@Override
		public void modeHasChanged() {
			registerNativeListeners();
			// After re-registering, the engine is told the current beat window size.
			MixSession.getDjMixInstance().engine().setSyncMode(mNumBeatsRepresented);
		}

}
