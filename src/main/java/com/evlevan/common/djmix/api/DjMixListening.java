/*
 * Base of every DjMix API class here: provides the native registration calls they wrap and the
 * CBTarget values that pick which native component a listener attaches to.
 */
package com.evlevan.common.djmix.api;

public class DjMixListening
{
	/**
	 * Gives the class name in JNI slash form, e.g. DjMixPlayer becomes
	 * com/evlevan/common/djmix/api/DjMixPlayer, with a nested class keeping its '$'; a null object
	 * throws NullPointerException.
	 */
	public static String getClassName(Object object) {
		return object.getClass().getName().replace('.', '/');
	}

	public enum CBTarget {
		PLAYER_A,
		PLAYER_B,
		SAMPLER_A,
		SAMPLER_B,
		ANALYSER,
		MIXER,
		FX_A,
		FX_B,
		RECORDER,
		ANALYSER_PLAYER_A,
		ANALYSER_PLAYER_B,
		ANALYSER_COLLECTION,
		REMOTE_MEDIA,
		MIDI,
		COLLECTION_COMMAND,
		WAVEFORM,
		AUTO_DJ,
	}

	//// callback /////
	protected native boolean registerListener(CBTarget target, String ListenableParamName, String listenerClass, String callbackName, String signature, Object object);

	protected native boolean unRegisterListener(CBTarget target, Object object);

	//// end callback ////

	protected native void registerListenerToNativeHandler(long decoderHandler, String ListenableParamName, String listenerClass, String callbackName, String signature, Object object);
}
