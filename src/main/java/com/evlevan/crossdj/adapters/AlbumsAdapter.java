/*
 * Binds album rows from a MediaStore album cursor. Each row's cover is loaded by Picasso from the
 * album-art content URI built from the album _ID, and its title and artist are set from the same
 * cursor row. Both constructors pass through to the cursor adapter base, one with item ids per
 * view type.
 */
package com.evlevan.crossdj.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.holders.ItemViewHolder;
import com.squareup.picasso.Picasso;

public class AlbumsAdapter extends RecyclerViewCursorAdapter<ClickableViewHolder> {

    protected LayoutInflater mInflater;

    public AlbumsAdapter(Context context, Cursor c, int[] itemsIdsForViewType) {
        super(context,c,itemsIdsForViewType);
        // Kept for onCreateViewHolder, which inflates each album row with it.
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public AlbumsAdapter(Context context, Cursor c) {
        super(context,c);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onBindCursorToViewHolder(ClickableViewHolder viewHolder, int position) {
        ItemViewHolder ivh = (ItemViewHolder) viewHolder;

        final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
        Uri uri = ContentUris.withAppendedId(sArtworkUri, mCursor.getLong(mCursor.getColumnIndex(MediaStore.Audio.Albums._ID)));

        // The placeholder shows until the image loads or if it fails, and the cover is scaled to
        // the square cover_size_big before the center crop.
        Picasso.with(mContext).load(uri)
                .placeholder(R.drawable.artwork_default)
                .resizeDimen(R.dimen.cover_size_big, R.dimen.cover_size_big)
                .centerCrop()
                .into(ivh.artworkImageView, null);
        // A missing column makes getColumnIndex return -1 and the getter throw; the error is
        // logged and neither text is set, so a recycled row keeps its previous texts.
        try{
            String albumTitle = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM));
            String albumArtist = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ARTIST));
            ivh.titleTextView.setText(albumTitle);
            ivh.subtitleTextView.setText(albumArtist);
        }catch (Exception e){
            Log.e("AlbumParser", "Cannot retrieve Album data");
        }
    }

    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType,
                                             RecyclerView.LayoutManager currentRecyclerLayoutManager) {
        ViewGroup rowContainer = (ViewGroup) mInflater.inflate(R.layout.case_media_item, parent, false);
        ItemViewHolder ivh = new ItemViewHolder(rowContainer, AlbumsAdapter.this);
        return ivh;
    }
}
