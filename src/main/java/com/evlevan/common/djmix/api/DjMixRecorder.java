/*
 * Subscribes Java objects on the RECORDER target to state and buffer events, each delivered as one
 * int, and declares the protected native calls that open an Ogg output file, pass buffers and free
 * buffer indices and switch recording on or off.
 */
package com.evlevan.common.djmix.api;

import java.nio.ByteBuffer;

public class DjMixRecorder extends DjMixListening {
	public enum ListenableParam {
		STATE,
		DATA_SENT_TO_ENCODER,
		BUFFER_READY,
		GET_FREE_BUFFER,
		MIDI_RECORD_STATE,
	}

	/**
	 * Handed to setNativeRecorderState as the enum object.
	 */
	public enum RecorderState {
		OFF,
		ON,
	}

	/// callback /////
	private String ListenableParamName[] = new String[]{
			"state",
			"data_sent_to_encoder",
			"buffer_ready",
			"get_free_buffer",
			"midi_record_state",
	};

	private String callbackSignature[] = new String[] {
			"(I)V",
			"(I)V",
			"(I)V",
			"(I)V",
			"(I)V",
	};

	/**
	 * Looks up name and descriptor by ListenableParam ordinal, so the enum and both arrays must
	 * keep the same five-entry order.
	 */
	public boolean registerListener(ListenableParam paramToListen, String callbackName, Object object) {
		final String listenerClass = getClassName(object);
		return registerListener(CBTarget.RECORDER, ListenableParamName[paramToListen.ordinal()], listenerClass, callbackName, callbackSignature[paramToListen.ordinal()], object);
	}

	public boolean unRegisterListener(Object object) {
		return unRegisterListener(CBTarget.RECORDER, object);
	}
	//// end callback ////

	/// internal calls /////
	protected native boolean openOggOutputFile(String filePath, int quality);

	protected native void sendBufferToNativeRecorder(ByteBuffer buffers[]);
	protected native void sendEmptyBufferIndexToNativeRecorder(int bufferIdx);
	protected native void setNativeRecorderState(RecorderState state);
	//// end internal calls /////
}
