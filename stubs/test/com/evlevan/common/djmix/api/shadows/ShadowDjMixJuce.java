package com.evlevan.common.djmix.api.shadows;

import com.evlevan.common.djmix.api.DjMixJuce;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native JUCE layer (DjMixJuce's natives, from libjuce_native): the application
 * name is the app's label; messages and warnings show nothing.
 */
@Implements(DjMixJuce.class)
public class ShadowDjMixJuce extends ShadowDjMixListening {
    @Implementation
    protected String getApplicationName() {
        return RuntimeEnvironment.getApplication().getApplicationInfo()
                .loadLabel(RuntimeEnvironment.getApplication().getPackageManager()).toString();
    }
}
