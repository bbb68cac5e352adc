/*
 * A BroadcastReceiver kept as a static singleton that registers itself with AudioManager as the
 * media-button receiver together with a RemoteControlClient. Media key presses are forwarded to
 * static MixSession handlers, while track metadata, play state and allowed transport keys are
 * pushed back to the client. registerMediaControlClient must run first: updateMetadata,
 * setPlaybackState and updateTransportControlFlag do nothing while remoteControlClient is null.
 * unRegisterMediaControlClient releases both registrations and clears both fields.
 */
package com.evlevan.common.utils;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.util.Log;
import android.view.KeyEvent;

import com.evlevan.common.djmix.MixSession;

public class RemoteControlClientManager extends BroadcastReceiver {
    private ComponentName eventReceiver = null;
    private RemoteControlClient remoteControlClient = null;
    /**
     * onReceive uses only static MixSession calls, so key handling does not depend on the fields
     * of this instance.
     */
    public static RemoteControlClientManager instance = new RemoteControlClientManager();

    public void registerMediaControlClient(Context context) {
        // Unregistering first keeps repeated calls from stacking registrations; because it nulls
        // remoteControlClient in its finally block, the null check below always passes after it.
        unRegisterMediaControlClient(context);
        try {
            // The component names this receiver class in the app's own package, so media-button
            // broadcasts are routed to onReceive.
            eventReceiver = new ComponentName(context.getPackageName(), RemoteControlClientManager.class.getName());

            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.registerMediaButtonEventReceiver(eventReceiver);

            if (remoteControlClient == null) {

                Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                mediaButtonIntent.setComponent(eventReceiver);
                PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, mediaButtonIntent, 0);

                // create and register the remote control client
                remoteControlClient = new RemoteControlClient(mediaPendingIntent);

                audioManager.registerRemoteControlClient(remoteControlClient);
            }

            // Sets the initial transport flags right after the client exists.
            updateTransportControlFlag();

        } catch (Exception e) {
            // Any failure is logged and swallowed, which can leave eventReceiver set while
            // remoteControlClient is still null.
            Log.i("registerMediaControlClient", "Exception ");
        }
    }

    public void unRegisterMediaControlClient(Context context) {
        try {
            // The media-button receiver is unregistered only when a client exists; the finally
            // block clears both fields even if unregistering throws.
            if (remoteControlClient != null) {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                audioManager.unregisterMediaButtonEventReceiver(eventReceiver);
                audioManager.unregisterRemoteControlClient(remoteControlClient);
            }
        } catch (Exception e) {
            Log.i("registerMediaControlClient", "Exception ");
        } finally {
            remoteControlClient = null;
            eventReceiver = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
            KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
            // Only ACTION_DOWN is acted on, so a press-and-release pair triggers a single action.
            if (event.getAction() != KeyEvent.ACTION_DOWN)
                return;
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    Log.i("RemoteControlClientManager", "KEYCODE_MEDIA_FAST_FORWARD");
                    MixSession.handleFastForward();
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    Log.i("RemoteControlClientManager", "KEYCODE_MEDIA_NEXT");
                    MixSession.handleNextRequest();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    Log.i("RemoteControlClientManager", "KEYCODE_MEDIA_PAUSE");
                    MixSession.handlePauseRequest();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    Log.i("RemoteControlClientManager", "KEYCODE_MEDIA_PLAY");
                    MixSession.handlePlayRequest();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    Log.i("RemoteControlClientManager", "KEYCODE_MEDIA_PREVIOUS");
                    MixSession.handlePrevRequest();
                    break;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    Log.i("RemoteControlClientManager", "KEYCODE_MEDIA_REWIND");
                    MixSession.handleRewind();
                    break;
                // Stop is logged only; no MixSession call follows.
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    Log.i("RemoteControlClientManager", "KEYCODE_MEDIA_STOP");
                    break;
                // The headset hook button falls through to the play/pause handling.
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    Log.i("RemoteControlClientManager", "KEYCODE_MEDIA_PLAY_PAUSE");
                    MixSession.handlePlayPauseRequest();
                    break;
            }
        } else
            Log.i("RemoteControlClientManager", "Unknown intent");
    }


    public void updateMetadata(String title, String artist, String album, long duration) {
        if (remoteControlClient != null) {
            // editMetadata(true) clears earlier metadata so values from the previous track do not
            // linger; apply commits the four values together.
            remoteControlClient.editMetadata(true)
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, title)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, album)
                    .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, duration).apply();
        }
    }

    //See RemoteControlClient.PLAYSTATE_*
    @SuppressLint("NewApi")
    public void setPlaybackState(boolean playing, long playbackPositionMs, float playbackSpeed) {
        if (remoteControlClient != null) {
            // Only two states are reported: PLAYING when playing is true, otherwise PAUSED.
            final int state = playing ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED;
            // Flags are refreshed on each state change so the advertised play or pause key follows
            // the current MixSession state.
            updateTransportControlFlag();
            // Position and speed are passed only on Jelly Bean MR2 and later; older versions
            // receive the state alone.
            if (Utils.hasJellyBeanMr2()) {
                remoteControlClient.setPlaybackState(state, playbackPositionMs, playbackSpeed);
            } else {
                remoteControlClient.setPlaybackState(state);
            }
        }
    }

    protected void updateTransportControlFlag() {
        if (remoteControlClient != null) {
            // Fast forward, play/pause and rewind are always advertised; pause is added while
            // anything plays, otherwise play, and next/previous only outside MANUAL mode. For
            // example, playing in MANUAL mode gives FAST_FORWARD|PLAY_PAUSE|REWIND|PAUSE.
            int transportControl = RemoteControlClient.FLAG_KEY_MEDIA_FAST_FORWARD |
                    RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
                    RemoteControlClient.FLAG_KEY_MEDIA_REWIND;
            if (MixSession.isAnythingPlaying()) {
                transportControl |= RemoteControlClient.FLAG_KEY_MEDIA_PAUSE;
            } else {
                transportControl |= RemoteControlClient.FLAG_KEY_MEDIA_PLAY;
            }
            if (MixSession.getCurrentMode() != MixSession.Mode.MANUAL) {
                transportControl |= RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                        RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS;
            }
            remoteControlClient.setTransportControlFlags(transportControl);
        }
    }
}
