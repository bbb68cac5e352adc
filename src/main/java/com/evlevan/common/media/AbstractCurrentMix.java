/*
 * Turns per-track playback positions from CurrentMedia into a mix-wide elapsed time and relays it
 * to MixListeners on the main thread. When the current track changes, the track's start offset
 * inside the mix is looked up by its queue index. Each position callback then adds that offset to
 * the track position and posts the sum to the listeners. The queue URI can be swapped for an
 * export and restored afterwards through exportHasFinished.
 */
package com.evlevan.common.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;

import java.util.HashSet;
import java.util.Set;

public abstract class AbstractCurrentMix extends MediaQueue implements CurrentMedia.Listener {

	private static final String TAG = AbstractCurrentMix.class.getSimpleName();
	/**
	 * A plain HashSet that PositionChangedMixRunnable iterates on the main thread, so register and
	 * unregister are annotated to run there as well.
	 */
	protected Set<MixListener> currentMixListeners = new HashSet<>();
	private double mOffsetMixPosition = 0;
	/**
	 * Holds the last mix-wide position (offset plus track position), not a length; it is replayed
	 * to newly registered listeners.
	 */
	private double mCurrentMixDuration = 0;
	protected MixInfo mCurrentMixInfo = null;
	/**
	 * Volatile because it is read on whatever thread delivers position callbacks; while it is
	 * true, those callbacks are dropped.
	 */
	protected volatile boolean mDirty = false;

	public MixInfo getCurrentMixInfo() {
		return mCurrentMixInfo;
	}

	private Uri mCurrentMixUri = MEDIA_QUEUE_URI;

    public static AbstractCurrentMix getInstance(Context context) {
        return (AbstractCurrentMix) MediaQueue.getInstance(context.getApplicationContext());
    }

    protected AbstractCurrentMix(Context context) {
		super(context);
		setMode(QueueMode.NORMAL);
		// Position updates are posted through this handler so that listeners always run on the
		// main looper.
		mMainThreadHandler = new Handler(Looper.getMainLooper());
		currentMedia.registerListener(this);
		loadMix(MEDIA_QUEUE_URI);
	}

	private Handler mMainThreadHandler;


	@MainThread
	public boolean registerCurrentMixListener(MixListener listener, boolean notifyImmediately) {
		boolean wasAdded;
		// A duplicate add returns false and skips the immediate replay.
		if ((wasAdded = currentMixListeners.add(listener))) {
			if (notifyImmediately) {
				listener.onCurrentMixChanged(mCurrentMixInfo);
				// Truncates to whole milliseconds, for example 182500.7 becomes 182500.
				listener.elapsedTimeChanged((long) mCurrentMixDuration);
			}
		}
		return wasAdded;
	}

	@MainThread
	public boolean unRegisterCurrentMixListener(MixListener listener) {
		return currentMixListeners.remove(listener);
	}

	public interface MixListener {
		@MainThread
		void onCurrentMixChanged(MixInfo mixInfo);

		@MainThread
		void elapsedTimeChanged(long ms);
	}

	@Override
	public void onCurrentMediaIsPreparing(MediaInfo preparingMedia, int currentDeck) {

	}

	@Override
	public void onCurrentMediaChanged(MediaInfo currentMedia, int currentDeck) {
		// When either value is null, the previous offset stays in force.
		if (currentMedia != null && mCurrentMixInfo != null) {
			int queueIndex = currentMedia.tmpQueueIndex;
			MixInfo.PositionInfo mixPositionInfo = mCurrentMixInfo.positionInfos.get(queueIndex);
			mOffsetMixPosition = mixPositionInfo.positionOffsetMs;
		}

	}

	@Override
	public void onCurrentMediaPlayStateChanged(boolean isPlaying) {

	}

	private class PositionChangedMixRunnable implements Runnable {
		private long currentMixPosition = 0;

		public PositionChangedMixRunnable(double currentMixPosition) {
			// The value is captured when the runnable is created, so a later update cannot change
			// what an already-posted runnable reports.
			this.currentMixPosition = (long) currentMixPosition;
		}

		@Override
		public void run() {
			for (MixListener listener : currentMixListeners) {
				listener.elapsedTimeChanged(currentMixPosition);
			}
		}
	}

	@Override
	public void onCurrentMediaPositionChanged(double newPosition) {
		if (!mDirty) {
			// Example: an offset of 180000 plus a track position of 2500.7 gives a mix position of
			// 182500.7.
			mCurrentMixDuration = mOffsetMixPosition + newPosition;
			mMainThreadHandler.post(new PositionChangedMixRunnable(mCurrentMixDuration));
		}
	}

	/*-------- Abstract Methods ---------*/

	public abstract void loadMix(Uri mixUri);

	protected abstract MixInfo retrieveMixInfoFromQuery(Cursor cursor);


	/**
	 * Repoints the queue at another mix without resetting the index manager; mCurrentMixUri keeps
	 * the playing mix so exportHasFinished can restore it.
	 */
	public void loadMixUriForExportOnly(Uri mixUri){
		MEDIA_QUEUE_URI = mixUri;
		mPlaylistUri = MEDIA_QUEUE_URI;
	}

	/**
	 * To be called when the export to file has finished
	 */
	public void exportHasFinished() {
		MEDIA_QUEUE_URI = mCurrentMixUri;
		mixUriChanged();
	}

	/**
	 * MEDIA_QUEUE_URI must already be set; the index is reset so that positions from the old mix
	 * are not reused.
	 */
	protected void mixUriChanged() {
		mPlaylistUri = MEDIA_QUEUE_URI;
		mCurrentMixUri = mPlaylistUri;
		indexManager.reset();
	}
}
