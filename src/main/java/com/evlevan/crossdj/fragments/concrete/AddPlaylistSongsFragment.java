/*
 * Shows the collection's songs as a searchable, sortable list in which the user ticks tracks to
 * add to a playlist. onCreateLoader fills a LocalQueryMediaInfo in two steps, text filter first
 * and sort order second, then turns it into a CursorLoader. onLoadFinished installs an
 * AddPlaylistSongsAdapter on the first load and swaps cursors after that. Row taps are passed to
 * that adapter, which keeps the checked track ids that retrieveTrackIdsAdded hands back to the
 * host activity. The query is driven by fields inherited from the base class: the filter text, the
 * sort index and direction, and the content URI.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.crossdj.AddPlaylistSongsActivity;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.AddPlaylistSongsAdapter;
import com.evlevan.crossdj.adapters.holders.AddPlaylistSongsViewHolder;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;
import com.evlevan.crossdj.providers.CrossContentProvider;

import java.text.Normalizer;
import java.util.HashSet;
import java.util.Set;

public final class AddPlaylistSongsFragment extends AbstractSongsFragment<Cursor> {

    /**
     * Host activity, assigned by the cast in onAttach.
     */
    private AddPlaylistSongsActivity mCallback;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This screen offers search and sort choices but no analysis options.
        setHasAnalysisOptions(false);
        setHasSearchOptions(true);
        setHasSortOrderOptions(true);

        mTitle = getString(R.string.add_to);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The check only logs and does not stop the cast below, so a host of another type throws
        // ClassCastException there.
        if (!(activity instanceof AddPlaylistSongsActivity))
            Log.e( "CrossDJ", " AddPlaylistSongsFragment cannot be called outside of AddPlaylistSongsActivity !" );
        mCallback = (AddPlaylistSongsActivity) activity;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The column list comes from CrossContentProvider.defaultSongColumns. Selection and sort
        // fields are filled in by the two helpers below.
        LocalQueryMediaInfo localQueryInfo = new LocalQueryMediaInfo();
        localQueryInfo.contentMediaUri = mContentUri;
        localQueryInfo.columnNames = CrossContentProvider.defaultSongColumns;

        // When the filter is empty, selection and args keep whatever values the
        // LocalQueryMediaInfo constructor gave them.
        computeFilterToLocalQuery(localQueryInfo);
        computeColumnSortToLocalQuery(localQueryInfo);

        return new CursorLoader(getActivity(), localQueryInfo.contentMediaUri, localQueryInfo.columnNames,
                localQueryInfo.selectionAndFilterStr, localQueryInfo.selectionAndFilterArgs, localQueryInfo.sortOrder);
    }

    /**
     * Matches the filter against title, album and artist. Each column is tested twice: once with
     * the NFD-decomposed text and once with the raw text, so rows match whichever Unicode form was
     * stored. For example, "é" decomposes into "e" followed by a combining acute accent.
     */
    private void computeFilterToLocalQuery(LocalQueryMediaInfo localQueryInfo) {
        if (!TextUtils.isEmpty(mFilterText)) {
            String currentFilterAccentDecomposed = Normalizer.normalize(mFilterText, Normalizer.Form.NFD);

            localQueryInfo.selectionAndFilterStr = new StringBuilder()
                    .append("(").append(MediaStore.Audio.AudioColumns.TITLE).append(" LIKE ? OR ")
                    .append(MediaStore.Audio.AudioColumns.TITLE).append(" LIKE ? OR ")
                    .append(MediaStore.Audio.AudioColumns.ALBUM).append(" LIKE ? OR ")
                    .append(MediaStore.Audio.AudioColumns.ALBUM).append(" LIKE ? OR ")
                    .append(MediaStore.Audio.AudioColumns.ARTIST).append(" LIKE ? OR ")
                    .append(MediaStore.Audio.AudioColumns.ARTIST).append(" LIKE ?)")
                    .toString();

            // The argument order must follow the placeholders: for each column, the decomposed
            // form comes first and the raw form second.
            localQueryInfo.selectionAndFilterArgs = new String[]{
                    "%" + currentFilterAccentDecomposed + "%",
                    "%" + mFilterText + "%",
                    "%" + currentFilterAccentDecomposed + "%",
                    "%" + mFilterText + "%",
                    "%" + currentFilterAccentDecomposed + "%",
                    "%" + mFilterText + "%"
            };
        }
    }

    /**
     * Starts from TITLE and switches to the chosen column only when the index falls within the
     * array. The direction is then appended; for example, index 3 with descending order gives "bpm
     * DESC ".
     */
    private void computeColumnSortToLocalQuery(LocalQueryMediaInfo localQueryInfo) {
        localQueryInfo.sortOrder = MediaStore.Audio.AudioColumns.TITLE;
        if (mSortColumns != null && mSortColumnIndex < mSortColumns.length) {
            localQueryInfo.sortOrder = mSortColumns[mSortColumnIndex].columnDBName;
        }
        localQueryInfo.sortOrder += mAscendantOrder ? " ASC " : " DESC ";
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The first result creates the adapter. Later results, such as a new search or sort, only
        // swap the cursor into the existing adapter.
        if (mAdapter == null)
            setRecyclerAdapter(new AddPlaylistSongsAdapter(getActivity(), data));
        else
            ((RecyclerViewCursorAdapter) mAdapter).changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor so rows are no longer read from data the loader is releasing.
        if (mAdapter != null)
            ((RecyclerViewCursorAdapter) mAdapter).changeCursor(null);
    }

    /**
     * Preference name for this screen's sort choice. AlbumsFragment uses album_-prefixed names, so
     * the two screens are stored apart.
     */
    @Override
    protected String getSortColumnIndexPrefName() {
        return "sort_column_index";
    }

    @Override
    protected String getSortOrientationPrefName() {
        return "sort_orientation_order";
    }

    @Override
    protected SortColumnItem[] getSortColumns() {
        // Array position is what mSortColumnIndex refers to, so reordering changes a stored
        // choice. "bpm" and "harmonic_key" are plain column names that must exist in the rows
        // behind the collection URI.
        SortColumnItem[] sortColumnItems = new SortColumnItem[6];

        sortColumnItems[0] = new SortColumnItem();
        sortColumnItems[0].columnPresentableNameIndex = getString(R.string.title);
        sortColumnItems[0].columnDBName = AudioColumns.TITLE;

        sortColumnItems[1] = new SortColumnItem();
        sortColumnItems[1].columnPresentableNameIndex = getString(R.string.artists);
        sortColumnItems[1].columnDBName = AudioColumns.ARTIST;

        sortColumnItems[2] = new SortColumnItem();
        sortColumnItems[2].columnPresentableNameIndex = getString(R.string.albums);
        sortColumnItems[2].columnDBName = AudioColumns.ALBUM;

        sortColumnItems[3] = new SortColumnItem();
        sortColumnItems[3].columnPresentableNameIndex = getString(R.string.bpm);
        sortColumnItems[3].columnDBName = "bpm";

        sortColumnItems[4] = new SortColumnItem();
        sortColumnItems[4].columnPresentableNameIndex = getString(R.string.duration);
        sortColumnItems[4].columnDBName = AudioColumns.DURATION;

        sortColumnItems[5] = new SortColumnItem();
        sortColumnItems[5].columnPresentableNameIndex = getString(R.string.key);
        sortColumnItems[5].columnDBName = "harmonic_key";

        return sortColumnItems;
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder holder, int position, View childView) {
        // Toggles the tapped row's checked state. The cast relies on onLoadFinished having
        // installed an AddPlaylistSongsAdapter.
        super.onRecyclerItemClick(holder, position, childView);
        ((AddPlaylistSongsAdapter)mAdapter).checkPosition((AddPlaylistSongsViewHolder) holder, position);
    }

    /**
     * Returns an empty set before the first load so callers still receive a set.
     */
    public Set<Long> retrieveTrackIdsAdded() {
        if (mAdapter == null)
            return new HashSet<>();
        else
            return ((AddPlaylistSongsAdapter)mAdapter).getTrackIdsAddedSet();
    }

    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.songs_fragment, container, false);
    }

    /**
     * The list comes from the app's own collection provider rather than MediaStore.
     */
    @Override
    protected Uri getDefaultContentUri() {
        return CrossMediaStore.Collection.CONTENT_URI;
    }

    @Override
    protected int getDefaultSearchHintRes() {
        return R.string.search_for_tracks;
    }
}
