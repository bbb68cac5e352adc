/*
 * Declares native entry points, named for analysing, cancelling and auto-cutting tracks and for
 * reading analysed values, and lets Java objects subscribe to analysis callbacks. Subscriptions go
 * through the inherited registerListener, which receives a callback name and a JNI method
 * descriptor chosen by the parameter's ordinal. testAutoCut chains a project folder setup, one
 * native autocut call and an activity launch.
 */
package com.evlevan.common.djmix.api;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evlevan.common.djmix.IMixAnalyser;
import com.evlevan.common.utils.FileUtils;

import java.io.File;

public class DjMixAnalyser extends DjMixListening implements IMixAnalyser {
	 /**
	  * Intent extra key under which testAutoCut sends the project folder's name, not its full
	  * path, to the launched activity.
	  */
	 public static final String INTENT_EXTRA_MESSAGE_PROJECT_DIR = "com.paullipnyagov.drumpads24mixedition.launchproject";

	private final static String ListenableParamName[] = new String[]{
		"position",
		"end",
	};

	/**
	 * Paired by index with ListenableParamName and picked by ListenableParam ordinal, so both
	 * arrays must follow that enum's order: "position" needs a void method taking a double, "end"
	 * one taking an int.
	 */
	private final static String callbackSignature[] = new String[] {
			"(D)V",
			"(I)V",
	};

	public boolean registerListener(ListenableParam paramToListen, String callbackName, Object object) {
		final String listenerClass = getClassName(object);
		return registerListener(CBTarget.ANALYSER, ListenableParamName[paramToListen.ordinal()], listenerClass, callbackName, callbackSignature[paramToListen.ordinal()], object);
	}

	/**
	 * playerIdx 0 selects ANALYSER_PLAYER_A; any other value, such as 1 or -1, selects
	 * ANALYSER_PLAYER_B.
	 */
	public boolean registerListener(int playerIdx, ListenableParam paramToListen, String callbackName, Object object) {
		final String listenerClass = getClassName(object);
		return registerListener(playerIdx == 0 ? CBTarget.ANALYSER_PLAYER_A : CBTarget.ANALYSER_PLAYER_B, ListenableParamName[paramToListen.ordinal()], listenerClass, callbackName, callbackSignature[paramToListen.ordinal()], object);
	}

	public boolean unRegisterListener(Object object) {
		return unRegisterListener(CBTarget.ANALYSER, object);
	}

	public boolean unRegisterListener(int playerIdx, Object object) {
		return unRegisterListener(playerIdx == 0 ? CBTarget.ANALYSER_PLAYER_A : CBTarget.ANALYSER_PLAYER_B, object);
	}

	//// NATIVE METHODS /////
	public native void removeAnalysis(String trackUniqueId);
	public native void analyseTrack(String trackPath, String trackUniqueId);
    @Override
	public native void cancelAnalysis(int flags);
    @Override
	public native void setAnalysisFlags(int trackInfoId, int flags, boolean turnOn);

	public native int autocutTrack(String trackPath, String osc_frequencies_string, int segmentsCount, String destinationDir, String outputFilePrefix, double t1, double t2);
	public native float getAnalysedBpm();
    @Override
	public native String getAnalysedKey();
	@Override
    public native double getAnalysedDownBeat();
    @Override
	public native double[] getAnalysedTransitionAreas();
    @Override
	public native byte[] getAnalysedPeakArray(int quality);
	//// END NATIVE METHODS

	/*
	* Dont' use or update -> just use to test Autocut
	* */
	public boolean testAutoCut(Context context, String mediaFilePath, String uniqueKey){
		// Sets up a fixed test project folder on external storage, runs the native autocut into it
		// and opens the project in another activity; returns false if the folder cannot be created
		// or autocut returns a negative code.
		String projectName = "MixProjectTest";

		final File projectDir = new File("/storage/emulated/0/Android/data/com.paullipnyagov.drumpads24mixedition/files/projects/", projectName);

		// A new folder is created with its parents; an existing one is emptied first so earlier
		// files do not mix with the new segments.
		if(!projectDir.exists())
		{
			if(!projectDir.mkdirs())
			{
				Log.e("DP24 Integration"+projectName, "Directory not created");
				return false;// dir dont exist and cant create them
			}
		}
		else{
			FileUtils.clearContent(projectDir, false);
		}

		FileUtils.updateFilesFromApk(context, "testAutocut", projectDir);

		// Cuts into 24 segments with the "Smp" prefix, passing uniqueKey as osc_frequencies_string
		// and 0.005 and 0.01 as t1 and t2; zero or more counts as success.
		int rtn = autocutTrack(mediaFilePath, uniqueKey, 24, projectDir.getAbsolutePath(), "Smp", 0.005, 0.01);

		if (rtn < 0){
			return false;// Error on autocut
		}
		else{
			final Intent activityIntent = new Intent();
			activityIntent.putExtra(INTENT_EXTRA_MESSAGE_PROJECT_DIR, projectName);

			activityIntent.setClassName("com.paullipnyagov.drumpads24mixedition",
					"com.paullipnyagov.drumpads24mixedition.IdolMainActivity");
			context.startActivity(activityIntent);
			return true;
		}
	}
}
