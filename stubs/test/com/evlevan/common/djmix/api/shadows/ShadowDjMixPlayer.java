package com.evlevan.common.djmix.api.shadows;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.api.DjMixListening;
import com.evlevan.common.djmix.api.DjMixPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the native deck and sampler players (DjMixPlayer's natives, from libcross_native).
 * A slot holds the file set by setPlayerTrack (loaded when it exists) and its play state; no
 * audio. Decks (slots 0 and 1) tell their PLAYER listeners play_state 1/0 when the
 * state changes; once a deck's track is loaded, the analyser's end listeners (global and per
 * player) get 1.
 * <p>
 * A deck also keeps what the deck screen sets and tells it back, with the values the Java side
 * waits for: the playhead (position, ms; moved by SEEK_TO, scratch, cue and locators, not by time),
 * the cue point (cue_pos [normalised position, set flag], cue_state 1 when paused on it, 2 when
 * paused elsewhere, 0 while playing), the tempo (pitch factor from PITCH_VALUE 0..1, 0.5 = centre,
 * and PITCH_RANGE, plus the BEND; pitch and pitch_bend), the beat grid (beatgrid_bpm,
 * master_down_beat in ms; from the file's tag, 0 when unknown; edits are kept per track and given
 * back when it is loaded again), the loop (loop [startMs, lenMs, length id, on, valid]; it needs a
 * BPM), the slip mode (loop_mode), the 8 locators (locator_state [index, normalised position or -1,
 * active]) and the peaks read from the file (peak_has_changed, getPlayerPeakArray). A listener that
 * registers on a deck holding a track hears at once where it stands (each of these values but the
 * peaks; cue point and locators with their flag off, as stored ones), and one on a sampler hears
 * its playing pads.
 */
@Implements(DjMixPlayer.class)
public class ShadowDjMixPlayer extends ShadowDjMixListening {

    private static final Map<Integer, String> tracks = new HashMap<Integer, String>();
    private static final Map<Integer, IMixPlayer.PlayerState> states = new HashMap<Integer, IMixPlayer.PlayerState>();

    // region decks
    /** What a deck holds beside its file and play state. */
    private static final class Deck {
        TrackFile file = new TrackFile();
        String trackKey = "";
        double positionMs;
        double cueMs;
        double pitchValue = 0.5;
        double pitchRange = 1;
        double bend;
        float bpm;
        double downBeatMs;
        boolean loopOn;
        double loopStartMs;
        int loopLengthId = DjMixPlayer.AutoLoopLengthId.beat4.ordinal();
        int loopMode;
        final double[] locatorsMs = new double[8];

        Deck() {
            Arrays.fill(locatorsMs, -1);
        }

        double tempo() {
            return (1 + (1 - 2 * pitchValue) * pitchRange) * (1 + bend);
        }

        double normalised(double ms) {
            return file.durationMs > 0 ? ms / file.durationMs : 0;
        }

        double loopLengthMs() {
            return bpm > 0 ? 60000.0 / bpm * Math.pow(2, loopLengthId - DjMixPlayer.AutoLoopLengthId.singleBeat.ordinal()) : 0;
        }
    }

    private static final Deck[] decks = {new Deck(), new Deck()};
    /** Beat grids edited on the decks, by track key: {bpm, down beat ms}. */
    private static final Map<String, double[]> editedGrids = new HashMap<String, double[]>();
    /** The analysis of the last track loaded on a deck, for the analyser's getters. */
    static TrackFile lastAnalysed = new TrackFile();

    static synchronized void resetState() {
        tracks.clear();
        states.clear();
        decks[0] = new Deck();
        decks[1] = new Deck();
        editedGrids.clear();
        lastAnalysed = new TrackFile();
    }

    /** For tests: the playhead of a deck, in ms. */
    public static synchronized double position(int deck) {
        return decks[deck].positionMs;
    }

    /** For tests: the down beat of a deck's beat grid, in ms. */
    public static synchronized double downBeat(int deck) {
        return decks[deck].downBeatMs;
    }
    // endregion

    private static DjMixListening.CBTarget playerTarget(int playerIdx) {
        return playerIdx == 0 ? DjMixListening.CBTarget.PLAYER_A : DjMixListening.CBTarget.PLAYER_B;
    }

    private static boolean isDeck(int playerIdx) {
        return playerIdx == 0 || playerIdx == 1;
    }

    /**
     * An empty path unloads the slot. A deck that gets a track stops playing first, then starts
     * at 0 with the file's peaks and beat grid, its cue at 0, no loop and no locator. A stream URL
     * is read as a file fetched from it.
     */
    @Implementation
    protected boolean setPlayerTrack(int playerIdx, String mediaPath, String key, int peaksSize, long avgTrackPeakSize) {
        setPlayerState(playerIdx, IMixPlayer.PlayerState.STOP);
        boolean loaded;
        String file = ShadowDjMixRemoteMedia.localFile(mediaPath);
        synchronized (ShadowDjMixPlayer.class) {
            if (mediaPath == null || mediaPath.isEmpty()) {
                tracks.remove(playerIdx);
                if (isDeck(playerIdx))
                    decks[playerIdx] = new Deck();
                return true;
            }
            loaded = file != null && new File(file).isFile();
            if (loaded)
                tracks.put(playerIdx, mediaPath);
            else
                tracks.remove(playerIdx);
            if (loaded && isDeck(playerIdx)) {
                Deck deck = new Deck();
                deck.pitchValue = decks[playerIdx].pitchValue;
                deck.pitchRange = decks[playerIdx].pitchRange;
                deck.file = TrackFile.read(file);
                deck.trackKey = key == null ? "" : key;
                double[] grid = editedGrids.get(deck.trackKey);
                deck.bpm = grid != null ? (float) grid[0] : deck.file.bpm;
                deck.downBeatMs = grid != null ? grid[1] : 0;
                decks[playerIdx] = deck;
                lastAnalysed = deck.file;
            }
        }
        if (loaded && isDeck(playerIdx)) {
            fire(DjMixListening.CBTarget.ANALYSER, "end", 1);
            fire(playerIdx == 0 ? DjMixListening.CBTarget.ANALYSER_PLAYER_A : DjMixListening.CBTarget.ANALYSER_PLAYER_B, "end", 1);
            DjMixListening.CBTarget target = playerTarget(playerIdx);
            Deck deck = deck(playerIdx);
            fire(target, "caching_progress", 1.0);
            fire(target, "peak_has_changed", playerIdx);
            fire(target, "beatgrid_bpm", (double) deck.bpm);
            fire(target, "master_down_beat", deck.downBeatMs);
            fire(target, "pitch", deck.tempo());
            tellLoop(playerIdx);
            tellPosition(playerIdx);
            tellCueState(playerIdx);
        }
        return loaded;
    }

    private static synchronized boolean isLoaded(int playerIdx) {
        return tracks.containsKey(playerIdx);
    }

    private static synchronized Deck deck(int playerIdx) {
        return decks[playerIdx];
    }

    /**
     * 1 when the last setPlayerTrack of the slot named a file that does not exist.
     */
    @Implementation
    protected int getLoadingErrorCode(int playerIdx) {
        return isLoaded(playerIdx) ? 0 : 1;
    }

    /**
     * PLAY needs a loaded track; a change of state is told as play_state 1 (playing) or 0, and on a
     * deck as its cue_state.
     */
    @Implementation
    protected void setPlayerState(int playerIdx, IMixPlayer.PlayerState command) {
        boolean wasPlaying, playing;
        synchronized (ShadowDjMixPlayer.class) {
            if (command == IMixPlayer.PlayerState.PLAY && !isLoaded(playerIdx))
                return;
            wasPlaying = states.get(playerIdx) == IMixPlayer.PlayerState.PLAY;
            states.put(playerIdx, command);
            playing = command == IMixPlayer.PlayerState.PLAY;
        }
        if (isDeck(playerIdx) && wasPlaying != playing) {
            fire(playerTarget(playerIdx), "play_state", playing ? 1 : 0);
            tellCueState(playerIdx);
        }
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
        return isPlayingDeck(playerIdx);
    }

    /**
     * ON while playing goes back to the cue point and pauses; ON while paused away from the cue
     * point sets the cue point there; ON while paused on it does nothing and answers false. OFF
     * only tells the cue state.
     */
    @Implementation
    protected boolean setCueState(int playerIdx, IMixPlayer.CueState state) {
        if (!isDeck(playerIdx) || !isLoaded(playerIdx))
            return false;
        if (state == IMixPlayer.CueState.OFF) {
            tellCueState(playerIdx);
            return true;
        }
        Deck deck = deck(playerIdx);
        if (isPlaying(playerIdx)) {
            setPlayerState(playerIdx, IMixPlayer.PlayerState.PAUSE);
            moveTo(playerIdx, deck.cueMs);
            return true;
        }
        if (deck.positionMs == deck.cueMs)
            return false;
        synchronized (ShadowDjMixPlayer.class) {
            deck.cueMs = deck.positionMs;
        }
        fire(playerTarget(playerIdx), "cue_pos", new float[]{(float) deck.normalised(deck.cueMs), 1}, 2);
        tellCueState(playerIdx);
        return true;
    }

    @Implementation
    protected void scratchEvent(int playerIdx, IMixPlayer.Parameters eventType, double value1, double value2) {
        if (isDeck(playerIdx) && eventType == IMixPlayer.Parameters.SCRATCH_MOVE && value1 != 0)
            moveTo(playerIdx, deck(playerIdx).positionMs + value1);
    }

    @Implementation
    protected void setPlayerParameter(int playerIdx, IMixPlayer.Parameters paramType, double value) {
        if (!isDeck(playerIdx) && paramType == IMixPlayer.Parameters.LOOP_MODE)
            fire(samplerTarget(playerIdx), "is_looping", new float[]{padOf(playerIdx), value > 0 ? 1 : 0}, 2);
        if (!isDeck(playerIdx))
            return;
        Deck deck = deck(playerIdx);
        DjMixListening.CBTarget target = playerTarget(playerIdx);
        switch (paramType) {
            case SEEK_TO:
                moveTo(playerIdx, value);
                break;
            case PITCH_VALUE:
                deck.pitchValue = value;
                fire(target, "pitch", deck.tempo());
                break;
            case PITCH_RANGE:
                deck.pitchRange = value;
                fire(target, "pitch", deck.tempo());
                break;
            case BEND:
                deck.bend = value;
                fire(target, "pitch_bend", (float) value);
                fire(target, "pitch", deck.tempo());
                break;
            case BEATGRID_MOVE:
                setGrid(playerIdx, deck.bpm, deck.downBeatMs + value);
                break;
            case BEATGRID_STRETCH:
                if (deck.bpm > 0)
                    setGrid(playerIdx, deck.bpm + value, deck.downBeatMs);
                break;
            case BEATGRID_STRETCH_BY_FACTOR:
                setGrid(playerIdx, deck.bpm * value, deck.downBeatMs);
                break;
            case BEATGRID_SET_BPM:
                setGrid(playerIdx, value, deck.downBeatMs);
                break;
            case BEATGRID_SET_MASTERDOWNBEAT:
                setGrid(playerIdx, deck.bpm, value);
                break;
            case BEATGRID_RESTORE:
                synchronized (ShadowDjMixPlayer.class) {
                    editedGrids.remove(deck.trackKey);
                }
                setGrid(playerIdx, deck.file.bpm, 0);
                break;
            case BEATGRID_END_EDITING:
                synchronized (ShadowDjMixPlayer.class) {
                    editedGrids.put(deck.trackKey, new double[]{deck.bpm, deck.downBeatMs});
                }
                break;
            case LOOP:
                if (deck.loopOn || deck.loopLengthMs() > 0) {
                    deck.loopOn = !deck.loopOn;
                    deck.loopStartMs = deck.positionMs;
                }
                tellLoop(playerIdx);
                break;
            case LOOP_LENGTH:
                deck.loopLengthId = (int) value;
                tellLoop(playerIdx);
                break;
            case LOOP_MODE:
                deck.loopMode = (int) value;
                fire(target, "loop_mode", deck.loopMode);
                break;
            default:
                break;
        }
    }

    /** The deck takes the tempo of the other deck, when both know their BPM. */
    @Implementation
    protected void syncPlayer(int playerIdx) {
        if (!isDeck(playerIdx))
            return;
        Deck deck = deck(playerIdx);
        Deck other = deck(1 - playerIdx);
        if (deck.bpm > 0 && other.bpm > 0 && isLoaded(1 - playerIdx)) {
            double factor = other.bpm * other.tempo() / deck.bpm / (1 + deck.bend);
            deck.pitchValue = (1 - (factor - 1) / deck.pitchRange) / 2;
            fire(playerTarget(playerIdx), "pitch", deck.tempo());
        }
    }

    /** The down beat of the grid goes to the playhead. */
    @Implementation
    protected void setMasterDownBeat(int playerIdx) {
        if (isDeck(playerIdx) && isLoaded(playerIdx))
            setGrid(playerIdx, deck(playerIdx).bpm, deck(playerIdx).positionMs);
    }

    @Implementation
    protected float getPlayerBpm(int playerIdx) {
        return isDeck(playerIdx) ? deck(playerIdx).bpm : 0;
    }

    @Implementation
    protected double getPlayerDownBeat(int playerIdx) {
        return isDeck(playerIdx) ? deck(playerIdx).downBeatMs : 0;
    }

    /** Quality 0: loudest sample per 5 ms; 1: RMS level per 5 ms. */
    @Implementation
    protected byte[] getPlayerPeakArray(int playerIdx, int quality) {
        if (!isDeck(playerIdx))
            return new byte[0];
        TrackFile file = deck(playerIdx).file;
        return (quality == 0 ? file.maxPeaks : file.rmsPeaks).clone();
    }

    /**
     * TOUCHED_DOWN sets an empty locator at the playhead, or moves the playhead to a set one;
     * REMOVE empties it.
     */
    @Implementation
    protected void locatorAction(int playerIdx, int id, IMixPlayer.LocatorAction action) {
        if (!isDeck(playerIdx) || !isLoaded(playerIdx) || id < 0 || id >= 8)
            return;
        Deck deck = deck(playerIdx);
        switch (action) {
            case TOUCHED_DOWN:
                if (deck.locatorsMs[id] < 0) {
                    deck.locatorsMs[id] = deck.positionMs;
                    tellLocator(playerIdx, id, 1);
                } else {
                    moveTo(playerIdx, deck.locatorsMs[id]);
                }
                break;
            case REMOVE:
                deck.locatorsMs[id] = -1;
                tellLocator(playerIdx, id, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Cue and locators stored for the track: [mainCue, loopId, loopStart, locator 1..8], cue and
     * locators as fractions of the track, -1 when unset. They are told back with their set flag
     * off, as they are already stored.
     */
    @Implementation
    protected void setDbParams(int playerIdx, double[] dbParams) {
        if (!isDeck(playerIdx) || dbParams == null || dbParams.length < 11)
            return;
        Deck deck = deck(playerIdx);
        if (dbParams[0] >= 0) {
            deck.cueMs = dbParams[0] * deck.file.durationMs;
            fire(playerTarget(playerIdx), "cue_pos", new float[]{(float) dbParams[0], 0}, 2);
            tellCueState(playerIdx);
        }
        if (dbParams[1] >= 0 && dbParams[1] < DjMixPlayer.AutoLoopLengthId.values().length) {
            deck.loopLengthId = (int) dbParams[1];
            deck.loopStartMs = dbParams[2];
            tellLoop(playerIdx);
        }
        for (int i = 0; i < 8; i++) {
            if (dbParams[3 + i] >= 0) {
                deck.locatorsMs[i] = dbParams[3 + i] * deck.file.durationMs;
                tellLocator(playerIdx, i, 0);
            }
        }
    }

    private static void moveTo(int playerIdx, double positionMs) {
        Deck deck = deck(playerIdx);
        synchronized (ShadowDjMixPlayer.class) {
            deck.positionMs = Math.max(0, Math.min(positionMs, deck.file.durationMs));
        }
        tellPosition(playerIdx);
        tellCueState(playerIdx);
    }

    private static void setGrid(int playerIdx, double bpm, double downBeatMs) {
        Deck deck = deck(playerIdx);
        synchronized (ShadowDjMixPlayer.class) {
            deck.bpm = (float) bpm;
            deck.downBeatMs = downBeatMs;
        }
        fire(playerTarget(playerIdx), "beatgrid_bpm", (double) deck.bpm);
        fire(playerTarget(playerIdx), "master_down_beat", deck.downBeatMs);
        if (deck.loopOn)
            tellLoop(playerIdx);
    }

    private static void tellPosition(int playerIdx) {
        fire(playerTarget(playerIdx), "position", deck(playerIdx).positionMs);
    }

    private static void tellCueState(int playerIdx) {
        fire(playerTarget(playerIdx), "cue_state", cueState(playerIdx));
    }

    private static int cueState(int playerIdx) {
        Deck deck = deck(playerIdx);
        return isPlayingDeck(playerIdx) ? 0 : deck.positionMs == deck.cueMs ? 1 : 2;
    }

    private static synchronized boolean isPlayingDeck(int playerIdx) {
        return states.get(playerIdx) == IMixPlayer.PlayerState.PLAY;
    }

    private static void tellLoop(int playerIdx) {
        fire(playerTarget(playerIdx), "loop", loop(playerIdx));
    }

    private static Object[] loop(int playerIdx) {
        Deck deck = deck(playerIdx);
        double length = deck.loopLengthMs();
        return new Object[]{new float[]{(float) deck.loopStartMs, (float) length,
                deck.loopLengthId, deck.loopOn ? 1 : 0, length > 0 ? 1 : 0}, 5};
    }

    private static void tellLocator(int playerIdx, int id, int active) {
        fire(playerTarget(playerIdx), "locator_state", locator(playerIdx, id, active));
    }

    private static Object[] locator(int playerIdx, int id, int active) {
        Deck deck = deck(playerIdx);
        double at = deck.locatorsMs[id];
        return new Object[]{new float[]{id, at < 0 ? -1 : (float) deck.normalised(at), active}, 3};
    }

    @Override
    protected List<Object[]> currentValues(DjMixListening.CBTarget target, String paramName) {
        int playerIdx = target == DjMixListening.CBTarget.PLAYER_A ? 0 : target == DjMixListening.CBTarget.PLAYER_B ? 1 : -1;
        List<Object[]> values = new ArrayList<Object[]>();
        if (playerIdx < 0 || !isLoaded(playerIdx))
            return values;
        Deck deck = deck(playerIdx);
        switch (paramName) {
            case "play_state": values.add(new Object[]{isPlayingDeck(playerIdx) ? 1 : 0}); break;
            case "cue_state": values.add(new Object[]{cueState(playerIdx)}); break;
            case "position": values.add(new Object[]{deck.positionMs}); break;
            case "cue_pos": values.add(new Object[]{new float[]{(float) deck.normalised(deck.cueMs), 0}, 2}); break;
            case "caching_progress": values.add(new Object[]{1.0}); break;
            case "pitch": values.add(new Object[]{deck.tempo()}); break;
            case "pitch_bend": values.add(new Object[]{(float) deck.bend}); break;
            case "beatgrid_bpm": values.add(new Object[]{(double) deck.bpm}); break;
            case "master_down_beat": values.add(new Object[]{deck.downBeatMs}); break;
            case "loop": values.add(loop(playerIdx)); break;
            case "loop_mode": values.add(new Object[]{deck.loopMode}); break;
            case "locator_state":
                for (int id = 0; id < 8; id++)
                    if (deck.locatorsMs[id] >= 0)
                        values.add(locator(playerIdx, id, 0));
                break;
            default:
                break;
        }
        return values;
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

    /** The pads of the sampler playing, as num_playing_voices tells them. */
    static synchronized List<Object[]> playingPads(int samplerIdx) {
        List<Object[]> values = new ArrayList<Object[]>();
        for (Map.Entry<Integer, IMixPlayer.PlayerState> entry : states.entrySet()) {
            int slot = entry.getKey();
            if (!isDeck(slot) && (slot - 2) % 2 == samplerIdx && entry.getValue() == IMixPlayer.PlayerState.PLAY)
                values.add(new Object[]{new float[]{padOf(slot), 1}, 2});
        }
        return values;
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
