/*
 * Builds one deck's panel of cue-locator pads and loop controls, and ties its inflated children to
 * the shared player reached through MixSession. setPlayerIdx must run once the children exist. It
 * binds each control to the deck, installs handlers that send locator actions and loop parameters,
 * mirrors the layout for deck 1, and hooks deck 0 into the tutorial overlay. Player feedback comes
 * back through loopListener and stateListener, which update isLoopActive and currentLoopId and
 * post visual changes to the UI thread. The slip button swaps the normal controls for a row of
 * momentary loop pads, and isInSlipLoopMode stops feedback from overwriting the remembered loop
 * length while that row is shown.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixPlayer;
import com.evlevan.crossdj.utils.ThemeUtils;
import com.evlevan.crossdj.widgets.ArrowDrawable;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdj.widgets.DynamicTutoView;
import com.evlevan.crossdj.widgets.LocatorButton;

/**
 * Acts as three kinds of listener. As a click listener it runs the sliding view switch, as a mode
 * listener it re-registers player callbacks around mix-mode changes, and as a tutorial listener it
 * forces control states on request.
 */
public final class LocatorLoopView extends RelativeLayout implements View.OnClickListener, MixSession.ModeListener, DynamicTutoView.TutoForLocLoopListener {

    /**
     * Value written to the LOOP parameter. The same value is sent whether isLoopActive is true or
     * false, so what the player does with it depends on its current loop state.
     */
    static final int TRIG_LOOP = -1;
    static final boolean IS_SLIP_LOOP_IN_APP_PURCHASE = false;

    /**
     * Both layouts are null until initLocatorView runs, and stateListener checks for that. The
     * kill handler and getLocatorButton assume every child is a LocatorButton, that locator
     * numbers rise by one from child 0, and that the second layout has at least as many children
     * as the first.
     */
    ViewGroup firstLocatorButtonsLayout = null;
    ViewGroup secondLocatorButtonsLayout = null;
    CrossButton timeLoopButton = null;
    private CrossButton mTimeLessBtn;
    private CrossButton mTimeMoreBtn;
    private ViewGroup slipLoopLayout;
    /**
     * Created lazily on the first onClick and then reused, so its start and end X are fixed by the
     * sizes seen on that first call.
     */
    TranslateAnimation switchingAnimation = null;
    /**
     * oldView is the view slid in next and currentView is the one on screen. Both must be set
     * before onClick runs, and they trade places when the slide ends.
     */
    ViewGroup oldView, currentView;
    int playerIdx;
    /**
     * Toggled by the kill button. While it is true, a pad press sends nothing and a pad release
     * sends REMOVE instead of TOUCHED_UP.
     */
    boolean isInRemoveLocatorMode = false;
    /**
     * Last loop state reported by the player through loopListener, true when loopParams[3] > 0. It
     * decides whether the slip controls send a loop trigger.
     */
    boolean isLoopActive = false;
    /**
     * Set by the slip button's click handler. While true, loopListener keeps the reported length
     * out of currentLoopId and the button label.
     */
    boolean isInSlipLoopMode = false;

    /**
     * Last loop length reported while not in slip mode. The arrow buttons step from it, and it is
     * sent back to the player when slip mode ends; until the first report it holds beat4.
     */
    DjMixPlayer.AutoLoopLengthId currentLoopId = DjMixPlayer.AutoLoopLengthId.beat4;

    public LocatorLoopView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LocatorLoopView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocatorLoopView(Context context) {
        this(context, null);
    }


    /**
     * Maps a loop length id to the label shown on the loop button: a beat fraction or a beat count
     * padded with one space on each side. For example, halfBeat gives " 1/2 " and beat16 gives "
     * 16 ".
     */
    public static String getStringDescFromAutoloopId(DjMixPlayer.AutoLoopLengthId autoLoopId) {
        String s;
        switch (autoLoopId) {
            case thirtySecondthBeat:
                s = " 1/32 ";
                break;
            case sixteenthBeat:
                s = " 1/16 ";
                break;
            case eighthBeat:
                s = " 1/8 ";
                break;
            case quarterBeat:
                s = " 1/4 ";
                break;
            case halfBeat:
                s = " 1/2 ";
                break;
            case singleBeat:
                s = " 1 ";
                break;
            case beat2:
                s = " 2 ";
                break;
            case beat4:
                s = " 4 ";
                break;
            case beat8:
                s = " 8 ";
                break;
            case beat16:
                s = " 16 ";
                break;
            case beat32:
                s = " 32 ";
                break;
            default:
                s = "";
        }
        return s;
    }

