package com.evlevan.crossdj.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;

import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.cursors.MappedCursor;
import com.evlevan.crossdj.providers.CrossContentProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Loads the members of a playlist (uri, selection, args and sort order apply to the members uri)
 * with their track data from the collection, as a MappedCursor: one row per member, so a track in
 * the playlist twice shows twice. The collection sorts the rows only when orderedByBpm is set, by
 * realOrderBy (BPM or key, which the members uri lacks).
 */
public class PlaylistSongsLoader extends CursorLoader {

    /** Created here, on the thread with a Looper, as a loader's own observer is. */
    private final ForceLoadContentObserver mObserver;

    private final boolean mOrderedByBpm;
    private final String mRealOrderBy;
    private String mFinalWhereClause;

    public PlaylistSongsLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs,
                               String sortOrder, boolean orderedByBpm, String realOrderBy) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
        mOrderedByBpm = orderedByBpm;
        mRealOrderBy = realOrderBy;
        mObserver = new ForceLoadContentObserver();
    }

    /**
     * The collection selection of the last load, "track_id IN (...)", with no argument.
     */
    public String getFinalWhereClause() {
        return mFinalWhereClause;
    }

    @Override
    public Cursor loadInBackground() {
        ContentResolver resolver = getContext().getContentResolver();
        // The members sort order is the final row order unless orderedByBpm is set.
        Cursor members = resolver.query(getUri(),
                new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID, MediaStore.Audio.Playlists.Members._ID},
                getSelection(), getSelectionArgs(), getSortOrder());
        // If the members query fails, the loader delivers null.
        if (members == null) {
            return null;
        }
        // each entry is {audio id, playlist member id}, as MappedCursor reads them
        ArrayList<Long[]> idsOrdered = new ArrayList<>();
        StringBuilder where = new StringBuilder(CrossMediaStore.Collection.MediaColumns.TRACK_ID).append(" IN (");
        while (members.moveToNext()) {
            // There is one entry per member, so a repeated track keeps both rows; its id only
            // repeats in the IN list.
            idsOrdered.add(new Long[]{members.getLong(0), members.getLong(1)});
            where.append(members.isFirst() ? "" : ",").append(members.getLong(0));
        }
        members.close();
        mFinalWhereClause = where.append(")").toString();

        // The query and MappedCursor use the same columns, so their indexes line up.
        String[] columns = getProjection() != null ? getProjection() : CrossContentProvider.defaultSongColumns;
        // Insertion order keeps the collection's sort, which the ranks below rely on.
        Map<Long, String[]> infoTracks = new LinkedHashMap<>();
        Cursor tracks = resolver.query(CrossMediaStore.Collection.CONTENT_URI, columns, mFinalWhereClause, null,
                mOrderedByBpm ? mRealOrderBy : null);
        if (tracks != null) {
            // The projection must include track_id, or this throws.
            int trackIdIndex = tracks.getColumnIndexOrThrow(CrossMediaStore.Collection.MediaColumns.TRACK_ID);
            while (tracks.moveToNext()) {
                String[] values = new String[columns.length];
                for (int i = 0; i < values.length; i++) {
                    values[i] = tracks.getString(i);
                }
                infoTracks.put(tracks.getLong(trackIdIndex), values);
            }
            tracks.close();
        }
        if (mOrderedByBpm) {
            // members follow the collection order (track_id is unique there); those missing from
            // the collection go last; the sort is stable, so equal ranks keep the members order
            final Map<Long, Integer> rank = new HashMap<>();
            for (Long trackId : infoTracks.keySet()) {
                // A rank is the track's position in collection order: 0, 1, 2 and so on.
                rank.put(trackId, rank.size());
            }
            Collections.sort(idsOrdered, new Comparator<Long[]>() {
                @Override
                public int compare(Long[] a, Long[] b) {
                    return Integer.compare(rankOf(a[0]), rankOf(b[0]));
                }

                private int rankOf(Long trackId) {
                    Integer r = rank.get(trackId);
                    return r != null ? r : Integer.MAX_VALUE;
                }
            });
        }

        MappedCursor cursor = new MappedCursor(columns);
        cursor.setInfoTracks(infoTracks);
        cursor.setIdsOrdered(idsOrdered);
        // A change to the playlist members uri reloads the loader.
        cursor.setNotificationUri(resolver, getUri());
        cursor.registerContentObserver(mObserver);
        return cursor;
    }
}
