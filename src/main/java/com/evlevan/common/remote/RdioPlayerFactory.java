package com.evlevan.common.remote;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.media.MediaInfo;

import java.io.IOException;

/**
 * Players for Rdio tracks: a MediaPlayer whose data source is the track's stream URL, as the
 * remote-media engine gives it for the track key.
 */
public class RdioPlayerFactory {
	/**
	 * The Rdio key of a track; a track's unique id is its Rdio key.
	 */
	public static String getTrackUniqueId(String mvUniqueId) {
		// The identity mapping keeps callers independent of how the Rdio key is stored.
		return mvUniqueId;
	}

	/**
	 * A player with its data source set, not yet prepared; null when there is no stream URL or it
	 * can't be opened.
	 */
	public static MediaPlayer getRdioPlayer(Context context, MediaInfo media, boolean isAutoplayed) {
		String url = MixSession.getDjMixInstance().remoteMedia()
				.getUrl(DjMixRemoteMedia.RemoteServices.RDIO, getTrackUniqueId(media.mvUniqueId));
		// A missing or empty stream URL gives no player at all.
		if (url == null || url.isEmpty())
			return null;
		MediaPlayer mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(context, Uri.parse(url));
		} catch (IOException e) {
			// Frees the native player before giving up, since the caller never sees it.
			mediaPlayer.release();
			return null;
		}
		// The caller has to prepare the player and later release it.
		return mediaPlayer;
	}
}
