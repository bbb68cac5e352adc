/*
 * Keeps per-deck loading and analysis state for two players and tells registered listeners about
 * media loads and finished analysis. Each DjMixDeck holds its media and a state flag; setMedia
 * resets the flag and registers the deck with the current session's analyser, whose END event
 * calls analysisDone by name. analysisDone then saves BPM, key and transition areas through the
 * deck's collection controller, pushes the auto-cue and mix points to the player, and notifies
 * listeners. Subclasses supply loadMedia, and the query methods read the deck flags and waiting
 * counters.
 */
package com.evlevan.common.djmix;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.evlevan.common.db.MvCollectionController;
import com.evlevan.common.db.PlaylistManager;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.common.utils.BeatUtils;

import java.util.HashSet;
import java.util.Set;

public abstract class MixMediaLoader {
    /**
     * Callbacks for deck events; playerIdx is 0 or 1, and onMediaLoaded carries null media when a
     * deck is unloaded or empty.
     */
    public interface Listener {
        void onMediaLoading(int playerIdx, MediaInfo media);
        void onMediaLoaded(int playerIdx, MediaInfo media, boolean successful);
        void onAnalysisFinished(int playerIdx);
    }

    /**
     * Hooks around a load task, split by thread; each default forwards to the chained delegate if
     * one was given, so a subclass that overrides a hook and calls super keeps the chain running.
     */
    public static class LoadingDelegate {
        LoadingDelegate chainedListener;
        public LoadingDelegate() {
        }
        public LoadingDelegate(LoadingDelegate _chainedListener) {
            chainedListener = _chainedListener;
        }
        public void onPreExecuteOnCallingThread() {
            if (chainedListener != null)
                chainedListener.onPreExecuteOnCallingThread();
        }
        public void onPreExecuteOnLoadingThread() {
            if (chainedListener != null)
                chainedListener.onPreExecuteOnLoadingThread();
        }
        public void onPostExecuteOnLoadingThread(boolean isTrackLoaded) {
            if (chainedListener != null)
                chainedListener.onPostExecuteOnLoadingThread(isTrackLoaded);
        }
        public void onPostExecuteOnUIThread(boolean isTrackLoaded) {
            if (chainedListener != null)
                chainedListener.onPostExecuteOnUIThread(isTrackLoaded);
        }
        public void onCancelledOnLoadingThread(boolean isTrackLoaded) {
            if (chainedListener != null)
                chainedListener.onCancelledOnLoadingThread(isTrackLoaded);
        }
        public void onCancelledOnUIThread(boolean isTrackLoaded) {
            if (chainedListener != null)
                chainedListener.onCancelledOnUIThread(isTrackLoaded);
        }
    }

    /**
     * When true, analysisDone moves each deck's auto-cue point to the analysed downbeat.
     */
    protected boolean setAutoCue = true;

    /**
     * One deck per player; the constructor fills both slots, and several methods below address
     * slots 0 and 1 directly.
     */
    protected DjMixDeck[] djMixDeck = new DjMixDeck[2];

    /**
     * A HashSet, so registering the same listener twice keeps one entry.
     */
    protected Set<Listener> listeners = new HashSet<Listener>();

    /**
     * Bound to the main looper, so runnables posted here run on the UI thread.
     */
    protected Handler uiThreadHandler = new Handler(Looper.getMainLooper());

    protected Context context;

    /**
     * Per-player state: the loaded media, a flag taking the three ds values, a waiting counter
     * read by isBusy, and a collection controller created for this player index.
     */
    public final class DjMixDeck {
        public static final int dsEmpty = 0;
        public static final int dsAnalysisInProgress = 1;
        public static final int dsAnalysisDone = 2;
        public int deckStateFlags;
        private MediaInfo media;
        /**
         * More than one waiting counts as busy for this deck in isBusy.
         */
        protected int numWaiting = 0;
        /**
         * Guards deckLoadedIds apart from the deck's own monitor, so the id hand-off does not wait
         * on the synchronized setMedia or getMedia.
         */
        private final Object trackIdLock = new Object();
        private String deckLoadedIds = "";

