/*
 * Chooses the audio output when output devices appear or disappear and adapts the shared mixing
 * session to it, applying sample rate, buffer size and then output channel count, in that order.
 * The constructor first applies native settings with no device, registers the device callback,
 * then feeds the current outputs through onAudioDevicesAdded as if they had just been plugged in.
 * The channel count is a static field pushed to a static listener set, so every instance shares
 * it; exit unregisters the callback.
 */
package com.evlevan.common.devices;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.djmix.MixSession;

import java.util.HashSet;
import java.util.Set;

@TargetApi(Build.VERSION_CODES.M)
public class AudioDeviceManager {
	/**
	 * Either 2 or 4; only setChannelNumber writes it.
	 */
	public static int currentChannelsNum = 2;
	private AudioManager audioManager = null;
	private AudioDeviceInfo currentDeviceInfo = null;
	private AudioDeviceInfo connectedUSBDeviceInfo = null;
	private int deviceSampleRate, deviceBufferSize;
	private Context context;

	public interface Listener {

		public void numAudioOutputsHasChanged(int numAudioOutputs);
	}

	private static Set<Listener> listeners = new HashSet<>();

	/**
	 * Reports the current channel count at once, so a new listener need not wait for a change; the
	 * set ignores a repeated add.
	 */
	public static void registerListener(Listener listener) {
		listeners.add(listener);
		listener.numAudioOutputsHasChanged(currentChannelsNum);
	}

	public static void unRegisterListener(Listener listener) {
		listeners.remove(listener);
	}

	public AudioDeviceManager(Context context, int _deviceSampleRate, int _deviceBufferSize) {
		deviceSampleRate = _deviceSampleRate;
		deviceBufferSize = _deviceBufferSize;
		setCurrentDeviceInfo(null);
		this.context = context;

		if (audioManager == null) {
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		}
		audioManager.registerAudioDeviceCallback(audioDeviceCallback, null);
		AudioDeviceInfo[] deviceArray = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
		audioDeviceCallback.onAudioDevicesAdded(deviceArray);
	}

	public void exit() {
		audioManager.unregisterAudioDeviceCallback(audioDeviceCallback);
	}