    /**
     * Must be called after inflation and before use, because every handler captures playerIdx.
     * initLoopView has to run before registerViewLayoutForTuto, since that method dereferences the
     * arrow buttons assigned in initLoopView.
     */
    public void setPlayerIdx(int playerIdx) {
        this.playerIdx = playerIdx;
        initLocatorView();
        initLoopView();
        registerViewLayoutForTuto();
        // Deck 1 gets a mirrored arrangement: slip button on the right, kill button on the left,
        // and left and right margins exchanged.
        if (1 == playerIdx) {
            if (CrossDJActivity.sIsLayoutTablet) {
                View loopLayout = findViewById(R.id.loopLayout);
                // Places the loop layout horizontally between the kill button and the slip button.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) loopLayout.getLayoutParams();
                lp.addRule(RelativeLayout.RIGHT_OF, R.id.killButton);
                lp.addRule(RelativeLayout.LEFT_OF, R.id.slipButton);

                View v = findViewById(R.id.slipButton);
                RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) v.getLayoutParams();
                // addRule with 0 clears a rule, so this detaches the slip button from the left
                // edge before anchoring it to the right.
                lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                // Swaps the margins so the spacing mirrors too; for example, a left margin of 10
                // and a right margin of 0 become 0 and 10.
                int oldLeftMargin = lp1.leftMargin;
                lp1.leftMargin = lp1.rightMargin;
                lp1.rightMargin = oldLeftMargin;

                View killButton = findViewById(R.id.killButton);
                RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) killButton.getLayoutParams();
                lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                lp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                lp2.leftMargin = lp2.rightMargin;
                lp2.rightMargin = 0;

                View groupLocators = findViewById(R.id.locatorsGroupLayout);
                lp1 = (RelativeLayout.LayoutParams) groupLocators.getLayoutParams();
                oldLeftMargin = lp1.leftMargin;
                lp1.leftMargin = lp1.rightMargin;
                lp1.rightMargin = oldLeftMargin;

                // Moves the slip-loop pad row to the left edge, just left of the now right-aligned
                // slip button, with its margins swapped the same way.
                lp1 = (RelativeLayout.LayoutParams) slipLoopLayout.getLayoutParams();
                lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                lp1.addRule(RelativeLayout.LEFT_OF, R.id.slipButton);
                oldLeftMargin = lp1.leftMargin;
                lp1.leftMargin = lp1.rightMargin;
                lp1.rightMargin = oldLeftMargin;

            } else {
                // Phone layout: the loop area takes the player-side spacing on its left and the
                // normal zone spacing on its right.
                View v = findViewById(R.id.loopLayout);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
                lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.zone_space_player);
                lp.rightMargin = getResources().getDimensionPixelSize(R.dimen.zone_space);
                v.setLayoutParams(lp);

