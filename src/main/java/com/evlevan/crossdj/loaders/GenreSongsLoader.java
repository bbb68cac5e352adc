package com.evlevan.crossdj.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;

import com.evlevan.crossdj.CrossMediaStore;

/**
 * Loads the tracks of a genre from the collection, so they carry BPM and key and can be sorted by
 * them. The uri is the genre members uri; selection and args filter the members, projection and
 * sort order apply to the collection.
 */
public class GenreSongsLoader extends CursorLoader {

    /** Created here, on the thread with a Looper, as a loader's own observer is. */
    private final ForceLoadContentObserver mObserver;

    private String mFinalWhereClause;

    public GenreSongsLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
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
        // Only member ids are read here; the row order comes from the collection query's sort
        // order.
        Cursor members = resolver.query(getUri(), new String[]{MediaStore.Audio.Genres.Members.AUDIO_ID},
                getSelection(), getSelectionArgs(), null);
        // The ids are written into the text, for example "track_id IN (3,7,9)", so the query needs
        // no arguments.
        StringBuilder where = new StringBuilder(CrossMediaStore.Collection.MediaColumns.TRACK_ID).append(" IN (");
        if (members != null) {
            while (members.moveToNext()) {
                where.append(members.isFirst() ? "" : ",").append(members.getLong(0));
            }
            members.close();
        }
        // With no member the clause is "track_id IN ()".
        mFinalWhereClause = where.append(")").toString();

        Cursor tracks = resolver.query(CrossMediaStore.Collection.CONTENT_URI, getProjection(), mFinalWhereClause, null, getSortOrder());
        if (tracks != null) {
            // Any change the tracks cursor reports forces a new load.
            tracks.registerContentObserver(mObserver);
        }
        return tracks;
    }
}
