/*
 * Adapts the shared PlaylistManager to this app's playlist provider. The static block sets the
 * base column names, getInstance installs a factory that builds this class before asking the base
 * for its instance, and queue rows are enriched with collection data read by MvLibPortUtils.
 */
package com.evlevan.crossdj.db;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.evlevan.common.db.PlaylistManager;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.crossdj.utils.MvLibPortUtils;

@SuppressWarnings("UnusedDeclaration")
public class CrossPlaylistManager extends PlaylistManager {

    static {
        // Runs at class initialization, which the first getInstance call triggers, so the base
        // class has these names before any instance exists.
        COLUMN_AUDIO_ID = "audio_id";
        COLUMN_PLAY_ORDER = "play_order";
        COLUMN_PLAYLIST_NAME = "name";
        COLUMN_SOURCE_TYPE = "none";
    }

    public static class CrossPlaylistManagerFactory implements PlaylistManagerFactory{
        @Override
        public PlaylistManager create(Context context) {
            return new CrossPlaylistManager(context);
        }
    }
    public static CrossPlaylistManager getInstance(Context context){
        // The cast holds only if the base instance was created through this factory.
        PlaylistManager.setFactory(new CrossPlaylistManagerFactory());
        return (CrossPlaylistManager) PlaylistManager.getInstance(context);
    }

    protected CrossPlaylistManager(Context context){
        super(context);
    }

    @Override
    public int getNumTracks(Uri playlistId) {
        return super.getNumTracks(playlistId);
    }

    @Override
    public int getNumTracks(Uri playlistId, int sourceType) {
        // Counts per source type are not kept here; every call returns 0.
        return 0;
    }

    @Override
    public boolean addToPlaylist(long mediaId, int playOrder, Uri playlistId) {
        return super.addToPlaylist(mediaId, playOrder, playlistId);
    }

    /**
     * A queue row carries its track's collection columns: the unique id is the track_id, as in
     * the library's lists, with the BPM, key and album art of the collection.
     */
    @Override
    protected MediaInfo getMediaInfoFromCursor(Cursor cursor) {
        MediaInfo mediaInfo = super.getMediaInfoFromCursor(cursor);
        MediaInfo track = MvLibPortUtils.getMediaInfoFromCursor(cursor);
        mediaInfo.mvUniqueId = track.mvUniqueId;
        mediaInfo.Bpm = track.Bpm;
        mediaInfo.Key = track.Key;
        mediaInfo.artworkPath = track.artworkPath;
        return mediaInfo;
    }

}
