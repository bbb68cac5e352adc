/*
 * Keeps track of which of the two decks is current, the media loaded on it, and per-deck position
 * and play state, and broadcasts changes to registered Listeners. MixSession drives it with
 * modeWillChange followed by modeHasChanged. On a mode switch, listeners for the old mode's
 * engines are dropped, state is carried over, and listeners are re-registered for the new mode. In
 * manual mode, loads are only recorded and current media is reported as null. In the automatic
 * modes, callbacks from the automix engine's current-deck change and from each deck's play state
 * and position update the state and notify listeners, but only for the current deck.
 */
package com.evlevan.common.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixMediaLoader;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixAutoDj;
import com.evlevan.mvlib.R;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class CurrentMedia implements MixMediaLoader.Listener, MixSession.ModeListener {

	private int currentDeck;
	private MediaInfo currentMedia;
	private MediaInfo nextMedia;
	private MediaInfo lastMediaLoadedInManualMode;
	/**
	 * A synchronized set; loops over it lock the set itself, as required when iterating such a
	 * wrapper.
	 */
	protected Set<Listener> listeners;
	/**
	 * Index 0 is deck A and index 1 is deck B; each is updated by its own position callback,
	 * whether or not that deck is current.
	 */
	private double[] positionMs;
	private MixSession.Mode previousMode;
	private boolean wasPlayingInManualMode;
	private Context context;
	/**
	 * Static, so it is shared by every instance; isPlaying() reports true while either deck plays.
	 */
	private static boolean[] isPlaying = new boolean[2];

	public static boolean isPlaying(){
		return isPlaying[0] || isPlaying[1];
	}

	CurrentMedia(Context _context){
		currentDeck = -1;
		currentMedia = null;
		nextMedia = null;
		listeners = Collections.synchronizedSet(new HashSet<Listener>());
		positionMs = new double[2];
		positionMs[0] = positionMs[1] = 0;
		lastMediaLoadedInManualMode = null;
		previousMode = MixSession.Mode.NOTSET;
		context = _context;
		wasPlayingInManualMode = false;
		// From here on, mode changes arrive as modeWillChange followed by modeHasChanged.
		MixSession.registerModeListener(this);
	}

	@Override
	public void modeWillChange(){
		// Saved so that modeHasChanged can tell a first start (NOTSET) or a session switch apart
		// from other changes.
		previousMode = MixSession.getCurrentMode();
		// backup manual mode stuff because of a mode change
		if (previousMode == MixSession.Mode.MANUAL) {
			// Leaving manual mode brings back the media recorded during manual loads, because
			// currentMedia was kept null while in manual mode.
			currentMedia = lastMediaLoadedInManualMode;
			// backup current play state to restore it in auto after turning manualmode off
			if (currentDeck >= 0) {
				IMixPlayer.PlayerState playerState = MixSession.getInstance().player().getPlayerState(currentDeck);
				wasPlayingInManualMode = (playerState == IMixPlayer.PlayerState.PLAY);
				// The other deck is paused, not the current one, whose state was just recorded.
				MixSession.getInstance().player().setPlayerState(getNextDeck(), IMixPlayer.PlayerState.PAUSE);
			}
		} else {
			// leaving auto mode: stop the automix engine
			wasPlayingInManualMode = false;
			MixSession.getInstance().autoMixEngine().stop(false);
		}
		// stop listening to the engines of the previous mode
		MixSession.getInstance().autoMixEngine().unRegisterListener(this);
		// Position and play-state listeners are removed for both decks, since the next mode may
		// not re-register them.
		MixSession.getInstance().player().unRegisterListener(0, this);
		MixSession.getInstance().player().unRegisterListener(1, this);
		MixSession.getInstance().mediaLoader().unRegisterListener(this);
	}

	@Override
	public void modeHasChanged(){
		if( previousMode == MixSession.Mode.NOTSET ){
			// On the first mode set, the queue position saved by saveQueueIndex is restored before
			// anything is loaded.
			restoreQueueIndex();
		}
		MixSession mixSession = MixSession.getInstance();
		boolean isModeManual = (MixSession.getCurrentMode() == MixSession.Mode.MANUAL);
		boolean needResetPos = true;
		if (mixSession != MixSession.getInstanceForMode(previousMode)) {
			if (currentMedia != null) {
				if (MixSession.otherSession() != null && MixSession.otherSession().autoMixEngine() != null) {
					// reset the engine of the other session
					MixSession.otherSession().autoMixEngine().reset();
				}
				// A change in current session must reflect in the current index
				MediaQueue.getInstance().setCurrentIndex(getCurrentQueueIndex());
				// getNext after setCurrentIndex re-reads the current entry from the queue instead
				// of keeping the old object.
				this.currentMedia = MediaQueue.getInstance().getNext();
			}
			if (currentMedia != null && isModeManual) {
				// Falls back to deck 0 when no deck has been chosen yet (-1).
				if (currentDeck < 0)
					currentDeck = 0;
				mixSession.mediaLoader().loadMedia(currentMedia, currentDeck, null, true);
				if (nextMedia != null)
					mixSession.mediaLoader().loadMedia(nextMedia, getNextDeck(), null, true);
			}
		}else{
			// The session is unchanged, so the automix engine keeps the track's position when
			// loading.
			needResetPos = false;
		}
		if (!isModeManual) {
			if (currentDeck < 0)
				currentDeck = 0;

			if (currentMedia != null) {
				mixSession.autoMixEngine().setCurrentDeck(currentDeck);
				MediaQueue.getInstance().setCurrentIndex(getCurrentQueueIndex());
				MediaInfo autoMediaToLoad = MediaQueue.getInstance().getNext();
				// load the next track into the automix engine, on the current deck
				mixSession.autoMixEngine().loadTrack(autoMediaToLoad, currentDeck, false, needResetPos);
				if (wasPlayingInManualMode)
					mixSession.autoMixEngine().start();
			} else {
				// With nothing to play, deck position is zeroed, and the null media is reported on
				// the main thread.
				positionMs[currentDeck] = 0;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						synchronized (listeners) {
							Iterator<Listener> iterator = listeners.iterator();
							while (iterator.hasNext()) {
								Listener next = iterator.next();
								next.onCurrentMediaPositionChanged(positionMs[currentDeck]);
								next.onCurrentMediaChanged(currentMedia, currentDeck);
							}
						}
					}
				});
			}
		}
		boolean notifCurrentMediaChanged = false;
		if( isModeManual ){
			// backup all media stuff to restore them when exiting manual mode
			lastMediaLoadedInManualMode = currentMedia;
			currentMedia = null;
			nextMedia = null;
			notifCurrentMediaChanged = true;
		}else if (lastMediaLoadedInManualMode != null) {
			lastMediaLoadedInManualMode = null;
			notifCurrentMediaChanged = true;
		}

		if( notifCurrentMediaChanged ){
			synchronized (listeners) {
				for (Listener listener : listeners) {
					listener.onCurrentMediaChanged(currentMedia, currentDeck);
				}
			}
		}

		isModeManual = (MixSession.getCurrentMode() == MixSession.Mode.MANUAL);
		// The second argument is true only outside manual mode.
		MixSession.getInstance().mediaLoader().registerListener(this, !isModeManual);
		if (MixSession.getCurrentMode() != MixSession.Mode.MANUAL) {
			// Each string names a public method of this class that takes the matching value:
			// currentDeckChanged, playStateListenerA/B, and positionListenerA/B.
			MixSession.getInstance().autoMixEngine().registerListener(DjMixAutoDj.ListenableParam.CURRENT_DECK, "currentDeckChanged", this);
			MixSession.getInstance().player().registerListener(0, IMixPlayer.ListenableParam.PLAYSTATE, "playStateListenerA", this);
			MixSession.getInstance().player().registerListener(1, IMixPlayer.ListenableParam.PLAYSTATE, "playStateListenerB", this);
			MixSession.getInstance().player().registerListener(0, IMixPlayer.ListenableParam.POSITION, "positionListenerA", this);
			MixSession.getInstance().player().registerListener(1, IMixPlayer.ListenableParam.POSITION, "positionListenerB", this);
		}
	}

	public interface Listener {
		public void onCurrentMediaIsPreparing(MediaInfo preparingMedia, int currentDeck);
		public void onCurrentMediaChanged(MediaInfo currentMedia, int currentDeck);
		public void onCurrentMediaPlayStateChanged(boolean isPlaying);
		public void onCurrentMediaPositionChanged(double newPosition);
	}

	/**
	 * A new listener gets the current media, play state and position at once, but only when both
	 * media and deck are known.
	 */
	public void registerListener(Listener l) {
		listeners.add(l);

		// the new registered listener must be called to let it know the current state
		MediaInfo currentMedia = getCurrentMedia();
		if (currentMedia != null && currentDeck >= 0) {
			l.onCurrentMediaChanged(currentMedia, currentDeck);
			l.onCurrentMediaPlayStateChanged(isPlaying[currentDeck]);
			l.onCurrentMediaPositionChanged(positionMs[currentDeck]);
		}
	}

	public void unRegisterListener(Listener l) {
		listeners.remove(l);
	}

	public MediaInfo getCurrentMedia() {
		return currentMedia;
	}

	public int getCurrentQueueIndex() {
		// Returns -1 when no media is current.
		return (currentMedia == null) ? -1 : currentMedia.tmpQueueIndex;
	}

	public void updateCurrentQueueIndex(int newCurrentMediaQueueIndex){
		if (currentMedia != null) {
			currentMedia.tmpQueueIndex = newCurrentMediaQueueIndex;
		}
	}

	public void saveQueueIndex(){
		int currentQueueIndex = getCurrentQueueIndex();
		// A missing index (-1) is not saved, so the previous saved value stays.
		if( currentQueueIndex >= 0 ){
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			// commit writes synchronously on the calling thread.
			sharedPrefs.edit().putInt("queue_index", currentQueueIndex).commit();
		}
	}

	public void restoreQueueIndex(){
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		int queueIndex = sharedPrefs.getInt("queue_index", -1);
		if( queueIndex < 0 ){
			// When nothing was saved, a non-empty queue starts at index 0; an empty queue leaves
			// currentMedia null.
			if( MediaQueue.getInstance().getCount() > 0){
				queueIndex = 0;
			}
		}
		if( queueIndex < 0 ){
			currentMedia = null;
		}else{
			MediaQueue.getInstance().setCurrentIndex(queueIndex);
			currentMedia = MediaQueue.getInstance().getNext();
		}
	}

	public void setCurrentPosition(double newPositionMs) {
		// Does nothing when no deck is current.
		if (currentDeck >= 0) {
			MixSession.getInstance().player().setPlayerParameter(currentDeck, IMixPlayer.Parameters.SEEK_TO, newPositionMs);
		}
	}

	/**
	 * @param deltaPosMs Position to seek from the current Position in Milliseconds (+ will seek forward and - will seek backward)
	 */
	public void doRelativeSeek(int deltaPosMs) {
		// Example: a position of 30000 and a delta of -5000 request a seek to 25000; no clamping
		// is done here.
		setCurrentPosition(getCurrentPosition() + deltaPosMs);
	}

	public double getCurrentPosition() {
		return (currentDeck >= 0) ? positionMs[currentDeck] : 0;
	}

	public void setParameter(IMixPlayer.Parameters parameter, double value) {
		if (currentDeck >= 0)
			MixSession.getInstance().player().setPlayerParameter(currentDeck, parameter, value);
	}

	public void scratchEvent(IMixPlayer.Parameters parameter, double value, double speed) {
		if (currentDeck >= 0)
			MixSession.getInstance().player().scratchEvent(currentDeck, parameter, value, speed);
	}

	// //////////////////////////////////
	// MixMediaLoader.Listener
	// //////////////////////////////////

	@Override
	public void onMediaLoading(int deckIndex, MediaInfo loadingMediaInfo) {
		// Uses a reference comparison, so a reload of the very same object does not raise a
		// preparing event.
		if (deckIndex == this.currentDeck && loadingMediaInfo != null && loadingMediaInfo != currentMedia) {
			synchronized (listeners) {
				Iterator<Listener> iterator = listeners.iterator();
				while (iterator.hasNext()) {
					iterator.next().onCurrentMediaIsPreparing(loadingMediaInfo, currentDeck);
				}
			}
		}
	}

	@Override
	public void onMediaLoaded(int deckIndex, MediaInfo loadedMediaInfo, boolean loadOK) {
		// In manual mode, a load only records the media and makes that deck current; no listeners
		// are called.
		if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL) {
			if(loadedMediaInfo != null){
				setLastLoadedInManualMode(loadedMediaInfo, deckIndex);
			}
		} else {
			if ( deckIndex == currentDeck) {
				// The media is replaced even when loadOK is false, so listeners still see what was
				// attempted.
				currentMedia = loadedMediaInfo;
				if( !loadOK ) {
                    if (currentMedia != null) {
                        Toast.makeText(context, context.getString(R.string.unable_to_load_track, loadedMediaInfo.title), Toast.LENGTH_SHORT).show();
                    }
				}
				synchronized (listeners) {
                    for (Listener listener : listeners) {
                        listener.onCurrentMediaChanged(currentMedia, currentDeck);
                    }
                }
			}else if( deckIndex == getNextDeck() ){
				// A load on the other deck is stored silently as the upcoming media.
				nextMedia = loadedMediaInfo;
			}
		}
	}

	@Override
	public void onAnalysisFinished(int deckIndex) {
		// Nothing to do!
	}

	// //////////////////////////////////
	// DjMixAutoDj.ListenableParam.CURRENT_DECK
	// //////////////////////////////////

	public void currentDeckChanged(int newCurrentDeck) {
		// Repeated reports of the same deck are ignored.
		if (this.currentDeck != newCurrentDeck) {
			this.currentDeck = newCurrentDeck;
			// current deckIndex has the currently loaded deck
			currentMedia = MixSession.getInstance().mediaLoader().getMedia(currentDeck);
			// A negative deck leaves listeners uncalled.
			if (currentDeck >= 0) {
				synchronized (listeners) {
					Iterator<Listener> iterator = listeners.iterator();
					while (iterator.hasNext()) {
						Listener next = iterator.next();
						next.onCurrentMediaPlayStateChanged(isPlaying[currentDeck]);
						next.onCurrentMediaChanged(currentMedia, currentDeck);
					}
				}
			}
		}
	}

	// //////////////////////////////////
	// IMixPlayer.ListenableParam.PLAYSTATE
	// //////////////////////////////////

	public void playStateListenerA(int newPlaystate) {
		// Any positive value counts as playing; the state is stored even for a non-current deck,
		// so currentDeckChanged can report it later.
		isPlaying[0] = (newPlaystate > 0);
		if (currentDeck == 0) {
			synchronized (listeners) {
				for(Listener listener :  listeners){
					listener.onCurrentMediaPlayStateChanged(isPlaying[0]);
				}
			}
		}
	}

	public void playStateListenerB(int newPlaystate) {
		isPlaying[1] = (newPlaystate > 0);
		if (currentDeck == 1) {
			synchronized (listeners) {
				for(Listener listener :  listeners){
					listener.onCurrentMediaPlayStateChanged(isPlaying[1]);
				}
			}
		}
	}

	// //////////////////////////////////
	// IMixPlayer.ListenableParam.POSITION
	// //////////////////////////////////

	public void positionListenerA(double newPosition) {
		// Repeated values are dropped, and only the current deck's changes reach listeners.
		if (newPosition != positionMs[0]) {
			positionMs[0] = newPosition;
			if (currentDeck == 0) {
				synchronized (listeners) {
					for(Listener listener :  listeners){
						listener.onCurrentMediaPositionChanged(newPosition);
					}
				}
			}
		}
	}

	public void positionListenerB(double newPosition) {
		if (newPosition != positionMs[1]) {
			positionMs[1] = newPosition;
			if (currentDeck == 1) {
				synchronized (listeners) {
					for(Listener listener :  listeners){
						listener.onCurrentMediaPositionChanged(newPosition);
					}
				}
			}
		}
	}

	// //////////////////////////////////

	public int getCurrentDeck() {
		return currentDeck;
	}

	public int getNextDeck() {
		// Alternates between 0 and 1; with no current deck (-1), it returns 0.
		return currentDeck == 0 ? 1 : 0;
	}

	public void clearCurrentMedia() {
		currentMedia = null;
	}

	private void setLastLoadedInManualMode(MediaInfo mediaInfo, int deckIndex) {
		lastMediaLoadedInManualMode = mediaInfo;
		// A manual load also moves the current deck to the deck that was loaded.
		currentDeck = deckIndex;
	}
}
