package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;
import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The library jobs through the app's own screens: the import of the device's music
 * (SongsSynchronizer) into the collection, and the library a deck opens (CollectionActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionTest {

    private Application app;
    private File folder;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        folder = new File(app.getExternalFilesDir(null), "Music");
        folder.mkdirs();
        writeWav(new File(folder, "Alpha.wav"));
        writeWav(new File(folder, "Beta.wav"));
        // As the music service starts it: the queue, then the engine session.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaQueue.getInstance(app);
        MixSession.create(app, new MixSession.Mode[]{MixSession.Mode.AUTOMIX, MixSession.Mode.MANUAL}, new NoInitializer());
        sync();
    }

    @After
    public void tearDown() {
        MixSession.destroy();
    }

    @Test
    public void syncImportsTheFolderAndFollowsAddedAndRemovedFiles() throws IOException {
        assertEquals("[Alpha, Beta]", collectionTitles().toString());

        writeWav(new File(folder, "Gamma.wav"));
        sync();
        assertEquals("[Alpha, Beta, Gamma]", collectionTitles().toString());

        assertTrue(new File(folder, "Gamma.wav").delete());
        sync();
        assertEquals("[Alpha, Beta]", collectionTitles().toString());
    }

    @Test
    public void songsPageListsTheCollectionAndSearchNarrowsIt() {
        Activity activity = openCollection();
        assertEquals("[Alpha, Beta]", waitForRows(activity, 2).toString());

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.action_bar);
        toolbar.getMenu().findItem(R.id.action_search).expandActionView();
        SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        searchView.setQuery("bet", true);
        assertEquals("[Beta]", waitForRows(activity, 1).toString());
    }

    @Test
    public void pickingASongReturnsItToTheDeck() {
        Activity activity = openCollection();
        waitForRows(activity, 2);
        for (View row : rows(activity)) {
            if ("Beta".equals(((TextView) row.findViewById(R.id.song_title_text_view)).getText().toString()))
                row.performClick();
        }
        idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        MediaInfo media = result.getParcelableExtra("mediaInfoKey");
        assertEquals("Beta", media.title);
        assertEquals(new File(folder, "Beta.wav").getAbsolutePath(), media.filePath);
        assertEquals(R.id.nav_localLibrary, result.getIntExtra("drawerItem", 0));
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

    /** The song rows the user sees on the songs page, once their count is reached. */
    private List<String> waitForRows(Activity activity, int count) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            idle();
            titles.clear();
            for (View row : rows(activity))
                titles.add(((TextView) row.findViewById(R.id.song_title_text_view)).getText().toString());
            if (titles.size() == count)
                break;
            sleep();
        }
        Collections.sort(titles);
        return titles;
    }

    private static List<View> rows(Activity activity) {
        List<View> rows = new ArrayList<>();
        collectRows(activity.getWindow().getDecorView(), rows);
        return rows;
    }

    private static void collectRows(View view, List<View> rows) {
        if (view instanceof RecyclerView) {
            RecyclerView recyclerView = (RecyclerView) view;
            if (!recyclerView.isShown())
                return;
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                View child = recyclerView.getChildAt(i);
                if (child.findViewById(R.id.song_title_text_view) != null)
                    rows.add(child);
            }
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collectRows(group.getChildAt(i), rows);
        }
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

    /** A tenth of a second of a 440 Hz tone, 16-bit mono PCM at 44100 Hz, as a WAV file. */
    private static void writeWav(File file) throws IOException {
        int rate = 44100, samples = rate / 10;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + samples * 2));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(rate));
            out.writeInt(Integer.reverseBytes(rate * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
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
