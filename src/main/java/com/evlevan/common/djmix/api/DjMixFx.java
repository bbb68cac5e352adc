/*
 * Declares native effect calls for listing, selecting and enabling effects and setting parameters,
 * and routes listener subscriptions to FX_A when playerIdx is 0 or FX_B for any other index.
 */
package com.evlevan.common.djmix.api;

import com.evlevan.common.djmix.IMixFx;

public class DjMixFx extends DjMixListening implements IMixFx {
	private final static String ListenableParamName[] = new String[]{
	"xy",
	"selected_fx",
	"fx_enabled",
	};

	/**
	 * Indexed by ListenableParam ordinal in step with the names: "xy" needs a void method taking a
	 * float array and an int; the other two take one int.
	 */
	private final static String callbackSignature[] = new String[] {
			"([FI)V",
			"(I)V",
			"(I)V",
	};

	public boolean registerListener(int playerIdx, ListenableParam paramToListen, String callbackName, Object object) {
		final String listenerClass = getClassName(object);
		return registerListener(playerIdx == 0 ? CBTarget.FX_A : CBTarget.FX_B, ListenableParamName[paramToListen.ordinal()], listenerClass, callbackName, callbackSignature[paramToListen.ordinal()], object);
	}

	public boolean unRegisterListener(int playerIdx, Object object) {
		return unRegisterListener(playerIdx == 0 ? CBTarget.FX_A : CBTarget.FX_B, object);
	}

    @Override
    public native String[] getFxList();
    @Override
    public native void selectFx(int slotIdx, int fxIdx);
    @Override
    public native void activateFx(int slotIdx, boolean active);
    @Override
    public native void setFxParam(int paramIdx, double value, double value2);
}
