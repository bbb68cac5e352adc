/*
 * A square ImageView jog wheel that turns touches into scratch, pitch and bend commands for one
 * deck, and turns reported playback positions into a disc angle for drawing. Decks 0 and 1 are
 * driven through the MixSession player and media loader, and higher indexes go through
 * MediaQueue.currentMedia. The touch listener picks a JOG_MODE on ACTION_DOWN from the distance to
 * the wheel center, handles ACTION_MOVE per mode, and returns to None on ACTION_UP. The session
 * mode callbacks unregister the player callbacks before a mode switch and register them again
 * after it. Subclasses draw the wheel and implement editPitchImageChange.
 */
package com.evlevan.common.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixMediaLoader;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.CurrentMedia;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public abstract class AbstractJogWheel extends ImageView implements SharedPreferences.OnSharedPreferenceChangeListener,
		GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, MixMediaLoader.Listener,
		MixSession.ModeListener, CurrentMedia.Listener{

	public interface JogScratchListener {
		void onJogScratchEvent(boolean hasStartedScratch, int playerIdx);

		void onJogScratchEmptyDeck(int playerIdx);
	}

	/**
	 * Milliseconds of playback per degree of wheel turn; static, so setRotationSpeed changes it
	 * for every wheel at once.
	 */
	private static double JOG_WHEEL_MS_PER_DEGREE = 8;
	/**
	 * Derived from the value above, e.g. 360 * 8 = 2880 ms per revolution; setRotationSpeed
	 * recomputes both so they stay consistent.
	 */
	private static double JOG_WHEEL_MS_PER_FULL_REVOLUTION = 360 * JOG_WHEEL_MS_PER_DEGREE;

	/**
	 * Wheel diameter in pixels; used for the vinyl zone and, halved, as the outer radius of the
	 * pitch ring.
	 */
	protected int size;

	protected boolean displayTempo = false;
	protected boolean managePitch = false;
	protected boolean manageBend = false;
	protected boolean notifyTouchOnEmptyDeck = false;
	/**
	 * When true, the touch listener still consumes every event but acts on none of them.
	 */
	public boolean disableTouch = false;

	/**
	 * Negative means no deck: isDeckEmpty then reports empty, doScratch does nothing and the mode
	 * callbacks skip registration.
	 */
	protected int PlayerIdx = -1;

	Rect vinylZone = new Rect();

	protected String pitchValueStr = "0.0%";

	protected final PointF wheelCenter = new PointF();

	/**
	 * Disc angle in degrees, derived from playback position, or moved by the finger while position
	 * updates are muted.
	 */
	protected float absoluteDiscRotation = 0;

	/**
	 * While true, positionListener ignores playback positions; ACTION_UP always resets it to
	 * false.
	 */
	private boolean mutePositionListener = false;

	/**
	 * Offsets are added to wheelCenter whenever a touch point is compared with the center.
	 */
	protected int xOffset = 0;
	protected int yOffset = 0;

	private PointF touchPosition = new PointF();

	//Only used for edit mode.
	protected PointF pitchCirclePosition = new PointF();
	/**
	 * The left and right borders let an Edit drag that leaves the inner circle sideways switch to
	 * Bend.
	 */
	protected float insideCircleBorderLeft=0, insideCircleBorderRight=0, insideCircleBorderUp=0;
	/**
	 * Radius of the inner disc that starts Edit mode, and the dead zone of the bend gesture.
	 */
	protected float radiusCircleWithin = 1; //for pitch & bend
	/**
	 * Outer radius of the scratch zone, also the distance at which bend reaches its maximum.
	 */
	protected float radiusCircle = 1;
	/**
	 * Last touch angle in degrees; the next move measures its delta against it.
	 */
	private double lastRotation;
	/**
	 * Pitch position from 0 to 1, where 0.5 is the value a double tap sets.
	 */
	private double lastProgress = 0.5;
	/**
	 * Maximum bend as a fraction, from the "pitch_bend" percent preference: the default 4 gives
	 * 0.04.
	 */
	private double bendMaxValue = 0;

	/**
	 * Degrees turned in Pitch mode since the last acceleration timer tick.
	 */
	private float accelerationAccu = 0 ;
	private float accelerationCoeff = 1 ;
	private Timer accelerationTimer;

	protected JOG_MODE currentJogMode = JOG_MODE.None;

	protected Set<JogScratchListener> jogScratchListeners = new HashSet<JogScratchListener>();

	public enum JOG_MODE{
		None,
		Scratch,
		Edit,
		Pitch,
		Bend
	}

	public AbstractJogWheel(Context context) {
		this(context, null);
	}

	/**
	 * The gesture detector is created only outside the layout editor, with long press off so a
	 * held finger still reaches the move handling.
	 */
	public AbstractJogWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(touchListener);

		if (!isInEditMode()){
			mDetector = new GestureDetectorCompat(context, this);
			mDetector.setOnDoubleTapListener(this);
			mDetector.setIsLongpressEnabled(false);
		}
	}

	private GestureDetectorCompat mDetector;

	/**
	 * Updates both static constants together, so every wheel uses the new speed on its next event.
	 */
	public static void setRotationSpeed(double jogWheelMsPerDegree){
		JOG_WHEEL_MS_PER_DEGREE = jogWheelMsPerDegree;
		JOG_WHEEL_MS_PER_FULL_REVOLUTION = 360 * JOG_WHEEL_MS_PER_DEGREE;
	}

	public void addJogScratchListener(JogScratchListener jogScratchListener) {
		jogScratchListeners.add(jogScratchListener);
	}

	@Override
	protected void onDetachedFromWindow(){
		super.onDetachedFromWindow();

		jogScratchListeners.clear();

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);

		MixSession.unRegisterModeListener(this);

		if (accelerationTimer != null)
			accelerationTimer.cancel();
	}

	@Override
	protected void onAttachedToWindow(){
		super.onAttachedToWindow();

		if (manageBend){
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			sharedPrefs.registerOnSharedPreferenceChangeListener(this);
			int pitchBendSetting = sharedPrefs.getInt("pitch_bend", 4);
			bendMaxValue = pitchBendSetting / 100.0;
		}

		MixSession.registerModeListener(this);
	}

	@Override
	public void modeWillChange() {
		if (PlayerIdx >= 0 && MixSession.getInstance() != null) {
			if (PlayerIdx <= 1)
				unRegisterNativeListeners();
			else
				MediaQueue.currentMedia.unRegisterListener(this);
		}
	}

	@Override
	public void modeHasChanged() {
		if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL && PlayerIdx > 1){
			Log.e("AbstractJogWheel", "PlayerIdx == 2 in Manual Mode !! Should never be!");
		}
		if (PlayerIdx >= 0 && MixSession.getInstance() != null){
			if (PlayerIdx <= 1){
				registerNativeListeners();
				if (managePitch) // only if we manage the pitch, the range param is 1
					MixSession.getInstance().player().setPlayerParameter(PlayerIdx, IMixPlayer.Parameters.PITCH_RANGE, 1);
			}
			else
				MediaQueue.currentMedia.registerListener(this);
		}
	}

	protected void unRegisterNativeListeners(){
		if (MixSession.getInstance() != null) {
			MixSession.getInstance().player().unRegisterListener(PlayerIdx, this);
			MixSession.getInstance().mediaLoader().unRegisterListener(this);
		}
	}

	/**
	 * The string names match this class's public methods positionListener, pitchListener and
	 * pitchBendListener; pitch and bend callbacks are registered only when this wheel displays or
	 * manages them.
	 */
	protected void registerNativeListeners(){
		MixSession.getInstance().player().registerListener(PlayerIdx,
				IMixPlayer.ListenableParam.POSITION, "positionListener", this);
		MixSession.getInstance().mediaLoader().registerListener(this);
		if (displayTempo)
			MixSession.getInstance().player().registerListener(PlayerIdx,
					IMixPlayer.ListenableParam.PITCH, "pitchListener", this);
		if (manageBend){
			MixSession.getDjMixInstance().player().registerListener(PlayerIdx,
					IMixPlayer.ListenableParam.PITCHBEND, "pitchBendListener", this);
		}
	}

	private void callJogScratchListeners(boolean hasStartedScratch){
		for (JogScratchListener listener : jogScratchListeners) {
			listener.onJogScratchEvent(hasStartedScratch, PlayerIdx);
		}
	}

	/**
	 * Reports empty for a negative index, and otherwise checks the loaded media for decks 0 and 1
	 * or the current queue media for higher decks.
	 */
	private boolean isDeckEmpty(){
		boolean deckEmpty = true;
		if (PlayerIdx >= 0 ) {
			if (PlayerIdx <= 1) {
				deckEmpty = MixSession.getInstance().mediaLoader().getMedia(PlayerIdx) == null;
			} else {
				deckEmpty = MediaQueue.currentMedia.getCurrentMedia() == null;
			}
		}
		return deckEmpty;
	}

	/**
	 * Routing and the target deck both come from the PlayerIdx field.
	 */
	private void doScratch(int playerIdx, IMixPlayer.Parameters parameter, double deltaPositionMs, double eventTime){
		if (PlayerIdx >= 0 ) {
			if (PlayerIdx <= 1) {
				MixSession.getInstance().player().scratchEvent(PlayerIdx, parameter, deltaPositionMs, eventTime);
			} else {
				MediaQueue.currentMedia.scratchEvent(parameter, deltaPositionMs, eventTime);
			}
		}
	}

	public int getPlayerIdx() {
		return PlayerIdx;
	}

	public void setPlayerIdx(int playerIdx) {
		PlayerIdx = playerIdx;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		//Calculate proper dimension
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int sz = Math.min(widthSize, heightSize);
		setMeasuredDimension(sz, sz);
	}

	/**
	 * Returns the wheel's square in window coordinates, shifted by the offsets, reusing the same
	 * Rect instance.
	 */
	public Rect calculateVinylZoneForTuto() {
		int[] point = new int[2];
		getLocationInWindow(point);
		vinylZone.set(point[0] + xOffset, point[1] + yOffset, size + point[0] + xOffset, size + point[1] + yOffset);
		return vinylZone;
	}

	/**
	 * Example at 2880 ms per revolution: 4320 ms gives 4320 % 2880 = 1440, and 1440 * 360 / 2880 =
	 * 180 degrees; redraws directly on the main thread, otherwise posts the redraw.
	 */
	public void positionListener(double positionMs) {
		if (!mutePositionListener) {
			absoluteDiscRotation = (float) (positionMs%JOG_WHEEL_MS_PER_FULL_REVOLUTION * 360
					/JOG_WHEEL_MS_PER_FULL_REVOLUTION);
			if (Looper.getMainLooper() == Looper.myLooper() )
				invalidate();
			else
				postInvalidate();
		}
	}

	public void pitchBendListener(float pitchBendValue) {

	}

	/**
	 * Maps the player's pitch factor to the slider: 1.0 gives 0.5 and "0.0 %", 1.08 gives 0.46 and
	 * "8.0 %"; English symbols keep the decimal point a dot, and the context must be an Activity
	 * for the UI thread hop.
	 */
	public void pitchListener(final double pitchValue) {

		final float relativePitchRatio = (float) ( (2.0 - pitchValue) / 2.0) ;

		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				lastProgress = relativePitchRatio;
				double pitchPercent = (pitchValue -1)*100;
				DecimalFormat decimalFormat = (DecimalFormat)DecimalFormat.getInstance();
				decimalFormat.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.ENGLISH));
				decimalFormat.applyPattern("#0.0");
				pitchValueStr = decimalFormat.format(pitchPercent) + " %";
				invalidate();
			}
		});

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals("pitch_bend")){
			int pitchBendSetting = sharedPreferences.getInt(key, 4);
			bendMaxValue = pitchBendSetting / 100.0;
		}
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		if (managePitch){
			float xSide = touchPosition.x - wheelCenter.x - xOffset;
			float ySide = touchPosition.y- wheelCenter.y- yOffset;
			if ( (xSide*xSide + ySide*ySide) <= radiusCircleWithin*radiusCircleWithin){
				MixSession.getInstance().player().setPlayerParameter(PlayerIdx,
						IMixPlayer.Parameters.PITCH_VALUE, 0.5);
				return true;
			}
		}
		return false;
	}

	/**
	 * Subclasses overriding this hook must still set currentJogMode, because the touch handling
	 * switches on it.
	 */
	protected void onJogModeChanged(JOG_MODE newMode, JOG_MODE formerMode){
		currentJogMode = newMode;
	}

	/**
	 * Called when Pitch mode starts and again on release, so subclasses can swap the pitch image
	 * in and out.
	 */
	protected abstract void editPitchImageChange();

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

    @Override
    public void onCurrentMediaChanged(MediaInfo media, int deckIndex) {

    }

    @Override
    public void onCurrentMediaIsPreparing(MediaInfo media, int deckIndex) {

    }

    @Override
    public void onCurrentMediaPlayStateChanged(boolean isPlaying) {

    }

    @Override
    public void onCurrentMediaPositionChanged(double positionMs) {
        positionListener(positionMs);
    }

    /**
     * Every 33 ms turns the degrees turned since the last tick into a speed factor: 15 degrees
     * uses 1.4, giving 1 + 15 * 1.4 = 22; no movement gives 1; 40 or more uses 2.
     */
    private class AccelerationPitchTimerTask extends TimerTask{
		@Override
		public void run() {
			float coeff = 2f;
			if (accelerationAccu < 10)
				coeff  = 1.2f;
			else if (accelerationAccu < 20){
				coeff = 1.4f;
			} else if (accelerationAccu < 40){
				coeff = 1.6f;
		 	}
			accelerationCoeff = 1 + accelerationAccu * coeff;
			accelerationAccu = 0;
		}
	}

	//Converts a touch point to its angle around the wheel center, in degrees
	private double getCurrentAngle(float x, float y){
		double angle = 0;

		//inverse because the y=0 is the top of screen.
		double dy = wheelCenter.y + yOffset - y;
		double dx = x - (wheelCenter.x + xOffset);

		if(dx == 0){
			if(dy < 0){
				angle = 270;
			}else if(dy > 0){
				angle = 90;
			}
		}else {
			angle = Math.toDegrees(Math.atan(dy / dx));
		}
		if(dx < 0){
			angle += 180;
		}else if(dy < 0 && dx > 0){
			angle += 360;
		}

		return angle;
	}





	/**
	 * Always returns true, so the view consumes every touch event.
	 */
	private OnTouchListener touchListener = new OnTouchListener() {

		// Set when Pitch mode swaps the image, so release swaps it back once.
		private boolean needToRecreateImage = false;

		@Override
		public boolean onTouch(View myView, MotionEvent event) {

			if (!disableTouch){
				final int action = event.getAction();
				touchPosition.x = event.getX();
				touchPosition.y = event.getY();

				// With an empty deck only a down inside the outer circle notifies the listeners;
				// no mode is entered.
				if (notifyTouchOnEmptyDeck && isDeckEmpty()) {
					float xSide = touchPosition.x - wheelCenter.x - xOffset;
					float ySide = touchPosition.y - wheelCenter.y - yOffset;
					if (event.getAction() == MotionEvent.ACTION_DOWN && xSide * xSide + ySide * ySide <= radiusCircle * radiusCircle) {
						for (JogScratchListener listener : jogScratchListeners) {
							listener.onJogScratchEmptyDeck(PlayerIdx);
						}
					}
				} else {
					// Events the gesture detector consumes skip all mode handling.
					if (!mDetector.onTouchEvent(event)) {
						if (action == MotionEvent.ACTION_MOVE) {
							double relativePosValue;
							double newRotation;
							double absBendValue;
							switch (currentJogMode){
								case Scratch:
									newRotation = getCurrentAngle(touchPosition.x, touchPosition.y);
									// Unwraps a crossing of 0 degrees: last 350, new 10 becomes
									// new 370, a delta of 20; last 10, new 350 makes last 370, a
									// delta of -20.
									if (Math.abs(newRotation - lastRotation)>200){
										if(newRotation < lastRotation){
											newRotation += 360;
										}else {
											lastRotation += 360;
										}
									}

									final double rotationDelta = newRotation - lastRotation;

									lastRotation = newRotation;
									while (lastRotation>360)
										lastRotation -= 360;

									//Real code to handle scratch
									if (mutePositionListener) {
										absoluteDiscRotation -= rotationDelta;
										invalidate();
									}

									// Angles grow counterclockwise, so the negation makes a
									// clockwise turn move playback forward: -20 degrees at 8 ms is
									// +160 ms.
									doScratch(PlayerIdx, IMixPlayer.Parameters.SCRATCH_MOVE, -rotationDelta * JOG_WHEEL_MS_PER_DEGREE, event.getEventTime());

									break;
								case Edit:
									// A drag out of the top of the inner circle enters Pitch and
									// starts the acceleration timer; a drag past the side borders
									// enters Bend.
									if (touchPosition.y < wheelCenter.y - radiusCircleWithin) { //Handle pitch
										onJogModeChanged(JOG_MODE.Pitch, currentJogMode);
										editPitchImageChange();
										needToRecreateImage=true;
										accelerationTimer = new Timer();
										accelerationTimer.schedule(new AccelerationPitchTimerTask(), 33, 33);
										invalidate();
									}
									else if( (touchPosition.x <insideCircleBorderLeft) || (touchPosition.x >insideCircleBorderRight) ){ //Handle Bend
										onJogModeChanged(JOG_MODE.Bend, currentJogMode);
									}
									break;
								case Pitch:
									newRotation = getCurrentAngle(touchPosition.x, touchPosition.y);

									// The pitch knob runs on a ring midway between the inner
									// circle and the edge: size 400 and inner radius 60 give 200 -
									// 70 = 130.
									final float radiusMaxCircle = (float) (size >> 1);
									final float radiusMinCircle = radiusCircleWithin;



									pitchCirclePosition.x = (float) ((radiusMaxCircle - ((radiusMaxCircle -radiusMinCircle)/2) )* Math.cos(Math.toRadians(newRotation)) + wheelCenter.x);
									pitchCirclePosition.y = (float) (-(radiusMaxCircle - ((radiusMaxCircle -radiusMinCircle)/2))  * Math.sin(Math.toRadians(newRotation)) + wheelCenter.y);

									final boolean isDecreased = newRotation < lastRotation;
									double incDecAngleValue = Math.abs(newRotation - lastRotation);

									// Takes the shorter way around, and treats jumps over 90
									// degrees as zero so the pitch cannot leap.
									if( incDecAngleValue > 180 ){
										incDecAngleValue = 360 - incDecAngleValue;
									}
									if( incDecAngleValue > 90){
										incDecAngleValue = 0;
									}

									lastRotation = newRotation;

									accelerationAccu += incDecAngleValue;

									// Example: 10 degrees with factor 1 moves pitch by 0.00004,
									// then the result is clamped to 0 to 1.
									final double deltaPitch = ANGLE_TO_PITCH_RATIO * incDecAngleValue * accelerationCoeff;

									if (isDecreased) {
										lastProgress -= deltaPitch;
									} else {
										lastProgress += deltaPitch;
									}
									if (lastProgress < 0) {
										lastProgress = 0;
									} else if (lastProgress > 1) {
										lastProgress = 1;
									}
									MixSession.getInstance().player().setPlayerParameter(PlayerIdx,
											IMixPlayer.Parameters.PITCH_VALUE, lastProgress);
									invalidate();
									break;
								case Bend:
									// Bend follows horizontal distance only: with inner 60, outer
									// 200 and limit 0.04, 130 pixels right gives 0.04 * 70 / 140 =
									// 0.02, and left gives -0.02.
									relativePosValue = touchPosition.x - xOffset - wheelCenter.x;

									double absRelativePosValue = Math.min(Math.abs(relativePosValue ), radiusCircle);

									if (absRelativePosValue <= radiusCircleWithin){
										MixSession.getInstance().player().setPlayerParameter(PlayerIdx,
												IMixPlayer.Parameters.BEND, 0);
									}
									else{
										absBendValue = bendMaxValue * (absRelativePosValue - radiusCircleWithin) / (radiusCircle -radiusCircleWithin);
										MixSession.getInstance().player().setPlayerParameter(PlayerIdx,
												IMixPlayer.Parameters.BEND, Math.signum(relativePosValue)*absBendValue);
									}
							}
						}
						// Release ends the gesture: scratch is closed and reported, the pitch
						// timer stops, bend returns to 0, and the mode goes back to None.
						if (action == MotionEvent.ACTION_UP) {
							switch (currentJogMode){
								case Scratch:
									doScratch(PlayerIdx, IMixPlayer.Parameters.SCRATCH_END, 0, 0);
									callJogScratchListeners(false);
									break;
								case Pitch:
									accelerationTimer.cancel();
									break;
								case Bend:
									//Stop bend
									MixSession.getInstance().player().setPlayerParameter(PlayerIdx,
											IMixPlayer.Parameters.BEND, 0);
							}
							mutePositionListener = false;
							onJogModeChanged(JOG_MODE.None, currentJogMode);
							if(needToRecreateImage){
								editPitchImageChange();
								needToRecreateImage=false;
							}
							invalidate();
						}
						//按下的时候
						if (action == MotionEvent.ACTION_DOWN) {
							float xSide = touchPosition.x - wheelCenter.x - xOffset;
							float ySide = touchPosition.y - wheelCenter.y - yOffset;
							// The inner circle is tested first, so with pitch or bend managed it
							// wins over scratch; a down outside the outer circle starts nothing.
							if ( (managePitch||manageBend) && (xSide*xSide + ySide*ySide) <= radiusCircleWithin*radiusCircleWithin ) {
								onJogModeChanged(JOG_MODE.Edit, currentJogMode);
								invalidate();
							} else if (xSide*xSide + ySide*ySide <= radiusCircle*radiusCircle ) {
								onJogModeChanged(JOG_MODE.Scratch, currentJogMode);
								// Seeds the angle so the first move's delta is measured from the
								// touch point.
								lastRotation = getCurrentAngle(touchPosition.x, touchPosition.y);
								doScratch(PlayerIdx, IMixPlayer.Parameters.SCRATCH_START, 0, event.getEventTime());
								callJogScratchListeners(true);
							}
						}
					}
				}
			}
			return true;
		}

	};

	/**
	 * Pitch change per degree turned, before the acceleration factor is applied.
	 */
	private static final double ANGLE_TO_PITCH_RATIO = 0.000004;
}
