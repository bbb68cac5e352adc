/*
 * Drives the library's playlist screens under Robolectric and checks the results both on screen
 * and in the MediaStore playlist tables. Most tests start with openPlaylistsPage, which imports a
 * three-track folder, opens the collection screen and shows page 0. The deck test instead launches
 * the DJ screen through AppHost. List contents and started activities appear only after posted
 * work has run, so checks go through polling helpers that call idle and sleep for up to 500
 * rounds. After every test, MixSession.destroy and AppHost.forgetLibraryScreen run so that the
 * next test starts fresh.
 */
package com.evlevan.crossdj;

import static com.evlevan.crossdj.AppHost.idle;
import static com.evlevan.crossdj.AppHost.sleep;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.view.CrossViewPager;
import com.evlevan.crossdj.fragments.concrete.LocalLibraryPagerFragment;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/**
 * The playlist jobs through the library's playlists page (CollectionActivity, LocalLibraryPagerFragment):
 * create, fill from the add screen or a song's menu, open, remove a song, reorder and swipe away in the
 * editor then keep or cancel, and load a song of a playlist on a deck.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    /**
     * Set by library, or by the deck test from host.app, then queried by playlistNames and
     * audioId, so one of these must run first.
     */
    private Application app;

    /**
     * One music folder per test; newFolder throws when the name is already taken, so library runs
     * at most once per test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** The device's music (Alpha, Beta, Gamma) imported into the collection, as the music service does it. */
    private void library() throws IOException {
        app = AppHost.grantStorage();
        File folder = AppHost.makeMusicFolder(temp.newFolder("music"), "Alpha", "Beta", "Gamma");
        AppHost.startEngine(app);
        AppHost.syncLibrary(app, folder);
    }

    @After
    public void tearDown() {
        // Both run after every test, passed or failed, so a session or library screen left by one
        // test is not seen by the next.
        MixSession.destroy();
        AppHost.forgetLibraryScreen();
    }

    @Test
    public void createAPlaylistRefusingAUsedName() throws IOException {
        Activity activity = openPlaylistsPage();
        createPlaylist(activity, "Warm up");
        // waitForRows returns the titles seen last even when the count was never reached, so the
        // string assertion catches a missing or extra row.
        assertEquals("[Warm up]", waitForRows(activity, R.id.title_text_view, 1).toString());

        createPlaylist(activity, "Warm up");
        assertEquals(activity.getString(R.string.this_playlist_already_exists), ShadowToast.getTextOfLatestToast());
        assertEquals("[Warm up]", waitForRows(activity, R.id.title_text_view, 1).toString());
    }

    @Test
    public void fillAPlaylistFromTheAddScreenAndRemoveASong() throws IOException {
        Activity activity = openPlaylistsPage();
        createPlaylist(activity, "Warm up");
        openPlaylist(activity, "Warm up");
        assertEquals("[]", waitForRows(activity, R.id.song_title_text_view, 0).toString());

        // The toolbar's add action must start AddPlaylistSongsActivity; the test then drives that
        // screen directly.
        Activity adding = startNext(activity, R.id.action_add_to_playlist, AddPlaylistSongsActivity.class);
        waitForRows(adding, R.id.song_title_text_view, 3);
        tap(adding, "Gamma");
        tap(adding, "Alpha");
        shadowOf(adding).clickMenuItem(R.id.action_save_playlist);
        assertTrue(adding.isFinishing());
        // Sorted before comparing, because the test checks which songs were added, not their
        // order.
        List<String> added = waitForRows(activity, R.id.song_title_text_view, 2);
        java.util.Collections.sort(added);
        assertEquals("[Alpha, Gamma]", added.toString());

        View alpha = row(activity, "Alpha");
        alpha.findViewById(R.id.item_menu_image_button).performClick();
        clickPopupItem(activity, R.id.action_remove_from_playlist);
        assertEquals("[Gamma]", waitForRows(activity, R.id.song_title_text_view, 1).toString());
    }

    @Test
    public void addASongFromItsMenu() throws IOException {
        Activity activity = openPlaylistsPage();
        createPlaylist(activity, "Warm up");
        showPage(activity, 1);
        waitForRows(activity, R.id.song_title_text_view, 3);
        row(activity, "Beta").findViewById(R.id.item_menu_image_button).performClick();
        clickPopupItem(activity, R.id.action_add_to_playlist);
        android.app.AlertDialog choice = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // In the choice dialog, position 1 adds Beta to the existing Warm up, while position 0,
        // used next for Gamma, opens the name dialog for a new playlist.
        choice.getListView().performItemClick(null, 1, 1);
        idle();

        row(activity, "Gamma").findViewById(R.id.item_menu_image_button).performClick();
        clickPopupItem(activity, R.id.action_add_to_playlist);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        Dialog naming = ShadowDialog.getLatestDialog();
        ((TextView) naming.findViewById(R.id.playlistNameField)).setText("Late");
        naming.findViewById(R.id.buttonOkCreatePlaylist).performClick();
        idle();

        showPage(activity, 0);
        // playlistNames sorts by name, so Late comes before Warm up.
        assertEquals("[Late, Warm up]", playlistNames().toString());
        openPlaylist(activity, "Warm up");
        assertEquals("[Beta]", waitForRows(activity, R.id.song_title_text_view, 1).toString());
    }

    @Test
    public void reorderAndSwipeInTheEditorThenKeepTheEdit() throws Exception {
        Activity activity = filledPlaylist();
        ActivityController<EditPlaylistSongsActivity> editing = startEditor(activity);
        assertEquals("[Alpha, Beta, Gamma]", waitForRows(editing.get(), R.id.song_title_text_view, 3).toString());
        // The editor works on a separate playlist given by this extra; waitForCopy reads it to see
        // edits before they are kept.
        Uri copy = editing.get().getIntent().getParcelableExtra("temp_playlist_uri");
        // Dragging Alpha onto Gamma moves it to the end: Alpha, Beta, Gamma becomes Beta, Gamma,
        // Alpha.
        drag(editing.get(), "Alpha", "Gamma");
        assertEquals("[Beta, Gamma, Alpha]", waitForOrder(editing.get(), "[Beta, Gamma, Alpha]"));
        waitForCopy(activity, copy, "[Beta, Gamma, Alpha]");
        swipe(editing.get(), "Gamma");
        assertEquals("[Beta, Alpha]", waitForRows(editing.get(), R.id.song_title_text_view, 2).toString());
        // the playlist itself is unchanged until the edit is kept
        assertEquals("[Alpha, Beta, Gamma]", waitForRows(activity, R.id.song_title_text_view, 3).toString());

        // The copy must hold the latest order before save, so the kept playlist reflects both the
        // reorder and the swipe.
        waitForCopy(activity, copy, "[Beta, Alpha]");
        shadowOf(editing.get()).clickMenuItem(R.id.action_save_playlist);
        // After the editor is destroyed, the names must still be just Warm up, so no second
        // playlist row is left behind.
        editing.pause().stop().destroy();
        assertEquals("[Beta, Alpha]", waitForRows(activity, R.id.song_title_text_view, 2).toString());
        assertEquals("[Warm up]", playlistNames().toString());
    }

    @Test
    public void cancellingAnEditLeavesThePlaylistAsItWas() throws Exception {
        Activity activity = filledPlaylist();
        ActivityController<EditPlaylistSongsActivity> editing = startEditor(activity);
        waitForRows(editing.get(), R.id.song_title_text_view, 3);
        drag(editing.get(), "Alpha", "Gamma");
        waitForOrder(editing.get(), "[Beta, Gamma, Alpha]");

        // The toolbar's home action cancels: the editor finishes, and both the names and the songs
        // stay as before.
        shadowOf(editing.get()).clickMenuItem(android.R.id.home);
        assertTrue(editing.get().isFinishing());
        editing.pause().stop().destroy();
        assertEquals("[Warm up]", playlistNames().toString());
        assertEquals("[Alpha, Beta, Gamma]", waitForRows(activity, R.id.song_title_text_view, 3).toString());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void aSongOfAPlaylistLoadsOnTheDeck() throws Exception {
        // The host's app replaces the one library would set, so playlistNames and audioId query
        // it.
        AppHost host = new AppHost(AppHost.makeMusicFolder(temp.newFolder("music"), "One", "Two"));
        app = host.app;
        CrossDJActivity dj = (CrossDJActivity) host.launch(Duration.ofSeconds(10));
        // The playlist is written straight into MediaStore, with one member, Two, at play order 0,
        // rather than through the screens.
        Uri set = app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, name("Set"));
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", ContentUris.parseId(set));
        app.getContentResolver().insert(members, member(audioId("Two")));

        View deckA = AppHost.deck(dj, 0).getView();
        // The deck's collection button opens the library; the activity runFor returns is used as
        // the library screen.
        deckA.findViewById(R.id.collectionBtn).performClick();
        Activity library = host.runFor(Duration.ofSeconds(2));
        showPage(library, 0);
        openPlaylist(library, "Set");
        waitForRows(library, R.id.song_title_text_view, 1);
        // Tapping a song of the playlist finishes the library; after back and a short run, the
        // deck shows that song's title.
        tap(library, "Two");

        assertTrue(library.isFinishing());
        host.back();
        host.runFor(Duration.ofMillis(1500));
        assertEquals("Two", ((TextView) deckA.findViewById(R.id.songTitle)).getText().toString());
    }

    // --- the user's steps ---

    private Activity openPlaylistsPage() throws IOException {
        library();
        Activity activity = AppHost.openCollection(app);
        idle();
        showPage(activity, 0);
        return activity;
    }

    /** The library tab: 0 playlists, 1 songs. */
    private static void showPage(Activity activity, int page) {
        ((CrossViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(page);
        // One second of main-looper time lets the page change settle before rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void createPlaylist(Activity activity, String name) {
        // The create button shows an AlertDialog; its first EditText receives the name, and the
        // positive button confirms.
        activity.findViewById(R.id.create_playlist_btn).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) AppHost.find(dialog.getWindow().getDecorView(), EditText.class::isInstance).get(0)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }


    /** The playlist "Warm up" holding Alpha, Beta and Gamma, open on the playlists page. */
    private Activity filledPlaylist() throws IOException {
        Activity activity = openPlaylistsPage();
        createPlaylist(activity, "Warm up");
        openPlaylist(activity, "Warm up");
        Activity adding = startNext(activity, R.id.action_add_to_playlist, AddPlaylistSongsActivity.class);
        waitForRows(adding, R.id.song_title_text_view, 3);
        tap(adding, "Alpha");
        tap(adding, "Beta");
        tap(adding, "Gamma");
        shadowOf(adding).clickMenuItem(R.id.action_save_playlist);
        waitForRows(activity, R.id.song_title_text_view, 3);
        return activity;
    }

    private static ContentValues name(String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        return values;
    }

    private static ContentValues member(long audioId) {
        ContentValues values = new ContentValues();
        // PLAY_ORDER 0 places the member first; the deck test adds only one.
        values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioId);
        values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, 0);
        return values;
    }

    private long audioId(String title) {
        // Looks up the audio row by exact title and returns the _ID of the first row the cursor
        // gives.
        Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.TITLE + "=?", new String[]{title}, null);
        cursor.moveToFirst();
        long id = cursor.getLong(0);
        cursor.close();
        return id;
    }

    private void openPlaylist(Activity activity, String name) {
        // A count of -1 never equals a list size, so this wait always runs its full 500 rounds
        // before the rows are read; then every row whose title matches is clicked.
        waitForRows(activity, R.id.title_text_view, -1);
        for (View row : rows(activity, R.id.title_text_view))
            if (name.equals(((TextView) row.findViewById(R.id.title_text_view)).getText().toString()))
                row.performClick();
        idle();
    }

    /** Picks the toolbar's action and starts the activity it asks for, as the system does. */
    private static Activity startNext(Activity activity, int actionId, Class<? extends Activity> expected) {
        // Builds and sets up the activity from the intent the toolbar action produced, in place of
        // the system starting it.
        return Robolectric.buildActivity(expected, started(activity, actionId, expected)).setup().get();
    }

    private static ActivityController<EditPlaylistSongsActivity> startEditor(Activity activity) {
        Intent intent = started(activity, R.id.action_edit_playlist, EditPlaylistSongsActivity.class);
        // Returns the controller, not the activity, so tests can pause, stop and destroy the
        // editor after keeping or cancelling.
        return Robolectric.buildActivity(EditPlaylistSongsActivity.class, intent).setup();
    }

    private static Intent started(Activity activity, int actionId, Class<? extends Activity> expected) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.action_bar);
        // performIdentifierAction must report the action as handled. The loop then polls up to 500
        // times, idling and sleeping, until the activity records a started intent, whose class
        // must be the expected one.
        assertTrue(toolbar.getMenu().performIdentifierAction(actionId, 0));
        Intent started = null;
        for (int i = 0; i < 500 && started == null; i++) {
            idle();
            started = shadowOf(activity).getNextStartedActivity();
            if (started == null)
                sleep();
        }
        assertEquals(expected.getName(), started.getComponent().getClassName());
        return started;
    }

    /** Drags the row by its handle onto the other row. */
    private static void drag(Activity activity, String title, String ontoTitle) {
        View row = row(activity, title);
        View target = row(activity, ontoTitle);
        RecyclerView list = (RecyclerView) row.getParent();
        View handle = row.findViewById(R.id.moveSongsButton);
        // The handle's centre in the list's coordinates: getLeft and getTop are relative to the
        // parent, so the sum holds when the handle sits directly in the row. With the row at left
        // 0 and a 48 px handle at left 600, x is 624.
        float x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + handle.getTop() + handle.getHeight() / 2f;
        float targetY = target.getTop() + target.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // A one-pixel move after the press starts the drag before the jump to the middle of the
        // target row.
        touch(list, MotionEvent.ACTION_MOVE, x, y + 1);
        touch(list, MotionEvent.ACTION_MOVE, x, targetY);
        touch(list, MotionEvent.ACTION_UP, x, targetY);
    }

    /** Swipes the row to the right, past half the list's width. */
    private static void swipe(Activity activity, String title) {
        View row = row(activity, title);
        RecyclerView list = (RecyclerView) row.getParent();
        float y = row.getTop() + row.getHeight() / 2f;
        // Starts an eighth of the way across, moves another eighth, then ends three quarters of
        // the width further. On an 800 px list that is 100, 200 and 700 px, a 600 px swipe, past
        // half the width.
        float x = list.getWidth() / 8f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        touch(list, MotionEvent.ACTION_MOVE, x + list.getWidth() / 8f, y);
        touch(list, MotionEvent.ACTION_MOVE, x + list.getWidth() * 3 / 4f, y);
        touch(list, MotionEvent.ACTION_UP, x + list.getWidth() * 3 / 4f, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void touch(View view, int action, float x, float y) {
        AppHost.touch(view, action, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static String waitForOrder(Activity activity, String order) {
        String shown = null;
        // Polls until the shown titles read exactly as order or 500 rounds pass, and returns the
        // last reading either way, so callers compare it.
        for (int i = 0; i < 500 && !order.equals(shown); i++) {
            idle();
            shown = titles(activity).toString();
            sleep();
        }
        return shown;
    }

    private static List<String> titles(Activity activity) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(activity, R.id.song_title_text_view))
            titles.add(((TextView) row.findViewById(R.id.song_title_text_view)).getText().toString());
        return titles;
    }

    private List<String> playlistNames() {
        List<String> names = new ArrayList<>();
        Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists.NAME}, null, null, MediaStore.Audio.Playlists.NAME);
        while (cursor.moveToNext())
            names.add(cursor.getString(0));
        cursor.close();
        return names;
    }

    private static View row(Activity activity, String title) {
        // Returns the first row with this exact title on the current page, and fails the test when
        // there is none.
        for (View row : rows(activity, R.id.song_title_text_view))
            if (title.equals(((TextView) row.findViewById(R.id.song_title_text_view)).getText().toString()))
                return row;
        throw new AssertionError("no row " + title);
    }

    private static void tap(Activity activity, String title) {
        row(activity, title).performClick();
        idle();
    }

    /** Clicks the item of the popup menu shown last (a list in a window of its own). */
    private static void clickPopupItem(Activity activity, int itemId) {
        idle();
        // The popup is taken to be the last view in the window manager's list, and its first
        // ListView holds the menu items.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews();
        ListView list = (ListView) AppHost.find(windows.get(windows.size() - 1), ListView.class::isInstance).get(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches by menu id; getChildAt(i) is the view at position i only while the list
            // shows from its first item.
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no popup item " + itemId);
    }

    // --- what the screen shows ---

    /** Waits until the editor's copy of the playlist holds these titles in this order. */
    private static void waitForCopy(Activity activity, Uri copy, String order) {
        List<String> titles = new ArrayList<>();
        // Re-reads the copy's members in play order each round, closing each cursor with
        // try-with-resources, until the titles match or 500 rounds pass, then asserts the match.
        for (int i = 0; i < 500 && !order.equals(titles.toString()); i++) {
            idle();
            titles.clear();
            try (Cursor members = activity.getContentResolver().query(copy,
                    new String[]{MediaStore.Audio.Playlists.Members.TITLE}, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER)) {
                while (members.moveToNext())
                    titles.add(members.getString(0));
            }
            sleep();
        }
        assertEquals(order, titles.toString());
    }

    private static List<String> waitForRows(Activity activity, int textId, int count) {
        List<String> titles = new ArrayList<>();
        // Re-reads the rows each round and stops once their count equals count, e.g. 3 after
        // adding three songs. A count no list can have never stops the wait early.
        for (int i = 0; i < 500; i++) {
            idle();
            titles.clear();
            for (View row : rows(activity, textId))
                titles.add(((TextView) row.findViewById(textId)).getText().toString());
            if (titles.size() == count)
                break;
            sleep();
        }
        return titles;
    }

    private static List<View> rows(Activity activity, int textId) {
        View root = activity.getWindow().getDecorView();
        // On the library screen only the current pager page's fragment view is searched, so rows
        // from other pages the pager holds are not counted.
        if (activity instanceof CollectionActivity) {
            // the page in front of the library's pager
            LocalLibraryPagerFragment library = (LocalLibraryPagerFragment) ((CollectionActivity) activity)
                    .getSupportFragmentManager().findFragmentById(R.id.collection_fragment_container);
            root = library.getPagerAdapter().getItem(library.getViewPager().getCurrentItem()).getView();
        }
        return AppHost.rows(root, textId);
    }
}
