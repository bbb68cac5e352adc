package com.evlevan.crossdj;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.common.service.MixEngineService;
import com.evlevan.crossdj.services.MusicService;
import com.evlevan.crossdj.services.UpdateService;
import com.evlevan.crossdj.utils.CommercialPopupManager;
import com.evlevan.crossdj.utils.ThemeUtils;
import com.evlevan.crossdj.widgets.BeatmatcherView;
import com.evlevan.crossdj.widgets.CrossAnimator;
import com.evlevan.crossdj.widgets.CrossSlider;
import com.evlevan.crossdj.widgets.DynamicTutoView;
import com.evlevan.crossdj.widgets.SyncAndBeatMatcherLayout;
import com.evlevan.crossdj.widgets.Vumeter;
import com.evlevan.crossdj.widgets.WaveformLayout;

/**
 * The DJ screen: the two decks (PlayerFragment), their panes placed by DoubleViewSlidingOverlay,
 * the crossfader, the master vumeter, the sync meter (a touch shows the decks' beat matcher), the
 * waveforms and the more-view.
 */
public class CrossDJActivity extends AppCompatActivity implements MixSession.ModeListener,
        AutomixEngine.AutomixStateListener, CrossSlider.OnCrossSliderChangeListener {

    public static boolean sIsLayoutTablet;
    private static String sNotificationText;

    public DynamicTutoView tutoView;
    public VolumesListenerFactory volumesListener = new VolumesListenerFactory();

    private final PlayerFragment[] mPlayerFragments = new PlayerFragment[2];
    private SimpleSlidingOverlay mSlidingOverlay;
    private MoreViewController mMoreViewController;
    private CrossSlider mCrossfader, mSamplerVolume;
    private View mBtnMore, mBtnWaveform, mWaveformsLayout, mAutomixLabel;

    /**
     * Shows the title of the track playing on a deck, if any, over whichever screen is in front.
     */
    public static void displayNotification(Context context) {
        if (sNotificationText != null) {
            Toast.makeText(context, sNotificationText, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sIsLayoutTablet = getResources().getBoolean(R.bool.isLayoutTablet);
        ThemeUtils.initPlayerThemes(this);
        setContentView(R.layout.activity_cross_dj);

        tutoView = (DynamicTutoView) findViewById(R.id.dynamic_tuto_view);
        mSlidingOverlay = new DoubleViewSlidingOverlay(this);
        mBtnMore = findViewById(R.id.toggle_more_view_btn);
        mBtnWaveform = findViewById(R.id.toggle_waveform_btn);
        mWaveformsLayout = findViewById(R.id.waveforms_layout);
        mAutomixLabel = findViewById(R.id.automix_label);
        mCrossfader = (CrossSlider) findViewById(R.id.crossfader);
        mCrossfader.setTag(IMixMixer.Parameters.CROSS_FADER);
        mCrossfader.setOnCrossSliderChangeListener(this);
        mCrossfader.setOnTouchListener(new CrossSlider.OnBlockingSliderTouchListener(this, mCrossfader));
        // Shown when both decks show their sampler, in place of each sampler's own volume: it
        // drives both samplers.
        mSamplerVolume = (CrossSlider) findViewById(R.id.sampler_global_vol_slider);
        mSamplerVolume.setOnCrossSliderChangeListener(new CrossSlider.OnCrossSliderChangeListener() {
            @Override
            public void onSliderProgressWillChange(CrossSlider slider, double progress) {
                MixSession.getDjMixInstance().mixer().setMixerParameter(IMixMixer.Parameters.SAMPLER_GAIN_A, progress);
                MixSession.getDjMixInstance().mixer().setMixerParameter(IMixMixer.Parameters.SAMPLER_GAIN_B, progress);
            }
        });
        volumesListener.setVumeter(VolumesListenerFactory.MASTER_INDEX, (Vumeter) findViewById(R.id.master_vumeter));
        ((WaveformLayout) findViewById(R.id.waveform_layout_a)).setPlayerIdx(0);
        ((WaveformLayout) findViewById(R.id.waveform_layout_b)).setPlayerIdx(1);
        ((BeatmatcherView) findViewById(R.id.beatmatcher_view_a)).setPlayerIdx(0);
        ((BeatmatcherView) findViewById(R.id.beatmatcher_view_b)).setPlayerIdx(1);
        findViewById(R.id.sync_meter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
                ((SyncAndBeatMatcherLayout) findViewById(R.id.sync_beatmatcher_layout)).shouldShowBeatmatcher(v.isSelected());
                for (PlayerFragment playerFragment : mPlayerFragments) {
                    playerFragment.setTopLayoutVisibility(v.isSelected() ? View.GONE : View.VISIBLE,
                            AnimationUtils.loadAnimation(CrossDJActivity.this, R.anim.fade_in));
                }
            }
        });

        mMoreViewController = new MoreViewController(this, (android.view.ViewGroup) findViewById(R.id.more_view_container));
        mBtnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMoreViewController.isMoreViewAdded()) {
                    mMoreViewController.removeMoreViewFromContainer(true);
                } else {
                    mMoreViewController.addMoreViewToContainer(true);
                }
                v.setSelected(mMoreViewController.isMoreViewAdded());
            }
        });
        mBtnWaveform.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean show = mWaveformsLayout.getVisibility() != View.VISIBLE;
                mWaveformsLayout.setVisibility(show ? View.VISIBLE : View.GONE);
                v.setSelected(show);
            }
        });

        if (getIntent().getBooleanExtra("displayTutorial", false)) {
            getIntent().removeExtra("displayTutorial");
            tutoView.startTuto();
        }
        if (savedInstanceState == null) {
            startService(new Intent(this, UpdateService.class));
            new CommercialPopupManager(this).run();
            for (int playerIdx = 0; playerIdx < mPlayerFragments.length; playerIdx++) {
                PlayerFragment playerFragment = new PlayerFragment();
                playerFragment.setPlayerIdx(playerIdx);
                getSupportFragmentManager().beginTransaction()
                        .add(playerIdx == 0 ? R.id.player_a_container : R.id.player_b_container, playerFragment)
                        .commit();
            }
        } else {
            // decks restored by a restart (a theme change) are told again which deck they are
            for (android.support.v4.app.Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof PlayerFragment) {
                    ((PlayerFragment) fragment).setPlayerIdx(fragment.getId() == R.id.player_a_container ? 0 : 1);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        MixSession.registerModeListener(this);
        MixSession.registerModeListener(mMoreViewController);
        ((CrossDJApplication) getApplication()).automixEngine.registerAutomixStateListener(this);
        ((CrossDJApplication) getApplication()).automixEngine.registerAutomixStateListener(mMoreViewController);
    }

    @Override
    protected void onStop() {
        ((CrossDJApplication) getApplication()).automixEngine.unRegisterAutomixStateListener(mMoreViewController);
        ((CrossDJApplication) getApplication()).automixEngine.unRegisterAutomixStateListener(this);
        MixSession.unRegisterModeListener(mMoreViewController);
        MixSession.unRegisterModeListener(this);
        super.onStop();
    }

    /**
     * Each deck's fragment hands its pane container (the CrossAnimator) to the sliding overlay;
     * once both decks are there, the switch buttons are bound to their panes.
     */
    public void onPlayerFragmentViewCreated(PlayerFragment playerFragment, int playerIdx) {
        mPlayerFragments[playerIdx] = playerFragment;
        mSlidingOverlay.setSlidingContainer(playerIdx,
                (CrossAnimator) playerFragment.getView().findViewById(R.id.player_main_view), getLayoutInflater());
        if (mPlayerFragments[0] != null && mPlayerFragments[1] != null) {
            mSlidingOverlay.findSwitchButtons(this, findViewById(android.R.id.content), tutoView, -1);
            playerFragmentsReady();
        }
    }

    private void playerFragmentsReady() {
        mPlayerFragments[0].registerBeatgridEditionFromWaveformLayout((WaveformLayout) findViewById(R.id.waveform_layout_a));
        mPlayerFragments[1].registerBeatgridEditionFromWaveformLayout((WaveformLayout) findViewById(R.id.waveform_layout_b));
    }

    public void manageSwitchPaneLayout(View switchPaneLayout, int playerIdx) {
        mSlidingOverlay.findSwitchButtons(this, switchPaneLayout, tutoView, playerIdx);
    }

    public void onPlayerEffectTriggered(int playerIdx, int paneIndex, boolean isActive) {
        mSlidingOverlay.setActiveEffectOnPane(playerIdx, paneIndex, isActive);
    }

    /**
     * A pane opened on the left deck hides the button above it (more-view), one on the right deck
     * the waveform button.
     */
    public void manageLeftAndRightButtonVisibility(boolean isLeft, boolean visible) {
        (isLeft ? mBtnMore : mBtnWaveform).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void manageGlobalSamplerVolumeVisibility(boolean visible) {
        mSamplerVolume.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void updateNotificationText(String title) {
        sNotificationText = title;
        MixEngineService.currentTrackTitle = title;
    }

    /**
     * Automix runs in the automatic transition mode (AUTOMIX), where the queue drives the decks
     * and the media buttons skip; stopping it, or a start refused (nothing to play), goes back to
     * the manual mode.
     */
    public void startAutomix() {
        MixSession.setCurrentMode(MixSession.Mode.AUTOMIX, getApplicationContext());
        MixSession.getInstance().autoMixEngine().start();
        if (!MixSession.getInstance().autoMixEngine().isAutomixStarted())
            MixSession.setCurrentMode(MixSession.Mode.MANUAL, getApplicationContext());
    }

    public void stopAutomix() {
        MixSession.getInstance().autoMixEngine().stop(true);
        MixSession.setCurrentMode(MixSession.Mode.MANUAL, getApplicationContext());
    }

    public void shuffleAutomix(boolean needShuffle) {
        MediaQueue.getInstance(this).setMode(needShuffle ? MediaQueue.QueueMode.SHUFFLE : MediaQueue.QueueMode.LOOPED);
    }

    public void loadPayment() {
        startActivity(new Intent(this, PaymentActivity.class));
    }

    public void updateMusicStreamVolumeFromKnob(float value) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(value * max), 0);
    }

    @Override
    public void onSliderProgressWillChange(CrossSlider slider, double progress) {
        MixSession.getDjMixInstance().mixer().setMixerParameter((IMixMixer.Parameters) slider.getTag(), progress);
    }

    @Override
    public void automixChanged(final boolean isMixing) {
        mAutomixLabel.post(new Runnable() {
            @Override
            public void run() {
                ((android.widget.TextView) mAutomixLabel).setText(AutomixController.getInstance().getAutomixDescription());
                mAutomixLabel.setVisibility(isMixing ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void modeWillChange() {
        MixSession.getDjMixInstance().mixer().unRegisterListener(mCrossfader);
        MixSession.getDjMixInstance().mixer().unRegisterListener(volumesListener);
        MixSession.getDjMixInstance().mixer().unRegisterListener(mSamplerVolume);
    }

    @Override
    public void modeHasChanged() {
        MixSession.getDjMixInstance().mixer().registerListener(IMixMixer.ListenableParam.CROSSFADER, "progressListener", mCrossfader);
        MixSession.getDjMixInstance().mixer().registerListener(IMixMixer.ListenableParam.VU_METERS, "volumesListener", volumesListener);
        MixSession.getDjMixInstance().mixer().registerListener(IMixMixer.ListenableParam.SAMPLER_GAINA, "progressListener", mSamplerVolume);
    }

    /**
     * Request 0 is my mixes: a mix picked for a deck is loaded by that deck as a library pick.
     * Request 1 is the settings: a theme change restarts this screen, and a quit ends the app; the
     * tutorial asked for there shows over this screen (after the restart, if any).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            return;
        }
        if (requestCode == 0 && resultCode == RESULT_OK) {
            int playerIdx = data.getIntExtra("playerIdx", 0);
            mPlayerFragments[playerIdx].onActivityResult(playerIdx, resultCode, data);
        } else if (requestCode == 1) {
            if (data.getBooleanExtra("needToQuit", false)) {
                stopService(new Intent(this, MusicService.class));
                finish();
            } else if (data.getBooleanExtra("themesHaveChanged", false)) {
                getIntent().putExtra("displayTutorial", data.getBooleanExtra("displayTutorial", false));
                recreate();
            } else if (data.getBooleanExtra("connectToMidiController", false)
                    && DjMixSession.instance.legacyMidiManager() != null) {
                DjMixSession.instance.legacyMidiManager().chooseMidiDevice();
            } else if (data.getBooleanExtra("displayTutorial", false)) {
                tutoView.startTuto();
            }
        }
    }
}
