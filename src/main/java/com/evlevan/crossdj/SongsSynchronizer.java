/*
 * Mirrors the device's music media store into the app's own collection table, off the main thread.
 * doInBackground queries both sources sorted by track id and hands the two cursors to the full or
 * partial sync routine, which walks them together with CursorIdJoiner. Tracks found only in the
 * media store are queued for insert, tracks found only in the collection are queued for delete
 * after their analysis is dropped, and full sync also queues matched tracks again. The queued
 * deletes and inserts are then applied in one call each, and my-mixes rows whose file is gone are
 * removed. Call setFullSync before executing the task.
 */
package com.evlevan.crossdj;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.crossdj.cursors.CursorIdJoiner;

import java.io.File;
import java.util.ArrayList;

public class SongsSynchronizer extends AsyncTask<Void, Void, Void> {

    /**
     * Static, so other classes can read the number of matching media store rows from the latest
     * run; it is written from the background thread.
     */
    public static int numberOfTracks = 0;
    Context mContext;

    public void setFullSync(boolean fullSync) {
        this.fullSync = fullSync;
    }

    /**
     * Order matters: the sync routines copy every entry except the last by position, as strings
     * under the same names, and read the last entry, _ID, as the long stored under track_id.
     */
    private static final String[] columnNames = {MediaStore.Audio.AudioColumns.DATA,
            MediaStore.Audio.AudioColumns.DISPLAY_NAME,

            MediaStore.Audio.AudioColumns.TITLE,
            android.provider.MediaStore.Audio.Media.DATE_ADDED,
            android.provider.MediaStore.Audio.Media.DATE_MODIFIED,
            MediaStore.Audio.AudioColumns.DURATION,

            MediaStore.Audio.AudioColumns.ARTIST_ID,
            MediaStore.Audio.AudioColumns.ARTIST,

            MediaStore.Audio.AudioColumns.COMPOSER,
            MediaStore.Audio.AudioColumns.ALBUM_ID,
            MediaStore.Audio.AudioColumns.ALBUM,
            MediaStore.Audio.AudioColumns.YEAR,
            MediaStore.Audio.AudioColumns.TRACK,

            MediaStore.Audio.Media._ID
    };

    public SongsSynchronizer(Context context) {
        mContext = context;
    }

    /**
     * When true, matched tracks are collected again in doFullSync; the default partial sync only
     * adds new tracks and removes vanished ones.
     */
    private boolean fullSync = false;

    /**
     * Extra media store filter that skips the album named in the literal and any track whose
     * duration is not above zero; subclasses may replace it.
     */
    protected String tracksSelection = MediaStore.Audio.AudioColumns.ALBUM + " IS NOT 'CrossDJRecords' AND " +
            MediaStore.Audio.AudioColumns.DURATION + " > 0";


