package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;
import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.crossdj.fragments.concrete.LocalLibraryPagerFragment;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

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
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        folder = new File(Environment.getExternalStorageDirectory(), "Music");
        folder.mkdirs();
        writeWav(new File(folder, "Alpha.wav"), "Ann", "First", "House");
        writeWav(new File(folder, "Beta.wav"), "Ann", "Second", "Techno");
        writeWav(new File(folder, "Cello.wav"), "Bob", "Third", "House");
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        MixSession.destroy();
        // The app's media queue goes with its process (here: with the test), and with it the
        // decks it followed.
        java.lang.reflect.Field queue = MediaQueue.class.getDeclaredField("mInstance");
        queue.setAccessible(true);
        queue.set(null, null);
        MediaQueue.currentMedia = null;
    }

    /** As the music service starts it (the queue, then the engine session), then the first sync. */
    private void startDevice() {
        MediaQueue.getInstance(app);
        MixSession.create(app, new MixSession.Mode[]{MixSession.Mode.AUTOMIX, MixSession.Mode.MANUAL}, new NoInitializer());
        sync();
    }

    @Test
    public void syncImportsTheFolderAndFollowsAddedAndRemovedFiles() throws IOException {
        startDevice();
        assertEquals("[Alpha, Beta, Cello]", collectionTitles().toString());

        // A file still being copied at one scan (no sound yet) is left out, then listed once
        // whole, and stays listed at the next sync.
        File copied = new File(folder, "Delta.wav");
        assertTrue(copied.createNewFile());
        writeWav(new File(folder, "Gamma.wav"), null, null, null);
        sync();
        assertEquals("[Alpha, Beta, Cello, Gamma]", collectionTitles().toString());
        writeWav(copied, null, null, null);
        sync();
        assertEquals("[Alpha, Beta, Cello, Delta, Gamma]", collectionTitles().toString());
        // What the analysis stored on its row (here its BPM) stays through a sync that changes nothing.
        ContentValues analysed = new ContentValues();
        analysed.put("bpm", 12800);
        app.getContentResolver().update(CrossMediaStore.Collection.CONTENT_URI, analysed, "title = ?", new String[]{"Delta"});
        sync();
        assertEquals("[Alpha, Beta, Cello, Delta, Gamma]", collectionTitles().toString());
        Cursor delta = app.getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI, new String[]{"bpm"}, "title = ?", new String[]{"Delta"}, null);
        assertTrue(delta.moveToFirst());
        assertEquals(12800, delta.getInt(0));
        delta.close();

        assertTrue(new File(folder, "Alpha.wav").delete());
        sync();
        assertEquals("[Beta, Cello, Delta, Gamma]", collectionTitles().toString());
    }

    @Test
    public void songsPageSearchNarrowsTheListSortsItAndShowsTheEmptyViewWhenNothingMatches() {
        startDevice();
        Activity activity = openCollection();
        assertEquals("[Alpha, Beta, Cello]", waitForRows(activity, 3).toString());

        search(activity, "bet");
        assertEquals("[Beta]", waitForRows(activity, 1).toString());
        // The list's menu opens the analysis of the tracks it shows.
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.action_bar);
        toolbar.getMenu().performIdentifierAction(R.id.action_analysis, 0);
        Intent analysis = shadowOf(activity).getNextStartedActivity();
        assertEquals(AnalysisActivity.class.getName(), analysis.getComponent().getClassName());
        LocalQueryMediaInfo tracks = analysis.getParcelableExtra("analysis_info_key");
        assertEquals("%bet%", tracks.selectionAndFilterArgs[1]);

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
        assertEquals(View.GONE, currentPage(activity).getView().findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void pagesListPlaylistsArtistsAlbumsGenresAndOpenAnArtistsAlbumsTheirSongsAndAGenresSongs() {
        startDevice();
        ContentValues playlist = new ContentValues();
        playlist.put("name", "Warmup");
        app.getContentResolver().insert(android.provider.MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlist);
        Activity activity = openCollection();
        waitForRows(activity, 3);

        clickTab(activity, 0);
        assertEquals("[Warmup]", waitForRows(activity, 1).toString());

        clickTab(activity, 3);
        assertEquals("[Ann, Bob]", waitForRows(activity, 2).toString());
        clickRow(activity, "Ann");
        assertEquals("[First, Second]", waitForRows(activity, 2).toString());
        clickRow(activity, "First");
        assertEquals("[Alpha]", waitForRows(activity, 1).toString());
        assertEquals("First", ((AppCompatActivity) activity).getSupportActionBar().getTitle());

        clickTab(activity, 2);
        assertEquals("[First, Second, Third]", waitForRows(activity, 3).toString());

        clickTab(activity, 4);
        assertEquals("[House, Techno]", waitForRows(activity, 2).toString());
        clickRow(activity, "House");
        assertEquals("[Alpha, Cello]", waitForRows(activity, 2).toString());
        search(activity, "cel");
        assertEquals("[Cello]", waitForRows(activity, 1).toString());
    }

    @Test
    public void foldersPageBrowsesStorageScansAFolderAndLoadsAFile() throws IOException {
        startDevice();
        // Copied after the device's last media scan: not in the library yet.
        writeWav(new File(folder, "Delta.wav"), null, null, null);
        Activity activity = openCollection();
        activity.findViewById(R.id.nav_folders).performClick();
        idle();
        waitForRows(activity, 1);
        clickRow(activity, "Music");
        assertEquals("[Alpha, Beta, Cello]", waitForRows(activity, 3).toString());

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.action_bar);
        toolbar.getMenu().performIdentifierAction(R.id.action_scan_folder, 0);
        for (int i = 0; i < 200 && !collectionTitles().contains("Delta"); i++) {
            idle();
            sleep();
        }
        assertEquals("[Alpha, Beta, Cello, Delta]", collectionTitles().toString());

        // Back to the storage root, and into the folder again.
        activity.findViewById(R.id.FAB_back_btn).performClick();
        idle();
        waitForRows(activity, 1);
        clickRow(activity, "Music");
        assertEquals("[Alpha, Beta, Cello, Delta]", waitForRows(activity, 4).toString());
        clickRow(activity, "Delta");

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        MediaInfo media = shadowOf(activity).getResultIntent().getParcelableExtra("mediaInfoKey");
        assertEquals(new File(folder, "Delta.wav").getAbsolutePath(), media.filePath);
    }

    @Test
    public void pickingASongReturnsItToTheDeck() {
        startDevice();
        Activity activity = openCollection();
        waitForRows(activity, 3);
        clickRow(activity, "Beta");

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        MediaInfo media = result.getParcelableExtra("mediaInfoKey");
        assertEquals("Beta", media.title);
        assertEquals(new File(folder, "Beta.wav").getAbsolutePath(), media.filePath);
        assertEquals(R.id.nav_localLibrary, result.getIntExtra("drawerItem", 0));
    }

    @Test
    public void eachDecksCollectionButtonLoadsThePickedSongOnThatDeck() throws Exception {
        AppHost host = new AppHost(folder);
        CrossDJActivity dj = (CrossDJActivity) host.launch(Duration.ofSeconds(10));

        pickOnDeck(host, dj, 0, "Beta");
        pickOnDeck(host, dj, 1, "Cello");

        assertEquals("Beta", deckTitle(dj, 0));
        assertEquals("Cello", deckTitle(dj, 1));
    }

    /** The deck's collection button, the song's row, and the library's result back to the DJ screen. */
    private void pickOnDeck(AppHost host, CrossDJActivity dj, int deck, String title) throws Exception {
        deck(dj, deck).getView().findViewById(R.id.collectionBtn).performClick();
        Activity collection = host.runFor(Duration.ofSeconds(1));
        assertEquals(CollectionActivity.class, collection.getClass());
        assertEquals(deck, collection.getIntent().getIntExtra("PlayerIdx", -1));
        waitForRows(collection, 3);
        clickRow(collection, title);
        assertTrue(collection.isFinishing());
        shadowOf(dj).receiveResult(collection.getIntent(), shadowOf(collection).getResultCode(), shadowOf(collection).getResultIntent());
        host.runFor(Duration.ofSeconds(1));
    }

    private static PlayerFragment deck(CrossDJActivity dj, int index) {
        for (Fragment fragment : dj.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PlayerFragment && ((PlayerFragment) fragment).getPlayerIdx() == index)
                return (PlayerFragment) fragment;
        }
        throw new AssertionError("no deck " + index);
    }

    private static String deckTitle(CrossDJActivity dj, int index) {
        return ((TextView) deck(dj, index).getView().findViewById(R.id.songTitle)).getText().toString();
    }

    /** The device's media scan (a new media provider on the folder), then the app's import. */
    private void sync() {
        MediaProvider.setMusicFolder(folder);
        Robolectric.buildContentProvider(MediaProvider.class).create("media");
        new SongsSynchronizer(app).executeOnExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        idle();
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

    /** As deck A's PlayerFragment.displayCollection opens it, the first time. */
    private Activity openCollection() {
        Intent intent = new Intent(app, CollectionActivity.class);
        intent.putExtra("PlayerIdx", 0);
        intent.putExtra("drawerItem", R.id.nav_localLibrary);
        return Robolectric.buildActivity(CollectionActivity.class, intent).setup().get();
    }

    /** The list the user sees: the library's current page, or the screen the drawer opened. */
    private static AbstractSongsFragment<?> currentPage(Activity activity) {
        Fragment shown = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.collection_fragment_container);
        if (shown instanceof LocalLibraryPagerFragment) {
            LocalLibraryPagerFragment pager = (LocalLibraryPagerFragment) shown;
            return (AbstractSongsFragment<?>) pager.getPagerAdapter().getItem(pager.getViewPager().getCurrentItem());
        }
        return (AbstractSongsFragment<?>) shown;
    }

    private static void clickTab(Activity activity, int page) {
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.pager_header)).getChildAt(0);
        tabs.getChildAt(page).performClick();
        idle();
    }

    private static void search(Activity activity, String text) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.action_bar);
        MenuItem item = toolbar.getMenu().findItem(R.id.action_search);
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
        throw new AssertionError(title + " not in " + rowTitles(activity));
    }

    /** The titles of the rows shown, in order, once their count is reached. */
    private static List<String> waitForRows(Activity activity, int count) {
        List<String> titles = rowTitles(activity);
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
        List<View> rows = new ArrayList<>();
        AbstractSongsFragment<?> page = currentPage(activity);
        if (page == null || page.getView() == null)
            return rows;
        RecyclerView recyclerView = page.getRecyclerView();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            if (titleOf(recyclerView.getChildAt(i)) != null)
                rows.add(recyclerView.getChildAt(i));
        }
        return rows;
    }

    private static String titleOf(View row) {
        TextView title = (TextView) row.findViewById(R.id.song_title_text_view);
        if (title == null)
            title = (TextView) row.findViewById(R.id.title_text_view);
        return title == null ? null : title.getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A tenth of a second of a 440 Hz tone, 16-bit mono PCM at 44100 Hz, as a WAV file with its tags. */
    private static void writeWav(File file, String artist, String album, String genre) throws IOException {
        java.io.ByteArrayOutputStream info = new java.io.ByteArrayOutputStream();
        info.write("INFO".getBytes("US-ASCII"));
        String[][] tags = {{"IART", artist}, {"IPRD", album}, {"IGNR", genre}};
        for (String[] tag : tags) {
            if (tag[1] == null)
                continue;
            byte[] value = (tag[1] + "\u0000").getBytes("UTF-8");
            info.write(tag[0].getBytes("US-ASCII"));
            info.write(new byte[]{(byte) value.length, 0, 0, 0});
            info.write(value);
            if ((value.length & 1) == 1)
                info.write(0);
        }
        int rate = 44100, samples = rate / 10;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + 8 + info.size() + samples * 2));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(rate));
            out.writeInt(Integer.reverseBytes(rate * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("LIST");
            out.writeInt(Integer.reverseBytes(info.size()));
            out.write(info.toByteArray());
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(samples * 2));
            for (int i = 0; i < samples; i++)
                out.writeShort(Short.reverseBytes((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate))));
        }
    }

    /** The initializer the app's music service gives; nothing to set up here. */
    private static class NoInitializer implements DjMixSession.DjMixInitializer {
        public void initMixSessionClass() {}
        public String getMode() { return ""; }
        public String getUniqueAppId() { return ""; }
        public void initMixSessionInstance() {}
        public void exitMixSessionInstance() {}
        public void doInitialisation() {}
        public String[][] getRemoteMediaConfiguration() { return new String[0][]; }
    }
}
