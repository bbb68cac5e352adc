// Stand-in for the USB MIDI library com.noisepages.nettoyeur, which no registry serves: the receiver
// of the system messages (0xF0-0xFF) a SystemMessageDecoder takes out of a MIDI byte stream.
package com.noisepages.nettoyeur.midi.util;

public interface SystemMessageReceiver {
    /** A whole system message, status byte first (a system exclusive ends with 0xF7). */
    void onSystemMessage(byte[] message);

    /** Drops every system message. */
    class DummyReceiver implements SystemMessageReceiver {
        @Override
        public void onSystemMessage(byte[] message) {
        }
    }
}
