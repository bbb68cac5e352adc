// Stand-in for the platform's MIDI service (the system server's MidiService, published under
// Context.MIDI_SERVICE on every device since API 23), which Robolectric lacks. The app's
// MidiManager talks to it as to the real one: it lists the attached MIDI devices, tells the
// registered listeners when one is attached or detached, and opens a device for the app. A device
// is a USB controller with one input and one output port (see Device); the bytes on its ports go
// through ShadowMidiInputPort and ShadowMidiOutputPort, which stand in for the ports' sockets.
// The start and tests publish it themselves, then attach controllers:
//   MidiService.publish().attach("PIONEER DDJ-WeGO");
package host.midi;

import android.content.Context;
import android.media.midi.IMidiDeviceListener;
import android.media.midi.IMidiDeviceOpenCallback;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceStatus;
import android.media.midi.MidiReceiver;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.shadows.ShadowServiceManager;

public class MidiService extends IMidiManager.Stub {

    private static MidiService current;

    private final List<Device> devices = new ArrayList<>();
    private final List<IMidiDeviceListener> listeners = new ArrayList<>();
    private final Map<IBinder, Device> openDevices = new HashMap<>();
    private int nextId = 1;

    /** Publishes a new service, with no device attached, as the device's MIDI service. */
    public static synchronized MidiService publish() {
        current = new MidiService();
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class, current);
        return current;
    }

    /** The service last published. */
    public static synchronized MidiService get() {
        return current;
    }

    /** A USB controller giving this product name is plugged in. */
    public Device attach(String product) throws RemoteException {
        Bundle properties = new Bundle();
        properties.putString(MidiDeviceInfo.PROPERTY_NAME, product);
        properties.putString(MidiDeviceInfo.PROPERTY_PRODUCT, product);
        Device device = new Device(new MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, nextId++, 1, 1,
                new String[]{"in"}, new String[]{"out"}, properties, false, MidiDeviceInfo.PROTOCOL_UNKNOWN));
        devices.add(device);
        for (IMidiDeviceListener listener : new ArrayList<>(listeners)) {
            listener.onDeviceAdded(device.info);
        }
        return device;
    }

    /** The controller is unplugged. */
    public void detach(Device device) throws RemoteException {
        devices.remove(device);
        for (IMidiDeviceListener listener : new ArrayList<>(listeners)) {
            listener.onDeviceRemoved(device.info);
        }
    }

    @Override
    public MidiDeviceInfo[] getDevices() {
        MidiDeviceInfo[] infos = new MidiDeviceInfo[devices.size()];
        for (int i = 0; i < infos.length; i++) {
            infos[i] = devices.get(i).info;
        }
        return infos;
    }

    /** The controllers all carry MIDI 1.0 byte streams. */
    @Override
    public MidiDeviceInfo[] getDevicesForTransport(int transport) {
        return transport == android.media.midi.MidiManager.TRANSPORT_MIDI_BYTE_STREAM ? getDevices() : new MidiDeviceInfo[0];
    }

    @Override
    public void registerListener(IBinder clientToken, IMidiDeviceListener listener) {
        listeners.add(listener);
    }

    @Override
    public void unregisterListener(IBinder clientToken, IMidiDeviceListener listener) {
        listeners.remove(listener);
    }

    /** Opens an attached device; a detached one opens as null, as the platform answers. */
    @Override
    public void openDevice(IBinder clientToken, MidiDeviceInfo info, IMidiDeviceOpenCallback callback) throws RemoteException {
        for (Device device : devices) {
            if (device.info.equals(info)) {
                IBinder deviceToken = new Binder();
                openDevices.put(deviceToken, device);
                callback.onDeviceOpened(device, deviceToken);
                return;
            }
        }
        callback.onDeviceOpened(null, null);
    }

    @Override
    public void closeDevice(IBinder clientToken, IBinder deviceToken) {
        openDevices.remove(deviceToken);
    }

    /** Whether an app has the device open. */
    public boolean isOpened(Device device) {
        return openDevices.containsValue(device);
    }

    @Override
    public void openBluetoothDevice(IBinder clientToken, android.bluetooth.BluetoothDevice bluetoothDevice, IMidiDeviceOpenCallback callback) {
        // Bluetooth MIDI devices cannot be opened here, whereas the platform service connects and
        // opens them.
        throw new UnsupportedOperationException("No Bluetooth MIDI on this device");
    }

    @Override
    public MidiDeviceInfo registerDeviceServer(IMidiDeviceServer server, int numInputPorts, int numOutputPorts,
                                               String[] inputPortNames, String[] outputPortNames, Bundle properties,
                                               int type, int defaultProtocol) {
        // Apps cannot publish their own MIDI devices through this stub; the platform service
        // registers them and lists them with the others.
        throw new UnsupportedOperationException("Virtual MIDI devices are not served");
    }

    @Override
    public void unregisterDeviceServer(IMidiDeviceServer server) {
        throw new UnsupportedOperationException("Virtual MIDI devices are not served");
    }

    @Override
    public MidiDeviceInfo getServiceDeviceInfo(String packageName, String className) {
        return null;
    }

    @Override
    public MidiDeviceStatus getDeviceStatus(MidiDeviceInfo deviceInfo) {
        return null;
    }

    /**
     * Status changes are dropped, so listeners never get onDeviceStatusChanged, which the platform
     * service sends.
     */
    @Override
    public void setDeviceStatus(IMidiDeviceServer server, MidiDeviceStatus status) {
    }

    @Override
    public void updateTotalBytes(IMidiDeviceServer server, int inputBytes, int outputBytes) {
    }

    /**
     * An attached USB MIDI controller. What the app sends to its input port is kept in received();
     * play() is the controller sending a message, which goes to the receivers connected to its
     * open output ports.
     */
    public static final class Device extends IMidiDeviceServer.Stub {
        private MidiDeviceInfo info;
        private final List<byte[]> received = new ArrayList<>();
        final List<ShadowMidiOutputPort> outputPorts = new ArrayList<>();

        private Device(MidiDeviceInfo info) {
            this.info = info;
        }

        /** The messages the app sent to the device, one array a send. */
        public synchronized List<byte[]> received() {
            return new ArrayList<>(received);
        }

        synchronized void receive(byte[] message) {
            received.add(message);
        }

        /** The controller sends this message (a key pressed, a knob turned). */
        public void play(byte... message) throws IOException {
            for (ShadowMidiOutputPort port : new ArrayList<>(outputPorts)) {
                for (MidiReceiver receiver : port.receivers()) {
                    receiver.send(message, 0, message.length, System.nanoTime());
                }
            }
        }

        @Override
        public FileDescriptor openInputPort(IBinder token, int portNumber) {
            return new FileDescriptor();
        }

        @Override
        public FileDescriptor openOutputPort(IBinder token, int portNumber) {
            return new FileDescriptor();
        }

        @Override
        public void closePort(IBinder token) {
        }

        @Override
        public void closeDevice() {
        }

        @Override
        public int connectPorts(IBinder token, FileDescriptor fd, int outputPortNumber) {
            // The platform device server connects the output port to the given descriptor; this
            // stub refuses.
            throw new UnsupportedOperationException("Port connections are not served");
        }

        @Override
        public MidiDeviceInfo getDeviceInfo() {
            return info;
        }

        @Override
        public void setDeviceInfo(MidiDeviceInfo deviceInfo) {
            info = deviceInfo;
        }
    }
}
