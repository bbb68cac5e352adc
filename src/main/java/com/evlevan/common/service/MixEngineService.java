/*
 * Base Android service that owns a mixing session and keeps outside controls in step with it.
 * Control comes in from intents (onStartCommand → handleIntent), the AIDL binder, and MediaSession
 * or remote-control callbacks, and all of it ends in MixSession's static request handlers. Going
 * the other way, CurrentMedia and automix callbacks call publishAppState, which refreshes the
 * media session, the notification and the widget, then notifies AIDL callbacks through mHandler or
 * sends plain broadcasts. A notification is shown only while appIsInBackground is true. Subclasses
 * supply the allowed modes, the widget class, the mix initializer and queue-mode handling.
 */
package com.evlevan.common.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.Rating;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.evlevan.common.app.MvApplication;
import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.MixAutoEngine;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.CurrentMedia;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.common.utils.AudioFocusManager;
import com.evlevan.common.utils.DRMHelper;
import com.evlevan.common.utils.RemoteControlClientManager;
import com.evlevan.common.utils.Utils;
import com.evlevan.mvlib.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class MixEngineService extends Service implements MvApplication.AppBackgroundListener, MixAutoEngine.AutomixStateListener, MixSession.ModeListener, CurrentMedia.Listener {

    /**
     * Intent actions handled in handleIntent, compared case-insensitively; the notification
     * buttons send ACTION_PREVIOUS, ACTION_PLAY or ACTION_PAUSE, and ACTION_NEXT.
     */
    public static final String ACTION_PLAY_PAUSE = "action_play_pause";
    public static final String ACTION_PLAY = "action_play";
    public static final String ACTION_PAUSE = "action_pause";
    public static final String ACTION_NEXT = "action_next";
    public static final String ACTION_PREVIOUS = "action_previous";
    public static final String ACTION_FAST_FORWARD = "action_fast_foward";
    public static final String ACTION_REWIND = "action_rewind";
    public static final String ACTION_STOP = "action_stop";
    public static final String ACTION_QUIT = "action_quit";
    public static final String ACTION_QUEUE_MODE = "action_queue_mode";

    /**
     * Request codes for the PendingIntents built in createPendingAction, one per notification
     * button.
     */
    public static final int REQUESTCODE_PLAYPAUSE_BUTTON = 1;
    public static final int REQUESTCODE_NEXT_BUTTON = 2;
    public static final int REQUESTCODE_PREV_BUTTON = 3;
    public static final int REQUESTCODE_QUIT = 4;
    public static final int REQUESTCODE_WIDGET_OFFSET = 3;

    /**
     * Actions of the plain broadcasts sent when no AIDL callback is registered or the platform is
     * older than Jelly Bean MR1.
     */
    private static final String CALLBACK_TRACK_HAS_CHANGED = "com.alcatel.music5.TRACK_HAS_CHANGED";
    private static final String CALLBACK_STATE_HAS_CHANGED = "com.alcatel.music5.STATE_HAS_CHANGED";

    /**
     * Actions from other apps; they only change the externalPlayback flag.
     */
    private static final String EXTERNAL_ACTION_PLAY = "com.alcatel.music5.PLAY_TRACK";
    private static final String EXTERNAL_ACTION_PLAYLIST = "com.alcatel.music5.PLAY_PLAYLIST";

    private static final int ONGOING_NOTIFICATION_ID = 1;

    /**
     * Created in onCreate, so runOnUiThread must not be called before onCreate.
     */
    private Handler uiThreadHandler;

    /**
     * Title used for the metadata when no current media exists; onCreate sets it to the
     * application name.
     */
    public static String currentTrackTitle = null;
    /**
     * Set to true by an external play intent with a nonzero id while nothing is playing, and set
     * back to false by one whose id is 0.
     */
    public static boolean externalPlayback = false;

    /**
     * Set at the end of initMediaSession so that onStartCommand does not initialise a second time;
     * deinitMediaSession never clears it.
     */
    boolean mediaSessionInited = false;

    private MediaSession mMediaSession;
    private RemoteControlClientManager remoteControlClientManager = RemoteControlClientManager.instance;
    private AudioFocusManager audioFocusManager = new AudioFocusManager();

    /**
     * Playback rate reported only on the pre-Lollipop remote-control path; the Lollipop path
     * always reports 1f.
     */
    static float currentTrackSpeed = 1f;

    /**
     * Static list of AIDL clients; onDestroy kills it, and entries whose process has died are
     * dropped by RemoteCallbackList itself.
     */
    static final RemoteCallbackList<IMusicServiceCallback> mCallbacks =
            new RemoteCallbackList<IMusicServiceCallback>();
    private static final int TRACK_HAS_CHANGED = 1;
    private static final int STATE_HAS_CHANGED = 2;
    private static final int POSITION_HAS_CHANGED = 3;
    /**
     * Static handler that sends state to the AIDL callbacks on the thread that loaded the class.
     * Every message is dropped while the session is in MANUAL mode, so in that mode the AIDL
     * clients get no updates.
     */
    private static final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL) {
                return;
            }

            switch (msg.what) {
                case TRACK_HAS_CHANGED:
                    // Only title, artist and album reach the callback, in that order.
                    String[] infos = new String[TrackInfoHelper.NUM_INFOS];
                    TrackInfoHelper.getCurrentTrackInfo(infos);
                    // Each beginBroadcast must be paired with finishBroadcast, even when N is 0.
                    final int N = mCallbacks.beginBroadcast();
                    for (int i = 0; i < N; i++)
                        try {
                            mCallbacks.getBroadcastItem(i).trackHasChanged(infos[0], infos[1], infos[2]);
                        } catch (RemoteException e) {
                            // The RemoteCallbackList will take care of removing
                            // the dead object for us.
                        }
                    mCallbacks.finishBroadcast();
                    break;

                case STATE_HAS_CHANGED:
                    // The "started" value sent to clients is whether anything is playing, not only
                    // the automix engine.
                    final boolean isAutomixStarted = MixSession.isAnythingPlaying();
                    final int NState = mCallbacks.beginBroadcast();
                    for (int i = 0; i < NState; i++)
                        try {
                            mCallbacks.getBroadcastItem(i).stateHasChanged(isAutomixStarted);
                        } catch (RemoteException e) {
                            // The RemoteCallbackList will take care of removing
                            // the dead object for us.
                        }
                    mCallbacks.finishBroadcast();
                    break;
                // Position messages are accepted but nothing is sent.
                case POSITION_HAS_CHANGED:
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    /**
     * Fills a caller-supplied array with title, artist and album at the TITLE/ARTIST/ALBUM indexes
     * and returns the media it read, or null. With no current media, the array becomes
     * {currentTrackTitle, "", ""}.
     */
    private static class TrackInfoHelper {
        static final int TITLE = 0;
        static final int ARTIST = 1;
        static final int ALBUM = 2;
        static final int NUM_INFOS = 3;

        static MediaInfo getCurrentTrackInfo(String[] infos) {
            MediaInfo mediaInfo = null;
            if (MediaQueue.currentMedia != null) {
                mediaInfo = MediaQueue.currentMedia.getCurrentMedia();
            }

            // If no currentMedia is available, that's probably because we're in
            // a "No Media queue" mode so the info shown are the ones of
            // the app itself.
            infos[TITLE] = (mediaInfo != null) ? mediaInfo.title : currentTrackTitle;
            // Empty strings rather than null keep the AIDL and metadata consumers from seeing null
            // artist or album when there is no media.
            infos[ARTIST] = (mediaInfo != null) ? mediaInfo.artist : "";
            infos[ALBUM] = (mediaInfo != null) ? mediaInfo.album : "";
            return mediaInfo;
        }
    }


    /**
     * AIDL interface/stub used by external components to communicate
     * with this service.
     */
    private final IMusicService.Stub mIPCBinder = new IMusicService.Stub() {

        // Binder methods run on binder threads and read the shared static queue and session state
        // directly.
        @Override
        public boolean isPlaying() throws RemoteException {
            return MixSession.isAnythingPlaying();
        }

        @Override
        public void pause() throws RemoteException {
            handlePauseRequest();
        }

        @Override
        public void play() throws RemoteException {
            handlePlayRequest();
        }

        @Override
        public void prev() throws RemoteException {
            MixSession.handlePrevRequest();
        }

        @Override
        public void next() throws RemoteException {
            MixSession.handleNextRequest();
        }

        @Override
        public long duration() throws RemoteException {
            // Reports 0 when there is no queue or no current track.
            MediaInfo currentTrack = (MediaQueue.currentMedia != null) ? MediaQueue.currentMedia.getCurrentMedia() : null;
            return (currentTrack != null) ? (long) currentTrack.durationMs : 0L;
        }

        @Override
        public long position() throws RemoteException {
            // In MANUAL mode this reports 0; otherwise it reports the last position stored by
            // onCurrentMediaPositionChanged, truncated to a long.
            return (MixSession.getCurrentMode() == MixSession.Mode.MANUAL) ? 0 : (long) mCurrentMediaPosition;
        }

        @Override
        public void seek(long pos) throws RemoteException {
            // Seeking from a client is ignored in MANUAL mode.
            if (MixSession.getCurrentMode() != MixSession.Mode.MANUAL) {
                MediaQueue.currentMedia.setCurrentPosition(pos);
            }
        }

        @Override
        public String getAlbumName() throws RemoteException {
            MediaInfo currentTrack = (MediaQueue.currentMedia != null) ? MediaQueue.currentMedia
                    .getCurrentMedia() : null;
            return (currentTrack != null) ? currentTrack.album : null;
        }

        @Override
        public String getArtistName() throws RemoteException {
            MediaInfo currentTrack = (MediaQueue.currentMedia != null) ? MediaQueue.currentMedia
                    .getCurrentMedia() : null;
            return (currentTrack != null) ? currentTrack.artist : null;
        }

        @Override
        public String getPath() throws RemoteException {
            MediaInfo currentTrack = (MediaQueue.currentMedia != null) ? MediaQueue.currentMedia
                    .getCurrentMedia() : null;
            return (currentTrack != null) ? currentTrack.filePath : null;
        }

        @Override
        public Bitmap getAlbumCover() throws RemoteException {
            MediaInfo currentTrack = (MediaQueue.currentMedia != null) ? MediaQueue.currentMedia
                    .getCurrentMedia() : null;
            // The artwork file is decoded again on every call; nothing is cached.
            return (currentTrack != null) ? BitmapFactory.decodeFile(currentTrack.artworkPath)
                    : null;
        }

        @Override
        public Bitmap getIcon() throws RemoteException {
            BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
            return null;
        }

        @Override
        public void registerCallback(IMusicServiceCallback cb) throws RemoteException {
            // Null callbacks are ignored, so registering twice or unregistering an unknown
            // callback has no effect beyond what RemoteCallbackList does.
            if (cb != null)
                mCallbacks.register(cb);
        }

        @Override
        public void unregisterCallback(IMusicServiceCallback cb) throws RemoteException {
            if (cb != null)
                mCallbacks.unregister(cb);
        }

        // Repeat mode maps straight onto the subclass's queue-mode methods.
        @Override
        public void setRepeatMode(int repeatmode) throws RemoteException {
            setCurrentQueueMode(repeatmode);
        }

        @Override
        public int getRepeatMode() throws RemoteException {
            return getCurrentQueueMode();
        }
    };

    /**
     * Activity that the notification opens; when it is null, buildNotification returns null and no
     * notification is shown.
     */
    protected Class<?> activityClass;

    protected final boolean shouldHideNotificationWhenAppIsInBackground;
    protected boolean appIsInBackground;
    /**
     * True while the service is in the foreground because of startForeground, which tells
     * cancelNotification and updateNotification which removal path to use.
     */
    private boolean foregroundService;

    public MixEngineService() {
        shouldHideNotificationWhenAppIsInBackground = true;
        appIsInBackground = false;
        foregroundService = false;
    }

    /**
     * Builds a PendingIntent that delivers actionName to serviceClass, where handleIntent reads
     * it. The request code keeps the buttons' PendingIntents apart, and FLAG_UPDATE_CURRENT
     * refreshes extras on one that already exists.
     */
    public static PendingIntent createPendingAction(String actionName, Context context, int requestCode, Class<? extends MixEngineService> serviceClass) {
        Intent serviceIntent = new Intent(context.getApplicationContext(), serviceClass);
        serviceIntent.setAction(actionName);
        return PendingIntent.getService(context.getApplicationContext(), requestCode, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Fallback for automixStateChanged's sibling path: sends the current track info as a plain
     * broadcast when AIDL callbacks cannot be used.
     */
    private void broadcastTrackHasChanged() {
        String[] infos = new String[TrackInfoHelper.NUM_INFOS];
        TrackInfoHelper.getCurrentTrackInfo(infos);
        final Intent intent = new Intent(CALLBACK_TRACK_HAS_CHANGED);
        intent.putExtra("title", infos[TrackInfoHelper.TITLE]);
        intent.putExtra("artist", infos[TrackInfoHelper.ARTIST]);
        intent.putExtra("album", infos[TrackInfoHelper.ALBUM]);
        sendBroadcast(intent);
    }

    private void broadcastStateHasChanged() {
        final boolean isAutomixStarted = MixSession.isAnythingPlaying();
        final Intent intent = new Intent(CALLBACK_STATE_HAS_CHANGED);
        intent.putExtra("started", isAutomixStarted);
        sendBroadcast(intent);
    }

    /**
     * The order of initialisation matters: the initializer sets up the session class before
     * MixSession.create, and MixSession exists before initMediaSession, whose publishAppState
     * reads the session's play state and mode. The instance-level init and the mode listener come
     * after the media session.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        uiThreadHandler = new Handler();
        DRMHelper.createInstance(this);

        DjMixSession.DjMixInitializer mixInit = getDjMixInitializer();
        mixInit.initMixSessionClass();

        // Ensures MediaQueue.currentMedia exists before registerQueueListeners and the
        // media-session publish read it.
        MediaQueue.getInstance(this);

        MixSession.Mode[] allowedModes = getMixSessionModesAllowedMode();
        MixSession.create(this, allowedModes, mixInit);

        initMediaSession();

        mixInit.initMixSessionInstance();
        MixSession.registerModeListener(this);

        registerQueueListeners();

        ((MvApplication) getApplication()).registerAppBackgroundListener(this);

        // The service starts as if the app were in the foreground, which clears activityClass and
        // removes any stale notification.
        setServiceBackground(false, null);

        // From here on the application name is the fallback title whenever no media is current.
        currentTrackTitle = DjMixSession.getApplicationName();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onCreate has usually set this already; the check avoids registering the media session or
        // the receiver twice.
        if (!mediaSessionInited) {
            initMediaSession();
        }
        handleIntent(intent);
        // NOT_STICKY: if the system kills the service, it is not recreated until something starts
        // it again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Removing the app's task shuts the service down, which goes through onDestroy.
        stopSelf();
    }

    /**
     * Teardown mirrors onCreate: listeners are removed first so that no callbacks arrive while the
     * session is being destroyed. The queue index is saved before the current media is cleared,
     * and the mix instance exits before MixSession.destroy.
     */
    @Override
    public void onDestroy() {

        ((MvApplication) getApplication()).unRegisterAppBackgroundListener(this);

        MixSession.unRegisterModeListener(this);

        unRegisterQueueListeners();
        cancelNotification();

        deinitMediaSession();

        // Saved before clearCurrentMedia so the index survives the clear.
        MediaQueue.currentMedia.saveQueueIndex();

        getDjMixInitializer().exitMixSessionInstance();
        MixSession.destroy();

        DRMHelper.deleteInstance();

        MediaQueue.currentMedia.clearCurrentMedia();
        mCurrentMediaPosition = 0;

        mCallbacks.kill();
        super.onDestroy();
        // Ends the whole app process after the service has finished its own cleanup.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mIPCBinder;
    }

    /**
     * Posts to the handler created in onCreate, so the runnable runs on the thread that created
     * the service.
     */
    public void runOnUiThread(Runnable runnable) {
        uiThreadHandler.post(runnable);
    }

    /**
     * Sends a local broadcast whose action is the given string and whose "message" extra is always
     * "data".
     */
    public void sendMessage(String message) {
        Intent intent = new Intent(message);
        intent.putExtra("message", "data");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Does nothing until the session and its automix engine exist. Going to the background records
     * the activity and shows the notification. Coming to the foreground records the activity, or
     * null, and removes the notification.
     */
    protected void setServiceBackground(boolean background, Activity activity) {
        if (MixSession.getInstance() == null || MixSession.getInstance().autoMixEngine() == null)
            return;

        appIsInBackground = background;
        if (appIsInBackground == true) {
            // The activity that went to the background is the one the notification opens.
            if (activity != null)
                activityClass = activity.getClass();
            updateNotification();

        } else {
            if (activity != null) {
                activityClass = activity.getClass();
            } else {
                activityClass = null;
            }
            cancelNotification();
        }
    }

    /**
     * Posts a toast on the UI thread with the peer count, and only when the count is positive; 0
     * or a negative value shows nothing.
     */
    public void ablPeersNumberListener(final int value) {
        if (value > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MixEngineService.this, getString(R.string.abl_peers_connection, value), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


    //region MixSession.ModeListener
    @Override
    public void modeWillChange() {
        // Listeners are removed from the current mixer and engine before the mode switch so that
        // they are not left on the instances being replaced.
        MixSession.getInstance().mixer().unRegisterListener(this);
        MixSession.getInstance().autoMixEngine().unRegisterAutomixStateListener(this);
    }

    @Override
    public void modeHasChanged() {
        // Registers again on the new mode's engine and mixer; the string passed here is the name
        // of the public method ablPeersNumberListener in this class.
        MixSession.getInstance().autoMixEngine().registerAutomixStateListener(this);
        MixSession.getInstance().mixer().registerListener(IMixMixer.ListenableParam.ABL_PEERS_NUMBER, "ablPeersNumberListener", this);
    }

    public abstract MixSession.Mode[] getMixSessionModesAllowedMode();
    //endregion

    //region QueueEvent
    private void registerQueueListeners() {
        // Creates the queue on demand so that currentMedia is not null when the listener is
        // registered.
        if (MediaQueue.currentMedia == null) {
            MediaQueue.getInstance(this);
        }
        MediaQueue.currentMedia.registerListener(this);
    }

    private void unRegisterQueueListeners() {
        if (MediaQueue.currentMedia != null) {
            MediaQueue.currentMedia.unRegisterListener(this);
        }
    }
    //endregion
    // region Publish App State
    private double mCurrentMediaPosition = 0;
    /**
     * Position at the last position-only publish, used to throttle updates in
     * onCurrentMediaPositionChanged.
     */
    private double mLastSentCurrentMediaPosition = 0;

    /**
     * Always updates the media session and the widget; positionOnly skips rebuilding the
     * notification, since the notification shows no position.
     */
    private void publishAppState(boolean positionOnly) {
        updateMediaSessionState();
        if (!positionOnly)
            updateNotification();
        updateWidget();
    }

    /**
     * Silent unless the session exists and the app is in the background. If the notification is
     * ongoing, the service enters the foreground. If it is not and the service was foreground,
     * startForeground posts it and stopForeground(false) leaves the foreground while keeping the
     * notification. Otherwise it is posted through NotificationManager under the same id.
     */
    private void updateNotification() {
        if (MixSession.getInstance() == null || MixSession.getInstance().autoMixEngine() == null)
            return;
        if (!appIsInBackground)
            return;

        Notification notification = buildNotification();
        if (notification != null) {
            if ((notification.flags & Notification.FLAG_ONGOING_EVENT) == 0) {
                if (foregroundService) {
                    startForeground(ONGOING_NOTIFICATION_ID, notification);
                    stopForeground(false);
                    foregroundService = false;
                } else {
                    NotificationManager notificationMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationMan.notify(ONGOING_NOTIFICATION_ID, notification);
                }
            } else {
                startForeground(ONGOING_NOTIFICATION_ID, notification);
                foregroundService = true;
            }
        }
    }

    /**
     * Uses the same id as updateNotification; stopForeground(true) both leaves the foreground and
     * removes the notification.
     */
    private void cancelNotification() {
        if (foregroundService) {
            stopForeground(true);
            foregroundService = false;
        } else {
            NotificationManager notificationMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationMan.cancel(ONGOING_NOTIFICATION_ID);
        }
    }

    protected abstract Class<? extends AppWidgetProvider> getWidgetClass();

    /**
     * Calls a static updateWidget(Context, double) on the subclass's widget class by reflection
     * and passes the current position. Any reflection failure is printed and ignored, so the
     * widget simply stays stale.
     */
    private void updateWidget() {
        // The widget class is expected to expose a static updateWidget(Context, double)
        if (getWidgetClass() != null) {
            try {
                Method method = getWidgetClass().getMethod("updateWidget", Context.class, double.class);

                if (method != null) {
                    method.invoke(null, this, mCurrentMediaPosition);
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports the play state, the available transport actions and the metadata to the system: to
     * MediaSession on Lollipop and later, otherwise to the remote-control client manager. Audio
     * focus gets the play state first.
     */
    @SuppressLint("NewApi")
    private void updateMediaSessionState() {
        MediaInfo currentTrack = null;
        String[] infos = new String[TrackInfoHelper.NUM_INFOS];
        currentTrack = TrackInfoHelper.getCurrentTrackInfo(infos);
        boolean anythingPlaying = MixSession.isAnythingPlaying();
        audioFocusManager.setPlaybackState(anythingPlaying);

        long duration = (long) ((currentTrack != null) ? currentTrack.durationMs : 0);
        if (Utils.hasLollipop()) {
            int playState = (MixSession.isAnythingPlaying()) ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
            long actions;
            // For example, when playing in a non-MANUAL mode the actions are
            // PAUSE|PLAY_PAUSE|FAST_FORWARD|REWIND|SKIP_TO_NEXT|SKIP_TO_PREVIOUS; when paused in
            // MANUAL mode they are PLAY|PLAY_PAUSE|FAST_FORWARD|REWIND.
            if (playState == PlaybackState.STATE_PLAYING) {
                actions = PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE;
            } else {
                actions = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PLAY_PAUSE;
            }
            actions |= PlaybackState.ACTION_FAST_FORWARD | PlaybackState.ACTION_REWIND;
            // Next and previous are offered only outside MANUAL mode.
            if (MixSession.getCurrentMode() != MixSession.Mode.MANUAL) {
                actions |= PlaybackState.ACTION_SKIP_TO_NEXT;
                actions |= PlaybackState.ACTION_SKIP_TO_PREVIOUS;
            }
            // The elapsedRealtime timestamp lets the system extrapolate the position from
            // mCurrentMediaPosition at a speed of 1.
            PlaybackState state = new PlaybackState.Builder()
                    .setActions(actions)
                    .setState(playState, (long) (mCurrentMediaPosition), 1f,
                            SystemClock.elapsedRealtime()).build();
            mMediaSession.setPlaybackState(state);

            MediaMetadata.Builder metaBuilder = new MediaMetadata.Builder();
            metaBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, infos[TrackInfoHelper.ARTIST]);
            metaBuilder.putString(MediaMetadata.METADATA_KEY_ALBUM, infos[TrackInfoHelper.ALBUM]);
            metaBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, infos[TrackInfoHelper.TITLE]);
            metaBuilder.putLong(MediaMetadata.METADATA_KEY_DURATION, duration);
            mMediaSession.setMetadata(metaBuilder.build());

        } else {
            // The pre-Lollipop path uses currentTrackSpeed as the rate instead of a fixed 1.
            float rate = currentTrackSpeed;
            remoteControlClientManager.updateMetadata(infos[TrackInfoHelper.TITLE], infos[TrackInfoHelper.ARTIST], infos[TrackInfoHelper.ALBUM], duration);
            remoteControlClientManager.setPlaybackState(anythingPlaying, (long) (mCurrentMediaPosition), rate);
        }
    }

    /**
     * Returns null when no activity is recorded, which is the case while the app is in the
     * foreground. Otherwise it builds a notification that opens activityClass, shows the title (or
     * the application name) and the artist, and carries previous, play-or-pause and next actions.
     */
    protected Notification buildNotification() {
        if (getApplicationContext() == null || activityClass == null)
            return null;

        MediaInfo mediaInfo = (MediaQueue.currentMedia != null) ? MediaQueue.currentMedia
                .getCurrentMedia() : null;

        String mediaTitleNotification = (mediaInfo != null) ? mediaInfo.title : DjMixSession.getApplicationName();
        String mediaArtistNotification = (mediaInfo != null) ? mediaInfo.artist : null;

        // Setup intent that will launch the activity in the Android user interface
        Intent topIntent = new Intent(getApplicationContext(),
                activityClass);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), ONGOING_NOTIFICATION_ID, topIntent,
                PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(mediaTitleNotification)
                .setContentText(mediaArtistNotification)
                .setContentIntent(pendingIntent);

        builder.addAction(generateAction(android.R.drawable.ic_media_previous, "", ACTION_PREVIOUS, REQUESTCODE_PREV_BUTTON));
        // Play and pause share one request code but use different actions, so the middle button
        // always matches the current play state.
        if (!MixSession.isAnythingPlaying())
            builder.addAction(generateAction(android.R.drawable.ic_media_play, "", ACTION_PLAY, REQUESTCODE_PLAYPAUSE_BUTTON));
        else
            builder.addAction(generateAction(android.R.drawable.ic_media_pause, "", ACTION_PAUSE, REQUESTCODE_PLAYPAUSE_BUTTON));
        builder.addAction(generateAction(android.R.drawable.ic_media_next, "", ACTION_NEXT, REQUESTCODE_NEXT_BUTTON));

        return builder.build();
    }

    /**
     * Subclasses can override this to change how the action buttons look; the PendingIntent
     * targets the runtime subclass, so handleIntent on that subclass receives the click.
     */
    protected NotificationCompat.Action generateAction(int icon, String title, String intentAction, int requestCode) {
        PendingIntent pendingIntent = createPendingAction(intentAction, this, requestCode, this.getClass());
        return new NotificationCompat.Action.Builder(icon, title, pendingIntent).build();
    }

    /**
     * Ignores intents with no action and intents that arrive before MixSession exists; actions it
     * does not recognise are dropped silently.
     */
    private void handleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null)
            return;

        String action = intent.getAction();

        MixSession session = MixSession.getInstance();
        if (session == null) {
            return;
        }


        if (action.equalsIgnoreCase(ACTION_PLAY_PAUSE)) {
            MixSession.handlePlayPauseRequest();
        } else if (action.equalsIgnoreCase(ACTION_PLAY)) {
            handlePlayRequest();
        } else if (action.equalsIgnoreCase(ACTION_PAUSE)) {
            handlePauseRequest();
        } else if (action.equalsIgnoreCase(ACTION_PREVIOUS)) {
            MixSession.handlePrevRequest();
        } else if (action.equalsIgnoreCase(ACTION_NEXT)) {
            MixSession.handleNextRequest();
        } else if (action.equalsIgnoreCase(ACTION_QUEUE_MODE)) {
            setNextQueueMode();
        } else if (EXTERNAL_ACTION_PLAY.equalsIgnoreCase(action)) {
            // The track id is read only to decide the externalPlayback flag: a nonzero id while
            // nothing plays sets it, and 0 clears it.
            long playTrackId = intent.getExtras().getLong("trackId");
            if (playTrackId != 0) {
                if (!CurrentMedia.isPlaying()) {
                    externalPlayback = true;
                }
            } else {
                if (externalPlayback) {
                    externalPlayback = false;
                }
            }
        } else if (EXTERNAL_ACTION_PLAYLIST.equalsIgnoreCase(action)) {
            // Same rule as the track case, but keyed on the playlist id.
            long playListId = intent.getExtras().getLong("playlistId");
            if (playListId != 0) {
                if (!CurrentMedia.isPlaying()) {
                    externalPlayback = true;
                }
            } else {
                if (externalPlayback) {
                    externalPlayback = false;
                }
            }
        } else if (ACTION_QUIT.equalsIgnoreCase(action)) {
            stopSelf();
        }
    }


    protected abstract void setNextQueueMode();

    protected abstract int getCurrentQueueMode();

    protected abstract void setCurrentQueueMode(int repeatMode);

    /**
     * Asks the session to pause; in MANUAL mode the service also republishes its full state at
     * once.
     */
    private void handlePauseRequest() {
        MixSession.handlePauseRequest();
        if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL) {
            publishAppState(false);
        }
    }

    /**
     * Asks the session to play; in MANUAL mode the full state is republished right after the
     * request, as in handlePauseRequest.
     */
    private void handlePlayRequest() {
        MixSession.handlePlayRequest();
        if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL) {
            publishAppState(false);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void automixStateChanged(boolean automixStarted) {
        publishAppState(false);

        if (Utils.hasJellyBeanMr1() && mCallbacks.getRegisteredCallbackCount() > 0) {
            mHandler.sendMessage(mHandler.obtainMessage(STATE_HAS_CHANGED));
            return;
        } else {
            broadcastStateHasChanged();
            return;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onCurrentMediaChanged(MediaInfo media, int cause) {
        publishAppState(false);

        if (Utils.hasJellyBeanMr1() && mCallbacks.getRegisteredCallbackCount() > 0) {
            mHandler.sendMessage(mHandler.obtainMessage(TRACK_HAS_CHANGED));
            return;
        } else {
            broadcastTrackHasChanged();
        }
    }

    /**
     * Stores every position but republishes only once it has moved more than 1000 from the last
     * sent value. For example, with the last value at 0, 900 publishes nothing, while 1001
     * publishes and becomes the new last value; moving backward by more than 1000 also publishes.
     */
    @Override
    public void onCurrentMediaPositionChanged(double position) {
        mCurrentMediaPosition = position;

        if (Math.abs(mCurrentMediaPosition - mLastSentCurrentMediaPosition) > 1000)
        {
            publishAppState(true);
            mLastSentCurrentMediaPosition = mCurrentMediaPosition;
        }
    }

    @Override
    public void onCurrentMediaIsPreparing(MediaInfo media, int cause) {

    }

    @Override
    public void onCurrentMediaPlayStateChanged(boolean playing) {

    }
    // endregion Publish App State

    // region MediaSession
    @SuppressLint("NewApi")
    private void initMediaSession() {

        audioFocusManager.init(this);

        if (Utils.hasLollipop()) {

            mMediaSession = new MediaSession(getApplicationContext(),
                    "MixEngineService");

            mMediaSession.setCallback(new MediaSession.Callback() {

                @Override
                public void onPlay() {
                    super.onPlay();
                    Log.i("MixEngineService", "onPlay");
                    handlePlayRequest();
                }

                @Override
                public void onPause() {
                    super.onPause();
                    Log.i("MixEngineService", "onPause");
                    handlePauseRequest();
                }

                @Override
                public void onSkipToNext() {
                    super.onSkipToNext();
                    Log.i("MixEngineService", "onSkipToNext");
                    MixSession.handleNextRequest();
                }

                @Override
                public void onSkipToPrevious() {
                    super.onSkipToPrevious();
                    Log.i("MixEngineService", "onSkipToPrevious");
                    MixSession.handlePrevRequest();
                }

                @Override
                public void onFastForward() {
                    super.onFastForward();
                    Log.i("MixEngineService", "onFastForward");
                    MixSession.handleFastForward();
                }

                @Override
                public void onRewind() {
                    super.onRewind();
                    Log.i("MixEngineService", "onRewind");
                    MixSession.handleRewind();
                }

                @Override
                public void onStop() {
                    super.onStop();
                    Log.i("MixEngineService", "onStop");
                    handlePauseRequest();
                }

                // Seek and rating requests only call the default implementation, so they change
                // nothing in the session.
                @Override
                public void onSeekTo(long pos) {
                    super.onSeekTo(pos);
                }

                @Override
                public void onSetRating(Rating rating) {
                    super.onSetRating(rating);
                }

            });
            // Without these flags the session would not receive media button or transport control
            // callbacks.
            mMediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                    | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mMediaSession.setActive(true);

            // Publishing here gives the new session a state and metadata at once, so it does not
            // stay empty until the first change.
            publishAppState(false);

        } else if (remoteControlClientManager != null) {

            IntentFilter filter = new IntentFilter(
                    Intent.ACTION_MEDIA_BUTTON);
            // The high priority and the package category make this receiver the one that gets
            // media button broadcasts.
            filter.setPriority(10000);
            filter.addCategory(getApplication().getPackageName());
            registerReceiver(remoteControlClientManager, filter);
            remoteControlClientManager.registerMediaControlClient(this);
        }
        mediaSessionInited = true;
    }

    /**
     * Undoes initMediaSession on the same platform branch; it assumes initMediaSession has run,
     * since mMediaSession is released without a null check.
     */
    @SuppressLint("NewApi")
    private void deinitMediaSession() {
        audioFocusManager.deinit();

        if (Utils.hasLollipop()) {
            mMediaSession.release();
        } else if (remoteControlClientManager != null) {
            unregisterReceiver(remoteControlClientManager);
            remoteControlClientManager.unRegisterMediaControlClient(this);
        }
    }
    // endregion MediaSession

    /** Binder to retrieve the Service. */
    public class LocalBinder extends Binder {
        public MixEngineService getService() {
            return MixEngineService.this;
        }
    }

    /**
     * When the app goes to the background with nothing playing, the engine's audio-out state is
     * switched with true before the notification is set up.
     */
    @Override
    public void appGoToBackground(Activity activity) {
        if (!MixSession.isAnythingPlaying()) {
            MixSession.getInstance().engine().changeAudioOutState(true);
        }
        setServiceBackground(true, activity);
    }

    /**
     * Reverses the audio-out change whenever a session exists, then removes the notification.
     */
    @Override
    public void appComeToForeground(Activity activity) {
        if (MixSession.getInstance() != null) {
            MixSession.getInstance().engine().changeAudioOutState(false);
        }
        setServiceBackground(false, null);
    }

    /**
     * Subclass hook for the initializer used in onCreate and onDestroy; it is called separately in
     * each, so it must return a usable initializer every time.
     */
    protected abstract DjMixSession.DjMixInitializer getDjMixInitializer();

}
