// Stand-in for the USB MIDI library com.noisepages.nettoyeur, which no registry serves: the receiver
// of raw MIDI bytes, from a device input or towards a device output.
package com.noisepages.nettoyeur.common;

public interface RawByteReceiver {
    /**
     * Called before the bytes of one USB transfer. Returning true takes the whole transfer in one
     * call; false takes one MIDI message a call, starting at index 0.
     */
    boolean beginBlock();

    void onBytesReceived(int nBytes, byte[] buffer);

    void endBlock();
}
