package com.evlevan.crossdj.services;

import android.appwidget.AppWidgetProvider;
import android.preference.PreferenceManager;

import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.common.service.MixEngineService;

/**
 * The app's mix engine service: the deck modes it allows, the setup of the mix session and the
 * queue's repeat mode. The app has no home-screen widget.
 */
public class MusicService extends MixEngineService {

    private static final String SAMPLES_DIR = "Samples";
    private static final String RECORD_DIR = "CrossDJ";
    /** Setting: base URL of the upload and catalogue services (unset: the services themselves). */
    public static final String REMOTE_MEDIA_URL_KEY = "remote_media_url";

    private final DjMixSession.DjMixInitializer mInitializer = new DjMixSession.DjMixInitializer() {
        @Override
        public void initMixSessionClass() {
            // This is class-wide setup, apart from the per-instance hooks below, which do nothing
            // here.
            MixSession.setSampleDirs(new String[]{SAMPLES_DIR});
            MixSession.setRecordDir(RECORD_DIR);
            MixSession.setHandleWaveforms(true);
            MixSession.setHandleMidi(true);
            MixSession.setManageAudioRouting(true);
        }

        @Override
        public String getMode() {
            return "full";
        }

        @Override
        public String getUniqueAppId() {
            // The package name serves as the unique app id.
            return getPackageName();
        }

        @Override
        public void initMixSessionInstance() {
        }

        @Override
        public void exitMixSessionInstance() {
        }

        @Override
        public void doInitialisation() {
        }

        /**
         * One row per upload/catalogue service: its name, the base URL of its API and the redirect
         * URI of its sign-in (a VIEW of ShareActivity). The setting REMOTE_MEDIA_URL_KEY, when set,
         * points every service at one server ("&lt;url&gt;/soundcloud", "&lt;url&gt;/mixcloud").
         */
        @Override
        public String[][] getRemoteMediaConfiguration() {
            // The setting is read from the default preferences at every call.
            String url = PreferenceManager.getDefaultSharedPreferences(MusicService.this).getString(REMOTE_MEDIA_URL_KEY, null);
            // When the setting is unset, each service's own API is used; otherwise
            // "<url>/soundcloud" and "<url>/mixcloud" on the one server.
            return new String[][]{
                    {"SOUNDCLOUD", url == null ? "https://api.soundcloud.com" : url + "/soundcloud", "crossdj://soundcloud"},
                    {"MIXCLOUD", url == null ? "https://api.mixcloud.com" : url + "/mixcloud", "crossdj://mixcloud"}};
        }
    };

    @Override
    public MixSession.Mode[] getMixSessionModesAllowedMode() {
        // Only manual and automix are offered.
        return new MixSession.Mode[]{MixSession.Mode.MANUAL, MixSession.Mode.AUTOMIX};
    }

    @Override
    protected Class<? extends AppWidgetProvider> getWidgetClass() {
        return null;
    }

    @Override
    protected void setNextQueueMode() {
        MediaQueue.QueueMode[] modes = MediaQueue.QueueMode.values();
        // This steps to the next mode and wraps after the last one back to the first.
        setCurrentQueueMode((getCurrentQueueMode() + 1) % modes.length);
    }

    @Override
    protected int getCurrentQueueMode() {
        // The int is the enum ordinal, so QueueMode's declaration order defines both the cycle and
        // the stored value.
        return MediaQueue.getInstance(this).getMode().ordinal();
    }

    @Override
    protected void setCurrentQueueMode(int repeatMode) {
        // repeatMode must be a QueueMode ordinal; anything else throws
        // ArrayIndexOutOfBoundsException.
        MediaQueue.getInstance(this).setMode(MediaQueue.QueueMode.values()[repeatMode]);
    }

    @Override
    protected DjMixSession.DjMixInitializer getDjMixInitializer() {
        return mInitializer;
    }
}
