/*
 * Shows albums in a grid with search, sorting by name or artist, and a fast scroller. Tapping an
 * album opens SongsFragment for that album. onCreateLoader always excludes the CrossDJRecords
 * album, ANDs in an optional text filter and applies the chosen sort order. onLoadFinished binds
 * the cursor, toggles the empty view and shows the album count as subtitle. On a tap, the row's
 * name, artist and id go into a bundle together with this fragment's content URI, saved state and
 * class name, and the new fragment is passed to mChangeFragmentListener. ArtistsFragment opens
 * this class with an artist's album URI as content_uri.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AlbumColumns;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.AlbumsAdapter;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;

import java.text.Normalizer;

public final class AlbumsFragment extends AbstractSongsFragment<Cursor> {
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        //always filter CrossDJRecords album
        String selectionAndFilterStr = AlbumColumns.ALBUM + " IS NOT 'CrossDJRecords'";

        //create column sort order str
        String currentSortDBName = AlbumColumns.ALBUM;
        // Defaults to album name and uses the chosen column when the index is within the array.
        // Index 1 ascending gives "artist ASC".
        if (mSortColumns != null && mSortColumnIndex < mSortColumns.length) {
            currentSortDBName = mSortColumns[mSortColumnIndex].columnDBName;
        }
        currentSortDBName += mAscendantOrder ? " ASC" : " DESC";

        String[] selectionAndFilterArgs = null;
        if (!TextUtils.isEmpty(mFilterText)) {
            String currentFilterAccentDecomposed = Normalizer.normalize(mFilterText, Normalizer.Form.NFD);

            // Only album and artist are searched; each is tried with the decomposed text and with
            // the raw text.
            String filter = new StringBuilder()
                    .append("(").append(AlbumColumns.ALBUM).append(" LIKE ? OR ")
                    .append(AlbumColumns.ALBUM).append(" LIKE ? OR ")
                    .append(AlbumColumns.ARTIST).append(" LIKE ? OR ")
                    .append(AlbumColumns.ARTIST).append(" LIKE ?)")
                    .toString();

            selectionAndFilterArgs = new String[]{
                    "%" + currentFilterAccentDecomposed + "%",
                    "%" + mFilterText + "%",
                    "%" + currentFilterAccentDecomposed + "%",
                    "%" + mFilterText + "%"
            };

            // concatenateWhere joins both parts with AND, wrapping each in parentheses, so the
            // CrossDJRecords exclusion still holds while searching.
            selectionAndFilterStr = DatabaseUtils.concatenateWhere(selectionAndFilterStr, filter);
        }

        // A null projection returns every provider column, which covers the album, artist and _id
        // values the adapter and click handler read.
        return new CursorLoader(getActivity(), mContentUri, null,
                selectionAndFilterStr, selectionAndFilterArgs, currentSortDBName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasAnalysisOptions(false);

        // Fast scrolling is wired up through handleSectionIndexer in onRecyclerViewCreated.
        setHasFastScrollerOptions(true);

        mTitle = getString(R.string.albums);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The empty view is cast to TextView, so the layout must provide one.
        super.onViewCreated(view, savedInstanceState);
        ((TextView) mEmptyView).setText(R.string.no_albums);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (mAdapter == null)
            setRecyclerAdapter(new AlbumsAdapter(getActivity(), data));
        else
            ((RecyclerViewCursorAdapter) mAdapter).changeCursor(data);

        // Null or zero rows show the empty view. The subtitle is only updated when rows exist, so
        // an empty result keeps the previous count; 12 rows give the plural string for 12.
        boolean showEmptyView = data == null || data.getCount() <= 0;
        manageEmptyView(showEmptyView);
        if (!showEmptyView) {
            mSubtitle = getResources().getQuantityString(R.plurals.number_of_albums, data.getCount(), data.getCount());
            onActionBarTitleChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mAdapter != null)
            ((RecyclerViewCursorAdapter) mAdapter).changeCursor(null);
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder holder, int position, View childView) {
        super.onRecyclerItemClick(holder, position, childView);
        // The adapter returns its cursor moved to the tapped row.
        Cursor c = ((RecyclerViewCursorAdapter)getRecyclerViewAdapter()).getCursorAtAdapterPosition(position);

        String albumName = c.getString(c.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM));
        String artistName = c.getString(c.getColumnIndex(AlbumColumns.ARTIST));

        // _ID becomes the album URI that SongsFragment receives as content_uri.
        long albumId = c.getLong(c.getColumnIndex(BaseColumns._ID));
        Uri albumContentUri = CrossMediaStore.Collection.getAlbumUri(albumId);

        // The receiving fragment reads these keys; ArtistsFragment fills the same set.
        Bundle albumBundle = new Bundle();
        albumBundle.putString("titleName", albumName);
        albumBundle.putString("subtitleName", artistName);
        albumBundle.putParcelable("content_uri", albumContentUri);
        albumBundle.putParcelable("parent_content_uri", mContentUri);
        albumBundle.putParcelable("parent_saved_state",
                getFragmentManager().saveFragmentInstanceState(this));
        albumBundle.putString("parent_class_name", getClass().getName());
        SongsFragment songsfragment = new SongsFragment();
        songsfragment.setArguments(albumBundle);
        // Without a listener the fragment is built but never shown.
        if (mChangeFragmentListener != null)
            mChangeFragmentListener.onNeedToChangeFragment(this, songsfragment, null);
    }

    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.songs_fragment, container, false);
    }

    @Override
    protected void onRecyclerViewCreated(RecyclerView recyclerView) {
        // Skipped when detached, because resources and a context are needed. The grid column count
        // comes from numCoverInCollection.
        if (getActivity() != null) {
            handleSectionIndexer(recyclerView);
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(),
                    getResources().getInteger(R.integer.numCoverInCollection)));
        }
    }

    /**
     * Preference names separate from the song list's sort choice.
     */
    @Override
    protected String getSortColumnIndexPrefName() {
        return "album_sort_column_index";
    }

    @Override
    protected String getSortOrientationPrefName() {
        return "album_sort_orientation_order";
    }

    @Override
    protected SortColumnItem[] getSortColumns() {
        // mSortColumnIndex indexes this array, so the order matters.
        SortColumnItem[] sortColumnItems = new SortColumnItem[2];

        sortColumnItems[0] = new SortColumnItem();
        sortColumnItems[0].columnPresentableNameIndex = getString(R.string.name);
        sortColumnItems[0].columnDBName = AlbumColumns.ALBUM;

        sortColumnItems[1] = new SortColumnItem();
        sortColumnItems[1].columnPresentableNameIndex = getString(R.string.artists);
        sortColumnItems[1].columnDBName = AlbumColumns.ARTIST;

        return sortColumnItems;
    }

    @Override
    protected Uri getDefaultContentUri() {
        // Default when no content_uri argument leads elsewhere: all albums on external storage.
        return MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
    }

    @Override
    protected int getDefaultSearchHintRes() {
        return R.string.search_for_albums;
    }
}
