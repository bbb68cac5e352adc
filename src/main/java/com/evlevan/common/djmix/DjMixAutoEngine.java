/*
 * Auto-DJ engine that forwards transition, deck and track commands to a DjMixAutoDj instance and
 * receives its callbacks through method names registered as strings. stateListener maps the
 * numeric state to PLAYING or STOPPED and posts listener notification to the main thread. It also
 * drives offline export: offlineExportMix marks the export REQUESTED, saves the queue mode,
 * switches to a NORMAL queue at index 0 and starts offline rendering. The first playing state
 * moves the export to ON, and the next non-positive state stops rendering, restores the queue
 * mode, rewinds the index and fires the completion handler once.
 */
package com.evlevan.common.djmix;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evlevan.common.djmix.api.DjMixAutoDj;
import com.evlevan.common.media.MediaQueue;

public class DjMixAutoEngine extends MixAutoEngine {
    // for offline audio rendering
    private OFFLINE_AUDIO_EXPORT_STATE offLineAudioExportState = OFFLINE_AUDIO_EXPORT_STATE.OFFLINE_AUDIO_EXPORT_OFF;

    /**
     * Moves OFF to REQUESTED to ON and back to OFF, as driven by offlineExportMix and
     * stateListener.
     */
    private enum OFFLINE_AUDIO_EXPORT_STATE {
        OFFLINE_AUDIO_EXPORT_OFF, OFFLINE_AUDIO_EXPORT_REQUESTED, OFFLINE_AUDIO_EXPORT_ON
    }

    public interface OfflineExportCompletionHandler {
        void onOfflineExportCompleted(boolean success, String filePath);
    }

    /**
     * Always the export folder plus "/output.ogg"; it is passed to the completion handler.
     */
    private String exportedFilePath;
    /**
     * Restored when the export finishes.
     */
    private MediaQueue.QueueMode queueModeBeforeExport;

    /**
     * One reusable runnable, so each state change posts without building a new object.
     */
    private Runnable notifyStateListenersRunnable = new Runnable() {
        @Override
        public void run() {
            notifyStateListeners();
        }
    };

    private DjMixAutoDj djMixAutoDj;

    private Handler uiThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Cleared after it is called, so each export notifies at most once.
     */
    private OfflineExportCompletionHandler offlineExportCompletionHandler = null;

    @Override
    public String[] getTransitionList() {
        return djMixAutoDj.getTransitionList();
    }

    @Override
    public void setManualTransitionMode(boolean isManual) {
        djMixAutoDj.setManualTransitionMode(isManual);
    }

    @Override
    public void selectManualTransition(int trNum) {
        djMixAutoDj.selectManualTransition(trNum);
    }

    @Override
    public boolean isManualTransitionMode() {
        return djMixAutoDj.isManualTransitionMode();
    }

    @Override
    public int getManualTransition() {
        return djMixAutoDj.getManualTransition();
    }
    public int getBestTransitionForLength(int length, double bpm1, double bpm2) {
       return djMixAutoDj.getBestTransitionForLength(length, bpm1, bpm2);
    }

    public void setTransitionMode(DjMixAutoDj.TransitionMode mode) {
       djMixAutoDj.setTransitionMode(mode);
    }

    @Override
    public void changeTransition(int trValue) {
        djMixAutoDj.changeTransition(trValue);
    }

    @Override
    public void setCurrentDeck(int currentDeckValue) {
        djMixAutoDj.setCurrentDeck(currentDeckValue);
    }

    @Override
    public void start() {
        // True when the current deck already holds media; it is passed to start as the muted-deck
        // request.
        boolean mutedAutoDeckOneRequest = MixSession.getDjMixInstance().mediaLoader()
                .getMedia(MediaQueue.currentMedia.getCurrentDeck()) != null;
        djMixAutoDj.start(mutedAutoDeckOneRequest);
    }

    @Override
    public void stop(boolean isSessionUnloaded) {
        djMixAutoDj.stop(isSessionUnloaded);
    }

    @Override
    public void reset() {
        djMixAutoDj.reset();
    }

    @Override
    public void nextTrackImpl(boolean inTransition) {
        djMixAutoDj.nextTrack(inTransition);
    }

    @Override
    public void prevTrackImpl() {
        djMixAutoDj.prevTrack();
    }

    @Override
    public boolean registerListener(DjMixAutoDj.ListenableParam param, String methodName,
            Object object) {
        return djMixAutoDj.registerListener(param, methodName, object);
    }

