/*
 * Selects between two session implementations by a process-wide mode and routes transport requests
 * to whichever is current. create builds the DjMixSession instance when AUTOMIX or MANUAL is
 * allowed and the APMixSession instance when NORMAL is allowed, then restores the saved mode
 * through setCurrentMode. setCurrentMode notifies mode listeners around the change, sets the audio
 * output state on the outgoing and incoming instances, and persists the mode. The static handle
 * methods act on getInstance(), using the automix engine outside MANUAL and the two players
 * directly in MANUAL.
 */
package com.evlevan.common.djmix;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evlevan.common.app.MvApplication;
import com.evlevan.common.djmix.androidplayer.APMixSession;
import com.evlevan.common.djmix.api.DjMixCollectionCommand;
import com.evlevan.common.djmix.api.DjMixJuce;
import com.evlevan.common.djmix.api.DjMixMidi;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.djmix.api.DjMixWaveforms;
import com.evlevan.common.media.CurrentMedia;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.mvlib.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public abstract class MixSession {
    /**
     * NORMAL maps to the APMixSession instance, AUTOMIX and MANUAL both to the DjMixSession
     * instance, NOTSET to none.
     */
    public static enum Mode {
        NORMAL,
        AUTOMIX,
        MANUAL,
        NOTSET
    }
    /**
     * modeWillChange fires before a change only if a mode was set; modeHasChanged fires after it
     * only if the new mode is not NOTSET.
     */
    public static interface ModeListener {
        public void modeWillChange();
        public void modeHasChanged();
    }

    private static Mode currentMode = Mode.NOTSET;
    /**
     * Set by a MANUAL-mode pause so the next play restores the two saved deck states; cleared once
     * restored.
     */
    private static boolean mShouldResumePlayback = false;
    private static IMixPlayer.PlayerState mPlayerAState = IMixPlayer.PlayerState.PAUSE;
    private static IMixPlayer.PlayerState mPlayerBState = IMixPlayer.PlayerState.PAUSE;
    /**
     * Master volume used while lowered for a transient; mTransiantVolumeValue keeps the volume to
     * restore.
     */
    private static final double mMinimumTransiantVolumeValue = 0.1;
    private static double mTransiantVolumeValue = 1;


    /**
     * Replaced by create; setCurrentMode rejects any mode missing from it, except NOTSET.
     */
    public static Mode[] allowedModes = new Mode[]{
            Mode.NOTSET
    };
    protected static Set<ModeListener> listeners = new HashSet<ModeListener>();

    protected static String[] sampleDirs = null;
    protected static String recordDir = null;
    protected static boolean handleWaveforms = false;
    protected static boolean handleMidi = false;
    protected static boolean enableTimeStretch = false;
    protected static boolean manageAudioRouting = false;
    protected static boolean disableFastMixer = false;

    /**
     * The array must be non-empty, since its first entry is the fallback. The stored ordinal is
     * checked twice: one past the enum end, or a mode not allowed, falls back to the first allowed
     * mode. For example, stored NORMAL with allowed AUTOMIX and MANUAL gives AUTOMIX.
     */
    public static void create(Context context, Mode[] _allowedModes, DjMixSession.DjMixInitializer djMixInitializer) {
        allowedModes = _allowedModes;

        DjMixSession.createInstance(
                context, djMixInitializer,
                Arrays.asList(allowedModes).contains(Mode.AUTOMIX) ||
                Arrays.asList(allowedModes).contains(Mode.MANUAL));
        if (Arrays.asList(allowedModes).contains(Mode.NORMAL)) {
            APMixSession.createInstance(context);
        }


        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        int modeIdx = sharedPref.getInt("mixsession_mode", allowedModes[0].ordinal());

        if (modeIdx >= Mode.values().length) modeIdx = allowedModes[0].ordinal();
        Mode newMode = Mode.values()[modeIdx];

        if (!Arrays.asList(allowedModes).contains(newMode)) newMode = allowedModes[0];

        setCurrentMode(newMode, context);
    }

    /**
     * Needs a current session, since it calls getInstance().engine() first; passing a null context
     * is fine because the NOTSET path never touches preferences.
     */
    public static void destroy() {
        getInstance().engine().changeAudioOutState(false);
        setCurrentMode(Mode.NOTSET, null);

        DjMixSession.deleteInstance();

        APMixSession.deleteInstance();
    }

    public abstract void exit();
    public abstract IMixEngine engine();
    public abstract MixAutoEngine autoMixEngine();
    public abstract IMixAnalyser analyser();
    public abstract IMixSampler sampler();
    public abstract IMixPlayer player();
    public abstract IMixMixer mixer();
    public abstract IMixFx fx();
    public abstract DjMixAbstractRecorder recorder();
    public abstract DjMixJuce juce();
    public abstract DjMixWaveforms waveforms();
    public abstract DjMixMidi midi();
    public abstract DjMixSamplesManager samplesManager(int deckIndex);
    public abstract DjMixRemoteMedia remoteMedia();
    public abstract MixMediaLoader mediaLoader();
    public abstract DjMixCollectionCommand collectionCommand();


    /**
     * Null while the mode is NOTSET.
     */
    public static MixSession getInstance() {
        return getInstanceForMode(currentMode);
    }

    public static MixSession getInstanceForMode(Mode mode) {
        return (mode == Mode.NOTSET) ? null : (mode == Mode.NORMAL) ? APMixSession.instance : DjMixSession.instance;
    }

    /**
     * Chooses by the caller's package name: any package containing androidplayer maps to the
     * APMixSession instance, every other to the DjMixSession instance.
     */
    public static MixSession getInstanceForObject(Object caller) {
        return caller.getClass().getPackage().toString().contains("androidplayer") ? APMixSession.instance : DjMixSession.instance;
    }

    /**
     * True when the caller's package side matches the mode: an androidplayer class counts as
     * current only in NORMAL, any other class in every other mode, NOTSET included.
     */
    public static boolean isInCurrentSession(Object caller) {
        return caller.getClass().getPackage().toString().contains("androidplayer") == (currentMode == Mode.NORMAL);
    }

    public static MixSession getDjMixInstance()
    {
        return DjMixSession.instance;
    }

    public static MixSession getAPInstance()
    {
        return APMixSession.instance;
    }

    public static Mode getCurrentMode() {
        return currentMode;
    }
    /**
     * The instance the current mode does not use; while NOTSET this is the APMixSession instance.
     */
    public static MixSession otherSession() {
        return currentMode != Mode.NORMAL ? APMixSession.instance : DjMixSession.instance;
    }
    /**
     * Returns false for no change or a disallowed mode. switching compares instances, so AUTOMIX
     * to MANUAL keeps the same DjMixSession instance and leaves audio output alone. The outgoing
     * instance gets changeAudioOutState(true) before the change, the incoming one false after.
     * Moving to NOTSET sends no modeHasChanged and persists nothing, so the last real mode stays
     * stored and appContext goes unused.
     */
    public static boolean setCurrentMode(Mode newMode, Context appContext) {
        if (currentMode == newMode
                || (newMode != Mode.NOTSET
                && !Arrays.asList(allowedModes).contains(newMode)))
            return false;

        if (currentMode != Mode.NOTSET)
            for (ModeListener listener : listeners)
                listener.modeWillChange();

        MixSession lastInstance = getInstance();
        boolean switching = lastInstance != getInstanceForMode(newMode);
        if (lastInstance != null && switching) {
            lastInstance.engine().changeAudioOutState(true);
        }

        currentMode = newMode;


        if(currentMode != Mode.NOTSET){
            if(switching)
            {
                getInstance().engine().changeAudioOutState(false);
            }

            for (ModeListener listener : listeners)
                listener.modeHasChanged();

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
            // commit writes synchronously, so the mode is stored before this returns.
            sharedPref.edit().putInt("mixsession_mode", getCurrentMode().ordinal()).commit();
        }
        return true;
    }

    /**
     * NOTSET has no name and gives an empty string.
     */
    public static String getCurrentModeName(Context context) {
        switch (currentMode){
            case AUTOMIX:return context.getString(R.string.auto_transition_mode);
            case MANUAL:return context.getString(R.string.manual_transition_mode);
            case NORMAL:return context.getString(R.string.no_transition_mode);
        }
        return "";
    }

    /**
     * A late registrant is told the current mode at once; unRegisterModeListener mirrors this by
     * sending modeWillChange before removal.
     */
    public static void registerModeListener(ModeListener listener) {
        listeners.add(listener);
        if (currentMode != Mode.NOTSET)
            listener.modeHasChanged();
    }
    public static void unRegisterModeListener(ModeListener listener) {
        if (currentMode != Mode.NOTSET)
            listener.modeWillChange();
        listeners.remove(listener);
    }

    /**
     * These settings live in protected static fields shared by every session instance.
     */
    public static void setSampleDirs(String[] sampleDirs) {
        MixSession.sampleDirs = sampleDirs;
    }
    public static void setRecordDir(String recordDir) {
        MixSession.recordDir = recordDir;
    }
    public static void setHandleWaveforms(boolean handleWaveforms) {
        MixSession.handleWaveforms = handleWaveforms;
    }
    public static void setHandleMidi(boolean handleMidi) {
        MixSession.handleMidi = handleMidi;
    }
    public static void setDisableFastMixer(boolean shouldDisableFastMixer) {
        MixSession.disableFastMixer = shouldDisableFastMixer;
    }
    public static void setEnableTimeStretch(boolean enableTimeStretch) {
        MixSession.enableTimeStretch = enableTimeStretch;
    }
    public static void setManageAudioRouting(boolean manageAudioRouting) {
        MixSession.manageAudioRouting = manageAudioRouting;
    }

    public static void handlePlayPauseRequest(){
            if (isAnythingPlaying()) {
                handlePauseRequest();
            }else {
                handlePlayRequest();
            }
        
    }
    /**
     * Outside MANUAL, playing means the automix engine is started; in MANUAL, either deck in PLAY.
     * With no session it is false.
     */
    public static boolean isAnythingPlaying(){
        boolean isPlaying = false;
        MixSession session = MixSession.getInstance();
        if(session != null){
            if (MixSession.getCurrentMode() != MixSession.Mode.MANUAL) {
                isPlaying = session.autoMixEngine().isAutomixStarted();
            }else{
                MixSession currentInstance = MixSession.getInstance();
                IMixPlayer.PlayerState playerAState = currentInstance.player().getPlayerState(0);
                IMixPlayer.PlayerState playerBState = currentInstance.player().getPlayerState(1);
                isPlaying = playerAState.equals(IMixPlayer.PlayerState.PLAY) || playerBState.equals(IMixPlayer.PlayerState.PLAY);
            }
        }
        return isPlaying;
    }
    /**
     * In MANUAL, the saved deck states are restored only after a pause saved them, and the flag is
     * cleared so a later play does not restore them again; without a prior pause, play leaves the
     * decks untouched.
     */
    public static void handlePlayRequest(){
        MixSession session = MixSession.getInstance();
        if (session != null )
        {
            session.engine().changeAudioOutState(false);

            if (MixSession.getCurrentMode() != MixSession.Mode.MANUAL)
            {
                session.autoMixEngine().start();
            }
            else if(mShouldResumePlayback)
            {
                MixSession currentInstance = MixSession.getInstance();
                currentInstance.player().setPlayerState(0, mPlayerAState);
                currentInstance.player().setPlayerState(1, mPlayerBState);
                mShouldResumePlayback = false;
            }
        }
    }

    /**
     * The audio output state is changed only when the app is in the background. In MANUAL the deck
     * states are saved before pausing; a second pause in a row saves PAUSE for both, so the
     * following play leaves them paused. Sampler voices on both decks stop in every mode.
     */
    public static void handlePauseRequest(){
        MixSession session = MixSession.getInstance();
        if (session != null)
        {
            if(MvApplication.isInBackground()) {
                session.engine().changeAudioOutState(true);
            }

            if (MixSession.getCurrentMode() != MixSession.Mode.MANUAL)
            {
                session.autoMixEngine().stop(true);
            }
            else
            {
                MixSession currentInstance = MixSession.getInstance();
                mPlayerAState = currentInstance.player().getPlayerState(0);
                mPlayerBState = currentInstance.player().getPlayerState(1);
                currentInstance.player().setPlayerState(0, IMixPlayer.PlayerState.PAUSE);
                currentInstance.player().setPlayerState(1, IMixPlayer.PlayerState.PAUSE);
                mShouldResumePlayback = true;
            }

            session.sampler().stopAllVoices(0);
            session.sampler().stopAllVoices(1);
        }
    }

    /**
     * Track skipping goes through the automix engine, so it is ignored in MANUAL or without a
     * session.
     */
    public static void handlePrevRequest(){
        MixSession session = MixSession.getInstance();
        if (session != null && MixSession.getCurrentMode() != MixSession.Mode.MANUAL)
        {
            session.engine().changeAudioOutState(false);
            session.autoMixEngine().prevTrack();
        }
    }

    public static void handleNextRequest(){
        MixSession session = MixSession.getInstance();
        if (session != null && MixSession.getCurrentMode() != MixSession.Mode.MANUAL)
        {
            session.engine().changeAudioOutState(false);
            session.autoMixEngine().nextTrack(false);
        }
    }

    /**
     * Restores the volume saved by handleTransientLowerVolume, or 1 if lowering never ran.
     */
    public static void handleTransientRestoreVolume(){
        MixSession session = MixSession.getInstance();
        session.mixer().setMixerParameter(IMixMixer.Parameters.MASTER_VOL, mTransiantVolumeValue);
    }

    /**
     * Saves the master volume before dropping it to 0.1; lowering twice saves 0.1, so the restore
     * then stays at 0.1.
     */
    public static void handleTransientLowerVolume(){
        MixSession session = MixSession.getInstance();
        mTransiantVolumeValue = session.mixer().getMixerParameter(IMixMixer.Parameters.MASTER_VOL);
        session.mixer().setMixerParameter(IMixMixer.Parameters.MASTER_VOL, mMinimumTransiantVolumeValue);
    }

    /**
     * Acts only outside MANUAL and only when the queue has a current media, seeking back by 10000
     * in doRelativeSeek's unit.
     */
    public static void handleRewind(){
        if (MixSession.getCurrentMode() != MixSession.Mode.MANUAL)
        {
            final CurrentMedia currentMedia = MediaQueue.currentMedia;
            if(currentMedia != null) {
                currentMedia.doRelativeSeek(-10000);
            }
        }
    }

    /**
     * Same conditions as handleRewind, seeking forward by 10000.
     */
    public static void handleFastForward(){
        if (MixSession.getCurrentMode() != MixSession.Mode.MANUAL)
        {
            final CurrentMedia currentMedia = MediaQueue.currentMedia;
            if(currentMedia != null) {
                currentMedia.doRelativeSeek(10000);
            }
        }
    }
}
