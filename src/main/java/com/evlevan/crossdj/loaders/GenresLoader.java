/*
 * Queries the genres uri, then runs one members query per genre row and copies a row into a
 * MatrixCursor only when that genre has at least one member. Each genre therefore costs one extra
 * query during the load.
 */
package com.evlevan.crossdj.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;

/**
 * Loads the genres like a CursorLoader, leaving out the genres that have no track.
 */
public class GenresLoader extends CursorLoader {

    /** Created here, on the thread with a Looper, as a loader's own observer is. */
    private final ForceLoadContentObserver mObserver;

    public GenresLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
        mObserver = new ForceLoadContentObserver();
    }

    @Override
    public Cursor loadInBackground() {
        ContentResolver resolver = getContext().getContentResolver();
        Cursor genres = resolver.query(getUri(), getProjection(), getSelection(), getSelectionArgs(), getSortOrder());
        if (genres == null) {
            return null;
        }
        MatrixCursor result = new MatrixCursor(genres.getColumnNames());
        int idIndex = genres.getColumnIndexOrThrow(BaseColumns._ID);
        while (genres.moveToNext()) {
            // Members are always read from the "external" volume by genre _ID, whatever uri the
            // loader was given.
            Cursor members = resolver.query(MediaStore.Audio.Genres.Members.getContentUri("external", genres.getLong(idIndex)),
                    new String[]{MediaStore.Audio.Genres.Members.AUDIO_ID}, null, null, null);
            if (members != null) {
                if (members.getCount() > 0) {
                    Object[] row = new Object[genres.getColumnCount()];
                    for (int i = 0; i < row.length; i++) {
                        // Every column is copied as a string, so numeric columns reach the
                        // MatrixCursor as text.
                        row[i] = genres.getString(i);
                    }
                    result.addRow(row);
                }
                members.close();
            }
        }
        genres.close();
        // The MatrixCursor is built in memory and does not track the provider on its own; this
        // notification uri plus the observer is what makes a change to the genres reload the
        // loader.
        result.setNotificationUri(resolver, getUri());
        result.registerContentObserver(mObserver);
        return result;
    }
}
