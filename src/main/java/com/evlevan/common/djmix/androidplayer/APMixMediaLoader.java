/*
 * Loads media onto the two decks of the shared APMixPlayer and reports progress back. loadMedia
 * checks DRM rights, clears the deck and stores the media and delegate for that deck index. It
 * then hands the player either a local path or a remote source. The player answers through the
 * Listener callbacks. mediaIsPrepared attaches the stored media to the deck, notifies listeners
 * and completes the delegate. Remote loads run in an AsyncTask and are refused off Wi-Fi when the
 * wifi-only preference is set.
 */
package com.evlevan.common.djmix.androidplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.evlevan.common.djmix.MixMediaLoader;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.remote.RdioPlayerFactory;
import com.evlevan.common.utils.Connectivity;
import com.evlevan.common.utils.DRMUtils;
import com.evlevan.common.utils.Utils;
import com.evlevan.mvlib.R;

public class APMixMediaLoader extends MixMediaLoader
        implements APMixPlayer.Listener {

    private APMixPlayer apMixPlayer;
    /**
     * Two slots, one per deck, hold state between loadMedia and the player callbacks; a new load
     * on the same deck overwrites them, so callbacks report the latest request.
     */
    private LoadingDelegate[] savedLoadingDelegate = new LoadingDelegate[2];
    private MediaInfo[] savedMediaInfo = new MediaInfo[2];


    public APMixMediaLoader(Context _context) {
        super(_context);
        this.apMixPlayer = (APMixPlayer) MixSession.getAPInstance().player();
        apMixPlayer.setListener(this);
    }

    @Override
    public void loadMedia(final MediaInfo media, final int playerIndex, final LoadingDelegate delegate,
                          boolean resetPositionIfAlreadyLoaded) {
        // A null media passes this check and only clears the deck: the delegate gets onPreExecute
        // and no post-execute call from here.
        if (media == null || DRMUtils.isRightValid(context, media.filePath)) {
            if (delegate != null) {
                delegate.onPreExecuteOnCallingThread();
            }
            // The deck has no media until mediaIsPrepared sets it.
            djMixDeck[playerIndex].setMedia(null);
            if (media != null) {
                APMixMediaLoader.this.savedLoadingDelegate[playerIndex] = delegate;
                APMixMediaLoader.this.savedMediaInfo[playerIndex] = media;
                // source type 2: remote (Rdio) media
                if (media.sourceType == 2) {
                    // This property is read on the calling thread before the task starts; only "1"
                    // selects the MediaPlayer path.
                    final String isUnlimited = MixSession.getInstance().remoteMedia()
                            .getRemoteMediaUserProperty(DjMixRemoteMedia.RemoteServices.RDIO, "isUnlimited");
                    // A refused stream reports failure at once and returns before any task is
                    // created.
                    if (!canCurrentlyStreamNetwork(true)) {
                        if (delegate != null) {
                            delegate.onPostExecuteOnUIThread(false);
                        }
                        return;
                    }
                    MixSession.getInstance().juce().showNetworkDataUsageWarningIfNeeded();
                    MixSession.getInstance().juce().showRdioWarningIfNeeded();

                    AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
                        String url;

                        @Override
                        protected Boolean doInBackground(Void... params) {
                            // On the "1" path a ready MediaPlayer from the factory is installed on
                            // the deck. Otherwise a stream URL is looked up by track key and
                            // passed to the player like a file path.
                            if (isUnlimited != null && isUnlimited.equals("1")) {
                                boolean isAutoplayed = false;
                                MediaPlayer mp =
                                        RdioPlayerFactory.getRdioPlayer(context, media, isAutoplayed);
                                if (mp == null) {
                                    return Boolean.FALSE;
                                }
                                apMixPlayer.setMediaPlayer(playerIndex, mp, true);
                            } else {
                                String key = RdioPlayerFactory.getTrackUniqueId(media.mvUniqueId);
                                url =
                                        MixSession.getInstance().remoteMedia()
                                                .getUrl(DjMixRemoteMedia.RemoteServices.RDIO, key);
                                // A null URL here, or a null MediaPlayer above, yields FALSE and a
                                // failure report in onPostExecute.
                                if (url == null) {
                                    return Boolean.FALSE;
                                }
                                apMixPlayer.setPlayerTrack(playerIndex, url, null, 0, 0l);
                            }
                            return Boolean.TRUE;
                        }

                        @Override
                        protected void onPostExecute(Boolean success) {
                            // Success reports nothing here; completion arrives through
                            // mediaIsPrepared. The slot is cleared only if it still holds this
                            // delegate, so a newer load on the same deck keeps its own delegate.
                            if (!success && delegate != null) {
                                if (savedLoadingDelegate[playerIndex] == delegate) {
                                    savedLoadingDelegate[playerIndex] = null;
                                }
                                delegate.onPostExecuteOnUIThread(false);
                            }
                        }
                    };
                    task.execute();
                } else {
                    // Local media goes straight to the player by file path.
                    apMixPlayer.setPlayerTrack(playerIndex, media.filePath, null, 0, 0l);
                }
            }
        } else {
            // When the DRM check fails, no delegate callback is made; only a toast is posted to
            // the UI thread.
            uiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    Utils.showToast(context, R.string.invalid_drm_file);
                }
            });
        }
    }

    @Override
    public void mediaIsPreparing(int playerIndex) {
        // The slot can be null if no load for this deck went through this loader.
        MediaInfo media = savedMediaInfo[playerIndex];
        for (Listener listener : listeners) {
            listener.onMediaLoading(playerIndex, media);
        }
    }

    @Override
    public void mediaIsPrepared(int playerIndex) {
        MediaInfo media = savedMediaInfo[playerIndex];
        LoadingDelegate delegate = savedLoadingDelegate[playerIndex];
        djMixDeck[playerIndex].setMedia(media);
        for (Listener listener : listeners) {
            listener.onMediaLoaded(playerIndex, media, true);
        }

        // Clearing the slot after success means each load's delegate is completed only once.
        if (delegate != null) {
            delegate.onPostExecuteOnUIThread(true);
            savedLoadingDelegate[playerIndex] = null;
        }
    }

    private boolean canCurrentlyStreamNetwork(boolean displayWarningIfNeeded) {
        // Streaming is allowed by default. Example: on Wi-Fi it returns true without reading the
        // preference; on mobile data with stream_via_wifi_only true it returns false and shows the
        // message when asked to.
        boolean canStream = true;
        if (!Connectivity.isConnectedWifi(context)) {
            boolean streamViaWifiOnly =
                    PreferenceManager.getDefaultSharedPreferences(context)
                            .getBoolean("stream_via_wifi_only", false);
            if (streamViaWifiOnly) {
                canStream = false;
            }
            if (!canStream && displayWarningIfNeeded) {
                String title =
                        context.getString(R.string.dialog_wifi_only_stream_title);
                String message =
                        context.getString(R.string.dialog_wifi_only_stream_message);
                MixSession.getInstance().juce().showMessage(title, message);
            }
        }
        return canStream;
    }

}