    @Override
    protected Void doInBackground(Void... params) {

        if (mContext != null) {
            ContentResolver contentResolver = mContext.getContentResolver();

            ArrayList<ContentValues> valuesToAdd = new ArrayList<>();
            StringBuilder idsToDeleteStr = new StringBuilder();

            // Both sorted by the media store id, because the joiner walks both cursors in id order.
            Cursor mediaBase = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    columnNames, MediaStore.Audio.Media.IS_MUSIC + " = 1 AND " + tracksSelection, null, MediaStore.Audio.Media._ID);
            // Without a media store cursor there is nothing to compare against, so the task stops
            // before touching the collection.
            if (mediaBase == null) {
                return null;
            }

            Cursor crossBase = contentResolver.query(CrossMediaStore.Collection.CONTENT_URI, null, null, null, "track_id");

            numberOfTracks = mediaBase.getCount();

            if (fullSync) {
                doFullSync(valuesToAdd, idsToDeleteStr, mediaBase, crossBase);
            } else {
                doPartialSync(valuesToAdd, idsToDeleteStr, mediaBase, crossBase);
            }

            crossBase.close();
            mediaBase.close();

            if (idsToDeleteStr.length() > 0) {
                // Each id was appended with a trailing comma, so the last character is trimmed;
                // for example "12,40," becomes "track_id IN (12,40 )".
                String whereClause = "track_id IN (" + idsToDeleteStr.substring(0, idsToDeleteStr.length() - 1) + " )";
                contentResolver.delete(CrossMediaStore.Collection.CONTENT_URI, whereClause, null);
            }

            if (!valuesToAdd.isEmpty()) {
                //Insert the new value to manage
                ContentValues contentValuesArray[] = new ContentValues[valuesToAdd.size()];
                // All queued rows go to the provider in a single bulk insert.
                contentResolver.bulkInsert(CrossMediaStore.Collection.CONTENT_URI, valuesToAdd.toArray(contentValuesArray));
            }

            // The builder is reset so the mix cleanup below collects its own ids.
            idsToDeleteStr = new StringBuilder();

            //Delete all mymix whose file no longer exists
            Cursor myMixesBase = contentResolver.query(CrossMediaStore.MyMixes.CONTENT_URI, null, null, null, null);

            if (myMixesBase != null) {

                if (myMixesBase.moveToFirst()) {
                    int columnFile = myMixesBase.getColumnIndex(MediaStore.Audio.Media.DATA);
                    int columnId = myMixesBase.getColumnIndex(MediaStore.Audio.Media._ID);
                    do {
                        File f = new File(myMixesBase.getString(columnFile));
                        // Only mixes whose file no longer exists on disk are queued; rows with
                        // existing files are kept.
                        if (!f.exists()) idsToDeleteStr.append(myMixesBase.getLong(columnId)).append(",");
                    } while (myMixesBase.moveToNext());
                }
                myMixesBase.close();
                if (idsToDeleteStr.length() > 0) {
                    String whereClause = "_id IN (" + idsToDeleteStr.substring(0, idsToDeleteStr.length() - 1) + " )";
                    contentResolver.delete(CrossMediaStore.MyMixes.CONTENT_URI, whereClause, null);
                }
            }
        }
        return null;
    }

    protected void doFullSync(ArrayList<ContentValues> valuesToAdd, StringBuilder idsToDeleteStr, Cursor mediaBase, Cursor crossBase) {
        CursorIdJoiner joiner = new CursorIdJoiner(mediaBase, crossBase,
                new int[]{mediaBase.getColumnIndexOrThrow(MediaStore.Audio.Media._ID),
                        crossBase.getColumnIndexOrThrow("track_id")});

        // LEFT rows are read from the media store cursor only and RIGHT rows from the collection
        // cursor only, so each case uses the cursor the joiner has positioned.
        for (CursorIdJoiner.Result joinerResult : joiner) {
            switch (joinerResult) {
                case LEFT:
                    ContentValues values = new ContentValues();
                    // Stops one short of the end so _ID is not copied as a string; it is stored as
                    // a long under track_id instead.
                    for (int i = 0; i < columnNames.length - 1; i++) {
                        values.put(columnNames[i], mediaBase.getString(i));
                    }

                    values.put("track_id", mediaBase.getLong(columnNames.length - 1));
                    valuesToAdd.add(values);
                    break;

                case RIGHT:
                    long trackId = crossBase.getLong(crossBase.getColumnIndexOrThrow("track_id"));
                    // The stored analysis for the track is removed, keyed by its id as a string,
                    // before the row is queued for deletion.
                    MixSession.getDjMixInstance().analyser().removeAnalysis(String.valueOf(trackId));
                    idsToDeleteStr.append(trackId).append(",");
                    break;

                // Unlike partial sync, a track present in both is rebuilt from current media store
                // values and added to the insert list.
                case BOTH:

                    ContentValues valuesToUpdate = new ContentValues();
                    for (int i = 0; i < columnNames.length - 1; i++) {
                        valuesToUpdate.put(columnNames[i], mediaBase.getString(i));
                    }

                    valuesToUpdate.put("track_id", mediaBase.getLong(columnNames.length - 1));
                    valuesToAdd.add(valuesToUpdate);
                    break;
            }
        }
    }

    protected void doPartialSync(ArrayList<ContentValues> valuesToAdd, StringBuilder idsToDeleteStr, Cursor mediaBase, Cursor crossBase) {
        CursorIdJoiner joiner = new CursorIdJoiner(mediaBase, crossBase,
                new int[]{mediaBase.getColumnIndexOrThrow(MediaStore.Audio.Media._ID),
                        crossBase.getColumnIndexOrThrow("track_id")});

        for (CursorIdJoiner.Result joinerResult : joiner) {
            switch (joinerResult) {
                case LEFT:
                    ContentValues values = new ContentValues();
                    for (int i = 0; i < columnNames.length - 1; i++) {
                        values.put(columnNames[i], mediaBase.getString(i));
                    }

                    values.put("track_id", mediaBase.getLong(columnNames.length - 1));
                    valuesToAdd.add(values);
                    break;

                case RIGHT:
                    long trackId = crossBase.getLong(crossBase.getColumnIndexOrThrow("track_id"));
                    MixSession.getDjMixInstance().analyser().removeAnalysis(String.valueOf(trackId));
                    idsToDeleteStr.append(trackId).append(",");
                    break;

                // Tracks already in the collection are left untouched, so a partial sync costs
                // only the added and removed tracks.
                case BOTH:
                    break;
            }
        }
    }
}
