package com.evlevan.common.djmix.api.shadows;

import com.evlevan.common.djmix.api.DjMixAnalyser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native analyser's results (DjMixAnalyser's getAnalysedBpm/Key/DownBeat, from
 * libcross_native): those of the last track loaded on a deck, as the player stand-in read them
 * from the file (BPM and key from its tag, 0 and null when it has none; down beat 0).
 */
@Implements(DjMixAnalyser.class)
public class ShadowDjMixAnalyser extends ShadowDjMixListening {

    @Implementation
    protected float getAnalysedBpm() {
        return ShadowDjMixPlayer.lastAnalysed.bpm;
    }

    @Implementation
    protected String getAnalysedKey() {
        return ShadowDjMixPlayer.lastAnalysed.key;
    }

    @Implementation
    protected double getAnalysedDownBeat() {
        return 0;
    }
}
