package com.evlevan.common.djmix;

/**
 * FX contract for the two effect units (0 = A, any other = B).
 */
public interface IMixFx {
	/**
	 * Order matches the parameter-name array of DjMixFx.
	 */
	enum ListenableParam {
		XY, SELECTED_FX, FX_ENABLED
	}

	String[] getFxList();

	void selectFx(int fxBlockIdx, int idx);

	void activateFx(int fxBlockIdx, boolean state);

	void setFxParam(int fxBlockIdx, double value, double value2);

	/**
	 * Listeners are kept per player. Remove them with unRegisterListener using the same playerIdx.
	 */
	boolean registerListener(int playerIdx, ListenableParam paramToListen, String callbackName, Object object);

	boolean unRegisterListener(int playerIdx, Object object);
}
