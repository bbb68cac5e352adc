package com.evlevan.common.djmix.api.shadows;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.api.DjMixListening;
import com.evlevan.common.djmix.api.DjMixPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the native deck and sampler players (DjMixPlayer's natives, from libcross_native).
 * A slot holds the file set by setPlayerTrack (loaded when it exists) and its play state; no
 * audio. Decks (slots 0 and 1) tell their PLAYER listeners play_state 1/0 when the
 * state changes and position (ms) on SEEK_TO; once a deck's track is loaded, the analyser's end
 * listeners (global and per player) get 1. The analysis measures nothing: BPM 0, no key.
 */
@Implements(DjMixPlayer.class)
public class ShadowDjMixPlayer extends ShadowDjMixListening {

    private static final Map<Integer, String> tracks = new HashMap<Integer, String>();
    private static final Map<Integer, IMixPlayer.PlayerState> states = new HashMap<Integer, IMixPlayer.PlayerState>();

    static synchronized void resetState() {
        tracks.clear();
        states.clear();
    }

    private static DjMixListening.CBTarget playerTarget(int playerIdx) {
        return playerIdx == 0 ? DjMixListening.CBTarget.PLAYER_A : DjMixListening.CBTarget.PLAYER_B;
    }

    private static boolean isDeck(int playerIdx) {
        return playerIdx == 0 || playerIdx == 1;
    }

    /**
     * An empty path unloads the slot. A deck that gets a track stops playing first.
     */
    @Implementation
    protected boolean setPlayerTrack(int playerIdx, String mediaPath, String key, int peaksSize, long avgTrackPeakSize) {
        setPlayerState(playerIdx, IMixPlayer.PlayerState.STOP);
        boolean loaded;
        synchronized (ShadowDjMixPlayer.class) {
            if (mediaPath == null || mediaPath.isEmpty()) {
                tracks.remove(playerIdx);
                return true;
            }
            loaded = new File(mediaPath).isFile();
            if (loaded)
                tracks.put(playerIdx, mediaPath);
            else
                tracks.remove(playerIdx);
        }
        if (loaded && isDeck(playerIdx)) {
            fire(DjMixListening.CBTarget.ANALYSER, "end", 1);
            fire(playerIdx == 0 ? DjMixListening.CBTarget.ANALYSER_PLAYER_A : DjMixListening.CBTarget.ANALYSER_PLAYER_B, "end", 1);
        }
        return loaded;
    }

    /**
     * 1 when the last setPlayerTrack of the slot named a file that does not exist.
     */
    @Implementation
    protected int getLoadingErrorCode(int playerIdx) {
        synchronized (ShadowDjMixPlayer.class) {
            return tracks.containsKey(playerIdx) ? 0 : 1;
        }
    }

    /**
     * PLAY needs a loaded track; a change of state is told as play_state 1 (playing) or 0.
     */
    @Implementation
    protected void setPlayerState(int playerIdx, IMixPlayer.PlayerState command) {
        boolean wasPlaying, playing;
        synchronized (ShadowDjMixPlayer.class) {
            if (command == IMixPlayer.PlayerState.PLAY && !tracks.containsKey(playerIdx))
                return;
            wasPlaying = states.get(playerIdx) == IMixPlayer.PlayerState.PLAY;
            states.put(playerIdx, command);
            playing = command == IMixPlayer.PlayerState.PLAY;
        }
        if (isDeck(playerIdx) && wasPlaying != playing)
            fire(playerTarget(playerIdx), "play_state", playing ? 1 : 0);
        if (!isDeck(playerIdx) && wasPlaying != playing)
            padStateChanged(playerIdx, playing);
    }

    @Implementation
    protected IMixPlayer.PlayerState getPlayerState(int playerIdx) {
        synchronized (ShadowDjMixPlayer.class) {
            IMixPlayer.PlayerState state = states.get(playerIdx);
            return state == null ? IMixPlayer.PlayerState.PAUSE : state;
        }
    }

    @Implementation
    protected boolean isPlaying(int playerIdx) {
        synchronized (ShadowDjMixPlayer.class) {
            return states.get(playerIdx) == IMixPlayer.PlayerState.PLAY;
        }
    }

    @Implementation
    protected void setPlayerParameter(int playerIdx, IMixPlayer.Parameters paramType, double value) {
        if (isDeck(playerIdx) && paramType == IMixPlayer.Parameters.SEEK_TO)
            fire(playerTarget(playerIdx), "position", value);
        if (!isDeck(playerIdx) && paramType == IMixPlayer.Parameters.LOOP_MODE)
            fire(samplerTarget(playerIdx), "is_looping", new float[]{padOf(playerIdx), value > 0 ? 1 : 0}, 2);
    }

    // ---- Sampler pads (slots pad*2+sampler+2, DjMixSamplesManager.getSampleIndex) ----
    // A pad that starts or stops playing is told to its sampler's SAMPLER_A/B listeners as
    // num_playing_voices [pad, 1|0], and a start as actual_start [pad, 1] (no quantize wait); a
    // LOOP_MODE change as is_looping [pad, 1|0]. A pad plays until stopped (no audio, no end).

    private static DjMixListening.CBTarget samplerTarget(int slot) {
        return (slot - 2) % 2 == 0 ? DjMixListening.CBTarget.SAMPLER_A : DjMixListening.CBTarget.SAMPLER_B;
    }

    private static float padOf(int slot) {
        return (slot - 2) / 2;
    }

    private static void padStateChanged(int slot, boolean playing) {
        fire(samplerTarget(slot), "num_playing_voices", new float[]{padOf(slot), playing ? 1 : 0}, 2);
        if (playing)
            fire(samplerTarget(slot), "actual_start", new float[]{padOf(slot), 1}, 2);
    }

    /**
     * DjMixSampler.stopAllVoices: stops every playing pad of the sampler.
     */
    static void stopSamplerVoices(int samplerIdx) {
        List<Integer> stopped = new ArrayList<Integer>();
        synchronized (ShadowDjMixPlayer.class) {
            for (Map.Entry<Integer, IMixPlayer.PlayerState> entry : states.entrySet()) {
                int slot = entry.getKey();
                if (!isDeck(slot) && (slot - 2) % 2 == samplerIdx && entry.getValue() == IMixPlayer.PlayerState.PLAY) {
                    entry.setValue(IMixPlayer.PlayerState.STOP);
                    stopped.add(slot);
                }
            }
        }
        for (int slot : stopped)
            padStateChanged(slot, false);
    }
}
