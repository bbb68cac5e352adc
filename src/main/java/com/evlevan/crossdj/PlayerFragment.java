/*
 * Drives one deck of a two-deck DJ screen: it inflates the deck's views, forwards their touches to
 * the mix engine, and mirrors the engine's state back onto them. Engine state reaches it through
 * callbacks whose names are passed as strings to `registerNativeListeners` and
 * `registerToAnalyser`. Several of these callbacks hop to the main thread before touching views. A
 * track moves through three stages: the collection screen returns it as `mSelectedMediaInfo`,
 * `loadSelectedMedia` sends it to the media loader, and `onMediaLoaded` or `modeHasChanged` makes
 * it `mCurrentMediaInfo`. Listeners must be removed in `modeWillChange` and added again in
 * `modeHasChanged`. The browser state kept in static fields is shared by both deck fragments.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evlevan.common.db.SessionManager;
import com.evlevan.common.djmix.IMixAnalyser;
import com.evlevan.common.djmix.IMixFx;
import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.IMixSampler;
import com.evlevan.common.djmix.MixMediaLoader;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixPlayer;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.utils.RemoteControlClientManager;
import com.evlevan.common.utils.Utils;
import com.evlevan.common.widgets.AbstractJogWheel;
import com.evlevan.common.widgets.PeakView;
import com.evlevan.crossdj.utils.ThemeUtils;
import com.evlevan.crossdj.view.JogZoneLayout;
import com.evlevan.crossdj.widgets.ArrowDrawable;
import com.evlevan.crossdj.widgets.BottomBarLayout;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdj.widgets.PlayerViewGroup;
import com.evlevan.crossdj.widgets.SamplerView;
import com.evlevan.crossdj.widgets.StripSearchView;
import com.evlevan.crossdj.widgets.TintedCollectionButton;
import com.evlevan.crossdj.widgets.TopBarRelativeLayout;
import com.evlevan.crossdj.widgets.WaveformLayout;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * One instance per deck. `PlayerIdx` is 0 for the left deck and 1 for the mirrored right deck, and
 * it selects every per-deck engine parameter, colour, request code and animation.
 */
public final class PlayerFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener, MixMediaLoader.Listener, MixSession.ModeListener, AbstractJogWheel.JogScratchListener, MV_View {

	/**
	 * Bundle key under which `onSaveInstanceState` stores the loaded track and `onViewCreated`
	 * reads it back.
	 */
	private static final String CURRENT_MEDIA_INFO_KEY = "currentMediaInfoKey";

	/**
	 * Stays -1 until `setPlayerIdx` runs. `onViewCreated` only sets up the views once this is 0 or
	 * more.
	 */
	private int PlayerIdx = -1;
	/**
	 * Becomes true once `computePlayerIndex` has set up the current view hierarchy, so the setup
	 * runs once per view. `onDestroyView` clears it, so a recreated view is set up again.
	 */
	private boolean mPlayerIndexComputed = false;

	/**
	 * Last value from `masterBeatListener`. It is passed with `currentBpm` when beat-grid editing
	 * is toggled.
	 */
	private double downBeat = 0;
	/**
	 * Remaining time, in the same milliseconds as the position callbacks, at or below which the
	 * duration view starts blinking. It is read from the "warning_time" preference, which defaults
	 * to 30000.
	 */
	private int endWarningTime = 30000;
	private Handler mainThreadHandler = new Handler();

	/**
	 * False shows the time remaining with a leading minus sign; true shows the time elapsed.
	 * Clicking the duration view flips it.
	 */
	private boolean shouldBeTimeElapsed = false;

	private SharedPreferences sharedPrefs;

	/**
	 * Unpitched tempo from `bpmListener`. Zero means unknown: the sync button label is then
	 * cleared and pitch changes are not shown.
	 */
	private float currentBpm = 0;
	/**
	 * Playback rate from `pitchListener`. The displayed tempo is `currentBpm` times this, e.g. 120
	 * × 1.02 gives 122.4.
	 */
	private double pitchFactor = 1;

	//region View attributes
	private JogWheel mJogWheel;

	private PlayerViewGroup mPlayerArea;
	private CrossButton playButton;
	private CrossButton cueButton;
	private CrossButton syncButton;
	private CrossButton masterDownBeatButton;

	private TextView titleView;
	private TextView artistView;
	private TextView durationView;

	private StripSearchView stripSearch;
	private PeakView peakView;

	// Container for the player info, left aligned for Deck A and right aligned for Deck B
    private View layoutInfoAndStripSearch;
	private View layoutStripSearch;
	private View mTopBarEmptyDeck;

	private TintedCollectionButton mCollectionBtn;
	private PitchView mPitchView;
	private TextView mKeyTextView;
	private TextView sampleBankInfo;
	// endregion

	private int lastProgressSent = -1;

	//region Player / memory values
	private double currentPositionMs = 0;
	/**
	 * Set from the track's `durationMs` on load, from the peak array length in
	 * `peakChangedListener`, or to 0 for an empty deck. Values of 1 or less disable the
	 * end-of-track warning.
	 */
	private double totalSongDuration = 0;
	/**
	 * True while `endWarningBlink` is registered with BlinkingCentral. It keeps `checkEndWarning`
	 * from registering or unregistering more than once per crossing.
	 */
	private boolean isInEndWarning = false;
	//endregion

	private MediaInfo mSelectedMediaInfo = null;
	/**
	 * The track shown on this deck, or null for an empty deck. Touching the play button, the strip
	 * or the jog wheel opens the collection while it is null.
	 */
	private MediaInfo mCurrentMediaInfo;

	//region Playback statuses
	private boolean isPlaying = false;
	//endregion

	// endregion End Attributes

	protected static Fragment.SavedState fragmentState;
    /**
     * The static browser state (fragment state, fragment class name, selected drawer item) is
     * shared by all instances. It is passed to the collection screen and refreshed from its
     * result, so both decks reopen the browser where it was left.
     */
    protected static String sFragmentClassName;
    protected static int sDrawerItemSelected = R.id.nav_localLibrary;

	/**
	 * Set in `onDestroy` and read through `isBeingDestroyed` by posted runnables, which may run
	 * after the views have been set to null.
	 */
	private boolean mDestroying = false;
    /**
     * Bit set with one 4-bit group per control: volume 0x000f, bass 0x00f0, mid 0x0f00, treble
     * 0xf000. A group is set while that control is away from neutral, so a non-zero value means
     * some EQ or volume change is active.
     */
    private int mEqValue = 0;

    //region getter
    public int getPlayerIdx(){
        return PlayerIdx;
    }
    //endregion

