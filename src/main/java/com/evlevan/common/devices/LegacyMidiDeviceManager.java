/*
 * Connects one USB MIDI controller through the nettoyeur USB library and links it to the DJ mix
 * session. The constructor installs a USB broadcast handler. chooseMidiDevice picks the first
 * listed device after an async info lookup and requests permission. The permission callback then
 * opens the device, routes its first input through midiReceiver into the session, and keeps the
 * first output's raw receiver in midiOut for midiMessageForOutput. midiDevice and midiOut are the
 * state the callbacks share; closeMidiDevice and exit release it.
 */
package com.evlevan.common.devices;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.djmix.api.DjMixMidi;
import com.evlevan.mvlib.R;
import com.noisepages.nettoyeur.common.RawByteReceiver;
import com.noisepages.nettoyeur.midi.util.SystemMessageDecoder;
import com.noisepages.nettoyeur.midi.util.SystemMessageReceiver;
import com.noisepages.nettoyeur.usb.ConnectionFailedException;
import com.noisepages.nettoyeur.usb.DeviceNotConnectedException;
import com.noisepages.nettoyeur.usb.InterfaceNotAvailableException;
import com.noisepages.nettoyeur.usb.UsbBroadcastHandler;
import com.noisepages.nettoyeur.usb.midi.UsbMidiDevice;
import com.noisepages.nettoyeur.usb.util.AsyncDeviceInfoLookup;

import java.util.List;

public class LegacyMidiDeviceManager {
    private Context context;

    /**
     * Raw byte sink of the open device's first output. It is set in the same step that registers
     * the session listener, and cleared only after that listener is unregistered.
     */
    private RawByteReceiver midiOut = null;
    /**
     * Receives raw byte blocks from the device input. System messages go to a decoder whose
     * receiver does nothing; every other block is forwarded whole to the session.
     */
    private final RawByteReceiver midiReceiver = new RawByteReceiver() {
        // Keeps its state across blocks, so every byte of a system message must pass through it
        // even though the result is discarded.
        private SystemMessageDecoder sysexDecoder = new SystemMessageDecoder(new SystemMessageReceiver.DummyReceiver());

        @Override
        public boolean beginBlock() {
            return false;
        }

        @Override
        public void onBytesReceived(int nBytes, byte[] bytes) {
            // If the decoder takes the first byte as part of a system message, the remaining bytes
            // are fed in too, so its position stays in step with the stream.
            if (sysexDecoder.decodeByte(bytes[0])) {
                // System messages are not supported.
                // Make sure we continue processing their bytes, but just ignore them.
                for (int i = 1; i < nBytes; ++i) {
                    sysexDecoder.decodeByte(bytes[i]);
                }
            } else {
                // Offset 0 because each block is read from the start of the array.
                DjMixSession.instance.midi().midiMessageReceived(nBytes, bytes, 0);
            }
        }

        @Override
        public void endBlock() {
            // Do nothing.
        }
    };
    /**
     * The single selected or open device, or null when there is none. The broadcast callbacks act
     * only on a device that matches it, so events for other USB devices are ignored.
     */
    private UsbMidiDevice midiDevice = null;

    public LegacyMidiDeviceManager(Context _context) {
        context = _context;

        UsbMidiDevice.installBroadcastHandler(context, new UsbBroadcastHandler() {
            @Override
            public void onPermissionGranted(UsbDevice device) {
                boolean success = false;
                // Only the device chosen in chooseMidiDevice is opened; a grant for any other
                // device is ignored.
                if (midiDevice != null && midiDevice.matches(device)) {
                    try {
                        midiDevice.open(context);
                    } catch (ConnectionFailedException e) {
                        Log.i("Cross MidiManager", "Connection failed.");
                        // Nothing else was set up yet, so clearing the selection is enough for a
                        // later chooseMidiDevice to start over.
                        midiDevice = null;
                        return;
                    }
                    // Only the first input of the first interface is used. With no interface or no
                    // input, nothing is wired and success stays false.
                    if (midiDevice.getInterfaces().size() > 0 && midiDevice.getInterfaces().get(0).getInputs().size() > 0) {
                        UsbMidiDevice.UsbMidiInput midiInput = midiDevice.getInterfaces().get(0).getInputs().get(0);
                        midiInput.setRawReceiver(midiReceiver);
                        try {
                            // A start failure is only logged; the code still goes on to look for
                            // an output.
                            midiInput.start();
                        } catch (DeviceNotConnectedException e) {
                            Log.i("Cross MidiManager", "MIDI device has been disconnected.");
                        } catch (InterfaceNotAvailableException e) {
                            Log.i("Cross MidiManager", "MIDI interface is unavailable.");
                        }

                        if (midiDevice.getInterfaces().size() > 0 && midiDevice.getInterfaces().get(0).getOutputs().size() > 0) {
                            UsbMidiDevice.UsbMidiOutput midiOutput = midiDevice.getInterfaces().get(0).getOutputs().get(0);
                            try {
                                // midiOut and the session listener are set together, and success
                                // is set only after both have succeeded.
                                midiOut = midiOutput.getMidiOutRawReceiver();

                                // The name passed here matches the public method
                                // midiMessageForOutput on this class, which forwards to midiOut.
                                DjMixSession.instance.midi().registerListener(DjMixMidi.ListenableParam.MSG_TO_SEND,"midiMessageForOutput", LegacyMidiDeviceManager.this);

                                success = true;
                            } catch (DeviceNotConnectedException e) {
                                Log.i("Cross MidiManager", "MIDI device has been disconnected");
                            } catch (InterfaceNotAvailableException e) {
                                Log.i("Cross MidiManager", "MIDI interface is unavailable");
                            }
                        }
                    }
                    // The identification message is shown only when an output receiver was
                    // obtained.
                    if(success) {
                        manageDevice(device);
                    }
                }
            }

            @Override
            public void onPermissionDenied(UsbDevice device) {
                if (midiDevice != null && midiDevice.matches(device)) {
                    Log.i("Cross MidiManager", "Permission denied for device " + midiDevice.getCurrentDeviceInfo() + ".");
                    midiDevice = null;
                }
            }

            @Override
            public void onDeviceDetached(UsbDevice device) {
                Log.i("Cross MidiManager", "USB MIDI device detached.");
                // A detach is logged for any USB device, but only the selected one is closed.
                if (midiDevice != null && midiDevice.matches(device)) {
                    closeMidiDevice();
                }
            }
        });


    }

