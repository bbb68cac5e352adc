/*
 * Draws a deck's pitch slider together with a round LED that lights up in the player's colour when
 * the pitch is centred. setPlayerIdx wires the slider, so it must run before any other method that
 * touches freqSlider. Pitch flows in two directions. The native player pushes values into
 * pitchListener, which moves the slider and updates its text and LED. Slider drags go through
 * onSliderProgressWillChange back to the player. A shared preference sets the pitch range, and
 * that range scales both mappings.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.utils.Utils;
import com.evlevan.crossdj.utils.ThemeUtils;
import com.evlevan.crossdj.widgets.CrossSlider;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Pitch slider view with a led that lights up when the pitch is centered
 */

public final class PitchView extends RelativeLayout implements MixSession.ModeListener, CrossSlider.OnCrossSliderChangeListener {

    /**
     * Player 0 puts the LED on the left; any other index puts it on the right, and index 1 also
     * mirrors the slider and its label.
     */
    private int PlayerIdx = 0;

    private float ledCenterX;
    private float ledCenterY;
    private float ledRadius;
    private int ledColor;
    private Paint ledPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The pitch range as a fraction, e.g. a range of 16 gives 0.16; setPitchRange replaces it.
     */
    protected double pitchRangeFactor = .001;


    private CrossSlider freqSlider;

    /**
     * A pitch of 1 means no change, which maps to the slider centre and 0.0 %.
     */
    private double currentPitchValue = 1;

    /**
     * The handler is bound to the looper of the thread that creates the view, and it is used to
     * post text updates made from other threads.
     */
    private Handler mGuiHandler = new Handler();

