package com.evlevan.common.djmix.api.shadows;

import com.evlevan.common.djmix.api.DjMixJuce;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native JUCE layer (DjMixJuce's natives, from libjuce_native): the application
 * name is the app's label; a message box is shown as a toast; warnings show nothing.
 */
@Implements(DjMixJuce.class)
public class ShadowDjMixJuce extends ShadowDjMixListening {
    @Implementation
    protected String getApplicationName() {
        return RuntimeEnvironment.getApplication().getApplicationInfo()
                .loadLabel(RuntimeEnvironment.getApplication().getPackageManager()).toString();
    }

    @Implementation
    protected void showMessage(String title, String message) {
        message(title, message);
    }

    /** JUCE's message box, which the engine also shows by itself (e.g. at the end of an upload). */
    static void message(final String title, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(RuntimeEnvironment.getApplication(), title + ": " + message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
