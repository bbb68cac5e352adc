/*
 * Binds a session's track cursor to HistorySongViewHolder rows, reading every value by fixed
 * column index, so the query's column order and these constants must change together. Each row
 * shows the title, artist, duration, BPM, Camelot key, an optional track number and start offset,
 * and artwork chosen by the row's source table. Ad rows use the same getAdUnitId and launchAd
 * hooks as the other list adapters.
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
import android.webkit.URLUtil;

import com.weltavo.android.gms.ads.AdRequest;
import com.weltavo.android.gms.ads.NativeExpressAdView;
import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.holders.HistorySongViewHolder;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.KeyUtils;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Tracks of a session, from the UNION that CrossContentProvider builds for history tracks; its
 * columns are read by index.
 */
public class HistorySongsAdapter extends RecyclerViewCursorAdapter<ClickableViewHolder> {

    // Column order of the UNION query: track_number, _id, title, ref_table, artist, _data, cover,
    // bpm, duration, harmonic_key, start_time.
    public static final int TRACK_NUMBER_COL_INDEX = 0;
    /**
     * Index 1 (_id) is not read by this adapter.
     */
    public static final int TITLE_COL_INDEX = 2;
    public static final int REF_TABLE_COL_INDEX = 3;
    public static final int ARTIST_COL_INDEX = 4;
    public static final int TRACK_PATH_COL_INDEX = 5;
    /**
     * Album id for collection tracks, cover path or url for mixes and cloud tracks.
     */
    public static final int COVER_ART_COL_INDEX = 6;
    public static final int BPM_COL_INDEX = 7;
    public static final int DURATION_COL_INDEX = 8;
    public static final int KEY_COL_INDEX = 9;
    /**
     * Offset in ms from the start of the session.
     */
    public static final int START_TIME_COL_INDEX = 10;

    protected LayoutInflater mInflater;

    public HistorySongsAdapter(Context context, Cursor c) {
        super(context, c);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public HistorySongsAdapter(Context context, Cursor c, int adsInterval) {
        super(context, c, adsInterval);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager currentRecyclerLayoutManager) {
        ViewGroup rowContainer = (ViewGroup) mInflater.inflate(R.layout.row_song_item, parent, false);
        return new HistorySongViewHolder(rowContainer, this);
    }

    @Override
    public void onBindCursorToViewHolder(ClickableViewHolder viewHolder, int position) {
        HistorySongViewHolder hsvh = (HistorySongViewHolder) viewHolder;
        hsvh.songTitleTextView.setText(mCursor.getString(TITLE_COL_INDEX));
        hsvh.songArtistAlbumTextView.setText(mCursor.getString(ARTIST_COL_INDEX));
        hsvh.songDurationTextView.setText(CollectionUtils.convertTimeToPresentableString(mCursor.getLong(DURATION_COL_INDEX), false));
        long bpm = mCursor.getLong(BPM_COL_INDEX);
        // BPM of 0 or below shows empty text, which also clears a recycled row.
        hsvh.songBpmTextView.setText(bpm > 0 ? String.valueOf(bpm) : "");
        int harmonicKey = mCursor.getInt(KEY_COL_INDEX);
        // A negative key shows nothing; any other value is used as an index into
        // KeyUtils.CamelotKeys, so 0 gives its first entry.
        hsvh.songKeyTextView.setText(harmonicKey >= 0 ? KeyUtils.CamelotKeys.get(harmonicKey) : "");
        // Both views are optional in the row layout.
        if (hsvh.songTrackNumberTextView != null) {
            hsvh.songTrackNumberTextView.setText(String.valueOf(mCursor.getInt(TRACK_NUMBER_COL_INDEX)));
        }
        if (hsvh.songLabelTextView != null) {
            // The start offset goes through the same formatter as the duration, so it reads like a
            // time into the session.
            hsvh.songLabelTextView.setText(CollectionUtils.convertTimeToPresentableString(mCursor.getLong(START_TIME_COL_INDEX), false));
        }

        String cover = mCursor.getString(COVER_ART_COL_INDEX);
        // Collection rows keep an album id in the cover column, so it is read as a long and
        // appended to the album-art content uri; id 12 gives the uri ending in /12.
        if (TextUtils.equals(mCursor.getString(REF_TABLE_COL_INDEX), "collection")) {
            Uri artworkUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), mCursor.getLong(COVER_ART_COL_INDEX));
            Picasso.with(mContext).load(artworkUri)
                    .resizeDimen(R.dimen.cover_size, R.dimen.cover_size)
                    .centerCrop().placeholder(R.drawable.artwork_default)
                    .into(hsvh.songArtworkImageView);
        } else if (TextUtils.isEmpty(cover)) {
            // For mixes and cloud tracks, an empty or null cover falls back to the default
            // artwork.
            hsvh.songArtworkImageView.setImageResource(R.drawable.artwork_default);
        } else {
            (URLUtil.isValidUrl(cover) ? Picasso.with(mContext).load(cover) : Picasso.with(mContext).load(new File(cover)))
                    .resizeDimen(R.dimen.cover_size, R.dimen.cover_size)
                    .centerCrop().placeholder(R.drawable.artwork_default)
                    .into(hsvh.songArtworkImageView);
        }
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
