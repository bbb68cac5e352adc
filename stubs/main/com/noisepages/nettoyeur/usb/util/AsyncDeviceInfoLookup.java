// Stand-in for the USB MIDI library com.noisepages.nettoyeur, which no registry serves: looks up
// the names of USB MIDI devices off the main thread, then calls onLookupComplete on it.
package com.noisepages.nettoyeur.usb.util;

import android.os.AsyncTask;

import com.noisepages.nettoyeur.usb.midi.UsbMidiDevice;

public abstract class AsyncDeviceInfoLookup extends AsyncTask<UsbMidiDevice, Void, Void> {

    @Override
    protected Void doInBackground(UsbMidiDevice... devices) {
        for (UsbMidiDevice device : devices) {
            device.lookUpDeviceInfo();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        onLookupComplete();
    }

    protected abstract void onLookupComplete();
}
