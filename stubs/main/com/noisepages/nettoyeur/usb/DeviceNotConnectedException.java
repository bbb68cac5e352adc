// Stand-in for the USB MIDI library com.noisepages.nettoyeur, which no registry serves: thrown when
// the USB device is not open.
package com.noisepages.nettoyeur.usb;

public class DeviceNotConnectedException extends Exception {
}
