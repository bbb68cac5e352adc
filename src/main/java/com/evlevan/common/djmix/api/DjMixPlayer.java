/*
 * Java front for the players: most methods are native and take a playerIdx, while listener
 * registration sends index 0 to PLAYER_A and any other index to PLAYER_B. Callback names and JNI
 * descriptors come from two parallel arrays indexed by the ListenableParam ordinal.
 * getTrackDuration and unloadTrack are built in Java, the first from the session's loaded media
 * info, the second by handing empty values to setPlayerTrack.
 */
package com.evlevan.common.djmix.api;

import com.evlevan.common.djmix.DjMixDroidDecoder;
import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaInfo;

public class DjMixPlayer extends DjMixListening implements IMixPlayer {
	public static enum AutoLoopLengthId {
		thirtySecondthBeat,
		sixteenthBeat,
		eighthBeat,
		quarterBeat,
		halfBeat,
		singleBeat,
		beat2,
		beat4, beat8, beat16, beat32
	}

	///// callback /////
	private String ListenableParamName[] = new String[]{
	"position",
	"play_state",
	"cue_state",
	"cue_pos",
	"normalized_pitch",
	"pitch",
	"pitch_range",
	"pitch_mode",
	"pitch_mode_request",
	"pitch_bend",
	"peak_has_changed",
	"master_down_beat",
	"beatgrid_bpm",
	"beatgrid_end",
	"locator_state",
	"loop",
	"loop_mode",
	"caching_progress",
	"mixInPosition",
	"mixOutPosition",
    "abllink_delay_playback",
	};

	/**
	 * 21 descriptors matching the 21 names by index; "cue_pos" (3), "locator_state" (14) and
	 * "loop" (15) deliver a float array and an int, while "normalized_pitch" (4) and "pitch_bend"
	 * (9) deliver one float.
	 */
	private String callbackSignature[] = new String[] {
			"(D)V",
			"(I)V",
			"(I)V",
			"([FI)V",
			"(F)V",
			"(D)V",
			"(D)V",
			"(D)V",
			"(I)V",
			"(F)V",
			"(I)V",
			"(D)V",
			"(D)V",
            "(I)V",
			"([FI)V",
			"([FI)V",
            "(I)V",
			"(D)V",
			"(D)V",
			"(D)V",
            "(I)V",
	};

	/**
	 * Indexes both arrays by the enum ordinal, so a constant past the 21st throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public boolean registerListener(int playerIdx, ListenableParam paramToListen, String callbackName, Object object) {
		final String listenerClass = getClassName(object);
		return registerListener(playerIdx == 0 ? CBTarget.PLAYER_A : CBTarget.PLAYER_B, ListenableParamName[paramToListen.ordinal()], listenerClass, callbackName, callbackSignature[paramToListen.ordinal()], object);
	}

	public boolean unRegisterListener(int playerIdx, Object object) {
		return unRegisterListener(playerIdx == 0 ? CBTarget.PLAYER_A : CBTarget.PLAYER_B, object);
	}
	//// end callback ////

	/////// METHODS /////
	public native boolean isPlaying(int playerIdx);

    @Override
	public native void setPlayerState(int playerIdx, PlayerState command);
    @Override
	public native PlayerState getPlayerState(int playerIdx);

    @Override
	public native boolean setCueState(int playerIdx, CueState peekCueStatus);

	@Override
    public native boolean setPlayerTrack(int playerIdx, String mediaPath, String key, int peaksSize, long avgTrackPeakSize);
    @Override
	public long getTrackDuration(int playerIdx) {
		MediaInfo mediaInfo = MixSession.getDjMixInstance().mediaLoader().getMedia(playerIdx);
		return mediaInfo == null ? 0 : DjMixDroidDecoder.getTrackSize(mediaInfo.filePath);
	}
	@Override
    public void unloadTrack(int playerIdx){
		// Unloads by loading nothing: an empty path and key with zero peak sizes.
		setPlayerTrack(playerIdx, "", "", 0, 0);
	}

	@Override
    public native void locatorAction(int playerIdx, int id, LocatorAction action);
	@Override
    public native double setPlayerMixInPos(int playerIdx, double position, boolean isPercent);
	@Override
    public native double setPlayerMixInLength(int playerIdx, double length, boolean setby16bar);
    @Override
	public native double setPlayerMixOutPos(int playerIdx, double position, boolean isPercent);
    @Override
	public native double setPlayerMixOutLength(int playerIdx, double length, boolean setby16bar);

    @Override
	public native void scratchEvent(int playerIdx, Parameters eventType, double value1, double value2);

	@Override
    public native void setPlayerParameter(int playerIdx, Parameters paramType, double value);

	@Override
    public native void syncPlayer(int playerIdx);

	@Override
	public native void setMasterDownBeat(int playerIdx);

	@Override
	public native float getPlayerBpm(int playerIdx);
    @Override
	public native double getPlayerDownBeat(int playerIdx);

	@Override
	public native byte[] getPlayerPeakArray(int playerIdx, int quality);

	/**
	 * Empty: this class holds no Java-side state to clean up.
	 */
	@Override
    public void exit() {}

	@Override
    public native int getLoadingErrorCode(int playerIdx);

	@Override
    public native void setDbParams(int playerIdx, double[] dbParams);

	////// end METHODS /////
}
