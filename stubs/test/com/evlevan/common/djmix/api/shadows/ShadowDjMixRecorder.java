package com.evlevan.common.djmix.api.shadows;

import com.evlevan.common.djmix.api.DjMixListening;
import com.evlevan.common.djmix.api.DjMixRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;

/**
 * Stands in for the native recorder (DjMixRecorder's natives, from libcross_native): the Ogg file
 * it opens is created empty, and a change of recorder state is told to the RECORDER listeners as
 * state 1 (on) or 0 (off). No audio is recorded.
 */
@Implements(DjMixRecorder.class)
public class ShadowDjMixRecorder extends ShadowDjMixListening {
    private DjMixRecorder.RecorderState state = DjMixRecorder.RecorderState.OFF;

    @Implementation
    protected boolean openOggOutputFile(String filePath, int quality) {
        try {
            File file = new File(filePath);
            return file.isFile() || file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected void setNativeRecorderState(DjMixRecorder.RecorderState newState) {
        if (newState == state)
            return;
        state = newState;
        fire(DjMixListening.CBTarget.RECORDER, "state", newState == DjMixRecorder.RecorderState.ON ? 1 : 0);
    }
}
