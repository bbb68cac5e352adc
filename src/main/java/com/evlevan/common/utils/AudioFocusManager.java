package com.evlevan.common.utils;

import android.content.Context;
import android.media.AudioManager;

import com.evlevan.common.djmix.MixSession;

/**
 * Holds the audio focus while the mix plays. A lasting loss pauses the mix; a short loss pauses it
 * until the focus comes back; a loss that allows ducking lowers the master volume until then.
 */
public class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {
	private AudioManager audioManager;
	private boolean hasFocus = false;
	private boolean pausedByTransientLoss = false;
	private boolean ducked = false;

	public void init(Context context) {
		audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
	}

	public void deinit() {
		// Focus is given back only if it was granted.
		if (audioManager != null && hasFocus)
			audioManager.abandonAudioFocus(this);
		hasFocus = false;
		audioManager = null;
	}

	/**
	 * Asks for the focus when playback starts; keeps it while paused, so a pause by the user is
	 * not undone by a later gain.
	 */
	public void setPlaybackState(boolean isPlaying) {
		// false does nothing: the focus is kept while paused.
		if (isPlaying) {
			// A play by the user cancels any pending resume from a short loss.
			pausedByTransientLoss = false;
			if (!hasFocus && audioManager != null)
				hasFocus = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_LOSS:
				hasFocus = false;
				// The volume is restored before pausing, so a lasting loss never leaves the master
				// volume lowered.
				if (ducked && MixSession.getInstance() != null)
					MixSession.handleTransientRestoreVolume();
				ducked = false;
				MixSession.handlePauseRequest();
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				// Only a mix that is playing is paused and marked, so a later gain never starts a
				// mix the user had paused.
				if (MixSession.isAnythingPlaying()) {
					MixSession.handlePauseRequest();
					pausedByTransientLoss = true;
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				// ducked stops repeated duck events from lowering the volume more than once.
				if (MixSession.getInstance() != null && !ducked) {
					MixSession.handleTransientLowerVolume();
					ducked = true;
				}
				break;
			case AudioManager.AUDIOFOCUS_GAIN:
				hasFocus = true;
				if (ducked && MixSession.getInstance() != null)
					MixSession.handleTransientRestoreVolume();
				ducked = false;
				// Resumes only what a short loss paused.
				if (pausedByTransientLoss)
					MixSession.handlePlayRequest();
				pausedByTransientLoss = false;
				break;
		}
	}
}
