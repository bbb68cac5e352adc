package com.evlevan.common.djmix;

/**
 * Engine-level contract: start and stop of the audio engine, audio output, offline rendering and
 * global engine options.
 */
public interface IMixEngine {
	/**
	 * DjMixEngine implements this natively, so the parameter list has to match the native
	 * signature.
	 */
	boolean initialize(int audioBufferSizeinFrames, int sampleRate, String settingDirPath,
					   String cacheDirPath, String shaderDirPath, String temporaryFilesPath,
					   boolean overwriteExistingFiles, boolean isRecording, Object obj);

	boolean shutdown();

	/**
	 * true suspends the audio output, false resumes it.
	 */
	void changeAudioOutState(boolean audioOut);

	void startOfflineRendering(String offlineRenderPath);

	void stopOfflineRendering();

	/**
	 * Engine-wide switches; they do not take a deck index.
	 */
	void setMasterLimiter(boolean masterLimiterOnOff);

	void setSnapAndQuantize(boolean snapAndQuantizeOnOff);

	void setSamplerQuantize(int samplerQuantize);

	void setSyncMode(int syncmodes);

	long getTotalMemoryUsedForCaching();

	boolean hasNeon();

	void setOutputsNumber(int outputsNumber);

	void setDecoderOption(int selectedOption);

	void enableABLink(boolean enableABLink);

	void setABLinkLatency(double input_latency);

	void useFastMixer(boolean useFastMixer);
}