    @Override
    public boolean unRegisterListener(Object object) {
        return djMixAutoDj.unRegisterListener(object);
    }

    @Override
    protected void trackIsLoaded(int deckIndex, int trackSongLength, boolean isMuted) {
        djMixAutoDj.trackIsLoaded(deckIndex, trackSongLength, isMuted);
    }

    @Override
    protected void trackIsNotLoaded(int deckIndex) {
        djMixAutoDj.trackIsNotLoaded(deckIndex);
    }

    /**
     * Registers the engine's callbacks on the new DjMixAutoDj; exit removes them.
     */
    public DjMixAutoEngine(Context applicationContext) {
        super(applicationContext);
        djMixAutoDj = new DjMixAutoDj();
        registerNativeListeners();
    }

    public void exit() {
        unRegisterNativeListeners();
    }

    private void registerNativeListeners() {
        // The strings must match the method names below exactly, including the private ones.
        djMixAutoDj.registerListener(DjMixAutoDj.ListenableParam.STATE, "stateListener", this);
        djMixAutoDj.registerListener(DjMixAutoDj.ListenableParam.REQUEST_NEXT_TRACK, "requestNextTrack", this);
        djMixAutoDj.registerListener(DjMixAutoDj.ListenableParam.REQUEST_PREV_TRACK, "requestPrevTrack", this);
        djMixAutoDj.registerListener(DjMixAutoDj.ListenableParam.UNLOAD_TRACK, "unLoadTrack", this);
    }

    private void unRegisterNativeListeners() {
        djMixAutoDj.unRegisterListener(this);
    }

    public void stateListener(int newState) {
        // Any positive value counts as playing.
        state = newState > 0 ? State.PLAYING : State.STOPPED;
        if (state == State.PLAYING) {
            MixSession.getInstance().engine().changeAudioOutState(false);
        }
        uiThreadHandler.post(notifyStateListenersRunnable);

        // An export becomes ON only once playback actually starts, so the stop that ends it cannot
        // be confused with the state before the start.
        if (newState > 0 && offLineAudioExportState == OFFLINE_AUDIO_EXPORT_STATE.OFFLINE_AUDIO_EXPORT_REQUESTED)
            offLineAudioExportState = OFFLINE_AUDIO_EXPORT_STATE.OFFLINE_AUDIO_EXPORT_ON;
        else if (newState <= 0 && offLineAudioExportState == OFFLINE_AUDIO_EXPORT_STATE.OFFLINE_AUDIO_EXPORT_ON) {
            MixSession.getInstance().engine().stopOfflineRendering();
            offLineAudioExportState = OFFLINE_AUDIO_EXPORT_STATE.OFFLINE_AUDIO_EXPORT_OFF;
            MediaQueue.getInstance().setMode(queueModeBeforeExport);
            MediaQueue.getInstance().setCurrentIndex(0);
            if (offlineExportCompletionHandler != null) {
                // Always reports success with the fixed export path.
                offlineExportCompletionHandler.onOfflineExportCompleted(true, exportedFilePath);
                offlineExportCompletionHandler = null;
            }
        }
    }

    private void requestNextTrack(int deckIdx) {
        // Loads on the callback's thread, unlike requestPrevTrack, which posts to the main thread.
        loadNextTrack(deckIdx);
    }

    private void requestPrevTrack(final int deckIdx) {
        uiThreadHandler.post(new Runnable() {
            public void run() {
                loadPrevTrack(deckIdx);
            }
        });
    }

    private void unLoadTrack(int deckIdx) {
        MixSession.getInstance().mediaLoader().unLoadMedia(deckIdx, true);
    }

    /**
     * The state is set to REQUESTED and the queue prepared before rendering starts, so the playing
     * callback that follows is taken as the export starting. A later call replaces any pending
     * handler.
     */
    public void offlineExportMix(Context context, OfflineExportCompletionHandler handler) {
        // set mode normal
        offlineExportCompletionHandler = handler;
        String offlineExportFolderPath = DjMixSession.getAudioExportDir(context.getApplicationContext());
        offLineAudioExportState = OFFLINE_AUDIO_EXPORT_STATE.OFFLINE_AUDIO_EXPORT_REQUESTED;
        queueModeBeforeExport = MediaQueue.getInstance().getMode();
        exportedFilePath = offlineExportFolderPath + "/output.ogg";
        MediaQueue.getInstance().setMode(MediaQueue.QueueMode.NORMAL);
        MediaQueue.getInstance().setCurrentIndex(0);
        MixSession.getInstance().engine().startOfflineRendering(offlineExportFolderPath);
    }

}
