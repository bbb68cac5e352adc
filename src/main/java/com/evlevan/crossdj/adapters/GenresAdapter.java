package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.database.Cursor;

/**
 * Genre rows: name only, with default artwork, as playlist rows (MediaStore's genre and playlist
 * name columns are both "name").
 */
public class GenresAdapter extends PlaylistsAdapter {

    public GenresAdapter(Context context, Cursor c) {
        super(context, c);
    }

    /**
     * adsInterval is passed on to PlaylistsAdapter unchanged.
     */
    public GenresAdapter(Context context, Cursor c, int adsInterval) {
        super(context, c, adsInterval);
    }
}
