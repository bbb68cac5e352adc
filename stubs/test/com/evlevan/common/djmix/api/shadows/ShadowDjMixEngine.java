package com.evlevan.common.djmix.api.shadows;

import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.djmix.api.DjMixEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native engine's entry (DjMixEngine's natives, from libcross_native): it starts
 * at once and has no audio output; the remote-media configuration of the initializer goes to the
 * remote-media stand-in; the other engine calls do nothing.
 */
@Implements(DjMixEngine.class)
public class ShadowDjMixEngine extends ShadowDjMixListening {
    @Implementation
    protected boolean initialize(int audioBufferSizeinFrames, int sampleRate, String settingDirPath,
                                 String cacheDirPath, String shaderDirPath, String temporaryFilesPath,
                                 boolean overwriteExistingFiles, boolean isRecording, Object obj) {
        if (obj instanceof DjMixSession.DjMixInitializer)
            ShadowDjMixRemoteMedia.configure(((DjMixSession.DjMixInitializer) obj).getRemoteMediaConfiguration());
        return true;
    }

    @Implementation
    protected boolean shutdown() {
        return true;
    }
}
