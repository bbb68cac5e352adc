/*
 * Shows playlist rows from a cursor in a RecyclerView list that the base cursor adapter may mix
 * with native ads. Each row is an ItemViewHolder with the playlist name and the default artwork.
 * onCreateViewHolder hides the subtitle once per holder, onBindCursorToViewHolder sets only the
 * image and title, and the ad hooks match those in MyMixesAdapter.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weltavo.android.gms.ads.AdRequest;
import com.weltavo.android.gms.ads.NativeExpressAdView;
import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.holders.ItemViewHolder;

public class PlaylistsAdapter extends RecyclerViewCursorAdapter<ClickableViewHolder> {

    /**
     * Protected, so subclasses can inflate their own rows with it.
     */
    protected LayoutInflater mInflater;

    public PlaylistsAdapter(Context context, Cursor c) {
        super(context, c);
        mInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    public PlaylistsAdapter(Context context, Cursor c, int adsInterval) {
        super(context, c, adsInterval);
        mInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    public PlaylistsAdapter(Context context, Cursor c, int[] itemViewTypes){
        super(context, c, itemViewTypes);
        mInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onBindCursorToViewHolder(ClickableViewHolder viewHolder, int position) {
        // The cast requires every holder to be an ItemViewHolder, as onCreateViewHolder makes
        // them. The artwork is reset to the default on each bind, so a recycled holder never keeps
        // another row's image.
        ItemViewHolder ivh = (ItemViewHolder) viewHolder;

        ivh.artworkImageView.setImageResource(R.drawable.artwork_default);

        // getColumnIndex returns -1 for a missing column instead of throwing, unlike the other
        // adapters.
        String playlistName = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
        ivh.titleTextView.setText(playlistName);
    }

    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType, RecyclerView.LayoutManager currentRecyclerLayoutManager) {
        ViewGroup rowContainer = (ViewGroup) mInflater.inflate(R.layout.row_media_item,parent,false);
        ItemViewHolder ivh = new ItemViewHolder(rowContainer, this);
        // Hidden once when the holder is created; onBindCursorToViewHolder never shows it again,
        // so reused holders stay without a subtitle.
        ivh.subtitleTextView.setVisibility(View.GONE);
        return ivh;
    }

    @Override
    protected String getAdUnitId() {
        return  "ca-app-pub-0000000000000000/0000000000";
    }

    @Override
    protected void launchAd(NativeExpressAdView adView) {
        // Same request as in MyMixesAdapter: one registered test device id, loaded into the given
        // ad view.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("1032AC967E56C1D80542B080DDE9BA3F")
                .build();
        adView.loadAd(adRequest);
    }
}
