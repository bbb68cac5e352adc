package com.evlevan.crossdj;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.evlevan.common.db.PlaylistManager;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.common.objects.LocalQueryMediaInfo;

/**
 * The screens' handle on the automix deck: the deck a track is loaded on by hand becomes the
 * current deck of the session's automix engine (MixAutoEngine.setCurrentDeck). It also sends the
 * list a track was picked from in the library to automix: the list's tracks become the play queue
 * (in the list's order, so the track's tmpQueueIndex is its place there) and the list's automix
 * description is what the automix label shows.
 */
public class AutomixController {

    /**
     * Created eagerly; one instance is shared by all screens.
     */
    private static final AutomixController sInstance = new AutomixController();

    private String mAutomixDescription;

    public static AutomixController getInstance() {
        return sInstance;
    }

    public void updatePlayerIndex(int playerIdx) {
        MixSession.getInstance().autoMixEngine().setCurrentDeck(playerIdx);
    }

    public String getAutomixDescription() {
        return mAutomixDescription;
    }

    /**
     * The queue is rewritten off the main thread, as MediaQueue wants; the tracks are the query's
     * track ids (the collection's "track_id", or "audio_id" for the media store's member lists).
     * A running automix goes on over the new queue.
     */
    public void setAutomixList(final Context context, final LocalQueryMediaInfo query, String description) {
        // The description is set at once, before the queue is rewritten in the background.
        mAutomixDescription = description;
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // The running state is captured before the queue is rewritten, so onPostExecute
                // knows whether to start automix again.
                boolean wasRunning = MixSession.getInstance() != null && MixSession.getInstance().autoMixEngine().isAutomixStarted();
                Cursor cursor = context.getContentResolver().query(query.contentMediaUri, null,
                        query.selectionAndFilterStr, query.selectionAndFilterArgs, query.sortOrder);
                // With no cursor, the queue is left as it was and automix is not restarted, but
                // the new description stays.
                if (cursor == null)
                    return false;
                long[] trackIds;
                try {
                    // track_id is preferred; audio_id is the fallback. With neither column,
                    // getColumnIndexOrThrow throws, and finally still closes the cursor.
                    int column = cursor.getColumnIndex("track_id");
                    if (column < 0)
                        column = cursor.getColumnIndexOrThrow("audio_id");
                    // Sized from the row count and filled in cursor order, so the queue order
                    // matches the list order.
                    trackIds = new long[cursor.getCount()];
                    for (int i = 0; cursor.moveToNext(); i++)
                        trackIds[i] = cursor.getLong(column);
                } finally {
                    cursor.close();
                }
                MediaQueue queue = MediaQueue.getInstance(context);
                queue.reset();
                // Keeps the queue's current mode.
                queue.add(new PlaylistManager.AddPlaylistParameter(trackIds), queue.getMode());
                return wasRunning;
            }

            @Override
            protected void onPostExecute(Boolean wasRunning) {
                // wasRunning is true only if a session existed at 607, so getInstance was non-null
                // there.
                if (wasRunning)
                    MixSession.getInstance().autoMixEngine().start();
            }
        }.execute();
    }
}
