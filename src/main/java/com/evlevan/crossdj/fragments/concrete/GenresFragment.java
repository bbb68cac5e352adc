/*
 * Lists the device's audio genres from the media store and opens a genre's songs when one is
 * tapped. onCreateLoader builds a query on mContentUri, narrowed by mFilterText when it is set.
 * onLoadFinished creates the adapter from the first result, with ads when billing says so, or
 * swaps the new cursor into the existing adapter, then updates the empty view and subtitle.
 * onLoaderReset detaches the cursor. A tap reads the genre row from the adapter's cursor and hands
 * a GenreSongsFragment to mChangeFragmentListener.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.Genres;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.GenresAdapter;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;
import com.evlevan.crossdj.loaders.GenresLoader;

import java.text.Normalizer;

@SuppressWarnings("ConstantConditions")
public final class GenresFragment extends AbstractSongsFragment<Cursor> {
    @Override
    protected int getDefaultSearchHintRes() {
        return R.string.search_for_genres;
    }

    @Override
    protected Uri getDefaultContentUri() {
        return Genres.EXTERNAL_CONTENT_URI;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String selection = null;
        String[] selectionArgs = null;
        // If there's a filter
        if (!TextUtils.isEmpty(mFilterText)) {
            // NFD splits accented letters into a base letter plus a combining mark, so "é" becomes
            // "e" followed by a combining accent; trying both forms lets a name stored either way
            // match, and the % on each side makes it a substring match.
            final String currentFilterAccentDecomposed = Normalizer.normalize(mFilterText,
                    Normalizer.Form.NFD);
            // Match both the accent-decomposed and the raw filter text
            selection = "(" + Genres.NAME + " LIKE ? OR " + Genres.NAME + " LIKE ?)";
            selectionArgs = new String[]{"%" + currentFilterAccentDecomposed + "%",
                    "%" + mFilterText + "%"};
        }

        // Only _ID and NAME are projected, and onRecyclerItemClick reads exactly these two columns
        // back by name.
        return new GenresLoader(getActivity(), mContentUri,
                new String[]{Genres._ID, Genres.NAME},
                selection, selectionArgs,
                Genres.DEFAULT_SORT_ORDER);
    }

    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.songs_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) mEmptyView).setText(R.string.no_genres_found);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Genres have no sort columns, so sorting is off and getSortColumns and the two
        // preference-name getters below return null.
        setHasSortOrderOptions(false);
        setHasFastScrollerOptions(true);
        setHasAnalysisOptions(false);
        mTitle = getString(R.string.genres);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A load can finish after the fragment is detached, when getActivity is null and
        // getResources would fail, so the result is ignored then.
        if (getActivity() != null) {
            // The adapter is built once from the first cursor; later loads only swap the cursor
            // into it.
            if (mAdapter == null) {
                if (InAppBillingManager.shouldDisplayAds()) {
                    setRecyclerAdapter(new GenresAdapter(getActivity(), data, getResources().getInteger(R.integer.ads_interval)));
                    // Posted so the recycler width is read after layout rather than as 0, and the
                    // null check covers the view being gone by then. Pixels become dp with
                    // rounding: a 1080 px width at density 3.0 gives 360.5, truncated to 360,
                    // minus 32 gives 328.
                    getRecyclerView().post(new Runnable() {
                        @Override
                        public void run() {
                            if (getRecyclerView() != null) {
                                // Ad width in dp: recycler width minus horizontal margins
                                mAdapter
                                        .setupAndLoadAds(
                                                (int) ((getRecyclerView().getWidth() / getResources().getDisplayMetrics().density) + 0.5f) - (2 * 16),
                                                80
                                        );
                            }
                        }
                    });
                } else setRecyclerAdapter(new GenresAdapter(getActivity(), data));
            } else ((RecyclerViewCursorAdapter) mAdapter).changeCursor(data);

            // A null cursor counts as empty, and an empty result leaves the subtitle at its
            // previous value.
            boolean empty = data == null || data.getCount() <= 0;

            manageEmptyView(empty);

            if (!empty) {
                mSubtitle = getResources().getQuantityString(R.plurals.number_of_genres, data.getCount(), data.getCount());
                getActionBar().setSubtitle(mSubtitle);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mAdapter != null) {
            ((RecyclerViewCursorAdapter) mAdapter).changeCursor(null);
        }
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder viewHolder, int position, View v) {
        // retrieve the cursor
        final Cursor cursor = (((RecyclerViewCursorAdapter) getRecyclerViewAdapter()).getCursorAtAdapterPosition(position));
        final String genreName = cursor.getString(cursor.getColumnIndex(Audio.Genres.NAME));
        // retrieve the different songs
        final Uri genreMembersUri = Audio.Genres.Members.getContentUri("external", cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
        // Display the songs
        Bundle argsSongsFrag = new Bundle();
        argsSongsFrag.putString("titleName", genreName);
        argsSongsFrag.putParcelable("content_uri", genreMembersUri);

        // Besides the title and the genre's member URI, the child fragment receives this list's
        // content URI, saved state and class name in its arguments.
        argsSongsFrag.putParcelable("parent_content_uri", mContentUri);
        argsSongsFrag.putParcelable("parent_saved_state", getFragmentManager().saveFragmentInstanceState(this));
        argsSongsFrag.putString("parent_class_name", getClass().getName());

        GenreSongsFragment songsfragment = new GenreSongsFragment();
        songsfragment.setArguments(argsSongsFrag);
        // Without a listener the songs fragment is built but never shown.
        if (mChangeFragmentListener != null) {
            mChangeFragmentListener.onNeedToChangeFragment(this, songsfragment, null);
        }
    }

    @Override
    protected AbstractSongsFragment.SortColumnItem[] getSortColumns() {
        return null;
    }

    @Override
    protected String getSortOrientationPrefName() {
        return null;
    }

    @Override
    protected String getSortColumnIndexPrefName() {
        return null;
    }
}
