package com.evlevan.common.djmix.api.shadows;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixAutoDj;
import com.evlevan.common.djmix.api.DjMixListening;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native auto DJ (DjMixAutoDj's natives, from libcross_native). It keeps the
 * current deck and which decks hold a track it was told of (trackIsLoaded), plays and pauses the
 * decks through the session's player, and asks the Java side for tracks as the native one does:
 * AUTO_DJ request_next_track / request_prev_track (I)V with the deck to fill, current_deck (I)V
 * when it moves to the other deck, state (I)V 1 when started and 0 when stopped. No audio and no
 * clock: a track's end, where the native engine mixes into the next one, is endOfTrack().
 */
@Implements(DjMixAutoDj.class)
public class ShadowDjMixAutoDj extends ShadowDjMixListening {

    private static ShadowDjMixAutoDj latest;

    private int currentDeck = 0;
    private boolean running = false;
    private boolean prevRequested = false;
    private final boolean[] loaded = new boolean[2];

    /**
     * The end of the track playing, as the engine reaches it: the mix goes on to the other deck.
     */
    public static void endOfTrack() {
        if (latest != null && latest.running && latest.loaded[latest.otherDeck()])
            latest.moveTo(latest.otherDeck());
    }

    private int otherDeck() {
        return currentDeck == 0 ? 1 : 0;
    }

    private static void setPlayerState(int deck, IMixPlayer.PlayerState state) {
        MixSession.getDjMixInstance().player().setPlayerState(deck, state);
    }

    private static void tell(String paramName, int value) {
        fire(DjMixListening.CBTarget.AUTO_DJ, paramName, value);
    }

    /**
     * The other deck becomes current and plays; the deck left is paused and asked to be filled.
     */
    private void moveTo(int deck) {
        int left = currentDeck;
        setPlayerState(left, IMixPlayer.PlayerState.PAUSE);
        currentDeck = deck;
        if (running)
            setPlayerState(deck, IMixPlayer.PlayerState.PLAY);
        tell("current_deck", deck);
        loaded[left] = false;
        tell("request_next_track", left);
    }

    @Implementation
    protected void setCurrentDeck(int deckNumber0_1) {
        latest = this;
        boolean changed = currentDeck != deckNumber0_1;
        currentDeck = deckNumber0_1;
        if (changed)
            tell("current_deck", deckNumber0_1);
    }

    /**
     * The current deck plays once loaded when asked to (doStart) or while the mix runs, and the
     * other deck is then asked for; a deck filled after prevTrack becomes current.
     */
    @Implementation
    protected void trackIsLoaded(int deckNumber0_1, int transitionId, boolean doStart) {
        latest = this;
        loaded[deckNumber0_1] = true;
        if (!running)
            return;
        if (deckNumber0_1 == currentDeck) {
            if (doStart)
                setPlayerState(currentDeck, IMixPlayer.PlayerState.PLAY);
            if (!loaded[otherDeck()])
                tell("request_next_track", otherDeck());
        } else if (prevRequested) {
            prevRequested = false;
            moveTo(deckNumber0_1);
        }
    }

    /**
     * No track for the current deck while nothing plays: the mix stops.
     */
    @Implementation
    protected void trackIsNotLoaded(int deckNumber0_1) {
        loaded[deckNumber0_1] = false;
        prevRequested = false;
        if (running && deckNumber0_1 == currentDeck
                && MixSession.getDjMixInstance().player().getPlayerState(currentDeck) != IMixPlayer.PlayerState.PLAY)
            stop(false);
    }

    @Implementation(methodName = "reset")
    protected void resetAutoDj() {
        latest = this;
        stop(false);
        loaded[0] = loaded[1] = false;
    }

    /**
     * force: the current deck already holds a track, so it plays at once; otherwise the current
     * deck is asked for first.
     */
    @Implementation
    protected void start(boolean force) {
        latest = this;
        if (running)
            return;
        running = true;
        tell("state", 1);
        if (force || loaded[currentDeck]) {
            loaded[currentDeck] = true;
            setPlayerState(currentDeck, IMixPlayer.PlayerState.PLAY);
            if (!loaded[otherDeck()])
                tell("request_next_track", otherDeck());
        } else {
            tell("request_next_track", currentDeck);
        }
    }

    @Implementation
    protected void stop(boolean force) {
        prevRequested = false;
        if (!running)
            return;
        running = false;
        setPlayerState(0, IMixPlayer.PlayerState.PAUSE);
        setPlayerState(1, IMixPlayer.PlayerState.PAUSE);
        tell("state", 0);
    }

    @Implementation
    protected void nextTrack(boolean force) {
        if (loaded[otherDeck()])
            moveTo(otherDeck());
    }

    /**
     * The previous track is asked for on the other deck, which becomes current once it is loaded.
     */
    @Implementation
    protected void prevTrack() {
        prevRequested = true;
        loaded[otherDeck()] = false;
        tell("request_prev_track", otherDeck());
    }
}
