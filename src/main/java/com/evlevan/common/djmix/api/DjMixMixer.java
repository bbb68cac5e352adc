/*
 * Reads and writes mixer parameters through two native calls and lets Java objects subscribe on
 * the MIXER target to 26 named values. registerListener indexes ListenableParamName and
 * callbackSignature by the ListenableParam ordinal, so both arrays must stay in that enum's order.
 */
package com.evlevan.common.djmix.api;

import com.evlevan.common.djmix.IMixMixer;

public class DjMixMixer extends DjMixListening implements IMixMixer {
    ///// callback /////
    private final static String ListenableParamName[] = new String[]{
            "master_vol",
            "cross_fader",
            "vu_meters",
            "volumeA",
            "volumeB",
            "gainA",
            "gainB",
            "bassA",
            "bassB",
            "midA",
            "midB",
            "trebleA",
            "trebleB",
            "cueMonitorA",
            "cueMonitorB",
            "monitorMix",
            "monitorVol",
            "samplerA_gain",
            "samplerB_gain",
            "master_vol_from_midi",
            "masterEq_Bass",
            "masterEq_MidLow",
            "masterEq_MidCenter",
            "masterEq_MidHigh",
            "masterEq_Treble",
            "abl_peers_number",
    };

    /**
     * Same length and order as the names: most take one double, but "vu_meters" (index 2) takes a
     * float array and an int, and "cueMonitorA", "cueMonitorB" (13, 14) and "abl_peers_number"
     * (25) take one int.
     */
    private final static String callbackSignature[] = new String[] {
            "(D)V",
            "(D)V",
            "([FI)V",
            "(D)V",
            "(D)V",
            "(D)V",
            "(D)V",
            "(D)V",
            "(D)V",
            "(D)V",
            "(D)V",
            "(D)V",
            "(D)V",
            "(I)V",
            "(I)V",
            "(D)V",
            "(D)V",
            "(D)V",
            "(D)V",
            "(D)V",
            "(D)V",
            "(D)V",
            "(D)V",
            "(D)V",
            "(D)V",
            "(I)V",
    };

    /**
     * An ordinal past index 25 throws ArrayIndexOutOfBoundsException before any native call.
     */
    public boolean registerListener(ListenableParam paramToListen, String callbackName, Object object) {
        final String listenerClass = getClassName(object);
        return registerListener(CBTarget.MIXER, ListenableParamName[paramToListen.ordinal()], listenerClass, callbackName, callbackSignature[paramToListen.ordinal()], object);
    }

    public boolean unRegisterListener(Object object) {
        return unRegisterListener(CBTarget.MIXER, object);
    }
    //// end callback ////

    @Override
    public native void setMixerParameter(Parameters param, double value);

    @Override
    public native double getMixerParameter(Parameters param);
}