	// Life cycle overrides
	// region
	// region Creation overrides
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The track and the static browser state are saved so `onViewCreated` can restore them
		// after the activity is recreated.
		super.onSaveInstanceState(outState);
		if (mCurrentMediaInfo != null) {
			outState.putParcelable(CURRENT_MEDIA_INFO_KEY, mCurrentMediaInfo);
		}
        if (fragmentState != null) {
            outState.putParcelable("fragmentState", fragmentState);
            outState.putString("fragmentClassName", sFragmentClassName);
            outState.putInt("drawerItem", sDrawerItemSelected);
        }
	}

	/**
	 * Needs both the inflated views from `onCreateView` and a valid `PlayerIdx`. Running it twice
	 * on one hierarchy would repeat the listener registrations and the left/right mirroring, which
	 * is why `mPlayerIndexComputed` guards it.
	 */
	private void computePlayerIndex(){
		mPlayerArea.setPlayerIndex(PlayerIdx);
		mJogWheel = (JogWheel) mPlayerArea.findViewById(R.id.jogWheel);
		mJogWheel.setPlayerIdx(PlayerIdx);
		mJogWheel.addJogScratchListener(this);

		int colorDescription = ThemeUtils.getPlayerColor(PlayerIdx);
		peakView.setPeakColor(colorDescription);
		mCollectionBtn.setPlayerIdx(PlayerIdx);
		stripSearch.setPlayerIdx(PlayerIdx);

		mKeyTextView.setTextColor(colorDescription);

		durationView.setTextColor(colorDescription);

		BottomBarLayout bottomBar = (BottomBarLayout) mPlayerArea.findViewById(R.id.player_bottom_bar);
        bottomBar.setPlayerIdx(PlayerIdx);

        // Calling the preference handler directly with this deck's key, e.g. "samplerBank1",
        // pushes the current sampler bank name to the views without waiting for a change.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        onSharedPreferenceChanged(sharedPrefs, "samplerBank"+PlayerIdx);

		samplerView = (SamplerView) mPlayerArea.findViewById(R.id.samplerView);
        if (samplerView != null) {
            samplerView.setPlayerIdx(PlayerIdx);
        }

        EditBeatGridView editView = (EditBeatGridView) mPlayerArea.findViewById(R.id.editBeatgridView);
        if(editView != null){
            editView.setPlayerIdx(PlayerIdx);
        }

		View playerTopLayout = mPlayerArea.findViewById(R.id.player_top_bar);
		if (playerTopLayout instanceof TopBarRelativeLayout) {
			((TopBarRelativeLayout) playerTopLayout).setPlayerIdx(PlayerIdx);
		}

        playButton.setPlayerIdx(PlayerIdx);
        // The play arrow is rebuilt whenever the button is about to be resized, so that it stays
        // centred and scaled to the new size.
        playButton.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
                // The arrow side is a quarter of the height, centred in the area left after the
                // shadow padding. For example, w=200 and h=160 with 10 px padding on each side
                // give a 40 px arrow in a 180×140 area, at rect (70, 50, 110, 90).
                int sizeArrow = h/4;
                Drawable shadowDrawable = getResources().getDrawable(R.drawable.bg_shadow_btns);
                Rect paddinRect = new Rect();
                shadowDrawable.getPadding(paddinRect);
                int paddedWidth = w - paddinRect.left - paddinRect.right;
                int paddedHeight = h - paddinRect.top - paddinRect.bottom;
                Rect arrowRect = new Rect((paddedWidth-sizeArrow)/2, (paddedHeight-sizeArrow)/2, (paddedWidth+sizeArrow)/2, (paddedHeight+sizeArrow)/2);
                ArrowDrawable arrowDrawable = new ArrowDrawable(arrowRect, Color.WHITE, ArrowDrawable.Orientation.right);
                ArrowDrawable arrowDrawableOn = new ArrowDrawable(arrowRect, Color.BLACK, ArrowDrawable.Orientation.right);
                // StateListDrawable uses the first state that matches, so the selected and pressed
                // entries (black arrow) must come before the empty default entry (white arrow).
                StateListDrawable arrowStateDrawable = new StateListDrawable();
                arrowStateDrawable.addState(new int[]{android.R.attr.state_selected}, arrowDrawableOn);
                arrowStateDrawable.addState(new int[]{android.R.attr.state_pressed}, arrowDrawableOn);
                arrowStateDrawable.addState(new int[0], arrowDrawable);
                playButton.setImageDrawable(arrowStateDrawable);
                playButton.setScaleType(ImageView.ScaleType.CENTER);
            }

            @Override
            public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {

            }
        });
        cueButton.setPlayerIdx(PlayerIdx);
        syncButton.setPlayerIdx(PlayerIdx);

        masterDownBeatButton.setPlayerIdx(PlayerIdx);
        mPitchView.setPlayerIdx(PlayerIdx);

        registerViewLayoutForTuto();

		View jogLayout = mPlayerArea.findViewById(R.id.player_jog_layout);
		if (jogLayout instanceof JogZoneLayout) {
			((JogZoneLayout) jogLayout).setPlayerIdx(PlayerIdx);
		}

		// If deck B, need to invert \o/
		if(PlayerIdx == 1){
			// The right deck mirrors its left-aligned widgets so that both decks face the centre.
			// Some views exist only in the portrait layout, which is why that block is gated on
			// orientation.
			boolean isPortrait =  getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
			Utils.invertLeftToRightLayout(mCollectionBtn);
            if(layoutInfoAndStripSearch != null){
                Utils.invertLeftToRightLayout(layoutInfoAndStripSearch);
            }
            Utils.invertLeftToRightLayout(layoutStripSearch);
			Utils.invertLeftToRightLayout(mPitchView);
			Utils.invertLeftToRightLayout(mKeyTextView);
			if(isPortrait){
				View syncMeter = mPlayerArea.findViewById(R.id.sync_meter);
				View moreBtn = mPlayerArea.findViewById(R.id.toggle_more_view_btn);
				View beatMatcherLayout = mPlayerArea.findViewById(R.id.beatmatcher_layout);
				View portraitInfoLayout = mPlayerArea.findViewById(R.id.portrait_info_layout);

				Utils.invertLeftToRightLayout(syncMeter);
				Utils.invertLeftToRightLayout(moreBtn);
				Utils.invertLeftToRightLayout(beatMatcherLayout);
				Utils.invertLeftToRightLayout(portraitInfoLayout);

				mPitchView.setBackgroundResource(R.drawable.bg_float_pitch_r);
			}

			Utils.invertLeftToRightLayout(mJogWheel);
			Utils.invertLeftToRightLayout(mTopBarEmptyDeck);
			Utils.invertLeftToRightLayout(durationView);
			final View togglePitchBtn = mPlayerArea.findViewById(R.id.toggle_pitch_btn);
			if (togglePitchBtn != null) {
				Utils.invertLeftToRightLayout(togglePitchBtn);
			}
		}

		// Set last, after every view has been given the index and mirrored.
		mPlayerIndexComputed = true;
	}

	/**
	 * May be called before or after the view exists. If the view already exists, setup runs here;
	 * otherwise `onViewCreated` runs it.
	 */
	public void setPlayerIdx(int playerIdx){
		this.PlayerIdx = playerIdx;
		if(getView() != null && !mPlayerIndexComputed) {
			computePlayerIndex();
            }
        }

	/**
	 * The left deck gets the margin on its right side and the right deck on its left side, so the
	 * gap is always toward the centre of the screen.
	 */
	public void changeStripSearchMargin(final int marginSize){
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)layoutInfoAndStripSearch.getLayoutParams();
        if (PlayerIdx == 0) {
			lp.leftMargin = 0;
			lp.rightMargin = marginSize;
		} else {
			lp.leftMargin = marginSize;
			lp.rightMargin = 0;
		}
	}

    /**
     * Toggles the strip when a track is loaded, or the empty-deck hint when none is, and always
     * hides the other one. A running animation is cancelled first, and the new one only plays when
     * showing a visible fragment. Nothing happens while `MixSession.getInstance()` is null.
     */
    public void setTopLayoutVisibility(int visibility, Animation animation){
        if (MixSession.getInstance() != null) {
            View viewToSwitch;
            if(mCurrentMediaInfo != null){
                viewToSwitch = layoutStripSearch;
                mTopBarEmptyDeck.setVisibility(View.GONE);
            } else {
                viewToSwitch = mTopBarEmptyDeck;
                layoutStripSearch.setVisibility(View.GONE);
            }

            // Visibility is set even when the fragment is hidden, so the state is right once it is
            // shown again.
            if(!isHidden()){
                final Animation previousAnimation = viewToSwitch.getAnimation();
                if(previousAnimation !=null){
                    previousAnimation.cancel();
                }
                if(visibility == View.VISIBLE){
                    viewToSwitch.startAnimation(animation);
                }
            }

            viewToSwitch.setVisibility(visibility);
        }
    }

	/**
	 * Layer 0 is transparent and layer 1 is red at alpha 130 out of 255. `endWarningBlink` casts
	 * this background to TransitionDrawable, so this must run before any blink.
	 */
	private void constructEndWarningDrawable(){
        Drawable[] layers = new Drawable[2];
        layers[0] = new ColorDrawable(Color.TRANSPARENT);
        layers[1] = new ColorDrawable(Color.argb(130, 230, 20, 20));
        TransitionDrawable backgroundEndWarning = new TransitionDrawable(layers);
        durationView.setBackground(backgroundEndWarning);
    }

	/**
	 * Runs after `onCreateView`. It finishes deck setup if the index is already known, tells the
	 * activity about the view, starts listening for mode and preference changes, and restores
	 * saved state.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        // If `PlayerIdx` is still -1, setup is deferred to `setPlayerIdx`.
        if (PlayerIdx >= 0 && !mPlayerIndexComputed) {
            computePlayerIndex();
        }

        if (mCallbackActivity != null) {
            //If in portrait mode, manage the portrait mode
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                final View switchPane = view.findViewById(R.id.btn_switch_layout);
                mCallbackActivity.manageSwitchPaneLayout(switchPane, PlayerIdx);
            }

            mCallbackActivity.onPlayerFragmentViewCreated(this, PlayerIdx);
        }

        if (mPitchView != null) {
            MixSession.registerModeListener(mPitchView);
            mPitchView.registerToPitchRangeChanges();
        }

        // The "sync_mode" call replays the current preference once. `endWarningTime` is then
        // loaded before the listener is registered, so later edits arrive through
        // `onSharedPreferenceChanged`.
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        onSharedPreferenceChanged(sharedPrefs, "sync_mode");

        endWarningTime = sharedPrefs.getInt("warning_time", 30000);
        sharedPrefs.registerOnSharedPreferenceChangeListener(this);

        // A saved track is shown at once, and the static browser state is overwritten with the
        // saved values.
        if (savedInstanceState != null) {
            fillViewsWithMediaInfo((MediaInfo) savedInstanceState.getParcelable(CURRENT_MEDIA_INFO_KEY));
            sFragmentClassName = savedInstanceState.getString("fragmentClassName");
            fragmentState = savedInstanceState.getParcelable("fragmentState");
            sDrawerItemSelected = savedInstanceState.getInt("drawerItem", R.id.nav_localLibrary);
        }

        // Engine listeners are registered in `modeHasChanged`, which this registration triggers on
        // later mode switches.
        MixSession.registerModeListener(this);
	}

	/**
	 * The hosting activity, set in `onAttach` and cleared in `onDetach`. Callers check it for null
	 * because callbacks can arrive while the fragment is detached.
	 */
	private CrossDJActivity mCallbackActivity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast makes this fragment require a CrossDJActivity host.
		mCallbackActivity = (CrossDJActivity) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbackActivity = null;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Each string matches the name of a public method on the object passed with it, which is this
	 * fragment or `stripSearch`. Changing a method's name means changing its string here. Player,
	 * sampler and fx parameters are keyed by `PlayerIdx`.
	 */
	protected void registerNativeListeners() {
		MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.PLAYSTATE, "playStateListener", this);
		MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.ABLLINK_DELAY_PLAYBACK, "ablDelayPlaybackListener", this);
		MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.CUESTATE, "cueStateListener", this);
		MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.CUEPOS, "cuePosListener", stripSearch);

		MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.POSITION, "positionListener", this);
		MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.CACHING_PROGRESS, "cacheProgressListener", stripSearch);
		MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.PITCH, "pitchListener", this);
		MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.LOOPINFO, "loopListener", stripSearch);
		MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.LOCATORSTATE, "locatorListener", stripSearch);
		MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.BEATGRID_BPM, "bpmListener", this);
		MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.MASTERDOWNBEAT, "masterBeatListener", this);
		MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.PEAK_HAS_CHANGED, "peakChangedListener", this);

		MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.LOOPINFO, "loopListener", this);
        MixSession.getDjMixInstance().player().registerListener(PlayerIdx, IMixPlayer.ListenableParam.LOOPMODE, "loopModeListener", this);
        MixSession.getDjMixInstance().sampler().registerListener(PlayerIdx, IMixSampler.ListenableParam.NUM_PLAYING_VOICES, "numVoiceSamplerListener", this);

		// The mixer has separate A and B parameters rather than a deck index: deck 0 takes the A
		// set and any other index takes the B set.
		MixSession.getDjMixInstance().mixer().registerListener(this.PlayerIdx == 0 ? IMixMixer.ListenableParam.VOLUMEA : IMixMixer.ListenableParam.VOLUMEB, "volumeListener", this);
		MixSession.getDjMixInstance().mixer().registerListener(this.PlayerIdx == 0 ? IMixMixer.ListenableParam.BASS_A : IMixMixer.ListenableParam.BASS_B, "bassListener", this);
		MixSession.getDjMixInstance().mixer().registerListener(this.PlayerIdx == 0 ? IMixMixer.ListenableParam.MID_A : IMixMixer.ListenableParam.MID_B, "midListener", this);
		MixSession.getDjMixInstance().mixer().registerListener(this.PlayerIdx == 0 ? IMixMixer.ListenableParam.TREBLE_A : IMixMixer.ListenableParam.TREBLE_B, "hiListener", this);

		MixSession.getDjMixInstance().fx().registerListener(PlayerIdx, IMixFx.ListenableParam.SELECTED_FX, "selectedFxListener", this);
		MixSession.getDjMixInstance().fx().registerListener(PlayerIdx, IMixFx.ListenableParam.FX_ENABLED, "fxEnabledListener", this);

		// Analysis listeners are only added when an analysis is already running for this deck. The
		// POSITION listener is added only if registering END succeeded, since `&&` skips the
		// second call when the first fails.
		if (MixSession.getDjMixInstance().mediaLoader().isAnalysisInProgress(PlayerIdx)
				&& MixSession.getDjMixInstance().analyser().registerListener(PlayerIdx, IMixAnalyser.ListenableParam.END, "analysisDone", this)) {
			MixSession.getDjMixInstance().analyser().registerListener(PlayerIdx, IMixAnalyser.ListenableParam.POSITION, "analysisRunning", this);
		}
	}

    /**
     * Volume counts as neutral within 0.995–1.005 of full. Clearing or setting the low group and
     * then testing `mEqValue > 0` reports whether any of the four controls is changed. For
     * example, volume at 0.8 sets 0x000f, so the indicator is on.
     */
    public void volumeListener(double ratioProgress) {
        if (ratioProgress >= 0.995 && ratioProgress <= 1.005) {
            // Clears only the volume group and keeps the other three groups.
            mEqValue &= 0xfff0;
        } else {
            mEqValue |= 0xf;
        }
        if (mCallbackActivity != null){
            mCallbackActivity.onPlayerEffectTriggered(PlayerIdx, getResources().getInteger(R.integer.eq_index), mEqValue > 0);
        }
    }

    /**
     * The EQ controls are neutral at their midpoint, 0.495–0.505. For example, bass at 0.7 gives
     * 0x00f0, and moving it back to 0.5 clears the group to 0 if the others are neutral.
     */
    public void bassListener(double ratioProgress) {
        if (ratioProgress >= 0.495 && ratioProgress <= 0.505) {
            mEqValue &= 0xff0f;
        } else {
            mEqValue |= 0xf0;
        }
        if (mCallbackActivity != null){
            mCallbackActivity.onPlayerEffectTriggered(PlayerIdx, getResources().getInteger(R.integer.eq_index), mEqValue > 0);
        }
    }

    /**
     * Same midpoint test as bass, on the 0x0f00 group.
     */
    public void midListener(double ratioProgress) {
        if (ratioProgress >= 0.495 && ratioProgress <= 0.505) {
            mEqValue &= 0xf0ff;
        } else {
            mEqValue |= 0xf00;
        }
        if (mCallbackActivity != null){
            mCallbackActivity.onPlayerEffectTriggered(PlayerIdx, getResources().getInteger(R.integer.eq_index), mEqValue > 0);
        }
    }

    /**
     * Same midpoint test, on the top group 0xf000. The mask 0xfff keeps the three lower groups.
     */
    public void hiListener(double ratioProgress) {
        if (ratioProgress >= 0.495 && ratioProgress <= 0.505) {
            mEqValue &= 0xfff;
        } else {
            mEqValue |= 0xf000;
        }
        if (mCallbackActivity != null){
            mCallbackActivity.onPlayerEffectTriggered(PlayerIdx, getResources().getInteger(R.integer.eq_index), mEqValue > 0);
        }
    }

    /**
     * Entry 1 of the array holds the number of sampler voices playing. Shorter arrays are ignored,
     * and any count above zero lights the sampler indicator.
     */
    public void numVoiceSamplerListener(float[] indices, int tabSize) {
        if (tabSize >= 2) {
            int numVoicesPlaying = (int) indices[1];
            if (mCallbackActivity != null){
                mCallbackActivity.onPlayerEffectTriggered(PlayerIdx, getResources().getInteger(R.integer.sampler_index), numVoicesPlaying > 0);
            }
        }
    }

    /**
     * Scans the static fx list for the entry with this native index and shows its name. If several
     * entries match, the last one wins. Nothing happens until both the list and `fxInfo` exist.
     */
    public void selectedFxListener(int nativeFxIndex) {
        if (FxView.fxList != null  && fxInfo != null) {
            for (int i = 0; i < FxView.fxList.size(); i++) {
                FxView.FxStruct fxStruct = FxView.fxList.get(i);
                if (fxStruct.mNativeFxIndex == nativeFxIndex) {
                    fxInfo.setText(fxStruct.mFxName);
                }
            }
        }
    }

    /**
     * Any non-zero value means enabled. The indicator call is made directly, while the text colour
     * change is posted to the UI thread.
     */
    public void fxEnabledListener(int value) {
        final boolean fxOn = value != 0;
        if (mCallbackActivity != null){
            mCallbackActivity.onPlayerEffectTriggered(PlayerIdx, getResources().getInteger(R.integer.fx_index), fxOn);
        }

        if (fxInfo != null) {
            // Recolours the fx label in the deck colour when the effect is on, and in white when
            // it is off.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fxInfo.setTextColor(fxOn ? ThemeUtils.getPlayerColor(PlayerIdx) : Color.WHITE);
                }
            });
        }
    }

    /**
     * Set from `loopModeListener`. While true (loop mode 1), `loopListener` ignores loop updates.
     */
    private boolean slipLoopMode = false;

    /**
     * Expects at least four entries: entry 2 is an ordinal into `AutoLoopLengthId` and entry 3 is
     * above zero while the loop is on. The label text comes from that length id and is coloured
     * like the fx label.
     */
    public void loopListener(float[] loopParams, int tabSize) {
        if (tabSize >= 4 && !slipLoopMode) {
            final boolean isLoopOn = loopParams[3] > 0;
            // The float is truncated to an int ordinal. A value outside the enum range would
            // throw.
            final DjMixPlayer.AutoLoopLengthId currentLoopId = DjMixPlayer.AutoLoopLengthId.values()[(int) loopParams[2]];
            final String loopValue  = LocatorLoopView.getStringDescFromAutoloopId(currentLoopId);
            if (mCallbackActivity != null){
                mCallbackActivity.onPlayerEffectTriggered(PlayerIdx, getResources().getInteger(R.integer.locator_loop_index), isLoopOn);
            }
            if (loopInfo != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loopInfo.setTextColor(isLoopOn ? ThemeUtils.getPlayerColor(PlayerIdx) : Color.WHITE);
                        loopInfo.setText(loopValue);
                    }
                });
            }
        }
    }

    /**
     * Only mode 1 counts as slip mode; every other value turns it off.
     */
    public void loopModeListener(int loopMode) {
        slipLoopMode = loopMode == 1;
    }

	/**
	 * Removes both the per-deck and the global analyser registrations, because
	 * `registerNativeListeners` uses the per-deck form and `registerToAnalyser` uses the global
	 * one. The mixer registrations have no deck key and are removed as a whole.
	 */
	protected void unRegisterNativeListeners() {
		MixSession.getDjMixInstance().player().unRegisterListener(PlayerIdx, this);
		MixSession.getDjMixInstance().player().unRegisterListener(PlayerIdx, stripSearch);
		MixSession.getDjMixInstance().analyser().unRegisterListener(this);
		MixSession.getDjMixInstance().analyser().unRegisterListener(PlayerIdx, this);
        MixSession.getDjMixInstance().fx().unRegisterListener(PlayerIdx, this);
        MixSession.getDjMixInstance().mixer().unRegisterListener(this);
        MixSession.getDjMixInstance().sampler().unRegisterListener(PlayerIdx, this);
	}

	/**
	 * The activity's tutorial view follows the layout of the sync button on both decks, and of the
	 * pitch view and play button only on deck 0. `unRegisterViewLayoutForTuto` must mirror exactly
	 * this set.
	 */
	private void registerViewLayoutForTuto() {
		if (mCallbackActivity == null) return;

		syncButton.addOnLayoutChangeListener(mCallbackActivity.tutoView);
		if (PlayerIdx == 0) {
			mPitchView.addOnLayoutChangeListener(mCallbackActivity.tutoView);
			playButton.addOnLayoutChangeListener(mCallbackActivity.tutoView);
		}
	}

	private void unRegisterViewLayoutForTuto() {
		if (mCallbackActivity == null) return;

		syncButton.removeOnLayoutChangeListener(mCallbackActivity.tutoView);
		if (PlayerIdx == 0) {
			mPitchView.removeOnLayoutChangeListener(mCallbackActivity.tutoView);
			playButton.removeOnLayoutChangeListener(mCallbackActivity.tutoView);
		}
	}

	/**
	 * Undoes the view-level registrations from `computePlayerIndex` and `onViewCreated`, and
	 * clears the setup flag so a new view is set up again.
	 */
	@Override
	public void onDestroyView() {
		// Without this reset, a view recreated for the same fragment would skip
		// `computePlayerIndex` in `onViewCreated`.
		mPlayerIndexComputed = false;
		unRegisterViewLayoutForTuto();
		sharedPrefs.unregisterOnSharedPreferenceChangeListener(PlayerFragment.this);
		BlinkingCentral.blinkingCentral.unRegisterClient(endWarningBlink);
		BlinkingCentral.blinkingCentral.unRegisterClient(cueButton);
		BlinkingCentral.blinkingCentral.unRegisterClient(mCollectionBtn);
		MixSession.unRegisterModeListener(this);
		if (mPitchView != null) {
			MixSession.unRegisterModeListener(mPitchView);
			mPitchView.unRegisterToPitchRangeChanges();
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Posted runnables check this flag and skip work, because the view fields are set to null
		// just below.
		mDestroying = true;

		sharedPrefs = null;
		mPlayerArea = null;
		playButton = null;
		cueButton = null;
		syncButton = null;

		masterDownBeatButton = null;
		titleView = null;
		artistView = null;
		durationView = null;
		stripSearch = null;
		peakView = null;
		analysisLoadingProgressWheel = null;
		layoutInfoAndStripSearch = null;
		layoutStripSearch = null;
		mTopBarEmptyDeck = null;
		endWarningBlink = null;

		// Clears the shared static browser state, which also affects the other deck's fragment.
		fragmentState = null;
	}

	@Override
	public void onPause() {
		super.onPause();
	}


	/**
	 * Chooses the command from the last state reported to `playStateListener`, not from a query to
	 * the engine.
	 */
	public void togglePlayPause() {
		MixSession.getDjMixInstance().player().setPlayerState(PlayerIdx, isPlaying() ? IMixPlayer.PlayerState.PAUSE : IMixPlayer.PlayerState.PLAY);
	}

    /**
     * The edit button's selected state is the edit-mode flag. The waveform receives the latest
     * tempo from `bpmListener` and the downbeat from `masterBeatListener`.
     */
    public void registerBeatgridEditionFromWaveformLayout(final WaveformLayout waveformLayout) {
        View editBeatgridButton = waveformLayout.findViewById(R.id.edit_beatgrid_btn);
        editBeatgridButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
                waveformLayout.manageBeatgridEdition(v.isSelected(), currentBpm, downBeat);
            }
        });
    }

    /**
     * The sampler view may be missing from some layouts, so it is only given the index when found.
     */
    private SamplerView samplerView;

    /**
     * Fx name label. It is coloured by `fxEnabledListener` and skipped while null.
     */
    private TextView fxInfo;

    /**
     * Loop length label. It is updated by `loopListener` and skipped while null.
     */
    private TextView loopInfo;

	/**
	 * Looks up and wires every deck widget. Nothing deck-specific is applied here:
	 * `computePlayerIndex` does that once the index is known.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPlayerArea = (PlayerViewGroup) inflater.inflate(R.layout.player_area, container, false);

		mCollectionBtn = (TintedCollectionButton) mPlayerArea.findViewById(R.id.collectionBtn);
		// An empty deck makes the collection button blink until `fillViewsWithMediaInfo` receives
		// a track.
		if (mCurrentMediaInfo == null) {
			BlinkingCentral.blinkingCentral.registerClient(mCollectionBtn);
		}

        playButton = (CrossButton) mPlayerArea.findViewById(R.id.playBtn);
        // Toggles play on finger down, for a quicker response than a click. On release with no
        // track, it opens the collection. Returning false lets the button's own pressed and click
        // handling continue.
        playButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    togglePlayPause();
                } else if (event.getAction() == MotionEvent.ACTION_UP && mCurrentMediaInfo == null) {
                    displayCollection();
                }
                return false;
            }
        });

		layoutStripSearch = mPlayerArea.findViewById(R.id.layoutStripSearch);
        layoutInfoAndStripSearch = mPlayerArea.findViewById(R.id.layoutInfoAndStripSearch);
        mTopBarEmptyDeck = mPlayerArea.findViewById(R.id.top_bar_empty_deck);
		mKeyTextView = (TextView) mPlayerArea.findViewById(R.id.player_key_note);

		// Cue is held while the finger is down. Sliding from cue onto the play button starts or
		// stops playback once per gesture.
		cueButton = (CrossButton) mPlayerArea.findViewById(R.id.cueBtn);
        cueButton.setOnTouchListener(new View.OnTouchListener() {

            // Per-gesture flag, so that sliding back and forth over the play button only toggles
            // playback once. It is reset on finger up.
            boolean playWasSelected = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        cueButton.setPressed(true);
                        // If cue could not turn on while the deck is paused, the sync button is
                        // swapped for the master-downbeat button until release.
                        boolean on = MixSession.getDjMixInstance().player().setCueState(PlayerIdx, IMixPlayer.CueState.ON);
                        if(!on && !isPlaying){
                            syncButton.setVisibility(View.GONE);
                            masterDownBeatButton.setVisibility(View.VISIBLE);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        cueButton.setPressed(false);
                        MixSession.getDjMixInstance().player().setCueState(PlayerIdx, IMixPlayer.CueState.OFF);
                        playWasSelected = false;
                        syncButton.setVisibility(View.VISIBLE);
                        masterDownBeatButton.setVisibility(View.GONE);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!playWasSelected) {
                            Rect playButtonRect = new Rect();
                            Rect cueButtonRect = new Rect();
                            cueButton.getHitRect(cueButtonRect);
                            playButton.getHitRect(playButtonRect);
                            // Touch coordinates are relative to the cue button, so adding its
                            // hit-rect origin converts them to the parent coordinates that
                            // `getHitRect` gives for play. This relies on both buttons sharing a
                            // parent.
                            int intersectX = (int) (cueButtonRect.left + event.getX());
                            int intersectY = (int) (cueButtonRect.top + event.getY());
                            if (playButtonRect.contains(intersectX, intersectY)) {
                                MixSession.getDjMixInstance().player().setPlayerState(PlayerIdx, isPlaying ? IMixPlayer.PlayerState.PAUSE : IMixPlayer.PlayerState.PLAY);
                                playWasSelected = true;
                                syncButton.setVisibility(View.VISIBLE);
                                masterDownBeatButton.setVisibility(View.GONE);
                            }
                        }
                        break;
                }
                // Consuming every event keeps the MOVE and UP events coming to this button.
                return true;
            }
        });
		mPitchView = (PitchView) mPlayerArea.findViewById(R.id.pitch_view);
		syncButton = (CrossButton) mPlayerArea.findViewById(R.id.syncBtn);
		syncButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MixSession.getDjMixInstance().player().syncPlayer(PlayerIdx);
			}
		});

        masterDownBeatButton = (CrossButton) mPlayerArea.findViewById(R.id.masterDownBeatBtn);
        masterDownBeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MixSession.getDjMixInstance().player().setMasterDownBeat(PlayerIdx);
            }
        });

		titleView = (TextView) mPlayerArea.findViewById(R.id.songTitle);

		artistView = (TextView) mPlayerArea.findViewById(R.id.songArtist);

		durationView = (TextView) mPlayerArea.findViewById(R.id.songDuration);
        constructEndWarningDrawable();

        // Flips between elapsed and remaining time. Before playback has moved (position 0 or
        // less), only the flag changes, and the next position update redraws the text.
        durationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shouldBeTimeElapsed = !shouldBeTimeElapsed;
                if (currentPositionMs <= 0) {
                    return;
                }
                durationView.setText(manageSongElapsedDuration((long) currentPositionMs));
            }
        });


		stripSearch = (StripSearchView) mPlayerArea.findViewById(R.id.stripSearch);
		// The seek bar's progress is in position milliseconds, since `positionListener` sets it to
		// `currentPositionMs`. Only user changes are sent to the engine.
		stripSearch.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Resetting at the start of each drag makes the first move always send a seek,
                // even to the value sent last time.
                lastProgressSent = -1;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Skips repeated progress values, so holding still does not resend the same seek.
                if (fromUser && progress != lastProgressSent) {
                    lastProgressSent = progress;
                    MixSession.getDjMixInstance().player().setPlayerParameter(PlayerIdx, IMixPlayer.Parameters.SEEK_TO, progress);
                }
            }
        });

        // Returning true blocks seeking. It is blocked with no track loaded (the collection opens
        // instead), and while the deck is playing with the "track_security" preference on.
        stripSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumed = true;
                if (mCurrentMediaInfo == null) {
                    displayCollection();
                    // cannot do anything without media info (track details)
                } else if (!(sharedPrefs != null && sharedPrefs.getBoolean("track_security", false)
                        && isPlaying)){
                    consumed = false;
                }
                return consumed;
            }
        });

		peakView = (PeakView) mPlayerArea.findViewById(R.id.stripBg);

		mCollectionBtn.setOnClickListener(mOnClickListener);

		View togglePitchViewBtn = mPlayerArea.findViewById(R.id.toggle_pitch_btn);
		if (togglePitchViewBtn != null) {
			togglePitchViewBtn.setOnClickListener(mOnClickListener);
		}

		analysisLoadingProgressWheel = (ProgressBar) mPlayerArea.findViewById(R.id.loadingAnalysisProgress);

        return mPlayerArea;
    }

    /**
     * The request code is `PlayerIdx`, so `onActivityResult` can tell which deck asked. The
     * browser state travels with the intent, and the slide direction follows the deck's side of
     * the screen.
     */
    public void displayCollection() {
        Intent collectionIntent = new Intent(getActivity(), CollectionActivity.class);
        collectionIntent.putExtra("PlayerIdx", PlayerIdx);
        collectionIntent.putExtra("fragmentState", fragmentState);
        collectionIntent.putExtra("drawerItem", sDrawerItemSelected);
        collectionIntent.putExtra("fragmentClassName", sFragmentClassName);
        startActivityForResult(collectionIntent, PlayerIdx);
        if(PlayerIdx == 0) {
            getActivity().overridePendingTransition(R.anim.slide_in_left_no_fade, R.anim.slide_out_right_no_fade);
        } else {
            getActivity().overridePendingTransition(R.anim.slide_in_right_no_fade, R.anim.slide_out_left_no_fade);
        }
    }

	/**
	 * Starts the play button blinking during a delayed start. The next `playStateListener` call
	 * stops it.
	 */
	public void ablDelayPlaybackListener(int state) {
		BlinkingCentral.blinkingCentral.registerClient(playButton);
	}

	/**
	 * Any state above 0 counts as playing. Starting playback records the track in the session
	 * history and passes its title to the notification; pausing passes null.
	 */
	public void playStateListener(int state) {
		BlinkingCentral.blinkingCentral.unRegisterClient(playButton);
		isPlaying = state > 0;
		playButton.postSelected(isPlaying);
		String title = null;
		if (isPlaying) {
			// The history is only updated on the transition into playing, not while paused.
			SessionManager.getInstance(getActivity()).updateHistorySessionWithNewTrack(PlayerIdx);
			title = getStringFromTextView(titleView);
			mJogWheel.setPlaying(true);
		} else {
			mJogWheel.setPlaying(false);
		}

		updateLockScreen();

		((CrossDJActivity) getActivity()).updateNotificationText(!isPlaying ? null : title);
	}

	@SuppressWarnings("deprecation")
	private void updateLockScreen() {
		// This local uses the global `isAnythingPlaying`, so audio focus and lock-screen state
		// follow both decks, not only this one. The remote control client is only updated before
		// Lollipop.
		boolean isPlaying = MixSession.isAnythingPlaying();
		if (isPlaying) {
			final AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
			audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		}
		if (!Utils.hasLollipop()) {
			final RemoteControlClientManager remoteControlClientManager = RemoteControlClientManager.instance;
			remoteControlClientManager.updateMetadata(getStringFromTextView(titleView), "", "", (long) totalSongDuration);
			remoteControlClientManager.setPlaybackState(isPlaying, (long)currentPositionMs, (float)pitchFactor);
		}
	}

	/**
	 * Returns null when the text is null or when anything throws, including a null view after
	 * `onDestroy` has cleared the fields.
	 */
	private String getStringFromTextView(TextView textView) {
		String text = null;
		try {
			if (textView.getText() != null) {
				text = textView.getText().toString();
			}
		} catch (Throwable e) {
			//ignore
		}
		return text;
	}

	public String getTrackTitle(){
		return getStringFromTextView(titleView);
	}

	/**
	 * Cue state 2 makes the button blink, state 1 shows it selected, and other values clear both.
	 * The checks skip work once the activity or the view is gone.
	 */
	public void cueStateListener(final int state) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (getActivity() == null || cueButton == null) return;
				if (state == 2) {
					BlinkingCentral.blinkingCentral.registerClient(cueButton);
				} else {
					BlinkingCentral.blinkingCentral.unRegisterClient(cueButton);
				}
				cueButton.setSelected(state == 1);
			}
		});
	}

    private ProgressBar analysisLoadingProgressWheel;

    /**
     * Shows or hides the analysis spinner from any thread. Calls made off the main looper are
     * posted to it, and the lifecycle is checked again when the post runs.
     */
    private void postAnalysisLoading(final int visibility){
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!(isBeingDestroyed() || isRemoving()) && getActivity() != null && analysisLoadingProgressWheel != null) {
                        analysisLoadingProgressWheel.setVisibility(visibility);
                    }
                }
            });
        } else {
            if (getActivity() != null && !isBeingDestroyed()) {
                analysisLoadingProgressWheel.setVisibility(visibility);
            }
        }
    }

    /**
     * Reads the engine's peak array for this deck and derives the duration from its length at five
     * units per entry. For example, 60000 entries give 300000. An empty array leaves the duration
     * unchanged.
     */
    public void peakChangedListener(int unused) {
        final byte[] enveloppeArray = MixSession.getDjMixInstance().player().getPlayerPeakArray(PlayerIdx,0);
        if (enveloppeArray.length > 0) {
            peakView.preLoadPeakPoints(enveloppeArray, true);
            totalSongDuration = enveloppeArray.length * 5;
            stripSearch.setTrackDuration(totalSongDuration);
        }
    }

    /**
     * Hides the spinner whatever the outcome. Only `ok == 1` removes both analyser registrations
     * and shows the detected key, prefixed with a music note, or clears the key label when the key
     * is empty.
     */
    public void analysisDone(int ok) {
        if(analysisLoadingProgressWheel.getVisibility() == View.VISIBLE) {
            postAnalysisLoading(View.GONE);
        }
        if (ok == 1) {
			MixSession.getDjMixInstance().analyser().unRegisterListener(PlayerIdx, this);
            MixSession.getDjMixInstance().analyser().unRegisterListener(this);
            final String currentKey = MixSession.getDjMixInstance().analyser().getAnalysedKey();
            if (mCurrentMediaInfo != null) {
				mCurrentMediaInfo.Key = currentKey;
			}
			// The UI update runs directly when already on the main thread and is posted otherwise.
			// Both branches do the same thing.
			if (Looper.getMainLooper() != Looper.myLooper()) {
				mainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						if (getActivity() != null && !isBeingDestroyed()) {
							if (!TextUtils.isEmpty(currentKey)) {
								mKeyTextView.setText("\u266A" + currentKey);
							} else {
								mKeyTextView.setText("");
							}
						}
					}
				});
			} else {
				if (getActivity() != null && !isBeingDestroyed()) {
					if (!TextUtils.isEmpty(currentKey)) {
						mKeyTextView.setText("\u266A" + currentKey);
					} else {
						mKeyTextView.setText("");
					}
				}
			}
        }
    }

	public double getSongDuration() {
		return totalSongDuration;
	}

    /**
     * The first progress callback hides the spinner. Every callback then reloads the partial peak
     * array from the analyser into the peak view.
     */
    public void analysisRunning(double position) {
        if (analysisLoadingProgressWheel != null) {
            if (analysisLoadingProgressWheel.getVisibility() == View.VISIBLE) {
                postAnalysisLoading(View.GONE);
            }
			final byte[] peaksArray = MixSession.getDjMixInstance().analyser().getAnalysedPeakArray(0);
			peakView.preLoadPeakPoints(peaksArray, false);
        }
    }

    //endregion loading track stuff

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results whose request code equals this deck's index are handled. A null intent
        // clears the browser state. With data, the state is kept, any track chosen with RESULT_OK
        // is stored, and a load is attempted if the engine exists.
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == PlayerIdx){
            if(data != null){
                fragmentState = data.getParcelableExtra("fragmentState");
                sFragmentClassName = data.getStringExtra("fragmentClassName");
                sDrawerItemSelected = data.getIntExtra("drawerItem", R.id.nav_localLibrary);
                if (resultCode == Activity.RESULT_OK) {
                    mSelectedMediaInfo = data.getParcelableExtra("mediaInfoKey");

                }
                // Without an engine, the selection waits in `mSelectedMediaInfo` until
                // `modeHasChanged` calls `loadSelectedTrackIfAny`.
                if (MixSession.getDjMixInstance() != null) {
                    loadSelectedTrackIfAny();
                }
            } else {
                fragmentState = null;
            }
        }
    }

    /**
     * Does nothing without a pending selection. Choosing the track already loaded (same
     * `mvUniqueId`) only drops the selection.
     */
    private void loadSelectedTrackIfAny() {
		if (mSelectedMediaInfo != null) {
			if (mCurrentMediaInfo != null && android.text.TextUtils.equals(mSelectedMediaInfo.mvUniqueId, mCurrentMediaInfo.mvUniqueId)) {
				mSelectedMediaInfo = null;
			} else {
                // Automix state is read before loading. If it was running, it is started again
                // after the load call or dialog, even while the dialog is still open.
                final boolean automixStarted = ((CrossDJApplication) getActivity().getApplication()).automixEngine.isAutomixStarted();
                // With "track_security" on and the deck playing, the user must confirm. "Load
                // anyway" loads the track and "Don't load" drops the selection.
                if(sharedPrefs.getBoolean("track_security", false) && isPlaying){
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    loadSelectedMedia(null, false);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    mSelectedMediaInfo = null;
                                    break;
                            }
                        }
                    };
                    alertDialog.setMessage(R.string.trying_to_load_a_track_while_another_track_is_playing_in_this_player)
                            .setPositiveButton(R.string.load_anyway, dialogClickListener)
                            .setNegativeButton(R.string.don_t_load, dialogClickListener)
                            .show();
                } else {
                    loadSelectedMedia(null, false);
                }
                if(automixStarted){
                    ((CrossDJActivity)getActivity()).startAutomix();
                }
            }
            
        }
    }

    /**
     * Automix skips the collection screen and asks for the position to be reset if the track is
     * already loaded.
     */
    public void loadSelectedMediaFromAutomix(MediaInfo mediaInfo, MixMediaLoader.LoadingDelegate loadingDelegate) {
        mSelectedMediaInfo = mediaInfo;
        loadSelectedMedia(loadingDelegate, true);
    }

    /**
     * Clears the previous track's views and loop state, and marks the selection as current before
     * the engine has loaded it. The analyser listeners are set before `loadMedia`, so analysis
     * callbacks for this load reach `analysisRunning` and `analysisDone`.
     */
    private void loadSelectedMedia(MixMediaLoader.LoadingDelegate loadingDelegate, boolean shouldResetPositionIfLoaded) {
        manageTopBarInfoVisibility(mSelectedMediaInfo);

        peakView.resetPeak();
		mCurrentMediaInfo = mSelectedMediaInfo;
		mKeyTextView.setText("");

        if (mSelectedMediaInfo != null) {
            titleView.setText(mSelectedMediaInfo.title);
            artistView.setText(mSelectedMediaInfo.artist);
        } else {
            titleView.setText("");
            artistView.setText("");
        }

        durationView.setText("");
        updateSyncButton(0);

        stripSearch.resetLocatorsAndLoops();
        totalSongDuration = mSelectedMediaInfo.durationMs;
        stripSearch.setTrackDuration(totalSongDuration);

        registerToAnalyser();

		// The deck is paused before the new media is handed to the loader.
		MixSession.getDjMixInstance().player().setPlayerState(PlayerIdx, IMixPlayer.PlayerState.PAUSE);
		MixSession.getDjMixInstance().mediaLoader().loadMedia(mSelectedMediaInfo, PlayerIdx, loadingDelegate, shouldResetPositionIfLoaded);

        mSelectedMediaInfo = null;
    }

    /**
     * Removes both forms of analyser registration first, so repeated loads do not stack listeners.
     * It then shows the spinner and listens globally for progress and completion.
     */
    private void registerToAnalyser() {
		MixSession.getDjMixInstance().analyser().unRegisterListener(PlayerIdx, this);
        MixSession.getDjMixInstance().analyser().unRegisterListener(this);
        analysisLoadingProgressWheel.setVisibility(View.VISIBLE);

		MixSession.getDjMixInstance().analyser().registerListener(IMixAnalyser.ListenableParam.POSITION, "analysisRunning", this);
		MixSession.getDjMixInstance().analyser().registerListener(IMixAnalyser.ListenableParam.END, "analysisDone", this);
    }

    /**
     * Ignored on an empty deck. The remaining time uses the track's `durationMs`. For example,
     * 200000 − 175000 = 25000, which is at or below the default 30000, so blinking starts.
     */
    public void positionListener(double positionMs) {
        if (mCurrentMediaInfo != null) {
            currentPositionMs = positionMs;
            long remainingTime = (long)(mCurrentMediaInfo.durationMs - currentPositionMs);
			// Durations of 1 or less (unknown or empty) never trigger the warning.
			if (totalSongDuration > 1) {
				checkEndWarning(remainingTime);
			}
            final String timeStr = manageSongElapsedDuration((long)currentPositionMs);
            // The text is only posted when the formatted time actually changes and playback has
            // moved past 0, which avoids a post per callback.
            if (!timeStr.equals(durationView.getText().toString()) && currentPositionMs > 0) {
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null && !isBeingDestroyed() && durationView != null) {
                            durationView.setText(timeStr);
                        }
                    }
                });
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stripSearch.setProgress((int)currentPositionMs);
                }
            });
        }
    }

    /**
     * Only acts on a crossing in either direction: blinking starts once the remaining time falls
     * to the threshold, and stops once it rises above it, for example after a seek backwards or a
     * longer warning time.
     */
    private void checkEndWarning(long remainingTime) {
        if (!isInEndWarning && remainingTime <= endWarningTime) {
            isInEndWarning = true;
            BlinkingCentral.blinkingCentral.registerClient(endWarningBlink);
        } else if (isInEndWarning && remainingTime > endWarningTime) {
            isInEndWarning = false;
            BlinkingCentral.blinkingCentral.unRegisterClient(endWarningBlink);
        }
    }

    /**
     * The factor is stored even while the tempo is unknown, so a later `bpmListener` call uses it.
     */
    public void pitchListener(double pitch) {
        pitchFactor = pitch;
        if(currentBpm != 0){
            final double pitchedBpm = currentBpm * pitchFactor;
            updateSyncButton(pitchedBpm);
        }
    }

	/**
	 * Clears the tempo and its label until `bpmListener` reports a new value.
	 */
	public void resetBpm(){
        currentBpm = 0;
        updateSyncButton(0);
    }

    /**
     * Blinks the duration background through its TransitionDrawable in 200 ms steps. The null
     * check covers calls after `onDestroy`.
     */
    private BlinkingCentral.BlinkingClient endWarningBlink = new BlinkingCentral.BlinkingClient() {

        @Override
        public void doBlink(boolean onState) {
            if (durationView != null) {
                if (onState) {
                    ((TransitionDrawable)durationView.getBackground()).startTransition(200);
                } else {
                    ((TransitionDrawable)durationView.getBackground()).reverseTransition(200);
                }
            }
        }

        // Returns the background to its first layer, which is transparent.
        @Override
        public void finishTransition() {
            ((TransitionDrawable)durationView.getBackground()).resetTransition();

        }
    };

    public boolean isPlaying() {
        return isPlaying;
	}

    public boolean isBeingDestroyed() {
        return(mDestroying);
    }

    /**
     * Formatting runs on the main thread and skips a destroyed fragment. Zero or negative values
     * clear the label.
     */
    public void updateSyncButton(final double bpmToDisplay) {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && !isBeingDestroyed() && syncButton != null) {
                    if(bpmToDisplay > 0) {
                        DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance();
                        decimalFormat.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.ENGLISH));
                        decimalFormat.applyPattern("#0.0");
                        // English symbols keep a dot as the separator. The "#0.0" pattern with
                        // HALF_DOWN gives one decimal: 128.25 becomes "128.2" and 127.96 becomes
                        // "128.0".
                        decimalFormat.setRoundingMode(RoundingMode.HALF_DOWN);
                        syncButton.setTextToDisplay(""+decimalFormat.format(bpmToDisplay));
                    } else {
                        syncButton.setTextToDisplay("");
                    }
                }
            }
        });
    }


    /**
     * These view-interface methods register nothing and return false or 0.
     */
    @Override
    public boolean addListener(MV_View.Listener listener, String paramName) {
        return false;
    }

    @Override
    public boolean removeListener() {
        return false;
    }

    @Override
    public float getParameter(String paramName) {
        return 0;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A new warning time is checked against `totalSongDuration` minus the current position, so
        // the blinking updates without waiting for the next position callback.
        if (key.equals("warning_time")) {
            endWarningTime = sharedPreferences.getInt("warning_time", 30000);
            if (totalSongDuration > 1) {
				final double remainingTime = totalSongDuration - currentPositionMs;
                checkEndWarning((long) remainingTime);
            }
        }

        // Each deck only follows its own key, "samplerBank" followed by the index, and only when
        // the label view exists.
        if (key.equals("samplerBank"+PlayerIdx) && sampleBankInfo != null) {
            sampleBankInfo.setText(sharedPreferences.getString("samplerBank"+PlayerIdx, ""));
        }
    }

    /**
     * A tempo of zero is stored but leaves the label as it is.
     */
    public void bpmListener(double value) {
        currentBpm = (float) value;
        if(currentBpm != 0) {
            updateSyncButton(currentBpm * pitchFactor);
        }
    }

    /**
     * Stored only, for use when beat-grid editing is toggled.
     */
    public void masterBeatListener(double value) {
        downBeat = value;
    }

    //endregion

	@Override
	public void onJogScratchEvent(boolean hasStartedScratch, int PlayerIdx) {}

	/**
	 * Scratching an empty deck opens the collection for this deck.
	 */
	@Override
	public void onJogScratchEmptyDeck(int PlayerIdx) {
		displayCollection();
	}

	/**
	 * Clears the pending and current tracks and removes every engine listener before the engine
	 * switches mode.
	 */
	@Override
	public void modeWillChange() {
		mSelectedMediaInfo = null;
		mCurrentMediaInfo = null;
		unRegisterNativeListeners();
		MixSession.getDjMixInstance().mediaLoader().unRegisterListener(this);
	}

	/**
	 * Registers listeners on the new engine, refreshes the views if the loader already holds a
	 * different track, and then loads any selection that was waiting.
	 */
	@Override
	public void modeHasChanged() {
		registerNativeListeners();

		// Tracks are compared by `mvUniqueId`, so an unchanged track does not reset its views.
		if (!MixSession.getDjMixInstance().mediaLoader().isEmpty(PlayerIdx)) {
			final MediaInfo mediaInfoInLoader = MixSession.getDjMixInstance().mediaLoader().getMedia(PlayerIdx);
			if (mCurrentMediaInfo == null || !android.text.TextUtils.equals(mediaInfoInLoader.mvUniqueId, mCurrentMediaInfo.mvUniqueId)) {
				fillViewsWithMediaInfo(mediaInfoInLoader);
			}
		}

		// The media loader listener is registered before a pending selection is loaded, so the
		// `onMediaLoaded` call for it arrives here.
		MixSession.getDjMixInstance().mediaLoader().registerListener(this, false);
		loadSelectedTrackIfAny();
	}

	@Override
	public void onMediaLoading(int deckIdx, MediaInfo mediaInfo) {

	}

	/**
	 * Events for the other deck are ignored. A failed load empties this deck's views.
	 */
	@Override
	public void onMediaLoaded(int deckIdx, MediaInfo mediaInfo, boolean loadSuccess) {
		if (deckIdx == PlayerIdx) {
			if (!loadSuccess) {
				fillViewsWithMediaInfo(null);
			} else {
				fillViewsWithMediaInfo(mediaInfo);
			}
		}
	}


	@Override
	public void onAnalysisFinished(int deckIdx) {

	}

	/**
	 * Makes the given track current and updates the top bar, blinking, labels and duration. On an
	 * empty deck, the duration becomes 0. With a track, the duration is set from its metadata only
	 * while an analysis is running, and set to 0 without an engine; otherwise the existing value
	 * is kept.
	 */
	private void fillViewsWithMediaInfo(MediaInfo mediaInfo) {
        mCurrentMediaInfo = mediaInfo;
        manageTopBarInfoVisibility(mCurrentMediaInfo);
		if (mCurrentMediaInfo == null) {
			BlinkingCentral.blinkingCentral.registerClient(mCollectionBtn);
		} else {
			BlinkingCentral.blinkingCentral.unRegisterClient(mCollectionBtn);
		}

		if (mCurrentMediaInfo == null) {
			durationView.setText("");
			titleView.setText("");
			artistView.setText("");
			mKeyTextView.setText("");
			stripSearch.setTrackDuration(0);
			totalSongDuration = 0;

		} else {
			durationView.setText(manageSongElapsedDuration(0));
			titleView.setText(mCurrentMediaInfo.title);
			artistView.setText(mCurrentMediaInfo.artist);
            if (!TextUtils.isEmpty(mCurrentMediaInfo.Key)) {
                mKeyTextView.setText("\u266A" + mCurrentMediaInfo.Key);
            } else {
                mKeyTextView.setText("");
            }
            // Without an engine instance, the strip length cannot be relied on, so it is set to 0.
            if (MixSession.getDjMixInstance() == null) {
                stripSearch.setTrackDuration(0);
                totalSongDuration = 0;
            } else if (MixSession.getDjMixInstance().mediaLoader().isRunningAnalysis()) {
                stripSearch.setTrackDuration(mCurrentMediaInfo.durationMs);
                totalSongDuration = mCurrentMediaInfo.durationMs;
            }

		}
	}

    /**
     * Landscape toggles the combined info-and-strip container, and portrait toggles only the
     * strip. Either one is swapped with the empty-deck hint.
     */
    private void manageTopBarInfoVisibility(MediaInfo mediaInfo){
        if(getActivity() != null && mTopBarEmptyDeck != null) {
            View viewToSwitch;
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                viewToSwitch = layoutInfoAndStripSearch;
            } else {
                viewToSwitch = layoutStripSearch;
            }
            if(viewToSwitch != null) {
                if (mediaInfo == null) {
                    mTopBarEmptyDeck.setVisibility(View.VISIBLE);
                    viewToSwitch.setVisibility(View.GONE);
                } else {
                    // setTopLayoutVisibility hides the strip of an empty deck too; a shown hint
                    // means the beat matcher is not over it, so the strip comes with the track.
                    if (mTopBarEmptyDeck.getVisibility() == View.VISIBLE) {
                        layoutStripSearch.setVisibility(View.VISIBLE);
                    }
                    mTopBarEmptyDeck.setVisibility(View.GONE);
                    viewToSwitch.setVisibility(View.VISIBLE);
                }
            }
        }
    }

	/**
	 * The toggle button's selected state records whether the pitch view is showing. Deck 0 slides
	 * it from the left and deck 1 from the right.
	 */
	private void managePitchViewVisibility(final View togglePitchBtn) {
		final boolean isPitchViewVisible = togglePitchBtn.isSelected();
		final int slideInAnimation;
		final int slideOutAnimation;

		if (PlayerIdx == 0) {
			slideInAnimation = android.R.anim.slide_in_left;
			slideOutAnimation = R.anim.slide_out_left;
		} else {
			slideInAnimation = R.anim.slide_in_right;
			slideOutAnimation = android.R.anim.slide_out_right;
		}

		// When hiding, the slide-out animation starts before the view is set to GONE, so it still
		// plays.
		if (isPitchViewVisible) {
			mPitchView.startAnimation(AnimationUtils.loadAnimation(getActivity(), slideOutAnimation));
			mPitchView.setVisibility(View.GONE);
		} else {
			mPitchView.setVisibility(View.VISIBLE);
			mPitchView.startAnimation(AnimationUtils.loadAnimation(getActivity(), slideInAnimation));
		}

		togglePitchBtn.setSelected(!isPitchViewVisible);
	}

	/**
	 * Remaining mode subtracts the position from the track length and adds a minus sign. For
	 * example, 240000 − 60000 gives "-" plus the format of 180000. An empty deck always formats 0.
	 */
	private String manageSongElapsedDuration(long durationMs) {
		if (mCurrentMediaInfo == null) {
			return Utils.convertTimeToPresentableString(0, false);
		} else if (shouldBeTimeElapsed) {
			return Utils.convertTimeToPresentableString(durationMs, false);
		} else {
			return "-"+Utils.convertTimeToPresentableString((long) mCurrentMediaInfo.durationMs - durationMs, false);
		}
	}

	/**
	 * One listener is shared by the pitch toggle and the collection button, and it dispatches on
	 * the view id.
	 */
	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.toggle_pitch_btn:
				managePitchViewVisibility(v);
				break;
			case R.id.collectionBtn:
				displayCollection();
				break;
			}
		}
	};

}
