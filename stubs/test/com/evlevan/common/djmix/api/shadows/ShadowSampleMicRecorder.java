package com.evlevan.common.djmix.api.shadows;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.IOException;

/**
 * Stands in for the device's microphone recorder (android.media.MediaRecorder, with which
 * DjMixSamplesManager records a sample onto a pad): as the platform's, prepare opens (creates) the
 * output file; the microphone hears nothing, so the file stays empty. The rest is Robolectric's.
 */
@Implements(MediaRecorder.class)
public class ShadowSampleMicRecorder extends ShadowMediaRecorder {

    @Override
    @Implementation
    protected void prepare() {
        super.prepare();
        if (getOutputPath() != null) {
            try {
                new File(getOutputPath()).createNewFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
