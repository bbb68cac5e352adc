/*
 * Turns touches on a deck's waveform into scratch or pitch-bend commands for the player at
 * mPlayerIdx, and hosts beatgrid-editing buttons that shift, stretch, halve, double or restore
 * that player's beatgrid. onFinishInflate binds the child views, and setPlayerIdx must follow it
 * to style the buttons in the player color, attach this class as their touch listener and build
 * the two bend gradient overlays. Shared preferences are read at construction and attach and
 * watched while attached; they toggle pinch zoom, show or hide the edit button and set the bend
 * range. The listeners registered in modeHasChanged feed the ms-per-pixel ratio used for
 * scratching and the bend value that chooses the overlay painted in onDraw. Holding a shift or
 * stretch button repeats its step through an IncreaseRatioRunnable chain on mainHandler until
 * release.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.MainThread;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixWaveforms;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.utils.ThemeUtils;

/**
 * Special layout to add a drawing method on a WaveFormView
 */
public class WaveformLayout extends RelativeLayout implements SharedPreferences.OnSharedPreferenceChangeListener, ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener, MixSession.ModeListener {
    /**
     * Created on the thread that builds the view, normally the main thread; it runs the repeat
     * ticks and the bend updates posted from other threads.
     */
    Handler mainHandler = new Handler();
    private View editBeatgridBtn;
    private View firstLayout;
    private View secondLayout;
    private View moreEditBeatgridBtn;
    /**
     * Set by the first ACTION_DOWN on any beatgrid button and cleared on release; while true,
     * further presses are ignored and repeat ticks keep running.
     */
    private boolean isButtonPressed = false;
    /**
     * The one repeat chain allowed to keep ticking; replacing or nulling it makes any older chain
     * stop at its next tick.
     */
    private Runnable mRepeatRunnable;


    private boolean shouldShowBeatgridEdition = false;
    private boolean isPinchAllowed = false;

    float mScaleRatio = 3;
    /**
     * X of the previous scratch event, so each move sends only the distance since the last one.
     */
    private float mLastStartPosition;
    /**
     * Milliseconds of track per waveform pixel; stays 0 until timeRangeChanged runs with a
     * laid-out width, so earlier moves send no displacement.
     */
    private double mMsPerPixelRatio = 0.0d;
    ScaleGestureDetector mSgd;
    private int mPlayerIdx;

    private boolean mIsInBendMode = false;
    private Drawable mGradientDrawablePlus;
    private Drawable mGradientDrawableMinus;
    /**
     * Bend amount sent to the player, from the pitch_bend percent preference; the default 4 gives
     * 0.04.
     */
    private double mBendMaxValue;
    /**
     * Last bend reported by the player; its sign chooses which half overlay onDraw paints, and 0
     * paints none.
     */
    private float mCurrentBendValue = 0;

    public WaveformLayout(Context context) {
        this(context, null);
    }

    public WaveformLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public WaveformLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The detector calls back onScaleBegin, onScale and onScaleEnd on this view, but it is
        // only fed events while pinch zoom is enabled.
        mSgd = new ScaleGestureDetector(context, this);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        shouldShowBeatgridEdition = sharedPrefs.getBoolean("beatgrid_edit", false);
        isPinchAllowed = sharedPrefs.getBoolean("waveform_zoom", false);

