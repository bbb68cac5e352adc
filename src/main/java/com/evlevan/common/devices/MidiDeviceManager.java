/*
 * Tracks MIDI devices through the Android MIDI API and opens the first one the session accepts.
 * The constructor registers this callback on the main looper and replays devices that are already
 * attached through onDeviceAdded. Accepted devices are opened asynchronously. Port 0 of the device
 * input carries session output from midiMessageForOutput, and port 0 of the device output feeds
 * incoming bytes to the session. currentDeviceInfo, currentDevice and the two ports are the shared
 * connection state that close releases.
 */
package com.evlevan.common.devices;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceStatus;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.djmix.api.DjMixMidi;
import com.evlevan.mvlib.R;

import java.io.IOException;

@TargetApi(Build.VERSION_CODES.M)
public class MidiDeviceManager extends MidiManager.DeviceCallback {
	private MidiManager midiManager = null;
	private MidiInputPort inputPort = null;
	private MidiOutputPort outputPort = null;
	private MidiDeviceInfo currentDeviceInfo = null;
	private MidiDevice currentDevice = null;
	/**
	 * Static, so every instance shares it. It is set when an accepted name starts with the prefix
	 * checked in onDeviceAdded, and cleared when the open device is removed.
	 */
	public static boolean geminiMix2Go = false;

	private Context context;

	public MidiDeviceManager(Context _context) {
		context = _context;

		if(midiManager == null) {
			midiManager = (MidiManager)context.getSystemService(Context.MIDI_SERVICE);
		}
		if(midiManager != null) {

			Handler mainHandler = new Handler(Looper.getMainLooper());
			// Device callbacks and the open listener both run on the main looper, so they do not
			// run at the same time as each other.
			midiManager.registerDeviceCallback(this, mainHandler); //we receive callbacks for attached etc devices from the OS on this thread

			for (MidiDeviceInfo devInfo: midiManager.getDevices()) { //check what's already connected
				onDeviceAdded(devInfo);
			}
		}
	}

	public void exit() {
		//shut down midi so that we dont leak the receiver.
		close(null);
		if(midiManager != null)
		{
			midiManager.unregisterDeviceCallback(this);
		}
	}

	private void open(final MidiDeviceInfo info) {
		// Only one device at a time. currentDeviceInfo is claimed before the asynchronous open, so
		// a second accepted device arriving meanwhile is rejected.
		if (currentDeviceInfo != null) {
			Log.e("Midi Device", "MIDI device already open");
			return;
		}
		currentDeviceInfo = info;

		MidiManager.OnDeviceOpenedListener openedListener = new MidiManager.OnDeviceOpenedListener() {
			@Override
			public void onDeviceOpened(MidiDevice dev) {
				currentDevice = dev;
				if (dev == null) {
					Log.e("Midi Device", "could not open device " + info);
				} else {
					if (outputPort != null || inputPort != null) {
						Log.e("Midi Device", "MIDI port already open");
					} else {
						// Android names ports from the device's side: the input port takes what
						// this app sends, and the output port delivers what the device sends.
						final int PORT_NUMBER = 0;
						inputPort = dev.openInputPort(PORT_NUMBER);
						DjMixSession.instance.midi().registerListener(DjMixMidi.ListenableParam.MSG_TO_SEND, "midiMessageForOutput", MidiDeviceManager.this);
						outputPort = dev.openOutputPort(PORT_NUMBER);
						MidiReceiver midiReceiver = new MidiReceiver() {
							@Override
							public void onSend(byte[] data, int offset, int count, long timestamp) throws IOException {
								DjMixSession.instance.midi().midiMessageReceived(count, data, offset);
							}
						};
						// Each incoming chunk is passed on with its own offset and count.
						outputPort.connect(midiReceiver);
					}
				}
			}
		};

		Handler mainHandler = new Handler(Looper.getMainLooper());
		midiManager.openDevice(info, openedListener, mainHandler);
	}

	private void close(MidiDeviceInfo info) {
		// Unregistering first stops session output calls before the ports close. An IOException
		// from any close still leaves every field reset below.
		DjMixSession.instance.midi().unRegisterListener(this);
		currentDeviceInfo = null;
		try {
			if (currentDevice != null) {
				currentDevice.close();
			}
			if (outputPort != null) {
				outputPort.close();
			}
			if (inputPort != null) {
				inputPort.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		outputPort = null;
		inputPort = null;
		currentDevice = null;
	}

	public void midiMessageForOutput(byte[] midiData, int dataSize) {
		// Messages are dropped while no input port is open.
		if (inputPort != null) {
			try {
				inputPort.send(midiData, 0, dataSize);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onDeviceAdded(MidiDeviceInfo info) {
		String tempName = info.getProperties().getString(MidiDeviceInfo.PROPERTY_PRODUCT);

		if (tempName != null) {
			// Names that start with this prefix are cut to the prefix, so variants map to one
			// session entry.
			if(tempName.startsWith("PIONEER DDJ-WeGO")) {
				tempName = "PIONEER DDJ-WeGO";
			}
			boolean deviceValid = DjMixSession.instance.midi().midiDeviceDetected(tempName);
			if (deviceValid) {
				if(tempName.startsWith("MIX2GO")) {
					geminiMix2Go = true;
				}
				open(info);
				tempName = context.getResources().getString(R.string.connection_to_device_succeed, tempName);
				DjMixSession.instance.juce().showMessage(context.getString(R.string.usb_device), tempName);
				return;
			}
		}
		// Reached when the product name is missing or the session rejects it; the name may be null
		// here.
		tempName = context.getResources().getString(R.string.the_connected_device_is_unknown, tempName);
		DjMixSession.instance.juce().showMessage(context.getString(R.string.usb_connection_failure), tempName);
	}

	@Override
	public void onDeviceRemoved(MidiDeviceInfo info) {
		// Removal of any other device is ignored.
		if (info.equals(currentDeviceInfo)) {
			geminiMix2Go = false;
			close(info);
			String deviceName = info.getProperties().getString(MidiDeviceInfo.PROPERTY_PRODUCT);
			String deviceDisconnection = context.getResources().getString(R.string.device_disconnection,deviceName);
			DjMixSession.instance.juce().showMessage(context.getString(R.string.usb_device), deviceDisconnection);
		}
	}

	@Override
	public void onDeviceStatusChanged(MidiDeviceStatus status) {
	}
}
