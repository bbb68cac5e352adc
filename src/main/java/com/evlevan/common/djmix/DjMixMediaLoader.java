package com.evlevan.common.djmix;

import android.content.Context;
import android.os.AsyncTask;

import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.utils.DRMUtils;
import com.evlevan.common.utils.Utils;
import com.evlevan.mvlib.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Loads tracks into the native decks and samples into the sampler pads' player slots. The native
 * setPlayerTrack blocks until the file is opened, so each load runs on a background task; the
 * delegate hears of it on the calling, loading and UI threads, and the loader's listeners on the
 * UI thread.
 */
public class DjMixMediaLoader extends MixMediaLoader {

    // Sample loads that have not ended, so cancelTasksForSampler can cancel them.
    private final Set<LoadTask> samplerTasks = new HashSet<LoadTask>();

    /**
     * The super constructor is expected to set up djMixDeck and listeners, which every load relies
     * on.
     */
    public DjMixMediaLoader(Context context) {
        super(context);
    }

    /**
     * One load into a player slot. For a deck (deckIdx >= 0) the deck counts it as waiting until
     * it ends and the listeners are told; a sample load (deckIdx < 0) only tells the delegate.
     */
    private class LoadTask extends AsyncTask<Void, Void, Boolean> {
        private final int slotIdx;
        private final int deckIdx;
        private final String filePath;
        private final String trackId;
        private final MediaInfo media;
        private final LoadingDelegate delegate;

        LoadTask(int slotIdx, int deckIdx, String filePath, String trackId, MediaInfo media,
                 LoadingDelegate delegate) {
            this.slotIdx = slotIdx;
            this.deckIdx = deckIdx;
            this.filePath = filePath;
            this.trackId = trackId;
            this.media = media;
            this.delegate = delegate;
        }

        void start() {
            if (deckIdx < 0) {
                synchronized (samplerTasks) {
                    samplerTasks.add(this);
                }
            } else {
                // Counted on the calling thread before execute(), so loadMedia's same-media check
                // treats the deck as busy from here on. Listeners hear onMediaLoading before the
                // file is opened.
                djMixDeck[deckIdx].numWaiting++;
                for (Listener listener : listeners)
                    listener.onMediaLoading(deckIdx, media);
            }
            if (delegate != null)
                delegate.onPreExecuteOnCallingThread();
            // AsyncTask.execute must be called on the UI thread. On current platforms the default
            // executor runs these loads one after another.
            execute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (delegate != null)
                delegate.onPreExecuteOnLoadingThread();
            IMixPlayer player = DjMixSession.instance.player();
            // A load only counts when setPlayerTrack succeeds and the slot reports error code 0.
            boolean loaded = player.setPlayerTrack(slotIdx, filePath, trackId, 0, 0L)
                    && player.getLoadingErrorCode(slotIdx) == 0;
            if (delegate != null) {
                // cancel(false) does not stop a native load in progress, so a cancelled task may
                // still have loaded the file; the delegate gets that result.
                if (isCancelled())
                    delegate.onCancelledOnLoadingThread(loaded);
                else
                    delegate.onPostExecuteOnLoadingThread(loaded);
            }
            return loaded;
        }

        /**
         * Runs on the UI thread from onPostExecute or onCancelled, so once per task, and undoes
         * what start() did.
         */
        private void ended() {
            if (deckIdx < 0) {
                synchronized (samplerTasks) {
                    samplerTasks.remove(this);
                }
            } else {
                djMixDeck[deckIdx].numWaiting--;
            }
        }

        @Override
        protected void onPostExecute(Boolean loaded) {
            ended();
            if (deckIdx >= 0)
                loadEnded(deckIdx, media, loaded);
            if (delegate != null)
                delegate.onPostExecuteOnUIThread(loaded);
        }

        @Override
        protected void onCancelled(Boolean loaded) {
            // Listeners are not told here. Only sample loads are cancelled by this class, and they
            // have no listener calls.
            ended();
            if (delegate != null)
                delegate.onCancelledOnUIThread(loaded != null && loaded);
        }
    }

    /** A failed load leaves the deck empty; the listeners are told either way. */
    private void loadEnded(int deckIdx, MediaInfo media, boolean loaded) {
        // Only a failed load clears the deck. A successful one keeps the media set before the
        // load.
        if (!loaded)
            djMixDeck[deckIdx].setMedia(null);
        for (Listener listener : listeners)
            listener.onMediaLoaded(deckIdx, media, loaded);
    }

    /**
     * A null media empties the deck and reports a load that did not happen. The media already on
     * the deck is not loaded again: it only goes back to its start when resetPositionIfAlreadyLoaded
     * is set. A file whose DRM rights are not valid is refused with a toast, as a failed load.
     */
    @Override
    public void loadMedia(final MediaInfo media, final int playerIndex, LoadingDelegate delegate,
                          boolean resetPositionIfAlreadyLoaded) {
        if (media == null) {
            unLoadMedia(playerIndex, false);
            if (delegate != null)
                delegate.onPostExecuteOnUIThread(false);
            return;
        }
        if (!DRMUtils.isRightValid(context, media.filePath)) {
            Utils.showToast(context, R.string.invalid_drm_file);
            // Clears the deck and reports a failed load to the listeners, without an
            // onMediaLoading before it.
            loadEnded(playerIndex, media, false);
            if (delegate != null)
                delegate.onPostExecuteOnUIThread(false);
            return;
        }
        // While a load is still waiting on this deck, the same media is loaded again rather than
        // treated as already there. In that case the delegate gets no loading-thread calls.
        if (media.equals(getMedia(playerIndex)) && djMixDeck[playerIndex].numWaiting == 0) {
            if (resetPositionIfAlreadyLoaded)
                DjMixSession.instance.player().setPlayerParameter(playerIndex, IMixPlayer.Parameters.SEEK_TO, 0);
            if (delegate != null) {
                delegate.onPreExecuteOnCallingThread();
                delegate.onPostExecuteOnUIThread(true);
            }
            return;
        }
        // The deck takes the media before the load starts, so it is registered for the end of the
        // analysis that the native side runs on the new track.
        djMixDeck[playerIndex].setMedia(media);
        // For a deck the slot index and the deck index are the same number.
        new LoadTask(playerIndex, playerIndex, media.filePath, media.mvUniqueId, media, delegate).start();
    }

    @Override
    public void loadSample(String filePath, int samplerDeckIdx, int slotIdx, boolean shouldCue, double performanceBpm,
                           LoadingDelegate loadingListener) {
        // Deck index -1 marks a sample load: no deck count, no listeners, and no media or track
        // id.
        new LoadTask(DjMixSamplesManager.getSampleIndex(samplerDeckIdx, slotIdx), -1, filePath, "",
                null, loadingListener).start();
    }

    @Override
    public void cancelTasksForSampler() {
        synchronized (samplerTasks) {
            // cancel(false) lets a running native load finish. The task leaves samplerTasks when
            // its onCancelled runs on the UI thread.
            for (LoadTask task : samplerTasks)
                task.cancel(false);
        }
    }
}
