/*
 * Runs automatic playback over the two decks of the session's shared player. One deck plays while
 * the other holds the next track. When a track finishes, onCompletion swaps currentPlayingDeck,
 * starts the new deck and loads the following track into the deck just freed. trackIsLoaded
 * continues this chain once a load for the current deck completes. startTrack is the common start
 * path: it notifies CURRENT_DECK listeners and moves state from STOPPED to PLAYING. The
 * constructor registers the engine as the player's completion listener, so the session's player
 * must already exist.
 */
package com.evlevan.common.djmix.androidplayer;

import android.content.Context;
import android.media.MediaPlayer;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixAutoEngine;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixAutoDj;

public final class APMixAutoEngine extends MixAutoEngine implements MediaPlayer.OnCompletionListener {
    /**
     * Listener registry keyed by ListenableParam ordinal; it is used to push the current deck
     * index to callers.
     */
    DjMixLikeListening djMixLikeListening = new DjMixLikeListening();

    /**
     * Deck in play, 0 or 1; otherDeck derives the preload deck from it.
     */
    private int currentPlayingDeck = 0;

    private APMixPlayer apPlayer;

    public APMixAutoEngine(Context _context) {
        super(_context);
        apPlayer = (APMixPlayer) MixSession.getAPInstance().player();
        apPlayer.setMediaPlayerCompletionListener(this);
    }

    @Override
    public void setCurrentDeck(int currentDeck) {
        // Negative values are ignored, so the previous deck stays current.
        if (currentDeck >= 0)
            this.currentPlayingDeck = currentDeck;
    }

    @Override
    public void start() {
        if (state != State.PLAYING) // start the current track if not already playing
            if (!apPlayer.isPlaying() && MixSession.getAPInstance().mediaLoader().getMedia(currentPlayingDeck) == null)
                loadNextTrack(currentPlayingDeck); // nothing loaded on the current deck: load a track first
            else
                startTrack();
    }

    @Override
    public void stop(boolean stopTracks) {
        // Only the current deck is paused; the preloaded deck keeps its track.
        if (state != State.STOPPED) { // if not stopped
            if (stopTracks)
                apPlayer.setPlayerState(currentPlayingDeck, IMixPlayer.PlayerState.PAUSE); // pause current track
            state = State.STOPPED;
            notifyStateListeners();
        }
    }

    @Override
    public void reset() {
        // Both decks are paused and unloaded whatever the current state, leaving nothing to
        // resume.
        apPlayer.setPlayerState(0, IMixPlayer.PlayerState.PAUSE);
        apPlayer.setPlayerState(1, IMixPlayer.PlayerState.PAUSE);
        MixSession.getInstance().mediaLoader().unLoadMedia(0, true);
        MixSession.getInstance().mediaLoader().unLoadMedia(1, true);
        state = State.STOPPED;
        notifyStateListeners();
    }

    @Override
    public void nextTrackImpl(boolean doTransition) {
        // The swap comes first so that startTrack plays the new deck and otherDeck names the one
        // just left. Example: current 0 becomes 1, deck 0 is unloaded, deck 1 starts, and the next
        // track is loaded into 0.
        currentPlayingDeck = otherDeck();
        // In WAITING_FOR_NEXT_TRACK the old deck is neither unloaded nor is anything started; only
        // the load request below is issued.
        if (state != State.WAITING_FOR_NEXT_TRACK) {
            apPlayer.unloadTrack(otherDeck());
            startTrack();
        }
        loadNextTrack(otherDeck());
    }

    @Override
    public void prevTrackImpl() {
        stop(true); // always stop
        // Swapping before the load puts the previous track on the deck that is now current, e.g. 1
        // becomes 0 and it loads into 0.
        currentPlayingDeck = otherDeck();
        loadPrevTrack(currentPlayingDeck);
    }

    @Override
    public boolean registerListener(DjMixAutoDj.ListenableParam paramToListen, String callbackName, Object object) {
        Class paramClass = null;
        // Only CURRENT_DECK is supported; any other param returns false without registering.
        switch (paramToListen) {
            case CURRENT_DECK:
                paramClass = int.class;
                break;
        }
        if (paramClass == null) return false;
        // The new listener immediately receives the current deck as an int.
        djMixLikeListening.addListenerAndNotify(object, callbackName, paramClass, paramToListen.ordinal(), currentPlayingDeck);
        return true;
    }

    @Override
    public boolean unRegisterListener(Object object) {
        return djMixLikeListening.removeListener(object);
    }

    @Override
    protected void trackIsLoaded(int deckIdx, int transition, boolean doStart) {
        // Loads finishing on the non-current deck are ignored; a loaded current deck queues the
        // next track on the other deck.
        if (deckIdx == currentPlayingDeck) {
            loadNextTrack(otherDeck());
            // The isPlaying check keeps a deck that is already playing from being started again.
            if (doStart && !apPlayer.isPlaying())
                startTrack();
        }
    }

    @Override
    protected void trackIsNotLoaded(int deckIdx) {
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Completions are ignored unless this engine belongs to the current session.
        if (MixSession.isInCurrentSession(this)) {
            int deckIdx = apPlayer.getDeck(mp);
            // getDeck gives a negative index for an unknown MediaPlayer; only a completion from a
            // deck in MP_STARTED advances playback.
            if (deckIdx >= 0 && apPlayer.mpState[deckIdx] == APMixPlayer.MP_STATE.MP_STARTED)
                if (state == State.WAITING_FOR_NEXT_TRACK)
                    stop(true); // no next track to switch to: stop
                else {
                    // Same swap as nextTrackImpl: if deck 1 finishes, 0 becomes current, deck 1 is
                    // unloaded and refilled with the next track.
                    currentPlayingDeck = otherDeck();
                    apPlayer.unloadTrack(otherDeck());
                    startTrack();
                    loadNextTrack(otherDeck());
                    djMixLikeListening.callListeners(DjMixAutoDj.ListenableParam.CURRENT_DECK.ordinal(), currentPlayingDeck);
                }
        }
    }

    private void startTrack() {
        apPlayer.setPlayerState(currentPlayingDeck, IMixPlayer.PlayerState.PLAY);
        djMixLikeListening.callListeners(DjMixAutoDj.ListenableParam.CURRENT_DECK.ordinal(), currentPlayingDeck);
        // Only STOPPED moves to PLAYING with a notification; other states are left unchanged.
        if (state == State.STOPPED) {
            state = State.PLAYING;
            notifyStateListeners();
        }
    }

    private int otherDeck() {
        // 0 maps to 1 and any other value maps to 0.
        return currentPlayingDeck == 0 ? 1 : 0;
    }
}
