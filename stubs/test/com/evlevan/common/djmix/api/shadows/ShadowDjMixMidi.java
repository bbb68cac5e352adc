package com.evlevan.common.djmix.api.shadows;

import com.evlevan.common.djmix.api.DjMixListening;
import com.evlevan.common.djmix.api.DjMixMidi;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stands in for the native engine's MIDI bridge (DjMixMidi's natives, from libcross_native): it
 * takes the controllers the app names (those of its USB table) and keeps the messages a detected
 * controller sends; send() is the engine sending a message out, told to the msg_to_send
 * listeners. It maps no message to a control: the mappings are the native engine's.
 */
@Implements(DjMixMidi.class)
public class ShadowDjMixMidi extends ShadowDjMixListening {

    private static final Set<String> CONTROLLERS = new HashSet<String>(Arrays.asList(
            "evlevan U-MIX CONTROL", "evlevan U-MIX CONTROL 2", "evlevan U-MIX CONTROL PRO 2",
            "MIX2GO", "PIONEER DDJ-WeGO", "PIONEER DDJ-SB"));

    private String device;
    private final List<byte[]> received = new ArrayList<byte[]>();

    @Implementation
    protected boolean midiDeviceDetected(String deviceName) {
        if (!CONTROLLERS.contains(deviceName))
            return false;
        device = deviceName;
        return true;
    }

    /**
     * Both callers (MidiDeviceManager, LegacyMidiDeviceManager) pass the byte count, the bytes and
     * the offset of the message in them, in that order.
     */
    @Implementation
    protected synchronized boolean midiMessageReceived(int count, byte[] data, int offset) {
        if (device == null)
            return false;
        received.add(Arrays.copyOfRange(data, offset, offset + count));
        return true;
    }

    @Implementation
    protected void closeMidiDevice() {
        device = null;
    }

    /** The controller taken, or null. */
    public String device() {
        return device;
    }

    /** The messages the engine got from the controller, one array a message. */
    public synchronized List<byte[]> received() {
        return new ArrayList<byte[]>(received);
    }

    /** The engine sends a message out to the controller (e.g. to light a key). */
    public void send(byte[] message) {
        fire(DjMixListening.CBTarget.MIDI, "msg_to_send", message, message.length);
    }
}
