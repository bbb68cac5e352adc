/*
 * Shows the tracks of one playlist and lets the user sort, filter, add, remove and edit them.
 * onCreateLoader builds the playlist query; for the bpm and key sort columns (indices 4 and 6) it
 * orders the query by audio id and hands the real order to PlaylistSongsLoader. After each load,
 * onLoadFinished stores that loader's final where clause in mTrackSelectionStr, and
 * computeAutomixQueryInfo later uses it to run the same sort against CrossMediaStore.Collection.
 * Editing does not touch the playlist directly. CreateTempPlaylistTask copies it into a temporary
 * playlist in the background, then opens the edit screen with both URIs.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.crossdj.AddPlaylistSongsActivity;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.EditPlaylistSongsActivity;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.cursors.MappedCursor;
import com.evlevan.crossdj.loaders.PlaylistSongsLoader;

import java.text.Normalizer;

public class PlaylistSongsFragment extends SongsFragment {

    /**
     * Read from the fragment arguments under PLAYLIST_NAME_KEY in onCreate, and null when there
     * are no arguments; it is passed on to the add and edit activities.
     */
    private String mPlaylistName;

    /**
     * Where clause of the last finished load, taken from PlaylistSongsLoader. It stays null until
     * the first onLoadFinished, and the automix query reuses it for bpm and key sorting.
     */
    private String mTrackSelectionStr;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set custom message in empty view
        ((TextView) mEmptyView).setText(R.string.this_playlist_does_not_contain_any_tracks_n_add_tracks_by_clicking_add_button);
    }

    @Override
    protected LocalQueryMediaInfo computeAnalysisQuery() {
        LocalQueryMediaInfo localQueryInfo = new LocalQueryMediaInfo();
        localQueryInfo.contentMediaUri = mContentUri;
        localQueryInfo.columnNames = new String[]{
                MediaStore.Audio.Playlists.Members.AUDIO_ID,
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.TITLE,
                MediaStore.Audio.Playlists.Members.DURATION
        };

        return localQueryInfo;
    }

    @Override
    protected LocalQueryMediaInfo computeAutomixQueryInfo() {
        LocalQueryMediaInfo localQueryInfo = new LocalQueryMediaInfo();
        // Indices 4 and 6 map to "bpm" and "harmonic_key" in getSortColumns. For those, the query
        // goes to the collection URI and is restricted by the where clause saved from the last
        // load. Every other sort runs on the playlist URI itself.
        if (mSortColumnIndex == 4 || mSortColumnIndex == 6) {
            localQueryInfo.contentMediaUri = CrossMediaStore.Collection.CONTENT_URI;
            localQueryInfo.selectionAndFilterStr = mTrackSelectionStr;
        } else {
            localQueryInfo.contentMediaUri = mContentUri;
        }
        computeColumnSortToLocalQuery(localQueryInfo);
        return localQueryInfo;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Fallback used when there are no sort columns or the index is out of range. The playlist
        // then keeps its play order, with no ASC/DESC suffix added.
        String currentSortDBName = "play_order";
        String realOrderBy = null;
        boolean orderedByBpm = false;
        if (mSortColumns != null && mSortColumnIndex < mSortColumns.length) {
            // Example: index 4 ascending gives a query sortOrder of audio_id, a realOrderBy of
            // "bpm ASC " and orderedByBpm true. Index 6 takes the same path with harmonic_key, so
            // the flag is set for key sorting as well.
            if (mSortColumnIndex == 4 || mSortColumnIndex == 6) {
                // Bpm and key columns are sorted by the loader itself, the query is ordered by audio id
                realOrderBy = mSortColumns[mSortColumnIndex].columnDBName;
                currentSortDBName = MediaStore.Audio.Playlists.Members.AUDIO_ID;
                orderedByBpm = true;
                realOrderBy += mAscendantOrder ? " ASC " : " DESC ";
            } else {
                // Example: index 1 descending gives "title DESC ", which is passed straight to the
                // query.
                currentSortDBName = mSortColumns[mSortColumnIndex].columnDBName;
                currentSortDBName += mAscendantOrder ? " ASC " : " DESC ";
            }
        }

        LocalQueryMediaInfo localQueryInfo = new LocalQueryMediaInfo();
        localQueryInfo.contentMediaUri = mContentUri;
        localQueryInfo.sortOrder = currentSortDBName;
        // Each of title, album and artist is matched twice: once against the NFD-decomposed text
        // and once against the raw text. This way both decomposed and precomposed accent forms
        // match. The six placeholders pair up in order with the six arguments below.
        if (!TextUtils.isEmpty(mFilterText)) {
            String currentFilterAccentDecomposed = Normalizer.normalize(mFilterText,
                    Normalizer.Form.NFD);
            localQueryInfo.selectionAndFilterStr = "("
                    + MediaStore.Audio.AudioColumns.TITLE + " LIKE ? OR "
                    + MediaStore.Audio.AudioColumns.TITLE + " LIKE ? OR "
                    + MediaStore.Audio.AudioColumns.ALBUM + " LIKE ? OR "
                    + MediaStore.Audio.AudioColumns.ALBUM + " LIKE ? OR "
                    + MediaStore.Audio.AudioColumns.ARTIST + " LIKE ? OR "
                    + MediaStore.Audio.AudioColumns.ARTIST + " LIKE ?)";
            localQueryInfo.selectionAndFilterArgs = new String[]{
                    "%" + currentFilterAccentDecomposed + "%",
                    "%" + mFilterText + "%",
                    "%" + currentFilterAccentDecomposed + "%",
                    "%" + mFilterText + "%",
                    "%" + currentFilterAccentDecomposed + "%",
                    "%" + mFilterText + "%"
            };
        }

        // The null projection asks for all columns. The loader receives the query sort together
        // with the bpm flag and real order, so it can reorder the rows itself.
        return new PlaylistSongsLoader(getActivity(), localQueryInfo.contentMediaUri, null
                , localQueryInfo.selectionAndFilterStr, localQueryInfo.selectionAndFilterArgs
                , localQueryInfo.sortOrder, orderedByBpm, realOrderBy);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // super is called first so the adapter gets the new cursor. The cast holds because
        // onCreateLoader here always returns a PlaylistSongsLoader.
        super.onLoadFinished(loader, data);
        PlaylistSongsLoader playlistSongsLoader = (PlaylistSongsLoader) loader;
        mTrackSelectionStr = playlistSongsLoader.getFinalWhereClause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mPlaylistName = args.getString(PlaylistsFragment.PLAYLIST_NAME_KEY);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.action_add_to_playlist: {
                Intent intent = new Intent(getActivity(), AddPlaylistSongsActivity.class);
                intent.putExtra(PlaylistsFragment.PLAYLIST_NAME_KEY, mPlaylistName);
                intent.putExtra(PlaylistsFragment.PLAYLIST_URI_KEY, mContentUri);
                startActivity(intent);
                break;
            }
            case R.id.action_edit_playlist: {
                // Editing works on a copy. The task shows a progress dialog, builds the temporary
                // playlist off the main thread, and opens the editor only if the copy succeeded.
                CreateTempPlaylistTask createTempPlaylistTask = new CreateTempPlaylistTask(getActivity(), mContentUri);
                createTempPlaylistTask.execute();
                break;
            }
            default:
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    protected void onPopulatePopupMenu(MenuInflater menuInflater, Menu menu, RecyclerView.ViewHolder itemViewHolder, int position) {
        menuInflater.inflate(R.menu.playlist_songs_popup_menu, menu);
    }

    @Override
    protected boolean onPopupMenuItemSelected(MenuItem item, RecyclerView.ViewHolder itemViewHolder, int position) {
        boolean consumed;

        if (item.getItemId() == R.id.action_remove_from_playlist) {
            // Maps the adapter position to its cursor row. The cast expects the adapter's cursor
            // to be a MappedCursor.
            Cursor c = ((RecyclerViewCursorAdapter) mAdapter).getCursorAtAdapterPosition(position);
            // Uses the playlist member id, not the audio id, so only this entry is removed even if
            // the same track appears more than once in the playlist.
            long playlistMemberId = ((MappedCursor) c).getPlaylistMemberId();

            removeSongFromPlaylist(playlistMemberId);
            consumed = true;
        } else {
            consumed = super.onPopupMenuItemSelected(item, itemViewHolder, position);
        }
        return consumed;
    }

    protected void removeSongFromPlaylist(long playlistMemberId) {
        ContentResolver contentResolver = getActivity().getContentResolver();
        // Deletes the single member row whose _ID equals the id. The id is a long, so it is
        // concatenated into the clause as a plain number.
        contentResolver.delete(mContentUri, MediaStore.Audio.Playlists.Members._ID + " = " + playlistMemberId, null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.playlist_songs_menu, menu);
    }

    @Override
    protected String getSortColumnIndexPrefName() {
        return "playlist_sort_column_index";
    }

    @Override
    protected String getSortOrientationPrefName() {
        return "playlist_sort_orientation_order";
    }

    @Override
    protected SortColumnItem[] getSortColumns() {
        // The order of these entries matters. Indices 4 (bpm) and 6 (harmonic_key) are hard-coded
        // in onCreateLoader and computeAutomixQueryInfo, so reordering them would send other
        // columns down the loader-sorted path.
        SortColumnItem[] sortItems = new SortColumnItem[7];
        sortItems[0] = new SortColumnItem();
        sortItems[0].columnPresentableNameIndex = getString(R.string.play_order);
        sortItems[0].columnDBName = MediaStore.Audio.Playlists.Members.PLAY_ORDER;

        sortItems[1] = new SortColumnItem();
        sortItems[1].columnPresentableNameIndex = getString(R.string.title);
        sortItems[1].columnDBName = MediaStore.Audio.Media.TITLE;

        sortItems[2] = new SortColumnItem();
        sortItems[2].columnPresentableNameIndex = getString(R.string.artists);
        sortItems[2].columnDBName = MediaStore.Audio.Media.ARTIST;

        sortItems[3] = new SortColumnItem();
        sortItems[3].columnPresentableNameIndex = getString(R.string.albums);
        sortItems[3].columnDBName = MediaStore.Audio.Media.ALBUM;

        sortItems[4] = new SortColumnItem();
        sortItems[4].columnPresentableNameIndex = getString(R.string.bpm);
        sortItems[4].columnDBName = "bpm";

        sortItems[5] = new SortColumnItem();
        sortItems[5].columnPresentableNameIndex = getString(R.string.duration);
        sortItems[5].columnDBName = MediaStore.Audio.Playlists.Members.DURATION;

        sortItems[6] = new SortColumnItem();
        sortItems[6].columnPresentableNameIndex = getString(R.string.key);
        sortItems[6].columnDBName = "harmonic_key";

        return sortItems;
    }

    /**
     * Does nothing if the fragment is no longer attached by the time the task finishes, or if the
     * task produced no URI.
     */
    private void openEditPlaylistActivity(Uri temporaryPlaylistUri) {
        if (getActivity() != null) {
            if (temporaryPlaylistUri != null) {
                Intent intent = new Intent(getActivity(), EditPlaylistSongsActivity.class);
                intent.putExtra("temp_playlist_uri", temporaryPlaylistUri);
                intent.putExtra("original_playlist_uri", mContentUri);
                intent.putExtra("playlist_name", mPlaylistName);
                startActivity(intent);
            }
        }
    }

    /**
     * Sequence: onPreExecute shows the dialog, doInBackground replaces any playlist named
     * Cross_Temp_Playlist with a fresh copy of the original's audio ids and play orders, and
     * onPostExecute dismisses the dialog and opens the editor. doInBackground returns null on
     * failure.
     */
    private class CreateTempPlaylistTask extends AsyncTask<Void, Void, Uri> {
        final ContentResolver contentResolver;
        final Uri originalPlaylistUri;
        ProgressDialog progress = null;

        public CreateTempPlaylistTask(Context ctx, Uri playlistUri) {
            contentResolver = ctx.getContentResolver();
            // The dialog is built from the context passed in and cannot be dismissed by touching
            // outside it, so the user waits for the copy to finish.
            progress = new ProgressDialog(ctx);
            progress.setMessage(getString(R.string.loading));
            progress.setCanceledOnTouchOutside(false);
            originalPlaylistUri = playlistUri;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progress != null) {
                progress.show();
            }
        }

        @Override
        protected Uri doInBackground(Void... params) {
            if (contentResolver == null) {
                return null;
            }

            ContentValues playlistValues = new ContentValues();
            Cursor tempCursor = contentResolver.query(
                    MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                    new String[]{
                            MediaStore.Audio.Playlists._ID
                    },
                    MediaStore.Audio.PlaylistsColumns.NAME + " = ?",
                    new String[]{
                            "Cross_Temp_Playlist"
                    },
                    null);
            if (tempCursor != null) {
                // Deleting by name removes every playlist with that name. The insert below
                // therefore starts from a single, empty temporary playlist.
                if (tempCursor.getCount() > 0) {
                    // Delete temp playlist if it already exists
                    contentResolver.delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                            MediaStore.Audio.PlaylistsColumns.NAME + " = ?", new String[]{"Cross_Temp_Playlist"});
                }
                tempCursor.close();
            }

            // Create temp playlist
            playlistValues.put(MediaStore.Audio.PlaylistsColumns.NAME, "Cross_Temp_Playlist");
            final Uri temporaryPlaylistUri = contentResolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistValues);
            // A null result, or the bare playlists URI, is treated as failure. The task then
            // returns null and no editor is opened.
            if (temporaryPlaylistUri == null || temporaryPlaylistUri == MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI)
                return null;

            // Get the songs of the definitive playlist and add them to the temp one
            tempCursor = contentResolver.query(
                    originalPlaylistUri,
                    new String[]{
                            MediaStore.Audio.Playlists.Members.AUDIO_ID,
                            MediaStore.Audio.Playlists.Members.PLAY_ORDER
                    },
                    null, null, null);
            if (tempCursor != null) {
                if (tempCursor.getCount() > 0) {
                    tempCursor.moveToFirst();

                    // The array is sized to the row count. After moveToFirst, the do-while runs
                    // once per row, so i ends exactly at the count.
                    ContentValues[] contents = new ContentValues[tempCursor.getCount()];
                    int i = 0;
                    do {
                        contents[i] = new ContentValues();
                        contents[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, tempCursor.getLong(0));
                        contents[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, tempCursor.getInt(1));
                        i++;
                    } while (tempCursor.moveToNext());

                    // A single bulkInsert adds every copied member. Because play_order is copied
                    // as well, the temporary playlist keeps the original order.
                    contentResolver.bulkInsert(temporaryPlaylistUri, contents);
                }
                tempCursor.close();
            }
            // Turns the new playlist URI into its members URI. For example, .../audio/playlists/42
            // becomes .../audio/playlists/42/members.
            return temporaryPlaylistUri.buildUpon().appendPath(MediaStore.Audio.Playlists.Members.CONTENT_DIRECTORY).build();
        }

        @Override
        protected void onPostExecute(Uri result) {
            if (progress != null) {
                progress.dismiss();
            }

            // On a null result the dialog is only dismissed and no activity is started.
            if (result != null) {
                openEditPlaylistActivity(result);
            }
        }
    }
}
