/*
 * Plays two independent decks, indexed 0 and 1, on Android MediaPlayer instances behind the
 * IMixPlayer interface, and keeps its own per-deck state machine next to each player. Loading a
 * track allocates a player and prepares it. The deck's state moves from PREPARING to PREPARED when
 * onPrepared runs, and a play request made before then is recorded and carried out there, together
 * with any pending seek. While any deck plays, a handler runnable polls positions every
 * callbackPeriod milliseconds and pushes them, along with play-state changes, to reflective
 * listeners inherited from DjMixLikeListening; their ids are a param ordinal plus the deck index
 * times 100. Master volume and the completion listener are stored and applied both to loaded
 * players and to each newly loaded one.
 */
package com.evlevan.common.djmix.androidplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.mvlib.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class APMixPlayer extends DjMixLikeListening implements MediaPlayer.OnErrorListener,MediaPlayer.OnPreparedListener, IMixPlayer {

    /**
     * Static, so the scratch notice appears at most once per process, across every APMixPlayer
     * instance, on the first SCRATCH_START event.
     */
    private static boolean noscratchToastDisplayed = false;

    /**
     * Declaration order matters: SEEK_TO seeks at once only when a state's ordinal is at or above
     * MP_PREPARED, so inserting or moving a constant changes that test. MP_START_AFTER_PREPARING
     * marks a deck that is still preparing but should start as soon as onPrepared runs.
     */
    protected enum MP_STATE {MP_IDLE,MP_INITIALIZED,MP_PREPARING,MP_START_AFTER_PREPARING,MP_PREPARED,MP_STARTED,MP_PAUSED,MP_STOPPED,MP_COMPLETE};
    Context context;
    /**
     * Milliseconds between position polls, used for the first post in startPlayer and for each
     * repost.
     */
    public static final int callbackPeriod = 50;

    /**
     * Runs on the handler's thread and locks this player while reading positions. Deck 0's
     * position is sent under POSITION's ordinal and deck 1's under that ordinal plus 100, each in
     * milliseconds.
     */
    private Runnable periodicPositionGetter = new Runnable()
    {
        @Override
        public void run() {
            synchronized (APMixPlayer.this) {
                if (isPlaying(0)) {
                    callListeners(0+IMixPlayer.ListenableParam.POSITION.ordinal(), mediaPlayer[0].getCurrentPosition());
                }
                if (isPlaying(1)) {
                    callListeners(100 + IMixPlayer.ListenableParam.POSITION.ordinal(), mediaPlayer[1].getCurrentPosition());
                }
            }
            // Reposts itself only while a deck still plays, so the loop ends once both are paused
            // or stopped; startPlayer starts it again.
            if (isPlaying()) {
                handler.postDelayed(this, callbackPeriod);
            }
        }
    };

    /**
     * Per-deck state kept by this class, separate from MediaPlayer's internal state; it is MP_IDLE
     * after construction and after a deck is unloaded.
     */
    protected MP_STATE[] mpState = new MP_STATE[2];
    /**
     * Milliseconds to seek to when a deferred start runs in onPrepared. SEEK_TO stores its clamped
     * value here, and loading a track or an immediate PLAY resets it to 0.
     */
    private int[] positionToStart = new int[2];
    private MediaPlayer[] mediaPlayer=new MediaPlayer[2];
    /**
     * Created without a Looper argument, so it is bound to the Looper of the thread that
     * constructs this player; the poll runnable runs there.
     */
    private Handler handler = new Handler();
    /**
     * Kept so that setMediaPlayer can attach it to players loaded later; null until
     * setMediaPlayerCompletionListener is called.
     */
    private MediaPlayer.OnCompletionListener completionListener = null;

    /**
     * Receives preparing and prepared notices from startPreparing and onPrepared; it may stay
     * null.
     */
    Listener listener = null;


    public APMixPlayer(Context _context)
    {
        super();
        this.context = _context;
        for (int i=0;i<mediaPlayer.length;i++)
        {
            mediaPlayer[i] = null;
            mpState[i] = MP_STATE.MP_IDLE;
        }
    }

    public void setListener(Listener _listener)
    {
        listener = _listener;
    }


    /**
     * Every new player sends its prepared and error callbacks to this object, so onPrepared must
     * find the deck by comparing players.
     */
    private synchronized MediaPlayer allocateMP()
    {
        MediaPlayer mp = new MediaPlayer();
        mp.setOnPreparedListener(this);
        mp.setOnErrorListener(this);
        return mp;
    }

    private float mMasterVolumeValue = 1f;
    //============ IMixPlayer interface implementation ============================
    @Override
    public long getTrackDuration(int playerIdx)
    {
        // Returns 0 for an empty deck, which makes SEEK_TO clamp any request to 0 there.
        return (mediaPlayer[playerIdx] == null) ? 0 : mediaPlayer[playerIdx].getDuration();
    }

    @Override
    public void exit()
    {
        // Stops and releases each loaded player and clears its slot, so later calls see an empty
        // deck.
        for (int i=0;i<mediaPlayer.length;i++)
        {
            if (mediaPlayer[i] != null)
            {
                mediaPlayer[i].stop();
                mediaPlayer[i].release();
                mediaPlayer[i] = null;
            }
        }
    }


    public boolean isPlaying(int playerIdx)
    {

        // An IllegalStateException, thrown when the player is in a state where isPlaying is not
        // allowed, is printed and reported as not playing.
        try {
            if (mediaPlayer[playerIdx] != null)
                return mediaPlayer[playerIdx].isPlaying();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return false;
    }
    public boolean isPlaying()
    {
        return isPlaying(0)||isPlaying(1);
    }


    /**
     * Maps a player back to its deck index by identity, returning -1 when it is loaded on neither
     * deck.
     */
    public int getDeck(MediaPlayer mp)
    {
        for (int i=0;i<mediaPlayer.length;i++)
        {
            if (mp == mediaPlayer[i]) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void unloadTrack(int playerIdx)
    {
        // The player is reset before release and the slot nulled so no later call reaches the
        // released player; an empty deck is left untouched.
        if (mediaPlayer[playerIdx] != null) {
            mediaPlayer[playerIdx].reset();
            mediaPlayer[playerIdx].release();
            mpState[playerIdx] = MP_STATE.MP_IDLE;
            mediaPlayer[playerIdx] = null;
        }
    }

    @Override
    public PlayerState getPlayerState(int playerIdx) {
        // Only PLAY or PAUSE is reported, taken from MediaPlayer.isPlaying, so a stopped or
        // preparing deck reads as PAUSE.
        return isPlaying(playerIdx)?PlayerState.PLAY:PlayerState.PAUSE;
    }

    @Override
    public void setPlayerState(int playerIdx, PlayerState state)
    {
        if (mediaPlayer[playerIdx] != null)
        {
            if (state == PlayerState.PLAY)
            {
                // PLAY is ignored when the deck is already started or a start is already pending.
                if ((mpState[playerIdx] == MP_STATE.MP_START_AFTER_PREPARING) || (mpState[playerIdx] == MP_STATE.MP_STARTED))
                    return;
                // A deck that is loaded but not yet prepared is prepared first; startPreparing
                // leaves it PREPARING, so the next check defers the start.
                if (mpState[playerIdx] == MP_STATE.MP_INITIALIZED)
                    startPreparing(playerIdx,true,false);
                // While preparing, only the intent to play is recorded; onPrepared later seeks to
                // positionToStart and starts the player.
                if (mpState[playerIdx] == MP_STATE.MP_PREPARING)
                {
                    mpState[playerIdx] = MP_STATE.MP_START_AFTER_PREPARING;
                    return;
                }
                // Any other state starts at once. In states from MP_PREPARED on, SEEK_TO has
                // already applied its position directly, so the pending value is only cleared.
                positionToStart[playerIdx] = 0;
                startPlayer(playerIdx);
                mpState[playerIdx] = MP_STATE.MP_STARTED;

            }else if (state == PlayerState.STOP){
                // A stopped MediaPlayer must be prepared again before it can start, so it is
                // re-prepared asynchronously and the deck reads PREPARING until onPrepared marks
                // it PREPARED.
                mediaPlayer[playerIdx].stop();
                mpState[playerIdx] = MP_STATE.MP_PREPARING;
                mediaPlayer[playerIdx].prepareAsync();
            }else if (state == PlayerState.PAUSE) {
                // PAUSE cancels a pending start by reverting to PREPARING and pauses a started
                // deck; any other state is left unchanged.
                if (mpState[playerIdx] != MP_STATE.MP_PREPARING) {
                    if (mpState[playerIdx] == MP_STATE.MP_START_AFTER_PREPARING)
                    {
                        mpState[playerIdx] = MP_STATE.MP_PREPARING;
                    }else if (mpState[playerIdx] == MP_STATE.MP_STARTED){
                        mediaPlayer[playerIdx].pause();
                        mpState[playerIdx] = MP_STATE.MP_PAUSED;
                    }
                }
            }
            // Requests that returned early above send no notice; the rest report the resulting
            // play state as 1 or 0 under PLAYSTATE's ordinal plus the deck index times 100.
            callListeners(ListenableParam.PLAYSTATE.ordinal() + playerIdx * 100, isPlaying(playerIdx) ? 1 : 0);
        }
    }

    /**
     * Cue, locator, sync and downbeat requests have no effect here, and setCueState always reports
     * true.
     */
    public boolean setCueState(int playerIdx, CueState state){
        return true;
    }
    public void locatorAction(int playerIdx, int LocatorIdx, LocatorAction Action){

    }

    public void syncPlayer(int playerIdx){

    }

    public void setMasterDownBeat(int playerIdx){

    }

    @Override
    public void scratchEvent(int playerIdx, Parameters paramId,double deltaPositionMs, double time)
    {
        // Scratching does not move this player; the first scratch start only shows a one-time
        // notice.
        if (paramId == IMixPlayer.Parameters.SCRATCH_START && !noscratchToastDisplayed) {
            noscratchToastDisplayed = true;
            Toast.makeText(context, R.string.scratching_is_disabled_in_no_mix_mode, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void setPlayerParameter(int playerIdx, Parameters paramId, double value) {
        switch(paramId)
        {
            case SEEK_TO:
            {
                // Clamps the request to the range from 0 to the duration: for a 180000 ms track,
                // -50 becomes 0 and 200000 becomes 180000. The cast drops any fractional
                // milliseconds.
                int requestedPosMs = (int)value;
                if (requestedPosMs < 0)
                    requestedPosMs = 0;
                if (requestedPosMs > (int)getTrackDuration(playerIdx))
                    requestedPosMs = (int)getTrackDuration(playerIdx);
                positionToStart[playerIdx] = requestedPosMs;

                // From MP_PREPARED onward the player can seek now, and the new position is pushed
                // to POSITION listeners. Earlier states keep it in positionToStart for onPrepared
                // to apply on a deferred start.
                if (mpState[playerIdx].ordinal()>=MP_STATE.MP_PREPARED.ordinal())
                {
                    mediaPlayer[playerIdx].seekTo(positionToStart[playerIdx]);
                    callListeners(ListenableParam.POSITION.ordinal()+playerIdx*100,mediaPlayer[playerIdx].getCurrentPosition());
                }
                break;
            }
        }

    }
    /**
     * Mix-point setters, the loading error code, BPM, downbeat and peak queries return fixed zero
     * or null values and store nothing.
     */
    public double setPlayerMixInPos(int playerIdx, double startPosMs,boolean prepareTransition) {return 0.0;}
    public double setPlayerMixInLength(int playerIdx, double lengthPosMs,boolean prepareTransition) {return 0.0;}
    public double setPlayerMixOutPos(int playerIdx, double startPosMs,boolean prepareTransition) {return 0.0;}
    public double setPlayerMixOutLength(int playerIdx, double lengthPosMs,boolean prepareTransition) {return 0.0;}
    public int getLoadingErrorCode(int playerIdx) {return 0;}
    public float getPlayerBpm(int playerIdx) {return 0.0f;}
    public double   getPlayerDownBeat(int playerIdx) {return 0.0;}
    public void setDbParams(int playerIdx, double[] dbParams){}
    public byte[] getPlayerPeakArray(int playerIdx, int bufferIdx){return null;}

    @Override
    public boolean setPlayerTrack(int playerIdx, String trackPath, String trackUniqueId, int cachingMode, long maxAllowedBytes)
    {
        MediaPlayer mp = null;

        positionToStart[playerIdx] = 0;

        try
        {
            // Failures while allocating or setting the data source are only printed. The player is
            // still handed to setMediaPlayer, which tries to prepare it, and the method reports
            // true either way.
            mp = allocateMP();
            mp.setDataSource(context, Uri.parse(trackPath));
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setMediaPlayer(playerIdx,mp,false);
        return true;
    }

    public void setMediaPlayer(int playerIdx, MediaPlayer mp, boolean isFromRdio)
    {
        // The previous track on this deck is reset and released before the new player takes its
        // slot.
        unloadTrack(playerIdx);
        mediaPlayer[playerIdx] = mp;
        if (mp != null)
            mp.setOnCompletionListener(completionListener);
        positionToStart[playerIdx] = 0;
        if (mp != null)
        {
            mpState[playerIdx] = MP_STATE.MP_INITIALIZED;
            // Preparation is synchronous; isFromRdio selects the path where startPreparing calls
            // onPrepared itself after success.
            startPreparing(playerIdx,true,isFromRdio);
        }
    }

    @Override
    public boolean registerListener(int playerIdx, ListenableParam paramToListen, String callbackName, Object object){
        Class<?> paramToCall = null;
        switch(paramToListen)
        {
            case POSITION: {
                paramToCall = double.class;
                // POSITION callbacks take a double. The new listener is invoked at once with the
                // current position, or 0 for an empty deck, so it does not wait for the first
                // poll.
                addListenerAndNotify(
                        object,
                        callbackName,
                        paramToCall,
                        paramToListen.ordinal() + (playerIdx * 100),
                        (double)(mediaPlayer[playerIdx] != null ? mediaPlayer[playerIdx].getCurrentPosition():0)
                );
                break;
            }
            case PLAYSTATE: {
                paramToCall = int.class;
                addListenerAndNotify(
                        object,
                        callbackName,
                        paramToCall,
                        paramToListen.ordinal() + (playerIdx * 100),
                        (isPlaying(playerIdx)? 1:0)
                );
                break;
            }
        }
        // Any other parameter leaves paramToCall null, so nothing is registered and false is
        // returned.
        return paramToCall != null;// true if callback type is found
    }

    @Override
    public boolean unRegisterListener(int playerIdx, Object object) {
        // Removes every entry for this object whose id is at least playerIdx*100: for deck 0 that
        // is all of the object's entries, for deck 1 only those with ids from 100 up.
        List<JNLLike> toRemove = new ArrayList<JNLLike>();
        for (JNLLike jnl : listeners)
        {
            if (jnl.object == object && jnl.paramId >= playerIdx*100 )
            {
                toRemove.add(jnl);
            }
        }
        listeners.removeAll(toRemove);
        return true;
    }

    //----------------------------------------------------------------------

    private void startPreparing(int playerIdx, boolean syncPreparation, boolean rdioPatch)
    {
        boolean success = true;
        // The deck reads PREPARING before prepare runs, so a PLAY that arrives during an
        // asynchronous prepare becomes a deferred start.
        mpState[playerIdx] = MP_STATE.MP_PREPARING;
        mediaPlayer[playerIdx].setOnErrorListener(this);

        if (listener != null)
            listener.mediaIsPreparing(playerIdx);

        try {
            // prepare blocks the calling thread until the player is ready; prepareAsync returns at
            // once and readiness arrives through onPrepared.
            if (syncPreparation)
                mediaPlayer[playerIdx].prepare();
            else
                mediaPlayer[playerIdx].prepareAsync();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            // The toast is posted to the main Looper because this code may run on another thread;
            // the deck is then emptied and set to MP_IDLE.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.the_track_cannot_be_played, Toast.LENGTH_LONG).show();
                }
            });
            success = false;
            mediaPlayer[playerIdx] = null;
            mpState[playerIdx] = MP_STATE.MP_IDLE;
        } catch (IOException e) {
            // An I/O failure only clears success, leaving the deck in MP_PREPARING with its player
            // in place.
            e.printStackTrace();
            success = false;
        }
        // With rdioPatch, onPrepared is called manually once preparation succeeded.
        if (rdioPatch && success){
            // On the asynchronous path the thread sleeps one second before the manual onPrepared
            // call.
            if (!syncPreparation)
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            onPrepared(mediaPlayer[playerIdx]);
        }
    }

    private void startPlayer(int playerIdx)
    {
        // The poll loop is posted only when no deck was playing before this start, because a
        // running loop already reposts itself; posting again would run two loops.
        if (!isPlaying())
            handler.postDelayed(periodicPositionGetter, callbackPeriod);

        mediaPlayer[playerIdx].start();
    }

    public void setMediaPlayerCompletionListener(MediaPlayer.OnCompletionListener _completionListener)
    {
        // Applied to players already loaded and stored for those loaded later through
        // setMediaPlayer.
        this.completionListener = _completionListener;
        for (int i=0;i<mediaPlayer.length;i++)
        {
            if (mediaPlayer[i] != null)
                mediaPlayer[i].setOnCompletionListener(completionListener);
        }

    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        for (int i=0; i<mediaPlayer.length; i++)
        {
            if (mp == mediaPlayer[i])
            {
                // A deferred start seeks first when a position was requested, then starts and
                // reports PLAYSTATE. A plain prepare only marks PREPARED, and any other state is
                // logged.
                if (mpState[i] == MP_STATE.MP_START_AFTER_PREPARING)
                {
                    if (positionToStart[i] > 0)
                        mediaPlayer[i].seekTo(positionToStart[i]);
                    startPlayer(i);
                    mpState[i] = MP_STATE.MP_STARTED;

                    callListeners(i*100+ListenableParam.PLAYSTATE.ordinal(),isPlaying(i)?1:0);
                }else if (mpState[i] == MP_STATE.MP_PREPARING){
                    mpState[i] = MP_STATE.MP_PREPARED;
                }
                else {
                    Log.e("APPlayer", "onPrepared called in Bad State : " + i);
                }
                // Volume is applied after each prepare, so a newly loaded player plays at the
                // current master level rather than MediaPlayer's default.
                mediaPlayer[i].setVolume(mMasterVolumeValue, mMasterVolumeValue);

                if (listener != null)
                    listener.mediaIsPrepared(i);
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("ErrorCheck", "We had an error here ! ");
        // Returning false tells MediaPlayer the error was not handled, which makes it call the
        // OnCompletionListener set on that player.
        return false;
    }

    /**
     * Callbacks set through setListener: mediaIsPreparing fires before each prepare starts, and
     * mediaIsPrepared fires after onPrepared has updated the deck.
     */
    interface Listener
    {
        void mediaIsPreparing(int playerIdx);
        void mediaIsPrepared(int playerIdx);
    }

    public void setMasterVolume(float value) {
        mMasterVolumeValue = value;
        applyMasterVolume();
    }

    public float getMasterVolume() {
        return mMasterVolumeValue;
    }

    /**
     * Sets the same value on the left and right channels of each loaded deck; decks loaded later
     * pick it up in onPrepared.
     */
    private void applyMasterVolume() {
        for (int i = 0; i < mediaPlayer.length; i ++) {
            if (mediaPlayer[i] != null) {
                mediaPlayer[i].setVolume(mMasterVolumeValue, mMasterVolumeValue);
            }
        }
    }
}
