/*
 * Shows the listening history as a recycler list and turns a tapped row into a track selection for
 * the host CollectionActivity. A CursorLoader reads the history content URI. onLoadFinished builds
 * a HistorySongsAdapter on the first result, with ads when they are enabled, and swaps the cursor
 * on later results; it then updates the empty view and the track-count subtitle. On click, the
 * row's ref table decides which store is queried to fill the MediaInfo unique id. SoundCloud
 * tracks have their stream URL resolved on a background task before onMediaSelected is called.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.HistorySongsAdapter;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;

public class HistorySongsFragment extends AbstractSongsFragment<Cursor> {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sort and fast-scroller options are turned off here, and the sort getters below return
        // null instead of pref names and columns.
        super.onCreate(savedInstanceState);
        setHasSortOrderOptions(false);
        setHasFastScrollerOptions(false);
    }

    @Override
    protected String getSortOrientationPrefName() {
        return null;
    }

    @Override
    protected String getSortColumnIndexPrefName() {
        return null;
    }

    @Override
    protected SortColumnItem[] getSortColumns() {
        return null;
    }

    @Override
    protected Uri getDefaultContentUri() {
        return CrossMediaStore.HistoryTracks.getContentUri(0l);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // With a null projection, selection and sort order, the provider returns all its columns
        // in their default order, so the fixed HistorySongsAdapter column indices used in
        // onRecyclerItemClick depend on that order.
        return new CursorLoader(getActivity(), mContentUri, null, null,
                null, null);
    }

    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.songs_fragment, container, false);
    }

    @Override
    protected int getDefaultSearchHintRes() {
        return R.string.search_for_tracks;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // After the base class sets up the view, mEmptyView is cast to TextView, so the layout's
        // empty view must be a TextView.
        super.onViewCreated(view, savedInstanceState);
        ((TextView)mEmptyView).setText(R.string.no_tracks_found);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A result that arrives after the fragment has been detached is ignored.
        if (getActivity() == null) return;

        // The adapter is built only on the first load; later loads hand the new cursor to the
        // existing adapter.
        if (mAdapter == null) {
            if (InAppBillingManager.shouldDisplayAds()) {
                setRecyclerAdapter(new HistorySongsAdapter(getActivity(), data, getResources().getInteger(R.integer.ads_interval)));
                // Posting defers the ad setup until after layout, so the list has a width.
                // Example: a 1080 px wide list at density 3.0 gives 1080 / 3.0 + 0.5 = 360.5,
                // truncated to 360 dp, minus 32 gives an ad size of 328 by 80.
                getRecyclerView().post(new Runnable() {
                    @Override
                    public void run() {
                        // ad width in dp, computed once the list has been laid out
                        if(getRecyclerView() != null)
                            mAdapter.setupAndLoadAds((int) (getRecyclerView().getWidth() / getResources().getDisplayMetrics().density + .5f) - 32, 80);
                    }
                });
            } else {
                setRecyclerAdapter(new HistorySongsAdapter(getActivity(), data));
            }
        } else {
            ((RecyclerViewCursorAdapter)mAdapter).changeCursor(data);
        }

        // A null cursor counts as empty. The subtitle is rewritten only for a non-empty result, so
        // an empty result leaves the previous subtitle in place.
        boolean isEmpty = data == null || data.getCount() <= 0;
        manageEmptyView(isEmpty);

        if (!isEmpty) {
            mSubtitle = getResources().getQuantityString(R.plurals.number_of_tracks, data.getCount(),
                    data.getCount());
            onActionBarTitleChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clearing the cursor keeps the adapter from reading the cursor the loader is resetting.
        if (mAdapter != null) {
            ((RecyclerViewCursorAdapter)mAdapter).changeCursor(null);
        }
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder viewHolder, int position, View v) {
        super.onRecyclerItemClick(viewHolder, position, v);
        // Reads the row behind the clicked adapter position. The row id is looked up by column
        // name, while the other fields use HistorySongsAdapter's fixed indices.
        Cursor c = ((RecyclerViewCursorAdapter) mAdapter).getCursorAtAdapterPosition(position);

            final MediaInfo mediaInfo = new MediaInfo();
            mediaInfo.Id = c.getLong(c.getColumnIndex(MediaStore.Audio.Media._ID));
            mediaInfo.title = c.getString(HistorySongsAdapter.TITLE_COL_INDEX);
            mediaInfo.artist = c.getString(HistorySongsAdapter.ARTIST_COL_INDEX);
            mediaInfo.filePath = c.getString(HistorySongsAdapter.TRACK_PATH_COL_INDEX);
            mediaInfo.artworkPath = c.getString(HistorySongsAdapter.COVER_ART_COL_INDEX);
            final String durationStr = c.getString(HistorySongsAdapter.DURATION_COL_INDEX);
            // The duration is parsed only when the text matches \d*; otherwise durationMs keeps
            // its default.
            if (durationStr != null && durationStr.matches("\\d*"))
                mediaInfo.durationMs = Long.parseLong(durationStr);

            // the history row references its source table; resolve the track's unique id there
            final String refTableStr = c.getString(HistorySongsAdapter.REF_TABLE_COL_INDEX);
            // Each branch sets a source type and queries one table for mvUniqueId. If that query
            // returns null or no row, the click returns without selecting anything.
            if (TextUtils.equals(refTableStr, "collectionCloud")) {
                mediaInfo.sourceType = 3;
                // Cloud collection rows are matched on _id against the history row's Id, and their
                // track_code_id becomes the unique id.
                Cursor tmpCursor = getActivity().getContentResolver().query(CrossMediaStore.CollectionCloud.CONTENT_URI,
                        new String[]{"track_code_id"}, "_id =?",
                        new String[]{String.valueOf(mediaInfo.Id)}, null);

                if (tmpCursor == null) return;
                if (!tmpCursor.moveToFirst()) {
                    tmpCursor.close();
                    return;
                }
                mediaInfo.mvUniqueId = tmpCursor.getString(0);

                tmpCursor.close();
                // Remote SoundCloud paths take the asynchronous route and return early, so the
                // synchronous selection at the end does not also run.
                if (mediaInfo.filePath.contains("remote-track://SoundCloud")) {
                    // the SoundCloud stream url is fetched off the main thread before selecting the track
                    mediaInfo.tmpQueueIndex = mAdapter.getPositionForContent(position);
                    ProgressDialog progress = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true);
                    AsyncTask<MediaInfo, Void, MediaInfo> loadSoundCloudTrackTask = new AsyncTask<MediaInfo, Void, MediaInfo>() {
                        @Override
                        protected MediaInfo doInBackground(MediaInfo... params) {
                            MediaInfo mediaInfo = params[0];
                            mediaInfo.filePath = MixSession.getDjMixInstance().remoteMedia().getUrl(DjMixRemoteMedia.RemoteServices.SOUNDCLOUD, mediaInfo.filePath);
                            return mediaInfo;
                        }

                        @Override
                        protected void onPostExecute(MediaInfo mediaInfo) {
                            // The progress dialog is dismissed in every case, but the track is
                            // selected only if the fragment is still attached when the URL
                            // arrives.
                            if (progress != null)
                                progress.dismiss();
                            if(getActivity() != null) {
                                ((CollectionActivity) getActivity()).onMediaSelected(HistorySongsFragment.this, mediaInfo, null, null);
                            }
                        }
                    };
                    loadSoundCloudTrackTask.execute(mediaInfo);
                    return;
                }
            } else if (TextUtils.equals(refTableStr, "myMixes")) {
                mediaInfo.sourceType = 1;
                // Mix entries are matched against the device audio store by file path, and that
                // audio row's _ID becomes the unique id.
                Cursor tmpCursor = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + " =?",
                        new String[]{mediaInfo.filePath}, null);
                if (tmpCursor == null) return;
                if (!tmpCursor.moveToFirst()) {
                    tmpCursor.close();
                    return;
                }
                mediaInfo.mvUniqueId = tmpCursor.getString(0);
                tmpCursor.close();
            } else {
                // Any other ref table, including a null one, is treated as the local collection
                // and resolved through track_id.
                mediaInfo.sourceType = 0;
                Cursor tmpCursor = getActivity().getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI,
                        new String[]{"track_id"}, "_id =?",
                        new String[]{String.valueOf(mediaInfo.Id)}, null);

                if (tmpCursor == null) return;
                if (!tmpCursor.moveToFirst()) {
                    tmpCursor.close();
                    return;
                }
                mediaInfo.mvUniqueId = tmpCursor.getString(0);
                tmpCursor.close();
            }
            // Tracks that are not SoundCloud streams are selected directly on the main thread once
            // their lookup succeeds.
            mediaInfo.tmpQueueIndex = mAdapter.getPositionForContent(position);
            ((CollectionActivity) getActivity()).onMediaSelected(HistorySongsFragment.this, mediaInfo, null, null);
    }
}
