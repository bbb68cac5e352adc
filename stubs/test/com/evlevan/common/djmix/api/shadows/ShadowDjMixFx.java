package com.evlevan.common.djmix.api.shadows;

import com.evlevan.common.djmix.api.DjMixFx;
import com.evlevan.common.djmix.api.DjMixListening;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;

/**
 * Stands in for the native effect units (DjMixFx's natives, from libcross_native): the engine's
 * list of effects, and per deck the selected effect, its on state and the XY position, kept and
 * told to the FX listeners (selected_fx, fx_enabled, xy) when they change; a selected_fx or
 * fx_enabled listener that registers hears the current value at once. No audio.
 */
@Implements(DjMixFx.class)
public class ShadowDjMixFx extends ShadowDjMixListening {

    private static final String[] FX_LIST = {"Bi-Filter", "Low-Pass", "Hi-Pass", "Delay", "Echo", "Brake",
            "Roll", "Chopper", "Cut", "Phaser", "X-Phaser", "Jet", "Flanger", "Crush", "Reverb", "Bliss"};

    private final int[] selectedFx = {-1, -1};
    private final boolean[] active = new boolean[2];
    private final double[][] xy = new double[2][2];

    private static DjMixListening.CBTarget fxTarget(int deck) {
        return deck == 0 ? DjMixListening.CBTarget.FX_A : DjMixListening.CBTarget.FX_B;
    }

    private static int unit(int deck) {
        return deck == 0 ? 0 : 1;
    }

    @Implementation
    protected String[] getFxList() {
        return FX_LIST.clone();
    }

    @Implementation
    protected void selectFx(int slotIdx, int fxIdx) {
        selectedFx[unit(slotIdx)] = fxIdx;
        fire(fxTarget(slotIdx), "selected_fx", fxIdx);
    }

    @Implementation
    protected void activateFx(int slotIdx, boolean active) {
        this.active[unit(slotIdx)] = active;
        fire(fxTarget(slotIdx), "fx_enabled", active ? 1 : 0);
    }

    @Implementation
    protected void setFxParam(int slotIdx, double x, double y) {
        xy[unit(slotIdx)] = new double[]{x, y};
        fire(fxTarget(slotIdx), "xy", new float[]{(float) x, (float) y}, 2);
    }

    @Override
    protected List<Object[]> currentValues(DjMixListening.CBTarget target, String paramName) {
        int deck = target == DjMixListening.CBTarget.FX_A ? 0 : 1;
        if ("selected_fx".equals(paramName) && selectedFx[deck] >= 0)
            return Collections.singletonList(new Object[]{selectedFx[deck]});
        if ("fx_enabled".equals(paramName))
            return Collections.singletonList(new Object[]{active[deck] ? 1 : 0});
        return super.currentValues(target, paramName);
    }

    /**
     * The engine's index of the effect selected on the deck's unit, -1 before any.
     */
    public int getSelectedFx(int deck) {
        return selectedFx[unit(deck)];
    }

    public boolean isActive(int deck) {
        return active[unit(deck)];
    }

    /**
     * The last XY position (0..1, Y up) set on the deck's unit.
     */
    public double[] getXY(int deck) {
        return xy[unit(deck)].clone();
    }
}
