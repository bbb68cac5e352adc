/*
 * Background loader that fetches one page of remote media items for a service, path and search
 * query, accumulating results across pages. loadInBackground registers itself as a listener and
 * issues a query tagged with its hash code. Each item the query delivers reaches
 * remoteMediaItemReceived, which builds a RemoteMediaDesc and appends it to the shared list.
 * Callers receive a copy of that accumulated list, not the list itself.
 */
package com.evlevan.common.loaders;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.objects.RemoteMediaDesc;
import com.evlevan.common.utils.Connectivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteMediaLoader extends AsyncTaskLoader<List<RemoteMediaDesc>> {

	/**
	 * Page size passed to each query; an offset this large or larger also starts the accumulated
	 * list over.
	 */
	public static final int TRACK_LIMIT = 100;

	int mIndexOffset;
	String mPath;
	String mSearchQuery;
	boolean mShouldLoadForwardItems;

	final DjMixRemoteMedia.RemoteServices mService;

	private List<RemoteMediaDesc> mRemoteMediaDescList = new ArrayList<>();

	public RemoteMediaLoader(Context context, DjMixRemoteMedia.RemoteServices service, Uri uri, String searchQuery, int indexOffset, boolean shouldLoadForwardItems) {
		super(context);
		mService = service;
		mIndexOffset = indexOffset;
		mShouldLoadForwardItems = shouldLoadForwardItems;
		mPath = uri.toString();
		mSearchQuery = searchQuery;
	}

	public RemoteMediaLoader(Context context, DjMixRemoteMedia.RemoteServices service, String path, String searchQuery, int indexOffset, boolean shouldLoadForwardItems) {
		super(context);
		mService = service;
		mIndexOffset = indexOffset;
		mShouldLoadForwardItems = shouldLoadForwardItems;
		mPath = path;
		mSearchQuery = searchQuery;
	}

	@Override
	public synchronized List<RemoteMediaDesc> loadInBackground() {
		// Offset 0, or one at least TRACK_LIMIT, starts a fresh list, and any other offset keeps
		// earlier items. For example, offset 40 keeps previous results and appends, while offset
		// 100 clears them first.
		if (mIndexOffset == 0 || mIndexOffset >= TRACK_LIMIT) {
			mRemoteMediaDescList.clear();
		}
		// Loads run one at a time, and each load returns its own copy of the accumulated list.
		List<RemoteMediaDesc> remoteMediaDescList = new ArrayList<>(mRemoteMediaDescList);

		// With no connection, the load returns what was already accumulated without querying.
		if (!Connectivity.isConnected(getContext()))
			return remoteMediaDescList;

		if (MixSession.getInstance()!=null) {

			// The callback is looked up by this name string, so renaming remoteMediaItemReceived
			// stops delivery. The loader's hash code goes with the query so the callback can
			// ignore results meant for other loaders.
			MixSession.getInstance().remoteMedia().registerListener(DjMixRemoteMedia.ListenableParam.REMOTE_ITEM, "remoteMediaItemReceived", this);
			MixSession.getInstance().remoteMedia().query(mService, mPath, mSearchQuery, mIndexOffset, TRACK_LIMIT, hashCode());
			MixSession.getInstance().remoteMedia().unRegisterListener(this);

			// Copied again once query returns, so the result holds the items delivered up to that
			// point.
			remoteMediaDescList = new ArrayList<>(mRemoteMediaDescList);
		}
		return remoteMediaDescList;

	}

	@Override
	protected void onStartLoading() {
		// Every start forces a new load, and no earlier result is redelivered from here.
		forceLoad();
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}


	/*-------------------------------------------------------
      | Listener callbacks :
    -------------------------------------------------------*/
	private void remoteMediaItemReceived(int loaderHashCode) {
		// Results tagged with another loader's hash code are ignored.
		if (loaderHashCode != hashCode())
			return;

		DjMixRemoteMedia mixRemoteMedia = MixSession.getInstance().remoteMedia();

		String name = mixRemoteMedia.getQueryResultProperty("name");
		String downloadID = mixRemoteMedia.getQueryResultProperty("downloadID");
		String trackUniqueID = mixRemoteMedia.getQueryResultProperty("trackUniqueID");
		String fullpath = mixRemoteMedia.getQueryResultProperty("fullpath");
		boolean mightContainSubItems = Boolean.parseBoolean(mixRemoteMedia.getQueryResultProperty("mightContainSubItems"));
		boolean mightContainSubFolders = Boolean.parseBoolean(mixRemoteMedia.getQueryResultProperty("mightContainSubFolders"));

		Map<String, String> properties = new HashMap<>();

		// Properties beyond the common fields depend on the service; any other service gets an
		// empty map.
		switch (mService) {
			case RDIO:
				properties.put("artist", mixRemoteMedia.getQueryResultProperty("artist"));
				properties.put("title", mixRemoteMedia.getQueryResultProperty("title"));
				properties.put("album", mixRemoteMedia.getQueryResultProperty("album"));
				properties.put("albumID", mixRemoteMedia.getQueryResultProperty("albumID"));
				properties.put("duration", mixRemoteMedia.getQueryResultProperty("duration"));
				properties.put("permalink", mixRemoteMedia.getQueryResultProperty("permalink"));
				properties.put("artworkUrl", mixRemoteMedia.getQueryResultProperty("artworkUrl"));
				properties.put("artworkUrl-big", mixRemoteMedia.getQueryResultProperty("artworkUrl-big"));
				properties.put("content_description", mixRemoteMedia.getQueryResultProperty("content_description"));
				break;

			case SOUNDCLOUD:
				properties.put("artist", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("artist"));
				properties.put("title", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("title"));
				properties.put("duration", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("duration"));
				properties.put("bpm", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("bpm"));
				properties.put("key", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("key"));
				properties.put("genre", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("genre"));
				properties.put("id", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("id"));
				properties.put("permalink", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("permalink"));
				properties.put("artworkUrl", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("artworkUrl"));
				properties.put("year", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("year"));
				properties.put("label", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("label"));
				properties.put("dateCreated", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("dateCreated"));
				break;
		}

		RemoteMediaDesc remoteMediaDesc =
				new RemoteMediaDesc(name, downloadID, trackUniqueID, fullpath, mightContainSubItems, mightContainSubFolders, properties);

		mRemoteMediaDescList.add(remoteMediaDesc);
	}

	/**
	 * Lets callers tell which page offset this loader was created for.
	 */
	public int getIndexOffset() {
		return mIndexOffset;
	}
}
