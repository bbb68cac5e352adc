/*
 * Abstract base for an automatic mixing engine that reacts to session mode switches and media
 * queue edits by loading tracks onto decks through the session's media loader. Subclasses supply
 * start, stop, reset and the trackIsLoaded and trackIsNotLoaded callbacks. loadTrack wraps the UI
 * loader delegate so that, when a load finishes on the UI thread, mix-in and mix-out positions and
 * lengths are pushed to the player before the subclass is told. State moves between STOPPED,
 * PLAYING and WAITING_FOR_NEXT_TRACK, and every queue callback except queueModeHasChanged acts
 * only outside MANUAL mode. The fields startingPosition and mDoStart carry values from mode
 * changes and load requests into those load callbacks.
 */
package com.evlevan.common.djmix;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.evlevan.common.djmix.api.DjMixAutoDj;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.common.utils.BeatUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class MixAutoEngine implements MixSession.ModeListener, MediaQueue.QueueListener {

    /**
     * Receives true whenever the state is anything other than STOPPED, so waiting for a next track
     * still counts as started.
     */
    public interface AutomixStateListener{
        void automixStateChanged(boolean isStarted);
    }

    public enum State {
        STOPPED,
        PLAYING,
        WAITING_FOR_NEXT_TRACK;
    }

    protected Context context;

    protected State state;

    /**
     * Passed as the parent of each delegate built in loadTrack, so UI listeners still get
     * callbacks through the super calls there.
     */
    private MixMediaLoader.LoadingDelegate uiLoaderDelegate = null; // UI listeners
    /**
     * A set, so registering the same listener twice keeps a single entry; it is touched only from
     * synchronized methods.
     */
    private Set<AutomixStateListener> automixStateListeners = new HashSet<AutomixStateListener>();

    /**
     * Deck whose next-track load failed while PLAYING; mediaAdded retries loading onto this deck.
     */
    protected int lastDeckIdx;
    /**
     * Passed by loadNextTrack as its doStart flag. loadTrack overwrites it with its caller's flag,
     * and it returns to true once a load completes or is cancelled, so a loadNextTrack issued
     * before then inherits the pending flag.
     */
    private boolean mDoStart = true;

    /**
     * Playback position saved when another mode is about to switch; it is applied to the current
     * media on the next completed load and then cleared.
     */
    private double startingPosition;
    boolean sessionHasChanged = true;

    private Handler uiThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * Transition defaults for subclasses to override: no transition list, manual mode reported as
     * on, and -1 as the selected manual transition.
     */
    public String[] getTransitionList(){
        return null;
    }

    public void setManualTransitionMode(boolean selected){
        // override this
    }

    public void selectManualTransition(int position){
        // override this
    }

    public void changeTransition(int position){
        // override this
    }

    public boolean isManualTransitionMode(){
        return true;
    }

    public int getManualTransition(){
        return -1;
    }

    /**
     * Starts STOPPED and registers for mode changes only; the queue listener is attached later, in
     * modeHasChanged.
     */
    public MixAutoEngine(Context _context) {

        context = _context;
        state = State.STOPPED;

        MixSession.registerModeListener(this);
    }

    /**
     * The new listener is told the current state at once, so it need not wait for the next change.
     */
    public synchronized void registerAutomixStateListener(AutomixStateListener automixStateListener){
        automixStateListeners.add(automixStateListener);
        automixStateListener.automixStateChanged(state != State.STOPPED);
    }

    public synchronized void unRegisterAutomixStateListener(AutomixStateListener automixStateListener){
        automixStateListeners.remove(automixStateListener);
    }

    /**
     * Ignored while the loader is busy. In REPEAT_ONETRACK mode the queue advances by itself and
     * nextTrackImpl is never called.
     */
    public void nextTrack(boolean doTransition){
        if(!MixSession.getInstance().mediaLoader().isBusy() && !manageUserNextInRepeatOneTrackCase()) {
            nextTrackImpl(doTransition);
        }
    }

    /**
     * Also ignored while busy, but with no repeat-one check.
     */
    public void prevTrack(){
        if(!MixSession.getInstance().mediaLoader().isBusy()) {
            prevTrackImpl();
        }
    }

    /**
     * Returns true when the queue has taken over the skip.
     */
    private boolean manageUserNextInRepeatOneTrackCase(){
        boolean manageUserNext = false;
        // Do not manage next as Automix if QueueMode is REPEAT_ONETRACK
        MediaQueue mediaQueue = MediaQueue.getInstance();
        if (mediaQueue.getMode() == MediaQueue.QueueMode.REPEAT_ONETRACK) {
            mediaQueue.changeQueueToNextPositionAndStart();
            manageUserNext = true;
        }
        return manageUserNext;
    }

    public abstract boolean unRegisterListener(Object listener);

    public abstract boolean registerListener(DjMixAutoDj.ListenableParam paramName, String serviceNameForCallback, Object listener);

    public abstract void start();

    public abstract void stop(boolean doFadeOut);

    public abstract void reset();

    public abstract void prevTrackImpl();

    protected abstract void nextTrackImpl(boolean doTransition);

    public abstract void setCurrentDeck(int deckIdx);

    /**
     * Called before a mode switch. If this engine owns the current session, it stops listening to
     * the queue; otherwise it saves the playback position to restore once this engine takes over.
     */
    @Override
    public void modeWillChange() {
        // Release automix if needed!
        if(MixSession.isInCurrentSession(this)) {
            MediaQueue.getInstance().removeQueueListener(this);
            sessionHasChanged = false;
        }
        else{
            sessionHasChanged = true;
            startingPosition = MediaQueue.currentMedia.getCurrentPosition();
        }
    }

    /**
     * Reattaches the queue listener when this engine is active. If the session did not actually
     * change, any saved position is discarded so no stale seek happens.
     */
    @Override
    public void modeHasChanged() {
        // Restart automix if go back to automix mode!
        if(MixSession.isInCurrentSession(this)) {
            MediaQueue.getInstance(context).addQueueListener(this);
            if(!sessionHasChanged)
                startingPosition = 0;
        }
    }

    public void setLoadListener(MixMediaLoader.LoadingDelegate loadListener) {
        uiLoaderDelegate = loadListener;
    }

    public MixMediaLoader.LoadingDelegate getLoadListener() {
        return this.uiLoaderDelegate;
    }

    public boolean isAutomixStarted(){
        return (state != State.STOPPED);
    }

    /**
     * A failed load moves the engine to waiting only while PLAYING; a STOPPED engine stays
     * stopped.
     */
    protected boolean loadNextTrack(int deckIdx) {
        boolean ret = false;
        MediaInfo mediaInfo = MediaQueue.getInstance().getNext();
        ret = loadTrack(mediaInfo, deckIdx, mDoStart, true);

        if (!ret && state == State.PLAYING) {
            state = State.WAITING_FOR_NEXT_TRACK;
            lastDeckIdx = deckIdx;
        }
        return ret;
    }

    /**
     * A previous track is always started, whatever mDoStart holds.
     */
    protected boolean loadPrevTrack(int deckIdx) {
        MediaInfo mediaInfo = MediaQueue.getInstance().getPrev();
        return loadTrack(mediaInfo, deckIdx, true, true);
    }
    /**
     * Always returns true once the request is queued; the real outcome arrives through the
     * delegate callbacks below on the UI thread.
     */
    public boolean loadTrack(final MediaInfo media, final int deckIdx, final boolean doStart, boolean resetPositionIfAlreadyLoaded) {
        // Set Listener!
        mDoStart = doStart;
        MixMediaLoader.LoadingDelegate loadingListener = new MixMediaLoader.LoadingDelegate(uiLoaderDelegate) {
            @Override
            public void onCancelledOnUIThread(boolean doCancel) {
                // A cancel counts as a failed load, drops any pending seek and restores the
                // default start flag before forwarding to the UI delegate.
                trackIsNotLoaded(deckIdx);
                if(startingPosition > 0){
                    startingPosition = 0;
                }
                mDoStart = true;
                super.onCancelledOnUIThread(doCancel);
            }

            @Override
            public void onPostExecuteOnUIThread(boolean loaded) {
                // A null media counts as a failure even when the loader reports success.
                if (!loaded || media == null) {
                    trackIsNotLoaded(deckIdx);
                } else {
                    // Set mixIn & Out!
                    if (media.mixInTransitionArea.isValid() && media.mixOutTransitionArea.isValid()) {
                        // TODO Add preMixIn in sync module
                        MixSession.getInstance().player().setPlayerMixInPos(deckIdx, media.mixInTransitionArea.mixPos, false);
                        MixSession.getInstance().player().setPlayerMixOutPos(deckIdx, media.mixOutTransitionArea.mixPos, false);
                        // With a positive beat count, lengths are converted to milliseconds at the
                        // track's BPM instead of using the stored area lengths.
                        if (media.transitionLength > 0) {
                            // Only the deck now playing gets the final flag set to true on its
                            // mix-out length.
                            boolean isCurrentDeck = (deckIdx == MediaQueue.currentMedia.getCurrentDeck());
                            // RE OPT Use media value instead class conversion
                            double mixOutLengthMs = BeatUtils.convertMixLengthBeatsIntoMs(media.Bpm, media.transitionLength);
                            MixSession.getInstance().player().setPlayerMixOutLength(deckIdx, mixOutLengthMs, isCurrentDeck);

                            // When the track goes onto the upcoming deck, its mix-in length comes
                            // from the playing track's transitionLength, converted at this track's
                            // BPM.
                            if(!isCurrentDeck){
                                // Also need to refresh mixIn, as if MixIn was sanitise to 0
                                // (e.g. if preload next because previous change its loop settings)
                                // and more tempo was handled, we have to refresh the mix in
                                MediaInfo nextMediaInfo = MixSession.getInstance().mediaLoader().getMedia(MediaQueue.currentMedia.getCurrentDeck());
                                double mixInLengthMs = BeatUtils.convertMixLengthBeatsIntoMs(media.Bpm, nextMediaInfo.transitionLength);
                                MixSession.getInstance().player().setPlayerMixInLength(deckIdx, mixInLengthMs, true);
                            }
                        } else {
                            // Without a beat count, the stored mix lengths of both areas are used
                            // directly.
                            MixSession.getInstance().player().setPlayerMixInLength(deckIdx, media.mixInTransitionArea.mixLength, false);
                            MixSession.getInstance().player().setPlayerMixOutLength(deckIdx, media.mixOutTransitionArea.mixLength, true);
                        }
                    }

                    // Allow other deck
                    trackIsLoaded(deckIdx, media.transitionId, doStart);
                }

                // The saved position is applied at most once, to whatever the current media is
                // when the first load completes.
                if(startingPosition > 0){
                    MediaQueue.currentMedia.setCurrentPosition(startingPosition);
                    startingPosition = 0;
                }

                // Stop do not start Next!
                mDoStart = true;

                // Forwards to the UI delegate after the engine has updated its own state.
                super.onPostExecuteOnUIThread(loaded);
            }
        };

        // Load the media
        MixSession.getInstance().mediaLoader()
                .loadMedia(media, deckIdx, loadingListener, resetPositionIfAlreadyLoaded);
        return true;
    }

    protected abstract void trackIsLoaded(int deckIdx, int transitionId, boolean doStart);

    protected abstract void trackIsNotLoaded(int deckIdx);

    /**
     * Synchronized with register and unregister, so the set is not changed during iteration.
     */
    protected synchronized void notifyStateListeners(){
        for (AutomixStateListener automixStateListener : automixStateListeners) {
            automixStateListener.automixStateChanged(state!=State.STOPPED);
        }
    }

    @Override
    public void mediaAdded(MediaQueue mediaQueue, int positionInQueue, int countMedia) {
        if(MixSession.getCurrentMode() != MixSession.Mode.MANUAL) {
            // sometimes, the state is WAITING_FOR_NEXT_TRACK instead of PLAYING when user adds
            // a media just after the last one of the queue
            // it shouldn't matter for us as soon as the next track is loaded
            if ((state == State.WAITING_FOR_NEXT_TRACK) && loadNextTrack(lastDeckIdx)) {
                state = State.PLAYING;
            }

            // With nothing current, the first queue entry is loaded onto the current deck without
            // starting it.
            if (MediaQueue.currentMedia.getCurrentMedia() == null) {
                loadTrack(MediaQueue.getInstance().getMediaInfo(0), MediaQueue.currentMedia.getCurrentDeck(), false, true);
            }

            // Check that media is playable?
            if (mediaQueue.isPlayableInCurrentMode(positionInQueue)) {
                // Check if inserted track is next of the current track
                int nextDeckIdx = MediaQueue.currentMedia.getNextDeck();

                // Stays -1 when the next deck is empty, so no inserted position can match it.
                int nextPosition = -1;
                if(MixSession.getInstance().mediaLoader().getMedia(nextDeckIdx) != null) {
                    nextPosition = MixSession.getInstance().mediaLoader().getMedia(nextDeckIdx).tmpQueueIndex;
                }

                // Add at end of the queue, while current track is last track of queue
                // -1 check is New & Dirty testing if attempt to load first track.
                boolean isValidNext = (positionInQueue == nextPosition)
                        || ((nextPosition == 0) && (positionInQueue == (mediaQueue.getCount()-1)));

                // The next deck is reloaded when the insert lands on its index, or when the next
                // deck holds index 0 and the insert is the new last entry. Example: the queue now
                // has 5 items, the next deck holds 0, and the insert is at 4, so it is valid.
                if (isValidNext) {
                    // The index is set first so that getNext is taken relative to the inserted
                    // position.
                    mediaQueue.setCurrentIndex(positionInQueue);
                    loadTrack(mediaQueue.getNext(), nextDeckIdx, false, true);
                }
            }
        }
    }

    @Override
    public void mediaRemoved(MediaQueue mediaQueue, List<Pair<Integer, Integer>> ranges) {
        // Ranges are inclusive index pairs in the queue's pre-removal numbering. countAllDeleted
        // counts entries removed by earlier ranges. Example: current 5, range (1,2): 5 is neither
        // inside nor before it, the count becomes 2, and the index ends as 3.
        if(MixSession.getCurrentMode() != MixSession.Mode.MANUAL) {
            // Check if still cached
            int currentPosition = MediaQueue.currentMedia.getCurrentQueueIndex();
            int nextDeckIdx = MediaQueue.currentMedia.getNextDeck();

            int nextPosition = -1;
            MediaInfo nextInfo = MixSession.getInstance().mediaLoader().getMedia(nextDeckIdx);
            MediaInfo currentInfo = MediaQueue.currentMedia.getCurrentMedia();

            if(nextInfo != null) {
                nextPosition = nextInfo.tmpQueueIndex;
            }

            int countAllDeleted = 0;

            boolean transitionAreDecreased = false, nextAreDecreased = false;

            // A negative index has nothing to shift, so it is treated as already adjusted.
            if(currentPosition < 0){
                transitionAreDecreased = true;
            }
            if(nextPosition < 0){
                nextAreDecreased = true;
            }

            for(Pair<Integer, Integer> queueRange : ranges) {
                // currentPosition inside range
                if( (currentPosition >= queueRange.first) && (currentPosition <= queueRange.second) ){
                    // Case one : Reload Transition
                    // If current position in range, find another for currentDeck Transition
                    // just hard Stop / reset status and start...
                    mediaQueue.setCurrentIndex(queueRange.first - countAllDeleted);
                    reset();
                    start();
                    return;
                }
                // Check if next range is inside range

                if( (nextPosition >= queueRange.first) && (nextPosition <= queueRange.second) ){
                    // Case two : Wrong Next
                    // Set position on end to go back on correct position and load the wrong next
                    mediaQueue.setCurrentIndex(queueRange.first - countAllDeleted);
                    loadTrack(mediaQueue.getNext(), nextDeckIdx, true, true);
                    nextAreDecreased = true;
                }

                // A position before this range is not moved by it or by any later range, so only
                // earlier deletions apply.
                if(currentPosition < queueRange.first && !transitionAreDecreased){
                    // Case three A : Decrease transition index
                    if(currentInfo != null){
                        currentInfo.tmpQueueIndex = currentPosition - countAllDeleted;
                    }
                    transitionAreDecreased = true;
                }
                // nextInfo is non-null here because nextPosition is -1 when it is null, which
                // marks next as settled before the loop.
                if(nextPosition < queueRange.first && !nextAreDecreased){
                    // Case three B : Decrease next index
                    nextInfo.tmpQueueIndex = nextPosition - countAllDeleted;
                    mediaQueue.setCurrentIndex(mediaQueue.getIndexAfter(nextInfo.tmpQueueIndex));
                    nextAreDecreased = true;
                }
                // Once both indexes are settled, later ranges cannot affect them.
                if(transitionAreDecreased && nextAreDecreased){
                    return;
                }
                // Add to count index track deleted
                countAllDeleted += queueRange.second - queueRange.first + 1;
            }

            // A position after every range is shifted by the total removed.
            if(!transitionAreDecreased && currentInfo != null){
                // Case three A : Decrease transition index
                currentInfo.tmpQueueIndex = currentPosition - countAllDeleted;
            }

            // Same null reasoning as in the loop; the queue index is then realigned to follow the
            // next deck's new index.
            if(!nextAreDecreased){
                // Case three B : Decrease next index
                nextInfo.tmpQueueIndex = nextPosition - countAllDeleted;
                mediaQueue.setCurrentIndex(mediaQueue.getIndexAfter(nextInfo.tmpQueueIndex));
            }

        }

        //TODO Case 4 remove next track and reload
    }

    /**
     * Queue mode changes need no action here; repeat-one is checked when the user skips.
     */
    @Override
    public void queueModeHasChanged(MediaQueue mediaQueue, MediaQueue.QueueMode queueMode ) {
    }

    /**
     * The engine state is cleared without restarting.
     */
    @Override
    public void queueReset(MediaQueue mediaQueue) {
        if(MixSession.getCurrentMode() != MixSession.Mode.MANUAL) {
            reset();
        }
    }

    /**
     * A jump in queue position restarts the engine; mDoStart is forced true so the automatic next
     * load plays.
     */
    @Override
    public void positionHasChanged(MediaQueue mediaQueue) {

        if(MixSession.getCurrentMode() != MixSession.Mode.MANUAL) {
            reset();
            mDoStart = true;
            start();
        }
    }

    /**
     * After a move, the next deck is reloaded unstarted only if the next playable track now has a
     * different Id; nothing happens when either side is null.
     */
    @Override
    public void mediaMoved(MediaQueue mediaQueue, int oldPosition, int newPosition) {
        if(MixSession.getCurrentMode() != MixSession.Mode.MANUAL) {
            int nextDeckIdx = MediaQueue.currentMedia.getNextDeck();

            MediaInfo mediaInNextDeck = MixSession.getInstance().mediaLoader().getMedia(nextDeckIdx);

            int currIdx = MediaQueue.currentMedia.getCurrentQueueIndex();
            MediaInfo nextMedia = mediaQueue.getNextPlayableMedia(currIdx);

            // Reload the next deck if the next playable track has changed
            if ((nextMedia != null) && (mediaInNextDeck != null)) {
                if (nextMedia.Id != mediaInNextDeck.Id) {
                    loadTrack(nextMedia, nextDeckIdx, false, true);
                }
            }
        }
    }
}