                v = findViewById(R.id.slipButton);
                RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) v.getLayoutParams();
                lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                View killButton = findViewById(R.id.killButton);
                RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) killButton.getLayoutParams();
                lp2.addRule(RelativeLayout.RIGHT_OF);
                lp2.addRule(RelativeLayout.LEFT_OF, R.id.slipButton);

                // Anchors the pad row to the left edge and lines its right edge up with the slip
                // button, clearing the opposite rules first so they don't conflict.
                lp1 = (RelativeLayout.LayoutParams) slipLoopLayout.getLayoutParams();
                lp1.addRule(RelativeLayout.ALIGN_LEFT, 0);
                lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                int oldLeftMargin = lp1.leftMargin;
                lp1.leftMargin = lp1.rightMargin;
                lp1.rightMargin = oldLeftMargin;
                lp1.addRule(RelativeLayout.ALIGN_RIGHT, R.id.slipButton);

                // This spacer is only present in some layouts, so it is moved only when found.
                View switchAvoiderSpacer = findViewById(R.id.buttonSwitchAvoider);
                if (switchAvoiderSpacer != null) {
                    lp2 = (RelativeLayout.LayoutParams) switchAvoiderSpacer.getLayoutParams();
                    lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                    lp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                }
            }
        } else {
            // Every deck other than 1 takes the tutorial's loc-loop callbacks. The cast assumes
            // the context is a CrossDJActivity.
            final Activity activity = (Activity) getContext();
            if (((CrossDJActivity) activity).tutoView != null)
                ((CrossDJActivity) activity).tutoView.setTutoForLocLoopListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        MixSession.unRegisterModeListener(this);
        unRegisterViewLayoutForTuto();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        MixSession.registerModeListener(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (CrossDJActivity.sIsLayoutTablet) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            int maxWidth = getResources().getDimensionPixelSize(R.dimen.layoutLoopWidthMax);
            int maxHeight = getResources().getDimensionPixelSize(R.dimen.layoutLoopHeightMax);
            int groupLocatorHeight = getResources().getDimensionPixelSize(R.dimen.groupLocatorHeight);
            View groupLocators = findViewById(R.id.locatorsGroupLayout);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) groupLocators.getLayoutParams();

            // On wide tablets the locator group is centered with a capped width, and the loop
            // button stops stretching by weight and takes a fixed width.
            if (width > maxWidth) {
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                lp.width = maxWidth;

                View v = findViewById(R.id.timeLoopButton);
                LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) v.getLayoutParams();
                llp.weight = 0.0f;
                llp.width = getResources().getDimensionPixelSize(R.dimen.loopButtonMaxWidth);
            }

            // On tall tablets the locator group gets a fixed height and loses its ABOVE anchor.
            if (height > maxHeight) {
                lp.height = groupLocatorHeight;
                lp.addRule(RelativeLayout.ABOVE, 0);
            }

        } else {
            // On phones the loop area gets a third of the height left after one loop button and
            // two default margins. For example, with a height of 600 and a margin total of 100, it
            // gets 500 / 3 = 166.
            int margin = getResources().getDimensionPixelSize(R.dimen.btn_loop_view) + getResources().getDimensionPixelSize(R.dimen.default_margin) * 2;
            int sizeView = MeasureSpec.getSize(heightMeasureSpec) - margin;
            int sizeLoop = sizeView / 3;
            View v = findViewById(R.id.loopLayout);
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) v.getLayoutParams();
            rlp.height = sizeLoop;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Binds the kill button and both pad rows to the deck. The kill handler reads both layout
     * fields, which are assigned below it, before any click can arrive.
     */
    public void initLocatorView() {
        final CrossButton locatorKillButton = (CrossButton) findViewById(R.id.killButton);
        locatorKillButton.setPlayerIdx(playerIdx);
        locatorKillButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips remove mode and shows it as the button's selected state. Each pad in both
                // rows then draws its remove state to match.
                isInRemoveLocatorMode = !isInRemoveLocatorMode;
                v.setSelected(isInRemoveLocatorMode);

                // Iterates by the first row's child count and indexes the second row with the same
                // index, so the second row must not be shorter.
                for (int i = 0; i < firstLocatorButtonsLayout.getChildCount(); i++) {
                    ((LocatorButton) firstLocatorButtonsLayout.getChildAt(i)).setRemoveState(isInRemoveLocatorMode);
                    ((LocatorButton) secondLocatorButtonsLayout.getChildAt(i)).setRemoveState(isInRemoveLocatorMode);
                }
            }
        });


        firstLocatorButtonsLayout = (ViewGroup) findViewById(R.id.firstLocatorsLayout);
        initLocatorPads(firstLocatorButtonsLayout);

        secondLocatorButtonsLayout = (ViewGroup) findViewById(R.id.secondLocatorsLayout);
        initLocatorPads(secondLocatorButtonsLayout);
    }

    /**
     * Only deck 0 feeds the tutorial, and only when the activity has a tutorial view. The tutorial
     * view then follows layout changes of both pad rows and both arrow buttons.
     */
    private void registerViewLayoutForTuto() {
        final Activity activity = (Activity) getContext();
        final DynamicTutoView tutoView = ((CrossDJActivity) activity).tutoView;
        if (playerIdx == 0 && tutoView != null) {
            firstLocatorButtonsLayout.addOnLayoutChangeListener(tutoView);
            secondLocatorButtonsLayout.addOnLayoutChangeListener(tutoView);
            mTimeLessBtn.addOnLayoutChangeListener(tutoView);
            mTimeMoreBtn.addOnLayoutChangeListener(tutoView);
        }
    }

    /**
     * Mirrors registerViewLayoutForTuto, removing the same four layout listeners under the same
     * conditions.
     */
    private void unRegisterViewLayoutForTuto() {
        final Activity activity = (Activity) getContext();
        final DynamicTutoView tutoView = ((CrossDJActivity) activity).tutoView;
        if (playerIdx == 0 && tutoView != null) {
            firstLocatorButtonsLayout.removeOnLayoutChangeListener(tutoView);
            secondLocatorButtonsLayout.removeOnLayoutChangeListener(tutoView);
            mTimeLessBtn.removeOnLayoutChangeListener(tutoView);
            mTimeMoreBtn.removeOnLayoutChangeListener(tutoView);
        }
    }

    /**
     * Asks the player to report loop info and locator state for this deck. The strings equal the
     * names of the loopListener and stateListener methods below, so keep them in step with those
     * names.
     */
    protected void registerNativeListeners() {
        MixSession.getDjMixInstance().player().registerListener(playerIdx, IMixPlayer.ListenableParam.LOOPINFO, "loopListener", this);
        MixSession.getDjMixInstance().player().registerListener(playerIdx, IMixPlayer.ListenableParam.LOCATORSTATE, "stateListener", this);
    }

    /**
     * Drops every callback this panel registered for the deck in a single call.
     */
    protected void unRegisterNativeListeners() {
        MixSession.getDjMixInstance().player().unRegisterListener(playerIdx, this);
    }

    /**
     * Each pad sends its own locator number on press and release. Returning false lets the
     * button's normal touch handling, such as its pressed state, still run.
     */
    private void initLocatorPads(ViewGroup locatorPadLayout) {
        for (int i = 0; i < locatorPadLayout.getChildCount(); i++) {
            final LocatorButton button = (LocatorButton) locatorPadLayout.getChildAt(i);
            button.setPlayerIdx(playerIdx);
            button.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            locatorPadTouchedOn(button.getLocatorNum());
                            return false;
                        case MotionEvent.ACTION_UP:
                            locatorPadTouchedOff(button.getLocatorNum());
                            return false;
                        default:
                            return false;
                    }
                }
            });
        }
    }

    /**
     * Wires the slip button, the slip pad row, the loop button and both length arrows. For deck 0
     * it also reports control positions to the tutorial.
     */
    public void initLoopView() {
        final View loopLayout = findViewById(R.id.loopLayout);
        slipLoopLayout = (ViewGroup) findViewById(R.id.slipLoopLayout);
        final CrossButton locatorKillButton = (CrossButton) findViewById(R.id.killButton);
        final float dp = getResources().getDisplayMetrics().density;

        final CrossButton slipButton = (CrossButton) findViewById(R.id.slipButton);
        slipButton.setPlayerIdx(playerIdx);
        slipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is read from the loop area's visibility rather than from
                // isInSlipLoopMode: a visible loop area means the click enters slip mode.
                boolean shouldBeInSlipMode = loopLayout.getVisibility() == View.VISIBLE;

                if (shouldBeInSlipMode) {
                    loopLayout.setVisibility(View.GONE);
                    firstLocatorButtonsLayout.setVisibility(View.GONE);
                    secondLocatorButtonsLayout.setVisibility(View.GONE);
                    locatorKillButton.setVisibility(View.GONE);
                    slipLoopLayout.setVisibility(View.VISIBLE);
                    slipLoopLayout.invalidate();

                    // An active loop gets a trigger before the slip pads take over, and the loop
                    // button's highlight is cleared below.
                    if (isLoopActive) {
                        MixSession.getDjMixInstance().player().setPlayerParameter(playerIdx, IMixPlayer.Parameters.LOOP, TRIG_LOOP);
                    }

                    timeLoopButton.setSelected(false);


                } else {
                    loopLayout.setVisibility(View.VISIBLE);
                    firstLocatorButtonsLayout.setVisibility(View.VISIBLE);
                    secondLocatorButtonsLayout.setVisibility(View.VISIBLE);
                    locatorKillButton.setVisibility(View.VISIBLE);
                    slipLoopLayout.setVisibility(View.GONE);

                    // Since loopListener leaves currentLoopId alone in slip mode, it still holds
                    // the pre-slip length. Sending it restores that length after the slip pads
                    // changed it.
                    MixSession.getDjMixInstance().player().setPlayerParameter(playerIdx, IMixPlayer.Parameters.LOOP_LENGTH, currentLoopId.ordinal());
                }

                v.setSelected(shouldBeInSlipMode);
                // The player gets LOOP_MODE 1.0 for slip and 0.0 for normal. The field is updated
                // last, after all controls have switched.
                MixSession.getDjMixInstance().player().setPlayerParameter(playerIdx, IMixPlayer.Parameters.LOOP_MODE, shouldBeInSlipMode ? 1.0 : 0.0);
                isInSlipLoopMode = shouldBeInSlipMode;
            }

        });
        // Rebuilds the slip button's background at each new size: a rounded rectangle filled with
        // the deck's pad gradient when the button is selected or pressed, and the previous
        // background otherwise.
        slipButton.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
                Drawable inactiveSlipButton = slipButton.getBackground();
                StateListDrawable sld = new StateListDrawable();

                // w / 2 is integer division before conversion; for example, w = 121 gives a center
                // and radius of 60.0.
                float centerX = w / 2;
                float centerY = h / 2;
                float radius = w / 2;
                RadialGradient slipButtonOnGradient = new RadialGradient(centerX, centerY, radius, ThemeUtils.getPadBrightGradientColor(playerIdx), ThemeUtils.getPadDarkGradientColor(playerIdx), Shader.TileMode.CLAMP);

                Path path = new Path();
                RectF rect = new RectF(0, 0, w, h);
                path.addRoundRect(rect, 5.0f * dp, 5.0f * dp, Path.Direction.CCW);

                Paint painter = new Paint(Paint.ANTI_ALIAS_FLAG);
                painter.setShader(slipButtonOnGradient);
                slipButton.getClass();
                CrossButton.DefaultButtonDrawable dbdSlipOn = slipButton.new DefaultButtonDrawable(path, null, painter, null);
                sld.addState(new int[]{android.R.attr.state_selected}, dbdSlipOn);
                sld.addState(new int[]{android.R.attr.state_pressed}, dbdSlipOn);
                // A StateListDrawable uses the first state set that matches, so the empty
                // catch-all set must be added last.
                sld.addState(new int[]{}, inactiveSlipButton);

                slipButton.setBackground(sld);
            }

            @Override
            public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {
            }
        });


        // Lifting a finger on the pad row triggers an active loop and clears the highlight on
        // every slip pad.
        slipLoopLayout.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        if (isLoopActive)
                            MixSession.getDjMixInstance().player().setPlayerParameter(playerIdx, IMixPlayer.Parameters.LOOP, TRIG_LOOP);
                        for (int i = 0; i < slipLoopLayout.getChildCount(); i++) {
                            slipLoopLayout.getChildAt(i).setSelected(false);
                        }
                        break;
                }
                return false;
            }
        });

        for (int i = 0; i < slipLoopLayout.getChildCount(); i++) {
            CrossButton button = (CrossButton) slipLoopLayout.getChildAt(i);

            // Children 0 to 2 get offsets 0 to 2, and later children count down from 5. With six
            // pads the offsets are 0, 1, 2, 5, 4, 3, each added to sixteenthBeat's ordinal to form
            // the length sent to the player.
            final int loopIndex = i < 3 ? i : 8 - i;
            button.setPlayerIdx(playerIdx);
            button.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Starts a loop first if none is running, then sets its length, so a
                            // single press both starts the loop and sizes it.
                            if (!isLoopActive) {
                                MixSession.getDjMixInstance().player().setPlayerParameter(playerIdx, IMixPlayer.Parameters.LOOP, TRIG_LOOP);
                            }
                            MixSession.getDjMixInstance().player().setPlayerParameter(playerIdx, IMixPlayer.Parameters.LOOP_LENGTH, (DjMixPlayer.AutoLoopLengthId.sixteenthBeat.ordinal() + loopIndex));
                            v.setSelected(true);
                            break;
                        case MotionEvent.ACTION_UP:
                            v.setSelected(false);
                            break;
                    }
                    // Returns true, so the pad consumes the whole gesture itself.
                    return true;
                }
            });
        }

        timeLoopButton = (CrossButton) findViewById(R.id.timeLoopButton);
        // Shows the default length until the player's first loop report replaces it.
        timeLoopButton.setTextToDisplay(getStringDescFromAutoloopId(currentLoopId));
        timeLoopButton.setPlayerIdx(playerIdx);
        timeLoopButton.setIsPad(true);
        // The loop trigger fires on press. Returning false keeps the button's own touch handling
        // active.
        timeLoopButton.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        loopButtonTouched();
                        break;
                }
                return false;
            }
        });

        mTimeLessBtn = (CrossButton) findViewById(R.id.lessTimeLoopButton);
        mTimeLessBtn.setPlayerIdx(playerIdx);
        mTimeLessBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                decreaseLoopLength();
            }
        });
        // The arrow backgrounds are rebuilt from the new width and height each time the button's
        // size changes.
        mTimeLessBtn.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {

                float dp = getResources().getDisplayMetrics().density;
                float buttonBorder = getResources().getDimension(R.dimen.buttonBorder);
                float paddingBorder = buttonBorder / 2;

                // Insets the arrow by half the border width. For example, a border of 4 on an 80 x
                // 60 button gives bounds (2, 2, 78, 58).
                Rect bounds = new Rect((int) paddingBorder, (int) paddingBorder, (int) (w - paddingBorder), (int) (h - paddingBorder));
                ArrowDrawable arrowOff = new ArrowDrawable(bounds, 0xFF595F69, 0xFF6A6D73, ArrowDrawable.Orientation.left, buttonBorder, 8.0f * dp);
                // The lit gradient is centered at two thirds of the width, with a radius of one
                // third; w = 90 gives center x 60 and radius 30.
                RadialGradient arrowOnGradient = new RadialGradient(2 * w / 3, h / 2, w / 3, ThemeUtils.getPadBrightGradientColor(playerIdx), ThemeUtils.getPadDarkGradientColor(playerIdx), Shader.TileMode.CLAMP);
                ArrowDrawable arrowOn = new ArrowDrawable(bounds, Color.BLACK, ThemeUtils.getDarkerPlayerColor(playerIdx, 0.4f), ArrowDrawable.Orientation.left, buttonBorder, 8.0f * dp);
                arrowOn.setPaintShader(arrowOnGradient);

                StateListDrawable arrows = new StateListDrawable();
                // Pressed and selected both show the lit arrow, and the catch-all dim arrow comes
                // last so it does not mask them.
                arrows.addState(new int[]{android.R.attr.state_pressed}, arrowOn);
                arrows.addState(new int[]{android.R.attr.state_selected}, arrowOn);
                arrows.addState(new int[]{}, arrowOff);

                mTimeLessBtn.setBackground(arrows);
            }

            @Override
            public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {
            }
        });
        mTimeMoreBtn = (CrossButton) findViewById(R.id.moreTimeLoopButton);
        mTimeMoreBtn.setPlayerIdx(playerIdx);
        mTimeMoreBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                increaseLoopLength();
            }
        });
        mTimeMoreBtn.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {

                float dp = getResources().getDisplayMetrics().density;
                float buttonBorder = getResources().getDimension(R.dimen.buttonBorder);
                float paddingBorder = buttonBorder / 2;

                Rect bounds = new Rect((int) paddingBorder, (int) paddingBorder, (int) (w - paddingBorder), (int) (h - paddingBorder));
                ArrowDrawable arrowOff = new ArrowDrawable(bounds, 0xFF595F69, 0xFF6A6D73, ArrowDrawable.Orientation.right, buttonBorder, 8.0f * dp);
                // This arrow points the other way, so its gradient is centered at one third of the
                // width instead of two thirds.
                RadialGradient arrowOnGradient = new RadialGradient(w / 3, h / 2, w / 3, ThemeUtils.getPadBrightGradientColor(playerIdx), ThemeUtils.getPadDarkGradientColor(playerIdx), Shader.TileMode.CLAMP);
                ArrowDrawable arrowOn = new ArrowDrawable(bounds, Color.BLACK, ThemeUtils.getDarkerPlayerColor(playerIdx, 0.4f), ArrowDrawable.Orientation.right, buttonBorder, 8.0f * dp);
                arrowOn.setPaintShader(arrowOnGradient);

                StateListDrawable arrows = new StateListDrawable();
                arrows.addState(new int[]{android.R.attr.state_pressed}, arrowOn);
                arrows.addState(new int[]{android.R.attr.state_selected}, arrowOn);
                arrows.addState(new int[]{}, arrowOff);

                mTimeMoreBtn.setBackground(arrows);
            }

            @Override
            public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {
            }
        });

		/* Tuto listeners */
        if (playerIdx == 0) { // only left view for the tuto Loc loop

            // Reports each control's window rectangle to the tutorial: the top-left corner comes
            // from getLocationInWindow, and the size from the new layout bounds. For example, a
            // view at (100, 200) that is 50 by 40 gives (100, 200, 150, 240).
            slipLoopLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] point = new int[2];
                    v.getLocationInWindow(point);
                    ((CrossDJActivity) getContext()).tutoView.setSlipLoopZone(point[0], point[1], point[0] + right - left, point[1] + bottom - top);
                }
            });

            locatorKillButton.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] points = new int[2];
                    v.getLocationInWindow(points);
                    ((CrossDJActivity) getContext()).tutoView.setKillLocatorBtnZone(points[0], points[1], points[0] + right - left, points[1] + bottom - top);
                }
            });
            slipButton.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int[] points = new int[2];
                    v.getLocationInWindow(points);
                    ((CrossDJActivity) getContext()).tutoView.setSlipBtnZone(points[0], points[1], points[0] + right - left, points[1] + bottom - top);
                }
            });
        }
    }

    /**
     * Slides oldView in over currentView. Deck 0 enters from one view-width off the left edge and
     * ends at x 0; other decks enter from getRight() and end flush with the right edge. For
     * example, a 400-wide panel with a 100-wide view ends at x 300.
     */
    @Override
    public synchronized void onClick(View v) {
        float translateOrigineX, translateEndX;
        boolean shouldBeLeft = playerIdx == 0;

        translateOrigineX = shouldBeLeft ? -currentView.getWidth() : getRight();
        translateEndX = !shouldBeLeft ? getWidth() - currentView.getWidth() : 0.0f;

        // A click while the slide is still running is ignored, which keeps the views from being
        // swapped twice.
        if (switchingAnimation == null) {
            switchingAnimation = new TranslateAnimation(translateOrigineX, translateEndX, 0.0f, 0.0f);
            switchingAnimation.setDuration(300);
            switchingAnimation.setAnimationListener(new TranslateAnimation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // When the slide ends, the covered view is removed and the two references
                    // swap, so the next click slides the other view in.
                    removeView(currentView);
                    final ViewGroup viewTobeDisplayed = oldView;
                    oldView = currentView;
                    currentView = viewTobeDisplayed;
                }
            });
        } else if (switchingAnimation.hasStarted() && !switchingAnimation.hasEnded())
            return;

        // Re-adds oldView if an earlier slide removed it, and brings it to the front so it draws
        // over currentView while it moves.
        if (oldView.getParent() == null)
            addView(oldView);
        bringChildToFront(oldView);
        oldView.startAnimation(switchingAnimation);
    }


    /**
     * locatorParams[0] is the locator number and locatorParams[1] its value. Reports with fewer
     * than two entries, or that arrive before the pads exist, are ignored.
     */
    public void stateListener(float[] locatorParams, int tabSize) {
        if (firstLocatorButtonsLayout != null && tabSize >= 2) {
            final int index = (int) locatorParams[0];

            final LocatorButton buttonToChange = getLocatorButton(index);

            if (buttonToChange != null && getContext() instanceof Activity) {
                // A value of 0 or more turns the pad on, and a negative value turns it off. The
                // change is posted to the UI thread.
                final boolean buttonState = locatorParams[1] >= 0;
                final LocatorButton finalLocator = buttonToChange;
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finalLocator.setState(buttonState);
                    }
                });
            }
        }
    }

    public void loopListener(float[] loopParams, int tabSize) {
        if (tabSize >= 4 && timeLoopButton != null) {
            // The comparison > binds tighter than !=, so this is true when the reported active
            // state differs from the stored one.
            boolean needToChangeLoopState = isLoopActive != loopParams[3] > 0;
            isLoopActive = loopParams[3] > 0;

            if (!isInSlipLoopMode) {
                // loopParams[2] holds the current loop length id
                currentLoopId = DjMixPlayer.AutoLoopLengthId.values()[(int) loopParams[2]];
                final String loopValue = getStringDescFromAutoloopId(currentLoopId);

                // The posted runnable reads isLoopActive when it runs, not when it is posted, so
                // it shows the latest reported state. The selection is only touched when the state
                // actually changed.
                final boolean selectionChanged = needToChangeLoopState;
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (selectionChanged) {
                            timeLoopButton.setSelected(isLoopActive);
                        }

                        timeLoopButton.setTextToDisplay(loopValue);
                    }
                });
            }
        }
    }

    // TUTO call specific layout
    @Override
    public void needToCallSpecificLayout(boolean slipBtnShouldBeOn, boolean deleteLocBtnShouldBeOn, boolean loopBtnShouldBeOn, boolean locatorShouldBeSelected) {
        // performClick runs the full slip and kill handlers, including their visibility changes
        // and player parameters, and only when the current state differs from the one requested.
        View slipBtn = findViewById(R.id.slipButton);
        View killLocBtn = findViewById(R.id.killButton);

        if (slipBtn.isSelected() != slipBtnShouldBeOn)
            slipBtn.performClick();
        if (killLocBtn.isSelected() != deleteLocBtnShouldBeOn)
            killLocBtn.performClick();
        // These two only change the highlight; nothing is sent to the player.
        timeLoopButton.setSelected(loopBtnShouldBeOn);
        firstLocatorButtonsLayout.getChildAt(0).setSelected(locatorShouldBeSelected);
    }

    /**
     * Uses the first row when the index falls within its locator numbers; otherwise it offsets
     * from the second row's first number. For example, if the first row holds 1 to 4 and the
     * second starts at 5, index 6 maps to the second row's child 1. An index outside both rows
     * yields null from getChildAt.
     */
    private LocatorButton getLocatorButton(int index) {
        LocatorButton maxLocatorButton = (LocatorButton) firstLocatorButtonsLayout.getChildAt(firstLocatorButtonsLayout.getChildCount() - 1);
        int maxLocatorNum = maxLocatorButton.getLocatorNum();

        LocatorButton minLocatorButton = (LocatorButton) firstLocatorButtonsLayout.getChildAt(0);
        int minLocatorNum = minLocatorButton.getLocatorNum();

        LocatorButton theButton;
        if (index < minLocatorNum || index > maxLocatorNum) {
            LocatorButton minLocatorButtonNonVisible = (LocatorButton) secondLocatorButtonsLayout.getChildAt(0);
            int minLocatorNumNonVisible = minLocatorButtonNonVisible.getLocatorNum();

            theButton = (LocatorButton) secondLocatorButtonsLayout.getChildAt(index - minLocatorNumNonVisible);
        } else {
            theButton = (LocatorButton) firstLocatorButtonsLayout.getChildAt(index - minLocatorNum);
        }
        return theButton;
    }

    /**
     * A press in remove mode sends nothing, so the removal happens on release alone.
     */
    void locatorPadTouchedOn(int locatorNumber) {
        if (!isInRemoveLocatorMode) {
            MixSession.getDjMixInstance().player().locatorAction(playerIdx, locatorNumber, IMixPlayer.LocatorAction.TOUCHED_DOWN);
        }

    }

    /**
     * The release sends REMOVE in remove mode and TOUCHED_UP otherwise.
     */
    void locatorPadTouchedOff(int locatorNumber) {
        if (isInRemoveLocatorMode) {
            MixSession.getDjMixInstance().player().locatorAction(playerIdx, locatorNumber, IMixPlayer.LocatorAction.REMOVE);
        } else {
            MixSession.getDjMixInstance().player().locatorAction(playerIdx, locatorNumber, IMixPlayer.LocatorAction.TOUCHED_UP);
        }
    }


    /**
     * Sends the loop trigger for this deck. The button's highlight follows only once loopListener
     * reports the new state.
     */
    void loopButtonTouched() {
        MixSession.getDjMixInstance().player().setPlayerParameter(playerIdx, IMixPlayer.Parameters.LOOP, TRIG_LOOP);
    }

    /**
     * Asks for the next shorter length. currentLoopId itself changes only when the player reports
     * back, and at ordinal 0 the computed -1 means nothing is sent.
     */
    void decreaseLoopLength() {
        int newCurrentIndex = currentLoopId.ordinal() - 1;

        if (newCurrentIndex >= 0)
            MixSession.getDjMixInstance().player().setPlayerParameter(playerIdx, IMixPlayer.Parameters.LOOP_LENGTH, newCurrentIndex);
    }

    /**
     * Asks for the next longer length. At the last ordinal the request is skipped, and
     * currentLoopId again waits for the player's report.
     */
    void increaseLoopLength() {
        int newCurrentIndex = currentLoopId.ordinal() + 1;

        if (newCurrentIndex < DjMixPlayer.AutoLoopLengthId.values().length)
            MixSession.getDjMixInstance().player().setPlayerParameter(playerIdx, IMixPlayer.Parameters.LOOP_LENGTH, newCurrentIndex);
    }

    /**
     * Drops the player callbacks before the mix mode changes.
     */
    @Override
    public void modeWillChange() {
        unRegisterNativeListeners();
    }

    /**
     * Registers the player callbacks again once the new mode is in place.
     */
    @Override
    public void modeHasChanged() {
        registerNativeListeners();
    }
}
