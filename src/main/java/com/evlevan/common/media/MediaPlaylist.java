package com.evlevan.common.media;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.evlevan.common.db.PlaylistManager;
import com.evlevan.mvlib.R;

/**
 * Wraps a playlist URI and forwards every operation to PlaylistManager, caching track counts.
 */
public class MediaPlaylist {

    protected Context mContext;
    // Uri to use to interact with the playlist
    protected Uri mPlaylistUri;

    // number of track this playlist represent. Just a cached value for later usage,
    // we need to update this value each time the playlist is loaded
    // and each time you update the playlist in order for it to be efficient,
    // it really depends on the use case. As long as you call updateNumTracksFromDB
    // it'll always be the max efficient way to get that count at the expense of a simple query
    protected int mNumTracks;
    // Same as above, just store a cache of the number of Online Tracks of that playlist.
    protected int mNumOnlineTracks;

    public MediaPlaylist(Context c, Uri playlistUri) {
        // Keeps the application context so the playlist does not hold an Activity alive.
        mContext = c.getApplicationContext();
        mPlaylistUri = playlistUri;
        // Queries the database right in the constructor, so building this object is not free.
        updateNumTracksFromDB();
    }

    /**
     * Returns null and shows a Toast for an empty name, a name already in use, or a failed
     * creation.
     */
    static public MediaPlaylist createPlaylist(Context c, String playlistName, ContentValues values,
            Uri playlistRootUri) {
        MediaPlaylist retval = null;
        if (TextUtils.isEmpty(playlistName)) {
            Toast.makeText(c, R.string.cannot_specify_an_empty_name_for_playlist, Toast.LENGTH_LONG)
                    .show();
        } else {
            if (PlaylistManager.getInstance(c)
                            .doesPlaylistExist(playlistName, playlistRootUri)) {
                Toast.makeText(c, R.string.playlist_name_already_exists_, Toast.LENGTH_LONG)
                        .show();
            } else {
                Uri returnedUri = PlaylistManager.getInstance(c)
                        .createNewPlaylist(values, playlistRootUri);
                // A null result or the root URI itself means no new playlist row was made.
                if (returnedUri != null && !returnedUri.equals(playlistRootUri)) {
                    retval = new MediaPlaylist(c, returnedUri);
                } else {
                    Toast.makeText(c, R.string.there_was_an_issue_during_playlist_creation,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        return retval;
    }

    public void updateNumTracksFromDB() {
        mNumTracks = PlaylistManager.getInstance(mContext).getNumTracks(mPlaylistUri);
        // The online count covers only tracks with the Rdio source type.
        mNumOnlineTracks = PlaylistManager.getInstance(mContext).getNumTracks(mPlaylistUri,
                MediaInfo.srcType_Rdio);
    }

    final public Uri getPlaylistUri() {
        return mPlaylistUri;
    }

    /**
     * Returns the number of tracks in this playlist. This method returns the cached
     * mNumTracks value, which is refreshed by updateNumTracksFromDB()
     */
    public int getCount() {
        // May be out of date until updateNumTracksFromDB is called again after a change.
        return mNumTracks;
    }

    public int getNumOnlineTracks() {
        return mNumOnlineTracks;
    }

    /**
     * Returns the number of tracks in this playlist for specific 'source' param.
     * Source could be local, rdio, soundcloud etc.
     * @param srcType Source identificator
     * @return the number of tracks of that source
     */
    public int getNumTracksForSource(int srcType) {
        return PlaylistManager.getInstance(mContext).getNumTracks(mPlaylistUri, srcType);
    }

    /**
     * Returns the MediaInfo for the requested index. This index starts at 0, so its usage is the
     * same as for Arrays.
     *
     * @param zeroBasedIndex
     * @return the MediaInfo for the given index in this playlist
     */
    MediaInfo getMediaInfo(int zeroBasedIndex) {
        // PlaylistManager counts positions from 1, so the zero-based index is shifted by one, e.g.
        // index 0 asks for track 1.
        return PlaylistManager.getInstance(mContext)
                .getTrackFromPlaylist(mPlaylistUri, zeroBasedIndex + 1);
    }

    public void callSpecificAction(int action, Bundle actionArgs) {
        PlaylistManager.getInstance(mContext)
                .callSpecificAction(mPlaylistUri, action, actionArgs);
    }

    /**
     * Use this method to move an item inside the playlist from one position to another. Warning
     * this method is preferred to swap for D&amp;D actions because it doesn't overlap every
     * elements between two positions of a swap
     *
     * @param from Index of item to move, index start at O
     * @param to   position where the targeted item will be inserted, index start at 0
     */
    public void move(int from, int to) {
        // The cached counts are not refreshed here, nor by add or the remove methods.
        PlaylistManager.getInstance(mContext).moveWithinPlaylist(mPlaylistUri, from, to);
    }

    /**
     * Use this method to swap two items inside the playlist based on their current index (position)
     *
     * @param index1 index of first item to swap. Index start at 0
     * @param index2 index of second item to swap. Index start at 0
     */
    public void swap(int index1, int index2) {
        PlaylistManager.getInstance(mContext).swapWithinPlaylist(mPlaylistUri, index1, index2);
    }

    /**
     * Use this method to add items to the current playlist as described by the given
     * {@link com.evlevan.common.db.PlaylistManager.AddPlaylistParameter AddPlaylistParameter}.
     *
     * @param playlist add parameter to use for adding items to the playlist
     */
    public void add(PlaylistManager.AddPlaylistParameter playlist) {
        PlaylistManager.getInstance(mContext).addTo(mPlaylistUri, playlist);
    }

    /**
     * Remove a media that has mediaId specified in parameter from the current playlist.
     *
     * @param mediaId Id of media to remove
     * @return true if media has been removed
     */
    public boolean removeMedia(long mediaId) {
        return PlaylistManager.getInstance(mContext).removeFromPlaylist(mediaId, mPlaylistUri);
    }

    /**
     * Use this method if you want to apply a specific selection criterion instead of removing
     * track based on their Id
     *
     * @param selection     String of selection to apply
     * @param selectionArgs array of parameter to use in selection
     * @return true if tracks have been removed
     */
    public boolean removeMediaWithSelection(String selection, String[] selectionArgs) {
        return PlaylistManager.getInstance(mContext)
                .removeFromPlaylist(mPlaylistUri, selection, selectionArgs);
    }

    public boolean removeAllTracksWithMediaId(long mediaId) {
        return PlaylistManager.getInstance(mContext).removeMediaIdFromPlaylist(mediaId, mPlaylistUri);
    }
}
