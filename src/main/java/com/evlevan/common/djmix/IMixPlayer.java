/*
 * Declares the deck controls. Each call names a deck by playerId, PLAYER_A (0) or PLAYER_B (1);
 * actions go through Parameters keys or dedicated methods, and listeners register per channel for
 * ListenableParam changes.
 */
package com.evlevan.common.djmix;

public interface IMixPlayer {
	int PLAYER_A = 0;
	int PLAYER_B = 1;

	/**
	 * Keys for setPlayerParameter, where every value is passed as a double.
	 */
	enum Parameters {
		PITCH_VALUE,
		PITCH_RANGE,
		PITCH_MODE,
		SCRATCH_START,
		SCRATCH_MOVE,
		SCRATCH_END,
		SEEK_TO,
		LOOP,
		LOOP_LENGTH,
		LOOP_MODE,
		BEND,
		BEND_VALUE,
		AUTOCUE_POS_MS,
		BEATGRID_STRETCH,
		BEATGRID_STRETCH_BY_FACTOR,
		BEATGRID_MOVE,
		BEATGRID_SET_BPM,
		BEATGRID_SET_MASTERDOWNBEAT,
		BEATGRID_RESTORE,
		BEATGRID_END_EDITING
	}

	enum ListenableParam {
		POSITION, PLAYSTATE, CUESTATE, CUEPOS,
		NORMALIZED_PITCH, PITCH, PITCHRANGE, PITCHMODE, PITCHMODE_REQUEST, PITCHBEND,
		PEAK_HAS_CHANGED, MASTERDOWNBEAT,
		BEATGRID_BPM, BEATGRID_END, LOCATORSTATE, LOOPINFO, LOOPMODE, CACHING_PROGRESS,
		MIX_IN_POSITION, MIX_OUT_POSITION,
		ABLLINK_DELAY_PLAYBACK
	}

	enum PlayerState {
		PLAY, PAUSE, STOP
	}

	enum CueState {
		OFF, ON
	}

	enum LocatorAction {
		TOUCHED_DOWN, TOUCHED_UP, REMOVE
	}

	/**
	 * The event kind is given as a Parameters value, such as the SCRATCH_ entries, together with
	 * two numeric arguments.
	 */
	void scratchEvent(int playerId, IMixPlayer.Parameters scratch, double param1, double param2);

	int getLoadingErrorCode(int deckIndex);

	void unloadTrack(int deckIndex);

	long getTrackDuration(int deckIndex);

	void setPlayerState(int playerId, PlayerState state);

	/**
	 * Registration is per channel, and unRegisterListener removes by channel and domain only,
	 * without param or id.
	 */
	boolean registerListener(int channelId, ListenableParam param, String id, Object domain);

	boolean unRegisterListener(int channelId, Object domain);

	void setPlayerParameter(int playerId, IMixPlayer.Parameters param, double value);

	PlayerState getPlayerState(int playerId);

	float getPlayerBpm(int playerId);

	void setDbParams(int playerId, double[] params);

	boolean setPlayerTrack(int playerId, String AnalyseFile, String WaveFormFile, int PlayerType, long Position);

	double getPlayerDownBeat(int deckIndex);

	double setPlayerMixInPos(int playerId, double value, boolean resetmode);

	double setPlayerMixOutPos(int playerId, double value, boolean resetmode);

	double setPlayerMixInLength(int playerId, double value, boolean resetmode);

	double setPlayerMixOutLength(int playerId, double value, boolean resetmode);

	void syncPlayer(int playerId);

	boolean setCueState(int playerId, CueState state);

	void setMasterDownBeat(int playerId);

	void locatorAction(int playerId, int locatorNbr, LocatorAction locatorAction);

	byte[] getPlayerPeakArray(int playerId, int dataLength);

	void exit();
}
