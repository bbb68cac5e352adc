/*
 * Reads and rewrites playlist member rows through the content resolver. Moves, swaps,
 * insertAt-based adds and removeRows deletions all leave the play orders as a gapless 0, 1, 2...
 * run. Each of these edits follows the same path: getPlayOrders reads the rows sorted by play
 * order, the row id list is rearranged in memory, and writePlayOrders updates only the rows whose
 * stored order differs from their new index. Single-row updates find their row through that same
 * sorted order, so a position always means a place in play order, not a row id. getInstance hands
 * out one shared instance under the class lock, and setFactory drops it when the factory's class
 * changes.
 */
package com.evlevan.common.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads and edits playlists through the content resolver. A playlist is the content Uri of its
 * member rows, each with an audio id and a play order (and, for the queue, transition and mix
 * columns); positions passed in are 0-based except for getTrackFromPlaylist (1-based). The column
 * names default to MediaStore's and may be replaced by a subclass; one shared instance, made by the
 * factory when one is set.
 */
public class PlaylistManager {
    /**
     * Lets an app supply a subclass; setFactory decides when the shared instance is rebuilt from
     * it.
     */
    public interface PlaylistManagerFactory {
        PlaylistManager create(Context context);
    }

    /**
     * Called once for each row touched by applyMixLengthAndTransitionNearMediaId, with the row's
     * 0-based position in play order, its stored transition index (0 when the column is absent)
     * and the computed beat count.
     */
    public interface TransitionMixCallback {
        void onTransitionComputed(int mediaIndex, int transitionIndex, int transitionBeat);
    }

    /**
     * What to add to a playlist: the media ids, in order (shuffled when isRandomlyAdded), inserted
     * at positionOffset (0-based; at the end when negative).
     */
    public static class AddPlaylistParameter {
        public long[] mediaIds;
        /**
         * addTo shuffles its own list copy, so the caller's mediaIds array keeps its order.
         */
        public boolean isRandomlyAdded = false;
        /**
         * Passed to insertAt, where any negative value or a value past the end appends.
         */
        public int positionOffset = -1;

        public AddPlaylistParameter(long[] mediaIds) {
            this.mediaIds = mediaIds;
        }
    }

    /**
     * Public and not final, so they can be pointed at another provider's columns; every query and
     * update here reads them at call time.
     */
    public static String COLUMN_AUDIO_ID = MediaStore.Audio.Playlists.Members.AUDIO_ID;
    public static String COLUMN_PLAY_ORDER = MediaStore.Audio.Playlists.Members.PLAY_ORDER;
    public static String COLUMN_PLAYLIST_NAME = MediaStore.Audio.Playlists.NAME;
    public static String COLUMN_SOURCE_TYPE = "source_type";
    /**
     * Optional columns: getMediaInfoFromCursor reads them only when the cursor has them, so plain
     * MediaStore playlists work without them.
     */
    protected static final String COLUMN_TRANSITION_INDEX = "transition_index";
    protected static final String COLUMN_TRANSITION_LENGTH = "transition_length";
    protected static final String COLUMN_MIX_IN_POS = "mix_in_pos";
    protected static final String COLUMN_MIX_OUT_POS = "mix_out_pos";

    /**
     * Both fields are read and written only inside the two synchronized static methods.
     */
    private static PlaylistManagerFactory sFactory;
    private static PlaylistManager sInstance;

    protected final Context mContext;
    protected final ContentResolver mContentResolver;

    protected PlaylistManager(Context context) {
        // Keeps the application context so the long-lived shared instance does not hold on to an
        // activity.
        mContext = context.getApplicationContext();
        mContentResolver = mContext.getContentResolver();
    }

    /**
     * A factory of another kind than the current one drops the shared instance, so the next
     * getInstance makes one of the new kind.
     */
    public static synchronized void setFactory(PlaylistManagerFactory factory) {
        // A change to or from null, or to a factory of another class, drops the instance. Another
        // factory object of the same class keeps it, so that new object is not used while the
        // current instance lives.
        if (sFactory == null || factory == null || sFactory.getClass() != factory.getClass())
            sInstance = null;
        sFactory = factory;
    }

