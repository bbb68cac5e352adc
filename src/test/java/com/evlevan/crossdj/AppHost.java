package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;
import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;
import host.media.AacEncoder;
import host.midi.MidiService;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of running the app under Robolectric, as a device does it: the media provider
 * over a folder of music, the launcher activity, the activities and services the app starts, the
 * storage permission granted when the app asks for it, the MIDI service (with no device attached
 * until a test attaches one: MidiService.get().attach(name)) and the AAC encoder. Also what the
 * tests share: music files and their tags, the storage, the engine and the library sync without a
 * running app, the process state that ends with the app's process, and the views they find and touch on the
 * app's screens (a deck, a list's rows, a song loaded on a deck).
 */
public final class AppHost {

    public final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final List<Service> services = new ArrayList<>();
    /**
     * Requests answered so far, by identity: getLastRequestedPermission keeps returning the last
     * request, so each one is answered once.
     */
    private final java.util.Set<Object> answered = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<Object, Boolean>());

    public AppHost(File musicFolder) {
        // Storage is mounted before the provider over the folder is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        publishMusic(musicFolder);
        MidiService.publish();
        // The device's AAC encoder, which the recorder asks MediaCodec for (its MP4 muxer is the
        // ShadowMp4Muxer stand-in).
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(AacEncoder.INPUT_SIZE, AacEncoder.OUTPUT_SIZE, new AacEncoder()));
    }

    /** The device's media scan: a new media provider over the folder of music. */
    private static void publishMusic(File musicFolder) {
        MediaProvider.setMusicFolder(musicFolder);
        // A new provider on each call, under the authority "media", so a later publish scans the
        // folder again.
        Robolectric.buildContentProvider(MediaProvider.class).create("media");
    }

    /** The device's storage mounted, and the app given the storage permission it asks for. */
    public static Application grantStorage() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return app;
    }

    /** As the music service (MixEngineService.onCreate) starts the engine: the queue (and its current media), then the session. */
    public static void startEngine(Context context) {
        // Same order as the music service: the queue and its current media before the session.
        MediaQueue.getInstance(context);
        MixSession.create(context, new MixSession.Mode[]{MixSession.Mode.AUTOMIX, MixSession.Mode.MANUAL}, new NoInitializer());
    }

    /** The initializer the app's music service gives; nothing to set up here. */
    public static final class NoInitializer implements DjMixSession.DjMixInitializer {
        public void initMixSessionClass() {}
        public String getMode() { return ""; }
        public String getUniqueAppId() { return ""; }
        public void initMixSessionInstance() {}
        public void exitMixSessionInstance() {}
        public void doInitialisation() {}
        /**
         * No remote media: an empty table, not null.
         */
        public String[][] getRemoteMediaConfiguration() { return new String[0][]; }
    }

    /** The device's media scan of the folder, then the app's import of it (SongsSynchronizer, run in place). */
    public static void syncLibrary(Context context, File musicFolder) {
        publishMusic(musicFolder);
        // Runnable::run runs the task on the calling thread, so the import has ended when this
        // returns; idle then runs what it posted to the main looper.
        new SongsSynchronizer(context).executeOnExecutor(Runnable::run);
        idle();
    }

    /** The app's process ends: the media queue and its current media go with it. */
    public static void forgetMediaQueue() {
        // Both statics are emptied, as a new process would find them.
        ReflectionHelpers.setStaticField(MediaQueue.class, "mInstance", null);
        MediaQueue.currentMedia = null;
    }

    /** The decks reopen the library where it was left (statics): back to the first time. */
    public static void forgetLibraryScreen() {
        PlayerFragment.fragmentState = null;
        PlayerFragment.sFragmentClassName = null;
        // Back to the local library item, as on the first opening.
        PlayerFragment.sDrawerItemSelected = R.id.nav_localLibrary;
    }

    /** As deck A's PlayerFragment.displayCollection opens the library, the first time. */
    public static Activity openCollection(Context context) {
        Intent intent = new Intent(context, CollectionActivity.class);
        // Deck A is player 0.
        intent.putExtra("PlayerIdx", 0);
        intent.putExtra("drawerItem", R.id.nav_localLibrary);
        return Robolectric.buildActivity(CollectionActivity.class, intent).setup().get();
    }

    /** A track as the library hands it to a deck. */
    public static MediaInfo media(File file, long id) {
        MediaInfo media = new MediaInfo();
        media.Id = id;
        // The unique id is the id as text, e.g. "1" for id 1.
        media.mvUniqueId = String.valueOf(id);
        media.title = file.getName();
        media.filePath = file.getAbsolutePath();
        return media;
    }

    /** Deck N's fragment (by its PlayerIdx) on the DJ screen. */
    public static PlayerFragment deck(CrossDJActivity dj, int playerIdx) {
        for (Fragment fragment : dj.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PlayerFragment && ((PlayerFragment) fragment).getPlayerIdx() == playerIdx)
                return (PlayerFragment) fragment;
        }
        throw new AssertionError("no deck " + playerIdx);
    }

    /** The views under root (root too) that pass the test, in the tree's order; none is looked into. */
    public static List<View> find(View root, Predicate<View> test) {
        List<View> found = new ArrayList<>();
        // A matching view's children are not searched, so views nested in a match are never found.
        if (test.test(root))
            found.add(root);
        else if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(find(((ViewGroup) root).getChildAt(i), test));
        return found;
    }

    /** The rows of the lists (RecyclerViews) shown under root that hold a view of one of the ids. */
    public static List<View> rows(View root, int... textIds) {
        List<View> rows = new ArrayList<>();
        for (View list : find(root, RecyclerView.class::isInstance)) {
            // Lists not shown give no rows; a RecyclerView's children are only the rows it has
            // laid out.
            for (int i = 0; list.isShown() && i < ((ViewGroup) list).getChildCount(); i++) {
                View row = ((ViewGroup) list).getChildAt(i);
                for (int textId : textIds) {
                    if (row.findViewById(textId) != null) {
                        rows.add(row);
                        // A row holding several of the ids is added once.
                        break;
                    }
                }
            }
        }
        return rows;
    }

    /** The rows of the lists shown in the activity that hold a view of one of the ids. */
    public static List<View> rows(Activity activity, int... textIds) {
        return rows(activity.getWindow().getDecorView(), textIds);
    }

    /** The row of the lists shown in the activity whose song title is the title, or null. */
    public static View row(Activity activity, String title) {
        for (View row : rows(activity, R.id.song_title_text_view)) {
            // getText returns a CharSequence that may be styled text, hence contentEquals rather
            // than equals.
            if (title.contentEquals(((TextView) row.findViewById(R.id.song_title_text_view)).getText()))
                return row;
        }
        return null;
    }

    /** A touch event of the action at (x, y) on the view. */
    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same; the last argument is the meta state. The pooled
        // event is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger's tap (down, then up) on the view. */
    public static void tap(View view) {
        // Both events at (5, 5), near the view's top-left corner.
        touch(view, MotionEvent.ACTION_DOWN, 5, 5);
        touch(view, MotionEvent.ACTION_UP, 5, 5);
    }

    /** The position of the effect in an FX pane's list. */
    public static int fxPosition(ListView list, String name) {
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            if (name.equals(list.getAdapter().getItem(position).toString()))
                return position;
        }
        throw new AssertionError("no effect " + name);
    }

    /** A tap on the effect in an FX pane's list. */
    public static void clickFx(ListView list, String name) {
        int position = fxPosition(list, name);
        // A null view: the list's item click listener gets only the position and id.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
    }

    /** The main looper runs what is due. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ten milliseconds for the app's background threads. */
    public static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Rethrown unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /** A folder of short WAV tones, each named by its title. */
    public static File makeMusicFolder(File folder, String... titles) throws IOException {
        folder.mkdirs();
        for (int i = 0; i < titles.length; i++) {
            // Each title gets its own pitch: 440, 660, 880 Hz for the first three.
            writeWav(new File(folder, titles[i] + ".wav"), 220 * (i + 2));
        }
        return folder;
    }

    /** Two seconds of a tone, 16-bit mono PCM at 44100 Hz. */
    public static File writeWav(File file, int frequency) throws IOException {
        // 88200 samples of 2 bytes: 176400 data bytes, and a RIFF size of 36 + 176400 = 176436.
        int rate = 44100, samples = rate * 2;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // WAV numbers are little-endian while DataOutputStream writes big-endian, hence
            // reverseBytes on each one.
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + samples * 2));
            out.writeBytes("WAVEfmt ");
            // A 16-byte fmt chunk: format 1 (PCM), one channel, the rate, a byte rate of 44100 x 2
            // = 88200, block align 2, 16 bits per sample.
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(rate));
            out.writeInt(Integer.reverseBytes(rate * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(samples * 2));
            for (int i = 0; i < samples; i++) {
                // An amplitude of 8000 out of 32767 keeps every sample in range.
                out.writeShort(Short.reverseBytes((short) (8000 * Math.sin(2 * Math.PI * frequency * i / rate))));
            }
        }
        return file;
    }

    /** Appends an INFO list of the tags (ids and texts in turn; a null text is left out) to a WAV file. */
    public static File tagWav(File file, String... tags) throws IOException {
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        info.write("INFO".getBytes(StandardCharsets.US_ASCII));
        // Tags must come in id and text pairs; an odd count throws on the missing text.
        for (int i = 0; i < tags.length; i += 2) {
            if (tags[i + 1] != null) {
                // Each text ends in a NUL, e.g. "Tester" becomes 7 bytes, which chunk pads to 8.
                chunk(info, tags[i], (tags[i + 1] + "\0").getBytes(StandardCharsets.UTF_8));
            }
        }
        // The INFO list goes in a LIST chunk, counted in the RIFF length.
        return appendChunk(file, "LIST", info.toByteArray());
    }

    /** Two seconds of a tone with the artist in its INFO list and the BPM and key in its ID3 tag. */
    public static void taggedWav(File file, int frequency, String bpm, String key) throws IOException {
        tagWav(writeWav(file, frequency), "IART", "Tester");
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        frame(frames, "TBPM", bpm);
        frame(frames, "TKEY", key);
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        tag.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte) frames.size()});
        tag.write(frames.toByteArray());
        appendChunk(file, "id3 ", tag.toByteArray());
    }

    private static void frame(ByteArrayOutputStream out, String id, String text) throws IOException {
        out.write(id.getBytes(StandardCharsets.US_ASCII));
        out.write(new byte[]{0, 0, 0, (byte) (text.length() + 1), 0, 0, 0});
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Appends a chunk to a WAV file, and counts it in the file's RIFF length. */
    public static File appendChunk(File file, String id, byte[] data) throws IOException {
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        chunk(chunk, id, data);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // The chunk goes at the end; the RIFF size at offset 4 becomes the file length less
            // the 8 bytes of "RIFF" and the size itself, e.g. 176436 for a 176444-byte file.
            out.seek(out.length());
            out.write(chunk.toByteArray());
            out.seek(4);
            out.write(littleEndian((int) out.length() - 8));
        }
        return file;
    }

    private static void chunk(ByteArrayOutputStream out, String id, byte[] data) throws IOException {
        out.write(id.getBytes(StandardCharsets.US_ASCII));
        out.write(littleEndian(data.length));
        out.write(data);
        // Chunks are word-aligned: an odd body gets one pad byte that its size does not count.
        if (data.length % 2 == 1)
            out.write(0);
    }

    private static byte[] littleEndian(int value) {
        // Least significant byte first, e.g. 16 gives the bytes 16, 0, 0, 0.
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /**
     * As a device does before any of the app's code runs: the app's own content providers (its
     * manifest's) are created. Robolectric otherwise creates them at their first query.
     */
    @SuppressWarnings("unchecked")
    private void createProviders() throws Exception {
        // GET_PROVIDERS is what fills info.providers; each provider is created with its own
        // ProviderInfo.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers) {
            Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name)).create(provider);
        }
    }

    /** Creates the app's providers, starts the launcher activity and follows the app for at most the given time. */
    public Activity launch(Duration limit) throws Exception {
        // Providers exist before the launcher activity runs any code.
        createProviders();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        startActivity(launcher);
        return runFor(limit);
    }

    /** Runs the app's main thread and background work, doing the host's part, until it settles. */
    public Activity runFor(Duration limit) throws Exception {
        // Each round gives background threads 10 ms of real time and advances the main looper by
        // 50 ms; the limit counts the 50 ms steps, so one second is 20 rounds. The whole limit
        // always runs, even once the app is idle.
        for (long waited = 0; waited < limit.toMillis(); waited += 50) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // A copy of the list, since startActivity adds to activities during the walk.
            for (Activity activity : startedActivities()) {
                Intent next;
                // Every queued start is taken, not just the last.
                while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
                    startActivity(next);
                }
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                // add is false for a request already answered, so none is answered twice.
                if (request != null && answered.add(request)) {
                    String[] asked = request.requestedPermissions;
                    shadowOf(app).grantPermissions(asked);
                    int[] granted = new int[asked.length];
                    java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                    // Every asked permission reported granted, as when the user allows them all.
                    activity.onRequestPermissionsResult(request.requestCode, asked, granted);
                }
            }
            Intent service;
            // Services the app started: a running one gets onStartCommand again, any other is
            // created.
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                startService(service);
            }
        }
        return current();
    }

    /** The activity in front: the last one started that is not finishing. */
    public Activity current() {
        // Newest first; finishing activities stay in the list until back removes them.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            if (!activity.isFinishing()) {
                return activity;
            }
        }
        // Null when none was started or all are finishing.
        return null;
    }

    /**
     * Back from the last activity that finished, as the system does it: it is destroyed, and the
     * one in front again gets its result (if it asked for one) and is resumed. Returns that one.
     */
    public Activity back() throws Exception {
        ActivityController<? extends Activity> finished = null, front = null;
        // Newest first: the first finishing activity, then the nearest one below it that is not
        // finishing.
        for (int i = activities.size() - 1; i >= 0 && front == null; i--) {
            ActivityController<? extends Activity> controller = activities.get(i);
            if (finished == null && controller.get().isFinishing()) {
                finished = controller;
            } else if (finished != null && !controller.get().isFinishing()) {
                front = controller;
            }
        }
        // Both must exist; with no finished activity, or none in front of it, this throws
        // NullPointerException.
        Activity done = finished.get();
        finished.pause().stop().destroy();
        activities.remove(finished);
        try {
            shadowOf(front.get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        } catch (RuntimeException notForResult) {
            // started without asking for a result
        }
        // A front that finished on receiving the result is not resumed.
        if (!front.get().isFinishing()) {
            front.restart().resume();
        }
        return runFor(Duration.ofMillis(500));
    }

    /**
     * Loads the song on the deck as the user does: the deck's collection button, the song's row in
     * the library, and back to the DJ screen with the library's result; a second after that result
     * for the load. Returns the DJ screen.
     */
    public Activity loadOnDeck(CrossDJActivity dj, int deck, String title) throws Exception {
        // One second for the library to open, then up to 100 rounds of 100 ms for the row to show.
        deck(dj, deck).getView().findViewById(R.id.collectionBtn).performClick();
        Activity library = runFor(Duration.ofSeconds(1));
        assertEquals(CollectionActivity.class, library.getClass());
        assertEquals(deck, library.getIntent().getIntExtra("PlayerIdx", -1));
        View row = null;
        for (int i = 0; i < 100 && row == null; i++) {
            runFor(Duration.ofMillis(100));
            row = row(library, title);
        }
        // The row is still null if the title never showed, and this then throws.
        row.performClick();
        runFor(Duration.ofMillis(200));
        // Picking a song finishes the library with its result.
        assertTrue(library.isFinishing());
        back();
        return runFor(Duration.ofMillis(500));
    }

    /**
     * As the system does once the activities above it finished: the activity in front, stopped
     * when another was started over it, is restarted and resumed. Returns it.
     */
    public Activity resumeCurrent() {
        Activity front = current();
        // There must be a front activity started by this host, or this throws
        // NullPointerException.
        controllerOf(front).restart().resume();
        return front;
    }

    /**
     * The system's part for activities that have finished: each is paused, stopped and destroyed.
     */
    public void closeFinished() {
        for (ActivityController<? extends Activity> c : activities) {
            // Finished ones stay in the list; isDestroyed keeps one from being torn down twice.
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
    }

    /** The user leaves the app (home): the activity in front is paused and stopped. */
    public void sendToBackground() {
        controllerOf(current()).pause().stop();
    }

    private ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        // Null for an activity this host did not start.
        return null;
    }

    private List<Activity> startedActivities() {
        List<Activity> started = new ArrayList<>();
        for (ActivityController<? extends Activity> controller : activities) {
            started.add(controller.get());
        }
        return started;
    }

    /**
     * Puts a web browser on the device: a page the app opens in it is loaded (its redirects
     * followed), and a redirect to another scheme than http(s) is handed to the app as a VIEW
     * intent, as a browser hands it over (see deliver).
     */
    public void installBrowser() throws PackageManager.NameNotFoundException {
        // startActivity matches this package, so anything resolving to the browser goes to browse.
        browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        // Registered with its filter so resolveActivity finds it for http and https VIEW intents.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    /**
     * Hands an intent to the app as the system does: to the activity in front when it is the one
     * the intent resolves to and is singleTop (onNewIntent), else to a new activity.
     */
    private void deliver(Intent intent) throws ClassNotFoundException {
        android.content.pm.ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        Activity front = current();
        // Only the front activity, and only when singleTop, gets onNewIntent; any other launch
        // mode starts a new activity.
        if (target != null && front != null && front.getClass().getName().equals(target.activityInfo.name)
                && target.activityInfo.launchMode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP) {
            controllerOf(front).newIntent(intent);
            return;
        }
        startActivity(intent);
    }

    private ComponentName browser;

    /** The browser loads the page; a redirect out of the web goes to the app. */
    private void browse(Uri page) throws ClassNotFoundException {
        String url = page.toString();
        try {
            // At most 10 redirects; the loop stops at the first URL that is not http(s).
            for (int i = 0; i < 10 && (url.startsWith("http://") || url.startsWith("https://")); i++) {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Redirects are followed by hand so each Location is seen, including one to
                // another scheme.
                connection.setInstanceFollowRedirects(false);
                int status = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                // A page that is not a redirect ends browsing, and nothing goes to the app.
                if (status / 100 != 3 || location == null)
                    return;
                url = location;
            }
        } catch (IOException e) {
            // A network error is printed and ends browsing without failing the test.
            System.out.println("Browser: " + e);
            return;
        }
        // Also reached after 10 http(s) redirects; such a URL goes nowhere.
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            deliver(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE));
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) throws ClassNotFoundException {
        ComponentName component = intent.getComponent();
        // Only an implicit intent is resolved; an explicit one is taken as named.
        boolean resolved = component == null;
        if (resolved) {
            android.content.pm.ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
            component = target == null ? null : new ComponentName(target.activityInfo.packageName, target.activityInfo.name);
        }
        if (component != null && browser != null && browser.getPackageName().equals(component.getPackageName())) {
            browse(intent.getData());
            return;
        }
        // An implicit intent resolving to nothing, or to another package, is printed and dropped.
        if (component == null || resolved && !app.getPackageName().equals(component.getPackageName())) {
            System.out.println("Host: no activity of the app for " + intent);
            return;
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
        Activity front = current();
        // setup runs the new activity up to resumed and visible before the old front is covered.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        // front was taken before the add, so it is the activity now covered; a finishing front is
        // left for back.
        if (front != null && front != controller.get() && !front.isFinishing()) {
            controllerOf(front).pause().stop();
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws ClassNotFoundException {
        // The intent must be explicit: its component names the service class.
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        // One instance per class: a second start reaches the one running.
        for (Service running : services) {
            if (running.getClass() == type) {
                running.onStartCommand(intent, 0, 0);
                return;
            }
        }
        services.add(Robolectric.buildService(type, intent).create().startCommand(0, 0).get());
    }
}
