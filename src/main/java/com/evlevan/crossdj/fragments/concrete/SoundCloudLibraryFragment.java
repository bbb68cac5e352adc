/*
 * Browses SoundCloud through a single loader: onCreateLoader builds a RemoteMediaLoader for
 * mContentUri and mSearchQuery, and onLoadFinished refills the ArrayAdapter. Moving between levels
 * replaces this fragment. A folder click creates a child that carries the folder path and this
 * fragment's saved state, and performBackOperation instantiates the parent class with that state.
 * A track click builds a MediaInfo, resolves its stream url in an AsyncTask and passes the result
 * to CollectionActivity. The navigation, load and selection hooks move the list selection and act
 * on it.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.loaders.RemoteMediaLoader;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.objects.RemoteMediaDesc;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.CrossFragmentInterface;
import com.evlevan.crossdj.R;

import java.util.ArrayList;
import java.util.List;

/**
 * SoundCloud online library: lists the tracks and folders of a remote path ("content_uri"; the
 * service's root when absent) through RemoteMediaLoader. The search path shows a search field
 * whose text is the query. A folder opens one level down; a track gets its stream url and is
 * handed to CollectionActivity to be loaded on the deck. Back rebuilds the parent screen from
 * "parent_class_name" and "parent_saved_state".
 */