    public static synchronized PlaylistManager getInstance(Context context) {
        // Built lazily on the first call; later calls ignore their context. Without a factory, a
        // plain PlaylistManager is made.
        if (sInstance == null)
            sInstance = (sFactory != null) ? sFactory.create(context.getApplicationContext())
                    : new PlaylistManager(context);
        return sInstance;
    }

    // region reading

    private Cursor queryMembers(Uri playlistUri, String selection, String[] selectionArgs) {
        // A null Uri reads as an empty playlist for every reader that goes through here.
        if (playlistUri == null)
            return null;
        // Sorting by play order here is what makes list positions elsewhere in this class mean
        // places in play order.
        return mContentResolver.query(playlistUri, null, selection, selectionArgs, COLUMN_PLAY_ORDER);
    }

    private int count(Uri playlistUri, String selection, String[] selectionArgs) {
        Cursor cursor = queryMembers(playlistUri, selection, selectionArgs);
        if (cursor == null)
            return 0;
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * Row ids of the playlist's members, in play order, each with its stored play order (null
     * when it has none).
     */
    private Map<Long, Integer> getPlayOrders(Uri playlistUri) {
        Map<Long, Integer> playOrders = new LinkedHashMap<Long, Integer>();
        Cursor cursor = queryMembers(playlistUri, null, null);
        if (cursor != null) {
            try {
                // Both columns must exist; getColumnIndexOrThrow throws IllegalArgumentException
                // otherwise.
                int idCol = cursor.getColumnIndexOrThrow(BaseColumns._ID);
                int orderCol = cursor.getColumnIndexOrThrow(COLUMN_PLAY_ORDER);
                // The LinkedHashMap keeps the cursor's play-order sequence as its key order, and
                // getRowIds and the editors rely on it. A null order is stored as null so that
                // writePlayOrders always rewrites that row.
                while (cursor.moveToNext())
                    playOrders.put(cursor.getLong(idCol), cursor.isNull(orderCol) ? null : cursor.getInt(orderCol));
            } finally {
                cursor.close();
            }
        }
        return playOrders;
    }

    /**
     * Row ids of the playlist's members, in play order.
     */
    private List<Long> getRowIds(Uri playlistUri) {
        return new ArrayList<Long>(getPlayOrders(playlistUri).keySet());
    }

    public int getNumTracks(Uri playlistUri) {
        return count(playlistUri, null, null);
    }

    public int getNumTracks(Uri playlistUri, int sourceType) {
        // The source type is a bound argument, so rows with another or a null source_type are not
        // counted.
        return count(playlistUri, COLUMN_SOURCE_TYPE + "=?", new String[]{String.valueOf(sourceType)});
    }

