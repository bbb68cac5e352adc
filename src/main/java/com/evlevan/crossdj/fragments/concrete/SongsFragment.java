/*
 * Shows the tracks of a content URI in a recycler view, loading them with a CursorLoader whose
 * selection comes from the search text and whose order comes from the chosen sort column. Loaded
 * cursors go to a SongsAdapter, which may interleave ads, and the track count becomes the action
 * bar subtitle. Clicking a row hands its media info, an automix query and a label to the hosting
 * CollectionActivity. The row popup menu opens a dialog that adds the track to an existing
 * MediaStore playlist or a newly named one, appending it after the current members. Query state
 * such as mContentUri, mFilterText, the sort fields and mAdapter is inherited from
 * AbstractSongsFragment.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.SongsAdapter;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;
import com.evlevan.crossdj.providers.CrossContentProvider;
import com.evlevan.crossdj.utils.MvLibPortUtils;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

public class SongsFragment extends AbstractSongsFragment<Cursor> {

    /**
     * Written only in onRecyclerItemClick, where it is created on first use and holds the last
     * clicked position under "cursorPosition".
     */
    private Bundle mDataToSave;

    public SongsFragment() {
    }

    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.songs_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The cast needs the layout's empty view to be a TextView, or a ClassCastException is
        // thrown.
        super.onViewCreated(view, savedInstanceState);
        ((TextView) mEmptyView).setText(R.string.use_usb_wire_to_copy_music_from_your_computer_to_your_device);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Every song column is requested; the filter and sort helpers then fill in the selection,
        // its arguments and the sort order before the loader is built.
        LocalQueryMediaInfo localQueryInfo = new LocalQueryMediaInfo();
        localQueryInfo.contentMediaUri = mContentUri;
        localQueryInfo.columnNames = CrossContentProvider.defaultSongColumns;

        computeFilterToLocalQuery(localQueryInfo);

        computeColumnSortToLocalQuery(localQueryInfo);

        return new CursorLoader(getActivity(), localQueryInfo.contentMediaUri, localQueryInfo.columnNames, localQueryInfo.selectionAndFilterStr, localQueryInfo.selectionAndFilterArgs, localQueryInfo.sortOrder);
    }

    protected void computeFilterToLocalQuery(LocalQueryMediaInfo localQueryInfo) {
        // With no search text the selection and arguments are not set here, so the query applies
        // no filter of its own.
        if (!TextUtils.isEmpty(mFilterText)) {
            // NFD splits accented letters into a base letter plus a combining mark, so "é" becomes
            // "e" followed by a combining acute. Each column is matched against both the
            // decomposed and the typed text, so rows stored in either form match. The six
            // arguments follow the placeholders in pairs: title, album, artist.
            String currentFilterAccentDecomposed = Normalizer.normalize(mFilterText, Normalizer.Form.NFD);
            localQueryInfo.selectionAndFilterStr = "(title LIKE ? OR title LIKE ? OR album LIKE ? OR album LIKE ? OR artist LIKE ? OR artist LIKE ?)";
            localQueryInfo.selectionAndFilterArgs = new String[] { "%" + currentFilterAccentDecomposed + "%", "%" + mFilterText + "%", "%" + currentFilterAccentDecomposed  + "%", "%" + mFilterText + "%", "%" + currentFilterAccentDecomposed  + "%", "%" + mFilterText + "%" };
        }
    }

    protected void computeColumnSortToLocalQuery(LocalQueryMediaInfo localQueryInfo) {
        // Trace: with index 3 selected and descending order the result is "bpm DESC ". With no
        // sort columns, or an index past the end, it is "title ASC " or "title DESC ".
        localQueryInfo.sortOrder = "title";
        if (mSortColumns != null && mSortColumnIndex < mSortColumns.length)
            localQueryInfo.sortOrder = mSortColumns[mSortColumnIndex].columnDBName;
        localQueryInfo.sortOrder += mAscendantOrder ?  " ASC " : " DESC ";
    }

    @Override
    protected LocalQueryMediaInfo computeAnalysisQuery() {
        // Same filter and sort as the list query, but only four columns: track id, file path,
        // title and duration. The query is returned for the caller to run.
        LocalQueryMediaInfo localQueryInfo = new LocalQueryMediaInfo();
        localQueryInfo.contentMediaUri = mContentUri;
        localQueryInfo.columnNames = new String[] { "track_id", MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION };

        computeFilterToLocalQuery(localQueryInfo);

        computeColumnSortToLocalQuery(localQueryInfo);

        return localQueryInfo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A title already set is kept; the songs string is only a default.
        if (TextUtils.isEmpty(mTitle))
            mTitle = getString(R.string.songs);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Results are ignored once the fragment has no activity or is detached, because the code
        // below needs the activity and its resources.
        if (getActivity() != null && !isDetached()) {
            // The first load creates the adapter; later loads swap the cursor into the existing
            // one.
            if (mAdapter == null) {
                if (InAppBillingManager.shouldDisplayAds()) {
                    setRecyclerAdapter(new SongsAdapter(getActivity(), data, getResources().getInteger(R.integer.ads_interval)));
                    // Posted so it runs after layout, when the recycler view has a width. The
                    // pixel width is turned into dp with rounding, then reduced by 32: 1080 px at
                    // density 3.0 gives 360.5, then 360, then 328 dp wide by 80 high.
                    getRecyclerView().post(new Runnable() {
                        @Override
                        public void run() {
                            // The view can be gone by the time the posted runnable runs.
                            if (getRecyclerView() != null)
                                mAdapter.setupAndLoadAds((int) (getRecyclerView().getWidth() / getResources().getDisplayMetrics().density + 0.5f) - 32, 80);
                        }
                    });
                } else
                    setRecyclerAdapter(new SongsAdapter(getActivity(), data));
            } else {
                ((RecyclerViewCursorAdapter) mAdapter).changeCursor(data);
            }

            // A null cursor counts as empty, so the count is only read when it is not null.
            boolean isEmpty =  data == null || data.getCount() <= 0;
            manageEmptyView(isEmpty);

            if (!isEmpty) {
                // The count is passed twice: once to pick the plural form and once as the format
                // argument.
                mSubtitle = getResources().getQuantityString(R.plurals.number_of_tracks, data.getCount(), data.getCount());
            } else {
                mSubtitle = "";
            }

            // Lets the action bar pick up the new subtitle.
            onActionBarTitleChanged();
        }
    }

    /**
     * Picks the label from mContentUri: the exact collection URI means all tracks. A URI
     * containing the collection URI plus "/album" is labelled an album, one containing the
     * external playlists URI a playlist. Any other URI is labelled a genre. The last three use the
     * current action bar title as the name.
     */
    private String getAutomixDescription() {
        String automixStuff;
        if (mContentUri.equals(CrossMediaStore.Collection.CONTENT_URI))
            automixStuff = getString(R.string.all_tracks);
        else if (mContentUri.toString().contains(CrossMediaStore.Collection.CONTENT_URI.toString() + "/album"))
            automixStuff = getActionBar().getTitle() + " ( " + getString(R.string.album) + " )";
        else if (mContentUri.toString().contains(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI.toString()))
            automixStuff = getActionBar().getTitle() + " ( " + getString(R.string.playlist) + " )";
        else
            automixStuff = getActionBar().getTitle() + " ( " + getString(R.string.genre) + " )";
        // The chosen label is formatted into the automixing string.
        return getString(R.string.automixing, automixStuff);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Dropping the cursor keeps the adapter from reading one the loader is about to release.
        if (mAdapter != null)
            ((RecyclerViewCursorAdapter) mAdapter).changeCursor(null);
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder viewHolder, int position, View v) {
        super.onRecyclerItemClick(viewHolder, position, v);
        if (mDataToSave == null)
            mDataToSave = new Bundle();
        mDataToSave.putInt("cursorPosition", position);
        // Rows are read through the adapter's position mapping, and the queue index comes from
        // getPositionForContent rather than the raw position.
        Cursor c = ((RecyclerViewCursorAdapter) mAdapter).getCursorAtAdapterPosition(position);
        MediaInfo mediaInfo = MvLibPortUtils.getMediaInfoFromCursor(c);
        mediaInfo.tmpQueueIndex = mAdapter.getPositionForContent(position);
        // The automix query keeps the URI and sort order but carries no filter or column list, so
        // automix is not limited to the current search matches.
        LocalQueryMediaInfo localQueryInfo = computeAutomixQueryInfo();
        ((CollectionActivity) getActivity()).onMediaSelected(this, mediaInfo, localQueryInfo, getAutomixDescription());
    }

    protected LocalQueryMediaInfo computeAutomixQueryInfo() {
        LocalQueryMediaInfo localQueryInfo;
        localQueryInfo = new LocalQueryMediaInfo();
        localQueryInfo.contentMediaUri = mContentUri;
        computeColumnSortToLocalQuery(localQueryInfo);
        return localQueryInfo;
    }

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
        SortColumnItem[] sortItems;
        // The array index is what mSortColumnIndex selects: 0 title, 1 artist, 2 album, 3 bpm, 4
        // duration, 5 harmonic_key. "bpm" and "harmonic_key" are not MediaStore audio columns, so
        // the queried URI has to expose them for sorting to work.
        sortItems = new SortColumnItem[6];

        sortItems[0] = new SortColumnItem();
        sortItems[0].columnPresentableNameIndex = getString(R.string.title);
        sortItems[0].columnDBName = MediaStore.Audio.Media.TITLE;

        sortItems[1] = new SortColumnItem();
        sortItems[1].columnPresentableNameIndex = getString(R.string.artists);
        sortItems[1].columnDBName = MediaStore.Audio.Media.ARTIST;

        sortItems[2] = new SortColumnItem();
        sortItems[2].columnPresentableNameIndex = getString(R.string.albums);
        sortItems[2].columnDBName = MediaStore.Audio.Media.ALBUM;

        sortItems[3] = new SortColumnItem();
        sortItems[3].columnPresentableNameIndex = getString(R.string.bpm);
        sortItems[3].columnDBName = "bpm";

        sortItems[4] = new SortColumnItem();
        sortItems[4].columnPresentableNameIndex = getString(R.string.duration);
        sortItems[4].columnDBName = MediaStore.Audio.Media.DURATION;

        sortItems[5] = new SortColumnItem();
        sortItems[5].columnPresentableNameIndex = getString(R.string.key);
        sortItems[5].columnDBName = "harmonic_key";

        return sortItems;
    }

    @Override
    protected Uri getDefaultContentUri() {
        return CrossMediaStore.Collection.CONTENT_URI;
    }

    @Override
    protected int getDefaultSearchHintRes() {
        return R.string.search_for_tracks;
    }

    @Override
    protected void onPopulatePopupMenu(MenuInflater menuInflater, Menu menu, RecyclerView.ViewHolder itemViewHolder, int position) {
        menuInflater.inflate(R.menu.songs_menu, menu);
    }

    /**
     * Nothing is done on a selection here.
     */
    @Override
    public void performSelection(int value) {

    }

    @Override
    protected boolean onPopupMenuItemSelected(MenuItem item, RecyclerView.ViewHolder itemViewHolder, int position) {
        // Any menu item leads to the add-to-playlist dialog, and true is returned to mark the item
        // as handled. The track's "track_id" is stored as the MediaStore audio id.
        Cursor c = ((RecyclerViewCursorAdapter) mAdapter).getCursorAtAdapterPosition(position);
        if (c != null) {
            long androidId = c.getLong(c.getColumnIndex("track_id"));
            displayAddToPlaylist(androidId);
        }
        return true;
    }

    private void displayAddToPlaylist(final long androidId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Playlists are listed by name; column 0 is the id and column 1 the name, matching the
        // reads below.
        final Cursor playlistCursor = getActivity().getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME }, null, null, MediaStore.Audio.Playlists.NAME);
        final List<CharSequence> items = new ArrayList<>();
        final List<Long> playlistIds = new ArrayList<>();
        // The "create new" entry takes list index 0, so playlist i sits at index i + 1 in items
        // but at index i in playlistIds.
        items.add(getString(R.string.create_new_playlist));
        if (playlistCursor != null) {
            if (playlistCursor.getCount() > 0) {
                // The count check ensures a first row exists before the do-while reads it.
                playlistCursor.moveToFirst();
                do {
                    items.add(playlistCursor.getString(1));
                    playlistIds.add(playlistCursor.getLong(0));
                } while (playlistCursor.moveToNext());
            }
            // Names and ids are copied into the lists first, so the cursor can be closed before
            // the dialog is shown.
            playlistCursor.close();
        }

        builder.setItems(items.toArray(new CharSequence[items.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    final Dialog createPlaylistDialog = new Dialog(getActivity(), R.style.CrossDJDialogSpecial);
                    createPlaylistDialog.setContentView (R.layout.dialog_with_edit_text);
                    createPlaylistDialog.setTitle(R.string.create_new_playlist);
                    final TextView playlistNameField = (TextView) createPlaylistDialog.findViewById(R.id.playlistNameField);
                    Button okCreatePlaylist = (Button) createPlaylistDialog.findViewById(R.id.buttonOkCreatePlaylist);
                    okCreatePlaylist.setOnClickListener(new View.OnClickListener() {
                        @SuppressWarnings("deprecation")
                        @Override
                        public void onClick(View v) {
                            String playlistName = playlistNameField.getText().toString();
                            ContentResolver currentContentResolver = getActivity().getContentResolver();
                            // Looks up a playlist with the typed name. If none exists, one is
                            // created. If one does exist, the track is appended to it, so a
                            // duplicate playlist is not made.
                            Cursor tempCursor = currentContentResolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.PlaylistsColumns.NAME + " = ?", new String[] { playlistName }, null);
                            Uri playlistUri;
                            // A new playlist starts at play order 0.
                            int playOrder = 0;
                            if (tempCursor.getCount() <= 0) {
                                ContentValues playlistValues = new ContentValues();
                                playlistValues.put(MediaStore.Audio.Playlists.NAME, playlistName);
                                // The insert returns the playlist's own URI; its id is parsed out
                                // to build the members URI, where tracks are inserted.
                                playlistUri = currentContentResolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistValues);
                                // Songs are added through the members URI of the new playlist
                                if (playlistUri != null)
                                    playlistUri = MediaStore.Audio.Playlists.Members.getContentUri("external", ContentUris.parseId(playlistUri));
                            } else {
                                tempCursor.moveToFirst();
                                long playlistId = tempCursor.getLong(tempCursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID));
                                playlistUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
                                // Appends after the existing members: with 5 members the new track
                                // gets play order 5.
                                playOrder = retrieveNumPlaylistTracks(playlistUri);
                            }
                            tempCursor.close();

                            // If creating the playlist returned no URI, no track is inserted, but
                            // the dialog still closes.
                            if (playlistUri != null)
                                insertSongToPlaylist(androidId, playOrder,playlistUri);
                            createPlaylistDialog.dismiss();
                        }
                    });

                    Button cancelCreatePlaylist = (Button) createPlaylistDialog.findViewById(R.id.buttonCancelCreatePlaylist);
                    cancelCreatePlaylist.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            createPlaylistDialog.cancel();
                        }
                    });

                    createPlaylistDialog.show();
                } else {
                    // Undoes the offset from the "create new" entry: which = 1 maps to playlistIds
                    // index 0.
                    long playlistId = playlistIds.get(which - 1);
                    if (playlistId <= 0)
                        throw new IllegalArgumentException("No id found for playlist Selected");

                    Uri playlistUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
                    // The member count becomes the play order, so the track goes at the end.
                    int positionTrackOrder = retrieveNumPlaylistTracks(playlistUri);
                    insertSongToPlaylist(androidId, positionTrackOrder,playlistUri);
                }
                // Closes the list dialog; the create-playlist dialog is separate and stays open.
                dialog.dismiss();
            }
        });
        builder.show();
    }

    protected int retrieveNumPlaylistTracks(Uri playlistUri){
        // Counts member rows by querying every column; a null cursor is treated as an empty
        // playlist.
        Cursor playlistSongsCursor = getActivity().getContentResolver().query(playlistUri, null, null, null, null);
        if (playlistSongsCursor == null)
            return 0;
        int count = playlistSongsCursor.getCount();
        playlistSongsCursor.close();
        return count;
    }

    /**
     * Adds one row linking the audio id to the playlist at the given play order; the caller
     * supplies the members URI.
     */
    protected void insertSongToPlaylist(long songId, int positionTrackOrder, Uri playlistUri) {
        ContentValues newValues = new ContentValues();
        newValues.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songId);
        newValues.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, positionTrackOrder);

        getActivity().getContentResolver().insert(playlistUri, newValues);
    }

}
