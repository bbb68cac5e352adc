/*
 * Browses one folder of device storage at a time, with the folder path held in mContentUri as a
 * plain path Uri. FileLoader reads the folder into a FolderContainer. onLoadFinished shows it in a
 * FileAdapter and builds a subtitle from the subfolder and audio file counts. Tapping a file hands
 * the track and a query over the same folder to CollectionActivity for playback. Tapping a folder
 * pushes a new instance of this fragment, passing the parent's state along. The popup menu adds a
 * file to a MediaStore playlist. The options menu either scans the folder on a dedicated thread or
 * reloads this fragment at the root of another mounted storage volume.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.os.EnvironmentCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.common.utils.Utils;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.FileAdapter;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;
import com.evlevan.crossdj.loaders.FileLoader;
import com.evlevan.crossdj.objects.FileDesc;
import com.evlevan.crossdj.objects.FolderContainer;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.ScanFoldersTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class FileExplorerFragment extends AbstractSongsFragment<FolderContainer> {

    /**
     * Shows the current folder path. It is set in onViewCreated and again after each load, because
     * the load can finish before or after the view exists.
     */
    private TextView mFolderPathTextView;
    private View mFABParentFolder;

    /**
     * Scans run one at a time on a single thread named "File Scan Thread", so a second scan
     * request waits behind the first instead of running in parallel. Each fragment instance owns
     * its own executor.
     */
    private Executor scanThreadExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "File Scan Thread");
        }
    });

    @Override
    public Loader<FolderContainer> onCreateLoader(int i, Bundle bundle) {
        // The loader receives the folder path, the filter text and the sort string from
        // getColumnSort. A change to any of them only takes effect after the loader is restarted.
        return new FileLoader(getActivity(), mContentUri, mFilterText, getColumnSort(), mAscendantOrder);
    }

    @Override
    public void onLoadFinished(Loader<FolderContainer> loader, FolderContainer data) {
        if (getActivity() != null) {
            // The adapter is built once, on the first result. Later loads swap its data so the
            // list view is kept.
            if (mAdapter == null) {
                if (InAppBillingManager.shouldDisplayAds()) {
                    setRecyclerAdapter(new FileAdapter(getActivity(), data, getResources().getInteger(R.integer.ads_interval)));
                    // Posted so the RecyclerView has been laid out and has a real width. The width
                    // is converted from pixels to rounded dp and reduced by 32. For example, 1080
                    // px at density 3.0 gives 360.5, which is cast to 360, so ads are requested
                    // 328 dp wide and 80 high.
                    getRecyclerView().post(new Runnable() {
                        @Override
                        public void run() {
                            if (getRecyclerView() != null)
                                mAdapter.setupAndLoadAds(((int) (getRecyclerView().getWidth() / getResources().getDisplayMetrics().density + 0.5f)) - 32, 80);
                        }
                    });
                } else
                    setRecyclerAdapter(new FileAdapter(getActivity(), data));
            } else
                ((FileAdapter) mAdapter).changeData(data);

            // A null container counts as empty, as does a count of zero or less.
            final boolean isEmpty = data == null || data.getCount() <= 0;
            manageEmptyView(isEmpty);
            if (!isEmpty) {
                int numFolders = data.getNumFolders();
                int numFiles = data.getNumFiles();
                String folderDesc = numFolders > 0 ?
                        getResources().getQuantityString(R.plurals.subfolder_quantity, numFolders, numFolders) :
                        getString(R.string.no_subfolder);
                String fileDesc = numFiles > 0 ?
                        getResources().getQuantityString(R.plurals.audio_file_quantity,
                                numFiles, numFiles) :
                        getString(R.string.no_audio_file);
                // The two phrases are joined with no separator, so any spacing has to come from
                // the string resources.
                mSubtitle = folderDesc + fileDesc;
            } else {
                mSubtitle = "";
            }
            // These null checks cover a load that finishes before the view exists or while no
            // folder is set.
            if (mContentUri != null && mFolderPathTextView != null) {
                mFolderPathTextView.setText(mContentUri.toString());
            }
            onActionBarTitleChanged();
        }
    }

    @Override
    protected void addAdViewToRootView(View rootView) {
        // Moves the list below the banner and places the banner under the path text. The banner is
        // inserted at index 0 of the root RelativeLayout.
        View v = rootView.findViewById(R.id.recycler_fragment_layout);
        ((RelativeLayout.LayoutParams) v.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.ad_banner);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, R.id.current_path_text_view);

        ((ViewGroup) rootView).addView(mAdView, 0, lp);
    }

    @Override
    protected void removeAdViewFromRootView(View rootView) {
        ((ViewGroup) rootView).removeView(mAdView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitle = getString(R.string.folder_explorer);
        setHasOptionsMenu(true);
    }

    @Override
    protected void onPopulatePopupMenu(MenuInflater menuInflater, Menu menu, RecyclerView.ViewHolder itemViewHolder, int position) {
        menuInflater.inflate(R.menu.songs_menu, menu);
    }

    @Override
    protected boolean onPopupMenuItemSelected(MenuItem item, RecyclerView.ViewHolder itemViewHolder, int position) {
        // Only files get the playlist action; a directory or a missing row does nothing. The event
        // is still reported as handled either way.
        FileDesc fileDesc = ((FileAdapter) mAdapter).getFileDescAtAdapterPosition(position);
        if (fileDesc != null && !fileDesc.isDirectory()) {
            MediaInfo mediaInfo = fileDesc.mediaInfo;
            displayAddToPlaylist(mediaInfo);
        }
        return true;
    }

    /**
     * Shows a list whose first entry creates a playlist and whose other entries are the existing
     * playlists in name order. playlistIds stays aligned with the list, so list entry n maps to
     * playlistIds[n - 1].
     */
    private void displayAddToPlaylist(final MediaInfo mediaInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Query the existing playlists, sorted by name
        final Cursor playlistCursor = getActivity().getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME},
                null, null, MediaStore.Audio.Playlists.NAME);
        List<CharSequence> items = new ArrayList<>();
        final List<Long> playlistIds = new ArrayList<>();

        items.add(getString(R.string.create_new_playlist));
        // With a null cursor, only the create entry is shown.
        if (playlistCursor != null) {
            if (playlistCursor.getCount() > 0) {
                playlistCursor.moveToFirst();
                do {
                    items.add(playlistCursor.getString(1));
                    playlistIds.add(playlistCursor.getLong(0));
                }
                while (playlistCursor.moveToNext());
            }
            playlistCursor.close();
        }
        builder.setItems(items.toArray(new CharSequence[items.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Uri playlistUri = null;
                int positionTrackOrder = 0;
                // Entry 0 opens a second dialog that asks for a playlist name. On OK, a playlist
                // that already has that name is reused, and the song is appended at its current
                // track count. Otherwise a new playlist is inserted and the song goes in at play
                // order 0.
                if (which == 0) {
                    final Dialog createPlaylistDialog = new Dialog(getActivity(), R.style.CrossDJDialogSpecial);
                    createPlaylistDialog.setContentView(R.layout.dialog_with_edit_text);
                    createPlaylistDialog.setTitle(R.string.create_new_playlist);

                    final TextView playlistNameField = (TextView) createPlaylistDialog.findViewById(R.id.playlistNameField);
                    Button okCreatePlaylist = (Button) createPlaylistDialog.findViewById(R.id.buttonOkCreatePlaylist);
                    okCreatePlaylist.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String playlistName = playlistNameField.getText().toString();
                            ContentResolver currentContentResolver = getActivity().getContentResolver();
                            Cursor tempCursor = currentContentResolver.query(
                                    MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                                    null,
                                    MediaStore.Audio.Playlists.NAME + " = ?",
                                    new String[]{playlistName},
                                    null
                            );
                            final Uri playlistUri;
                            int playOrder = 0;
                            if (tempCursor.getCount() <= 0) {
                                ContentValues playlistValues = new ContentValues();
                                playlistValues.put(MediaStore.Audio.Playlists.NAME, playlistName);
                                Uri newPlaylistUri = currentContentResolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistValues);
                                // Songs are added through the members uri of the new playlist
                                playlistUri = newPlaylistUri != null ?
                                        MediaStore.Audio.Playlists.Members.getContentUri("external", ContentUris.parseId(newPlaylistUri)) :
                                        null;
                            } else {
                                tempCursor.moveToFirst();
                                long playlistId = tempCursor.getLong(tempCursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID));
                                playlistUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
                                playOrder = retrieveNumPlaylistTracks(playlistUri);
                            }
                            tempCursor.close();
                            // If the insert returned no Uri, the song is not added, but the dialog
                            // still closes.
                            if (playlistUri != null)
                                insertSongToPlaylist(Integer.parseInt(mediaInfo.mvUniqueId), playOrder, playlistUri);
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
                    // which is shifted by one because entry 0 is the create action. With playlists
                    // A and B listed, which = 2 picks B's id.
                    long playlistId = playlistIds.get(which - 1);

                    if (playlistId <= 0)
                        throw new IllegalArgumentException("No id found for playlist Selected");

                    playlistUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
                    // The song goes at the end: a playlist with 4 members gets the new track at
                    // play order 4.
                    positionTrackOrder = retrieveNumPlaylistTracks(playlistUri);
                    insertSongToPlaylist(Integer.parseInt(mediaInfo.mvUniqueId), positionTrackOrder, playlistUri);
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Counts a playlist's members by querying its members Uri, with a null cursor counting as 0.
     * Callers use the count as the next play order.
     */
    protected int retrieveNumPlaylistTracks(Uri playlistUri) {
        int positionTrackOrder;
        Cursor playlistSongsCursor = getActivity().getContentResolver().query(playlistUri, null, null, null, null);
        positionTrackOrder = playlistSongsCursor == null ? 0 : playlistSongsCursor.getCount();
        if (playlistSongsCursor != null)
            playlistSongsCursor.close();
        return positionTrackOrder;
    }

    /**
     * Inserts one row into a playlist members Uri, linking the audio id to its play order
     * position.
     */
    protected void insertSongToPlaylist(long songId, int positionTrackOrder, Uri playlistUri) {
        final ContentValues newValues = new ContentValues();
        newValues.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songId);
        newValues.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, positionTrackOrder);
        getActivity().getContentResolver().insert(playlistUri, newValues);
    }

    /**
     * Builds an SQL ORDER BY string from the selected sort column. It falls back to title when the
     * columns are unset or the stored index is out of range. For example, index 3 in descending
     * order gives "bpm DESC".
     */
    public String getColumnSort() {
        String currentSortDBName = "title";
        if (mSortColumns != null && mSortColumnIndex < mSortColumns.length)
            currentSortDBName = mSortColumns[mSortColumnIndex].columnDBName;
        return currentSortDBName + (mAscendantOrder ? " ASC" : " DESC");
    }

    @Override
    protected LocalQueryMediaInfo computeAnalysisQuery() {
        // Describes the current folder's tracks in the app's collection store. The path filter
        // limits rows to files under this folder and applies the search text, and the sort matches
        // the one shown in the list.
        LocalQueryMediaInfo analysisQueryInfo = new LocalQueryMediaInfo();
        analysisQueryInfo.contentMediaUri = CrossMediaStore.Collection.CONTENT_URI;
        analysisQueryInfo.columnNames = new String[]{
                "track_id",
                MediaStore.Audio.AudioColumns.DATA,
                MediaStore.Audio.AudioColumns.TITLE,
                MediaStore.Audio.AudioColumns.DURATION};
        CollectionUtils.generateFilterForDataPath(analysisQueryInfo,
                new File(mContentUri.toString()),
                mFilterText);
        analysisQueryInfo.sortOrder = getColumnSort();
        return analysisQueryInfo;
    }

    @Override
    public void onLoaderReset(Loader<FolderContainer> loader) {
        if (mAdapter != null) {
            ((FileAdapter) mAdapter).changeData(null);
        }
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
        // The order matters: mSortColumnIndex indexes this array, and getColumnSort reads
        // columnDBName from the selected entry.
        SortColumnItem[] sortItems = new SortColumnItem[6];

        sortItems[0] = new SortColumnItem();
        sortItems[0].columnPresentableNameIndex = getString(R.string.title);
        sortItems[0].columnDBName = MediaStore.Audio.AudioColumns.TITLE;

        sortItems[1] = new SortColumnItem();
        sortItems[1].columnPresentableNameIndex = getString(R.string.artists);
        sortItems[1].columnDBName = MediaStore.Audio.AudioColumns.ARTIST;

        sortItems[2] = new SortColumnItem();
        sortItems[2].columnPresentableNameIndex = getString(R.string.albums);
        sortItems[2].columnDBName = MediaStore.Audio.AudioColumns.ALBUM;

        sortItems[3] = new SortColumnItem();
        sortItems[3].columnPresentableNameIndex = getString(R.string.bpm);
        sortItems[3].columnDBName = "bpm";

        sortItems[4] = new SortColumnItem();
        sortItems[4].columnPresentableNameIndex = getString(R.string.duration);
        sortItems[4].columnDBName = MediaStore.Audio.AudioColumns.DURATION;

        sortItems[5] = new SortColumnItem();
        sortItems[5].columnPresentableNameIndex = getString(R.string.key);
        sortItems[5].columnDBName = "harmonic_key";

        return sortItems;
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder viewHolder, int position, View v) {
        super.onRecyclerItemClick(viewHolder, position, v);
        FileDesc fileDesc = ((FileAdapter) mAdapter).getFileDescAtAdapterPosition(position);
        // Rows are dispatched by view type: a file row starts playback, and a folder row opens a
        // child explorer.
        switch (viewHolder.getItemViewType()) {
            case R.id.media_file:
                if (fileDesc != null) {
                    LocalQueryMediaInfo localInfo = computeAnalysisQuery();
                    MediaInfo mediaInfo = fileDesc.mediaInfo;
                    // The adapter position is converted through getPositionForContent before it is
                    // stored as the queue index.
                    mediaInfo.tmpQueueIndex = mAdapter.getPositionForContent(position);
                    // The automix label is built from the folder's last path segment. For example,
                    // for /x/Techno it becomes "Techno(" followed by the folders string and ")".
                    String automixingDescription = getString(R.string.automixing, new File(mContentUri.toString()).getName() + "(" + getString(R.string.folders) + ")");
                    ((CollectionActivity) getActivity()).onMediaSelected(this, fileDesc.mediaInfo, localInfo, automixingDescription);
                }
                break;

            case R.id.media_folder:
                // The child fragment gets the tapped folder's path as its content Uri. The
                // parent's Uri, saved instance state and class name travel with it as arguments.
                Bundle args = new Bundle();
                args.putParcelable("content_uri", Uri.parse(fileDesc.getAbsolutePath()));
                args.putParcelable("parent_content_uri", mContentUri);
                args.putParcelable("parent_saved_state", getFragmentManager().saveFragmentInstanceState(FileExplorerFragment.this));
                args.putString("parent_class_name", getClass().getName());

                FileExplorerFragment fileExplorerFragment = new FileExplorerFragment();
                fileExplorerFragment.setArguments(args);
                // With no listener attached, tapping a folder does nothing.
                if (mChangeFragmentListener != null)
                    mChangeFragmentListener.onNeedToChangeFragment(this, fileExplorerFragment, null);
                break;
        }
    }

    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.file_explorer_fragment, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.scan_folder_menu, menu);
        // The open storage item is kept only when more than one app-specific external directory is
        // reported.
        File[] externalStorageFiles = ContextCompat.getExternalFilesDirs(getActivity(), null);
        if (externalStorageFiles == null || externalStorageFiles.length <= 1) {
            menu.removeItem(R.id.action_open_storage);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemFound;
        if (item.getItemId() == R.id.action_scan_folder) {
            itemFound = true;
            ScanFoldersTask scanFolderTask = new ScanFoldersTask(getActivity());
            // Scans the folder shown now, on the single scan thread.
            scanFolderTask.executeOnExecutor(scanThreadExecutor, new File(mContentUri.toString()));
        } else if (item.getItemId() == R.id.action_open_storage) {
            itemFound = true;
            File[] externalStorageFiles = ContextCompat.getExternalFilesDirs(getActivity(), null);

            // first iteration prepare string for dialog box
            List<String> externalFriendlyNames = new ArrayList<>();
            // Non-default volumes are numbered from 1, in the order they are found.
            int externalIndex = 1;
            int rootStoragePathIndex;
            // The array is sized for every directory but filled compactly through
            // rootStoragePathIndex, so rootPath[k] matches the k-th name in the dialog. Slots past
            // the last root found stay null.
            final String[] rootPath = new String[externalStorageFiles.length];
            int i;
            File rootStorage;
            rootStoragePathIndex = 0;
            String externalPath = Environment.getExternalStorageDirectory().getPath();
            for (i = 0; i < externalStorageFiles.length; ++i) {
                File externalFile = externalStorageFiles[i];
                // Only mounted volumes are considered, whether read-write or read-only.
                if (externalFile != null &&
                        (TextUtils.equals(EnvironmentCompat.getStorageState(externalFile), Environment.MEDIA_MOUNTED) ||
                                TextUtils.equals(EnvironmentCompat.getStorageState(externalFile), Environment.MEDIA_MOUNTED_READ_ONLY))) {
                    rootStorage = externalFile;
                    // Walks up from the app directory to the folder named Android, then one level
                    // further to reach the volume root. For example,
                    // /storage/emulated/0/Android/data/app/files yields /storage/emulated/0. If no
                    // Android folder is found, the volume is skipped.
                    do {
                        rootStorage = rootStorage.getParentFile();
                    }
                    while (rootStorage != null && !TextUtils.equals(rootStorage.getName(), "Android"));
                    if (rootStorage != null)
                        rootStorage = rootStorage.getParentFile();
                    if (rootStorage != null) {
                        rootPath[rootStoragePathIndex] = rootStorage.getPath();
                        // The volume whose root equals the primary external storage path gets the
                        // default label.
                        if (TextUtils.equals(rootStorage.getPath(), externalPath)) {
                            externalFriendlyNames.add(getString(R.string.default_storage));
                        } else {
                            externalFriendlyNames.add(getString(R.string.other_storage, externalIndex));
                            externalIndex++;
                        }
                        rootStoragePathIndex++;
                    }
                }
            }

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder((getActivity()));

            // on creer l'adapter pour faire la liste
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_item, externalFriendlyNames);

            //on ajoute l'adapter dans le builder avec la listener on item clic
            builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // A null or empty entry shows an error toast instead of switching volumes.
                    if (TextUtils.isEmpty(rootPath[i])) {
                        Toast.makeText(getActivity(), getString(R.string.error_access_storage), Toast.LENGTH_SHORT).show();
                    } else {
                        // Switching volumes reuses this fragment: the folder Uri is replaced and
                        // the content loader restarted, which runs onCreateLoader again with the
                        // new path.
                        mContentUri = Uri.parse(rootPath[i]);
                        getLoaderManager().restartLoader(R.id.loader_content, null, FileExplorerFragment.this);
                    }
                }
            });

            //on met une action negative sur la dialogue
            builder.setNegativeButton(R.string.cancel, null);
            //on affiche la dailog

            builder.show();
        } else
            itemFound = super.onOptionsItemSelected(item);
        return itemFound;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) mEmptyView).setText(R.string.no_files_found);
        mFolderPathTextView = (TextView) view.findViewById(R.id.current_path_text_view);
        if (mContentUri != null) {
            mFolderPathTextView.setText(mContentUri.toString());
        }
        mFABParentFolder = view.findViewById(R.id.FAB_back_btn);
        // The back button passes the press to the activity's back handling rather than loading the
        // parent folder itself.
        mFABParentFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CollectionActivity activity = ((CollectionActivity) getActivity());
                activity.onBackPressed();
            }
        });
        // Before Lollipop, the button background is tinted with the theme's accent colour using
        // ADD blending.
        if (!Utils.hasLollipop()) {
            TypedValue typedValue = new TypedValue();
            getActivity().getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
            final int color = typedValue.data;
            mFABParentFolder.getBackground().setColorFilter(color, PorterDuff.Mode.ADD);
        }
    }

    @Override
    protected Uri getDefaultContentUri() {
        // With no folder given, browsing starts at the primary external storage root, stored as a
        // plain path Uri.
        final File storageDirectory = Environment.getExternalStorageDirectory();
        return Uri.parse(storageDirectory.getPath());
    }

    @Override
    protected int getDefaultSearchHintRes() {
        return R.string.search_for_audio_files;
    }
}
