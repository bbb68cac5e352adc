// Stand-in for the USB MIDI library com.noisepages.nettoyeur, which no registry serves: it
// picks the system messages (0xF0-0xFF) out of a MIDI byte stream, one byte at a time, and hands
// each whole message to its receiver.
package com.noisepages.nettoyeur.midi.util;

import java.io.ByteArrayOutputStream;

public class SystemMessageDecoder {
    private final SystemMessageReceiver receiver;
    private final ByteArrayOutputStream message = new ByteArrayOutputStream();
    // Data bytes still awaited by the current system common message; -1 while in a system
    // exclusive (which runs to 0xF7); 0 when no system message is open.
    private int dataLeft = 0;

    public SystemMessageDecoder(SystemMessageReceiver receiver) {
        this.receiver = receiver;
    }

    /** Returns true when the byte belongs to a system message, false when it is for others. */
    public boolean decodeByte(byte b) {
        int value = b & 0xFF;
        if (value >= 0xF8) {
            // Real-time messages are one byte and may come inside any other message.
            receiver.onSystemMessage(new byte[]{b});
            return true;
        }
        if (value >= 0x80) {
            if (dataLeft == -1 && value == 0xF7) {
                message.write(b);
                flush();
                return true;
            }
            // Any other status byte ends an open system message.
            message.reset();
            dataLeft = 0;
            if (value < 0xF0) {
                return false;
            }
            message.write(b);
            if (value == 0xF0) {
                dataLeft = -1;
            } else if (value == 0xF2) {
                dataLeft = 2;
            } else if (value == 0xF1 || value == 0xF3) {
                dataLeft = 1;
            } else {
                flush();
            }
            return true;
        }
        if (dataLeft == 0) {
            return false;
        }
        message.write(b);
        if (dataLeft > 0 && --dataLeft == 0) {
            flush();
        }
        return true;
    }

    private void flush() {
        receiver.onSystemMessage(message.toByteArray());
        message.reset();
        dataLeft = 0;
    }
}
