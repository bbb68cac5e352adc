// Stand-in for Android's media scanner behind MediaScannerConnection.scanFile (Robolectric's own
// shadow only records the paths and never answers): each path is read into the running media
// provider stand-in (MediaProvider.scanFile), and the callback gets the file's content URI, or
// null when it is not an audio file the provider lists.
package com.android.providers.media;

import android.content.ContentProviderClient;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScannerConnection {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        ContentProviderClient client = context.getContentResolver().acquireContentProviderClient("media");
        MediaProvider provider = client == null ? null : (MediaProvider) client.getLocalContentProvider();
        for (String path : paths) {
            Uri uri = provider == null ? null : provider.scanFile(new File(path));
            if (callback != null) {
                // Answered at once on the caller's thread; Android answers later, on another
                // thread.
                callback.onScanCompleted(path, uri);
            }
        }
        if (client != null) {
            client.close();
        }
    }
}
