package com.evlevan.crossdj.db;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.evlevan.common.db.PlaylistManager;
import com.evlevan.common.media.MediaInfo;

@SuppressWarnings("UnusedDeclaration")
public class CrossPlaylistManager extends PlaylistManager {

    static {
        // Static block maps the base class column names onto this app's playlist schema.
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
    /**
     * The factory is set on every call so the shared instance is created as this subclass and the
     * cast holds.
     */
    public static CrossPlaylistManager getInstance(Context context){
        PlaylistManager.setFactory(new CrossPlaylistManagerFactory());
        return (CrossPlaylistManager) PlaylistManager.getInstance(context);
    }

    protected CrossPlaylistManager(Context context){
        super(context);
    }

    @Override
    public int getNumTracks(Uri playlistId) {
        // Track counts are always reported as zero here, whatever the playlist.
        return 0;
    }

    @Override
    public int getNumTracks(Uri playlistId, int sourceType) {
        return 0;
    }

    @Override
    public boolean addToPlaylist(long mediaId, int playOrder, Uri playlistId) {
        return super.addToPlaylist(mediaId, playOrder, playlistId);
    }

    /**
     * The playlist editor removes one entry by its member row id (MappedCursor.getPlaylistMemberId),
     * so a track in the playlist twice loses only the swiped entry.
     */
    @Override
    public boolean removeFromPlaylist(long playlistMemberId, Uri playlistId) {
        return removeFromPlaylist(playlistId, MediaStore.Audio.Playlists.Members._ID + "=?",
                new String[]{String.valueOf(playlistMemberId)});
    }

    @Override
    protected MediaInfo getMediaInfoFromCursor(Cursor cursor) {
        return null;
    }

}
