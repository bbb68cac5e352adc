package com.evlevan.crossdj.host;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stands in for the device's listing of the APK's assets (AssetManager.list): as on a device, a
 * folder lists its own entries, files and sub-folders by name, and a file or a missing path lists
 * nothing. Robolectric's asset manager lists every file below the folder by its path
 * ("Basic/Kick.wav" for "samples") and refuses a file, which the app's copy of its sample banks
 * cannot follow. The rest is Robolectric's.
 */
@Implements(AssetManager.class)
public class ShadowAssetListing extends ShadowArscAssetManager14 {

    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] paths;
        try {
            paths = ShadowArscAssetManager14.nativeList(ptr, path);
        } catch (FileNotFoundException e) {
            return new String[0];
        }
        if (paths == null)
            return null;
        Set<String> names = new LinkedHashSet<String>();
        for (String name : paths) {
            int slash = name.indexOf('/');
            names.add(slash < 0 ? name : name.substring(0, slash));
        }
        return names.toArray(new String[0]);
    }
}