    public boolean doesPlaylistExist(String playlistName, Uri playlistRootUri) {
        // Queries the root Uri rather than a member Uri and matches the name exactly; a null
        // cursor counts as not existing.
        Cursor cursor = mContentResolver.query(playlistRootUri, null, COLUMN_PLAYLIST_NAME + "=?",
                new String[]{playlistName}, null);
        if (cursor == null)
            return false;
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    public Uri createNewPlaylist(ContentValues values, Uri playlistRootUri) {
        return mContentResolver.insert(playlistRootUri, values);
    }

    /**
     * The track at the 1-based position, or null when there is none.
     */
    public MediaInfo getTrackFromPlaylist(Uri playlistUri, int position) {
        Cursor cursor = queryMembers(playlistUri, null, null);
        if (cursor == null)
            return null;
        try {
            // Converts from 1-based: position 1 reads row 0, while 0 or a position past the end
            // makes moveToPosition return false and the method return null.
            return cursor.moveToPosition(position - 1) ? getMediaInfoFromCursor(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Builds the media of the member row under the cursor from the columns it has.
     */
    protected MediaInfo getMediaInfoFromCursor(Cursor cursor) {
        MediaInfo mediaInfo = new MediaInfo();
        // The audio id column is required; every other column is optional, and the field it fills
        // keeps whatever MediaInfo already held when the column is missing.
        mediaInfo.Id = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_AUDIO_ID));
        // The unique id is the audio id as text, so 42 becomes "42".
        mediaInfo.mvUniqueId = String.valueOf(mediaInfo.Id);
        mediaInfo.title = getString(cursor, MediaStore.Audio.AudioColumns.TITLE);
        mediaInfo.artist = getString(cursor, MediaStore.Audio.AudioColumns.ARTIST);
        mediaInfo.album = getString(cursor, MediaStore.Audio.AudioColumns.ALBUM);
        mediaInfo.filePath = getString(cursor, MediaStore.Audio.AudioColumns.DATA);
        int col = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION);
        if (col >= 0)
            mediaInfo.durationMs = cursor.getDouble(col);
        col = cursor.getColumnIndex(COLUMN_SOURCE_TYPE);
        if (col >= 0)
            mediaInfo.sourceType = cursor.getInt(col);
        col = cursor.getColumnIndex(COLUMN_TRANSITION_INDEX);
        if (col >= 0)
            mediaInfo.transitionId = cursor.getInt(col);
        col = cursor.getColumnIndex(COLUMN_TRANSITION_LENGTH);
        if (col >= 0)
            mediaInfo.transitionLength = cursor.getInt(col);
        col = cursor.getColumnIndex(COLUMN_MIX_IN_POS);
        // Null mix positions are skipped, so mixPos then keeps the value MediaInfo gave it.
        if (col >= 0 && !cursor.isNull(col))
            mediaInfo.mixInTransitionArea.mixPos = cursor.getDouble(col);
        col = cursor.getColumnIndex(COLUMN_MIX_OUT_POS);
        if (col >= 0 && !cursor.isNull(col))
            mediaInfo.mixOutTransitionArea.mixPos = cursor.getDouble(col);
        return mediaInfo;
    }

    private static String getString(Cursor cursor, String column) {
        int col = cursor.getColumnIndex(column);
        return col >= 0 ? cursor.getString(col) : null;
    }

    // endregion

    // region editing

    public void callSpecificAction(Uri playlistUri, int action, Bundle actionArgs) {
        // The action number is sent as the call's method name, so action 3 goes as "3"; what it
        // does is up to the provider.
        mContentResolver.call(playlistUri, String.valueOf(action), null, actionArgs);
    }

    private void updateRow(Uri playlistUri, long rowId, ContentValues values) {
        // Targets one row by its _ID within the playlist Uri.
        mContentResolver.update(playlistUri, values, BaseColumns._ID + "=?", new String[]{String.valueOf(rowId)});
    }

    /**
     * Writes play orders 0, 1, 2... following the given row order, to the rows whose stored order
     * (in playOrders) is another.
     */
    private void writePlayOrders(Uri playlistUri, List<Long> rowIds, Map<Long, Integer> playOrders) {
        // Example: rows A, B and C in that sequence with stored orders 0, 2 and 5. A is skipped, B
        // is updated to 1 and C to 2.
        for (int i = 0; i < rowIds.size(); i++) {
            Integer playOrder = playOrders.get(rowIds.get(i));
            if (playOrder != null && playOrder == i)
                continue;
            ContentValues values = new ContentValues();
            values.put(COLUMN_PLAY_ORDER, i);
            updateRow(playlistUri, rowIds.get(i), values);
        }
    }

    public void moveWithinPlaylist(Uri playlistUri, int from, int to) {
        Map<Long, Integer> playOrders = getPlayOrders(playlistUri);
        List<Long> rowIds = new ArrayList<Long>(playOrders.keySet());
        // Out-of-range or equal indices return before any update is issued.
        if (from < 0 || from >= rowIds.size() || to < 0 || to >= rowIds.size() || from == to)
            return;
        // Removing and then inserting shifts the rows in between: moving 0 to 2 turns A, B, C, D
        // into B, C, A, D.
        rowIds.add(to, rowIds.remove(from));
        writePlayOrders(playlistUri, rowIds, playOrders);
    }

    public void swapWithinPlaylist(Uri playlistUri, int index1, int index2) {
        Map<Long, Integer> playOrders = getPlayOrders(playlistUri);
        List<Long> rowIds = new ArrayList<Long>(playOrders.keySet());
        if (index1 < 0 || index1 >= rowIds.size() || index2 < 0 || index2 >= rowIds.size() || index1 == index2)
            return;
        // Only the two swapped rows change index, so when the orders were already gapless,
        // writePlayOrders updates just those two.
        Collections.swap(rowIds, index1, index2);
        writePlayOrders(playlistUri, rowIds, playOrders);
    }

    public void addTo(Uri playlistUri, AddPlaylistParameter addPlaylistParameter) {
        // A null Uri or array adds nothing. An empty array still reaches insertAt, which inserts
        // nothing but still renumbers any stored orders that are out of line.
        if (playlistUri == null || addPlaylistParameter.mediaIds == null)
            return;
        List<Long> mediaIds = new ArrayList<Long>();
        for (long mediaId : addPlaylistParameter.mediaIds)
            mediaIds.add(mediaId);
        if (addPlaylistParameter.isRandomlyAdded)
            Collections.shuffle(mediaIds);
        insertAt(playlistUri, mediaIds, addPlaylistParameter.positionOffset);
    }

    /**
     * Inserts the media at the 0-based position (at the end when negative or past it) and
     * renumbers the play orders.
     */
    private void insertAt(Uri playlistUri, List<Long> mediaIds, int position) {
        Map<Long, Integer> playOrders = getPlayOrders(playlistUri);
        List<Long> rowIds = new ArrayList<Long>(playOrders.keySet());
        // Clamps the position: with 4 rows, position 2 inserts before the third row, while -1 or 7
        // appends at 4.
        int insertPos = (position < 0 || position > rowIds.size()) ? rowIds.size() : position;
        List<Long> newRowIds = new ArrayList<Long>();
        for (int i = 0; i < mediaIds.size(); i++) {
            // Each row is first inserted with its intended order, insertPos + i, which can equal
            // an existing row's order until writePlayOrders renumbers them.
            Uri rowUri = insertRow(playlistUri, mediaIds.get(i), insertPos + i);
            if (rowUri != null) {
                // The new row id is parsed from the returned Uri's last path segment, and
                // parseLong throws if that segment is not a number. A null Uri skips that media
                // id, and the final renumbering closes the gap.
                newRowIds.add(Long.parseLong(rowUri.getLastPathSegment()));
                // Recording the order just written lets writePlayOrders skip new rows that already
                // sit at their final index.
                playOrders.put(newRowIds.get(newRowIds.size() - 1), insertPos + i);
            }
        }
        // Splices the new rows in at insertPos, so existing rows from there on move down by the
        // number added.
        rowIds.addAll(insertPos, newRowIds);
        writePlayOrders(playlistUri, rowIds, playOrders);
    }

    private Uri insertRow(Uri playlistUri, long mediaId, int playOrder) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_AUDIO_ID, mediaId);
        values.put(COLUMN_PLAY_ORDER, playOrder);
        return mContentResolver.insert(playlistUri, values);
    }

    public boolean addToPlaylist(long mediaId, int playOrder, Uri playlistUri) {
        // Unlike addTo, this inserts one row with the given order as is and renumbers nothing, so
        // repeated or gapped orders stay until another edit rewrites them.
        return playlistUri != null && insertRow(playlistUri, mediaId, playOrder) != null;
    }

    public void addSetOfTracks(Uri playlistUri, Set<Long> mediaIdSet) {
        // Appends in the set's iteration order, which depends on the Set implementation passed in.
        insertAt(playlistUri, new ArrayList<Long>(mediaIdSet), -1);
    }

    /**
     * Appends up to numberOfTracks tracks of the device's music, picked at random among those not
     * yet in the playlist.
     */
    public void addSuggestedTracks(Uri playlistUri, int numberOfTracks) {
        // Collects the audio ids already present, so each suggested track is new to the playlist.
        Set<Long> inPlaylist = new HashSet<Long>();
        Cursor cursor = queryMembers(playlistUri, null, null);
        if (cursor != null) {
            try {
                int col = cursor.getColumnIndexOrThrow(COLUMN_AUDIO_ID);
                while (cursor.moveToNext())
                    inPlaylist.add(cursor.getLong(col));
            } finally {
                cursor.close();
            }
        }
        List<Long> candidates = new ArrayList<Long>();
        // Every media row whose is_music value is not 0 is a candidate.
        cursor = mContentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{BaseColumns._ID}, MediaStore.Audio.AudioColumns.IS_MUSIC + "!=?",
                new String[]{"0"}, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext())
                    if (!inPlaylist.contains(cursor.getLong(0)))
                        candidates.add(cursor.getLong(0));
            } finally {
                cursor.close();
            }
        }
        Collections.shuffle(candidates);
        // Takes the first numberOfTracks after shuffling, for example 3 of 10 candidates; a count
        // above the pool adds them all. numberOfTracks must not be negative, since subList then
        // throws.
        insertAt(playlistUri, candidates.subList(0, Math.min(numberOfTracks, candidates.size())), -1);
    }

    /**
     * Removes one entry of the playlist, by its member row id (the playlist editor passes
     * MappedCursor.getPlaylistMemberId), so a track in the playlist twice loses only that entry.
     */
    public boolean removeFromPlaylist(long playlistMemberId, Uri playlistUri) {
        return removeRows(playlistUri, BaseColumns._ID + "=?", new String[]{String.valueOf(playlistMemberId)});
    }

    public boolean removeFromPlaylist(Uri playlistUri, String selection, String[] selectionArgs) {
        return removeRows(playlistUri, selection, selectionArgs);
    }

    public boolean removeMediaIdFromPlaylist(long mediaId, Uri playlistUri) {
        return removeRows(playlistUri, COLUMN_AUDIO_ID + "=?", new String[]{String.valueOf(mediaId)});
    }

    public boolean removeFromPlaylistAtPosition(int position, Uri playlistUri) {
        // The position is a place in play order; the row found there is deleted by its id.
        List<Long> rowIds = getRowIds(playlistUri);
        if (position < 0 || position >= rowIds.size())
            return false;
        return removeRows(playlistUri, BaseColumns._ID + "=?", new String[]{String.valueOf(rowIds.get(position))});
    }

    private boolean removeRows(Uri playlistUri, String selection, String[] selectionArgs) {
        if (playlistUri == null)
            return false;
        // The remaining rows are renumbered only when a row was deleted: removing order 1 from 0,
        // 1, 2 leaves 0, 2, which is rewritten to 0, 1.
        boolean removed = mContentResolver.delete(playlistUri, selection, selectionArgs) > 0;
        if (removed) {
            Map<Long, Integer> playOrders = getPlayOrders(playlistUri);
            writePlayOrders(playlistUri, new ArrayList<Long>(playOrders.keySet()), playOrders);
        }
        return removed;
    }

    public void removeAll(Uri playlistUri) {
        // Deletes every member row; with nothing left there is no renumbering, and no count is
        // returned.
        if (playlistUri != null)
            mContentResolver.delete(playlistUri, null, null);
    }

    private void updateAtPosition(Uri playlistUri, int position, ContentValues values) {
        // Reads the whole playlist to map the position to a row id; an out-of-range position
        // updates nothing.
        List<Long> rowIds = getRowIds(playlistUri);
        if (position >= 0 && position < rowIds.size())
            updateRow(playlistUri, rowIds.get(position), values);
    }

    public void updateTransitionIndexAtPosition(Uri playlistUri, int position, int transitionIndex) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_TRANSITION_INDEX, transitionIndex);
        updateAtPosition(playlistUri, position, values);
    }

    public void updateTransitionLengthAtPosition(Uri playlistUri, int position, int transitionLength) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_TRANSITION_LENGTH, transitionLength);
        updateAtPosition(playlistUri, position, values);
    }

    public void updateMixInPosAtPosition(Uri playlistUri, int position, double mixInPosMs) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_MIX_IN_POS, mixInPosMs);
        updateAtPosition(playlistUri, position, values);
    }

    public void updateMixOutPosAtPosition(Uri playlistUri, int position, double mixOutPosMs) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_MIX_OUT_POS, mixOutPosMs);
        updateAtPosition(playlistUri, position, values);
    }

    /**
     * For each row of the media: the transition out of it gets the length, in beats at avgBpm, of
     * the shorter of its mix-out and the mix-in (e.g. 8000 ms at 120 BPM = 16 beats), stored and
     * reported with the row's transition index to the callback.
     */
    public void applyMixLengthAndTransitionNearMediaId(Uri playlistUri, long mediaId, double mixInLengthMs,
                                                       double mixOutLengthMs, float avgBpm,
                                                       TransitionMixCallback callback) {
        // Returns before reading anything when the BPM is not positive.
        if (avgBpm <= 0)
            return;
        Cursor cursor = queryMembers(playlistUri, null, null);
        if (cursor == null)
            return;
        // Each row of the media: its id, position and transition index.
        List<long[]> found = new ArrayList<long[]>();
        try {
            int idCol = cursor.getColumnIndexOrThrow(BaseColumns._ID);
            int audioCol = cursor.getColumnIndexOrThrow(COLUMN_AUDIO_ID);
            int transitionCol = cursor.getColumnIndex(COLUMN_TRANSITION_INDEX);
            while (cursor.moveToNext()) {
                // A track in the playlist more than once gives one entry per occurrence, and each
                // is updated and reported.
                if (cursor.getLong(audioCol) == mediaId)
                    found.add(new long[]{cursor.getLong(idCol), cursor.getPosition(),
                            transitionCol >= 0 ? cursor.getInt(transitionCol) : 0});
            }
        } finally {
            cursor.close();
        }
        double lengthMs = Math.min(mixInLengthMs, mixOutLengthMs);
        // Converts milliseconds to beats as ms * bpm / 60000, rounded. For example, mix-in 8000 ms
        // and mix-out 10000 ms at 128 BPM use 8000: 8000 * 128 / 60000 ≈ 17.07, stored as 17.
        int transitionBeat = (int) Math.round(lengthMs * avgBpm / 60000.0);
        // One ContentValues is reused because every matching row gets the same length.
        ContentValues values = new ContentValues();
        values.put(COLUMN_TRANSITION_LENGTH, transitionBeat);
        for (long[] row : found) {
            updateRow(playlistUri, row[0], values);
            if (callback != null)
                callback.onTransitionComputed((int) row[1], (int) row[2], transitionBeat);
        }
    }

    /**
     * With shuffle, gives the queue's rows a new random play order and returns the new position of
     * the row that was at currentIndex (-1 when there was none); without, changes nothing and
     * returns -1.
     */
    public int setRandomOrderAndGiveNewIndex(boolean shuffle, int currentIndex) {
        // While MEDIA_QUEUE_URI is null there is no queue, so nothing is shuffled.
        if (!shuffle || MediaQueue.MEDIA_QUEUE_URI == null)
            return -1;
        Map<Long, Integer> playOrders = getPlayOrders(MediaQueue.MEDIA_QUEUE_URI);
        List<Long> rowIds = new ArrayList<Long>(playOrders.keySet());
        // The current row is captured by id before shuffling so that its new index can be found
        // afterwards.
        Long currentRow = (currentIndex >= 0 && currentIndex < rowIds.size()) ? rowIds.get(currentIndex) : null;
        Collections.shuffle(rowIds);
        writePlayOrders(MediaQueue.MEDIA_QUEUE_URI, rowIds, playOrders);
        // indexOf locates that same row id in the shuffled list; for example, the row at index 2
        // may come back at 0.
        return currentRow == null ? -1 : rowIds.indexOf(currentRow);
    }

    // endregion
}
