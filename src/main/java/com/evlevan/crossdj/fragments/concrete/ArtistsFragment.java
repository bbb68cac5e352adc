/*
 * Shows artists in a grid with a fast scroller, searchable by name and always sorted by artist.
 * Sort and options menus are turned off, so the sort getters return null. Loading follows the same
 * pattern as the other lists: the first load creates an ArtistsAdapter, later loads swap cursors,
 * and the empty view and count subtitle follow the row count. Tapping an artist opens
 * AlbumsFragment on that artist's album URI, with the album count as its subtitle.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.database.Cursor;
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
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.ArtistsAdapter;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;

import java.text.Normalizer;

public final class ArtistsFragment extends AbstractSongsFragment<Cursor> {
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // With no filter, both stay null and the loader returns every artist.
        String selectionAndFilterStr = null;
        String[] selectionAndFilterArgs = null;
        if (!TextUtils.isEmpty(mFilterText)) {
            String currentFilterAccentDecomposed = Normalizer.normalize(mFilterText, Normalizer.Form.NFD);

            selectionAndFilterStr = new StringBuilder()
                    .append("(").append(AlbumColumns.ARTIST).append(" LIKE ? OR ")
                    .append(AlbumColumns.ARTIST).append(" LIKE ?)")
                    .toString();

            // Decomposed text first and raw text second, matching the two placeholders.
            selectionAndFilterArgs = new String[]{
                    "%" + currentFilterAccentDecomposed + "%", "%" + mFilterText + "%",
            };

        }
        // The order is fixed to artist name, since this screen offers no sort choice.
        return new CursorLoader(getActivity(), mContentUri, null,
                selectionAndFilterStr, selectionAndFilterArgs, AlbumColumns.ARTIST);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sorting is off, which is why the three sort getters below return null.
        setHasOptionsMenu(false);
        setHasSortOrderOptions(false);
        setHasAnalysisOptions(false);

        setHasFastScrollerOptions(true);

        mTitle = getString(R.string.artists);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) mEmptyView).setText(R.string.no_artists_found);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (mAdapter == null)
            setRecyclerAdapter(new ArtistsAdapter(getActivity(), data));
        else
            ((RecyclerViewCursorAdapter) mAdapter).changeCursor(data);

        // The subtitle changes only when at least one artist is found.
        boolean showEmptyView = data == null || data.getCount() <= 0;
        manageEmptyView(showEmptyView);
        if (!showEmptyView) {
            mSubtitle = getResources().getQuantityString(R.plurals.number_of_artists, data.getCount(), data.getCount());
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
        Cursor c = ((RecyclerViewCursorAdapter)getRecyclerViewAdapter()).getCursorAtAdapterPosition(position);

        int numAlbums = c.getInt(c.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS));
        String numAlbumsStr;
        // Zero or fewer albums shows the plain no_albums text; 3 picks the plural form for 3.
        if (numAlbums <= 0)
            numAlbumsStr = getResources().getString(R.string.no_albums);
        else
            numAlbumsStr = getResources().getQuantityString(R.plurals.number_of_albums, numAlbums, numAlbums);

        String artistName = c.getString(c.getColumnIndex(AlbumColumns.ARTIST));
        long artistId = c.getLong(c.getColumnIndex(BaseColumns._ID));
        // Album list for this artist on the external volume. AlbumsFragment still adds its
        // CrossDJRecords exclusion on top.
        Uri artistContentUri = MediaStore.Audio.Artists.Albums.getContentUri("external", artistId);

        Bundle argumentsBundle = new Bundle();
        argumentsBundle.putString("titleName", artistName);
        argumentsBundle.putString("subtitleName", numAlbumsStr);
        argumentsBundle.putParcelable("content_uri", artistContentUri);
        argumentsBundle.putParcelable("parent_content_uri", mContentUri);
        argumentsBundle.putParcelable("parent_saved_state",
                getFragmentManager().saveFragmentInstanceState(this));
        argumentsBundle.putString("parent_class_name", getClass().getName());
        AlbumsFragment albumsFragment = new AlbumsFragment();
        albumsFragment.setArguments(argumentsBundle);
        // No fragment change happens when no listener is set.
        if (mChangeFragmentListener != null)
            mChangeFragmentListener.onNeedToChangeFragment(this, albumsFragment, null);
    }

    @Override
    protected void onRecyclerViewCreated(RecyclerView recyclerView) {
        // Resources and a context are needed, so nothing is set up while detached.
        if (getActivity() != null) {
            handleSectionIndexer(recyclerView);
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(),
                    getResources().getInteger(R.integer.numCoverInCollection)));
        }
    }

    /**
     * No sort preferences are kept, since sorting is disabled in onCreate.
     */
    @Override
    protected String getSortColumnIndexPrefName() {
        return null;
    }

    @Override
    protected String getSortOrientationPrefName() {
        return null;
    }

    @Override
    protected SortColumnItem[] getSortColumns() {
        return null;
    }

    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.songs_fragment, container, false);
    }

    @Override
    protected Uri getDefaultContentUri() {
        return MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
    }

    @Override
    protected int getDefaultSearchHintRes() {
        return R.string.search_for_artists;
    }
}