    /**
     * Closes any open device first, then removes the broadcast handler so no more USB events reach
     * this instance.
     */
    public void exit() {
        closeMidiDevice();
        UsbMidiDevice.uninstallBroadcastHandler(context);
    }

    private void closeMidiDevice() {
        // Does nothing when no device is selected. Unregistering from the session comes before
        // midiOut is cleared, so output calls stop first.
        if (midiDevice != null) {
            DjMixSession.instance.midi().unRegisterListener(this);
            midiDevice.close();
            midiDevice = null;
            midiOut = null;
            Log.i("Cross MidiManager", "USB MIDI connection closed.");
        }
    }

    /**
     * Needs a current activity with a fragment manager; if either is missing, the call returns
     * without doing anything.
     */
    public void chooseMidiDevice() {
        Activity activity = DjMixSession.instance.juce().getCurrentActivity();
        FragmentManager fragmentManager = null;
        if(activity != null){
            fragmentManager = activity.getFragmentManager();
        }

        if (fragmentManager != null) {
            // Kept final so the lookup callback reads the same list that was passed in as an
            // array.
            final List<UsbMidiDevice> devices = UsbMidiDevice.getMidiDevices(context);
            new AsyncDeviceInfoLookup() {
                @Override
                protected void onLookupComplete() {
                    // Always takes the first device. The previous one is closed first, so its
                    // listener and output are released before midiDevice is replaced. Opening
                    // happens later, in onPermissionGranted.
                    if (devices.size() > 0) {
                        closeMidiDevice();
                        midiDevice = devices.get(0);
                        Log.i("Cross MidiManager", "Selected device: " + midiDevice.getCurrentDeviceInfo());
                        midiDevice.requestPermission(context);
                    } else {
                        DjMixSession.instance.juce().showMessage(context.getString(R.string.usb_connection_failure), context.getString(R.string.no_device_detected));
                    }
                }
            }.execute(devices.toArray(new UsbMidiDevice[devices.size()]));
        }
    }

    public void midiMessageForOutput(byte[] midiData, int dataSize) {
        midiOut.onBytesReceived(dataSize,midiData);
    }

    /**
     * Maps the vendor and product ID pair to a controller name through nested switches. For
     * example, vendor 0x8087 with product 0x0001 hits the inner default, so tempName stays null
     * and the unknown-device message is shown without asking the session.
     */
    private void manageDevice(UsbDevice device){
        String tempName = null;
        switch (device.getVendorId()){
            case 0x4446: {          //evlevan
                switch (device.getProductId()){
                    case 0x0000:
                        tempName = new String("evlevan U-MIX CONTROL 2");
                        break;
                    case 12800:
                        tempName = new String("evlevan U-MIX CONTROL PRO 2");
                        break;
                    case 0x0001: {
                        tempName = new String("evlevan U-MIX CONTROL PRO 2");
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 0x200C: {          //evlevan
                switch (device.getProductId()){
                    case 0x000D: {
                        tempName = new String("evlevan U-MIX CONTROL");
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 0x8087: {
                switch (device.getProductId()){
                    case 0x8000: {
                        tempName = new String("evlevan U-MIX CONTROL PRO 2");
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 0x23C7: {//mix2go
                switch (device.getProductId()){
                    case 0x6500: {
                        tempName = new String("MIX2GO");
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 0x08E4: {         //Pioneer
                switch (device.getProductId()){
                    case 0x0185: {
                        tempName = new String("PIONEER DDJ-WeGO");
                        break;
                    }
                    case 0x0190://SB
                            {
                        tempName = new String("PIONEER DDJ-SB");
                        break;
                    }
                    case 0x01a0: {
                        tempName = new String("PIONEER DDJ-WeGO");
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
        // An unmatched ID pair and a name the session rejects both lead to the unknown-device
        // message, formatted with an empty name.
        if ( tempName !=null && DjMixSession.instance.midi().midiDeviceDetected(tempName)) {
            String deviceDetected = context.getResources().getString(R.string.connection_to_device_succeed, tempName);
            DjMixSession.instance.juce().showMessage(context.getString(R.string.usb_device), deviceDetected);
        } else {
            String unknownDeviceConnected = context.getResources().getString(R.string.the_connected_device_is_unknown, "");
            DjMixSession.instance.juce().showMessage(context.getString(R.string.usb_connection_failure), unknownDeviceConnected);
        }
    }
}
