/*
 * Lets Java listeners subscribe to one native codec instance, identified by a long handle, for
 * decoded-data, seek and release requests, and declares the protected native calls that push
 * buffers, media format details and end-of-data to that handle.
 */
package com.evlevan.common.djmix.api;

import java.nio.ByteBuffer;

public class DjMixCodec extends DjMixListening {
	public static enum ListenableParam {
		REQUEST_DECODED_DATA,
		REQUEST_SEEK,
		RELEASE_DECODER,
	}

	private String[] ListenableParamName = new String[]{
	"request_decoded_data",
	"seek",
	"release",
	};

	/**
	 * The seek callback receives a long; the other two receive an int.
	 */
	private String callbackSignature[] = new String[] {
			"(I)V",
			"(J)V",
			"(I)V",
	};

	/**
	 * Registers on the given codec handle rather than on a CBTarget; the native call returns
	 * nothing, so this always returns true.
	 */
	public boolean registerListener(long codecHandler, ListenableParam paramToListen, String callbackName, Object object) {
		final String listenerClass = getClassName(object);
		registerListenerToNativeHandler(codecHandler, ListenableParamName[paramToListen.ordinal()], listenerClass, callbackName, callbackSignature[paramToListen.ordinal()], object);
		return true;
	}
	
	/**
	 * Removes from PLAYER_A when playerIdx is 0 and from PLAYER_B otherwise, not from a codec
	 * handle.
	 */
	public boolean unRegisterListener(int playerIdx, Object object) {
		return unRegisterListener(playerIdx == 0 ? CBTarget.PLAYER_A : CBTarget.PLAYER_B, object);
	}

	protected native void dataAvailable(long handler, int inputBufferIdx, int size, int flags);

	protected native void noMoreDataAvailable(long handler);

	protected native void sendBufferToNativeAudioFormat(long handler, ByteBuffer buffers[]);
	protected native void sendMediaInfoToNativeAudioFormat(long handler, int numChannels, int samplingRate, int bitsPerSample, double durationInSeconds);
}