        // ViewGroups skip onDraw by default; clearing the flag lets the bend overlay be painted.
        setWillNotDraw(false);
    }

    private View restoreBeatgridBtn;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn outside bend mode, before setPlayerIdx builds the gradients, or while
        // the bend is 0.
        if (mIsInBendMode) {
            if (mGradientDrawablePlus != null && mCurrentBendValue > 0) {
                mGradientDrawablePlus.draw(canvas);
            } else if (mGradientDrawableMinus != null && mCurrentBendValue < 0) {
                mGradientDrawableMinus.draw(canvas);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Each overlay covers one half: for a view 800 wide and 200 high the plus one gets
        // (400,0,800,200) and the minus one (0,0,400,200), with the player color at the outer edge
        // fading toward the centre.
        if (mGradientDrawablePlus != null)
            mGradientDrawablePlus.setBounds((r - l) / 2, 0, r - l, b - t);
        if (mGradientDrawableMinus != null)
            mGradientDrawableMinus.setBounds(0, 0, (r - l) / 2, b - t);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean isEventUsed = false;

        // While a pinch is in progress the gesture is consumed here, so the same touches are not
        // also read as scratching.
        if (isPinchAllowed) {
            mSgd.onTouchEvent(event);
            if (mSgd.isInProgress()) {
                return true;
            }
        }

        final int action = event.getAction();
        // Event time in uptime milliseconds, passed with every scratch command.
        double time = event.getEventTime();

        float positionX = event.getX();
        // Masking with 0xFF keeps the action code and drops the pointer-index bits, so
        // secondary-pointer actions fall to the default branch.
        switch (action & 0xFF) {
            case MotionEvent.ACTION_DOWN:
                if (mIsInBendMode) {
                    // In bend mode only which half of the view the finger is on matters; see
                    // managePitchBend.
                    managePitchBend(positionX);
                } else {
                    // Starting a scratch resets the reference x so the first move measures from
                    // the touch point.
                    mLastStartPosition = event.getX();
                    MixSession.getDjMixInstance().player().scratchEvent(mPlayerIdx, IMixPlayer.Parameters.SCRATCH_START, 0f, time);
                }
                isEventUsed = true;
                break;

            case MotionEvent.ACTION_MOVE:
                if (mIsInBendMode) {
                    managePitchBend(positionX);
                } else {
                    // Example: 8000 ms shown across 800 px gives 10 ms per pixel; a 5 px drag to
                    // the right gives 50 ms, which is sent negated as -50.
                    double deltaPositionInMs = (event.getX() - mLastStartPosition) * mMsPerPixelRatio;
                    mLastStartPosition = event.getX();
                    MixSession.getDjMixInstance().player().scratchEvent(mPlayerIdx, IMixPlayer.Parameters.SCRATCH_MOVE, -deltaPositionInMs, time);
                }
                isEventUsed = true;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsInBendMode) {
                    // -1 takes managePitchBend's reset branch, returning the bend to 0 on release.
                    managePitchBend(-1);
                } else {
                    MixSession.getDjMixInstance().player().scratchEvent(mPlayerIdx, IMixPlayer.Parameters.SCRATCH_END, 0f, time);
                }
                isEventUsed = true;
                break;
            default:
                break;
        }

        // Down, move, up and cancel are always consumed; any other action goes to the base class.
        return isEventUsed || super.onTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Pairs with the registration in onAttachedToWindow, so preference changes stop reaching a
        // detached view.
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        // The bend range is re-read on every attach because changes made while detached are not
        // received.
        int pitchBendSetting = sharedPrefs.getInt("pitch_bend", 4);
        mBendMaxValue = pitchBendSetting / 100.0;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float pinchFactor = detector.getScaleFactor();
        // Example: factors between 0.99 and 1.01, such as 1.005, send nothing and return false,
        // which tells the detector to keep its reference span, so small steps accumulate until
        // they leave the band; a factor of 1.2 is forwarded to pinch and returns true.
        boolean eventUsed = pinchFactor > 0.99 && pinchFactor < 1.01;
        if (!eventUsed) {
            MixSession.getDjMixInstance().waveforms().pinch(detector.getScaleFactor());
        }
        return !eventUsed;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning true accepts every pinch so onScale gets called.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }

    public void timeRangeChanged(double timeRangeMs) {
        // Skipped while the width is 0, before layout, which would divide by zero; the previous
        // ratio is kept.
        if (getWidth() > 0)
            mMsPerPixelRatio = timeRangeMs / getWidth();
    }

    private void managePitchBend(float positionX) {
        // Any negative x, including the -1 sent on release, resets the bend to 0.
        if (positionX < 0) {
            MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEND, 0);
        } else {
            int halfSize = getWidth() >> 1;
            // Only the sign is used: with width 800, x=100 gives -0.75 and sends -mBendMaxValue
            // (-0.04 by default), x=600 sends +0.04, and exactly x=400 sends 0.
            float positionValue = (positionX - halfSize) / halfSize;
            MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEND, mBendMaxValue * (Math.signum(positionValue)));
        }
    }

    public void setBendMode(boolean isInBendMode) {
        this.mIsInBendMode = isInBendMode;
        // Redraw so the overlay appears or disappears with the mode.
        invalidate();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs after the children are inflated; each id looked up here must exist, since
        // hideBeatgridLayout and the listeners below use these views directly.
        firstLayout = findViewById(R.id.firstEditBeatgridLayout);
        secondLayout = findViewById(R.id.secondEditBeatgridLayout);
        moreEditBeatgridBtn = findViewById(R.id.moreEditBeatgrid);
        editBeatgridBtn = findViewById(R.id.edit_beatgrid_btn);
        restoreBeatgridBtn = findViewById(R.id.restoreBeatgridBtn);

        // Starts with every edit panel hidden; the edit button itself stays only if the
        // beatgrid_edit preference is on.
        hideBeatgridLayout(shouldShowBeatgridEdition);

        moreEditBeatgridBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchLayoutVisibility();
            }
        });
        restoreBeatgridBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_RESTORE, -1);
            }
        });
    }

    /**
     * The parameter shadows the field: with true only the panels and the more and restore buttons
     * are hidden; with false the edit button is also deselected and hidden.
     */
    private void hideBeatgridLayout(boolean shouldShowBeatgridEdition) {
        moreEditBeatgridBtn.setVisibility(View.GONE);
        restoreBeatgridBtn.setVisibility(View.GONE);
        firstLayout.setVisibility(View.GONE);
        secondLayout.setVisibility(View.GONE);
        if (!shouldShowBeatgridEdition) {
            editBeatgridBtn.setSelected(false);
            editBeatgridBtn.setVisibility(View.GONE);
        }
    }

    private void switchLayoutVisibility() {
        // Cycles three states: with nothing shown it opens the first panel with the more and
        // restore buttons, the first panel swaps to the second, and the second swaps back to the
        // first.
        boolean hasFirstBeenPressed = firstLayout.getVisibility() == View.VISIBLE;
        boolean hasSecondBeenPressed = secondLayout.getVisibility() == View.VISIBLE;
        RelativeLayout.LayoutParams lp = (LayoutParams) (moreEditBeatgridBtn.getLayoutParams());
        if (!hasFirstBeenPressed && !hasSecondBeenPressed) {
            moreEditBeatgridBtn.setVisibility(VISIBLE);
            restoreBeatgridBtn.setVisibility(VISIBLE);
            firstLayout.setVisibility(VISIBLE);
            secondLayout.setVisibility(View.GONE);
        } else if (hasFirstBeenPressed) {
            firstLayout.setVisibility(View.GONE);
            secondLayout.setVisibility(View.VISIBLE);
            // The more button is re-anchored beside whichever panel is now visible.
            lp.addRule(RelativeLayout.RIGHT_OF, R.id.secondEditBeatgridLayout);
        } else if (hasSecondBeenPressed) {
            firstLayout.setVisibility(View.VISIBLE);
            secondLayout.setVisibility(View.GONE);
            lp.addRule(RelativeLayout.RIGHT_OF, R.id.firstEditBeatgridLayout);
        }
    }


    /**
     * Must run after onFinishInflate, because it styles views found there, including
     * moreEditBeatgridBtn.
     */
    public void setPlayerIdx(int playerIdx) {
        this.mPlayerIdx = playerIdx;
        // Built after mPlayerIdx is assigned so the off-state stroke uses this player's color.
        StateListDrawable backgroundDrawable = constructStateListDrawable(R.drawable.bg_btn_circle);
        moreEditBeatgridBtn.setBackground(backgroundDrawable);

        Drawable pictoEditBeatgrid = getResources().getDrawable(R.drawable.picto_edit_beatgrid_off);
        int inset = getResources().getDimensionPixelSize(R.dimen.default_inset);
        int insetMasterDownBeat = getResources().getDimensionPixelSize(R.dimen.inset_medium);
        ((ImageView) editBeatgridBtn).setImageDrawable(new InsetDrawable(pictoEditBeatgrid, inset));
        // Each button gets a new drawable from the constant state rather than the same instance,
        // since a Drawable instance tracks the state of a single view.
        editBeatgridBtn.setBackground(backgroundDrawable.getConstantState().newDrawable());

        View doubleBpmBtn = findViewById(R.id.doubleBpmBtn);
        doubleBpmBtn.setBackground(backgroundDrawable.getConstantState().newDrawable());
        // These buttons share this class's onTouch, which tells them apart by id.
        doubleBpmBtn.setOnTouchListener(this);

        View halveBpmBtn = findViewById(R.id.halfBpmBtn);
        halveBpmBtn.setBackground(backgroundDrawable.getConstantState().newDrawable());
        halveBpmBtn.setOnTouchListener(this);

        View setMasterDownBeatBtn = findViewById(R.id.setDownBeatBtn);
        Drawable pictoSetMasterDownBeat = getResources().getDrawable(R.drawable.picto_master_down_beat);
        ((ImageView) setMasterDownBeatBtn).setImageDrawable(new InsetDrawable(pictoSetMasterDownBeat, insetMasterDownBeat));
        setMasterDownBeatBtn.setBackground(backgroundDrawable.getConstantState().newDrawable());
        setMasterDownBeatBtn.setOnTouchListener(this);

        View shiftLeftBeatgridBtn = findViewById(R.id.shiftLeftBeatgridBtn);
        Drawable pictoShiftLeftBeatgrid = getResources().getDrawable(R.drawable.picto_shift_left_beat_off);
        ((ImageView) shiftLeftBeatgridBtn).setImageDrawable(new InsetDrawable(pictoShiftLeftBeatgrid, inset));
        shiftLeftBeatgridBtn.setBackground(backgroundDrawable.getConstantState().newDrawable());
        shiftLeftBeatgridBtn.setOnTouchListener(this);

        View shiftRightBeatgridBtn = findViewById(R.id.shiftRightBeatgridBtn);
        Drawable pictoShiftRightBeatgrid = getResources().getDrawable(R.drawable.picto_shift_right_beat_off);
        ((ImageView) shiftRightBeatgridBtn).setImageDrawable(new InsetDrawable(pictoShiftRightBeatgrid, inset));
        shiftRightBeatgridBtn.setBackground(backgroundDrawable.getConstantState().newDrawable());
        shiftRightBeatgridBtn.setOnTouchListener(this);

        View enlargeBeatgridBtn = findViewById(R.id.enlargeBeatgridBtn);
        Drawable pictoEnlargeBeatgrid = getResources().getDrawable(R.drawable.picto_enlarge_beat_off);
        ((ImageView) enlargeBeatgridBtn).setImageDrawable(new InsetDrawable(pictoEnlargeBeatgrid, inset));
        enlargeBeatgridBtn.setBackground(backgroundDrawable.getConstantState().newDrawable());
        enlargeBeatgridBtn.setOnTouchListener(this);

        View narrowBeatgridBtn = findViewById(R.id.narrowBeatgridBtn);
        Drawable pictoNarrowBeatgrid = getResources().getDrawable(R.drawable.picto_narrow_beat_off);
        ((ImageView) narrowBeatgridBtn).setImageDrawable(new InsetDrawable(pictoNarrowBeatgrid, inset));
        narrowBeatgridBtn.setBackground(backgroundDrawable.getConstantState().newDrawable());
        narrowBeatgridBtn.setOnTouchListener(this);

        StateListDrawable backgroundDrawableRect = constructStateListDrawable(R.drawable.bg_btn_rounded_rect);
        restoreBeatgridBtn.setBackground(backgroundDrawableRect.getConstantState().newDrawable());

        // Each runs from the player color to fully transparent; onLayout places them and onDraw
        // shows one according to the bend sign.
        mGradientDrawablePlus = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[]{ThemeUtils.getPlayerColor(mPlayerIdx), 0x0});
        mGradientDrawableMinus = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{ThemeUtils.getPlayerColor(mPlayerIdx), 0x0});
    }

    private StateListDrawable constructStateListDrawable(int resDrawable) {
        // mutate() gives this instance its own state, so setStroke does not change other users of
        // the same drawable resource.
        GradientDrawable drawableOff = (GradientDrawable) getResources().getDrawable(
                resDrawable).mutate();
        int buttonBorder = getResources().getDimensionPixelSize(R.dimen.buttonBorder);
        drawableOff.setStroke(buttonBorder,
                ThemeUtils.getPlayerColor(mPlayerIdx));
        InsetDrawable insetDrawableOff = new InsetDrawable(drawableOff, getResources().getDimensionPixelSize(R.dimen.default_inset));

        GradientDrawable drawableOn = (GradientDrawable) getResources().getDrawable(
                resDrawable).mutate();
        drawableOn.setStroke(buttonBorder, -10920087);
        InsetDrawable insetDrawableOn = new InsetDrawable(drawableOn, getResources().getDimensionPixelSize(R.dimen.default_inset));


        StateListDrawable backgroundDrawable = new StateListDrawable();
        // StateListDrawable uses the first matching entry, so the empty catch-all set must come
        // last; selected or pressed shows the on look.
        backgroundDrawable.addState(new int[]{android.R.attr.state_selected}, insetDrawableOn);
        backgroundDrawable.addState(new int[]{android.R.attr.state_pressed}, insetDrawableOn);
        backgroundDrawable.addState(new int[]{}, insetDrawableOff);
        return backgroundDrawable;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Only the first press acts until release, so touching a second button while one is
            // held does nothing.
            if (!isButtonPressed) {
                isButtonPressed = true;
                // Selected keeps the on look for as long as the button is held.
                v.setSelected(true);
                switch (v.getId()) {
                    case R.id.setDownBeatBtn:
                        MixSession.getDjMixInstance().player().setMasterDownBeat(mPlayerIdx);
                        break;
                    case R.id.shiftRightBeatgridBtn:
                        // The first step is sent at once; the runnable repeats it after its
                        // initial delay only while the button stays held.
                        MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_MOVE, 5);
                        // Constructing it starts it, posting it and making it the current repeat;
                        // a ratio of 1 keeps every step at 5.
                        new IncreaseRatioRunnable(5.0, 1, 5, 150, false);
                        break;
                    case R.id.shiftLeftBeatgridBtn:
                        MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_MOVE, -5);
                        new IncreaseRatioRunnable(-5.0, 1, -5, 150, false);
                        break;
                    case R.id.doubleBpmBtn:
                        MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_STRETCH_BY_FACTOR, 2);
                        break;
                    case R.id.halfBpmBtn:
                        MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_STRETCH_BY_FACTOR, 0.5);
                        break;
                    case R.id.narrowBeatgridBtn:
                        MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_STRETCH, 0.02);
                        // Example: steps grow by 1.1 from 0.02, giving 0.022, 0.0242 and so on,
                        // until capped at 0.5.
                        new IncreaseRatioRunnable(0.02, 1.1, 0.5, 300, true);
                        break;
                    case R.id.enlargeBeatgridBtn:
                        MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_STRETCH, -0.02);
                        new IncreaseRatioRunnable(-0.02, 1.1, -0.5, 300, true);
                        break;
                    default:
                        break;
                }
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            isButtonPressed = false;
            // Clearing the current repeat stops any running chain at its next tick.
            mRepeatRunnable = null;
            v.setSelected(false);
            // BEATGRID_END_EDITING is sent on every ACTION_UP or ACTION_CANCEL, whichever button
            // was touched.
            MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, IMixPlayer.Parameters.BEATGRID_END_EDITING, -1);
        }


        return true;
    }

    public void manageBeatgridEdition(boolean startBeatgridEdit, float bpmValue, double msDownBeat) {
        if (startBeatgridEdit) {
            // A true start advances the panel cycle, opening the first panel from hidden or
            // swapping panels if one is showing; false hides the panels but keeps the edit button.
            switchLayoutVisibility();
        } else {
            hideBeatgridLayout(true);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Preference changes are ignored while the engine has no waveforms object.
        if (MixSession.getDjMixInstance().waveforms() != null) {
            if ("beatgrid_edit".equals(key)) {
                shouldShowBeatgridEdition = sharedPreferences.getBoolean(key, false);
                if (editBeatgridBtn != null) {
                    if (!shouldShowBeatgridEdition) {
                        hideBeatgridLayout(shouldShowBeatgridEdition);
                    } else {
                        // Turning the option on only shows the edit button; the panels stay hidden
                        // until opened.
                        editBeatgridBtn.setVisibility(VISIBLE);
                    }
                }
            } else if ("waveform_zoom".equals(key)) {
                isPinchAllowed = sharedPreferences.getBoolean(key, false);
                // Turning zoom off also resets the waveform scale so no pinched zoom remains.
                if (!isPinchAllowed)
                    MixSession.getDjMixInstance().waveforms().resetScale();
            } else if ("pitch_bend".equals(key)) {
                int pitchBendSetting = sharedPreferences.getInt(key, 4);
                mBendMaxValue = pitchBendSetting / 100.0;

            }
        }
    }

    /**
     * Repeats a beatgrid move or stretch while the button stays pressed,
     * growing the step by a ratio up to a maximum and shortening the delay.
     */
    private class IncreaseRatioRunnable implements Runnable {
        /**
         * Current step, changed by each tick.
         */
        private double mMsIncrement;
        private final double mRatio;
        private final double mMaxIncrement;
        /**
         * Current wait between ticks, shrinking with each tick.
         */
        private long mDelayMs;
        private final boolean msStretch;

        public IncreaseRatioRunnable(double msIncrement, double ratio, double maxIncrement, long delayMs, boolean stretch) {
            this.mMsIncrement = msIncrement;
            this.mRatio = ratio;
            this.mMaxIncrement = maxIncrement;
            this.mDelayMs = delayMs;
            this.msStretch = stretch;
            // Taking over mRepeatRunnable makes any older chain stop at its next tick; the first
            // tick waits the full initial delay.
            mRepeatRunnable = this;
            mainHandler.postDelayed(this, mDelayMs);
        }

        @Override
        public void run() {
            // Each tick re-checks isButtonPressed and that this is still the current repeat, so
            // the chain stops at the first tick after release; no callback is removed from mainHandler.
            if (isButtonPressed && mRepeatRunnable == this) {
                mMsIncrement *= mRatio;
                // The cap compares magnitudes so it also holds for negative steps, and it replaces
                // the step with the signed maximum.
                if (Math.abs(mMsIncrement) >= Math.abs(mMaxIncrement)) {
                    mMsIncrement = mMaxIncrement;
                }
                MixSession.getDjMixInstance().player().setPlayerParameter(mPlayerIdx, (msStretch) ? IMixPlayer.Parameters.BEATGRID_STRETCH : IMixPlayer.Parameters.BEATGRID_MOVE, mMsIncrement);

                if (mDelayMs > 50) {
                    // Example: 150 ms becomes 120, 96, 76, 60 and 48, then stops shrinking because
                    // 48 is not above 50.
                    mDelayMs = mDelayMs * 8 / 10;
                }

                mainHandler.postDelayed(this, mDelayMs);
            }
        }
    }

    private void pitchBendChange(final float bendValue) {
        if (mIsInBendMode) {
            // Values arriving outside bend mode are dropped, so mCurrentBendValue keeps its last
            // bend-mode value.
            mCurrentBendValue = bendValue;

            // Updates may arrive on another thread; the view work runs on the main thread directly
            // or through mainHandler.
            if (Looper.getMainLooper() == Looper.myLooper())
                changePitchBendUI();
            else
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        changePitchBendUI();
                    }
                });
        }
    }

    @MainThread
    private void changePitchBendUI() {
        // A hardware layer is used only while a bend overlay is shown and is dropped when the bend
        // returns to 0.
        if (mCurrentBendValue == 0)
            setLayerType(View.LAYER_TYPE_NONE, null);
        else
            setLayerType(View.LAYER_TYPE_HARDWARE, null);

        if (Looper.getMainLooper() == Looper.myLooper())
            invalidate();
        else
            postInvalidate();
    }

    @Override
    public void modeWillChange() {
        // Pairs with modeHasChanged: listeners are dropped before the mode switch and registered
        // again after it.
        if (MixSession.getDjMixInstance().waveforms() != null) {
            MixSession.getDjMixInstance().waveforms().unRegisterListener(this);
            MixSession.getDjMixInstance().player().unRegisterListener(mPlayerIdx, this);
        }
    }

    @Override
    public void modeHasChanged() {
        if (MixSession.getDjMixInstance().waveforms() != null) {
            // Player 0 uses the A time range and every other index uses B.
            DjMixWaveforms.ListenableParam timeRangeIndex = (mPlayerIdx == 0) ? DjMixWaveforms.ListenableParam.TIME_RANGE_MS_A : DjMixWaveforms.ListenableParam.TIME_RANGE_MS_B;
            // The registered names are those of timeRangeChanged and pitchBendChange in this
            // class.
            MixSession.getDjMixInstance().waveforms().registerListener(timeRangeIndex,
                    "timeRangeChanged", this);
            MixSession.getDjMixInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.PITCHBEND, "pitchBendChange", this);
        }
    }
}
