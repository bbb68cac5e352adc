// Stand-in for the USB MIDI library com.noisepages.nettoyeur, which no registry serves: thrown when
// the USB interface could not be claimed.
package com.noisepages.nettoyeur.usb;

public class InterfaceNotAvailableException extends Exception {
}