    public PitchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // A ViewGroup skips onDraw by default; without this line the LED would never be painted.
        setWillNotDraw(false);
    }

    public PitchView(Context context) {
        this(context, null);
    }

    public PitchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    /**
     * Applies the stored range at once (16 if unset), then follows later changes through the
     * listener.
     */
    public void registerToPitchRangeChanges() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        sharedPrefs.registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
        int pitchRange = sharedPrefs.getInt("pitch_slider_range", 16);
        setPitchRange(pitchRange);
    }

    public void unRegisterToPitchRangeChanges() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
    }

    /**
     * Held in a field because SharedPreferences keeps its listeners only weakly.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("pitch_slider_range")) {
                int pitchRange = sharedPreferences.getInt(key, 16);
                setPitchRange(pitchRange);
            }
        }
    };

    public void setPitchRange(int pitchRange) {
        pitchRangeFactor = (pitchRange / 100.0);
        // Re-applies the last pitch so the slider moves to the right place for the new range.
        pitchListener(currentPitchValue);
    }


    @Override
    public void setBackgroundResource(int resid) {
        // Setting a background drawable can replace the view's padding, so the padding is saved
        // and restored around the call.
        int paddingLeft = this.getPaddingLeft();
        int paddingRight = this.getPaddingRight();
        int paddingTop = this.getPaddingTop();
        int paddingBottom = this.getPaddingBottom();
        super.setBackgroundResource(resid);
        this.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    public void pitchListener(double pitchValue) {
        currentPitchValue = pitchValue;
        // This reduces to 0.5 + (1 - pitch) / (2 * factor), clamped to 0..1. For example, pitch
        // 1.08 with factor 0.16 gives 0.5 - 0.25 = 0.25, so a higher pitch moves the slider lower.
        double relativePitchRatio = Math.min(Math.max(0, 0.5 + ((((float) ((2 - pitchValue) / 2)) - 0.5) * (1 / pitchRangeFactor))), 1);
        // The LED is lit only within ±0.005 of the centre, i.e. slider progress strictly between
        // 495 and 505.
        if (relativePitchRatio > .495 && relativePitchRatio < .505) {
            ledPainter.setColor(ledColor);
        } else {
            ledPainter.setColor(Color.BLACK);
        }
        // The slider uses a 0..1000 scale; for example, 0.25 becomes 250.
        freqSlider.setProgress((int) (1000 * relativePitchRatio));
        // Pitch 1.08 gives 8.0 %, and 0.95 gives -5.0 %.
        double pitchPercent = (pitchValue - 1) * 100;


        DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();
        // English symbols keep the decimal separator a dot whatever the device locale is.
        df.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.ENGLISH));
        df.applyPattern("#0.0");

        final String pitchpercentString = df.format(pitchPercent) + " %";
        // On the main thread the view is updated directly. From any other thread it uses
        // postInvalidate, which may be called off the UI thread, and posts the text change to the
        // handler.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            freqSlider.setTextToDisplay(pitchpercentString);
            invalidate();
        } else {
            postInvalidate();
            mGuiHandler.post(new Runnable() {
                @Override
                public void run() {
                    freqSlider.setTextToDisplay(pitchpercentString);
                }
            });
        }
    }

    @Override
    public void onSliderProgressWillChange(CrossSlider slider, double progress) {
        IMixPlayer.Parameters param = (IMixPlayer.Parameters) slider.getTag();
        // The tag set in setPlayerIdx names the parameter. Progress 0.5 sends 0.5, and the ends 0
        // and 1 send 0.5 ∓ factor/2; for example, a factor of 0.16 gives 0.42 and 0.58.
        MixSession.getDjMixInstance().player().setPlayerParameter(PlayerIdx, param, pitchRangeFactor * (progress - 0.5) + 0.5);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        //center led on this view
        int paddedHeight = h - freqSlider.getMeasuredHeight() - freqSlider.getCrossPaddingBottom();

        // This is only a first estimate; onLayout runs after this during layout and replaces it
        // with the slider's vertical centre.
        ledCenterY = (h + paddedHeight) / 2;
        ledRadius = getResources().getDimension(R.dimen.pitch_led_radius);
        float ledSpace = getResources().getDimension(R.dimen.pitch_led_space);
        // The LED is centred inside the reserved LED space at the left or right edge.
        if (PlayerIdx == 0) {
            ledCenterX = ledSpace / 2;
        } else {
            ledCenterX = w - (ledSpace / 2);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // getTop is relative to this view, so this is the slider's vertical midpoint in this
        // view's coordinates.
        ledCenterY = freqSlider.getTop() + (freqSlider.getHeight() / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawCircle(ledCenterX, ledCenterY, ledRadius, ledPainter);
    }

    /**
     * Must be called once the children are inflated, since it looks up the slider and label by id.
     */
    public void setPlayerIdx(int playerIdx) {

        this.PlayerIdx = playerIdx;

        freqSlider = (CrossSlider) findViewById(R.id.pitchSlider);
        freqSlider.setTag(IMixPlayer.Parameters.PITCH_VALUE);
        freqSlider.setOnCrossSliderChangeListener(this);
        freqSlider.setPlayerIdx(playerIdx);
        if (PlayerIdx == 1) {
            Utils.invertLeftToRightLayout(freqSlider);
            View v = findViewById(R.id.labelPitch);
            Utils.invertLeftToRightLayout(v);
        }

        ledColor = ThemeUtils.getPlayerColor(playerIdx);
        ledPainter.setColor(ledColor);

        // The blocking touch listener is created with a reference to the slider it controls.
        CrossSlider.OnBlockingSliderTouchListener pitchTouch = new CrossSlider.OnBlockingSliderTouchListener(getContext(), freqSlider);
        freqSlider.setOnTouchListener(pitchTouch);
    }

    protected void registerNativeListeners() {
        // The string names this class's pitchListener method, so renaming that method breaks the
        // link with the player.
        MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.PITCH, "pitchListener", this);
    }

    protected void unRegisterNativeListeners() {
        MixSession.getDjMixInstance().player().unRegisterListener(PlayerIdx, this);
    }

    /**
     * Listeners are removed before a mode switch and added again after it in modeHasChanged.
     */
    @Override
    public void modeWillChange() {
        unRegisterNativeListeners();
    }

    @Override
    public void modeHasChanged() {
        registerNativeListeners();
    }
}
