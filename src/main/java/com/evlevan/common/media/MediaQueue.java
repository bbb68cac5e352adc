/*
 * Keeps the single play queue of the mixing app, stored through PlaylistManager, and tracks which
 * queue slot is handed out next. Edits go to PlaylistManager first. The cached count is then
 * refreshed, and every registered QueueListener is told while the listener set is locked. The
 * nested index manager holds the position, stepping in order or through a random pool; outside
 * one-track repeat it points one past the media last returned by getNext or the playable-media
 * walkers. Transition and mix-point edits also reach whichever of MixSession's two decks holds the
 * affected media, found through the queue slot stamped by getMediaInfo.
 */
package com.evlevan.common.media;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.evlevan.common.db.PlaylistManager;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.utils.BeatUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class MediaQueue extends MediaPlaylist {

    /**
     * Passed to the superclass and to the transition and mix-position updates, so it must be
     * assigned before the first getInstance(Context) call; otherwise it stays null.
     */
    public static Uri MEDIA_QUEUE_URI = null;

    /**
     * Built by the constructor, so it stays null until the first queue exists. The add-next,
     * mix-position and previous-media paths read it.
     */
    public static CurrentMedia currentMedia = null;
    protected static MediaQueue mInstance;

    /**
     * Only consulted while no instance exists, so a factory set after the first
     * getInstance(Context) call has no effect.
     */
    private static Factory sFactory;
    /**
     * Iterating a synchronized set is not atomic, so every notification loop below locks the set
     * itself. Because it is a set, registering the same listener twice keeps one entry.
     */
    private Set<QueueListener> listeners = Collections.synchronizedSet(new HashSet<QueueListener>());
    protected TrackIndexManager indexManager = new TrackIndexManager();

    /**
     * Lazily builds the singleton on the first call, through the factory if one is set. Later
     * calls return the same object and ignore the context.
     */
    public static MediaQueue getInstance(Context context) {
        if (mInstance != null) {
            return mInstance;
        }
        if (sFactory == null) {
            mInstance = new MediaQueue(context);
        } else {
            mInstance = sFactory.createInstance(context);
        }
        return mInstance;
    }

    /**
     * Returns null until getInstance(Context) has run once.
     */
    public static MediaQueue getInstance() {
        return mInstance;
    }

    public enum QueueMode {
        NORMAL,
        LOOPED,
        SHUFFLE,
        REPEAT_ONETRACK,
        SHUFFELIZE_QUEUE
    }

    /**
     * Starts as LOOPED, which matches the index manager starting non-shuffled.
     */
    private QueueMode queueMode = QueueMode.LOOPED;

    protected interface Factory {
        public MediaQueue createInstance(Context context);
    }

    /**
     * Both the playlist and CurrentMedia get the application context, so the singleton holds no
     * activity.
     */
    protected MediaQueue(Context context) {
        super(context.getApplicationContext(), MEDIA_QUEUE_URI);
        currentMedia = new CurrentMedia(context.getApplicationContext());
    }

    public static void setFactory(Factory factory) {
        sFactory = factory;
    }

    /**
     * Works out the first slot the new tracks occupy and reports it to listeners. The default
     * assumes the tracks were appended: after adding 3 tracks to a queue that now holds 10, the
     * position is 10 - 3 = 7. A non-negative Position query parameter overrides that, and a
     * non-numeric one makes parseInt throw. Running on the main thread only logs an error; the
     * work still happens.
     */
    public void notifyMediaHasBeenAddedToQueue(Uri playlistUri, int numTracksAdded) {

        if (Looper.getMainLooper() == Looper.myLooper())
            Log.e("MvLib", "Queue change should not be called on the main looper !");

        updateNumTracksFromDB();

        String positionStr = playlistUri.getQueryParameter("Position");
        int position = mNumTracks - numTracksAdded; // add at the end.
        if (position < 0) {
            Log.e("MvLib", " Media has been added, but the numTracksAdded excess the numTracks in Queue.");
            position = 0;
        }

        if (!TextUtils.isEmpty(positionStr)) {
            int positionTmp = Integer.parseInt(positionStr);
            if (positionTmp >= 0)
                position = positionTmp;
        }

        synchronized (listeners) {
            for (QueueListener listener : listeners) {
                listener.mediaAdded(this, position, numTracksAdded);
            }
        }

    }

    /**
     * With the reset flag, listeners get no mediaRemoved call, and the index is cleared only if
     * the refreshed count is zero or less; reset() sends queueReset itself. Otherwise each
     * listener receives the removed ranges exactly as passed in.
     */
    public void notifyMediaHasBeenRemovedFromQueue(Uri queueUri, List<Pair<Integer, Integer>> mediaRemovedRange) {

        if (Looper.getMainLooper() == Looper.myLooper())
            Log.e("MvLib", "Queue change should not be called on the main looper !");

        updateNumTracksFromDB();

        boolean isResetingQueue = queueUri.getBooleanQueryParameter("reset", false);

        if (isResetingQueue) {
            if (mNumTracks <= 0)
                indexManager.reset();
        } else {
            synchronized (listeners) {
                for (QueueListener listener : listeners) listener.mediaRemoved(this, mediaRemovedRange);
            }
        }
    }

    /**
     * Adds through the superclass, marking the tracks as randomly added only in SHUFFLE mode. An
     * index of -1 is moved to 0 so the first track becomes current. A position offset, if given,
     * travels as the Position query parameter so the notification reports that slot; otherwise
     * listeners get the end-of-queue default.
     */
    private void internalAdd(PlaylistManager.AddPlaylistParameter addPlaylistParameter, MediaQueue.QueueMode queueMode) {
        addPlaylistParameter.isRandomlyAdded = queueMode == QueueMode.SHUFFLE;
        super.add(addPlaylistParameter);

        int oldIndex = getCurrentIndex();
        if (oldIndex < 0) {
            setCurrentIndex(0);
        }

        // The count is refreshed and the listeners told where the tracks went.
        Uri addedUri = mPlaylistUri;
        if (addPlaylistParameter.positionOffset >= 0)
            addedUri = mPlaylistUri.buildUpon().appendQueryParameter("Position", String.valueOf(addPlaylistParameter.positionOffset)).build();
        notifyMediaHasBeenAddedToQueue(addedUri, addPlaylistParameter.mediaIds.length);
    }

    public void add(PlaylistManager.AddPlaylistParameter addPlaylistParameter, MediaQueue.QueueMode queueMode) {
        internalAdd(addPlaylistParameter, queueMode);
    }

    public void addSetOfTracks(Set<Long> mediaIDSet) {
        PlaylistManager.getInstance(mContext).addSetOfTracks(mPlaylistUri, mediaIDSet);
    }

    public void addSuggestedTracks(int numberOfTracks) {
        PlaylistManager.getInstance(mContext).addSuggestedTracks(mPlaylistUri, numberOfTracks);
    }

    /**
     * Inserts right after the current media's queue slot; if that slot is -1, the offset becomes
     * 0.
     */
    public void addNext(PlaylistManager.AddPlaylistParameter addPlaylistParameter, QueueMode queueMode) {
        addPlaylistParameter.positionOffset = currentMedia.getCurrentQueueIndex() + 1;
        internalAdd(addPlaylistParameter, queueMode);
    }

    /**
     * Offset 0 puts the tracks at the head, and listeners are told position 0.
     */
    public void addAtStart(PlaylistManager.AddPlaylistParameter addPlaylistParameter, QueueMode queueMode) {
        addPlaylistParameter.positionOffset = 0;
        internalAdd(addPlaylistParameter, queueMode);
    }

    /**
     * Listeners are told only when the manager reports a removal, as one range whose start and end
     * are both the removed slot.
     */
    public boolean removeMediaAtPosition(int zeroBasedPosition) {
        boolean removed = PlaylistManager.getInstance(mContext).removeFromPlaylistAtPosition(zeroBasedPosition, mPlaylistUri);
        if (removed)
            notifyMediaHasBeenRemovedFromQueue(mPlaylistUri, Collections.singletonList(new Pair<Integer, Integer>(zeroBasedPosition, zeroBasedPosition)));
        return removed;
    }

    /**
     * Persists the transition, then checks decks 0 and 1. The engine is told only when the media
     * stamped with this position sits in the current deck; a match in the other deck changes
     * nothing live.
     */
    public void changeTransition(int position, int transitionId) {
        PlaylistManager.getInstance(mContext).updateTransitionIndexAtPosition(MEDIA_QUEUE_URI, position, transitionId);

        // If the track is loaded in the current deck, call the engine
        MediaInfo mediaInfo;
        for (int i = 0; i < 2; i++) {
            mediaInfo = MixSession.getInstance().mediaLoader().getMedia(i);
            if (mediaInfo != null && mediaInfo.tmpQueueIndex == position
                    && currentMedia.getCurrentDeck() == i) {
                MixSession.getInstance().autoMixEngine().changeTransition(transitionId);
            }
        }
    }

    /**
     * Stores the new mix-in point for the current queue slot, copies it into the current media's
     * transition area, and moves the player's mix-in point on the current deck. This keeps the
     * database, the cached media and playback in agreement.
     */
    public void changeMixInPos(double offsetMs) {
        PlaylistManager.getInstance(mContext).
                updateMixInPosAtPosition(MEDIA_QUEUE_URI, currentMedia.getCurrentQueueIndex(), offsetMs);
        (currentMedia.getCurrentMedia()).mixInTransitionArea.mixPos = offsetMs;
        MixSession.getInstance().player().setPlayerMixInPos(currentMedia.getCurrentDeck(), offsetMs, true);
    }

    /**
     * Same three steps as changeMixInPos, applied to the mix-out point.
     */
    public void changeMixOutPos(double offsetMs) {
        PlaylistManager.getInstance(mContext).
                updateMixOutPosAtPosition(MEDIA_QUEUE_URI, currentMedia.getCurrentQueueIndex(), offsetMs);
        (currentMedia.getCurrentMedia()).mixOutTransitionArea.mixPos = offsetMs;
        MixSession.getInstance().player().setPlayerMixOutPos(currentMedia.getCurrentDeck(), offsetMs, true);
    }


    /**
     * Persists the length in beats, then writes it into any deck media stamped with this position.
     * When that media is in the current deck, the beat count is converted to milliseconds with its
     * BPM and applied as the mix-out length, and with the next deck's BPM as the mix-in length. A
     * BPM of zero or less returns at once, which also skips any deck not yet checked.
     */
    public void changeTransitionLength(int position, int lengthBeats) {
        PlaylistManager.getInstance(mContext).
                updateTransitionLengthAtPosition(MEDIA_QUEUE_URI, position, lengthBeats);

        // Update the media info in both decks.
        // If the media is in the current deck, update its mix-out length
        // and the mix-in length of the media in the next deck
        MediaInfo deckMedia, nextDeckMedia;
        for (int i = 0; i < 2; i++) {
            deckMedia = MixSession.getInstance().mediaLoader().getMedia(i);
            if (deckMedia != null && deckMedia.tmpQueueIndex == position) {
                deckMedia.transitionLength = lengthBeats;
                if (currentMedia.getCurrentDeck() == i) {
                    if (deckMedia.Bpm <= 0L) {
                        return;
                    }
                    double mixOutLengthMs = BeatUtils.convertMixLengthBeatsIntoMs(deckMedia.Bpm, lengthBeats);

                    nextDeckMedia = MixSession.getInstance().mediaLoader().getMedia(currentMedia.getNextDeck());

                    // The mix-out length uses the current track's BPM and the mix-in length uses
                    // the next track's BPM. The same beat count therefore gives different
                    // millisecond lengths. With no media in the next deck, only the mix-out
                    // length is set.
                    MixSession.getInstance().player().setPlayerMixOutLength(i, mixOutLengthMs, nextDeckMedia == null);
                    if (nextDeckMedia != null) {
                        double mixInLengthMs = BeatUtils.convertMixLengthBeatsIntoMs(nextDeckMedia.Bpm, lengthBeats);
                        MixSession.getInstance().player().setPlayerMixInLength(currentMedia.getNextDeck(), mixInLengthMs, true);
                    }
                }
            }
        }
    }

    public void applyMixLengthAndTransitionNearMediaId(long mediaId, double mixInLengthMs, double mixOutLengthMs, float avgBpm, PlaylistManager.TransitionMixCallback transitionCreationCallback) {
        PlaylistManager.getInstance(mContext).applyMixLengthAndTransitionNearMediaId(MEDIA_QUEUE_URI, mediaId, mixInLengthMs, mixOutLengthMs, avgBpm, transitionCreationCallback);
    }

    /**
     * After the superclass move, each deck's stamped slot is shifted the way the move shifts the
     * list. Moving 2 to 5: slot 2 becomes 5 and slots 3 to 5 drop by one, so a deck at 4 goes to
     * 3. Moving 5 to 2: slots 2 to 4 rise by one and slot 5 becomes 2.
     */
    @Override
    public void move(int initialPosition, int finalPosition) {
        super.move(initialPosition, finalPosition);


        // Update the current index in both decks
        boolean informListener = false;

        int currentIndex = getCurrentIndex();
        int newQueueIndex;
        // for the two decks
        for (int i = 0; i < 2; i++) {
            MediaInfo mediaInfo = MixSession.getInstance().mediaLoader().getMedia(i);
            if (mediaInfo != null && mediaInfo.tmpQueueIndex >= 0) {
                newQueueIndex = mediaInfo.tmpQueueIndex;

                /* If the media is after the initial position but before or at the final position, the queue position number has changed */
                if (newQueueIndex > initialPosition && newQueueIndex <= finalPosition)
                    newQueueIndex--;
                /* If the media is before the initial position but after or at the final position, the queue position number has changed */
                else if (newQueueIndex < initialPosition && newQueueIndex >= finalPosition)
                    newQueueIndex++;
                    /* If the media was the moved media, it's position had changed */
                else if (newQueueIndex == initialPosition)
                    newQueueIndex = finalPosition;

                // The current index follows only when it sits two past the deck's old slot, and it
                // keeps that gap: old slot 4, new slot 3, current 6 becomes 5. Listeners hear
                // about the move only if at least one deck's slot changed.
                if (newQueueIndex != mediaInfo.tmpQueueIndex) {
                    if (currentIndex == mediaInfo.tmpQueueIndex + 2)
                        setCurrentIndex(newQueueIndex + 2);

                    mediaInfo.tmpQueueIndex = newQueueIndex;
                    informListener = true;
                }
            }
        }

        if (informListener) {
            synchronized (listeners) {
                for (QueueListener listener : listeners) {
                    listener.mediaMoved(this, initialPosition, finalPosition);
                }
            }
        }
    }

    /**
     * Stamps the returned media with the slot it was read from. The deck matching in the
     * transition and move methods relies on this stamp, which is refreshed on every read.
     */
    @Override
    public MediaInfo getMediaInfo(int position) {
        MediaInfo mediaInfo = super.getMediaInfo(position);
        if (mediaInfo != null)
            mediaInfo.tmpQueueIndex = position;
        return mediaInfo;
    }

    /**
     * Does nothing if the mode is unchanged. The shuffle flag is only staged here; the later
     * next() call applies it and builds the random pool. PlaylistManager is asked to randomize the
     * stored order only for SHUFFELIZE_QUEUE, and it returns the current track's new slot, where a
     * negative value means no change. Listeners first get a move from the old current slot to the
     * new one, then the mode change.
     */
    public void setMode(QueueMode mode) {
        if (queueMode != mode) {
            queueMode = mode;

            // Update the new mode in index manager
            indexManager.setShuffle(mode == QueueMode.SHUFFLE);

            // Get current index before setting the new order
            int oldCurrentIndex = currentMedia.getCurrentQueueIndex();

            int newCurrentIndex = PlaylistManager.getInstance(mContext).
                    setRandomOrderAndGiveNewIndex(mode == QueueMode.SHUFFELIZE_QUEUE, oldCurrentIndex);

            // MoveTo if shuffled queue
            if (newCurrentIndex >= 0)
                currentMedia.updateCurrentQueueIndex(newCurrentIndex);

            // The index is synced to the current media's slot. Except in REPEAT_ONETRACK, it is
            // then advanced once so it points at the next media to hand out; skipping that step
            // keeps the same track next.
            int currentIndex = currentMedia.getCurrentQueueIndex();
            //The new current index has changed let's sync mediaPlaylist
            setCurrentIndex(currentIndex);

            // Increase index for next media change
            if (queueMode != QueueMode.REPEAT_ONETRACK)
                indexManager.next();

            // Notify media moved
            if (currentIndex >= 0) {
                synchronized (listeners) {
                    for (QueueListener listener : listeners) {
                        listener.mediaMoved(this, oldCurrentIndex, currentIndex);
                    }
                }
            }

            synchronized (listeners) {
                for (QueueListener listener : listeners) {
                    listener.queueModeHasChanged(this, queueMode);
                }
            }
        }
    }

    public QueueMode getMode() {
        return queueMode;
    }

    void save() {
    }

    void open() {
    }

    /**
     * Reads whatever slot the index manager holds. Since getNext advances after reading, this is
     * the slot getNext would return next.
     */
    public MediaInfo getCurrent() {
        return getMediaInfo(indexManager.currentIndex);
    }

    /**
     * Advances by the mode's rules, with a random pick when shuffled, and tells listeners the
     * position changed.
     */
    public void changeQueueToNextPositionAndStart() {
        indexManager.next();
        synchronized (listeners) {
            for (QueueListener listener : listeners) {
                listener.positionHasChanged(this);
            }
        }
    }


    /**
     * Returns the media at the index, then advances, repeating until a playable entry or a null is
     * read. Returns null when the index is -1 or nothing is playable. In NORMAL mode a wrap ends
     * the queue: with 3 tracks at index 2, next() lands on 0, and since 0 <= 2 the index resets to
     * -1, so the following call returns null. In REPEAT_ONETRACK the index is put back on the
     * returned slot.
     */
    public MediaInfo getNext() {
        MediaInfo info = null;

        if (indexManager.currentIndex >= 0 && getNumPlayableTracks() > 0) {
            int oldIndex = indexManager.currentIndex;

            int curIdx;
            while (true) {
                curIdx = indexManager.currentIndex;
                info = getMediaInfo(curIdx);
                indexManager.next();
                if (isPlayableInCurrentMode(info))
                    break;
            }

            if (queueMode == QueueMode.NORMAL && indexManager.currentIndex <= oldIndex) {
                indexManager.reset();
            }

            if (queueMode == QueueMode.REPEAT_ONETRACK) {
                setCurrentIndex(curIdx);
            }
        }
        return info;
    }

    public MediaInfo getPrev() {
        return getPrevPlayableMedia(-1);
    }

    /**
     * Outside NORMAL mix mode, online tracks are excluded, matching isPlayableInCurrentMode, which
     * rejects sourceType 2 there. For example, 12 tracks with 4 online gives 8.
     */
    public int getNumPlayableTracks() {
        int numPlayable = getCount();
        if (MixSession.getCurrentMode() != MixSession.Mode.NORMAL) {
            numPlayable -= mNumOnlineTracks;
        }
        return numPlayable;
    }

    /**
     * A null entry counts as playable, so the search loops stop on a missing slot.
     */
    public boolean isPlayableInCurrentMode(MediaInfo info) {
        return info == null || MixSession.getCurrentMode() == MixSession.Mode.NORMAL ||
                (info != null && info.sourceType != 2);
    }

    public boolean isPlayableInCurrentMode(int position) {
        MediaInfo info = getMediaInfo(position);
        return isPlayableInCurrentMode(info);
    }

    public void addQueueListener(QueueListener queueListener) {
        listeners.add(queueListener);
    }

    public void removeQueueListener(QueueListener queueListener) {
        listeners.remove(queueListener);
    }

    /**
     * The order matters. The index is cleared and the stored tracks removed before the
     * reset-flagged removal notice refreshes the count, and that notice re-clears the index only
     * if the queue is now empty. Listeners then get queueReset, never mediaRemoved.
     */
    public void reset() {
        indexManager.reset();
        PlaylistManager.getInstance(mContext).removeAll(mPlaylistUri);
        notifyMediaHasBeenRemovedFromQueue(mPlaylistUri.buildUpon().appendQueryParameter("reset", "true").build(), null);
        synchronized (listeners) {
            for (QueueListener listener : listeners) {
                listener.queueReset(this);
            }
        }
    }

    /**
     * Out-of-range positions wrap: with 5 tracks, -1 becomes 4 and 5 becomes 0. Listeners are then
     * notified of the new position.
     */
    public void changeQueuePositonAndStart(int position) {
        setCurrentIndex(position);

        synchronized (listeners) {
            for (QueueListener listener : listeners) {
                listener.positionHasChanged(this);
            }
        }
    }

    // will move currentIndex to given postion
    public void setCurrentIndex(int position) {
        indexManager.setIndex(position);
    }

    //private - use incIndex, or setCurrent index
    private int getCurrentIndex() {
        return indexManager.currentIndex;
    }

    // moves forward in queue taking mode into consideration
    public void incIndex() {
        indexManager.next();
    }

    // moves backward in queue
    public void decIndex() {
        indexManager.previous();
    }

    // returns index after its argument, taking into consideration end of queue
    // if end of queue... returns 0
    public int getIndexAfter(int oldIdx) {
        // With 4 tracks, 3 gives 0 and 1 gives 2; on an empty queue, -1 gives 0.
        int newIdx = oldIdx + 1;
        if (newIdx >= getCount()) {
            return 0; // wrap around
        } else {
            return newIdx;
        }
    }

    // returns index before its argument, taking into consideration beginning of queue
    // if beginning of queue, returns end of queue
    public int getIndexBefore(int oldIdx) {
        // With 4 tracks, 0 gives 3; on an empty queue the wrap yields -1.
        int newIdx = oldIdx - 1;
        if (newIdx < 0) {
            return getCount() - 1; // wrap around
        } else {
            return newIdx;
        }
    }

    // moves index forward till it finds a playable track
    // if pass in something less than 0, will use the current media queue index
    public MediaInfo getNextPlayableMedia(int idx) {
        // Starts from the current media's slot when idx is negative, steps past it unless
        // repeating one track, and walks forward until it finds a playable entry. The index ends
        // one past the returned slot, or on it in REPEAT_ONETRACK. Example: with 5 tracks, current
        // slot 1 and slot 2 unplayable, slot 2 is skipped, slot 3 is returned, and the index is
        // set to 4.
        MediaInfo mediaInfo = null;

        if (getNumPlayableTracks() > 0) {
            int curIdx = 0;

            if (idx < 0) {
                curIdx = currentMedia.getCurrentQueueIndex();

            } else {
                curIdx = idx;
            }

            if (curIdx >= 0) {
                // when looping on 1 track, we must not advance
                if (getMode() != QueueMode.REPEAT_ONETRACK) {
                    curIdx = getIndexAfter(curIdx);
                }
                while (true) {
                    mediaInfo = getMediaInfo(curIdx);

                    curIdx = getIndexAfter(curIdx);
                    if (isPlayableInCurrentMode(mediaInfo)) {
                        break;
                    }
                }
                setCurrentIndex(getMode() == QueueMode.REPEAT_ONETRACK ? getIndexBefore(curIdx) : curIdx);
            }
        }
        return mediaInfo;
    }

    // moves index backward till it finds a playable track
    // if pass in something less than 0, will use the current media queue index
    public MediaInfo getPrevPlayableMedia(int idx) {
        // Steps back before reading, so the search begins at the slot before the start, and keeps
        // stepping until it finds a playable entry. The index then lands one after the returned
        // slot (on it in REPEAT_ONETRACK), matching where getNext leaves it. Example: with 5
        // tracks and current slot 0, slot 4 is read first; if it is playable, the index wraps back
        // to 0.
        MediaInfo mediaInfo = null;

        if (getNumPlayableTracks() > 0) {
            int curIdx = 0;

            if (idx < 0) {
                curIdx = currentMedia.getCurrentQueueIndex();

            } else {
                curIdx = idx;
            }

            if (curIdx >= 0) {
                while (true) {
                    curIdx = getIndexBefore(curIdx);
                    mediaInfo = getMediaInfo(curIdx);
                    if (isPlayableInCurrentMode(mediaInfo)) {
                        break;
                    }
                }
                // when looping on 1 track, we must not advance
                if (getMode() != QueueMode.REPEAT_ONETRACK) {
                    curIdx = getIndexAfter(curIdx);
                }
                setCurrentIndex(curIdx);
            }
        }
        return mediaInfo;
    }

    /**
     * Each callback runs on the thread that changed the queue, while the listener set is locked.
     */
    public interface QueueListener {
        public void mediaAdded(MediaQueue queue, int position, int count);

        public void mediaRemoved(MediaQueue queue, List<Pair<Integer, Integer>> mediaRemoved);

        public void mediaMoved(MediaQueue queue, int initialPosition, int finalPosition);

        public void queueModeHasChanged(MediaQueue queue, QueueMode queueMode);

        public void queueReset(MediaQueue queue);

        public void positionHasChanged(MediaQueue queue);
    }


    // Keeps track of the current queue index, in sequential or shuffled order.
    protected final class TrackIndexManager {
        /**
         * current media (if any) loaded into a deck
         */
        public int currentIndex;
        /**
         * The shuffle state actually in use; it changes only inside next().
         */
        private boolean shuffle = false;
        /**
         * Staged by setShuffle and applied at the start of the next next() call.
         */
        private boolean newShuffleValue = false;
        /**
         * Slots not yet picked in the current shuffle round. It is null while shuffle is off and
         * is created empty when shuffle turns on.
         */
        private ArrayList<Integer> remainingIndex = null;
        private Random random = new Random();

        /**
         * Starts at -1, meaning no current slot.
         */
        TrackIndexManager() {
            reset();
        }

        /**
         * Wraps by at most one lap: with 5 tracks, any negative value gives 4 and 9 gives 0. On an
         * empty queue a negative index stays -1.
         */
        public final void setIndex(int idx) {
            if (idx < 0)
                idx = getCount() - 1;
            currentIndex = idx >= getCount() ? 0 : idx;
        }

        // the new shuffle value is applied on the next call to next()
        public void setShuffle(boolean shuffleMode) {
            newShuffleValue = shuffleMode;
        }

        public void previous() {
            setIndex(currentIndex - 1);
        }

        /**
         * Applies a staged shuffle change first, creating an empty pool so the shuffle branch
         * fills it. In shuffle, each pick removes one slot from the pool, and an empty pool is
         * refilled with every slot except the current one. Example: with 4 tracks and current slot
         * 1, the pool is {0, 2, 3}; three picks drain it, then it refills without the last pick.
         * With a single track the pool stays empty and the index does not move.
         */
        public void next() {
            if (newShuffleValue != shuffle) {
                shuffle = newShuffleValue;
                if (shuffle) {
                    remainingIndex = new ArrayList<>(getCount());
                } else {
                    remainingIndex = null;
                }
            }

            if (shuffle) {
                // check if need to reset remaining index
                // puts anything in the index not equal to current index
                if (remainingIndex.size() == 0) {
                    for (Integer i = 0; i < getCount(); ++i) {
                        if (i != currentIndex) {
                            remainingIndex.add(i);
                        }
                    }
                }
                if (remainingIndex.size() > 0) {
                    int idx = random.nextInt(remainingIndex.size());
                    setIndex(remainingIndex.get(idx));
                    remainingIndex.remove(idx);
                }

            } else {
                setIndex(currentIndex + 1);
            }
        }

        public void reset() {
            currentIndex = -1;
        }
    }
}
