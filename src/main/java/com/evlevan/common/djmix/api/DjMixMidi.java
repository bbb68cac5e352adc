/*
 * Declares native MIDI device calls and subscribes Java objects on the MIDI target to outgoing and
 * incoming messages; registerListener looks up both strings by the enum ordinal.
 */
package com.evlevan.common.djmix.api;

public class DjMixMidi extends DjMixListening {
	public enum ListenableParam {
		MSG_TO_SEND,
		MSG_RECEIVED,
	}

	/// callback /////
	private String ListenableParamName[] = new String[]{
			"msg_to_send",
			"msg_received",
	};

	/**
	 * Both callbacks must be void methods taking a byte array and an int.
	 */
	private String callbackSignature[] = new String[] {
			"([BI)V",
			"([BI)V",
	};

	public boolean registerListener(ListenableParam paramToListen, String callbackName, Object object) {
		final String listenerClass = getClassName(object);
		return registerListener(CBTarget.MIDI, ListenableParamName[paramToListen.ordinal()], listenerClass, callbackName, callbackSignature[paramToListen.ordinal()], object);
	}

	public boolean unRegisterListener(Object object) {
		return unRegisterListener(CBTarget.MIDI, object);
	}
	//// end callback ////

	public native boolean midiDeviceDetected(String deviceName);
	public native boolean midiMessageReceived(int deviceId, byte[] byteMessage, int intent);
	public native void closeMidiDevice();
}
