// Stand-in for the socket behind a MidiInputPort (the port the app writes to a MIDI device
// through), which needs the platform's MIDI service: what the app sends reaches the
// MidiService.Device it opened, in one array a send.
package host.midi;

import android.media.midi.IMidiDeviceServer;
import android.media.midi.MidiInputPort;
import android.os.IBinder;

import java.io.FileDescriptor;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MidiInputPort.class)
public class ShadowMidiInputPort {
    private MidiService.Device device;

    @Implementation
    protected void __constructor__(IMidiDeviceServer server, IBinder token, FileDescriptor fd, int portNumber) {
        device = (MidiService.Device) server;
    }

    @Implementation
    protected void onSend(byte[] msg, int offset, int count, long timestamp) {
        // The timestamp is dropped, unlike the real port, which sends it with the bytes.
        if (device != null) {
            device.receive(Arrays.copyOfRange(msg, offset, offset + count));
        }
    }

    @Implementation
    protected void close() {
        device = null;
    }
}
