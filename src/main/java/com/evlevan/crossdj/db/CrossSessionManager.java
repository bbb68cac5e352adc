/*
 * Keeps a DJ play history in content-provider tables: each session is a History row, and each
 * track played in it is a HistoryTracks row with a start time and an end time. Track inserts,
 * track endings and session cleanup all go through one AsyncQueryHandler, whose query callback
 * issues the follow-up update or delete. Session creation, track-list building and history lookups
 * run synchronously on the content resolver. Finishing a recording ends the open tracks and builds
 * a text track list, then scans the recorded file, inserts it into MyMixes and links the new
 * record id back to the session row; uploads read that link to collect the session's tracks.
 */
package com.evlevan.crossdj.db;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.evlevan.common.db.SessionManager;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.adapters.HistorySongsAdapter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class CrossSessionManager extends SessionManager {

    /**
     * Tokens tell the shared worker's operations apart; only the two query tokens are handled in
     * onQueryComplete, and the others just tag inserts, updates and deletes whose completion is
     * not acted on.
     */
    private static final int INSERT_NEW_MEDIA_INFO = 0;
    private static final int QUERY_END_MEDIA_INFO = 1;
    private static final int DELETE_MEDIA_INFO = 2;
    private static final int UPDATE_MEDIA_INFO = 3;
    private static final int QUERY_NUM_TRACKS_IN_SESSION = 4;
    private static final int DELETE_SESSION = 5;

    /**
     * Milliseconds. A track ended during session finishing after less than this is deleted rather
     * than closed: start 5000 and end 12000 give 7000, so it is deleted; outside finishing,
     * end_time is simply set to 12000.
     */
    private static final long MIN_TRACK_PLAY_DURATION = 10000L;

    /**
     * One worker serves every asynchronous history write. Being a Handler, it delivers its
     * callbacks on the Looper of the thread that ran the constructor, so that thread must have
     * one.
     */
    private final AsyncQueryHandler mHistoryAsyncWorker;

    protected CrossSessionManager(Context context) {
        super(context);

        mHistoryAsyncWorker = new AsyncQueryHandler(context.getContentResolver()) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor c) {
                if (token == QUERY_END_MEDIA_INFO) {
                    // The cookie is the container built when the track ended; the cursor columns
                    // are start_time (0) and end_time (1), in the order of that query's
                    // projection.
                    EndMediaInfoContainer endMedia = (EndMediaInfoContainer) cookie;
                    if (c != null) {
                        // Only the row still open (end_time -1) for this media is ended; if there
                        // is none, nothing is updated or deleted.
                        boolean hasOpenRow = c.moveToFirst();
                        // A track played twice in one session has two rows with the same ref_id;
                        // the first, already closed with end_time 12000, is skipped, and only the
                        // row still at -1 is ended.
                        while (hasOpenRow && c.getLong(1) != -1) {
                            hasOpenRow = c.moveToNext();
                        }
                        if (hasOpenRow) {
                            long startTime = c.getLong(0);
                            if (endMedia.endTime - startTime < MIN_TRACK_PLAY_DURATION && endMedia.isFinishingSession) {
                                //track played too briefly while the session is finishing => can delete
                                mHistoryAsyncWorker.startDelete(DELETE_MEDIA_INFO, null, endMedia.historyTracksUri, "ref_id = ? AND start_time = ?", new String[]{String.valueOf(endMedia.mediaMvUniqueId), String.valueOf(startTime)});
                            } else {
                                ContentValues historyTracksContent = new ContentValues();
                                historyTracksContent.put("end_time", endMedia.endTime);
                                mHistoryAsyncWorker.startUpdate(UPDATE_MEDIA_INFO, null, endMedia.historyTracksUri, historyTracksContent, "ref_id = ? AND start_time = ?", new String[]{String.valueOf(endMedia.mediaMvUniqueId), String.valueOf(startTime)});
                            }
                        }
                        c.close();
                    }
                } else if (token == QUERY_NUM_TRACKS_IN_SESSION) {
                    if (c != null) {
                        // The cookie is the session id handed over by finishSession. A count of
                        // zero means every track row was removed as a short play or none were
                        // recorded, so the History row itself is deleted.
                        if (c.getCount() <= 0) //no tracks left in the session => can delete it
                        {
                            String historyIdStr = String.valueOf(cookie);
                            mHistoryAsyncWorker.startDelete(DELETE_SESSION, null, CrossMediaStore.History.CONTENT_URI, "_id = ?", new String[]{historyIdStr});
                        }
                        c.close();
                    }
                }
            }
        };

    }

    @Override
    protected boolean updateHistorySessionWithNewMediaInfo(MediaInfo currentMedia, long timeStamp) {
        // The source type yields both the provider table URI and the ref_table name; source types
        // other than 0, 1 and 3 queue no insert, yet the method still reports success.
        Uri currentTableUri = CrossMediaStore.getUriFromSourceType(currentMedia.sourceType);

        Uri historyTracksUri = CrossMediaStore.HistoryTracks.getContentUri(this.historySessionId, currentTableUri.toString());

        String tableName = null;
        switch (currentMedia.sourceType) {
            case 0:
                tableName = "collection";
                break;
            case 1:
                tableName = "myMixes";
                break;
            case 3:
                tableName = "collectionCloud";
                break;
        }

        if (tableName != null) {
            ContentValues historyTracksContent = new ContentValues();
            historyTracksContent.put("ref_id", currentMedia.Id);
            historyTracksContent.put("ref_table", tableName);
            historyTracksContent.put("start_time", timeStamp);
            // -1 marks the row as still playing; it is the marker the end query looks for.
            historyTracksContent.put("end_time", -1);
            mHistoryAsyncWorker.startInsert(INSERT_NEW_MEDIA_INFO, null, historyTracksUri, historyTracksContent);
        }

        return true;
    }

    @Override
    protected void updateHistorySessionWithEndingMediaInfo(MediaInfo currentMedia, boolean isFinishingSession) {
        EndMediaInfoContainer endMediaContainer = new EndMediaInfoContainer();
        long timeStamp = 0;
        Uri currentTableUri = CrossMediaStore.getUriFromSourceType(currentMedia.sourceType);

        // The end time counts milliseconds since this manager's creation on the elapsedRealtime
        // clock, so wall-clock changes do not affect it. The start timestamp given to the insert
        // needs the same base for the 10-second comparison to be meaningful.
        timeStamp = SystemClock.elapsedRealtime() - this.creationTimeStamp;

        endMediaContainer.endTime = timeStamp;

        endMediaContainer.historyTracksUri = CrossMediaStore.HistoryTracks.getContentUri(this.historySessionId, currentTableUri.toString());
        endMediaContainer.isFinishingSession = isFinishingSession;
        // ref_id holds media.Id (the row the history joins on), so the row is matched by that.
        endMediaContainer.mediaMvUniqueId = String.valueOf(currentMedia.Id);
        mHistoryAsyncWorker.startQuery(QUERY_END_MEDIA_INFO, endMediaContainer ,
                endMediaContainer.historyTracksUri,
                new String[]{"start_time", "end_time"},
                // Exactly "ref_id=?": only that text (or "history_id=?") takes the provider's plain
                // historyTracks query; any other selection gets the UNION, which ignores it.
                "ref_id=?",
                new String[]{String.valueOf(endMediaContainer.mediaMvUniqueId)}, null);
    }

    @Override
    protected long startNewSessionInternal(boolean isRecordingSession, String sessionName) {

        // Stays -1 if the insert returns null or the last path segment is not a number.
        long locHistorySessionId = -1;
        ContentResolver resolver = this.mContext.getContentResolver();

        ContentValues historyContents = new ContentValues();
        Date currentDate = new Date();
        historyContents.put("creation_time", currentDate.getTime());

        if (sessionName == null) {
            // An unnamed session gets a name of the form "DJ Session ( year/month/day -
            // hours:minutes:seconds )".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd - hh:mm:ss", Locale.US);
            String trackNameBase = sdf.format(currentDate);
            historyContents.put("name", "DJ Session ( " + trackNameBase + " )");
        } else {
            historyContents.put("name", sessionName);
        }

        Uri insertedUri = resolver.insert(CrossMediaStore.History.CONTENT_URI, historyContents);
        if (insertedUri != null) {
            try {
                locHistorySessionId = Long.parseLong(insertedUri.getLastPathSegment());
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        }

        return locHistorySessionId;
    }

    @Override
    public void startRecordingSession() {
        // Any current session is ended first, closing its tracks. Each deck still playing then
        // gets a fresh row, so the new recording session starts with those tracks.
        finishSession();
        if (startNewSession(true)) {
            for (int i = 0; i < NUMBER_OF_MEDIA_LISTENERS; i++) {
                if (mediaInfoSessionWrappers[i].isPlaying)
                    this.updateHistorySessionWithNewTrack(i);
            }
        }
    }

    /*
    Inserting a link between the recorded file and the new session inside the DB
      and Update the myMixes with track list info.
       */
    @Override
    public void finishRecordingSession(File fileToInsert) {
        // Captured before finishSession, which resets historySessionId to -1.
        final long recordingSessionId = this.historySessionId;
        this.finishSession();

        String trackList = null;

        // A negative id means no session was active, so no track list is built and the mix gets no
        // comments value.
        if (recordingSessionId >= 0) {
            trackList = processTrackList(recordingSessionId);
        }

        final String finalTracklist = trackList;

        MediaScannerConnection.scanFile(mContext, new String[]{fileToInsert.getPath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {

                if (uri != null) {
                    Cursor c = mContext.getContentResolver().query(uri, new String[]{"title", "duration"}, null, null, null);
                    if (c != null) {
                        // An empty scan result inserts nothing and links nothing.
                        if (!c.moveToFirst()) {
                            c.close();
                        } else {
                            final String titleOfMix = c.getString(0);
                            final String durationMs = c.getString(1);
                            c.close();


                            //Insert media info into MyMix
                            final ContentValues newValues = new ContentValues();
                            newValues.put("title", titleOfMix);
                            newValues.put("duration", durationMs);
                            newValues.put("_data", fileToInsert.getPath());

                            if (finalTracklist != null)
                                newValues.put("comments", finalTracklist);

                            // The MyMixes insert and the session link are posted to the main
                            // thread rather than run inside the scan callback.
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    long recordId = -1;
                                    final ContentResolver contentResolver = mContext.getContentResolver();
                                    Uri uriMix = contentResolver.insert(CrossMediaStore.MyMixes.CONTENT_URI, newValues);

                                    // A returned URI equal to the base MyMixes URI, or a last
                                    // segment that is not all digits, leaves recordId at -1, so
                                    // the session is not linked.
                                    if (!CrossMediaStore.MyMixes.CONTENT_URI.equals(uriMix) && uriMix != null) {
                                        String lastSegment = uriMix.getLastPathSegment();
                                        if (lastSegment.matches("\\d*")) {
                                            recordId = Long.parseLong(lastSegment);
                                        }
                                    }

                                    if (recordId >= 0) //insertion of record was successful
                                    {
                                        //Link the record ID to the session
                                        ContentValues recordIdContent = new ContentValues();
                                        recordIdContent.put("record_id", recordId);
                                        // Stores the new mix id on the History row;
                                        // retrieveHistoryIdWithRecordId later finds the session
                                        // through this column.
                                        contentResolver.update(CrossMediaStore.History.CONTENT_URI, recordIdContent, "_id =?", new String[]{String.valueOf(recordingSessionId)});
                                    }
                                }
                            };
                            mainHandler.post(myRunnable);


                        }
                    }
                }
            }
        });
    }

    @Override
    public MediaInfo getLastPlayedMediaInfo() {
        // Always returns null.
        return null;
    }

    @Override
    public void preparedUpload(DjMixRemoteMedia.RemoteServices uploadType, long mixId, String title, String description, String mixPath, String artwork, String tags) {
        // The upload details are created even when no history is linked; in that case the upload
        // simply carries no track entries.
        MixSession.getInstance().remoteMedia().createUploadDetails(uploadType, mixPath, title, description, artwork, tags);

        //Fetch all the track inside the session
        long historyId = retrieveHistoryIdWithRecordId(mixId);

        if (historyId < 0) {
            //No linked history, so no track list can be added
            Log.w("Upload Mix", "Cannot retrieve linked history");
        } else {
            ContentResolver resolver = mContext.getContentResolver();
            Uri historyTrackUri = CrossMediaStore.HistoryTracks.getContentUri(historyId);
            // Without a selection, the query returns every track of the session; the column
            // indices come from HistorySongsAdapter, so the provider's column order must match
            // those constants.
            Cursor c = resolver.query(historyTrackUri, null, null, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    String trackTitle = c.getString(HistorySongsAdapter.TITLE_COL_INDEX);
                    String trackArtist = c.getString(HistorySongsAdapter.ARTIST_COL_INDEX);
                    long trackStartInMs = c.getLong(HistorySongsAdapter.START_TIME_COL_INDEX);

                    MixSession.getInstance().remoteMedia().addTrackEntry(trackTitle, trackArtist, trackStartInMs);
                }
                c.close();
            }

        }
    }

    @Override
    protected long retrieveHistoryIdWithRecordId(long mixId) {
        long historyId = -1;
        ContentResolver resolver = mContext.getContentResolver();
        // If several sessions share a record_id, the first row returned wins; with no match the
        // result stays -1.
        Cursor c = resolver.query(CrossMediaStore.History.CONTENT_URI, new String[]{"_id"}, "record_id =?", new String[]{String.valueOf(mixId)}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                historyId = c.getLong(0);
            }
            c.close();
        }
        return historyId;
    }

    @Override
    protected String processTrackList(long recordingSessionId) {
        String trackList = null;
        Uri recordingSessionUri = CrossMediaStore.HistoryTracks.getContentUri(recordingSessionId);
        Cursor c = mContext.getContentResolver().query(recordingSessionUri, null, null, null, null);
        if (c != null) {
            // Two tracks give "Tracklist:\n\n1. TitleA - ArtistA\n2. TitleB - ArtistB\n" followed
            // by the footer line. An empty cursor still produces the header and the footer; null
            // is returned only when the query yields no cursor.
            StringBuilder trackListBuilder = new StringBuilder("Tracklist:\n\n");
            int trackIndex = 1;
            while (c.moveToNext()) {
                trackListBuilder.append(String.valueOf(trackIndex)).append(". ")
                        .append(c.getString(HistorySongsAdapter.TITLE_COL_INDEX)).append(" - ")
                        .append(c.getString(HistorySongsAdapter.ARTIST_COL_INDEX)).append("\n");
                trackIndex++;
            }
            c.close();
            trackListBuilder.append("\nPerformed with evlevan Cross DJ for Android");

            trackList = trackListBuilder.toString();
        }
        return trackList;
    }

    @Override
    public void finishSession() {
        // Does nothing when no session is active, so a second call is harmless.
        if (this.historySessionId >= 0) {
            for (int i = 0; i < NUMBER_OF_MEDIA_LISTENERS; i++) {
                // Passing true lets plays shorter than the minimum be deleted instead of closed.
                this.updateHistorySessionWithEndingTrack(i, true);
            }

            Uri historyUri = CrossMediaStore.HistoryTracks.getContentUri(this.historySessionId);
            // The session id goes in as the cookie because the field is reset below, before this
            // query completes.
            mHistoryAsyncWorker.startQuery(QUERY_NUM_TRACKS_IN_SESSION, this.historySessionId , historyUri, new String[]{"_id"}, null, null, null);

            this.historySessionId = -1;
        }
    }

    /**
     * Holds what the end-of-track query callback needs, since that callback runs after the calling
     * method has returned.
     */
    private static final class EndMediaInfoContainer {
        public long endTime;
        public String mediaMvUniqueId;
        public Uri historyTracksUri;
        public boolean isFinishingSession;
    }

    /**
     * The constructor is protected, so the base SessionManager obtains this subclass through this
     * factory.
     */
    public static class CrossSessionManagerFactory implements SessionManager.SessionManagerFactory {

        @Override
        public SessionManager create(Context context) {
            return new CrossSessionManager(context);
        }
    }

}
