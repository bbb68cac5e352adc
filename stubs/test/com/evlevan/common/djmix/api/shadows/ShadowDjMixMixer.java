package com.evlevan.common.djmix.api.shadows;

import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.api.DjMixListening;
import com.evlevan.common.djmix.api.DjMixMixer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the native mixer (DjMixMixer's natives, from libcross_native): it keeps each
 * parameter set and tells the value to the MIXER listeners of that control (volumeA, bassA,
 * cross_fader, cueMonitorA...) as the engine does; a listener that registers hears the control's
 * current value at once. The mixer starts with channel faders, master and sampler volumes full
 * (1), cue monitors off and every other level centred (0.5). No audio, so no vu_meters.
 */
@Implements(DjMixMixer.class)
public class ShadowDjMixMixer extends ShadowDjMixListening {

    private final Map<IMixMixer.Parameters, Double> values = new EnumMap<IMixMixer.Parameters, Double>(IMixMixer.Parameters.class);

    private static double defaultValue(IMixMixer.Parameters param) {
        switch (param) {
            case MASTER_VOL: case VOLUME_A: case VOLUME_B: case SAMPLER_GAIN_A: case SAMPLER_GAIN_B: return 1;
            case MONITOR_A: case MONITOR_B: return 0;
            default: return 0.5;
        }
    }

    /**
     * The listener name of each parameter (DjMixMixer's list); null where there is none.
     */
    private static String listenerName(IMixMixer.Parameters param) {
        switch (param) {
            case MASTER_VOL: return "master_vol";
            case CROSS_FADER: return "cross_fader";
            case GAIN_A: return "gainA";
            case GAIN_B: return "gainB";
            case SAMPLER_GAIN_A: return "samplerA_gain";
            case SAMPLER_GAIN_B: return "samplerB_gain";
            case VOLUME_A: return "volumeA";
            case VOLUME_B: return "volumeB";
            case EQ_BASS_A: return "bassA";
            case EQ_BASS_B: return "bassB";
            case EQ_MID_A: return "midA";
            case EQ_MID_B: return "midB";
            case EQ_TREBBLE_A: return "trebleA";
            case EQ_TREBBLE_B: return "trebleB";
            case MONITOR_A: return "cueMonitorA";
            case MONITOR_B: return "cueMonitorB";
            case MONITOR_MIX: return "monitorMix";
            case MONITOR_VOL: return "monitorVol";
            case MASTER_EQ_BASS: return "masterEq_Bass";
            case MASTER_EQ_MIDLOW: return "masterEq_MidLow";
            case MASTER_EQ_MIDCENTER: return "masterEq_MidCenter";
            case MASTER_EQ_MIDHIGH: return "masterEq_MidHigh";
            case MASTER_EQ_TREBLE: return "masterEq_Treble";
            default: return null;
        }
    }

    @Implementation
    protected void setMixerParameter(IMixMixer.Parameters param, double value) {
        synchronized (values) {
            values.put(param, value);
        }
        tell(param);
    }

    @Implementation
    protected double getMixerParameter(IMixMixer.Parameters param) {
        synchronized (values) {
            Double value = values.get(param);
            return value == null ? defaultValue(param) : value;
        }
    }

    @Override
    protected List<Object[]> currentValues(DjMixListening.CBTarget target, String paramName) {
        for (IMixMixer.Parameters param : IMixMixer.Parameters.values())
            if (paramName.equals(listenerName(param)))
                return Collections.singletonList(new Object[]{told(param)});
        return super.currentValues(target, paramName);
    }

    private void tell(IMixMixer.Parameters param) {
        String name = listenerName(param);
        if (name == null)
            return;
        fire(DjMixListening.CBTarget.MIXER, name, told(param));
    }

    /** A control's value as its listeners hear it: a cue monitor as 1 or 0. */
    private Object told(IMixMixer.Parameters param) {
        double value = getMixerParameter(param);
        if (param == IMixMixer.Parameters.MONITOR_A || param == IMixMixer.Parameters.MONITOR_B)
            return value > 0 ? 1 : 0;
        return value;
    }
}
