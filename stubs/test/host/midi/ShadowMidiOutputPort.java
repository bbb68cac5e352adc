// Stand-in for the socket behind a MidiOutputPort (the port the app reads a MIDI device from),
// which needs the platform's MIDI service: the receivers the app connects get what the
// MidiService.Device it opened plays.
package host.midi;

import android.media.midi.IMidiDeviceServer;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.IBinder;

import java.io.FileDescriptor;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MidiOutputPort.class)
public class ShadowMidiOutputPort {
    private MidiService.Device device;
    private final List<MidiReceiver> receivers = new CopyOnWriteArrayList<>();

    @Implementation
    protected void __constructor__(IMidiDeviceServer server, IBinder token, FileDescriptor fd, int portNumber) {
        device = (MidiService.Device) server;
        // Receivers get messages on the thread calling play(), not on a reader thread as with the
        // real port.
        device.outputPorts.add(this);
    }

    @Implementation
    protected void onConnect(MidiReceiver receiver) {
        receivers.add(receiver);
    }

    @Implementation
    protected void onDisconnect(MidiReceiver receiver) {
        receivers.remove(receiver);
    }

    @Implementation
    protected void close() {
        if (device != null) {
            device.outputPorts.remove(this);
            device = null;
        }
        receivers.clear();
    }

    List<MidiReceiver> receivers() {
        return receivers;
    }
}
