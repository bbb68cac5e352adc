package com.evlevan.common.djmix;

/**
 * Track analysis contract (BPM, key, down beat, peaks, transition areas). Listeners attach either
 * globally or per player.
 */
public interface IMixAnalyser {
	/**
	 * Order matches the parameter-name array of DjMixAnalyser.
	 */
	enum ListenableParam {
		POSITION, END
	}

	void setAnalysisFlags(int deck, int flag, boolean value);

	double[] getAnalysedTransitionAreas();

	void analyseTrack(String trackPath, String trackUniqueId);

	void cancelAnalysis(int deck);

	byte[] getAnalysedPeakArray(int level);

	float getAnalysedBpm();

	String getAnalysedKey();

	double getAnalysedDownBeat();

	void removeAnalysis(String trackIdToRemove);

	boolean registerListener(ListenableParam paramToListen, String callbackName, Object object);

	/**
	 * Per-player listeners; they are removed with the unRegisterListener overload that takes the
	 * same playerIdx.
	 */
	boolean registerListener(int playerIdx, ListenableParam paramToListen, String callbackName, Object object);

	/**
	 * Pairs with the global registerListener, which has no player index.
	 */
	boolean unRegisterListener(Object object);

	boolean unRegisterListener(int playerIdx, Object object);
}
