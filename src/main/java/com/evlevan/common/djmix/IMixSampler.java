package com.evlevan.common.djmix;

/**
 * Sampler contract for the two sampler slots (0 = A, any other = B).
 */
public interface IMixSampler {
	/**
	 * Order matches the parameter-name array of DjMixSampler.
	 */
	enum ListenableParam {
		NUM_PLAYING_VOICES, IS_LOOPING, ACTUAL_START
	}

	void stopAllVoices(int samplerIdx);

	/**
	 * playerIdx selects the sampler whose parameter is watched.
	 */
	boolean registerListener(int playerIdx, ListenableParam paramToListen, String callbackName, Object object);

	boolean unRegisterListener(int playerIdx, Object object);
}
