/*
 * Declares a native call to stop all sampler voices for a slot and subscribes Java objects to
 * sampler state on SAMPLER_A when ctrlSlot is 0, or on SAMPLER_B for any other slot.
 */
package com.evlevan.common.djmix.api;

import com.evlevan.common.djmix.IMixSampler;

public class DjMixSampler extends DjMixListening implements IMixSampler {
	///// callback /////
	private String ListenableParamName[] = new String[]{
	"num_playing_voices",
	"is_looping",
	"actual_start"
	};

	/**
	 * All three callbacks must be void methods taking a float array and an int; entries follow the
	 * ListenableParam ordinal.
	 */
	private String callbackSignature[] = new String[] {
			"([FI)V",
			"([FI)V",
			"([FI)V",
	};
	public boolean registerListener(int ctrlSlot, ListenableParam paramToListen, String callbackName, Object object) {
		final String listenerClass = getClassName(object);
		return registerListener(ctrlSlot == 0 ? CBTarget.SAMPLER_A : CBTarget.SAMPLER_B, ListenableParamName[paramToListen.ordinal()], listenerClass, callbackName, callbackSignature[paramToListen.ordinal()], object);
	}

	public boolean unRegisterListener(int ctrlSlot, Object object) {
		return unRegisterListener(ctrlSlot == 0 ? CBTarget.SAMPLER_A : CBTarget.SAMPLER_B, object);
	}
	//// end callback ////

    @Override
    public native void stopAllVoices(int ctrlSlot);
}
