/*
 * Builds a FolderContainer for one folder on a background thread, taking its subfolders from the
 * file system and its tracks from a query on the collection. The constructor registers the content
 * observer straight away, so a change to the collection reloads the loader while it is started, or
 * marks it changed while it is stopped. onReset is the only place that unregisters that observer.
 * The last result is kept in mFolderContainer, handed out again on each start and dropped on
 * reset.
 */
package com.evlevan.crossdj.loaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.objects.FolderContainer;
import com.evlevan.crossdj.providers.CrossContentProvider;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.MvLibPortUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Loads a folder (uri holds its path): its subfolders, sorted by name in the given direction, then
 * the collection tracks it holds, queried with the same filter and sort as the analysis of the
 * folder. With a filter text, only subfolders whose name contains it are listed. A change to the
 * collection loads it again.
 */
public class FileLoader extends AsyncTaskLoader<FolderContainer> {

    /**
     * Accepts visible folders and audio files.
     */
    public static class SoundtrackFilter implements FileFilter {
        /**
         * Matched against the text after the last dot, lowercased with Locale.US; for example
         * "Set.Live.MP3" gives "mp3" and is accepted, while a name with no dot is rejected.
         */
        private static final List<String> AUDIO_EXTENSIONS = Arrays.asList(
                "mp3", "wav", "ogg", "m4a", "aac", "flac", "wma", "aif", "aiff", "mp4", "3gp", "amr", "opus");

        @Override
        public boolean accept(File file) {
            if (file.isDirectory()) {
                // A directory passes whatever its name, as long as it is not hidden.
                return !file.isHidden();
            }
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            return dot >= 0 && AUDIO_EXTENSIONS.contains(name.substring(dot + 1).toLowerCase(Locale.US));
        }
    }

    private final Uri mFolderUri;
    private final String mFilterText;
    private final String mColumnSort;
    private final boolean mAscendantOrder;
    private FolderContainer mFolderContainer;
    /** Reloads the folder when the collection changes, as the library's cursor loaders do. */
    private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();

    public FileLoader(Context context, Uri folderUri, String filterText, String columnSort, boolean ascendantOrder) {
        super(context);
        mFolderUri = folderUri;
        mFilterText = filterText;
        mColumnSort = columnSort;
        mAscendantOrder = ascendantOrder;
        context.getContentResolver().registerContentObserver(CrossMediaStore.Collection.CONTENT_URI, true, mObserver);
    }

    @Override
    public FolderContainer loadInBackground() {
        FolderContainer folderContainer = new FolderContainer();
        // The uri's string form is used as a plain file path; if it does not name a readable
        // folder, listFiles below returns null and only the collection tracks are loaded.
        File folder = new File(mFolderUri.toString());
        SoundtrackFilter filter = new SoundtrackFilter();

        // the folder's own audio files come from the collection below, so only its visible
        // subfolders are listed here
        File[] files = folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory() && !file.isHidden();
            }
        });
        if (files != null) {
            // File sorts by its path string; the descending order is that same list reversed in
            // place through the array-backed list view.
            Arrays.sort(files);
            if (!mAscendantOrder) {
                Collections.reverse(Arrays.asList(files));
            }
            for (File file : files) {
                // A case-insensitive substring match under the default locale; a null or empty
                // filter keeps every subfolder.
                if (TextUtils.isEmpty(mFilterText)
                        || file.getName().toLowerCase(Locale.getDefault()).contains(mFilterText.toLowerCase(Locale.getDefault()))) {
                    int numFolders = 0;
                    int numFiles = 0;
                    // Both counts go one level deep and use SoundtrackFilter, so numFiles counts
                    // only audio files and numFolders only visible subfolders; an unreadable
                    // subfolder is listed with 0 and 0.
                    File[] children = file.listFiles(filter);
                    if (children != null) {
                        for (File child : children) {
                            if (child.isDirectory()) {
                                numFolders++;
                            } else {
                                numFiles++;
                            }
                        }
                    }
                    folderContainer.addFolder(file, numFolders, numFiles);
                }
            }
        }

        LocalQueryMediaInfo query = new LocalQueryMediaInfo();
        // Fills the query's selection and arguments from the folder and the filter text, which the
        // collection query below then uses.
        CollectionUtils.generateFilterForDataPath(query, folder, mFilterText);
        Cursor c = getContext().getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI,
                CrossContentProvider.defaultSongColumns, query.selectionAndFilterStr, query.selectionAndFilterArgs, mColumnSort);
        if (c != null) {
            while (c.moveToNext()) {
                folderContainer.addMediaInfoFile(MvLibPortUtils.getMediaInfoFromCursor(c));
            }
            c.close();
        }
        return folderContainer;
    }

    @Override
    public void deliverResult(FolderContainer data) {
        // The result is kept even while the loader is stopped, so the next start can deliver it
        // without loading again.
        mFolderContainer = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mFolderContainer != null) {
            deliverResult(mFolderContainer);
        }
        // takeContentChanged also clears the change flag that the observer set while the loader
        // was stopped, so changes made during a stop cause one reload on the next start.
        if (takeContentChanged() || mFolderContainer == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        mFolderContainer = null;
        // Without this, the observer would stay registered with the content resolver after the
        // loader is gone.
        getContext().getContentResolver().unregisterContentObserver(mObserver);
    }
}
