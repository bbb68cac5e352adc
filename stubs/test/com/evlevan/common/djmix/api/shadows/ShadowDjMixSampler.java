package com.evlevan.common.djmix.api.shadows;

import com.evlevan.common.djmix.api.DjMixListening;
import com.evlevan.common.djmix.api.DjMixSampler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;

/**
 * Stands in for the native sampler (DjMixSampler's native, from libcross_native). The pads play
 * through player slots (ShadowDjMixPlayer); stopAllVoices stops every playing pad of the sampler,
 * which its SAMPLER listeners hear as num_playing_voices [pad, 0]; a num_playing_voices listener
 * that registers hears each pad playing. No audio.
 */
@Implements(DjMixSampler.class)
public class ShadowDjMixSampler extends ShadowDjMixListening {

    @Implementation
    protected void stopAllVoices(int ctrlSlot) {
        ShadowDjMixPlayer.stopSamplerVoices(ctrlSlot == 0 ? 0 : 1);
    }

    @Override
    protected List<Object[]> currentValues(DjMixListening.CBTarget target, String paramName) {
        if ("num_playing_voices".equals(paramName))
            return ShadowDjMixPlayer.playingPads(target == DjMixListening.CBTarget.SAMPLER_A ? 0 : 1);
        return super.currentValues(target, paramName);
    }
}
