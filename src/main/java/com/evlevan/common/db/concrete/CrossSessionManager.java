/*
 * Records DJ session play history through a content resolver and links recorded mixes to that
 * history. startNewSessionInternal inserts a session row, and its id is held in the inherited
 * historySessionId. Each track that starts gets a history-track row with end -1; when the track
 * stops, that row is either dropped (for a short play) or given its end time. finishSession closes
 * every listener's track, removes a session with no track rows and resets the id to -1.
 * finishRecordingSession turns the session's tracks into a text tracklist, scans the recorded
 * file, stores it as a mix row and writes that row's id back onto the session, which
 * preparedUpload later uses to gather track entries.
 */
package com.evlevan.common.db.concrete;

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

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CrossSessionManager extends SessionManager {

    public interface FakeMyMixColumns {
        String TITLE = null, DESC = null, DURATION = null, DATA = null;
    }

    /**
     * Column names and cursor indexes shared by the history queries; the *_COL ints are positions
     * read from cursors queried with a null projection.
     */
    public interface FakeColumns{
        int ARTIST_COL = 0,START_TIME_COL = 0, TITLE_COL = 0;
        String START_TIME = "start", END_TIME = " end ", HISTORY_ID = null,
                _ID = null, CREATION_TIME = "creation", REF_ID = "ref_id", NAME = "name",HISTORY_FAKE_RECORD_ID = "record_id";
    }
    /**
     * Supplies the content URIs: historyUri for session rows, myMixUri for recorded mixes, and
     * per-session track URIs from getContentUriHistoryTracks.
     */
    public static class FakeCrossStore {
        public static Uri historyUri, myMixUri;
        public static Uri getContentUriHistoryTracks(long historySessionId) {
            return Uri.parse("Uri");
        }

        public static Uri getContentUriHistoryTracks(long historySessionId, Uri currentTableUri) {
            return Uri.parse("Uri");
        }
    }

    /**
     * Maps a media source type to the table URI passed to getContentUriHistoryTracks. Only 0, 1
     * and 2 have a URI; any other value throws IllegalArgumentException, so both history-update
     * methods fail before touching the resolver.
     */
    Uri getUriFromSourceType(int sourceType) {
        Uri hostUri;
        switch (sourceType) {
            case 0:
                hostUri = Uri.parse("Local");
                break;
            case 1:
                hostUri = Uri.parse("MyMix");
                break;
            case 2:
                hostUri = Uri.parse("Remote");
                break;
            default:
                throw new IllegalArgumentException("Cannot retrieve the correct uri");
        }
        return hostUri;
    }

    public static class CrossSessionManagerFactory implements SessionManagerFactory {
        @Override
        public SessionManager create(Context context) {
            return new CrossSessionManager(context);
        }
    }

    protected CrossSessionManager(Context context) {
        super(context);
    }

    /**
     * Adds a history-track row for a track that just started, keyed by the media's mvUniqueId,
     * with end -1 until updateHistorySessionWithEndingMediaInfo updates or deletes the row. The
     * result is true whenever insert returns something other than the track URI itself, a null
     * result included.
     */
    @Override
    protected final boolean updateHistorySessionWithNewMediaInfo(MediaInfo currentMedia, long startTime) {
        Uri currentTableUri = getUriFromSourceType(currentMedia.sourceType);
        Uri historyTracksUri = FakeCrossStore.getContentUriHistoryTracks(historySessionId, currentTableUri);

        ContentValues historyTracksContent = new ContentValues();
        historyTracksContent.put(FakeColumns.REF_ID, currentMedia.mvUniqueId);
        historyTracksContent.put(FakeColumns.START_TIME, startTime);
        historyTracksContent.put(FakeColumns.END_TIME, -1);

        Uri returnUri = mContext.getContentResolver().insert(historyTracksUri, historyTracksContent);
        return !historyTracksUri.equals(returnUri);
    }

    /**
     * Closes the history row of a stopped track. Only the first matching row's start time is read,
     * but the delete or update applies to every row with that ref id; with no cursor or no match
     * nothing changes.
     */
    @Override
    protected final void updateHistorySessionWithEndingMediaInfo(MediaInfo currentMedia, boolean isFinishingSession) {
        Uri currentTableUri = getUriFromSourceType(currentMedia.sourceType);
        Uri historyTracksUri = FakeCrossStore.getContentUriHistoryTracks(historySessionId, currentTableUri);
        long endTime;
        Cursor c = mContext.getContentResolver().query(historyTracksUri, new String[]{FakeColumns.START_TIME}, FakeColumns.REF_ID+"=?",
                new String[]{String.valueOf(currentMedia.mvUniqueId)}, null);
        if(c != null) {
            if(c.moveToFirst()) {
                long startTime = c.getLong(0);
                // Milliseconds since creationTimeStamp on the elapsed-realtime clock. A play under
                // 10 seconds is dropped unless the session is finishing: start 5000 and end 12000
                // give 7000, so mid-session the row is deleted, but with isFinishingSession it is
                // kept with end 12000.
                endTime = SystemClock.elapsedRealtime() - creationTimeStamp;

                //the track is not over, just delete the track ( not update it)
                if (endTime - startTime < 10000 && !isFinishingSession) {
                    mContext.getContentResolver().delete(historyTracksUri, FakeColumns.REF_ID+"=?",
                            new String[] { String.valueOf(currentMedia.mvUniqueId) });
                } else {
                    //else save the end of the track.
                    ContentValues historyTracksContent = new ContentValues();
                    Calendar cal = Calendar.getInstance();
                    // The saved end time is the same elapsed time since session creation that the
                    // short-track test above uses.
                    historyTracksContent.put(FakeColumns.END_TIME, endTime);
                    mContext.getContentResolver().update(historyTracksUri, historyTracksContent, FakeColumns.REF_ID +"=?",
                            new String[] { String.valueOf(currentMedia.mvUniqueId) });
                }
            }
            c.close();
        }
    }

    @Override
    public MediaInfo getLastPlayedMediaInfo() {
        return null;
    }

    /**
     * Inserts a session row holding the wall-clock creation time in milliseconds and either the
     * given name or a default built from the date. The id comes from the last segment of the
     * returned URI, so a segment "42" yields 42; a null URI or a non-numeric segment leaves -1.
     */
    @Override
    protected long startNewSessionInternal(boolean isRecordingSession, String name) {
        long historySessionId = -1;
        ContentResolver resolver = mContext.getContentResolver();
        ContentValues historyContents = new ContentValues();
        Date currentDate = new Date();
        historyContents.put(FakeColumns.CREATION_TIME, currentDate.getTime());
        if (name == null) {
            // hh is the 12-hour field; Locale.US keeps the formatting independent of the device
            // locale.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd - hh:mm:ss", Locale.US);
            String trackNameBase = sdf.format(currentDate);
            historyContents.put(FakeColumns.NAME, "DJ Session ( " + trackNameBase + " )");
        } else {
            historyContents.put(FakeColumns.NAME, name);
        }
        Uri insertedUri = resolver.insert(FakeCrossStore.historyUri, historyContents);
        if(insertedUri!=null){
            try {
                historySessionId = Long.parseLong(insertedUri.getLastPathSegment());
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        }
        return historySessionId;
    }

    /**
     * Ends any current session before starting a recording one, then adds a track row for each
     * listener that is still playing, so music already running when recording begins appears in
     * the new session. Nothing is added if startNewSession reports failure.
     */
    @Override
    public void startRecordingSession() {
        finishSession();
        if (startNewSession(true)) {
            for (int i = 0; i < NUMBER_OF_MEDIA_LISTENERS; i++) {
                if (mediaInfoSessionWrappers[i].isPlaying) {
                    updateHistorySessionWithNewTrack(i);
                }
            }
        }
    }

    @Override
    public void finishRecordingSession(final File fileToInsert) {
        // Read before finishSession, which resets historySessionId to -1; this copy drives both
        // the tracklist and the later link from the saved mix back to the session.
        final long recordingSessionId = historySessionId;
        finishSession();

        //recordingSession exits we can process the track list.
        String trackList = null;
        // A negative id means no session was active, so the mix is stored without a description.
        if (recordingSessionId >= 0) {
            trackList = processTrackList(recordingSessionId);
        }

        final String finalTracklist = trackList;
        // Only the recorded file is scanned; a null uri in the callback ends it without storing
        // anything.
        MediaScannerConnection.scanFile(mContext, new String[]{fileToInsert.getPath()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        if (uri == null){
                            return;
                        }
                        // Title and duration are read as strings from the media-store row the scan
                        // produced; an empty cursor also stops here.
                        Cursor c = mContext.getContentResolver().query(uri,
                                new String[]{"title", "duration"}, null, null, null);
                        if(c!=null){
                            if(!c.moveToFirst()) {
                                c.close();
                                return;
                            }
                            String titleOfMix = c.getString(0);
                            String durationOfMix = c.getString(1);
                            c.close();

                            ContentValues newValues = new ContentValues();
                            newValues.put(FakeMyMixColumns.TITLE, titleOfMix);
                            newValues.put(FakeMyMixColumns.DURATION, durationOfMix);
                            newValues.put(FakeMyMixColumns.DATA, fileToInsert.getPath());
                            if (finalTracklist != null) {
                                newValues.put(FakeMyMixColumns.DESC, finalTracklist);
                            }


                            // The insert and the history update are posted to the main looper, so
                            // they run on the main thread rather than on the thread that delivers
                            // the scan result.
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {

                                    ContentResolver contentResolver = mContext.getContentResolver();
                                    Uri uriMix = contentResolver.insert(FakeCrossStore.myMixUri, newValues);

                                    // recordId stays -1 when insert returns null, returns myMixUri
                                    // itself, or gives a last segment that is not digits; the
                                    // session is then left unlinked.
                                    long recordId = -1l;
                                    if (!FakeCrossStore.myMixUri.equals(uriMix)) {
                                        if(uriMix!=null){
                                            String lastSegment = uriMix.getLastPathSegment();
                                            if(lastSegment.matches("\\d*")){
                                                recordId = Long.parseLong(lastSegment);
                                            }
                                        }
                                    }
                                    if (recordId >= 0) {
                                        // Stores the mix row id on the session row so
                                        // retrieveHistoryIdWithRecordId can find the session from
                                        // the mix id.
                                        ContentValues recordIdContent = new ContentValues();
                                        recordIdContent.put(FakeColumns.HISTORY_FAKE_RECORD_ID, recordId);
                                        contentResolver.update(FakeCrossStore.historyUri, recordIdContent,
                                                FakeColumns.HISTORY_ID + " =?", new String[]{String.valueOf(recordingSessionId)});
                                    }
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Creates the upload details first, then adds each track of the session linked to mixId as a
     * title, artist and start-time entry, in cursor order. If no session is linked, only a warning
     * is logged and no track entries are added.
     */
    @Override
    public void preparedUpload(DjMixRemoteMedia.RemoteServices service, long mixId, String title, String description, String mixPath, String artwork, String tags) {
        MixSession.getInstance().remoteMedia().createUploadDetails(service, mixPath, title, description, artwork, tags);
        long historyId = retrieveHistoryIdWithRecordId(mixId);
        if (historyId < 0) {
            Log.w("Upload Mix", "Cannot retrieve linked history");
        } else {
            ContentResolver resolver = mContext.getContentResolver();
            Uri historyTrackUri = FakeCrossStore.getContentUriHistoryTracks(historyId);
            Cursor historyTracksCursor = resolver.query(historyTrackUri, null, null, null, null);
            if(historyTracksCursor!=null) {
                while (historyTracksCursor.moveToNext()) {
                    String trackTitle = historyTracksCursor.getString(FakeColumns.TITLE_COL);
                    String trackArtist = historyTracksCursor.getString(FakeColumns.ARTIST_COL);
                    long trackStartInMs = historyTracksCursor.getLong(FakeColumns.START_TIME_COL);
                    MixSession.getInstance().remoteMedia().addTrackEntry(trackTitle, trackArtist, trackStartInMs);
                }
                historyTracksCursor.close();
            }
        }

    }

    /**
     * Finds the session whose record id equals mixId; returns the first match's id, or -1 when
     * nothing matches or the query returns no cursor.
     */
    @Override
    protected long retrieveHistoryIdWithRecordId(long mixId) {
        long historyId = -1;
        ContentResolver resolver = mContext.getContentResolver();
        Cursor historyCursor = resolver.query(FakeCrossStore.historyUri, new String[]{FakeColumns.HISTORY_ID},
                FakeColumns.HISTORY_FAKE_RECORD_ID + " =?", new String[]{String.valueOf(mixId)}, null);
        if(historyCursor!=null){
            if(historyCursor.moveToFirst()) {
                historyId = historyCursor.getLong(0);
            }
            historyCursor.close();
        }
        return historyId;
    }

    /**
     * Builds the mix description: a "Tracklist:" heading, one numbered "artist - title" line per
     * track row, then a closing credit line. Two rows give "1. A - X" and "2. B - Y"; no rows
     * still yields the heading and credit, and only a null cursor yields null.
     */
    @Override
    protected String processTrackList(long recordingSessionId) {
        String s = null;
        Uri recordingSessionUri = FakeCrossStore.getContentUriHistoryTracks(recordingSessionId);
        Cursor c = mContext.getContentResolver().query(recordingSessionUri, null, null, null, null);
        if (c != null) {
            StringBuilder trackListBuilder = new StringBuilder("Tracklist:\n\n");
            int trackIndex = 1;
            while (c.moveToNext()) {
                trackListBuilder.append(String.valueOf(trackIndex))
                        .append(". ").append(c.getString(FakeColumns.ARTIST_COL))
                        .append(" - ").append(c.getString(FakeColumns.TITLE_COL))
                        .append("\n");
                trackIndex++;
            }
            c.close();
            trackListBuilder.append("\nPerformed with evlevan Cross DJ for Android");
            s = trackListBuilder.toString();
        }
        return s;
    }

    /**
     * Does nothing when no session is active. Otherwise it passes true for each listener's ending
     * track, deletes the session row if its track table is then empty, and sets historySessionId
     * back to -1 so a repeated call does nothing.
     */
    @Override
    public void finishSession() {
        if(historySessionId>=0) {
            for (int i = 0; i < NUMBER_OF_MEDIA_LISTENERS; i++) {
                updateHistorySessionWithEndingTrack(i, true);
            }

            ContentResolver resolver = mContext.getContentResolver();
            Uri historyUri = FakeCrossStore.getContentUriHistoryTracks(historySessionId);
            Cursor c = resolver.query(historyUri, new String[]{FakeColumns._ID}, null, null, null);
            // The count is taken after the tracks are ended, so it sees only the rows that remain.
            if (c != null) {
                //delete the sessions if it doesn't contains any track.
                if (c.getCount() <= 0) {
                    resolver.delete(FakeCrossStore.historyUri, FakeColumns.HISTORY_ID + " =? ",
                            new String[]{String.valueOf(historySessionId)});
                }
                c.close();
            }
            historySessionId = -1;
        }
    }
}
