/*
 * Declares the mixer controls. Values are written and read as doubles by Parameters key, and
 * changes to ListenableParam values reach listeners that registered under an id and a domain
 * object. The nested Utility resets deck EQ and gain through the current session's mixer.
 */
package com.evlevan.common.djmix;

public interface IMixMixer {
	/**
	 * Keys for setMixerParameter and getMixerParameter; an _A or _B suffix selects the deck.
	 */
	public enum Parameters {
		MASTER_VOL, MASTER_VOL_UP, MASTER_VOL_DOWN,
		CROSS_FADER,
		GAIN_A, GAIN_B, SAMPLER_GAIN_A, SAMPLER_GAIN_B,
		VOLUME_A, VOLUME_B,
		EQ_PRESET,
		EQ_BASS_A, EQ_BASS_B, EQ_MID_A, EQ_MID_B, EQ_TREBBLE_A, EQ_TREBBLE_B,
		MIX_MODE, MONITOR_A, MONITOR_B, MONITOR_MIX, MONITOR_VOL, INVERT_SPLIT_MONO,
		MASTER_EQ_ON, MASTER_EQ_BASS, MASTER_EQ_MIDLOW, MASTER_EQ_MIDCENTER, MASTER_EQ_MIDHIGH, MASTER_EQ_TREBLE

	}

	/**
	 * Observable values, a separate set from Parameters with its own spelling, e.g. CROSSFADER
	 * here versus CROSS_FADER there.
	 */
	public enum ListenableParam {
		MASTERVOL, CROSSFADER, VU_METERS, VOLUMEA, VOLUMEB, GAINA, GAINB,
		BASS_A, BASS_B, MID_A, MID_B, TREBLE_A, TREBLE_B,
		CUE_MONITOR_A, CUE_MONITOR_B, CUE_MONITOR_MIX, CUE_MONITOR_VOL, SAMPLER_GAINA, SAMPLER_GAINB,
		MASTERVOL_FROM_MIDI,
		MASTEREQ_BASS, MASTEREQ_MIDLOW, MASTEREQ_MIDCENTER, MASTEREQ_MIDHIGH, MASTEREQ_TREBLE, ABL_PEERS_NUMBER
	}

	boolean registerListener(ListenableParam param, String id, Object domain);

	/**
	 * Removal is keyed by the domain alone, not by param or id.
	 */
	boolean unRegisterListener(Object domain);

	void setMixerParameter(Parameters param, double value);

	double getMixerParameter(Parameters param);

	class Utility {
		// reset EQ and gain of both decks to default
		public static void resetAll() {
			MixSession.getInstance().mixer().setMixerParameter(IMixMixer.Parameters.EQ_BASS_A, 0.5);
			MixSession.getInstance().mixer().setMixerParameter(IMixMixer.Parameters.EQ_BASS_B, 0.5);
			MixSession.getInstance().mixer().setMixerParameter(IMixMixer.Parameters.EQ_MID_A, 0.5);
			MixSession.getInstance().mixer().setMixerParameter(IMixMixer.Parameters.EQ_MID_B, 0.5);
			MixSession.getInstance().mixer().setMixerParameter(IMixMixer.Parameters.EQ_TREBBLE_A, 0.5);
			MixSession.getInstance().mixer().setMixerParameter(IMixMixer.Parameters.EQ_TREBBLE_B, 0.5);
			MixSession.getInstance().mixer().setMixerParameter(IMixMixer.Parameters.GAIN_A, 0.5);
			MixSession.getInstance().mixer().setMixerParameter(IMixMixer.Parameters.GAIN_B, 0.5);
		}

		/**
		 * Any playerId other than PLAYER_A resets deck B, so an out-of-range id still changes deck
		 * B.
		 */
		public static void reset(int playerId) {
			if (playerId == IMixPlayer.PLAYER_A) {
				MixSession.getInstance().mixer().setMixerParameter(IMixMixer.Parameters.EQ_BASS_A, 0.5);
				MixSession.getInstance().mixer().setMixerParameter(IMixMixer.Parameters.EQ_MID_A, 0.5);
				MixSession.getInstance().mixer().setMixerParameter(IMixMixer.Parameters.EQ_TREBBLE_A, 0.5);
				MixSession.getInstance().mixer().setMixerParameter(IMixMixer.Parameters.GAIN_A, 0.5);
			} else {
				MixSession.getInstance().mixer().setMixerParameter(IMixMixer.Parameters.EQ_BASS_B, 0.5);
				MixSession.getInstance().mixer().setMixerParameter(IMixMixer.Parameters.EQ_MID_B, 0.5);
				MixSession.getInstance().mixer().setMixerParameter(IMixMixer.Parameters.EQ_TREBBLE_B, 0.5);
				MixSession.getInstance().mixer().setMixerParameter(IMixMixer.Parameters.GAIN_B, 0.5);
			}
		}
	}
}
