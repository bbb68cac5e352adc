package com.evlevan.crossdj;

import static com.evlevan.crossdj.AppHost.deck;
import static com.evlevan.crossdj.AppHost.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.service.MixEngineService;
import com.evlevan.common.djmix.api.shadows.ShadowDjMixPlayer;
import com.evlevan.crossdj.utils.ThemeUtils;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdj.widgets.CrossSlider;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The deck controls of the DJ screen, each used as a user does on deck A once a track is loaded on
 * it through the deck's collection button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class DeckTest {

    /**
     * Gives each test a fresh folder for the music library, removed when the test ends.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Owns the running app and its clock; the tests and helpers call runFor on it to let time
     * pass.
     */
    private AppHost host;
    private CrossDJActivity screen;
    /**
     * Deck A's fragment view; text and seekStripTo search from it, so they only reach deck A's
     * controls.
     */
    private View deck;
    private File music;

    /** The DJ screen with "Two" (120 BPM, key 8A, by Tester) loaded on deck A from its library. */
    @Before
    public void loadATrackOnDeckA() throws Exception {
        // "Two" is the track the tests play; "Three" is only loaded on deck B, where its 126 BPM
        // is what sync matches.
        music = temp.newFolder("music");
        AppHost.taggedWav(new File(music, "Two.wav"), 440, "120", "8A");
        AppHost.taggedWav(new File(music, "Three.wav"), 660, "126", "9A");
        // Stored with commit, not apply, so the beat-grid edit setting is written before launch;
        // beatGridEditButtonsChangeTheGrid uses the edit controls.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("beatgrid_edit", true).commit();
        host = new AppHost(music);
        screen = (CrossDJActivity) host.launch(Duration.ofSeconds(10));
        // Index 0 is deck A; the view is kept for the whole test.
        deck = deck(screen, 0).getView();
        host.loadOnDeck(screen, 0, "Two");
    }

    @Test
    public void loadedTrackShowsItsInfoAndPlayAndCueChangeTheDeck() throws Exception {
        assertEquals("Two", text(R.id.songTitle));
        assertEquals("Tester", text(R.id.songArtist));
        // Remaining time is shown negative: about 2000 ms left right after the load gives "-0:02".
        assertEquals("-0:02", text(R.id.songDuration));
        // The key is prefixed with the musical-note character U+266A.
        assertEquals("\u266A8A", text(R.id.player_key_note));
        View play = deck.findViewById(R.id.playBtn);
        View cue = deck.findViewById(R.id.cueBtn);
        // Before any play the cue button is lit, and the cue point is at 0, as the jump back below
        // shows.
        assertTrue(cue.isSelected());

        tap(play);
        assertTrue(play.isSelected());
        assertFalse(cue.isSelected());

        // cue while playing: back to the cue point, paused
        seekStripTo(0.5f);
        // The cue is held down rather than tapped, so the jump happens on the press; the 100 ms
        // run lets the engine pause before the checks.
        touch(cue, MotionEvent.ACTION_DOWN, 5, 5);
        host.runFor(Duration.ofMillis(100));
        assertFalse(play.isSelected());
        // With the cue point still at 0, the playhead returns exactly to 0 from about 1000 ms.
        assertEquals(0, ShadowDjMixPlayer.position(0), 0);
        touch(cue, MotionEvent.ACTION_UP, 5, 5);

        // paused elsewhere: cue sets the cue point there
        seekStripTo(0.5f);
        // Paused at about 1000 ms, a cue tap stores that spot as the new cue point and lights the
        // button.
        tap(cue);
        assertTrue(cue.isSelected());
        // Play, then cue again: the deck goes back to the stored point, 1000 ms within 50.
        tap(play);
        tap(cue);
        assertEquals(1000, ShadowDjMixPlayer.position(0), 50);
    }

    @Test
    public void anotherAppDucksThenTakesTheSoundAndTheVolumeComesBackForTheNextPlay() throws Exception {
        View play = deck.findViewById(R.id.playBtn);
        // The deck must be playing before the focus changes, so that the loss can be seen to pause
        // it.
        tap(play);
        host.runFor(Duration.ofMillis(100));
        // The master volume before any ducking, kept to compare after the loss.
        double volume = MixSession.getInstance().mixer().getMixerParameter(IMixMixer.Parameters.MASTER_VOL);
        AudioManager.OnAudioFocusChangeListener focus = null;
        // The focus listener is a private field of the engine service, so it is reached by
        // reflection: the host's "services" list, then the MixEngineService's "audioFocusManager";
        // calling it directly plays the part of the platform's focus callback.
        for (Object service : ReflectionHelpers.<List<?>>getField(host, "services"))
            if (service instanceof MixEngineService)
                focus = ReflectionHelpers.getField(service, "audioFocusManager");

        // Ducking sets the master volume to 0.1, within 1e-6.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1, MixSession.getInstance().mixer().getMixerParameter(IMixMixer.Parameters.MASTER_VOL), 1e-6);
        // A full loss pauses the deck and puts the volume back to the value read before ducking,
        // so the next play is not left quiet.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        host.runFor(Duration.ofMillis(100));
        assertFalse(play.isSelected());
        assertEquals(volume, MixSession.getInstance().mixer().getMixerParameter(IMixMixer.Parameters.MASTER_VOL), 1e-6);
    }

    @Test
    public void stripSeeksAndJogWheelScratchesThePlayhead() throws Exception {
        // A SeekBar whose progress follows the playhead in whole milliseconds.
        SeekBar strip = (SeekBar) deck.findViewById(R.id.stripSearch);
        // 0.75 of about 2000 ms gives 1500 ms within 50; the strip's progress equals that position
        // cast to int.
        seekStripTo(0.75f);
        assertEquals(1500, ShadowDjMixPlayer.position(0), 50);
        assertEquals((int) ShadowDjMixPlayer.position(0), strip.getProgress());
        // 500 ms left shows "-0:00" and, below, 1500 ms left shows "-0:01": the remaining time
        // drops its part second.
        assertEquals("-0:00", text(R.id.songDuration));

        seekStripTo(0.25f);
        assertEquals("-0:01", text(R.id.songDuration));
        double before = ShadowDjMixPlayer.position(0);
        // a clockwise quarter of a turn on the disc, at 8 ms a degree
        View jog = deck.findViewById(R.id.jogWheel);
        // The touches run on a circle at 0.7 of the wheel's radius: top, then 45 degrees clockwise
        // (x plus, y minus r·0.7071, with y growing down), then the right side, a quarter turn.
        float radius = Math.min(jog.getWidth(), jog.getHeight()) / 2f;
        float cx = jog.getWidth() / 2f, cy = jog.getHeight() / 2f, r = radius * 0.7f;
        touch(jog, MotionEvent.ACTION_DOWN, cx, cy - r);
        touch(jog, MotionEvent.ACTION_MOVE, cx + r * 0.7071f, cy - r * 0.7071f);
        touch(jog, MotionEvent.ACTION_MOVE, cx + r, cy);
        touch(jog, MotionEvent.ACTION_UP, cx + r, cy);
        host.runFor(Duration.ofMillis(100));
        // 90 degrees at 8 ms a degree moves the playhead 720 ms forward, within 1; from about 500
        // ms it ends near 1220, leaving 780 ms, so the display reads "-0:00".
        assertEquals(before + 720, ShadowDjMixPlayer.position(0), 1);
        assertEquals((int) ShadowDjMixPlayer.position(0), strip.getProgress());
        assertEquals("-0:00", text(R.id.songDuration));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pitchSliderRangeBendSyncAndMasterDownBeatActOnTheDeck() throws Exception {
        CrossButton sync = (CrossButton) deck.findViewById(R.id.syncBtn);
        assertEquals("120.0", sync.getTextToDisplay());
        // the BPM is drawn whole inside the button
        assertTrue(sync.getTextPainter().measureText("120.0") <= sync.getWidth());

        // the slider a tenth of its travel up: -1.6 % of a 16 % range
        CrossSlider slider = (CrossSlider) deck.findViewById(R.id.pitchSlider);
        // The thumb's travel: the height less top and bottom padding, less twice the extra bottom
        // padding the cross slider adds over the plain one; a move of travel/10 is a tenth of it.
        float travel = slider.getHeight() - slider.getPaddingTop() - slider.getPaddingBottom()
                - (slider.getCrossPaddingBottom() - slider.getPaddingBottom()) * 2;
        float x = slider.getWidth() / 2f, y = slider.getHeight() / 2f;
        // Progress 500 is the slider's centre, so dragging up a tenth of the travel from the
        // middle moves it to about 600, within 3.
        touch(slider, MotionEvent.ACTION_DOWN, x, y);
        touch(slider, MotionEvent.ACTION_MOVE, x, y - travel / 10);
        touch(slider, MotionEvent.ACTION_UP, x, y - travel / 10);
        host.runFor(Duration.ofMillis(100));
        int progress = slider.getProgress();
        assertEquals(600, progress, 3);
        assertEquals("116.2", sync.getTextToDisplay());

        // a range of 8 % puts the same tempo twice as far from the centre of the slider
        PreferenceManager.getDefaultSharedPreferences(screen).edit().putInt("pitch_slider_range", 8).commit();
        host.runFor(Duration.ofMillis(100));
        assertEquals(500 + 2 * (progress - 500), slider.getProgress(), 1);

        // bend: the centre of the jog wheel, then out to its right side, then released
        View jog = deck.findViewById(R.id.jogWheel);
        float radius = Math.min(jog.getWidth(), jog.getHeight()) / 2f;
        float cx = jog.getWidth() / 2f, cy = jog.getHeight() / 2f;
        // A press at the wheel's centre dragged out to its right edge bends the tempo up while
        // held; on release the display returns to 116.2.
        touch(jog, MotionEvent.ACTION_DOWN, cx, cy);
        touch(jog, MotionEvent.ACTION_MOVE, cx + radius * 0.9f, cy);
        touch(jog, MotionEvent.ACTION_MOVE, cx + radius * 0.95f, cy);
        host.runFor(Duration.ofMillis(100));
        assertTrue(Double.parseDouble(sync.getTextToDisplay()) > 116.2);
        touch(jog, MotionEvent.ACTION_UP, cx + radius * 0.95f, cy);
        host.runFor(Duration.ofMillis(100));
        assertEquals("116.2", sync.getTextToDisplay());

        // sync to deck B's 126 BPM
        host.loadOnDeck(screen, 1, "Three");
        sync.performClick();
        host.runFor(Duration.ofMillis(100));
        assertEquals("126.0", sync.getTextToDisplay());

        // holding cue on the cue point offers the master down beat in place of sync
        seekStripTo(0.5f);
        View cue = deck.findViewById(R.id.cueBtn);
        // This tap at about 1000 ms stores the cue point there, so the press that follows holds
        // cue on the cue point.
        tap(cue);
        touch(cue, MotionEvent.ACTION_DOWN, 5, 5);
        View masterDownBeat = deck.findViewById(R.id.masterDownBeatBtn);
        assertEquals(View.VISIBLE, masterDownBeat.getVisibility());
        assertEquals(View.GONE, sync.getVisibility());
        // Clicked while cue is held, the master down beat button puts deck A's down beat at the
        // playhead; above 900 shows it is near the 1000 ms cue point, not 0. Sync returns once cue
        // is released.
        masterDownBeat.performClick();
        touch(cue, MotionEvent.ACTION_UP, 5, 5);
        assertEquals(ShadowDjMixPlayer.position(0), ShadowDjMixPlayer.downBeat(0), 0);
        assertTrue(ShadowDjMixPlayer.downBeat(0) > 900);
        assertEquals(View.VISIBLE, sync.getVisibility());
    }

    @Test
    public void beatGridEditButtonsChangeTheGrid() throws Exception {
        // The beat-grid edit buttons live in the waveform pane, so the pane is opened first, then
        // its edit mode.
        screen.findViewById(R.id.toggle_waveform_btn).performClick();
        View waveform = screen.findViewById(R.id.waveform_layout_a);
        waveform.findViewById(R.id.edit_beatgrid_btn).performClick();
        assertEquals(View.VISIBLE, waveform.findViewById(R.id.firstEditBeatgridLayout).getVisibility());
        CrossButton sync = (CrossButton) deck.findViewById(R.id.syncBtn);

        seekStripTo(0.5f);
        // The down beat is set at the playhead, about 1000 ms; shift right and shift left each
        // move it by 5, back where it was.
        tap(waveform.findViewById(R.id.setDownBeatBtn));
        double downBeat = ShadowDjMixPlayer.downBeat(0);
        assertEquals(ShadowDjMixPlayer.position(0), downBeat, 0);
        tap(waveform.findViewById(R.id.shiftRightBeatgridBtn));
        assertEquals(downBeat + 5, ShadowDjMixPlayer.downBeat(0), 0);
        tap(waveform.findViewById(R.id.shiftLeftBeatgridBtn));
        assertEquals(downBeat, ShadowDjMixPlayer.downBeat(0), 0);
        // a hold that the system cancels stops moving the grid, and the buttons still answer
        View shiftRight = waveform.findViewById(R.id.shiftRightBeatgridBtn);
        // A press with ACTION_CANCEL and no ACTION_UP; the full second that follows would show any
        // repeat still moving the grid.
        touch(shiftRight, MotionEvent.ACTION_DOWN, 5, 5);
        touch(shiftRight, MotionEvent.ACTION_CANCEL, 5, 5);
        double held = ShadowDjMixPlayer.downBeat(0);
        host.runFor(Duration.ofSeconds(1));
        assertEquals(held, ShadowDjMixPlayer.downBeat(0), 0);
        // The buttons still respond after the cancel: left by 5 from the held value, then right by
        // 5, back to it.
        tap(waveform.findViewById(R.id.shiftLeftBeatgridBtn));
        assertEquals(held - 5, ShadowDjMixPlayer.downBeat(0), 0);
        tap(shiftRight);

        // Opens the second row of edit buttons.
        waveform.findViewById(R.id.moreEditBeatgrid).performClick();
        assertEquals(View.VISIBLE, waveform.findViewById(R.id.secondEditBeatgridLayout).getVisibility());
        // Double takes 120 to 240; two halvings take 240 to 60.
        tap(waveform.findViewById(R.id.doubleBpmBtn));
        assertEquals("240.0", sync.getTextToDisplay());
        tap(waveform.findViewById(R.id.halfBpmBtn));
        tap(waveform.findViewById(R.id.halfBpmBtn));
        assertEquals("60.0", sync.getTextToDisplay());
        // Each narrow or enlarge steps the grid by 0.02 BPM: 60 narrows to 60.02, two enlarges
        // give 59.98. The button shows one decimal and keeps "60.0", so bpm() reads the engine's
        // own value.
        tap(waveform.findViewById(R.id.narrowBeatgridBtn));
        assertEquals("60.0", sync.getTextToDisplay());
        assertEquals(60.02, bpm(), 0.001);
        tap(waveform.findViewById(R.id.enlargeBeatgridBtn));
        tap(waveform.findViewById(R.id.enlargeBeatgridBtn));
        assertEquals(59.98, bpm(), 0.001);

        // Restore undoes every edit above: 120 BPM again and the down beat back at 0.
        tap(waveform.findViewById(R.id.restoreBeatgridBtn));
        assertEquals("120.0", sync.getTextToDisplay());
        assertEquals(0, ShadowDjMixPlayer.downBeat(0), 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void waveformPaneOpensAndTheDeckShowsItsPeaks() throws Exception {
        View toggle = screen.findViewById(R.id.toggle_waveform_btn);
        // Opening the waveform pane also lights its toggle.
        toggle.performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.waveforms_layout).getVisibility());
        assertTrue(toggle.isSelected());

        // the strip's peaks: the tone fills the height across the whole track
        View peaks = deck.findViewById(R.id.stripBg);
        // At an eighth of the strip's height, over nine tenths of the columns must be in deck A's
        // colour, so the peaks reach near the top across the track; a 600-pixel strip needs more
        // than 540.
        assertTrue(countPeakPixels(peaks, peaks.getHeight() / 8) > peaks.getWidth() * 9 / 10);

        // the beat matcher: the deck's waveform from the playhead on
        View syncMeter = screen.findViewById(R.id.sync_meter);
        // The sync meter shows the beat matcher; it is given 500 ms before it is drawn and counted
        // at three quarters of its height, over a third of its width.
        syncMeter.performClick();
        host.runFor(Duration.ofMillis(500));
        View beatmatcher = screen.findViewById(R.id.beatmatcher_view_a);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.beatmatcher_views).getVisibility());
        assertTrue(countPeakPixels(beatmatcher, beatmatcher.getHeight() * 3 / 4) > beatmatcher.getWidth() / 3);
        // the beat matcher takes the decks' strips' place, and gives it back when hidden
        View deckB = deck(screen, 1).getView();
        // isShown is false when the view or any ancestor is hidden: the strip goes while the title
        // stays, and deck B's empty-deck bar is hidden too.
        assertFalse(deck.findViewById(R.id.stripSearch).isShown());
        assertTrue(deck.findViewById(R.id.songTitle).isShown());
        assertFalse(deckB.findViewById(R.id.top_bar_empty_deck).isShown());
        syncMeter.performClick();
        assertTrue(deck.findViewById(R.id.stripSearch).isShown());
        assertTrue(deckB.findViewById(R.id.top_bar_empty_deck).isShown());
        // A deck loaded after the beat matcher is hidden shows its strip and drops the empty-deck
        // bar.
        host.loadOnDeck(screen, 1, "Three");
        assertTrue(deckB.findViewById(R.id.stripSearch).isShown());
        assertFalse(deckB.findViewById(R.id.top_bar_empty_deck).isShown());

        // Closing the pane sets it GONE.
        toggle.performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.waveforms_layout).getVisibility());
    }

    @Test
    public void locatorsAndLoopsOfTheLoopPane() throws Exception {
        View switchButton = screen.findViewById(R.id.switch_loc_loop_btn);
        // The switch is pressed and released as a touch; 500 ms lets the pane change.
        touch(switchButton, MotionEvent.ACTION_DOWN, 5, 5);
        touch(switchButton, MotionEvent.ACTION_UP, 5, 5);
        host.runFor(Duration.ofMillis(500));
        ViewGroup panes = (ViewGroup) deck.findViewById(R.id.player_main_view);
        // The locator and loop pane is the child at the index held in the locator_loop_index
        // resource.
        View pane = panes.getChildAt(screen.getResources().getInteger(R.integer.locator_loop_index));
        assertTrue(pane instanceof LocatorLoopView);
        assertTrue(pane.isShown());

        // locator 1: set at the playhead, then jumped to
        View locator = ((ViewGroup) pane.findViewById(R.id.firstLocatorsLayout)).getChildAt(0);
        seekStripTo(0.5f);
        double at = ShadowDjMixPlayer.position(0);
        // A tap on an empty locator stores the playhead, about 1000 ms, and lights it; tapped
        // again from 0.1 of the strip, the deck jumps exactly back.
        tap(locator);
        assertTrue(locator.isSelected());
        seekStripTo(0.1f);
        tap(locator);
        assertEquals(at, ShadowDjMixPlayer.position(0), 0);
        // removed in delete mode
        pane.findViewById(R.id.killButton).performClick();
        tap(locator);
        assertFalse(locator.isSelected());
        pane.findViewById(R.id.killButton).performClick();

        // a loop of 4 beats, halved, doubled twice
        CrossButton loop = (CrossButton) pane.findViewById(R.id.timeLoopButton);
        // A tap starts a 4-beat loop; the label is the beat count with one space on each side.
        tap(loop);
        assertTrue(loop.isSelected());
        assertEquals(" 4 ", loop.getTextToDisplay());
        // Less halves the loop to 2, more doubles it twice to 8; each change is given 100 ms.
        pane.findViewById(R.id.lessTimeLoopButton).performClick();
        host.runFor(Duration.ofMillis(100));
        assertEquals(" 2 ", loop.getTextToDisplay());
        pane.findViewById(R.id.moreTimeLoopButton).performClick();
        host.runFor(Duration.ofMillis(100));
        pane.findViewById(R.id.moreTimeLoopButton).performClick();
        host.runFor(Duration.ofMillis(100));
        assertEquals(" 8 ", loop.getTextToDisplay());

        // slip: the loop stops, the slip pads loop while held
        View slip = pane.findViewById(R.id.slipButton);
        // Slip on stops the running loop and puts the slip pads in place of the loop row.
        slip.performClick();
        host.runFor(Duration.ofMillis(100));
        assertTrue(slip.isSelected());
        assertFalse(loop.isSelected());
        ViewGroup slipPads = (ViewGroup) pane.findViewById(R.id.slipLoopLayout);
        assertEquals(View.VISIBLE, slipPads.getVisibility());
        assertEquals(View.GONE, pane.findViewById(R.id.loopLayout).getVisibility());
        // A slip pad is lit only while it is held down.
        touch(slipPads.getChildAt(0), MotionEvent.ACTION_DOWN, 5, 5);
        assertTrue(slipPads.getChildAt(0).isSelected());
        touch(slipPads.getChildAt(0), MotionEvent.ACTION_UP, 5, 5);
        // Slip off brings the loop row back.
        slip.performClick();
        host.runFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, pane.findViewById(R.id.loopLayout).getVisibility());
    }

    private double bpm() {
        // The engine's unrounded BPM of player 0, finer than the sync button's one decimal.
        return MixSession.getDjMixInstance().player().getPlayerBpm(0);
    }

    /** A tap on the strip at a fraction of its width. */
    private void seekStripTo(float fraction) throws Exception {
        View strip = deck.findViewById(R.id.stripSearch);
        // x is the fraction of the strip's width between its paddings, plus the left padding: 0.5
        // of a 600-pixel strip with 20 each side gives 20 + 560 × 0.5 = 300.
        float x = strip.getPaddingLeft() + (strip.getWidth() - strip.getPaddingLeft() - strip.getPaddingRight()) * fraction;
        touch(strip, MotionEvent.ACTION_DOWN, x, strip.getHeight() / 2f);
        touch(strip, MotionEvent.ACTION_UP, x, strip.getHeight() / 2f);
        // 100 ms lets the seek reach the engine before the caller reads the position.
        host.runFor(Duration.ofMillis(100));
    }

    private void tap(View view) throws Exception {
        AppHost.tap(view);
        // 100 ms after each tap so its effect is in place for the caller's next check.
        host.runFor(Duration.ofMillis(100));
    }

    /** Columns of the view drawn in deck A's colour at the given height. */
    private static int countPeakPixels(View view, int y) {
        // The view must already be laid out with a non-zero size, since createBitmap rejects a
        // zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int color = ThemeUtils.getPlayerColor(0), count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            int pixel = bitmap.getPixel(x, y);
            // A column counts when its pixel at row y is not fully transparent and each colour
            // channel is within 39 of deck A's colour.
            if (Color.alpha(pixel) > 0 && Math.abs(Color.red(pixel) - Color.red(color)) < 40
                    && Math.abs(Color.green(pixel) - Color.green(color)) < 40
                    && Math.abs(Color.blue(pixel) - Color.blue(color)) < 40)
                count++;
        }
        return count;
    }

    private String text(int id) {
        // Throws ClassCastException if the id is not a TextView in deck A.
        return ((TextView) deck.findViewById(id)).getText().toString();
    }
}