	private void logDevice(AudioDeviceInfo[] deviceArray) {
		for (AudioDeviceInfo devInfo : deviceArray) {
			Log.i("Audio Device", devInfo.getProductName() + " type : " + devInfo.getType());
			Toast.makeText(context, devInfo.getProductName() + " type : " + devInfo.getType(), Toast.LENGTH_SHORT).show();
			for (int channelCount : devInfo.getChannelCounts()) {
				Log.i("Audio Device", "     Channels : " + channelCount);
				Toast.makeText(context, "     Channels : " + channelCount, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * True when any reported channel count is 4 or more; a null device or an empty count list
	 * gives false.
	 */
	private boolean areThere4Channels(AudioDeviceInfo deviceInfo) {
		boolean result = false;
		if (deviceInfo == null) return result;
		for (int ch : deviceInfo.getChannelCounts())
			if (ch >= 4) result = true;
		return result;
	}

	/**
	 * Applies the chosen rate only when it differs from the session's rate, returning whether it
	 * did. For example, with the session at 48000, a device listing only 44100 switches to 44100
	 * and returns true, while a device listing 48000, or listing no rates, keeps 48000.
	 */
	private boolean setSamplingRate() {
		int srToUse;
		if (currentDeviceInfo != null) {
			int[] availableSr = currentDeviceInfo.getSampleRates();
			boolean currentSRMatches = availableSr.length <= 0; // if all sr are supported, then yes :)
			for (int sr : availableSr) {
				if (sr == DjMixSession.sampleRate) {
					currentSRMatches = true;
					break;
				}
			}
			if (!currentSRMatches)
				srToUse = availableSr[0];
			else
				srToUse = DjMixSession.sampleRate;
		} else {
			srToUse = deviceSampleRate; // reset to native sampling rate
		}

		if (srToUse != DjMixSession.sampleRate) {
			DjMixSession.instance.setSampleRate(srToUse);
			return true;
		}
		return false;
	}

	/**
	 * The current device counts as USB when its product name equals the remembered USB device's;
	 * it then gets 1024, others the native size. Returns true only when the session value changed.
	 */
	private boolean setBufferSize() {
		boolean currentDeviceIsUsb = currentDeviceInfo != null && connectedUSBDeviceInfo != null
				&& currentDeviceInfo.getProductName().equals(connectedUSBDeviceInfo.getProductName());
		int bsToUse;
		if (currentDeviceIsUsb)
			bsToUse = 1024;
		else
			bsToUse = deviceBufferSize;

		if (bsToUse != DjMixSession.bufferSize) {
			DjMixSession.instance.setBufferSize(bsToUse);
			return true;
		}
		return false;
	}

	/**
	 * Uses two outputs unless the device offers four or more channels. A change is applied, sent
	 * to every listener and returns true; with no change but forceRestartAudio, the same count is
	 * applied again and false is returned.
	 */
	private boolean setChannelNumber(boolean forceRestartAudio) {
		int channelNum = areThere4Channels(currentDeviceInfo) ? 4 : 2;
		if (channelNum != currentChannelsNum) {
			currentChannelsNum = channelNum;

			DjMixSession.instance.engine().setOutputsNumber(currentChannelsNum);
			for (Listener listener : listeners)
				listener.numAudioOutputsHasChanged(currentChannelsNum);
			return true;
		} else if (forceRestartAudio) {
			DjMixSession.instance.engine().setOutputsNumber(currentChannelsNum);
		}
		return false;
	}

	private void setCurrentDeviceInfo(AudioDeviceInfo deviceInfo) {
		currentDeviceInfo = deviceInfo;

		boolean srHasChanged = setSamplingRate();

		boolean bsHasChanged = setBufferSize();

		// outputs are reset when sample rate or buffer size changed
		setChannelNumber(srHasChanged || bsHasChanged);
	}

	private AudioDeviceCallback audioDeviceCallback = new AudioDeviceCallback() {
		@Override
		public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
			// Device events are ignored in NORMAL mode.
			if (MixSession.getCurrentMode() == MixSession.Mode.NORMAL) return;
			AudioDeviceInfo chosen = null;
			for (AudioDeviceInfo info : addedDevices) {
				if (info == null || !info.isSink()) continue;
				int type = info.getType();
				boolean addedDeviceIsUSB = type == AudioDeviceInfo.TYPE_USB_DEVICE || type == AudioDeviceInfo.TYPE_USB_ACCESSORY;
				// A USB sink is remembered even when it is not chosen, for setBufferSize and as
				// the fallback after a removal.
				if (addedDeviceIsUSB) connectedUSBDeviceInfo = info;
				boolean addedDeviceIsHeadset = type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES;
				AudioDeviceInfo current = chosen != null ? chosen : currentDeviceInfo;
				boolean currentIsHeadset = current != null && (current.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET || current.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES);
				// A wired headset always takes over; any other sink is used only while the current
				// output is not a headset. The whole list is scanned: the first sink is kept unless a
				// later one is a headset or a USB device.
				if (addedDeviceIsHeadset || (!currentIsHeadset && (chosen == null || addedDeviceIsUSB))) {
					chosen = info;
				}
			}
			// If every entry is null or not a sink, the current device stays. For example,
			// [speaker, USB] with no headset current picks the USB device.
			if (chosen != null) setCurrentDeviceInfo(chosen);
		}

		@Override
		public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
			// Does nothing in NORMAL mode or when no device is current.
			if (MixSession.getCurrentMode() == MixSession.Mode.NORMAL
					|| currentDeviceInfo == null) return;

			for (AudioDeviceInfo info : removedDevices) {
				// The USB record is cleared before the current device is compared, so removing the
				// current USB device falls back to null and native settings, while removing
				// another current device switches to the remembered USB device if one exists.
				// Devices match by product name, and the loop stops at the first match with the
				// current device.
				if (connectedUSBDeviceInfo != null && connectedUSBDeviceInfo.getProductName().equals(info.getProductName())) {
					connectedUSBDeviceInfo = null;
				}
				if (currentDeviceInfo.getProductName().equals(info.getProductName())) {
					setCurrentDeviceInfo(connectedUSBDeviceInfo);
					return;
				}
			}
		}
	};

}
