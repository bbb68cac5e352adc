/*
 * Lists the device's playlists from MediaStore, sortable by name or date added and filterable by
 * name. The first load creates a PlaylistsAdapter, with ads when InAppBillingManager asks for
 * them, and later loads only swap its cursor. A create button opens a dialog that inserts a
 * playlist when its name is not already taken. Tapping a row builds a PlaylistSongsFragment for
 * that playlist's members URI and hands it to the fragment-change listener. The two key constants
 * are shared with PlaylistSongsFragment.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.PlaylistsAdapter;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;

import java.text.Normalizer;

public final class PlaylistsFragment extends AbstractSongsFragment<Cursor> {

    /**
     * Key for the playlist name, used both in PlaylistSongsFragment's arguments and in the intent
     * extras it sends. PLAYLIST_URI_KEY carries the members URI to the add-songs activity.
     */
    public static final String PLAYLIST_NAME_KEY = "playlist_name";
    public static final String PLAYLIST_URI_KEY = "playlist_uri";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The playlist list offers no analysis options.
        setHasAnalysisOptions(false);
        mTitle = getString(R.string.playlists);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Defaults to sorting by name; the direction suffix is always appended. Example: index 1
        // descending gives "date_added DESC".
        String currentSortDBName = MediaStore.Audio.PlaylistsColumns.NAME;
        if (mSortColumns != null && mSortColumnIndex < mSortColumns.length) {
            currentSortDBName = mSortColumns[mSortColumnIndex].columnDBName;
        }
        currentSortDBName += mAscendantOrder ? " ASC" : " DESC";

        String selectionStr = null;
        String[] filterArgs = null;
        // Same two-form accent matching as the song lists, but only on the playlist name: once
        // with the NFD-decomposed text and once with the raw text.
        if (!TextUtils.isEmpty(mFilterText)) {
            String currentFilterAccentDecomposed = Normalizer.normalize(mFilterText, Normalizer.Form.NFD);
            selectionStr = "(name LIKE ? OR name LIKE ?)";
            filterArgs = new String[]{
                    "%" + currentFilterAccentDecomposed + "%",
                    "%" + mFilterText + "%"
            };
        }

        return new CursorLoader(getActivity(), mContentUri, null, selectionStr, filterArgs, currentSortDBName);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Results that arrive after the fragment is detached are ignored.
        if (getActivity() != null) {
            // The adapter is created once, on the first load; later loads go through changeCursor.
            if (mAdapter == null) {
                if (InAppBillingManager.shouldDisplayAds()) {
                    setRecyclerAdapter(new PlaylistsAdapter(getActivity(), data, getResources().getInteger(R.integer.ads_interval)));

                    // Posted so it runs after layout, once the width is known. The width is
                    // converted from pixels to dp with rounding, then 32 dp is subtracted.
                    // Example: 1080 px at density 3.0 gives 360 dp, minus 32, which is 328.
                    getRecyclerView().post(new Runnable() {
                        @Override
                        public void run() {
                            if (getRecyclerView() != null) {
                                mAdapter.setupAndLoadAds(
                                        (int) (getRecyclerView().getWidth() / getResources().getDisplayMetrics().density + 0.5f) - 2 * 16,
                                        80);
                            }
                        }
                    });
                } else {
                    setRecyclerAdapter(new PlaylistsAdapter(getActivity(), data));
                }
            } else {
                ((RecyclerViewCursorAdapter) mAdapter).changeCursor(data);
            }
            // A null or empty cursor shows the empty view. The subtitle is only updated for a
            // non-empty list, so otherwise it keeps its previous text.
            boolean shouldEnableEmptyView = data == null || data.getCount() <= 0;
            manageEmptyView(shouldEnableEmptyView);
            if (!shouldEnableEmptyView) {
                // subtitle set
                mSubtitle = getResources().getQuantityString(R.plurals.number_of_playlists, data.getCount(), data.getCount());
                onActionBarTitleChanged();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor from the adapter when the loader resets.
        if (mAdapter != null) {
            ((RecyclerViewCursorAdapter) mAdapter).changeCursor(null);
        }
    }

    @Override
    protected String getSortColumnIndexPrefName() {
        return "playlist_name_sort_column_index";
    }

    @Override
    protected String getSortOrientationPrefName() {
        return "playlist_name_sort_orientation_order";
    }

    @Override
    protected SortColumnItem[] getSortColumns() {
        SortColumnItem[] sortItems = new SortColumnItem[2];
        sortItems[0] = new SortColumnItem();
        sortItems[0].columnPresentableNameIndex = getString(R.string.name);
        sortItems[0].columnDBName = MediaStore.Audio.PlaylistsColumns.NAME;

        sortItems[1] = new SortColumnItem();
        sortItems[1].columnPresentableNameIndex = getString(R.string.creation_date);
        sortItems[1].columnDBName = MediaStore.Audio.PlaylistsColumns.DATE_ADDED;
        return sortItems;
    }

    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.playlists_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set custom message in empty view
        ((TextView) mEmptyView).setText(R.string.no_playlists_found);

        // Create playlist button
        View newPlaylistBtn = view.findViewById(R.id.create_playlist_btn);

        newPlaylistBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show modal window
                AlertDialog.Builder createDialogBuilder = new AlertDialog.Builder(getActivity());
                // A text field built in code is the dialog's only content, and its text becomes
                // the new playlist name.
                final EditText playlistField = new EditText(getActivity());
                playlistField.setHint(R.string.playlist_name);
                createDialogBuilder.setTitle(R.string.create_new_playlist);
                createDialogBuilder.setView(playlistField);

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case AlertDialog.BUTTON_POSITIVE: {
                                String playlistName = playlistField.getText().toString();

                                // check if playlist already exists
                                if (getActivity() != null) {
                                    ContentResolver currentContentResolver = getActivity().getContentResolver();
                                    // Checks for an existing playlist with exactly this name
                                    // before inserting.
                                    Cursor tempCursor = currentContentResolver.query(
                                            MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                                            null,
                                            MediaStore.Audio.PlaylistsColumns.NAME + " = ?",
                                            new String[]{playlistName},
                                            null);
                                    // A failed query shows an error toast and closes the dialog.
                                    if (tempCursor == null) {
                                        Toast.makeText(getActivity(), R.string.an_error_occured_this_playlist_cannot_be_created, Toast.LENGTH_SHORT).show();
                                        dialog.dismiss();
                                    } else {
                                        // A new name is inserted and the dialog dismissed. A taken
                                        // name only shows a toast and nothing is inserted.
                                        if (tempCursor.getCount() <= 0) {
                                            ContentValues playlistValues = new ContentValues();
                                            playlistValues.put(MediaStore.Audio.PlaylistsColumns.NAME, playlistName);
                                            currentContentResolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistValues);
                                            dialog.dismiss();
                                        } else {
                                            Toast.makeText(getActivity(), R.string.this_playlist_already_exists, Toast.LENGTH_SHORT).show();
                                        }
                                        tempCursor.close();
                                    }
                                }
                                break;
                            }
                            case AlertDialog.BUTTON_NEGATIVE:
                                dialog.cancel();
                                break;
                        }
                    }
                };
                createDialogBuilder.setPositiveButton(R.string.ok, onClickListener);
                createDialogBuilder.setNegativeButton(R.string.cancel, onClickListener);
                createDialogBuilder.show();
            }
        });
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder viewHolder, int position, View v) {
        // Reads the tapped row's name and id by column name from the adapter's cursor.
        Cursor c = ((RecyclerViewCursorAdapter) getRecyclerViewAdapter()).getCursorAtAdapterPosition(position);
        String playlistName = c.getString(c.getColumnIndex(MediaStore.Audio.PlaylistsColumns.NAME));
        // Builds the members URI for this playlist on external storage. It becomes the child
        // fragment's content_uri, and this fragment's URI, saved state and class name go under the
        // parent_* keys.
        Uri playlistUri = MediaStore.Audio.Playlists.Members.getContentUri("external"
                , c.getLong(c.getColumnIndex(MediaStore.Audio.Playlists._ID)));

        Bundle args = new Bundle();
        args.putString("titleName", playlistName);
        args.putParcelable("content_uri", playlistUri);
        args.putParcelable("parent_content_uri", mContentUri);
        args.putParcelable("parent_saved_state", getFragmentManager().saveFragmentInstanceState(PlaylistsFragment.this));
        args.putString("parent_class_name", getClass().getName());
        args.putString(PlaylistsFragment.PLAYLIST_NAME_KEY, playlistName);
        PlaylistSongsFragment songsfragment = new PlaylistSongsFragment();
        songsfragment.setArguments(args);
        // The child fragment is shown only if a fragment-change listener is set; otherwise the tap
        // has no effect.
        if (mChangeFragmentListener != null) {
            mChangeFragmentListener.onNeedToChangeFragment(PlaylistsFragment.this, songsfragment, null);
        }
    }

    @Override
    protected Uri getDefaultContentUri() {
        // The default source is the external-storage playlists table.
        return MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
    }

    @Override
    protected int getDefaultSearchHintRes() {
        return R.string.search_for_playlists;
    }
}
