/*
 * Routes interleaved left/right volume levels to up to three vumeters, in the master, player A and
 * player B slots. Unset slots are skipped.
 */
package com.evlevan.crossdj;

import com.evlevan.crossdj.widgets.Vumeter;

public final class VolumesListenerFactory {
    public static final int MASTER_INDEX = 0;
    public static final int PLAYER_A_INDEX = 1;
    public static final int PLAYER_B_INDEX = 2;

    private static final int NUM_VUMETERS = 3;

    Vumeter[] vumeters = new Vumeter[NUM_VUMETERS];

    /**
     * An index outside 0 to 2 is silently ignored, and passing null clears a slot.
     */
    public void setVumeter(int indexToSet, Vumeter vumeter) {
        if (indexToSet < vumeters.length && indexToSet >= 0) {
            vumeters[indexToSet] = vumeter;
        }
    }

    /**
     * Pair k, taken from indices 2k and 2k+1, feeds vumeter k; for example tabSize 5 sends indices
     * 0 and 1 to master and 2 and 3 to player A, drops the trailing odd value, and pairs beyond
     * the third are never read.
     */
    public void volumesListener(float[] volume, int tabSize) {
        int j = 0;
        for (int i = 0; i < tabSize && i + 1 < tabSize && j < vumeters.length; i += 2, j++) {
            if (vumeters[j] != null) {
                vumeters[j].updateSources(volume[i], volume[i + 1]);
            }
        }
    }
}
