// Stand-in for the USB MIDI library com.noisepages.nettoyeur, which no registry serves: told of
// the answer to a USB permission request and of detached devices.
package com.noisepages.nettoyeur.usb;

import android.hardware.usb.UsbDevice;

public interface UsbBroadcastHandler {
    void onPermissionGranted(UsbDevice device);

    void onPermissionDenied(UsbDevice device);

    void onDeviceDetached(UsbDevice device);
}
