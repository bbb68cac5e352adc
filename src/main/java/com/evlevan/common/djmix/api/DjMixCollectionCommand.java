/*
 * Subscribes Java objects on the COLLECTION_COMMAND target to four commands, each delivered as one
 * int; registerListener picks name and descriptor by the enum ordinal.
 */
package com.evlevan.common.djmix.api;

public class DjMixCollectionCommand extends DjMixListening {
	public enum ListenableParam {
		BROWSE,
		ENTER_BACK,
		CHANGE_TAB,
		LOAD_IN_DECK,
	}

	/**
	 * Order must follow ListenableParam, since the ordinal is the index here and in
	 * callbackSignature.
	 */
	private String ListenableParamName[] = new String[] {
			"browse",
			"enter_back",
			"change_tab",
			"load_in_deck",
	};

	private String callbackSignature[] = new String[] {
			"(I)V",
			"(I)V",
			"(I)V",
			"(I)V",
	};

	public boolean registerListener(ListenableParam paramToListen, String callbackName, Object object) {
		final String listenerClass = getClassName(object);
		return registerListener(CBTarget.COLLECTION_COMMAND, ListenableParamName[paramToListen.ordinal()], listenerClass, callbackName, callbackSignature[paramToListen.ordinal()], object);
	}

	public boolean unRegisterListener(Object object) {
		return unRegisterListener(CBTarget.COLLECTION_COMMAND, object);
	}
}
