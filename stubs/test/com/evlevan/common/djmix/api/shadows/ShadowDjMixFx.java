package com.evlevan.common.djmix.api.shadows;

import com.evlevan.common.djmix.api.DjMixFx;
import com.evlevan.common.djmix.api.DjMixListening;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native effect units (DjMixFx's natives, from libcross_native): the engine's
 * list of effects, and per deck the selected effect, its on state and the XY position, told to the
 * FX listeners (selected_fx, fx_enabled, xy) when they change. No audio.
 */
@Implements(DjMixFx.class)
public class ShadowDjMixFx extends ShadowDjMixListening {

    private static final String[] FX_LIST = {"Bi-Filter", "Low-Pass", "Hi-Pass", "Delay", "Echo", "Brake",
            "Roll", "Chopper", "Cut", "Phaser", "X-Phaser", "Jet", "Flanger", "Crush", "Reverb", "Bliss"};

    private static DjMixListening.CBTarget fxTarget(int deck) {
        return deck == 0 ? DjMixListening.CBTarget.FX_A : DjMixListening.CBTarget.FX_B;
    }

    @Implementation
    protected String[] getFxList() {
        return FX_LIST.clone();
    }

    @Implementation
    protected void selectFx(int slotIdx, int fxIdx) {
        fire(fxTarget(slotIdx), "selected_fx", fxIdx);
    }

    @Implementation
    protected void activateFx(int slotIdx, boolean active) {
        fire(fxTarget(slotIdx), "fx_enabled", active ? 1 : 0);
    }

    @Implementation
    protected void setFxParam(int slotIdx, double x, double y) {
        fire(fxTarget(slotIdx), "xy", new float[]{(float) x, (float) y}, 2);
    }
}
