/*
 * A mixer strip for one deck: once inflated, it finds its gain slider, three EQ sliders and
 * cue-monitor button, and setPlayerIdx binds them to deck A or deck B. Slider moves go out through
 * onSliderProgressWillChange to the mixer parameter stored in each slider's tag. Mixer changes
 * come back through listeners registered per parameter, with cue-monitor state arriving in
 * monitorListener. Attaching to the window subscribes to MixSession mode changes, which drop these
 * mixer listeners before a mode switch and register them again after it. setPlayerIdx must run
 * after inflation, since it uses the looked-up views, and registration reads PlayerIdx, so binding
 * after registration leaves deck A's parameters registered.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.crossdj.utils.ThemeUtils;
import com.evlevan.crossdj.widgets.CrossSlider;
import com.evlevan.crossdj.widgets.Vumeter;

public class MixerView extends LinearLayout implements MixSession.ModeListener, CrossSlider.OnCrossSliderChangeListener {
    /**
     * Every ternary below treats 0 as deck A and any other value as deck B, but the child
     * reordering in setPlayerIdx happens only for exactly 1.
     */
    private int PlayerIdx = 0;//This is the default player idx

    private ImageButton monitorButton = null;

    public MixerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MixerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pairs with the registration in onAttachedToWindow so mode callbacks do not reach a view
        // that is off screen.
        MixSession.unRegisterModeListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        MixSession.registerModeListener(this);
    }

    @Override
    public void modeWillChange() {
        // Listeners are removed while the current mixer is still the one they were registered on,
        // before the mode changes.
        unRegisterNativeListeners();
    }

    @Override
    public void modeHasChanged() {
        // registerNativeListeners fetches the mixer from getDjMixInstance again, so it registers
        // on whatever mixer the session holds after the change.
        registerNativeListeners();
    }

    protected void unRegisterNativeListeners() {
        MixSession.getDjMixInstance().mixer().unRegisterListener(volSlider);
        MixSession.getDjMixInstance().mixer().unRegisterListener(hiSlider);
        MixSession.getDjMixInstance().mixer().unRegisterListener(lowSlider);
        MixSession.getDjMixInstance().mixer().unRegisterListener(midSlider);
        // Removing this view also stops the cue-monitor callbacks registered for it.
        MixSession.getDjMixInstance().mixer().unRegisterListener(this);
    }

    protected void registerNativeListeners() {
        // Each call picks the A or B parameter from PlayerIdx; the name passed for this view on
        // the cue-monitor line is the same as monitorListener's.
        MixSession.getDjMixInstance().mixer().registerListener(PlayerIdx == 0 ? IMixMixer.ListenableParam.VOLUMEA : IMixMixer.ListenableParam.VOLUMEB, "progressListener", volSlider);
        MixSession.getDjMixInstance().mixer().registerListener(PlayerIdx == 0 ? IMixMixer.ListenableParam.BASS_A : IMixMixer.ListenableParam.BASS_B, "progressListener", lowSlider);
        MixSession.getDjMixInstance().mixer().registerListener(PlayerIdx == 0 ? IMixMixer.ListenableParam.MID_A : IMixMixer.ListenableParam.MID_B, "progressListener", midSlider);
        MixSession.getDjMixInstance().mixer().registerListener(PlayerIdx == 0 ? IMixMixer.ListenableParam.TREBLE_A : IMixMixer.ListenableParam.TREBLE_B, "progressListener", hiSlider);
        MixSession.getDjMixInstance().mixer().registerListener(PlayerIdx == 0 ? IMixMixer.ListenableParam.CUE_MONITOR_A : IMixMixer.ListenableParam.CUE_MONITOR_B, "monitorListener", this);

    }

    /**
     * Null until onFinishInflate; the methods below use them without null checks, so they must not
     * run before inflation.
     */
    private CrossSlider volSlider = null;
    private CrossSlider lowSlider = null;
    private CrossSlider midSlider = null;
    private CrossSlider hiSlider = null;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // These ids must be present in the inflated layout with matching widget types, or the
        // casts fail.
        volSlider = (CrossSlider) findViewById(R.id.gainSlider);
        lowSlider = (CrossSlider) findViewById(R.id.eqLowSlider);
        midSlider = (CrossSlider) findViewById(R.id.eqMidSlider);
        hiSlider = (CrossSlider) findViewById(R.id.eqHiSlider);
        monitorButton = (ImageButton) findViewById(R.id.cueMonitorButton);
    }

    /**
     * Binds this mixer strip to a deck
     * 0 for player 1, deck A
     * 1 for player 2, deck B
     *
     * @param playerIdx the player number
     */
    public void setPlayerIdx(int playerIdx) {
        PlayerIdx = playerIdx;
        // The tag holds the mixer parameter that onSliderProgressWillChange reads back, so each
        // slider drives exactly the parameter set here.
        volSlider.setTag(PlayerIdx == 0 ? IMixMixer.Parameters.VOLUME_A : IMixMixer.Parameters.VOLUME_B);
        lowSlider.setTag(PlayerIdx == 0 ? IMixMixer.Parameters.EQ_BASS_A : IMixMixer.Parameters.EQ_BASS_B);
        midSlider.setTag(PlayerIdx == 0 ? IMixMixer.Parameters.EQ_MID_A : IMixMixer.Parameters.EQ_MID_B);
        hiSlider.setTag(PlayerIdx == 0 ? IMixMixer.Parameters.EQ_TREBBLE_A : IMixMixer.Parameters.EQ_TREBBLE_B);

        // Only the three EQ sliders get the player index; the gain slider is identified through
        // its tag alone.
        lowSlider.setPlayerIdx(PlayerIdx);
        midSlider.setPlayerIdx(PlayerIdx);
        hiSlider.setPlayerIdx(PlayerIdx);

        // The meter takes the deck's theme color and is handed to the activity's volumes listener
        // under the matching deck index.
        final Vumeter playerMeter = (Vumeter) findViewById(R.id.playerMeter);
        playerMeter.setVolumeColor(ThemeUtils.getPlayerColor(playerIdx));
        // If the context is not a CrossDJActivity, the cast throws, the error is printed and the
        // method returns, leaving the sliders and button without any listeners.
        try {
            ((CrossDJActivity) getContext()).volumesListener.setVumeter(PlayerIdx == 0 ? VolumesListenerFactory.PLAYER_A_INDEX : VolumesListenerFactory.PLAYER_B_INDEX, playerMeter);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // For deck B the children are reordered: the gain layout goes to the end, the spacer to
        // the front, and the monitor button is removed from this layout and not added back here.
        if (PlayerIdx == 1) {
            // Move children in proper view order for second player
            View gainLayout = findViewById(R.id.gainSliderLayout);
            View mixSpacer = findViewById(R.id.mixSpacer);
            removeView(gainLayout);
            removeView(mixSpacer);
            removeView(monitorButton);
            addView(gainLayout);
            addView(mixSpacer, 0);
        } else {
            // Only deck A reports its control zones to the tutorial view, so zones come from one
            // strip. Window position plus layout size gives the rectangle: a location of (100,
            // 200) with left 0, right 40, top 0, bottom 300 yields (100, 200, 140, 500).
            volSlider.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int location[] = new int[2];
                    view.getLocationInWindow(location);
                    ((CrossDJActivity) getContext()).tutoView.setVolumeZone(location[0], location[1], location[0] + (right - left), location[1] + (bottom - top));
                }
            });
            hiSlider.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int location[] = new int[2];
                    view.getLocationInWindow(location);
                    ((CrossDJActivity) getContext()).tutoView.setHiEqZone(location[0], location[1], location[0] + (right - left), location[1] + (bottom - top));
                }
            });
            midSlider.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int location[] = new int[2];
                    view.getLocationInWindow(location);
                    ((CrossDJActivity) getContext()).tutoView.setMidEqZone(location[0], location[1], location[0] + (right - left), location[1] + (bottom - top));
                }
            });
            lowSlider.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int location[] = new int[2];
                    view.getLocationInWindow(location);
                    ((CrossDJActivity) getContext()).tutoView.setLowEqZone(location[0], location[1], location[0] + (right - left), location[1] + (bottom - top));
                }
            });
            monitorButton.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int location[] = new int[2];
                    view.getLocationInWindow(location);
                    // The monitor button's zone goes to the tutorial view as a Rect, while the
                    // sliders pass four coordinates.
                    Rect monitorBtnZone = new Rect(location[0], location[1], location[0] + (right - left), location[1] + (bottom - top));
                    ((CrossDJActivity) getContext()).tutoView.setMonitorBtnZone(monitorBtnZone);
                }
            });
        }

        // All four sliders report to this view, which routes each change by the slider's tag.
        volSlider.setOnCrossSliderChangeListener(this);
        lowSlider.setOnCrossSliderChangeListener(this);
        midSlider.setOnCrossSliderChangeListener(this);
        hiSlider.setOnCrossSliderChangeListener(this);

        final Context context = getContext();
        // Only the gain slider's touch listener is built with the extra true argument.
        CrossSlider.OnBlockingSliderTouchListener volSliderTouch = new CrossSlider.OnBlockingSliderTouchListener(context, volSlider, true);
        CrossSlider.OnBlockingSliderTouchListener lowSliderTouch = new CrossSlider.OnBlockingSliderTouchListener(context, lowSlider);
        CrossSlider.OnBlockingSliderTouchListener midSliderTouch = new CrossSlider.OnBlockingSliderTouchListener(context, midSlider);
        CrossSlider.OnBlockingSliderTouchListener hiSliderTouch = new CrossSlider.OnBlockingSliderTouchListener(context, hiSlider);
        volSlider.setOnTouchListener(volSliderTouch);
        lowSlider.setOnTouchListener(lowSliderTouch);
        midSlider.setOnTouchListener(midSliderTouch);
        hiSlider.setOnTouchListener(hiSliderTouch);

        // A tap toggles the local monitoring flag and sends the new value to the mixer.
        monitorButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                switchMonitoring();
            }
        });
    }

    @Override
    public void onSliderProgressWillChange(CrossSlider verticalSlider, double progress) {
        // The tag set in setPlayerIdx selects the parameter; the progress is passed to the mixer
        // unchanged.
        final IMixMixer.Parameters param = (IMixMixer.Parameters) verticalSlider.getTag();
        MixSession.getDjMixInstance().mixer().setMixerParameter(param, progress);
    }

    public void setShowMonitorButton(boolean show) {
        // Guarded because it may be called before onFinishInflate has found the button.
        if (monitorButton != null) {
            if (show) {
                monitorButton.setVisibility(VISIBLE);
                // The slider and meter layout params are cast to RelativeLayout params, so both
                // must sit inside a RelativeLayout. A value of 0 clears ALIGN_PARENT_TOP so the
                // BELOW rule can place them under the visible button.
                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) volSlider.getLayoutParams();
                rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                rlp.addRule(RelativeLayout.BELOW, R.id.cueMonitorButton);

                View vuMeter = findViewById(R.id.playerMeter);
                RelativeLayout.LayoutParams rlp1 = (RelativeLayout.LayoutParams) vuMeter.getLayoutParams();
                rlp1.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                rlp1.addRule(RelativeLayout.BELOW, R.id.cueMonitorButton);
            } else {
                // With the button gone, ALIGN_PARENT_TOP is set back to true (-1) for the slider
                // and the meter.
                monitorButton.setVisibility(GONE);

                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) volSlider.getLayoutParams();
                rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
                rlp.addRule(RelativeLayout.BELOW);

                View vuMeter = findViewById(R.id.playerMeter);
                RelativeLayout.LayoutParams rlp1 = (RelativeLayout.LayoutParams) vuMeter.getLayoutParams();
                rlp1.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
                rlp1.addRule(RelativeLayout.BELOW);
            }
        }
    }

    public void setHideMixerThumbs(boolean hide) {
        // The gain slider stays visible with its thumb hidden; the EQ groups are hidden
        // completely.
        volSlider.hideThumb(hide);

        // Hide low, mid and treble labels and sliders when in external mixer mode
        View lowLabel = findViewById(R.id.lowSliderAndLabel);
        View midLabel = findViewById(R.id.midSliderAndLabel);
        View hiLabel = findViewById(R.id.hiSliderAndLabel);
        // The label groups are null-checked, so a layout without them is allowed.
        if (lowLabel != null)
            lowLabel.setVisibility(hide ? GONE : VISIBLE);
        if (midLabel != null)
            midLabel.setVisibility(hide ? GONE : VISIBLE);
        if (hiLabel != null)
            hiLabel.setVisibility(!hide ? VISIBLE : GONE);

        // Any earlier label is removed first, so repeated calls never stack more than one.
        View v = findViewWithTag("Label_externalMixer");
        if (v != null) {
            removeView(v);
        }
        if (hide) {
            TextView textView = new TextView(getContext());
            textView.setTag("Label_externalMixer");
            textView.setText(R.string.external_mixer_mode);
            textView.setTextColor(Color.WHITE);
            // Zero width with weight 70 makes the label take its share of the row by weight, next
            // to its siblings' weights.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.weight = 70;
            textView.setGravity(Gravity.CENTER);
            textView.setLayoutParams(lp);
            // Index 1 puts the label right after the first child.
            addView(textView, 1);
        }
    }

    public void monitorListener(int value) {
        // Any non-zero value marks the button selected; 0 clears it. The isMonitoring flag is left
        // unchanged here.
        monitorButton.setSelected(value != 0);
    }

    boolean isMonitoring = false;

    private void switchMonitoring() {
        // The flag is kept only in this view and flipped on each tap, so the value sent alternates
        // between 1 and 0.0, starting with 1.
        isMonitoring = !isMonitoring;
        IMixMixer.Parameters cueMonitorMixMixerParam = PlayerIdx == 0 ? IMixMixer.Parameters.MONITOR_A : IMixMixer.Parameters.MONITOR_B;
        MixSession.getDjMixInstance().mixer().setMixerParameter(cueMonitorMixMixerParam, isMonitoring ? 1 : 0.0);
    }
}
