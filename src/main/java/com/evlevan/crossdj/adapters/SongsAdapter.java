/*
 * Turns each row of a collection cursor into a SongViewHolder row. onBindCursorToViewHolder reads
 * the columns by name, builds the album-art uri from album_id and hands everything to bindSong,
 * which FileAdapter also calls for its file entries. CrossUtils.computeTextColor then colours the
 * row from its track_id. A missing column makes getColumnIndexOrThrow throw during binding.
 */
package com.evlevan.crossdj.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.weltavo.android.gms.ads.AdRequest;
import com.weltavo.android.gms.ads.NativeExpressAdView;
import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.holders.SongViewHolder;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.utils.KeyUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * Song rows from a collection cursor (CrossContentProvider.defaultSongColumns): title, artist and
 * album, duration, BPM, key and album cover; tracks loaded in a deck or already played are
 * coloured.
 */
public class SongsAdapter extends RecyclerViewCursorAdapter<ClickableViewHolder> {

    protected LayoutInflater mInflater;

    public SongsAdapter(Context context, Cursor c) {
        super(context, c);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public SongsAdapter(Context context, Cursor c, int adsInterval) {
        super(context, c, adsInterval);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager currentRecyclerLayoutManager) {
        ViewGroup rowContainer = (ViewGroup) mInflater.inflate(R.layout.row_song_item, parent, false);
        SongViewHolder svh = new SongViewHolder(rowContainer, this);
        // SongViewHolder leaves its menu button unwired; the song list opens its popup from it.
        if (svh.contextMenuImageButton != null) {
            svh.contextMenuImageButton.setOnClickListener(svh);
        }
        return svh;
    }

    @Override
    public void onBindCursorToViewHolder(ClickableViewHolder viewHolder, int position) {
        SongViewHolder svh = (SongViewHolder) viewHolder;
        // -1 means no key found yet
        int harmonicKey = mCursor.getInt(mCursor.getColumnIndexOrThrow("harmonic_key"));
        // Every row gets an album-art request: the album id is appended to the album-art content
        // uri, so id 7 gives the uri ending in /7.
        Uri artworkUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"),
                mCursor.getLong(mCursor.getColumnIndexOrThrow("album_id")));
        bindSong(svh, mCursor.getString(mCursor.getColumnIndexOrThrow("title")),
                mCursor.getString(mCursor.getColumnIndexOrThrow("artist")),
                mCursor.getString(mCursor.getColumnIndexOrThrow("album")),
                mCursor.getLong(mCursor.getColumnIndexOrThrow("duration")),
                mCursor.getLong(mCursor.getColumnIndexOrThrow("bpm")),
                harmonicKey >= 0 ? KeyUtils.CamelotKeys.get(harmonicKey) : "",
                Picasso.with(mContext).load(artworkUri));

        // The track_id string decides the colour. It runs on every bind because holders are reused
        // for other rows.
        CrossUtils.computeTextColor(svh, mCursor.getString(mCursor.getColumnIndexOrThrow("track_id")));
    }

    /**
     * Binds a song row (also FileAdapter's): title, "artist - album" (the artist alone with no
     * album), duration, BPM when above 0, key, and the artwork request with the default artwork as
     * placeholder, cropped to the cover size.
     */
    static void bindSong(SongViewHolder svh, String title, String artist, String album, long durationMs,
                         long bpm, String key, RequestCreator artwork) {
        svh.songTitleTextView.setText(title);
        // An empty or null album leaves the artist alone; artist X with album Y gives "X - Y".
        svh.songArtistAlbumTextView.setText(TextUtils.isEmpty(album) ? artist : artist + " - " + album);
        svh.songDurationTextView.setText(CollectionUtils.convertTimeToPresentableString(durationMs, false));
        // Setting empty text for a BPM of 0 or below keeps a recycled row from showing an earlier
        // value.
        svh.songBpmTextView.setText(bpm > 0 ? String.valueOf(bpm) : "");
        svh.songKeyTextView.setText(key);
        // The placeholder is set before into() so it shows while the image loads; resizeDimen with
        // centerCrop fills a cover_size square and crops the overflow.
        artwork.placeholder(R.drawable.artwork_default)
                .resizeDimen(R.dimen.cover_size, R.dimen.cover_size)
                .centerCrop()
                .into(svh.songArtworkImageView);
    }

    @Override
    protected String getAdUnitId() {
        return "ca-app-pub-0000000000000000/0000000000";
    }

    @Override
    protected void launchAd(NativeExpressAdView adView) {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("1032AC967E56C1D80542B080DDE9BA3F")
                .build();
        adView.loadAd(adRequest);
    }
}
