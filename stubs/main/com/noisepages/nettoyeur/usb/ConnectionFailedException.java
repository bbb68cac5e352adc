// Stand-in for the USB MIDI library com.noisepages.nettoyeur, which no registry serves: thrown when
// opening the USB device failed.
package com.noisepages.nettoyeur.usb;

public class ConnectionFailedException extends Exception {
}
