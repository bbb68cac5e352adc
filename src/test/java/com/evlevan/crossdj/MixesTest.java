/*
 * Each test launches the DJ screen on a two-track library ("One", "Two"), opens its more-view and
 * works the record button, then checks what the recording left: files in the public Music/CrossDJ
 * folder, rows of the app's my-mixes provider, the my-mixes and edit screens, and the session
 * history in a deck's library. The purchase goes through IabHelper's test hooks: a record click
 * without the pack is cancelled, approveNextPurchase lets the next click buy, and a further click
 * starts recording. Time moves only through host.runFor, which also moves SystemClock, so
 * durations are measured on that clock. endTheAppProcess clears process-wide state after each
 * test.
 */
package com.evlevan.crossdj;

import static com.evlevan.crossdj.AppHost.deck;
import static com.evlevan.crossdj.AppHost.row;
import static com.evlevan.crossdj.AppHost.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evlevan.common.db.SessionManager;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.shadows.ShadowDjMixListening;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.crossdj.utils.iabTools.IabHelper;
import com.evlevan.crossdj.widgets.CrossButton;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Recording a mix from the DJ screen's more-view, my mixes (list, preview, load on a deck, edit,
 * delete) and the session history, each through the app's own screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class MixesTest {

    /**
     * Gives each test a fresh folder for the music library.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Lets setUp read the running test's name, which picks the recording format.
     */
    @Rule
    public TestName test = new TestName();

    private AppHost host;
    private CrossDJActivity screen;
    /**
     * The more-view's record button, shared by the tests and the recording helpers.
     */
    private CrossButton record;

    @Before
    public void startTheApp() throws Exception {
        // Clears any purchase approved by an earlier test, so each test starts without the pack.
        IabHelper.clearTestPurchases();
        // The device has room (the recorder checks free space before it starts).
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        // A test of the Ogg format first sets Settings > recording format "Ogg" (rec_type 1), as a
        // user does; read when the engine starts. The others record in the default, AAC in MP4.
        if (test.getMethodName().contains("Ogg"))
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("rec_type", 1).commit();
        host = new AppHost(AppHost.makeMusicFolder(temp.newFolder("music"), "One", "Two"));
        screen = (CrossDJActivity) host.launch(Duration.ofSeconds(10));
        // The record button lives in the more-view; 500 ms lets it open.
        screen.findViewById(R.id.toggle_more_view_btn).performClick();
        host.runFor(Duration.ofMillis(500));
        record = (CrossButton) screen.findViewById(R.id.recordButton);
    }

    /**
     * The app's process ends with the test: the engine session and the process-wide singletons
     * (session manager, media queue and its current media) go with it, and so does the engine
     * stand-in's state (Robolectric does not reset it), as the next test's app starts in a new
     * process.
     */
    @After
    public void endTheAppProcess() {
        // The two mode listeners are removed before the session is destroyed.
        MixSession.unRegisterModeListener(SessionManager.getInstance(RuntimeEnvironment.getApplication()));
        MixSession.unRegisterModeListener(MediaQueue.currentMedia);
        MixSession.destroy();
        // Clearing the static instance makes the next SessionManager.getInstance build a new
        // manager for the next app.
        ReflectionHelpers.setStaticField(SessionManager.class, "sSessionManagerInstance", null);
        AppHost.forgetMediaQueue();
        ShadowDjMixListening.reset();
    }

    @Test
    public void recordButtonRecordsTheMixToAnOggFileOnceThePackIsBought() throws Exception {
        // Without the pack the click opens the store's purchase flow, which the test billing
        // cancels; nothing is recorded and no file appears.
        record.performClick();
        host.runFor(Duration.ofMillis(500));
        assertFalse("locked without the pack: the store's purchase flow, cancelled", record.isSelected());
        assertEquals(0, mixFiles().length);

        // With the purchase approved this click only buys.
        IabHelper.approveNextPurchase();
        record.performClick();
        host.runFor(Duration.ofMillis(500));
        assertFalse("buying does not start recording", record.isSelected());
        // The start time is read just before the click that starts recording, to compare with the
        // stored duration.
        long start = SystemClock.uptimeMillis();
        record.performClick();
        host.runFor(Duration.ofSeconds(3));
        assertTrue(record.isSelected());
        // After 3 s the timer may read any of 00:02 to 00:09, as the pattern allows.
        assertTrue(record.getTextToDisplay(), record.getTextToDisplay().matches("00:0[2-9]"));

        long recorded = SystemClock.uptimeMillis() - start;
        record.performClick();
        // Stopping ends the recording; waitForMix polls until its row is in my mixes.
        Cursor mix = waitForMix();
        assertFalse(record.isSelected());
        assertEquals("RECORD", record.getTextToDisplay());
        File[] files = mixFiles();
        assertEquals(1, files.length);
        // One visible file, .ogg from the Ogg setting; the provider's _data is its path and its
        // title is the file name without the extension.
        assertTrue(files[0].getName().endsWith(".ogg"));
        assertEquals(files[0].getPath(), mix.getString(mix.getColumnIndex("_data")));
        assertEquals(files[0].getName().replace(".ogg", ""), mix.getString(mix.getColumnIndex("title")));
        long duration = mix.getLong(mix.getColumnIndex("duration"));
        // The stored duration must be within 100 ms of the clock time between the start and stop
        // clicks.
        assertTrue("duration " + duration + " of " + recorded, Math.abs(duration - recorded) < 100);
        mix.close();
    }

    @Test
    public void myMixesListsPreviewsLoadsEditsAndDeletesTheRecordedMix() throws Exception {
        recordFor(Duration.ofSeconds(4));
        Cursor mix = waitForMix();
        String title = mix.getString(mix.getColumnIndex("title"));
        File file = new File(mix.getString(mix.getColumnIndex("_data")));
        mix.close();
        assertTrue(file.getName(), file.getName().endsWith(".mp4"));
        // Recording goes to a temporary file renamed when done, and the temporary name must be
        // gone.
        assertFalse("renamed from the temporary name", new File(file.getParentFile(), "____recordTMP.mp4").exists());

        Activity mixes = openMyMixes();
        View row = row(mixes, title);
        // A 4 s recording is listed as "00:04".
        assertEquals("00:04", ((TextView) row.findViewById(R.id.song_duration_text_view)).getText().toString());

        // Preview: the bottom bar plays it; the play button again stops it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        row.findViewById(R.id.playMixButton).performClick();
        host.runFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, mixes.findViewById(R.id.myMixBottomLayout).getVisibility());
        assertEquals(title, ((TextView) mixes.findViewById(R.id.selectedMix)).getText().toString());
        assertTrue(row(mixes, title).findViewById(R.id.playMixButton).isSelected());
        row(mixes, title).findViewById(R.id.playMixButton).performClick();
        host.runFor(Duration.ofMillis(200));
        assertEquals(View.GONE, mixes.findViewById(R.id.myMixBottomLayout).getVisibility());

        // Edit: name and comments, saved.
        row(mixes, title).findViewById(R.id.editMixButton).performClick();
        // runFor returns the activity now in front, here the edit screen.
        Activity edit = host.runFor(Duration.ofMillis(500));
        assertEquals(EditMyMixActivity.class, edit.getClass());
        EditText name = (EditText) edit.findViewById(R.id.mixName);
        assertEquals(title, name.getText().toString());
        assertTrue(((TextView) edit.findViewById(R.id.mixComments)).getText().toString().startsWith("Tracklist:"));
        edit.getActionBar().getCustomView().findViewById(R.id.mixActionEdit).performClick();
        name.setText("Friday mix");
        ((EditText) edit.findViewById(R.id.mixComments)).setText("Warm-up");
        edit.getActionBar().getCustomView().findViewById(R.id.mixActionSave).performClick();
        // After save the name field is disabled again.
        assertFalse(name.isEnabled());
        // Both screens are finished by hand and the DJ screen resumed, so the next openMyMixes
        // starts from it.
        edit.finish();
        mixes.finish();
        host.resumeCurrent();

        // Load on a deck: the row, then "deck B".
        mixes = openMyMixes();
        // A row click offers the decks in a dialog; item 1 is deck B.
        row(mixes, "Friday mix").performClick();
        host.runFor(Duration.ofMillis(500));
        AlertDialog decks = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        decks.getListView().performItemClick(null, 1, 1);
        host.runFor(Duration.ofMillis(200));
        // Picking a deck finishes my mixes; back then returns to the DJ screen, where deck B shows
        // the saved name.
        assertTrue(mixes.isFinishing());
        host.back();
        host.runFor(Duration.ofMillis(500));
        assertEquals("Friday mix", ((TextView) deck(screen, 1).getView().findViewById(R.id.songTitle)).getText().toString());

        // Delete, from the edit screen's menu.
        mixes = openMyMixes();
        row(mixes, "Friday mix").findViewById(R.id.editMixButton).performClick();
        edit = host.runFor(Duration.ofMillis(500));
        // The delete item is fired straight through onOptionsItemSelected with the shadow's menu
        // item; the confirm dialog's positive button deletes.
        edit.onOptionsItemSelected(shadowOf(edit).getOptionsMenu().findItem(R.id.mix_action_delete));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.runFor(Duration.ofMillis(200));
        assertTrue(edit.isFinishing());
        // The file itself is removed from storage, not only the row.
        assertFalse(file.exists());
        mixes.finish();
        host.resumeCurrent();
        mixes = openMyMixes();
        // Reopened, the list shows its empty view: no mix row is left.
        assertEquals(View.VISIBLE, mixes.findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void tracksPlayedWhileRecordingAreListedUnderTheRecordingSession() throws Exception {
        // Recording is on first, so the loads and plays below fall in its session.
        startRecording();
        host.loadOnDeck(screen, 0, "Two");
        tapPlay(0);
        // 12 s keeps "Two" playing past the 10 s mark.
        host.runFor(Duration.ofSeconds(12));
        // A track played under 10 s before the recording stops is not kept in its session.
        host.loadOnDeck(screen, 1, "One");
        tapPlay(1);
        host.runFor(Duration.ofSeconds(2));
        record.performClick();
        waitForMix().close();

        // The library of deck B, history page: the recording's session, then its tracks.
        Activity library = openHistory(1);
        // Rows holding title_text_view are session rows; one session exists here.
        List<View> sessions = rows(library, R.id.title_text_view);
        assertEquals(1, sessions.size());
        String session = ((TextView) sessions.get(0).findViewById(R.id.title_text_view)).getText().toString();
        // Session names begin with "DJ Session ( ".
        assertTrue(session, session.startsWith("DJ Session ( "));

        // Rename through the row's menu.
        popupItem(library, sessions.get(0), library.getString(R.string.rename_this_session));
        host.runFor(Duration.ofMillis(200));
        // The rename dialog opened from the popup, with its name field and OK button.
        android.app.Dialog rename = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((TextView) rename.findViewById(R.id.playlistNameField)).setText("Saturday set");
        rename.findViewById(R.id.buttonOkCreatePlaylist).performClick();
        host.runFor(Duration.ofMillis(500));
        assertEquals("Saturday set", ((TextView) rows(library, R.id.title_text_view).get(0).findViewById(R.id.title_text_view)).getText().toString());

        // Open it: the track played while recording; picking it loads it on deck B.
        rows(library, R.id.title_text_view).get(0).performClick();
        host.runFor(Duration.ofMillis(500));
        List<View> tracks = rows(library, R.id.song_title_text_view);
        assertEquals(1, tracks.size());
        assertEquals("Two", ((TextView) tracks.get(0).findViewById(R.id.song_title_text_view)).getText().toString());
        // Picking the track finishes the library; back returns to the DJ screen, where deck B
        // shows "Two".
        tracks.get(0).performClick();
        host.runFor(Duration.ofMillis(200));
        assertTrue(library.isFinishing());
        host.back();
        host.runFor(Duration.ofMillis(500));
        assertEquals("Two", ((TextView) deck(screen, 1).getView().findViewById(R.id.songTitle)).getText().toString());

        // Loading a track outside a recording opened a plain session. Delete the recording's one
        // through its row's menu, confirmed.
        library = openHistory(0);
        // Two sessions now: the renamed recording's and the plain one opened by the load above.
        assertEquals(2, rows(library, R.id.title_text_view).size());
        // The renamed row is found by title among both rows.
        for (View row : rows(library, R.id.title_text_view))
            if ("Saturday set".contentEquals(((TextView) row.findViewById(R.id.title_text_view)).getText()))
                popupItem(library, row, library.getString(R.string.delete_this_session));
        host.runFor(Duration.ofMillis(200));
        // Confirms the delete in the alert dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.runFor(Duration.ofMillis(500));
        sessions = rows(library, R.id.title_text_view);
        assertEquals(1, sessions.size());
        assertTrue(((TextView) sessions.get(0).findViewById(R.id.title_text_view)).getText().toString().startsWith("DJ Session ( "));
    }

    @Test
    public void aSessionsFirstTrackStaysInHistoryWhenTheSessionEnds() throws Exception {
        // "One" plays for 12 s, past the 10 s mark, then is stopped.
        host.loadOnDeck(screen, 0, "One");
        tapPlay(0);
        host.runFor(Duration.ofSeconds(12));
        tapPlay(0);
        // Recording ends the running session (and opens its own, left empty).
        recordFor(Duration.ofMillis(500));
        waitForMix().close();

        // theOnlySessionsTracks asserts a single session, so the recording's empty one is not
        // listed, and the earlier session keeps "One".
        assertEquals("[One]", theOnlySessionsTracks().toString());
    }

    @Test
    public void aBriefReplayAsTheSessionEndsIsDroppedAndTheFirstPlayKept() throws Exception {
        // "One" plays 12 s, "Two" is loaded, then "One" again plays 2 s before recording ends the
        // session: the list keeps the first "One" and "Two", and no second "One".
        host.loadOnDeck(screen, 0, "One");
        tapPlay(0);
        host.runFor(Duration.ofSeconds(12));
        host.loadOnDeck(screen, 0, "Two");
        host.loadOnDeck(screen, 0, "One");
        tapPlay(0);
        host.runFor(Duration.ofSeconds(2));
        recordFor(Duration.ofMillis(500));
        waitForMix().close();

        assertEquals("[One, Two]", theOnlySessionsTracks().toString());
    }

    @Test
    public void aSongPlayingWhenTheRecordingStartsIsInTheMixTracklistAndItsSession() throws Exception {
        // "Two" is already playing for 1 s when recording starts and runs 12 s into it.
        host.loadOnDeck(screen, 0, "Two");
        tapPlay(0);
        host.runFor(Duration.ofSeconds(1));
        recordFor(Duration.ofSeconds(12));
        Cursor mix = waitForMix();
        String title = mix.getString(mix.getColumnIndex("title"));
        mix.close();

        // my mixes, the mix's edit screen: its tracklist
        Activity mixes = openMyMixes();
        row(mixes, title).findViewById(R.id.editMixButton).performClick();
        Activity edit = host.runFor(Duration.ofMillis(500));
        String comments = ((TextView) edit.findViewById(R.id.mixComments)).getText().toString();
        // The tracklist begins "Tracklist:", a blank line, then numbered entries, the first "1.
        // Two - " followed by more text.
        assertTrue(comments, comments.startsWith("Tracklist:\n\n1. Two - "));
        edit.finish();
        mixes.finish();
        host.resumeCurrent();

        // history: the recording's session lists the song
        assertEquals("[Two]", theOnlySessionsTracks().toString());
    }

    // ---- the user's steps ----

    private void tapPlay(int deck) {
        // Does not advance time; callers run the host themselves.
        AppHost.tap(deck(screen, deck).getView().findViewById(R.id.playBtn));
    }

    /** Buys the pack and starts recording; returns the device's time (uptime) of the start. */
    private long startRecording() throws Exception {
        // Two clicks: the first buys the approved pack, the second starts recording; the start
        // time is read between them.
        IabHelper.approveNextPurchase();
        record.performClick();
        host.runFor(Duration.ofMillis(500));
        long start = SystemClock.uptimeMillis();
        record.performClick();
        host.runFor(Duration.ofMillis(100));
        assertTrue(record.isSelected());
        return start;
    }

    /** Records for the duration by the device's clock, which the screen's frames also move on. */
    private void recordFor(Duration duration) throws Exception {
        // Each 50 ms runFor moves uptime, so a 4 s recording, with 100 ms already spent in
        // startRecording, takes about 78 rounds; the final click stops it, and callers wait with
        // waitForMix.
        long stop = startRecording() + duration.toMillis();
        while (SystemClock.uptimeMillis() < stop)
            host.runFor(Duration.ofMillis(50));
        record.performClick();
    }

    /** The deck's library, on its history page. */
    private Activity openHistory(int deck) throws Exception {
        // The collection button opens the deck's library, given 1 s to come up; its history tab
        // then gets 500 ms.
        deck(screen, deck).getView().findViewById(R.id.collectionBtn).performClick();
        Activity library = host.runFor(Duration.ofSeconds(1));
        library.findViewById(R.id.nav_history).performClick();
        host.runFor(Duration.ofMillis(500));
        return library;
    }

    /** Deck B's library, history page: the titles of the tracks of its one session. */
    private List<String> theOnlySessionsTracks() throws Exception {
        // Asserts exactly one session, opens it and returns its track titles in list order.
        Activity library = openHistory(1);
        List<View> sessions = rows(library, R.id.title_text_view);
        assertEquals(1, sessions.size());
        sessions.get(0).performClick();
        host.runFor(Duration.ofMillis(500));
        List<String> titles = new ArrayList<>();
        for (View track : rows(library, R.id.song_title_text_view))
            titles.add(((TextView) track.findViewById(R.id.song_title_text_view)).getText().toString());
        return titles;
    }

    private Activity openMyMixes() throws Exception {
        screen.findViewById(R.id.myMixesButton).performClick();
        Activity mixes = host.runFor(Duration.ofSeconds(1));
        // Fails unless the screen now in front is MyMixesActivity.
        assertEquals(MyMixesActivity.class, mixes.getClass());
        return mixes;
    }

    /** Opens the row's menu (a popup list in a window of its own) and picks the item. */
    private void popupItem(Activity activity, View row, String title) throws Exception {
        // The popup opens in a window of its own, so the window views are listed before and after
        // the click and only the new ones are searched for the first ListView.
        List<View> before = windows(activity);
        row.findViewById(R.id.item_menu_image_button).performClick();
        host.runFor(Duration.ofMillis(200));
        List<View> added = windows(activity);
        added.removeAll(before);
        List<View> lists = new ArrayList<>();
        for (View window : added)
            lists.addAll(AppHost.find(window, ListView.class::isInstance));
        ListView list = (ListView) lists.get(0);
        // Titles are CharSequence, hence contentEquals; if no item matches, an AssertionError
        // names the title.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (title.contentEquals(((android.view.MenuItem) list.getAdapter().getItem(i)).getTitle())) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                return;
            }
        throw new AssertionError("no menu item " + title);
    }

    private static List<View> windows(Activity activity) {
        // A copy of the shadowed window manager's views, so removeAll in popupItem changes only
        // the copy.
        return new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews());
    }

    // ---- what the screen and the device hold ----

    private static File[] mixFiles() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "CrossDJ");
        // Names starting with "____" are temporary recording files and are skipped; listFiles
        // returns null when the folder does not exist, giving an empty array.
        File[] files = dir.listFiles((d, name) -> !name.startsWith("____"));
        return files == null ? new File[0] : files;
    }

    /** The newest row of my mixes, once the recording's scan and insert are done. */
    private Cursor waitForMix() throws Exception {
        // Polls up to 100 times at 100 ms, 10 s of host time; sorted by _id DESC, the first row is
        // the newest; empty cursors are closed, and the one returned is left for the caller to
        // close.
        for (int i = 0; i < 100; i++) {
            host.runFor(Duration.ofMillis(100));
            Cursor c = screen.getContentResolver().query(CrossMediaStore.MyMixes.CONTENT_URI, null, null, null, "_id DESC");
            if (c.moveToFirst())
                return c;
            c.close();
        }
        throw new AssertionError("no mix in my mixes");
    }
}
