/*
 * Exposes native waveform drawing calls and lets callers subscribe to two waveform time-range
 * values. registerListener looks up a parameter name and a callback signature by the enum
 * constant's ordinal. It forwards them, with the WAVEFORM target, to the inherited registration.
 */
package com.evlevan.common.djmix.api;

public class DjMixWaveforms extends DjMixListening {
    public enum ListenableParam {
        TIME_RANGE_MS_A,
        TIME_RANGE_MS_B
    }

    public DjMixWaveforms() {
        super();
    }

    // listener
    private String[] ListenableParamName = {
            "time_range_ms_A",
            "time_range_ms_B",
    };

    /**
     * Each entry is a JVM method descriptor for a callback that takes one double and returns void.
     * Both arrays are indexed by enum ordinal, so their order must match ListenableParam.
     */
    private String[] callbackSignature = {
            "(D)V", // TIME_RANGE_MS_A
            "(D)V", // TIME_RANGE_MS_B

    };

    public boolean registerListener(ListenableParam paramToListen, String callbackName, Object object) {
        String listenerClass = getClassName(object);
        return registerListener(CBTarget.WAVEFORM, ListenableParamName[paramToListen.ordinal()], listenerClass, callbackName, callbackSignature[paramToListen.ordinal()], object);
    }

    public boolean unRegisterListener(Object object) {
        return unRegisterListener(CBTarget.WAVEFORM, object);
    }

    public native void init(int windowWidth, int windowHeight);

    public native void createGlSession();

    public native void draw();

    public native void pinch(float scaleFactor);

    public native void resetScale();

    public native void setColours(int index, byte colour1r, byte colour1g, byte colour1b, byte colour2r,
                                  byte colour2g, byte colour2b, byte colour3r, byte colour3g, byte colour3b);
}
