/*
 * Every method here is a native declaration with no Java body, so the class keeps no state and
 * each call goes straight to the native library; a call made before that library is linked throws
 * UnsatisfiedLinkError.
 */
package com.evlevan.common.djmix.api;

import com.evlevan.common.djmix.IMixEngine;

/**
 * Entry of the native engine: starts and stops it, drives its audio output and global options.
 */
public class DjMixEngine extends DjMixListening implements IMixEngine {
	/**
	 * Returns the native side's success flag, and obj is handed to native code as an untyped
	 * Object.
	 */
	@Override
	public native boolean initialize(int audioBufferSizeinFrames, int sampleRate, String settingDirPath,
									 String cacheDirPath, String shaderDirPath, String temporaryFilesPath,
									 boolean overwriteExistingFiles, boolean isRecording, Object obj);
	@Override
	public native boolean shutdown();
	@Override
	public native void changeAudioOutState(boolean audioOut);
	@Override
	public native void startOfflineRendering(String offlineRenderPath);
	@Override
	public native void stopOfflineRendering();
	@Override
	public native void setMasterLimiter(boolean masterLimiterOnOff);
	@Override
	public native void setSnapAndQuantize(boolean snapAndQuantizeOnOff);
	@Override
	public native void setSamplerQuantize(int samplerQuantize);
	@Override
	public native void setSyncMode(int syncmodes);
	@Override
	public native long getTotalMemoryUsedForCaching();
	@Override
	public native boolean hasNeon();
	@Override
	public native void setOutputsNumber(int outputsNumber);
	@Override
	public native void setDecoderOption(int selectedOption);
	@Override
	public native void enableABLink(boolean enableABLink);
	@Override
	public native void setABLinkLatency(double input_latency);
	@Override
	public native void useFastMixer(boolean useFastMixer);

	/**
	 * These two setters are not part of IMixEngine, so callers that hold only the interface cannot
	 * reach them.
	 */
	public native void setBufferSize(int bufferSize);
	public native void setSampleRate(int sampleRate);
}
