/*
 * Robolectric tests that start the whole app through AppHost, fill the media queue from deck A's
 * library and turn automix on from the more-view. They then check the deck titles and which deck
 * plays, queue moves and removals, the playback service's notification and bound client, and
 * NORMAL-mode playback. The fields host and screen are set only by launch(), so every test calls
 * it, directly or through launchAndSendThreeSongsToAutomix, before using them. Each click or
 * service call is followed by host.runFor or a looper idle so its posted work runs before the
 * checks, and newProcess resets the app's statics around every test.
 */
package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.evlevan.common.db.PlaylistManager;
import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.shadows.ShadowDjMixAutoDj;
import com.evlevan.common.djmix.api.shadows.ShadowDjMixListening;
import com.evlevan.common.media.CurrentMedia;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.common.service.IMusicService;
import com.evlevan.common.service.IMusicServiceCallback;
import com.evlevan.common.service.MixEngineService;
import com.evlevan.crossdj.providers.CrossContentProvider;
import com.evlevan.crossdj.services.MusicService;
import com.evlevan.crossdj.utils.iabTools.IabHelper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Automix over the play queue, the queue itself and the playback service, through the running
 * app: three songs are sent to automix by picking the first of them in deck A's library, then the
 * more-view's automix button starts the mix. The app allows no NORMAL mode, so the session of that
 * mode (the platform MediaPlayer) is tried on a session created with it allowed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class AutomixTest {

    /**
     * Gives each test a new folder for its music files, so the three WAV files of one test never
     * meet those of another.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Set by launch(); it stays null in a test that builds its state without the app, such as the
     * NORMAL-mode test.
     */
    private AppHost host;
    private CrossDJActivity screen;

    /** The app is launched and the three songs' list is sent to automix from deck A's library. */
    private void launchAndSendThreeSongsToAutomix() throws Exception {
        launch();
        sendThreeSongsToAutomix();
    }

    private void launch() throws Exception {
        // Registered before the app starts, so the launched app already sees the "automix" test
        // purchase; tearDown clears it again.
        IabHelper.setTestPurchase("automix");
        // The names fix the queue order the assertions expect: Alpha, Beta, Gamma.
        File music = AppHost.makeMusicFolder(temp.newFolder("music"), "Alpha", "Beta", "Gamma");
        host = new AppHost(music);
        screen = (CrossDJActivity) host.launch(Duration.ofSeconds(10));
        host.closeFinished();
    }

    private void sendThreeSongsToAutomix() throws Exception {
        // Deck index 0 is deck A; its collection button opens the library, which runFor returns
        // once two seconds have run.
        AppHost.deck(screen, 0).getView().findViewById(R.id.collectionBtn).performClick();
        Activity library = host.runFor(Duration.ofSeconds(2));
        AppHost.row(library, "Alpha").performClick();
        // Polls in 100 ms steps, at most 100 times (about ten seconds), until the queue holds
        // three songs and the library has finished; for example, if both hold after the seventh
        // step the loop ends there.
        for (int i = 0; i < 100 && (MediaQueue.getInstance().getCount() < 3 || !library.isFinishing()); i++)
            host.runFor(Duration.ofMillis(100));
        // Goes back to the main screen from the library.
        host.back();
        // Deck A's media loader at slot 0 has to hold a song before the checks read its title;
        // this waits at most 100 steps of 100 ms.
        for (int i = 0; i < 100 && MixSession.getDjMixInstance().mediaLoader().getMedia(0) == null; i++)
            host.runFor(Duration.ofMillis(100));
        host.runFor(Duration.ofMillis(500));
    }

    /**
     * A new process for each test, as a device starts the app in: what the last one left in the
     * app's statics (the mix session and its mode listeners, the queue, its current media and what
     * plays, the playlist manager, the engine stand-in's listeners) is dropped; the listener this
     * test's application registered stays.
     */
    @Before
    @After
    public void newProcess() {
        ((Set<?>) ReflectionHelpers.getStaticField(MixSession.class, "listeners")).clear();
        // A session is destroyed only when some mode was set, so a test that never created one
        // skips the destroy.
        if (MixSession.getCurrentMode() != MixSession.Mode.NOTSET)
            MixSession.destroy();
        MixSession.registerModeListener(((CrossDJApplication) RuntimeEnvironment.getApplication()).automixEngine);
        AppHost.forgetMediaQueue();
        ReflectionHelpers.setStaticField(PlaylistManager.class, "sInstance", null);
        // A new two-entry array, one flag per deck and all false, so no deck counts as playing at
        // the start.
        ReflectionHelpers.setStaticField(CurrentMedia.class, "isPlaying", new boolean[2]);
        ShadowDjMixListening.reset();
    }

    @After
    public void tearDown() {
        // Without this the "automix" test purchase would stay in IabHelper for the next test.
        IabHelper.clearTestPurchases();
    }

    @Test
    public void automixPlaysTheSongsInTurnAndGoesToNextAndPrevious() throws Exception {
        launchAndSendThreeSongsToAutomix();
        // Deck A already shows the first song of the queue before automix starts.
        assertEquals("Alpha", title(0));
        screen.findViewById(R.id.toggle_more_view_btn).performClick();
        screen.findViewById(R.id.autoMixButton).performClick();
        host.runFor(Duration.ofSeconds(1));

        TextView label = (TextView) screen.findViewById(R.id.automix_label);
        assertEquals(View.VISIBLE, label.getVisibility());
        // The label is the automixing string filled with the all_tracks string, because the whole
        // queue is mixed.
        assertEquals(screen.getString(R.string.automixing, screen.getString(R.string.all_tracks)), label.getText().toString());
        assertTrue(screen.findViewById(R.id.autoMixButton).isSelected());
        assertEquals(MixSession.Mode.AUTOMIX, MixSession.getCurrentMode());
        // Alpha plays on deck A, Beta waits on the free deck B.
        assertEquals("Alpha Beta A", decks());

        // Simulates the end of the playing track: deck B starts Beta, and the free deck A loads
        // the next song, Gamma.
        ShadowDjMixAutoDj.endOfTrack();
        host.runFor(Duration.ofSeconds(1));
        assertEquals("Gamma Beta B", decks());

        // Next moves play to Gamma on deck A, and deck B loads Alpha, the song after Gamma in the
        // three-song queue.
        mediaButton(MixEngineService.ACTION_NEXT);
        assertEquals("Gamma Alpha A", decks());

        // Previous goes back to Beta, which plays on deck B while deck A keeps Gamma.
        mediaButton(MixEngineService.ACTION_PREVIOUS);
        assertEquals("Gamma Beta B", decks());
        assertEquals("Beta", MediaQueue.currentMedia.getCurrentMedia().title);

        // A second click on the same button turns automix off: the mode goes back to MANUAL, the
        // label is hidden and no deck plays, though both titles stay.
        screen.findViewById(R.id.autoMixButton).performClick();
        host.runFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, label.getVisibility());
        assertEquals(MixSession.Mode.MANUAL, MixSession.getCurrentMode());
        assertEquals("Gamma Beta -", decks());
    }

    @Test
    public void automixRefusedOnAnEmptyQueueLeavesTheAppInManualMode() throws Exception {
        // Only the app is launched, so the queue is still empty when automix is asked for.
        launch();
        screen.findViewById(R.id.toggle_more_view_btn).performClick();
        screen.findViewById(R.id.autoMixButton).performClick();
        host.runFor(Duration.ofSeconds(1));
        assertEquals(MixSession.Mode.MANUAL, MixSession.getCurrentMode());
        assertFalse(screen.findViewById(R.id.autoMixButton).isSelected());

        // The more-view opened above stays open, so the automix button can be clicked again
        // without the toggle.
        sendThreeSongsToAutomix();
        screen.findViewById(R.id.autoMixButton).performClick();
        host.runFor(Duration.ofSeconds(1));
        assertEquals("Alpha Beta A", decks());
    }

    @Test
    public void theQueueHoldsTheSongsInOrderAndIsMovedAndRemoved() throws Exception {
        launchAndSendThreeSongsToAutomix();
        MediaQueue queue = MediaQueue.getInstance();
        assertEquals("[Alpha, Beta, Gamma]", queueTitles(queue).toString());

        // Moving position 0 to 2 takes Alpha out of the front and puts it last.
        queue.move(0, 2);
        assertEquals("[Beta, Gamma, Alpha]", queueTitles(queue).toString());

        // Position 1 is Gamma after the move; the call returns true when it removes it.
        assertTrue(queue.removeMediaAtPosition(1));
        assertEquals("[Beta, Alpha]", queueTitles(queue).toString());
    }

    @Test
    public void theServiceNotifiesTheTrackAndAnswersItsActionsAndABoundClient() throws Exception {
        launchAndSendThreeSongsToAutomix();
        screen.findViewById(R.id.toggle_more_view_btn).performClick();
        screen.findViewById(R.id.autoMixButton).performClick();
        host.runFor(Duration.ofSeconds(1));
        // The notification is read only after the app has gone to the background.
        host.sendToBackground();
        host.runFor(Duration.ofSeconds(1));

        Notification notification = notification();
        assertEquals("Alpha", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // previous, pause (it plays), next
        assertEquals(3, notification.actions.length);
        // Action 2 is next, so the title turns from Alpha to Beta.
        notification.actions[2].actionIntent.send();
        host.runFor(Duration.ofSeconds(1));
        assertEquals("Beta", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Action 1 pauses and then resumes; the notification is fetched again each time because
        // the service may post a new one after every change.
        notification().actions[1].actionIntent.send();
        host.runFor(Duration.ofSeconds(1));
        assertFalse(MixSession.isAnythingPlaying());
        notification().actions[1].actionIntent.send();
        host.runFor(Duration.ofSeconds(1));
        assertTrue(MixSession.isAnythingPlaying());

        // Action 0 is previous, back from Beta to Alpha.
        notification().actions[0].actionIntent.send();
        host.runFor(Duration.ofSeconds(1));
        assertEquals("Alpha", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Another app bound to the service.
        IBinder binder = Robolectric.buildService(MusicService.class).get().onBind(new Intent(host.app, MusicService.class));
        IMusicService client = IMusicService.Stub.asInterface(binder);
        // Collects the titles and states the callback reports, in the order they arrive.
        final List<String> heard = new ArrayList<>();
        client.registerCallback(new IMusicServiceCallback.Stub() {
            @Override
            public void trackHasChanged(String title, String artist, String album) {
                heard.add(title);
            }

            @Override
            public void stateHasChanged(boolean isPlaying) {
                heard.add(isPlaying ? "playing" : "stopped");
            }
        });
        assertTrue(client.isPlaying());
        assertEquals(new File(temp.getRoot(), "music/Alpha.wav").getAbsolutePath(), client.getPath());
        assertTrue(client.duration() > 0);
        client.next();
        host.runFor(Duration.ofSeconds(1));
        assertTrue(client.getPath().endsWith("Beta.wav"));
        client.pause();
        host.runFor(Duration.ofSeconds(1));
        assertFalse(client.isPlaying());
        // Only the next and the pause are heard, so registering the callback did not report the
        // current track or state.
        assertEquals("[Beta, stopped]", heard.toString());
    }

    @Test
    public void theNormalModePlaysTheQueueWithTheMediaPlayer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Storage is marked mounted before the provider is created and the songs are inserted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File music = AppHost.makeMusicFolder(temp.newFolder("music"), "Alpha", "Beta", "Gamma");
        // The provider is created under its authority so that the content resolver's inserts below
        // reach it.
        Robolectric.buildContentProvider(CrossContentProvider.class).create(CrossContentProvider.AUTHORITY);
        long[] trackIds = {11, 12, 13};
        String[] titles = {"Alpha", "Beta", "Gamma"};
        for (int i = 0; i < 3; i++) {
            ContentValues values = new ContentValues();
            values.put("track_id", trackIds[i]);
            values.put("title", titles[i]);
            values.put("_data", new File(music, titles[i] + ".wav").getAbsolutePath());
            // Each row says the song lasts 2000 ms, the same length given to the media player
            // below.
            values.put("duration", 2000);
            app.getContentResolver().insert(CrossMediaStore.Collection.CONTENT_URI, values);
            // The host's part: the platform player knows the file's length.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(values.getAsString("_data"))),
                    new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        // The queue is built from the three track ids, in the same order as the titles, and loops.
        MediaQueue.getInstance(app).add(new PlaylistManager.AddPlaylistParameter(trackIds), MediaQueue.QueueMode.LOOPED);
        // Both AUTOMIX and NORMAL are allowed here, unlike in the launched app; NoInitializer is
        // passed as the session's initializer.
        MixSession.create(app, new MixSession.Mode[]{MixSession.Mode.AUTOMIX, MixSession.Mode.NORMAL}, new AppHost.NoInitializer());
        // Right after create, the session in use is the DJ-mix one.
        assertSame(MixSession.getDjMixInstance(), MixSession.getInstance());

        // Switching to NORMAL returns true and makes the platform-player session the one in use.
        assertTrue(MixSession.setCurrentMode(MixSession.Mode.NORMAL, app));
        assertSame(MixSession.getAPInstance(), MixSession.getInstance());
        shadowOf(Looper.getMainLooper()).idle();
        MixSession.handlePlayRequest();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Alpha", MediaQueue.currentMedia.getCurrentMedia().title);
        assertTrue(MixSession.isAnythingPlaying());

        // 2500 ms runs past the 2000 ms length of Alpha, so the player has moved on to Beta.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("Beta", MediaQueue.currentMedia.getCurrentMedia().title);
        // Next skips from Beta to Gamma.
        MixSession.handleNextRequest();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Gamma", MediaQueue.currentMedia.getCurrentMedia().title);
    }

    private void mediaButton(String action) throws Exception {
        // Sends the action to MusicService the way a media button does, then runs one second so
        // the decks change before the checks.
        host.app.startService(new Intent(host.app, MusicService.class).setAction(action));
        host.runFor(Duration.ofSeconds(1));
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // Fails the test unless exactly one notification is shown.
        assertEquals(1, all.size());
        return all.get(0);
    }

    private String title(int playerIdx) {
        return ((TextView) AppHost.deck(screen, playerIdx).getView().findViewById(R.id.songTitle)).getText().toString();
    }

    /** The titles on deck A and deck B, and the deck that plays (A, B or -). */
    private String decks() {
        IMixPlayer player = MixSession.getDjMixInstance().player();
        // Deck A is checked first, so if both decks played, only A would be reported.
        String playing = player.getPlayerState(0) == IMixPlayer.PlayerState.PLAY ? "A"
                : player.getPlayerState(1) == IMixPlayer.PlayerState.PLAY ? "B" : "-";
        return title(0) + " " + title(1) + " " + playing;
    }

    private static List<String> queueTitles(MediaQueue queue) {
        List<String> titles = new ArrayList<>();
        // Reads each queue position from 0 to getCount() - 1, so the list keeps the queue's order.
        for (int i = 0; i < queue.getCount(); i++)
            titles.add(queue.getMediaInfo(i).title);
        return titles;
    }
}
