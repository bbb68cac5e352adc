/*
 * Keeps the play history of a DJ session. A singleton built lazily by a static factory holds one
 * MediaInfoSessionWrapper per source: decks 0 and 1 in manual mode, and the media queue otherwise.
 * The wrappers report track starts and ends back to the manager. A new track is written with its
 * offset from the session start, and a fresh session is opened first when none exists or the
 * current one is older than LIMIT_SESSION_TIME. Each wrapper's isInserted flag stops a track from
 * being written twice and lets its ending update run only once. Storage, recording and uploads are
 * left to subclasses.
 */
package com.evlevan.common.db;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixMediaLoader;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.media.CurrentMedia;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;

import java.io.File;

public abstract class SessionManager implements MixSession.ModeListener {

    /**
     * Built on the first getInstance call that finds a factory; later calls return it and ignore
     * their context.
     */
    private static SessionManager sSessionManagerInstance;

    private static SessionManagerFactory sFactory;

    /**
     * Internal record for the ID of the currently active history session, or -1 for none.
     */
    protected long historySessionId = -1;

    // Long session duration limit = 1 day (86400000 ms)
    public static long LIMIT_SESSION_TIME = 86400000l;

    /**
     * elapsedRealtime at the last successful session start; track offsets are measured from it.
     */
    protected long creationTimeStamp = 0;

    /**
     * Slots 0 and 1 are the two deck wrappers, and slot 2 is the media queue wrapper, as
     * modeHasChanged wires them.
     */
    protected static int NUMBER_OF_MEDIA_LISTENERS = 3;

    protected MediaInfoSessionWrapper[] mediaInfoSessionWrappers =
            new MediaInfoSessionWrapper[NUMBER_OF_MEDIA_LISTENERS];

    protected Context mContext;

    public abstract void startRecordingSession();

    public abstract void finishRecordingSession(File record);

    public abstract MediaInfo getLastPlayedMediaInfo();

    public abstract void preparedUpload(DjMixRemoteMedia.RemoteServices remoteService, long sessionId, String fileTitle, String description, String postTo, String privacyType, String chosenLicense);

    public abstract void finishSession();

    protected abstract long retrieveHistoryIdWithRecordId(long recordId);

    protected abstract String processTrackList(long historySessionId);

    protected abstract void updateHistorySessionWithEndingMediaInfo(MediaInfo mediaInfo, boolean endOfSession);

    protected abstract boolean updateHistorySessionWithNewMediaInfo(MediaInfo mediaInfo, long tsInMs);

    protected abstract long startNewSessionInternal(boolean considerAsRecordedSession, String sessionName);

    protected SessionManager(Context applicationContext) {
        mContext = applicationContext;
    }

    public static void setFactory(SessionManagerFactory sessionManagerFactory) {
        sFactory = sessionManagerFactory;
    }