public class SoundCloudLibraryFragment extends Fragment implements CrossFragmentInterface,
        LoaderManager.LoaderCallbacks<List<RemoteMediaDesc>>, AdapterView.OnItemClickListener {

    private static final String SEARCH_PATH = "remote-track://SoundCloud/search";
    private static final Uri ROOT_URI = Uri.parse("remote-track://SoundCloud/");

    /**
     * Stays the root when no content_uri argument is given.
     */
    private Uri mContentUri = ROOT_URI;
    /**
     * Null until a search is submitted; it is also saved and restored with the instance state.
     */
    private String mSearchQuery;
    private String mParentClassName;
    /**
     * State of the screen this one was opened from, recorded when navigating down; null on the
     * root screen, where back is left to the caller.
     */
    private Fragment.SavedState mParentSavedState;
    private ArrayAdapter<RemoteMediaDesc> mAdapter;
    private ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey("content_uri")) {
                mContentUri = arguments.getParcelable("content_uri");
            }
            mParentClassName = arguments.getString("parent_class_name");
            mParentSavedState = arguments.getParcelable("parent_saved_state");
        }
        // a screen rebuilt from a saved state (going back to it) has no arguments
        if (savedInstanceState != null) {
            // Arguments are read first so a fresh screen has values, and saved state then
            // overwrites them on recreation.
            mContentUri = savedInstanceState.getParcelable("content_uri");
            mParentClassName = savedInstanceState.getString("parent_class_name");
            mParentSavedState = savedInstanceState.getParcelable("parent_saved_state");
            mSearchQuery = savedInstanceState.getString("search_query");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("content_uri", mContentUri);
        outState.putString("parent_class_name", mParentClassName);
        outState.putParcelable("parent_saved_state", mParentSavedState);
        outState.putString("search_query", mSearchQuery);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.soundcloud_library_layout, container, false);
        // The title falls back to the item's name when the title property is empty; the second
        // line shows the artist property, which may be null.
        mAdapter = new ArrayAdapter<RemoteMediaDesc>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, new ArrayList<RemoteMediaDesc>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                RemoteMediaDesc desc = getItem(position);
                String title = desc.properties.get("title");
                ((TextView) row.findViewById(android.R.id.text1)).setText(TextUtils.isEmpty(title) ? desc.name : title);
                ((TextView) row.findViewById(android.R.id.text2)).setText(desc.properties.get("artist"));
                return row;
            }
        };
        mListView = (ListView) rootView.findViewById(R.id.soundcloud_list);
        mListView.setEmptyView(rootView.findViewById(R.id.soundcloud_empty));
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        // Only the exact search path string shows the search field and wires its search action.
        if (SEARCH_PATH.equals(mContentUri.toString())) {
            EditText searchText = (EditText) rootView.findViewById(R.id.soundcloud_search_text);
            searchText.setVisibility(View.VISIBLE);
            searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        mSearchQuery = v.getText().toString();
                        // restartLoader replaces any running load, so a new query discards the
                        // previous results; onCreateLoader reads mSearchQuery at that moment.
                        getLoaderManager().restartLoader(0, null, SoundCloudLibraryFragment.this);
                        return true;
                    }
                    return false;
                }
            });
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        generateTitleAndSubtitle(((AppCompatActivity) getActivity()).getSupportActionBar());
        // a search waits for its text
        if (!SEARCH_PATH.equals(mContentUri.toString()) || mSearchQuery != null) {
            // After a configuration change, initLoader reconnects to the existing loader with id 0
            // instead of querying again.
            getLoaderManager().initLoader(0, null, this);
        }
    }

    @Override
    public Loader<List<RemoteMediaDesc>> onCreateLoader(int id, Bundle args) {
        return new RemoteMediaLoader(getActivity(), DjMixRemoteMedia.RemoteServices.SOUNDCLOUD, mContentUri, mSearchQuery, 0, true);
    }

    @Override
    public void onLoadFinished(Loader<List<RemoteMediaDesc>> loader, List<RemoteMediaDesc> data) {
        // Clearing first makes each result replace the list rather than append to it; data must
        // not be null here.
        mAdapter.clear();
        mAdapter.addAll(data);
    }

    @Override
    public void onLoaderReset(Loader<List<RemoteMediaDesc>> loader) {
        mAdapter.clear();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RemoteMediaDesc desc = mAdapter.getItem(position);
        // Items that may hold sub-items open a new screen one level down instead of being played.
        if (desc.mightContainSubItems) {
            Fragment subFragment = new SoundCloudLibraryFragment();
            Bundle arguments = new Bundle();
            arguments.putParcelable("content_uri", Uri.parse(desc.fullpath));
            // This fragment's state is captured now, including its path and search query, so back
            // can rebuild the screen as it was.
            arguments.putParcelable("parent_saved_state", getFragmentManager().saveFragmentInstanceState(this));
            arguments.putString("parent_class_name", getClass().getName());
            subFragment.setArguments(arguments);
            ((CollectionActivity) getActivity()).replaceFragment(subFragment);
            return;
        }

        MediaInfo mediaInfo = new MediaInfo();
        mediaInfo.sourceType = MediaInfo.srcType_Soundcloud;
        mediaInfo.mvUniqueId = desc.trackUniqueID;
        // The title falls back to the item's name, as in the list rows.
        mediaInfo.title = TextUtils.isEmpty(desc.properties.get("title")) ? desc.name : desc.properties.get("title");
        mediaInfo.artist = desc.properties.get("artist");
        mediaInfo.genre = desc.properties.get("genre");
        mediaInfo.artworkPath = desc.properties.get("artworkUrl");
        String duration = desc.properties.get("duration");
        // Only an all-digit duration is parsed: "215000" sets 215000 ms, while "" or "3:35" leaves
        // durationMs unchanged instead of throwing.
        if (duration != null && duration.matches("\\d+")) {
            mediaInfo.durationMs = Long.parseLong(duration);
        }
        // filePath holds the remote path for now; the background task swaps it for the stream url.
        mediaInfo.filePath = desc.fullpath;
        // The track's position in the list is kept with the MediaInfo.
        mediaInfo.tmpQueueIndex = position;

        // the stream url is fetched off the main thread before the track is selected
        final ProgressDialog progress = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true);
        new AsyncTask<MediaInfo, Void, MediaInfo>() {
            @Override
            protected MediaInfo doInBackground(MediaInfo... params) {
                // Runs off the main thread; the url overwrites filePath on the same MediaInfo
                // object that onPostExecute receives.
                params[0].filePath = MixSession.getDjMixInstance().remoteMedia().getUrl(DjMixRemoteMedia.RemoteServices.SOUNDCLOUD, params[0].filePath);
                return params[0];
            }

            @Override
            protected void onPostExecute(MediaInfo mediaInfo) {
                // The dialog is dismissed first, whatever happens next.
                progress.dismiss();
                // The fragment may have been detached by the time the url arrives; in that case
                // the track is dropped.
                if (getActivity() != null) {
                    ((CollectionActivity) getActivity()).onMediaSelected(SoundCloudLibraryFragment.this, mediaInfo, null, null);
                }
            }
        }.execute(mediaInfo);
    }

    @Override
    public void generateTitleAndSubtitle(ActionBar actionBar) {
        actionBar.setTitle("SoundCloud");
        // The root shows no subtitle; a deeper path shows its last segment, so a path ending in
        // /likes shows "likes".
        actionBar.setSubtitle(ROOT_URI.equals(mContentUri) ? "" : mContentUri.getLastPathSegment());
    }

    @Override
    public boolean performBackOperation() {
        // Returning false leaves the back press to the caller, as on the root screen.
        if (mParentSavedState == null || TextUtils.isEmpty(mParentClassName)) {
            return false;
        }
        Fragment parentFragment = Fragment.instantiate(getActivity(), mParentClassName);
        parentFragment.setInitialSavedState(mParentSavedState);
        ((CollectionActivity) getActivity()).replaceFragment(parentFragment);
        return true;
    }

    @Override
    public int getFirstVisibleIndex() {
        // Returns 0 before the list view exists.
        return mListView == null ? 0 : mListView.getFirstVisiblePosition();
    }

    @Override
    public void performNavigation(int value) {
        if (mListView != null && value != 0 && mAdapter.getCount() > 0) {
            // Moves one row per call in the direction of value's sign, clamped to the list. From
            // position 0 with value -3 the selection stays at 0. With no selection
            // (INVALID_POSITION, -1), a positive value selects row 0.
            int position = Math.max(0, Math.min(mAdapter.getCount() - 1, mListView.getSelectedItemPosition() + (value > 0 ? 1 : -1)));
            mListView.setSelection(position);
        }
    }

    @Override
    public void performLoadInDeck(int value) {
        // Loading in the deck acts like a selection: a folder opens, and a track is resolved and
        // handed over.
        performSelection(value);
    }

    @Override
    public void performSelection(int value) {
        // Nothing happens without a selected row; otherwise the click path runs with that row's
        // position.
        if (mListView != null && mListView.getSelectedItemPosition() != AdapterView.INVALID_POSITION) {
            onItemClick(mListView, mListView.getSelectedView(), mListView.getSelectedItemPosition(), 0);
        }
    }
}
