// Stands in for the device's media scanner as the platform reaches it: Robolectric's own shadow of
// MediaScannerConnection only records the paths and never calls back. With this shadow, which
// implements nothing, the platform's MediaScannerConnection.scanFile runs: on its background
// thread it asks the media provider (the stand-in MediaProvider, "scan_file") for each file's uri
// and calls the listener with it, as on a device.
package com.android.providers.media;

import android.media.MediaScannerConnection;

import org.robolectric.annotation.Implements;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScannerConnection {
}
