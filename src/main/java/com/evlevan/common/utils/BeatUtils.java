package com.evlevan.common.utils;

/**
 * Beat and time conversions.
 */
public class BeatUtils {
	/**
	 * Length of beats beats at bpm, in milliseconds: 16 beats at 120 BPM give 8000 ms. A bpm of 0
	 * or less gives 0.
	 */
	public static double convertMixLengthBeatsIntoMs(double bpm, int beats) {
		// This also avoids dividing by zero.
		if (bpm <= 0)
			return 0;
		// A negative beat count gives a negative length.
		return beats * 60000.0 / bpm;
	}
}
