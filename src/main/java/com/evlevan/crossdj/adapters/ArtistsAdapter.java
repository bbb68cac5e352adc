/*
 * Binds artist rows with the artist name, an album count text and a cover taken from one of the
 * artist's albums. The cover needs a MediaStore query, so each bind starts an AsyncTask that looks
 * up the artist's first album id in the background. Its result is then loaded as album art through
 * Picasso on the main thread. Each holder keeps its current task, so rebinding a recycled holder
 * cancels the previous lookup before starting a new one.
 */
package com.evlevan.crossdj.adapters;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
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

public class ArtistsAdapter extends RecyclerViewCursorAdapter<ClickableViewHolder> {

    protected LayoutInflater mInflater;

    public ArtistsAdapter(Context context, Cursor c) {
        super(context,c);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ArtistsAdapter(Context context, Cursor c, int[] itemsIdsForViewType) {
        super(context,c,itemsIdsForViewType);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onBindCursorToViewHolder(ClickableViewHolder viewHolder, int position) {
        final ItemViewHolder ivh = (ItemViewHolder) viewHolder;

        // cancel(false) does not interrupt a running query, but it makes isCancelled true and
        // stops onPostExecute from running, so an old artist's cover cannot land on the reused
        // row.
        if (ivh.currentTask != null){
            ivh.currentTask.cancel(false);
        }

        AsyncTask<Long, Void, Long> retrieveAlbumIdTask = new AsyncTask<Long, Void, Long>() {
            @Override
            protected Long doInBackground(Long... params) {
                // Stays null, meaning no cover, when there is no context, the id is negative, the
                // query returns no cursor, the artist has no albums, or the task was cancelled.
                Long albumId = null;
                long artistId = params[0];
                if (mContext != null && artistId >= 0) {
                    ContentResolver resolver = mContext.getContentResolver();
                    // Only the _ID column is projected, so getLong(0) reads it; no sort order is
                    // given, so the first album is whatever order the provider returns.
                    Cursor albumsCursor = resolver.query(MediaStore.Audio.Artists.Albums.getContentUri("external", artistId),
                            new String[]{MediaStore.Audio.Albums._ID},
                            null, null, null);
                    // The cursor is closed even when the task was cancelled before this check.
                    if (albumsCursor != null) {
                        if (!isCancelled() && albumsCursor.moveToFirst()) {
                            albumId = albumsCursor.getLong(0);
                        }
                        albumsCursor.close();
                    }
                }
                return albumId;
            }

            @Override
            protected void onPostExecute(Long albumId) {
                // A null album id leaves the default artwork set during the bind in place.
                if (albumId != null && mContext != null) {
                    final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                    Uri uri = ContentUris.withAppendedId(sArtworkUri, albumId);

                    Picasso.with(mContext).load(uri)
                            .resizeDimen(R.dimen.cover_size_big, R.dimen.cover_size_big)
                            .centerCrop()
                            .placeholder(R.drawable.artwork_default)
                            .into(ivh.artworkImageView);
                }
            }
        };
        ivh.currentTask = retrieveAlbumIdTask;
        // execute uses AsyncTask's serial executor, so lookups for different rows run one after
        // another.
        retrieveAlbumIdTask.execute(mCursor.getLong(mCursor.getColumnIndex(MediaStore.Audio.Artists._ID)));

        // Reset synchronously so a recycled row never shows the previous artist's cover while the
        // lookup is pending.
        ivh.artworkImageView.setImageResource(R.drawable.artwork_default);

        try{
            String artistName = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.ArtistColumns.ARTIST));
            int numAlbums = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Audio.ArtistColumns.NUMBER_OF_ALBUMS));
            String numAlbumsStr;
            // A zero or negative count uses the no_albums text; otherwise the plural resource is
            // chosen and formatted with the count, for example 3 selects the plural form for 3 and
            // inserts 3.
            if (numAlbums <= 0){
                numAlbumsStr = mContext.getResources().getString(R.string.no_albums);
            }else {
                numAlbumsStr = mContext.getResources().getQuantityString(R.plurals.number_of_albums, numAlbums, numAlbums);
            }
            ivh.titleTextView.setText(artistName);
            ivh.subtitleTextView.setText(numAlbumsStr);
        }catch (Exception e){
            Log.e("AlbumParser", "Cannot retrieve Album data");
        }
    }

    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType,
                                             RecyclerView.LayoutManager currentRecyclerLayoutManager) {
        ViewGroup rowContainer = (ViewGroup) mInflater.inflate(R.layout.case_media_item, parent, false);
        ItemViewHolder ivh = new ItemViewHolder(rowContainer, ArtistsAdapter.this);
        return ivh;
    }
}
