/*
 * Drives the app under Robolectric through three flows against local servers: sharing a recorded
 * mix to an upload service after a refused and a granted sign-in, picking a track from the online
 * library onto a deck, and the OAuth 1 web-view sign-in followed by signed API calls. setUp points
 * the app's remote-media preference at the RemoteMediaServer before each test. tearDown resets
 * process-wide statics so one test cannot steer the next. UI tests must go through launch,
 * directly or via shareMix, before using host or screen, which stay null until then. Each wait is
 * a bounded polling loop that advances the host in small steps.
 */
package com.evlevan.crossdj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonix.android.api.OAuth1WebViewActivity;
import com.cyvonix.android.api.services.RdioCommonAPI;
import com.evlevan.common.djmix.api.DjMixJuce;
import com.evlevan.common.djmix.api.shadows.ShadowDjMixRemoteMedia;
import com.evlevan.crossdj.services.MusicService;
import com.evlevan.standins.OAuth1Server;
import com.evlevan.standins.RemoteMediaServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

/**
 * Sharing a mix to an upload service, the online library, and the streaming-service OAuth client,
 * each against its stand-in server on this machine (com.evlevan.standins).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class ShareTest {

    /**
     * Each test gets fresh folders and files, deleted afterwards; the music folder and the written
     * WAV and PNG files all live here.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The server comes from a process-wide get() and is cleared in setUp, not created per test.
     */
    private RemoteMediaServer server;
    /**
     * Set only by launch; every helper that clicks through the app needs launch to have run first.
     */
    private AppHost host;
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        server = RemoteMediaServer.get();
        server.clear();
        // commit() writes synchronously, so the URL is stored under MusicService's key before any
        // activity reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(MusicService.REMOTE_MEDIA_URL_KEY, server.url()).commit();
    }

    /** What the process keeps between screens goes back to a new process's. */
    @After
    public void tearDown() {
        // Each of these four lines resets state held in statics or system properties, which
        // outlives a test's activities and would otherwise carry over into the next test.
        AppHost.forgetLibraryScreen();
        DjMixJuce.urlHandler = null;
        ShadowDjMixRemoteMedia.resetRemoteMedia();
        // Only the OAuth test sets this property.
        System.clearProperty("cyvonix.url");
    }

    private void launch() throws Exception {
        File music = AppHost.makeMusicFolder(temp.newFolder("music"), "One");
        host = new AppHost(music);
        host.installBrowser();
        // The activity returned after up to ten seconds becomes screen, used later for view
        // lookups and the content resolver.
        screen = host.launch(Duration.ofSeconds(10));
    }

    /** A recorded mix, as the recorder files it, with the given cover; its share button in my mixes opens the share screen. */
    private ShareActivity shareMix(File mix, File cover) throws Exception {
        launch();
        // Columns are filled as the recorder files a mix; cover_art is null when no cover is
        // given, so the camera test starts with no picture.
        ContentValues values = new ContentValues();
        values.put("title", "My mix");
        values.put("duration", 2000);
        values.put("_data", mix.getPath());
        values.put("cover_art", cover == null ? null : cover.getPath());
        // The row is inserted before my mixes opens, so the list is built with it.
        screen.getContentResolver().insert(CrossMediaStore.MyMixes.CONTENT_URI, values);

        // my mixes, then the mix's share button
        screen.findViewById(R.id.toggle_more_view_btn).performClick();
        // The toggle reveals the panel holding myMixesButton; the 500 ms lets it appear before the
        // click.
        host.runFor(Duration.ofMillis(500));
        screen.findViewById(R.id.myMixesButton).performClick();
        Activity myMixes = host.runFor(Duration.ofSeconds(2));
        // The activity returned by runFor is taken as the one now shown; the class check fails
        // early if navigation went elsewhere.
        assertEquals(MyMixesActivity.class, myMixes.getClass());
        List<View> shareButton = new ArrayList<>();
        // Polls up to 50 times 100 ms; isShown skips buttons that exist but are not on screen. If
        // none turns up, get(0) throws and the test fails there.
        for (int i = 0; i < 50 && shareButton.isEmpty(); i++) {
            host.runFor(Duration.ofMillis(100));
            shareButton = AppHost.find(myMixes.getWindow().getDecorView(), v -> v.getId() == R.id.shareMixButton && v.isShown());
        }
        shareButton.get(0).performClick();
        // The cast fails if the share screen did not open within a second.
        return (ShareActivity) host.runFor(Duration.ofSeconds(1));
    }

    /** SoundCloud, picked in the services list, grants the sign-in; returns its upload screen. */
    private View signInToSoundCloud(ShareActivity share) throws Exception {
        ListView services = (ListView) share.findViewById(R.id.listUploadServices);
        // Row 0 of the services list, as the helper's own comment says, is SoundCloud.
        services.performItemClick(services.getChildAt(0), 0, 0);
        host.runFor(Duration.ofMillis(200));
        // Set right before the login click so this server grants the sign-in.
        server.grantSignIn = true;
        fragment(share, "SOUNDCLOUD::login").getView().findViewById(R.id.loginBtn).performClick();
        host.runFor(Duration.ofSeconds(2));
        // fragment() asserts the "logged" fragment exists, so a failed sign-in fails here rather
        // than later.
        return fragment(share, "SOUNDCLOUD::logged").getView();
    }

    @Test
    public void recordedMixIsSharedAfterARefusedAndAGrantedSignIn() throws Exception {
        // a recorded mix, as the recorder files it, with a cover
        File mix = AppHost.writeWav(new File(temp.getRoot(), "My mix.wav"), 330);
        File cover = temp.newFile("cover.png");
        // try-with-resources closes the stream, so every PNG byte is on disk before it is compared
        // with what the server received.
        try (OutputStream out = new FileOutputStream(cover)) {
            // PNG is lossless, so the quality argument 100 does not change the bytes.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShareActivity share = shareMix(mix, cover);

        // Mixcloud (the first service shown) refuses the login: its login screen stays
        server.grantSignIn = false;
        fragment(share, "MIXCLOUD::login").getView().findViewById(R.id.loginBtn).performClick();
        host.runFor(Duration.ofSeconds(2));
        // Both checks are needed: the login fragment still visible, and no logged fragment
        // created.
        assertTrue(fragment(share, "MIXCLOUD::login").isVisible());
        assertNull(share.getSupportFragmentManager().findFragmentByTag("MIXCLOUD::logged"));

        // SoundCloud, picked in the services list, grants it: the upload screen shows the account
        View upload = signInToSoundCloud(share);
        // The account name fills in asynchronously; waits up to 50 steps for non-empty text.
        for (int i = 0; i < 50 && ((TextView) upload.findViewById(R.id.loggedName)).getText().length() == 0; i++)
            host.runFor(Duration.ofMillis(100));
        assertEquals("dj", ((TextView) upload.findViewById(R.id.loggedName)).getText().toString());
        assertEquals("My mix", ((TextView) upload.findViewById(R.id.mixTitle)).getText().toString());

        ((EditText) upload.findViewById(R.id.mixTitle)).setText("Friday mix");
        ((EditText) upload.findViewById(R.id.mixComments)).setText("Live at home");
        ((EditText) upload.findViewById(R.id.mixTags)).setText("house, live");
        // Expected to arrive at the server as sharing=private, checked below.
        upload.findViewById(R.id.privacyPrivate).performClick();
        upload.findViewById(R.id.confirmPublishButton).performClick();
        // The upload is asynchronous, so the server's track list is polled until one arrives.
        for (int i = 0; i < 50 && server.tracks("soundcloud").isEmpty(); i++)
            host.runFor(Duration.ofMillis(100));

        assertTrue(share.isFinishing());
        assertEquals(1, server.tracks("soundcloud").size());
        // Gives the toast time to post before reading it.
        host.runFor(Duration.ofMillis(200));
        assertEquals("SoundCloud: upload of Friday mix finished", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        RemoteMediaServer.Track sent = server.tracks("soundcloud").get(0);
        assertEquals("dj", sent.userName);
        // Byte-for-byte comparisons prove the mix and the cover reached the server unchanged.
        assertArrayEquals(Files.readAllBytes(mix.toPath()), Files.readAllBytes(sent.file.toPath()));
        assertArrayEquals(Files.readAllBytes(cover.toPath()), Files.readAllBytes(sent.artwork.toPath()));
        assertEquals("Friday mix", sent.fields.get("title"));
        assertEquals("Live at home", sent.fields.get("description"));
        assertEquals("house, live", sent.fields.get("tags"));
        assertEquals("private", sent.fields.get("sharing"));
        // The service that refused the sign-in received nothing.
        assertTrue(server.tracks("mixcloud").isEmpty());
    }

    @Test
    public void aCameraThatGivesNoPictureBackIsReported() throws Exception {
        ShareActivity share = shareMix(AppHost.writeWav(new File(temp.getRoot(), "My mix.wav"), 330), null);
        View upload = signInToSoundCloud(share);

        // the cover, then the camera, which gives back an intent with neither a picture nor extras
        upload.findViewById(R.id.cover).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        host.runFor(Duration.ofMillis(200));
        // Delivers RESULT_OK with an empty Intent as the answer to the ACTION_IMAGE_CAPTURE
        // request, so the activity gets neither data nor extras and must show cannot_load_picture.
        shadowOf(share).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK, new Intent());
        host.runFor(Duration.ofMillis(200));
        assertEquals(share.getString(R.string.cannot_load_picture), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlineLibraryListsTheCatalogueAndLoadsATrackOnADeck() throws Exception {
        // Added before launch; the order of these two adds is the row order asserted below.
        server.add("soundcloud", AppHost.writeWav(temp.newFile("deep.wav"), 110), "Deep Tone", "Someone");
        server.add("soundcloud", AppHost.writeWav(temp.newFile("bright.wav"), 880), "Bright Tone", "Other");
        launch();
        PlayerFragment deck = AppHost.deck((CrossDJActivity) screen, 0);
        deck.getView().findViewById(R.id.collectionBtn).performClick();
        Activity library = host.runFor(Duration.ofSeconds(1));
        assertEquals(CollectionActivity.class, library.getClass());
        library.findViewById(R.id.nav_soundcloud).performClick();
        host.runFor(Duration.ofMillis(300));
        library.findViewById(R.id.soundcloudWelcomeExploreBtn).performClick();

        List<String> rows = new ArrayList<>();
        ListView list = null;
        // The list is looked up again each pass because it may not exist yet; rows() returns empty
        // for null, so the loop keeps waiting.
        for (int i = 0; i < 50 && rows.size() < 2; i++) {
            host.runFor(Duration.ofMillis(100));
            list = (ListView) library.findViewById(R.id.soundcloud_list);
            rows = rows(list);
        }
        assertEquals("[Deep Tone / Someone, Bright Tone / Other]", rows.toString());

        // Position 1 is "Bright Tone", the track the deck must then show.
        list.performItemClick(list.getChildAt(1), 1, 0);
        host.runFor(Duration.ofSeconds(1));
        assertTrue(library.isFinishing());
        // Once the library finishes, back returns to the main screen holding the deck.
        host.back();
        host.runFor(Duration.ofMillis(500));
        assertEquals("Bright Tone", ((TextView) deck.getView().findViewById(R.id.songTitle)).getText().toString());
        assertEquals("-0:02", ((TextView) deck.getView().findViewById(R.id.songDuration)).getText().toString());
    }

    @Test
    public void oauthClientGetsATokenAndCallsTheApiAndARefusalIsReported() throws Exception {
        OAuth1Server service = OAuth1Server.get();
        System.setProperty("cyvonix.url", service.url());
        // This key and secret must match the ones signIn puts in the intent and the consumer
        // below, or signing fails.
        service.addConsumer("appkey", "appsecret");

        service.grantSignIn = true;
        ActivityController<OAuth1WebViewActivity> signIn = signIn();
        assertEquals(Activity.RESULT_OK, shadowOf(signIn.get()).getResultCode());
        Intent result = shadowOf(signIn.get()).getResultIntent();
        CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer("appkey", "appsecret");
        // The token and secret come from the sign-in activity's result intent.
        consumer.setTokenWithSecret(result.getStringExtra(OAuth1WebViewActivity.EXTRA_TOKEN),
                result.getStringExtra(OAuth1WebViewActivity.EXTRA_TOKEN_SECRET));
        JSONObject user = RdioCommonAPI.apiMethodRequest("currentUser", null, consumer);
        assertEquals("ok", user.getString(RdioCommonAPI.RESPONSE_STATUS));
        assertEquals("Listener", user.getJSONObject(RdioCommonAPI.RESPONSE_RESULT).getString("firstName"));

        // a token the service did not issue is refused
        consumer.setTokenWithSecret("forged", "forged");
        try {
            RdioCommonAPI.apiMethodRequest("currentUser", null, consumer);
            // AssertionError is an Error, not an Exception, so the catch below does not swallow it
            // and the test fails.
            throw new AssertionError("accepted a forged token");
        } catch (Exception e) {
            // Compared by simple name because the exception class is not imported here.
            assertEquals("RdioAuthorisationException", e.getClass().getSimpleName());
        }

        // the user refuses on the service's page
        service.grantSignIn = false;
        signIn = signIn();
        // A refusal ends the activity with RESULT_CANCELED and an error code extra instead of a
        // token.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(signIn.get()).getResultCode());
        assertEquals(OAuth1WebViewActivity.ErrorCode.UNAUTHORIZED_RESPONSE.name(),
                shadowOf(signIn.get()).getResultIntent().getStringExtra(OAuth1WebViewActivity.EXTRA_ERROR_CODE));
    }

    /** The sign-in activity, its web view used as the user does: the page it loads redirects to the callback. */
    private ActivityController<OAuth1WebViewActivity> signIn() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OAuth1WebViewActivity.class)
                .putExtra(OAuth1WebViewActivity.EXTRA_CONSUMER_KEY, "appkey")
                .putExtra(OAuth1WebViewActivity.EXTRA_CONSUMER_SECRET, "appsecret");
        // A non-null resolution means the manifest declares the activity.
        assertNotNull("declared, so a caller can start it", RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        ActivityController<OAuth1WebViewActivity> controller = Robolectric.buildActivity(OAuth1WebViewActivity.class, intent).setup();
        // The web view is taken as the first child of the content view.
        WebView webView = (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        // Up to 100 idles, waiting for the activity to load the service's page.
        for (int i = 0; i < 100 && shadowOf(webView).getLastLoadedUrl() == null; i++)
            idle();
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        // Redirects are off so the 302 and its Location header can be read rather than followed.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        // Hands the callback URL to the activity's WebViewClient as the web view would; true means
        // the client intercepts it instead of loading it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page.getHeaderField("Location")));
        // Finishing can follow work off the main thread, so idle is repeated until the activity
        // finishes or 100 rounds pass.
        for (int i = 0; i < 100 && !controller.get().isFinishing(); i++)
            idle();
        assertTrue(controller.get().isFinishing());
        return controller;
    }

    private static void idle() throws InterruptedException {
        // The sleep lets other threads progress; idle() then runs whatever they posted to the main
        // looper.
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment fragment(ShareActivity share, String tag) {
        Fragment fragment = share.getSupportFragmentManager().findFragmentByTag(tag);
        // The tag is the assertion message, so a missing fragment names itself.
        assertNotNull(tag, fragment);
        return fragment;
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // getChildCount covers only laid-out children; each row is read as "text1 / text2", e.g.
        // "Deep Tone / Someone".
        for (int i = 0; list != null && i < list.getChildCount(); i++)
            rows.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText() + " / "
                    + ((TextView) list.getChildAt(i).findViewById(android.R.id.text2)).getText());
        return rows;
    }
}
