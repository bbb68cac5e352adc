/*
 * Wires a deck's beat-grid editing buttons to the mix player. Set downbeat and the BPM double and
 * half buttons each send a single command. The shift and stretch buttons send one step on press
 * and then repeat while held, with steps that can grow and intervals that shorten. Release or
 * cancel stops the repeats and sends BEATGRID_END_EDITING. The press flag and the handler are
 * shared by every button, so only one held button drives repeats at a time.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.crossdj.widgets.CrossButton;

public class EditBeatGridView extends RelativeLayout implements View.OnTouchListener {

	private int mPlayerIdx;
	/**
	 * Runs the repeat steps. Clearing its queue on release cancels any step still pending.
	 */
	Handler mainHandler = new Handler();
	
	public EditBeatGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public EditBeatGridView(Context context) {
		this(context, null);
	}
	
	public EditBeatGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Must run after the layout's children exist, since every button is looked up by id here and a
	 * missing one would throw on first use.
	 */
	public void setPlayerIdx(int playerIdx) {
		mPlayerIdx = playerIdx;
        CrossButton setDownBeatBtn = ((CrossButton)findViewById(R.id.setDownBeatBtn));
        setDownBeatBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MixSession.getDjMixInstance().player().setMasterDownBeat(mPlayerIdx);
            }
        });
        setDownBeatBtn.setPlayerIdx(mPlayerIdx);
		CrossButton b = (CrossButton)findViewById(R.id.shiftRightBeatgridBtn);
        b.setOnTouchListener(this);
        b.setPlayerIdx(mPlayerIdx);
        b = (CrossButton)findViewById(R.id.shiftLeftBeatgridBtn);
        b.setOnTouchListener(this);
        b.setPlayerIdx(mPlayerIdx);
        b = (CrossButton)findViewById(R.id.narrowBeatgridBtn);
        b.setOnTouchListener(this);
        b.setPlayerIdx(mPlayerIdx);
        b = (CrossButton)findViewById(R.id.enlargeBeatgridBtn);
        b.setOnTouchListener(this);
        b.setPlayerIdx(mPlayerIdx);
        b = (CrossButton)findViewById(R.id.doubleBpmBtn);
        b.setOnTouchListener(this);
        b.setPlayerIdx(mPlayerIdx);
        b = (CrossButton)findViewById(R.id.halfBpmBtn);
        b.setOnTouchListener(this);
        b.setPlayerIdx(mPlayerIdx);
	}
	
	/**
	 * Shared by all buttons: a second button pressed while one is held gets no action, and the
	 * repeat loop stops as soon as this is false.
	 */
	private boolean isButtonPressed = false;
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// The first command is sent at once. The repeat runnable then posts itself, so holding
			// produces more steps.
			if (!isButtonPressed) {
				isButtonPressed = true;

                v.setSelected(true);
				switch (v.getId()) {
				case R.id.shiftRightBeatgridBtn:
					MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_MOVE, 5.0);
					// A ratio of 1.0 keeps each shift step at 5.0, while the delay still shrinks
					// from 150 to 120, 96, 76, 60 and then stays at 48.
					new IncreaseRatioRunnable(5.0, 1.0, 5.0, 150, false);
					break;
				case R.id.shiftLeftBeatgridBtn:
					MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_MOVE, -5.0);
					new IncreaseRatioRunnable(-5.0, 1.0, -5.0, 150, false);
					break;
				case R.id.doubleBpmBtn:
					MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_STRETCH_BY_FACTOR, 2.0);
					break;
				case R.id.narrowBeatgridBtn:
					MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_STRETCH, 0.020);
					new IncreaseRatioRunnable(0.020, 1.1, 0.500, 300, true);
					break;
				case R.id.enlargeBeatgridBtn:
					MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_STRETCH, -0.020);
					new IncreaseRatioRunnable(-0.020, 1.1, -0.500, 300, true);
					break;
				case R.id.halfBpmBtn:
					MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_STRETCH_BY_FACTOR, 0.5);
					break;
				}
			}
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			isButtonPressed = false;
			// A null token removes every pending runnable, which ends a repeat loop even if one
			// step was already queued.
			mainHandler.removeCallbacksAndMessages(null);
            v.setSelected(false);
			// Sent on every release or cancel, including those from the single-step buttons.
			MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_END_EDITING, -1.0);
		}
		return true;
	}
	
	/**
	 * Repeats one beat-grid step while a button stays pressed. Each run multiplies the step by
	 * mRatio, caps its magnitude at mMaxIncrement and sends it as a stretch or a move.
	 */
	private class IncreaseRatioRunnable implements Runnable {

		private double mMsIncrement;
		private final double mRatio;
		private final double mMaxIncrement;
		private long mDelayMs;
		private final boolean msStretch;
		
		public IncreaseRatioRunnable(double msIncrement, double ratio, double maxIncrement, long delayMs, boolean ms_stretch) {
			mMsIncrement = msIncrement;
			mRatio = ratio;
			mMaxIncrement = maxIncrement;
			mDelayMs = delayMs;
			msStretch = ms_stretch;
			// Schedules itself from the constructor, so creating an instance is enough to start
			// the loop.
			mainHandler.postDelayed(this, mDelayMs);
		}
		
		@Override
		public void run() {
			if (isButtonPressed) {
				mMsIncrement *= mRatio;
				// The magnitude is compared, so negative steps are capped as well. For stretch,
				// 0.020 grows by 1.1 each run (0.022, 0.0242, and so on) and hits the 0.5 cap
				// after about 34 runs.
				if (Math.abs(mMsIncrement) >= Math.abs(mMaxIncrement)) {
					mMsIncrement = mMaxIncrement;
				}
				MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, msStretch ?
                        IMixPlayer.Parameters.BEATGRID_STRETCH : IMixPlayer.Parameters.BEATGRID_MOVE,
                        mMsIncrement);
				// The delay shrinks by a fifth in integer steps until it is 50 or less: 300, 240,
				// 192, 153, 122, 97, 77, 61 and then 48 for good.
				if (mDelayMs > 50)
					mDelayMs = mDelayMs * 8 / 10;
				mainHandler.postDelayed(this, mDelayMs);
			}
		}
	}
}
