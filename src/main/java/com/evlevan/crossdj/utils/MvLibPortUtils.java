/*
 * Converts media rows and intents into MediaInfo records. The cursor form reads the current row of
 * an audio query, including its harmonic key and an album art URI built from the album id. The
 * intent form reads the extras of a track handed back in a result and leaves id and album empty.
 */
package com.evlevan.crossdj.utils;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.evlevan.common.media.MediaInfo;

public final class MvLibPortUtils {

	/**
	 * Reads only the row the cursor is on, so the caller must position it first. album_id is
	 * looked up with getColumnIndexOrThrow, which throws IllegalArgumentException when that column
	 * is missing.
	 */
	public static final MediaInfo getMediaInfoFromCursor(Cursor cursor) {
		final MediaInfo mediaInfo = new MediaInfo();

		//id
		mediaInfo.Id = cursor.getLong(cursor.getColumnIndex("_id"));
		// uniqueId
		mediaInfo.mvUniqueId = cursor.getString(cursor.getColumnIndex("track_id"));
		// track title
		mediaInfo.title = cursor.getString(cursor.getColumnIndex("title"));
		// track album
		mediaInfo.album = cursor.getString(cursor.getColumnIndex("album"));
		// track artist
		mediaInfo.artist = cursor.getString(cursor.getColumnIndex("artist"));
		// track bpm
		mediaInfo.Bpm = cursor.getLong(cursor.getColumnIndex("bpm"));
		// track Internal Mix Key
		final int harmonicKey = cursor.getInt(cursor.getColumnIndex("harmonic_key"));
		// we only want digital keys so set only is key is >= 0
		if (harmonicKey >= 0)
			mediaInfo.Key = KeyUtils.CamelotKeys.get(harmonicKey);

		// track path
		mediaInfo.filePath = cursor.getString(cursor.getColumnIndex("_data"));
		// track duration
		final String durationStr = cursor.getString(cursor.getColumnIndex("duration"));
		// Duration is parsed only when it is all digits, so values such as 12.5 or -1 leave
		// durationMs at its default.
		if (!TextUtils.isEmpty(durationStr) && TextUtils.isDigitsOnly(durationStr)) {
			mediaInfo.durationMs = Double.parseDouble(durationStr);
		}
		// sourceType of the media (local or remote, etc ...)
		mediaInfo.sourceType = 0;

		final long albumArtId = cursor.getLong(cursor.getColumnIndexOrThrow("album_id"));
		final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
		// The album id becomes the last path segment of the album art URI; for example, album 7
		// ends in /albumart/7.
		final Uri uri = ContentUris.withAppendedId(sArtworkUri, albumArtId);
		mediaInfo.artworkPath = uri.toString();

		return mediaInfo;
	}

	/**
	 * Id is fixed at 0 and album at null, since the intent carries neither. Duration falls back to
	 * 0 unless the extra is all digits.
	 */
	public static final MediaInfo getMediaInfoFromIntent(Intent data) {
		final MediaInfo mediaInfo = new MediaInfo();

		//id
		mediaInfo.Id = 0;
		// uniqueId
		mediaInfo.mvUniqueId = data.getStringExtra("trackUniqueId");
		// track duration
		final String durationStr = data.getExtras().getString("duration");
		mediaInfo.durationMs = 0;
		if (!TextUtils.isEmpty(durationStr) && TextUtils.isDigitsOnly(durationStr)) {
			mediaInfo.durationMs = Double.parseDouble(durationStr);
		}
		// title
		mediaInfo.title = data.getExtras().getString("title");
		// album
		mediaInfo.album = null;
		// artist
		mediaInfo.artist = data.getExtras().getString("artist");

		// The artworkUri extra is read as a Parcelable and stored in its string form.
		mediaInfo.artworkPath = data.getParcelableExtra("artworkUri").toString();

		mediaInfo.filePath = data.getStringExtra("trackPath");
		return mediaInfo;
	}
}
