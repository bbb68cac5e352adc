/*
 * Lists the songs of one genre through GenreSongsLoader, applying the same search filter as the
 * songs list, and keeps the loader's final where clause after each load. When the sort index is 3
 * or 5, the automix query reuses that clause against the app's collection store instead of the
 * genre Uri.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.Loader;

import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.loaders.GenreSongsLoader;

public class GenreSongsFragment extends SongsFragment {

    /**
     * Set only in onLoadFinished, so it is null until the first load completes.
     */
    private String mTrackSelectionStr;

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        String currentSortDBName = "title";
        if (mSortColumns != null && mSortColumnIndex < mSortColumns.length)
            currentSortDBName = mSortColumns[mSortColumnIndex].columnDBName;

        // Sort falls back to title when the columns are unset or the index is out of range. The
        // result ends with a space, for example "title DESC ".
        currentSortDBName += (mAscendantOrder ? " ASC " : " DESC ");
        // The search text filters the genre's members, as it filters the songs list.
        LocalQueryMediaInfo filter = new LocalQueryMediaInfo();
        computeFilterToLocalQuery(filter);
        return new GenreSongsLoader(getActivity(), mContentUri, null, filter.selectionAndFilterStr, filter.selectionAndFilterArgs, currentSortDBName);
    }

    @Override
    protected LocalQueryMediaInfo computeAnalysisQuery() {
        LocalQueryMediaInfo localQueryInfo = new LocalQueryMediaInfo();
        localQueryInfo.contentMediaUri = mContentUri;
        localQueryInfo.columnNames = new String[]{MediaStore.Audio.Genres.Members.AUDIO_ID,
                MediaStore.Audio.AudioColumns.DATA,
                MediaStore.Audio.AudioColumns.TITLE,
                MediaStore.Audio.AudioColumns.DURATION};
        return localQueryInfo;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        mTrackSelectionStr = ((GenreSongsLoader) loader).getFinalWhereClause();
    }

    @Override
    protected LocalQueryMediaInfo computeAutomixQueryInfo() {
        LocalQueryMediaInfo localQueryInfo = new LocalQueryMediaInfo();
        // Sort indexes 3 and 5 switch the source to the collection store, restricted by the
        // captured where clause. Any other index queries the genre members Uri directly, with no
        // selection set.
        if (mSortColumnIndex == 3 || mSortColumnIndex == 5) {
            localQueryInfo.contentMediaUri = CrossMediaStore.Collection.CONTENT_URI;
            localQueryInfo.selectionAndFilterStr = mTrackSelectionStr;
        } else {
            localQueryInfo.contentMediaUri = mContentUri;
        }
        computeColumnSortToLocalQuery(localQueryInfo);
        return localQueryInfo;
    }
}