        private MvCollectionController collectionController;

        private int playerIdx;

        DjMixDeck(Context context, int _playerIdx) {
            playerIdx = _playerIdx;
            collectionController = MvCollectionController.create(playerIdx, context);
        }

        /**
         * Detaches this deck from the given session's player and releases the controller; once it
         * is null, analysisDone skips all saving through it.
         */
        public void exit(MixSession mixSession) {
            mixSession.player().unRegisterListener(playerIdx, this);
            if(collectionController != null) {
                collectionController.destroy();
                collectionController = null;
            }
        }

        /**
         * Resets the analysis state for new media. Both analyser registrations are removed first
         * so a pending callback for the previous media cannot reach this deck. Non-null media
         * starts as in progress and registers for the END event; if registration fails the deck is
         * marked done at once. Null media marks the deck empty.
         */
        public synchronized void setMedia(MediaInfo _media) {
            this.media = _media;

            if (collectionController != null)
                collectionController.setCurrentMediaInfo(media);

            MixSession.getInstance().analyser().unRegisterListener(this);
            MixSession.getInstance().analyser().unRegisterListener(playerIdx, this);
            if (this.media != null) {
                deckStateFlags = dsAnalysisInProgress;
                if (!MixSession.getInstance().analyser().registerListener(IMixAnalyser.ListenableParam.END, "analysisDone", DjMixDeck.this)) {
                    deckStateFlags = dsAnalysisDone;
                }

            } else {
                deckStateFlags = dsEmpty;
            }
        }

        public synchronized MediaInfo getMedia() {
            return media;
        }

        /**
         * Returns the last id stored by automaticSetIdLoaded and clears it under the lock, so each
         * id is handed out once; a second call returns an empty string until a new id is stored.
         */
        public String consumeIdLoaded() {
            synchronized (trackIdLock){
                String result = deckLoadedIds;
                deckLoadedIds = "";
                return result;
            }
        }

        public void automaticSetIdLoaded(String id, int deckID){
            synchronized (trackIdLock) {
                deckLoadedIds = id;
            }
        }

        /**
         * Persists the analyser's current BPM after beat grid editing.
         */
        public void endBeatGridEditListener(int deckID) {
            float bpm = MixSession.getInstance().analyser().getAnalysedBpm();
            collectionController.saveBpm(bpm);
        }

