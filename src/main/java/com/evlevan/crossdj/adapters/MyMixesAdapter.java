/*
 * Binds rows of a mix cursor to MyMixesViewHolder rows in a RecyclerView list that the base cursor
 * adapter may interleave with native ads. For each row it reads the title, cover_art and duration
 * columns and loads the cover in one of three ways. It marks as selected the play button of the
 * single position set through setCurrentMixIdPlaying. The two overridden ad hooks supply the ad
 * unit id and build the ad request.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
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
import com.evlevan.crossdj.adapters.holders.MyMixesViewHolder;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.squareup.picasso.Picasso;

import java.io.File;

public final class MyMixesAdapter extends RecyclerViewCursorAdapter<ClickableViewHolder> {

    private LayoutInflater mInflater;
    /**
     * Position whose play button shows as selected; -1, or any negative value, means none, and
     * only setCurrentMixIdPlaying changes it.
     */
    private int mCurrentPositionPlaying = -1;

    /**
     * Each constructor hands its arguments to the matching base constructor and caches the
     * inflater used by onCreateViewHolder; they differ only in the extra argument given to the
     * base class.
     */
    public MyMixesAdapter(Context context, Cursor c) {
        super(context, c);
        mInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    public MyMixesAdapter(Context context, Cursor c, int adsInterval) {
        super(context, c, adsInterval);
        mInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    public MyMixesAdapter(Context context, Cursor c, int[] itemViewTypes) {
        super(context, c, itemViewTypes);
        mInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onBindCursorToViewHolder(ClickableViewHolder viewHolder, int position) {
        final MyMixesViewHolder mmvh = (MyMixesViewHolder) viewHolder;
        String titleMix = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
        String coverPath = mCursor.getString(mCursor.getColumnIndexOrThrow("cover_art"));
        long durationInMs = mCursor.getLong(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));

        // An empty or null path sets the default art directly. Any other value that URLUtil
        // accepts, such as an http address, is loaded as a URL, and the rest, such as
        // /sdcard/mix.jpg, is loaded as a local file; both are resized to cover_size and
        // center-cropped.
        if (TextUtils.isEmpty(coverPath)) {
            mmvh.songArtworkImageView.setImageResource(R.drawable.artwork_default);
        } else if (URLUtil.isValidUrl(coverPath)) {
            Picasso.with(mContext).load(coverPath)
                    .resizeDimen(R.dimen.cover_size, R.dimen.cover_size)
                    .centerCrop().placeholder(R.drawable.artwork_default)
                    .into(mmvh.songArtworkImageView);
        } else {
            Picasso.with(mContext).load(new File(coverPath))
                    .resizeDimen(R.dimen.cover_size, R.dimen.cover_size)
                    .centerCrop().placeholder(R.drawable.artwork_default)
                    .into(mmvh.songArtworkImageView);
        }
        mmvh.songTitleTextView.setText(titleMix);
        mmvh.songDurationTextView.setText(CollectionUtils.convertTimeToPresentableString(durationInMs, true));
        // Set in both branches because holders are recycled: a holder last bound to the playing
        // row would otherwise keep its selected state.
        if (position == mCurrentPositionPlaying) {
            mmvh.playMixBtn.setSelected(true);
        } else {
            mmvh.playMixBtn.setSelected(false);
        }
    }

    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager currentRecyclerLayoutManager) {
        ViewGroup rowContainer = (ViewGroup) mInflater.inflate(R.layout.row_my_mix_item,parent,false);
        final MyMixesViewHolder mmvh = new MyMixesViewHolder(rowContainer, this);
        return mmvh;
    }

    /**
     * Takes a list position, stored in mCurrentPositionPlaying, not a mix id. Both the new and the
     * old position are refreshed so one row gains and the other loses the selected button: moving
     * from 3 to 5 rebinds rows 5 and 3, and passing -1 rebinds only the old row.
     */
    public void setCurrentMixIdPlaying(int positionPlaying) {
        int oldPosition = mCurrentPositionPlaying;
        mCurrentPositionPlaying = positionPlaying;

        if (mCurrentPositionPlaying >= 0) {
            notifyItemChanged(mCurrentPositionPlaying);
        }
        if (oldPosition >= 0) {
            notifyItemChanged(oldPosition);
        }
    }

    @Override
    protected String getAdUnitId() {
        return  "ca-app-pub-0000000000000000/0000000000";
    }

    @Override
    protected void launchAd(NativeExpressAdView adView) {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("1032AC967E56C1D80542B080DDE9BA3F")
                .build();
        adView.loadAd(adRequest);
    }
}
