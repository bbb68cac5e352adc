/*
 * Runs the mix session as AppHost.startEngine creates it, loading a generated WAV tone and then a
 * missing file onto deck 0. Each test checks the order of the loader's callbacks and the load
 * delegate, what the loader and the current media hold, and the play state. startSession registers
 * a listener that appends to the shared events list before any load, and endSession destroys the
 * session after each test.
 */
package com.evlevan.common.djmix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.evlevan.common.media.CurrentMedia;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.crossdj.AppHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The DjMix session started as MixEngineService.onCreate starts it, on the stand-in native engine.
 */
@RunWith(RobolectricTestRunner.class)
public class DjMixSessionTest {

    private Context context;

    /** What the loader's listeners and the delegate heard, in order. */
    private final List<String> events = new ArrayList<>();

    @Before
    public void startSession() {
        context = RuntimeEnvironment.getApplication();
        // Storage is mounted before the engine starts and before the tests write under the
        // external files folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHost.startEngine(context);

        MixSession.getInstance().mediaLoader().registerListener(new MixMediaLoader.Listener() {
            @Override
            public void onMediaLoading(int playerIdx, MediaInfo media) {
                events.add("loading " + playerIdx);
            }

            @Override
            public void onMediaLoaded(int playerIdx, MediaInfo media, boolean successful) {
                events.add("loaded " + playerIdx + " " + successful);
            }

            @Override
            public void onAnalysisFinished(int playerIdx) {
                events.add("analysed " + playerIdx);
            }
        }, false);
    }

    @After
    public void endSession() {
        MixSession.destroy();
    }

    @Test
    public void loadsATrackOnDeckAThenPlaysAndPausesIt() throws Exception {
        // The session handed out by MixSession is the DjMixSession singleton.
        assertSame(DjMixSession.instance, MixSession.getInstance());
        MediaInfo media = AppHost.media(AppHost.writeWav(new File(context.getExternalFilesDir(null), "tone.wav"), 440), 1);

        load(media, 0);

        // On success, analysis ends before the loaded callback, and the delegate is heard last.
        assertEquals("[loading 0, analysed 0, loaded 0 true, delegate true]", events.toString());
        assertSame(media, MixSession.getInstance().mediaLoader().getMedia(0));
        assertTrue(MixSession.getInstance().mediaLoader().isAnalysisDone(0));
        assertSame(media, MediaQueue.currentMedia.getCurrentMedia());

        final List<Boolean> playStates = new ArrayList<>();
        MediaQueue.currentMedia.registerListener(new CurrentMedia.Listener() {
            public void onCurrentMediaIsPreparing(MediaInfo preparingMedia, int currentDeck) {}
            public void onCurrentMediaChanged(MediaInfo currentMedia, int currentDeck) {}
            public void onCurrentMediaPlayStateChanged(boolean isPlaying) { playStates.add(isPlaying); }
            public void onCurrentMediaPositionChanged(double newPosition) {}
        });
        // Cleared after registering, so only the changes caused by the PLAY and PAUSE below are
        // compared.
        playStates.clear();

        MixSession.getInstance().player().setPlayerState(0, IMixPlayer.PlayerState.PLAY);
        assertTrue(CurrentMedia.isPlaying());

        MixSession.getInstance().player().setPlayerState(0, IMixPlayer.PlayerState.PAUSE);
        assertFalse(CurrentMedia.isPlaying());
        // Each state change is reported exactly once, in call order.
        assertEquals("[true, false]", playStates.toString());
    }

    @Test
    public void aMissingFileIsReportedNotLoadedAndCannotPlay() throws Exception {
        // The file is never written, so the load must fail.
        load(AppHost.media(new File(context.getExternalFilesDir(null), "missing.wav"), 1), 0);

        // A failed load reports no analysis, and both the listener and the delegate get false.
        assertEquals("[loading 0, loaded 0 false, delegate false]", events.toString());
        assertNull(MixSession.getInstance().mediaLoader().getMedia(0));
        MixSession.getInstance().player().setPlayerState(0, IMixPlayer.PlayerState.PLAY);
        assertFalse(CurrentMedia.isPlaying());
    }

    /** Loads through the session's loader and waits for the delegate to hear the end on the UI thread. */
    private void load(MediaInfo media, int deck) throws InterruptedException {
        // A one-element array, because the anonymous delegate can only capture effectively final
        // locals but still has to set the flag.
        final boolean[] done = {false};
        MixSession.getInstance().mediaLoader().loadMedia(media, deck, new MixMediaLoader.LoadingDelegate() {
            @Override
            public void onPostExecuteOnUIThread(boolean isTrackLoaded) {
                events.add("delegate " + isTrackLoaded);
                done[0] = true;
            }
        }, true);
        // Up to 500 rounds of 10 ms, about five seconds. Each round gives the background load
        // time, then runs the main looper so the UI-thread delegate can fire.
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails with this message if the delegate never reported within the rounds.
        assertTrue("load did not end", done[0]);
    }
}
