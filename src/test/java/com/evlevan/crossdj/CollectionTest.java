/*
 * Robolectric tests of the library: a sync of the external Music folder into the app's collection
 * provider, and the CollectionActivity a deck opens, with its pages, search, sort, folders and
 * picked song. setUp grants storage and writes three tagged WAV files, Alpha (Ann, First, House),
 * Beta (Ann, Second, Techno) and Cello (Bob, Third, House); the artist, album and genre lists the
 * tests expect come from these tags. Most tests call startDevice to start the engine and run a
 * first sync before opening the library, and tearDown destroys the mix session and forgets the
 * queue. The list helpers find the page on screen, read row titles, and wait with sleep and idle
 * until the expected row count shows.
 */
package com.evlevan.crossdj;

import static com.evlevan.crossdj.AppHost.deck;
import static com.evlevan.crossdj.AppHost.idle;
import static com.evlevan.crossdj.AppHost.sleep;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.crossdj.fragments.concrete.LocalLibraryPagerFragment;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The library jobs through the app's own screens: the import of the device's music
 * (SongsSynchronizer) into the collection, and the library a deck opens (CollectionActivity):
 * its pages, search, sort, folders, and the song a deck loads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class CollectionTest {

    private Application app;
    private File folder;

    @Before
    public void setUp() throws IOException {
        // Storage is granted before the external storage directory is used for the Music folder.
        app = AppHost.grantStorage();
        folder = new File(Environment.getExternalStorageDirectory(), "Music");
        folder.mkdirs();
        writeWav(new File(folder, "Alpha.wav"), "Ann", "First", "House");
        writeWav(new File(folder, "Beta.wav"), "Ann", "Second", "Techno");
        writeWav(new File(folder, "Cello.wav"), "Bob", "Third", "House");
    }

    @After
    public void tearDown() {
        // Destroys the mix session that startDevice or the launched app created.
        MixSession.destroy();
        // The app's media queue goes with its process (here: with the test), and with it the
        // decks it followed.
        AppHost.forgetMediaQueue();
    }

    /** As the music service starts it (the queue, then the engine session), then the first sync. */
    private void startDevice() {
        // The engine is started before the first sync, in the order the service uses.
        AppHost.startEngine(app);
        sync();
    }

    @Test
    public void syncImportsTheFolderAndFollowsAddedAndRemovedFiles() throws IOException {
        startDevice();
        // collectionTitles sorts by title, so the order does not depend on the order of the scan.
        assertEquals("[Alpha, Beta, Cello]", collectionTitles().toString());

        // A file still being copied at one scan (no sound yet) is left out, then listed once
        // whole, and stays listed at the next sync.
        File copied = new File(folder, "Delta.wav");
        // An empty file has no sound yet, so the next sync leaves it out.
        assertTrue(copied.createNewFile());
        // Written without tags, so its title can only come from the file name.
        writeWav(new File(folder, "Gamma.wav"), null, null, null);
        sync();
        assertEquals("[Alpha, Beta, Cello, Gamma]", collectionTitles().toString());
        writeWav(copied, null, null, null);
        sync();
        assertEquals("[Alpha, Beta, Cello, Delta, Gamma]", collectionTitles().toString());
        // What the analysis stored on its row (here its BPM) stays through a sync that changes nothing.
        ContentValues analysed = new ContentValues();
        // The BPM is stored as 12800, and the check after the next sync expects that same value.
        analysed.put("bpm", 12800);
        app.getContentResolver().update(CrossMediaStore.Collection.CONTENT_URI, analysed, "title = ?", new String[]{"Delta"});
        sync();
        assertEquals("[Alpha, Beta, Cello, Delta, Gamma]", collectionTitles().toString());
        Cursor delta = app.getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI, new String[]{"bpm"}, "title = ?", new String[]{"Delta"}, null);
        assertTrue(delta.moveToFirst());
        assertEquals(12800, delta.getInt(0));
        delta.close();

        // Deleting the file removes its row at the next sync; the other four stay.
        assertTrue(new File(folder, "Alpha.wav").delete());
        sync();
        assertEquals("[Beta, Cello, Delta, Gamma]", collectionTitles().toString());
    }

    @Test
    public void songsPageSearchNarrowsTheListSortsItAndShowsTheEmptyViewWhenNothingMatches() {
        startDevice();
        Activity activity = AppHost.openCollection(app);
        assertEquals("[Alpha, Beta, Cello]", waitForRows(activity, 3).toString());

        // "bet" matches only Beta.
        search(activity, "bet");
        assertEquals("[Beta]", waitForRows(activity, 1).toString());
        // The list's menu opens the analysis of the tracks it shows.
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.action_bar);
        toolbar.getMenu().performIdentifierAction(R.id.action_analysis, 0);
        Intent analysis = shadowOf(activity).getNextStartedActivity();
        assertEquals(AnalysisActivity.class.getName(), analysis.getComponent().getClassName());
        LocalQueryMediaInfo tracks = analysis.getParcelableExtra("analysis_info_key");
        // The analysis gets the search as a pattern wrapped in %, so it covers the same tracks the
        // list shows.
        assertEquals("%bet%", tracks.selectionAndFilterArgs[1]);

        // A search that matches nothing leaves no rows and shows the page's empty view.
        search(activity, "zzz");
        assertEquals("[]", waitForRows(activity, 0).toString());
        assertEquals(View.VISIBLE, currentPage(activity).getView().findViewById(android.R.id.empty).getVisibility());

        // Cleared, then sorted by title again: descending.
        search(activity, "");
        waitForRows(activity, 3);
        toolbar.getMenu().findItem(R.id.sort_item).getActionView().performClick();
        ListView sortChoice = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.sortChoice);
        sortChoice.performItemClick(sortChoice.getChildAt(0), 0, 0);
        idle();
        assertEquals("[Cello, Beta, Alpha]", rowTitles(activity).toString());
        // With rows shown again, the empty view is hidden.
        assertEquals(View.GONE, currentPage(activity).getView().findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void pagesListPlaylistsArtistsAlbumsGenresAndOpenAnArtistsAlbumsTheirSongsAndAGenresSongs() {
        startDevice();
        ContentValues playlist = new ContentValues();
        playlist.put("name", "Warmup");
        // Added to the platform's playlists, which the first tab lists.
        app.getContentResolver().insert(android.provider.MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlist);
        Activity activity = AppHost.openCollection(app);
        waitForRows(activity, 3);

        // Tab 0 lists playlists, tab 2 albums, tab 3 artists and tab 4 genres.
        clickTab(activity, 0);
        assertEquals("[Warmup]", waitForRows(activity, 1).toString());

        clickTab(activity, 3);
        assertEquals("[Ann, Bob]", waitForRows(activity, 2).toString());
        // Ann has two songs, on the albums First and Second; Bob's Third is not listed here.
        clickRow(activity, "Ann");
        assertEquals("[First, Second]", waitForRows(activity, 2).toString());
        clickRow(activity, "First");
        assertEquals("[Alpha]", waitForRows(activity, 1).toString());
        // Opening an album puts its name in the action bar's title.
        assertEquals("First", ((AppCompatActivity) activity).getSupportActionBar().getTitle());

        clickTab(activity, 2);
        assertEquals("[First, Second, Third]", waitForRows(activity, 3).toString());

        clickTab(activity, 4);
        assertEquals("[House, Techno]", waitForRows(activity, 2).toString());
        clickRow(activity, "House");
        // House is the genre of Alpha and Cello.
        assertEquals("[Alpha, Cello]", waitForRows(activity, 2).toString());
        // The search only narrows the open genre's songs.
        search(activity, "cel");
        assertEquals("[Cello]", waitForRows(activity, 1).toString());
    }

    @Test
    public void foldersPageBrowsesStorageScansAFolderAndLoadsAFile() throws IOException {
        startDevice();
        // Copied after the device's last media scan: not in the library yet.
        writeWav(new File(folder, "Delta.wav"), null, null, null);
        Activity activity = AppHost.openCollection(app);
        // The drawer's folders item swaps the library pager for the folder browser.
        activity.findViewById(R.id.nav_folders).performClick();
        idle();
        // The Music folder row is clicked next, so this waits for one row.
        waitForRows(activity, 1);
        clickRow(activity, "Music");
        assertEquals("[Alpha, Beta, Cello]", waitForRows(activity, 3).toString());

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.action_bar);
        // The scan adds Delta to the collection; the loop checks at most 200 times, with an idle
        // and a sleep each time.
        toolbar.getMenu().performIdentifierAction(R.id.action_scan_folder, 0);
        for (int i = 0; i < 200 && !collectionTitles().contains("Delta"); i++) {
            idle();
            sleep();
        }
        assertEquals("[Alpha, Beta, Cello, Delta]", collectionTitles().toString());
        // The open folder lists the scanned file too, and says what it holds.
        assertEquals("[Alpha, Beta, Cello, Delta]", waitForRows(activity, 4).toString());
        // The subtitle counts the open folder's subfolders and audio files.
        assertEquals("No subfolder, 4 audio files", toolbar.getSubtitle().toString());
        // Picking a file in the folder browser returns it to the deck just as a library song is
        // returned.
        clickRow(activity, "Delta");

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        MediaInfo media = shadowOf(activity).getResultIntent().getParcelableExtra("mediaInfoKey");
        assertEquals(new File(folder, "Delta.wav").getAbsolutePath(), media.filePath);
    }

    @Test
    public void pickingASongReturnsItToTheDeck() {
        startDevice();
        Activity activity = AppHost.openCollection(app);
        waitForRows(activity, 3);
        clickRow(activity, "Beta");

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        MediaInfo media = result.getParcelableExtra("mediaInfoKey");
        assertEquals("Beta", media.title);
        assertEquals(new File(folder, "Beta.wav").getAbsolutePath(), media.filePath);
        // The result also says which drawer item the song came from, here the local library.
        assertEquals(R.id.nav_localLibrary, result.getIntExtra("drawerItem", 0));
    }

    @Test
    public void eachDecksCollectionButtonLoadsThePickedSongOnThatDeck() throws Exception {
        // The app is launched over the same Music folder that setUp filled.
        AppHost host = new AppHost(folder);
        CrossDJActivity dj = (CrossDJActivity) host.launch(Duration.ofSeconds(10));

        host.loadOnDeck(dj, 0, "Beta");
        host.loadOnDeck(dj, 1, "Cello");

        assertEquals("Beta", deckTitle(dj, 0));
        assertEquals("Cello", deckTitle(dj, 1));
    }

    private static String deckTitle(CrossDJActivity dj, int index) {
        return ((TextView) deck(dj, index).getView().findViewById(R.id.songTitle)).getText().toString();
    }

    private void sync() {
        AppHost.syncLibrary(app, folder);
    }

    private List<String> collectionTitles() {
        List<String> titles = new ArrayList<>();
        Cursor cursor = app.getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI,
                new String[]{"title"}, null, null, "title");
        while (cursor.moveToNext())
            titles.add(cursor.getString(0));
        cursor.close();
        return titles;
    }

    /** The list the user sees: the library's current page, or the screen the drawer opened. */
    private static AbstractSongsFragment<?> currentPage(Activity activity) {
        // The library's pager has one page per tab, and the page shown is its current item; any
        // other screen in the container is itself the list.
        Fragment shown = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.collection_fragment_container);
        if (shown instanceof LocalLibraryPagerFragment) {
            LocalLibraryPagerFragment pager = (LocalLibraryPagerFragment) shown;
            return (AbstractSongsFragment<?>) pager.getPagerAdapter().getItem(pager.getViewPager().getCurrentItem());
        }
        return (AbstractSongsFragment<?>) shown;
    }

    private static void clickTab(Activity activity, int page) {
        // The tab views are the children of the header's first child, in tab order.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.pager_header)).getChildAt(0);
        tabs.getChildAt(page).performClick();
        idle();
    }

    private static void search(Activity activity, String text) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.action_bar);
        MenuItem item = toolbar.getMenu().findItem(R.id.action_search);
        // The search view exists only once the item is expanded; setQuery with true also submits
        // the query.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(text, true);
        idle();
    }

    private static void clickRow(Activity activity, String title) {
        for (View row : rows(activity)) {
            if (title.equals(titleOf(row))) {
                row.performClick();
                idle();
                return;
            }
        }
        // Fails with the titles actually shown, so a wrong row is easy to see.
        throw new AssertionError(title + " not in " + rowTitles(activity));
    }

    /** The titles of the rows shown, in order, once their count is reached. */
    private static List<String> waitForRows(Activity activity, int count) {
        List<String> titles = rowTitles(activity);
        // Tries at most 200 times and then returns what it last read, so the caller's assertEquals
        // shows the real list on a timeout.
        for (int i = 0; i < 200 && titles.size() != count; i++) {
            sleep();
            idle();
            titles = rowTitles(activity);
        }
        return titles;
    }

    private static List<String> rowTitles(Activity activity) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(activity))
            titles.add(titleOf(row));
        return titles;
    }

    private static List<View> rows(Activity activity) {
        AbstractSongsFragment<?> page = currentPage(activity);
        // No rows while the page or its view is not there yet, so the waiting loops keep trying.
        if (page == null || page.getView() == null)
            return new ArrayList<>();
        return AppHost.rows(page.getRecyclerView(), R.id.song_title_text_view, R.id.title_text_view);
    }

    private static String titleOf(View row) {
        TextView title = (TextView) row.findViewById(R.id.song_title_text_view);
        // Song rows use song_title_text_view, and other rows fall back to title_text_view; the
        // result is null when a row has neither.
        if (title == null)
            title = (TextView) row.findViewById(R.id.title_text_view);
        return title == null ? null : title.getText().toString();
    }

    /** Two seconds of a 440 Hz tone (AppHost.writeWav) with its tags. */
    private static void writeWav(File file, String artist, String album, String genre) throws IOException {
        // The tags go in the WAV file's RIFF INFO chunk: IART holds the artist, IPRD the album and
        // IGNR the genre.
        AppHost.tagWav(AppHost.writeWav(file, 440), "IART", artist, "IPRD", album, "IGNR", genre);
    }
}
