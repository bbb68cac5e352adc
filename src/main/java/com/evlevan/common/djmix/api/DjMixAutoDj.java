/*
 * Declares the native auto-DJ controls, named for deck load notices, start, stop, track skipping
 * and transition selection, and maps its ListenableParam values to callback names and JNI
 * descriptors for the AUTO_DJ target. Callers subscribe with registerListener, which indexes both
 * arrays by the enum ordinal, and remove an object with unRegisterListener.
 */
package com.evlevan.common.djmix.api;

public class DjMixAutoDj extends DjMixListening {
	/**
	 * Ordinals index ListenableParamName and callbackSignature, so a new constant needs entries at
	 * the same position in both arrays.
	 */
	public enum ListenableParam {
		STATE,
		REQUEST_NEXT_TRACK,
		REQUEST_PREV_TRACK,
		CURRENT_DECK,
		UNLOAD_TRACK,
		TRANSITION,
		TRANSITION_STATE,
		TRANSITION_PROGRESSION,
	}

	/// callback /////
	private String ListenableParamName[] = new String[]{
			"state",
			"request_next_track",
			"request_prev_track",
			"current_deck",
			"unload_track",
			"transition",
			"transition_state",
			"transition_progression",
	};

    /**
     * Every callback takes one int except TRANSITION_PROGRESSION: its ordinal 7 picks
     * "transition_progression" and "(F)V", so its method must be void and take a float.
     */
    private String callbackSignature[] = new String[] {
            "(I)V",
            "(I)V",
            "(I)V",
            "(I)V",
            "(I)V",
            "(I)V",
            "(I)V",
            "(F)V",
    };

	public boolean registerListener(ListenableParam paramToListen, String callbackName, Object object) {
		final String listenerClass = getClassName(object);
		return registerListener(CBTarget.AUTO_DJ, ListenableParamName[paramToListen.ordinal()], listenerClass, callbackName, callbackSignature[paramToListen.ordinal()], object);
	}

	public boolean unRegisterListener(Object object) {
		return unRegisterListener(CBTarget.AUTO_DJ, object);
	}
	//// end callback ////

	//////// Native public method /////////////////////////////////////////////////
	public native void setCurrentDeck(int deckNumber0_1);
	public native void trackIsLoaded(int deckNumber0_1, int mediaType, boolean withVocal);
	public native void trackIsNotLoaded(int deckNumber0_1);

	public native void reset();
	public native void start(boolean force);
	public native void stop(boolean force);
	public native void nextTrack(boolean force);
	public native void prevTrack();
	/////////////////////////////////////////////////

	///////// Services - AutoDJ configuration //////////////////////////////////
	public native String[] getTransitionList();

	/**
	 * Passed to native setTransitionMode as the enum object, not as an ordinal.
	 */
	public enum TransitionMode {
		AUTOMATIC,
		MANUAL,
		MIXIO
	}

	public native void setTransitionMode(TransitionMode transitionMode);
	public native void setManualTransitionMode(boolean manualMode);
	public native boolean isManualTransitionMode();
	public native void selectManualTransition(int transitionIndex);
	public native void changeTransition(int transitionIndex);
	public native int getManualTransition();
	public native int getBestTransitionForLength(int minutes, double peersBPM, double transitionBPM);

}