    @Override
    public void modeWillChange() {
        // Removes the same set of listeners that modeHasChanged registers for the mode
        // getCurrentMode reports.
        if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL) {
            MixSession.getInstance().player().unRegisterListener(0, mediaInfoSessionWrappers[0]);
            MixSession.getInstance().player().unRegisterListener(1, mediaInfoSessionWrappers[1]);
            MixSession.getInstance().mediaLoader().unRegisterListener(mediaInfoSessionWrappers[0]);
            MixSession.getInstance().mediaLoader().unRegisterListener(mediaInfoSessionWrappers[1]);
        } else {
            MediaQueue.currentMedia.unRegisterListener(mediaInfoSessionWrappers[2]);
        }
    }

    @Override
    public void modeHasChanged() {
        if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL) {
            // In manual mode both deck wrappers follow their deck's play state and all media
            // loader events; in any other mode only wrapper 2 follows the queue's current media.
            MixSession.getInstance().player().registerListener(0, IMixPlayer.ListenableParam.PLAYSTATE, "playStateListener", mediaInfoSessionWrappers[0]);
            MixSession.getInstance().player().registerListener(1, IMixPlayer.ListenableParam.PLAYSTATE, "playStateListener", mediaInfoSessionWrappers[1]);
            MixSession.getInstance().mediaLoader().registerListener(mediaInfoSessionWrappers[0]);
            MixSession.getInstance().mediaLoader().registerListener(mediaInfoSessionWrappers[1]);
        } else {
            MediaQueue.currentMedia.registerListener(mediaInfoSessionWrappers[2]);
        }
    }

    /**
     * Returns null while no factory is set. The wrappers are created only after the factory
     * returns, so a subclass constructor cannot use them, and registration as a mode listener
     * happens once, on first creation.
     */
    public static SessionManager getInstance(Context applicationContext) {
        if (sSessionManagerInstance != null) {
            return sSessionManagerInstance;
        }
        if (sFactory != null) {
            sSessionManagerInstance = sFactory.create(applicationContext.getApplicationContext());
        } else {
            return null;
        }
        // Inner-class instances bound to this manager, so their callbacks call its update methods.
        sSessionManagerInstance.mediaInfoSessionWrappers[0] = sSessionManagerInstance
                .new MediaInfoSessionWrapper(0);
        sSessionManagerInstance.mediaInfoSessionWrappers[1] = sSessionManagerInstance
                .new MediaInfoSessionWrapper(1);
        sSessionManagerInstance.mediaInfoSessionWrappers[2] = sSessionManagerInstance
                .new MediaInfoSessionWrapper(2);
        MixSession.registerModeListener(sSessionManagerInstance);
        return sSessionManagerInstance;
    }

    /**
     * Creates a new session in the storage where session details will be stored.
     */
    public boolean startNewSession(boolean considerAsRecordedSession) {
        return this.startNewSession(considerAsRecordedSession, null);
    }

    /**
     * Creates a new session in the storage where session details will be stored.
     */
    public boolean startNewSession(boolean considerAsRecordedSession, String sessionName) {
        // A negative id from the subclass means failure and leaves the previous session id and
        // timestamp unchanged.
        long id = startNewSessionInternal(considerAsRecordedSession, sessionName);

        if (id < 0) {
            return false;
        } else {
            historySessionId = id;
            creationTimeStamp = SystemClock.elapsedRealtime();
            return true;
        }
    }

    public void updateHistorySessionWithNewTrack(int mediaListenerType) {
        MediaInfo mi;
        // Writes the wrapper's media at most once per track: it returns early when the slot is
        // already inserted or holds no media.
        if (mediaListenerType >= NUMBER_OF_MEDIA_LISTENERS
                || mediaInfoSessionWrappers[mediaListenerType].isInserted)
            return;
        mi = mediaInfoSessionWrappers[mediaListenerType].media;
        if (mi == null)
            return;
        // The offset in ms from session start, taken again once a new session is started below.
        long ts = SystemClock.elapsedRealtime() - creationTimeStamp;
        // check for session
        if (historySessionId < 0 || ts > LIMIT_SESSION_TIME) {
            // Insert new session and then update creationTimeStamp and historySessionId.
            if (!startNewSession(false /* isRecordedMix */)) {
                // Couldn't create a session...
                Log.w("History", "Cannot create a new session");
                return;
            }
            // Recomputed after startNewSession resets creationTimeStamp, so the first track of a
            // new session gets an offset near 0. For example, after 25 hours the old offset of
            // 90000000 exceeds 86400000 and opens a new session.
            ts = SystemClock.elapsedRealtime() - creationTimeStamp;
        }
        boolean success = updateHistorySessionWithNewMediaInfo(mi, ts);

        if (success) {
            // Set only on success, so a failed write is tried again on the next callback for this
            // slot.
            mediaInfoSessionWrappers[mediaListenerType].isInserted = true;
        }
    }

    /**
     * updates the current recorded session db entries
     */
    public void updateHistorySessionWithEndingTrack(int mediaListenerType,
                                                    boolean isEndOfSession) {
        MediaInfo mi;
        // Only a slot marked inserted gets an ending update. The flag is cleared before the write,
        // so a repeated call does nothing.
        if (mediaListenerType < 0 || mediaListenerType >= NUMBER_OF_MEDIA_LISTENERS
                || !mediaInfoSessionWrappers[mediaListenerType].isInserted)
            return;
        mediaInfoSessionWrappers[mediaListenerType].isInserted = false;
        mi = mediaInfoSessionWrappers[mediaListenerType].media;
        if (mi != null) {
            updateHistorySessionWithEndingMediaInfo(mi, isEndOfSession);
        }
    }

    public long getSessionId() {
        return historySessionId;
    }

    public void fillExtraDetailsForSoundcloud(String tags, String privacy, boolean postTrackListAsComments) {
        MixSession.getInstance().remoteMedia().fillSoundCloudExtraUploadDetails(tags, privacy, postTrackListAsComments);
    }

    public void launchUpload(final DjMixRemoteMedia.RemoteServices remoteService) {
        // Runs the upload off the main thread; no result or error is passed back to the caller.
        AsyncTask<Void, Void, Void> uploadTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                MixSession.getInstance().remoteMedia().uploadTrack(remoteService);
                return null;
            }
        };
        uploadTask.execute();
    }

    public class MediaInfoSessionWrapper implements MixMediaLoader.Listener, CurrentMedia.Listener {

        /**
         * Set by the callbacks below and read by the manager's new-track and ending-track updates.
         */
        public MediaInfo media;

        public boolean isPlaying = false;

        /**
         * True from a successful history write of media until the ending update for that media.
         */
        public boolean isInserted = false;

        public int mediaListenerType;

        MediaInfoSessionWrapper(int listenerMediaType) {
            mediaListenerType = listenerMediaType;
        }

        // native player callback
        public void playStateListener(int playState) {
            // Any positive state counts as playing. Wrapper 0 reads deck 0's media and any other
            // wrapper reads deck 1's. A new-track write is tried whatever the state, and
            // isInserted prevents duplicates.
            isPlaying = playState > 0;
            media = MixSession
                    .getInstance()
                    .mediaLoader()
                    .getMedia(mediaListenerType != 0 ? 1 : 0);
            updateHistorySessionWithNewTrack(mediaListenerType);
        }

        // common for two deck systems and queued playlists

        @Override
        public void onCurrentMediaChanged(MediaInfo currentMedia, int playerDeck) {

            // The previous track's entry is closed before media is replaced, so the ending update
            // uses the old MediaInfo.
            updateHistorySessionWithEndingTrack(mediaListenerType, false);

            media = currentMedia;

            updateHistorySessionWithNewTrack(mediaListenerType);
        }

        // common for two deck systems and queued playlists

        @Override
        public void onCurrentMediaIsPreparing(MediaInfo currentMedia, int playerDeck) {

        }

        // common for two deck systems and queued playlists

        @Override
        public void onCurrentMediaPlayStateChanged(boolean isPlaying) {
            this.isPlaying = isPlaying;
        }

        @Override
        public void onCurrentMediaPositionChanged(double playedPositionInSeconds) {
        }

        // specific for two deck systems

        @Override
        public void onMediaLoading(int deck, MediaInfo media) {
        }

        // specific for two deck systems

        @Override
        public void onMediaLoaded(int deck, MediaInfo media, boolean loadSuccess) {
            // Both deck wrappers receive every loader event, so each ignores other decks and
            // failed loads.
            if (deck != mediaListenerType || !loadSuccess)
                return;
            updateHistorySessionWithEndingTrack(mediaListenerType, false);
            this.media = media;
            updateHistorySessionWithNewTrack(mediaListenerType);
        }

        @Override
        public void onAnalysisFinished(int deck) {
        }

    }

    /**
     * Called by getInstance with the application context.
     */
    public interface SessionManagerFactory {
        public SessionManager create(Context context);
    }

}