        /**
         * The argument is compared with the in-progress value 1: 1 or more runs the save-and-push
         * block, 1 or less notifies listeners. So 1, as passed by the outer analysisDone, does
         * both, 0 only notifies, and 2 only saves.
         */
        public void analysisDone(int playerIndex) {
            if (playerIndex >= dsAnalysisInProgress) {
                // Without a session it returns before any listener is notified.
                if (MixSession.getInstance() == null) return;
                // Unregistering here makes the analysis callback fire once per setMedia.
                MixSession.getInstance().analyser().unRegisterListener(this);
                MixSession.getInstance().analyser().unRegisterListener(playerIdx, this);
                float finalBeatGridBpm = MixSession.getInstance().analyser().getAnalysedBpm();
                double finalDownbeatMs = MixSession.getInstance().analyser().getAnalysedDownBeat();
                // The key is read from the DjMixSession instance's analyser, whatever the current
                // mode.
                String finalKey = MixSession.getDjMixInstance().analyser().getAnalysedKey();

                if(collectionController != null) {
                    // A zero BPM or an empty key counts as no result and is not saved, so the
                    // stored value stays.
                    if (finalBeatGridBpm != 0f)
                        collectionController.saveBpm(finalBeatGridBpm);
                    if (!TextUtils.isEmpty(finalKey))
                        collectionController.saveKey(finalKey);
                    // Cue points and loops load only while the flag is still in progress, before
                    // it is set to done below; a deck already marked done because registration
                    // failed skips this.
                    if (deckStateFlags == dsAnalysisInProgress)
                        collectionController.loadCueLoopsToDjMixEngine();
                }

                if (setAutoCue) {
                    MixSession.getInstance().player().setPlayerParameter(playerIdx, IMixPlayer.Parameters.AUTOCUE_POS_MS, finalDownbeatMs);
                }

                deckStateFlags = dsAnalysisDone;
                //use collectionController to know if transition are enabled
                if (collectionController != null && collectionController.wantTransitionAreas()) {
                    double[] transitionValues = MixSession.getInstance().analyser().getAnalysedTransitionAreas();

                    collectionController.saveTransitionAreas(transitionValues);

                    // Captured so the callback and the posted runnable can tell whether the deck
                    // has since been given other media.
                    final MediaInfo mediaToUpdate = media;
                    MediaQueue.getInstance().applyMixLengthAndTransitionNearMediaId(mediaToUpdate.Id, mediaToUpdate.mixInTransitionArea.mixLength, mediaToUpdate.mixOutTransitionArea.mixLength, mediaToUpdate.Bpm, new PlaylistManager.TransitionMixCallback() {
                        @Override
                        public void onTransitionComputed(int mediaIndex, int transitionIndex, int transitionBeat) {
                            // Applies only if the deck still holds this media and the transition
                            // belongs to it: the queue's current index on the current deck, or the
                            // next index on the next deck. For example, with current index 4 and
                            // deck 1 as the next deck, a callback for index 5 on deck 1 is
                            // applied.
                            if(mediaToUpdate.equals(media)
                                    && (
                                    mediaIndex == MediaQueue.currentMedia.getCurrentQueueIndex() && playerIdx == MediaQueue.currentMedia.getCurrentDeck()
                                            || mediaIndex == MediaQueue.currentMedia.getCurrentQueueIndex() + 1 && playerIdx == MediaQueue.currentMedia.getNextDeck()
                                             ) ) {

                                mediaToUpdate.transitionLength = transitionBeat;
                                mediaToUpdate.transitionId = transitionIndex;
                                Log.i("Transition", "Callback called for : " + playerIdx);

                                // Transition length is in beats and is converted to milliseconds
                                // with this media's BPM for this deck's mix-out.
                                double mixOutLength = BeatUtils.convertMixLengthBeatsIntoMs(mediaToUpdate.Bpm, mediaToUpdate.transitionLength);
                                MixSession.getInstance().player().setPlayerMixOutLength(playerIdx, mixOutLength, false);
                                // On the current deck, the same beat count also sets the next
                                // deck's mix-in, converted with the next media's own BPM, and the
                                // automix engine switches to the chosen transition.
                                if(playerIdx == MediaQueue.currentMedia.getCurrentDeck()) {
                                    MediaInfo nextMedia = MixSession.getInstance().mediaLoader().getMedia(MediaQueue.currentMedia.getNextDeck());
                                    if (nextMedia != null) {
                                        double mixInLength = BeatUtils.convertMixLengthBeatsIntoMs(nextMedia.Bpm, transitionBeat);
                                        MixSession.getInstance().player().setPlayerMixInLength(MediaQueue.currentMedia.getNextDeck(), mixInLength, false);
                                    }

                                    MixSession.getInstance().autoMixEngine().changeTransition(transitionIndex);
                                }
                            }

                        }
                    });
                    // The four mix points are pushed on the main thread; only the last setter
                    // passes true, the first three pass false.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Nothing is pushed once the deck no longer holds the analysed media.
                            if (!mediaToUpdate.equals(media)) return;
                            MixSession.getInstance().player().setPlayerMixInPos(playerIdx, media.mixInTransitionArea.mixPos, false);
                            MixSession.getInstance().player().setPlayerMixInLength(playerIdx, media.mixInTransitionArea.mixLength, false);
                            MixSession.getInstance().player().setPlayerMixOutPos(playerIdx, media.mixOutTransitionArea.mixPos, false);
                            MixSession.getInstance().player().setPlayerMixOutLength(playerIdx, media.mixOutTransitionArea.mixLength, true);
                        }
                    });
                }

            }
            // Listeners receive this deck's player index, not the argument.
            if (playerIndex <= dsAnalysisInProgress) {
                for (Listener listener : listeners) {
                    listener.onAnalysisFinished(playerIdx);
                }
            }
        }
    }


    /**
     * Each deck gets its slot index as player index and its own controller.
     */
    public MixMediaLoader(Context _context) {
        context = _context;
        for (int i = 0; i < djMixDeck.length; i++)
            djMixDeck[i] = new DjMixDeck(context, i);
    }

    /**
     * Implemented by subclasses, with the delegate's hooks run around the load.
     */
    public abstract void loadMedia(final MediaInfo _media, final int playerIndex, LoadingDelegate delegate, boolean shouldBeInLoop);

    /**
     * Does nothing here; sample loading needs an override.
     */
    public void loadSample(String filePath, int samplerDeckIdx, int slotIdx, boolean shouldCue, double performanceBpm,
                           LoadingDelegate loadingListener){}

    /**
     * Clearing the media first marks the deck empty and drops its analyser registrations, then the
     * player unloads; listeners get a successful load of null media.
     */
    public void unLoadMedia(int playerIndex, boolean shouldCue) {
        djMixDeck[playerIndex].setMedia(null);
        MixSession.getInstance().player().unloadTrack(playerIndex);
        for (Listener listener : listeners) {
            listener.onMediaLoaded(playerIndex, null, true);
        }
    }

    public void cancelTasksForSampler() {

    }

    public void cancelTasksForPlayer() {

    }

    public void exit(MixSession mixSession) {
        for (int i = 0; i < djMixDeck.length; i++)
            djMixDeck[i].exit(mixSession);
    }

    public final void registerListener(Listener listener) {
        registerListener(listener, true);
    }

    /**
     * With immediateLoadTest, the new listener is told at once what each deck holds, null for
     * empty decks, so it starts in sync; re-registering a known listener repeats these calls even
     * though the set keeps one entry.
     */
    public final void registerListener(Listener listener, boolean immediateLoadTest) {
        listeners.add(listener);
        if (immediateLoadTest) {
            listener.onMediaLoaded(0, getMedia(0), true);
            listener.onMediaLoaded(1, getMedia(1), true);
        }
    }

    public final void unRegisterListener(Listener listener) {
        listeners.remove(listener);
    }

    public final void setSetAutoCue(boolean setAutoCue) {
        this.setAutoCue = setAutoCue;
    }

    /**
     * A negative index gives null; the field is read without the deck's lock.
     */
    public final MediaInfo getMedia(int playerIndex) {
        return playerIndex < 0 ? null : djMixDeck[playerIndex].media;
    }

    public final boolean isEmpty(int playerIndex) {
        return djMixDeck[playerIndex].deckStateFlags == DjMixDeck.dsEmpty;
    }

    /**
     * True only when both decks are empty.
     */
    public final boolean isEmpty() {
        for (int i = 0; i < djMixDeck.length; i++)
            if (!isEmpty(i))
                return false;
        return true;
    }

    /**
     * Passes 1 so the deck both saves its results and notifies listeners.
     */
    public final void analysisDone(int playerIndex) {
        djMixDeck[playerIndex].analysisDone(1);
    }

    public final boolean isAnalysisDone(int playerIndex) {
        return djMixDeck[playerIndex].deckStateFlags == DjMixDeck.dsAnalysisDone;
    }

    public final boolean isAnalysisInProgress(int playerIndex) {
        return djMixDeck[playerIndex].deckStateFlags == DjMixDeck.dsAnalysisInProgress;
    }

    public final boolean isBusy(int playerIndex) {
        return djMixDeck[playerIndex].numWaiting > 1;
    }

    /**
     * Busy when the two counters sum to more than 2: 2+1 is busy, 1+1 and 2+0 are not.
     */
    public final boolean isBusy() {
        return djMixDeck[0].numWaiting + djMixDeck[1].numWaiting > 2;
    }

    public final boolean isRunningAnalysis() {
        for (int i = 0; i < djMixDeck.length; i++)
            if (isAnalysisInProgress(i))
                return true;
        return false;
    }

}
