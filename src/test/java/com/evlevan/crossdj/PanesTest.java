/*
 * Drives the DJ screen's mixer, effects and sampler panes with clicks and synthetic touches, then
 * reads the outcome from the mix engine, the audio service and the widgets. Each test calls launch
 * once to build an AppHost over a one-track temporary folder and start the screen. It then shows a
 * pane by tapping its switch through openPane. settle runs the host for one second, so posted work
 * from the last step runs before results are read. Touch helpers take positions as fractions of a
 * view's size, so the same call fits any pixel layout.
 */
package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.shadows.ShadowDjMixFx;
import com.evlevan.common.djmix.api.shadows.ShadowDjMixListening;
import com.evlevan.crossdj.utils.iabTools.IabHelper;
import com.evlevan.crossdj.widgets.CrossSlider;
import com.evlevan.crossdj.widgets.GridPadLayout;
import com.evlevan.crossdj.widgets.PadButton;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

/**
 * The panes of the DJ screen, opened with their switch buttons and used through their own views:
 * the mixer (and the more-view's knobs), the effects and the sampler.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class PanesTest {

    /**
     * newFolder fails when the name is already taken, and launch makes its music folder here, so
     * launch can run only once per test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Set by launch and null before it; every helper that reads screen or host needs launch to
     * have run first.
     */
    private AppHost host;
    private Activity screen;

    /**
     * Purchases are cleared here, so a test that needs a bought pack sets it after this and before
     * launch, as the effects and sampler tests do.
     */
    @Before
    public void setUp() {
        // A fresh device: nothing bought, and an engine that holds nothing from an earlier test
        // (Robolectric does not reset the engine stand-in's state between tests by itself).
        IabHelper.clearTestPurchases();
        ShadowDjMixListening.reset();
    }

    private void launch() throws Exception {
        host = new AppHost(AppHost.makeMusicFolder(temp.newFolder("music"), "One"));
        screen = host.launch(Duration.ofSeconds(10));
    }

    private void settle() throws Exception {
        host.runFor(Duration.ofSeconds(1));
    }

    /** The pane at the given index of a deck's pane container. */
    private View pane(int deck, int indexRes) {
        // Fragment 0 is deck A and fragment 1 is deck B; the child index comes from an integer
        // resource such as R.integer.eq_index.
        Fragment fragment = ((CrossDJActivity) screen).getSupportFragmentManager().getFragments().get(deck);
        ViewGroup panes = (ViewGroup) fragment.getView().findViewById(R.id.player_main_view);
        return panes.getChildAt(screen.getResources().getInteger(indexRes));
    }

    private View openPane(int switchButton, int deck, int indexRes) throws Exception {
        // Equal start and end points make a tap that goes through the button's own touch events
        // rather than performClick.
        drag(screen.findViewById(switchButton), 0.5f, 0.5f, 0.5f, 0.5f);
        settle();
        View pane = pane(deck, indexRes);
        assertEquals(View.VISIBLE, pane.getVisibility());
        return pane;
    }

    /** A finger put down at (x0, y0) and lifted at (x1, y1), in fractions of the view's size. */
    private static void drag(View v, float x0, float y0, float x1, float y1) {
        // One move jumps straight to the end point before the lift. Fractions scale by the view's
        // size: on a view 200 px wide, 0.25 gives x = 50, and values outside 0 to 1, such as -3,
        // land beyond its edge.
        press(v, x0, y0);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x1 * v.getWidth(), y1 * v.getHeight(), 0));
        release(v, x1, y1);
    }

    private static void press(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Coordinates are in the view's own space because the event goes straight to its
        // dispatchTouchEvent.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x * v.getWidth(), y * v.getHeight(), 0));
    }

    private static void release(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x * v.getWidth(), y * v.getHeight(), 0));
    }

    /**
     * Reads what the engine's current mixer holds, so it shows what the widgets sent rather than
     * what they display.
     */
    private static double mixer(IMixMixer.Parameters param) {
        return MixSession.getDjMixInstance().mixer().getMixerParameter(param);
    }

    @Test
    public void mixerSlidersCrossfaderCueAndMoreViewKnobsSetTheMixer() throws Exception {
        launch();
        // The more-view's knobs: gain A up, cue mix down, master to half the device's volume.
        screen.findViewById(R.id.toggle_more_view_btn).performClick();
        settle();
        // Up by 100 dp: the end fraction is 0.5 minus 100 times density over the knob's height, so
        // density 2 and a 400 px knob end at 0.0, the top edge; gain A is then expected at 1.0.
        drag(screen.findViewById(R.id.gainA), 0.5f, 0.5f, 0.5f, 0.5f - 100 * dp() / screen.findViewById(R.id.gainA).getHeight());
        drag(screen.findViewById(R.id.monitorMix), 0.5f, 0.5f, 0.5f, 0.5f + 40 * dp() / screen.findViewById(R.id.monitorMix).getHeight());
        // The master knob is checked against the device's music stream volume, not against a mixer
        // parameter.
        drag(screen.findViewById(R.id.gainMaster), 0.5f, 0.5f, 0.5f, 0.5f + 100 * dp() / screen.findViewById(R.id.gainMaster).getHeight());
        assertEquals(1.0, mixer(IMixMixer.Parameters.GAIN_A), 0.01);
        assertEquals(0.3, mixer(IMixMixer.Parameters.MONITOR_MIX), 0.01);
        AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
        // Half the stream maximum, rounded: a maximum of 15 gives Math.round(7.5) = 8.
        assertEquals(Math.round(0.5 * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        screen.findViewById(R.id.toggle_more_view_btn).performClick();
        settle();

        // The crossfader runs from left (A) to right (B).
        CrossSlider crossfader = (CrossSlider) screen.findViewById(R.id.crossfader);
        // The crossfader starts at 500, midway in the 0 to 1000 progress range these slider checks
        // use.
        assertEquals(500, crossfader.getProgress());
        drag(crossfader, 0.5f, 0.5f, 1f, 0.5f);
        assertTrue(mixer(IMixMixer.Parameters.CROSS_FADER) > 0.9);
        assertTrue(crossfader.getProgress() > 900);

        View strip = openPane(R.id.switch_eq_btn, 0, R.integer.eq_index);
        // deck B's HI fader, its knob at the top included, is clear of the pane switches
        assertFalse(Rect.intersects(onScreen(pane(1, R.integer.eq_index).findViewById(R.id.eqHiSlider)),
                onScreen(screen.findViewById(R.id.btn_switch_layout))));
        CrossSlider volume = (CrossSlider) strip.findViewById(R.id.gainSlider);
        CrossSlider low = (CrossSlider) strip.findViewById(R.id.eqLowSlider);
        assertEquals(1000, volume.getProgress());
        assertEquals(500, low.getProgress());
        // The low EQ dragged to the bottom reaches 0; the volume dragged to three quarters lands
        // under 800, and VOLUME_A must equal progress over 1000, e.g. 750 giving 0.75.
        drag(low, 0.5f, 0.5f, 0.5f, 1f);
        drag(volume, 0.5f, 0.5f, 0.5f, 0.75f);
        assertEquals(0, low.getProgress());
        assertEquals(0.0, mixer(IMixMixer.Parameters.EQ_BASS_A), 0.001);
        assertEquals(volume.getProgress() / 1000.0, mixer(IMixMixer.Parameters.VOLUME_A), 0.001);
        assertTrue(volume.getProgress() < 800);
        // Deck B's bass stays at 0.5, so deck A's strip sets only deck A's parameters.
        assertEquals(0.5, mixer(IMixMixer.Parameters.EQ_BASS_B), 0.001);

        View cue = strip.findViewById(R.id.cueMonitorButton);
        cue.performClick();
        assertTrue(cue.isSelected());
        assertEquals(1.0, mixer(IMixMixer.Parameters.MONITOR_A), 0.001);
        cue.performClick();
        assertFalse(cue.isSelected());
    }

    /**
     * Rect.intersects is true only when the areas overlap, so two views that merely share an edge
     * count as clear of each other.
     */
    private static Rect onScreen(View v) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight());
    }

    private float dp() {
        return screen.getResources().getDisplayMetrics().density;
    }

    @Test
    public void fxListSelectsABoughtEffectKeepsLockedOnesAndThePadDrivesTheEffect() throws Exception {
        IabHelper.setTestPurchase(InAppBillingManager.SKU_FX_ESSENTIAL_PACK);
        launch();
        View fx = openPane(R.id.switch_fx_btn, 0, R.integer.fx_index);
        TextView chooser = (TextView) fx.findViewById(R.id.toggleFxList);
        ListView list = (ListView) fx.findViewById(R.id.fxList);
        // deck B's effect name is clear of the pane switches
        assertFalse(Rect.intersects(onScreen(pane(1, R.integer.fx_index).findViewById(R.id.toggleFxList)),
                onScreen(screen.findViewById(R.id.btn_switch_layout))));
        // The Robolectric shadow of the engine's effects object, read for deck 0's selected
        // effect, its active state and its X/Y.
        ShadowDjMixFx engine = Shadow.extract(MixSession.getDjMixInstance().fx());
        // The bought effects come first in the list; the first is on at start.
        assertEquals("Bi-Filter", chooser.getText().toString());

        chooser.performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        // An unbought effect leaves the current one and the open list in place, and its row shows
        // the in-app logo.
        AppHost.clickFx(list, "Roll");   // beat pack, not bought: the store refuses
        settle();
        assertEquals("Bi-Filter", chooser.getText().toString());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.VISIBLE, row(list, "Roll").findViewById(R.id.fxInAppLogo).getVisibility());
        AppHost.clickFx(list, "Delay");
        settle();
        assertEquals("Delay", chooser.getText().toString());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(3, engine.getSelectedFx(0));

        View pad = fx.findViewById(R.id.fxSurfaceView);
        // A press at 0.25 across and 0.75 down gives engine X and Y of 0.25 each, so the pad's Y
        // runs from the bottom: 1 - 0.75 = 0.25. The effect is active only while pressed.
        press(pad, 0.25f, 0.75f);
        assertTrue(engine.isActive(0));
        assertEquals(0.25, engine.getXY(0)[0], 0.01);
        assertEquals(0.25, engine.getXY(0)[1], 0.01);
        release(pad, 0.25f, 0.75f);
        assertFalse(engine.isActive(0));

        View hold = fx.findViewById(R.id.toggleHoldOn);
        // With hold selected the effect stays on after the lift, and clearing hold turns it off.
        hold.performClick();
        assertTrue(hold.isSelected());
        drag(pad, 0.5f, 0.5f, 0.9f, 0.1f);
        assertTrue(engine.isActive(0));
        assertEquals(0.9, engine.getXY(0)[0], 0.01);
        hold.performClick();
        assertFalse(engine.isActive(0));
    }

    private static View row(ListView list, String name) {
        // Builds a fresh row from the adapter with no view to reuse, so its logo can be read
        // whether or not the row is on screen.
        return list.getAdapter().getView(AppHost.fxPosition(list, name), null, list);
    }

    @Test
    public void lockedSamplerShowsTheBankButPlaysNothingAndTheStoreRefuses() throws Exception {
        // Nothing is bought, so the buy button's refusal shows as the locked overlay staying
        // visible after settle.
        launch();
        View sampler = openPane(R.id.switch_sampler_btn, 0, R.integer.sampler_index);
        assertEquals("Basic", ((TextView) sampler.findViewById(R.id.sampler_combo_box)).getText().toString());
        View locked = sampler.findViewById(R.id.samplerNotPurchasedLayout);
        assertEquals(View.VISIBLE, locked.getVisibility());
        sampler.findViewById(R.id.buySamplerInAppBtn).performClick();
        settle();
        assertEquals(View.VISIBLE, locked.getVisibility());

        PadButton loop = pad(sampler, 0);
        assertEquals("Loop", loop.getText().toString());
        press(loop, 0.5f, 0.5f);
        release(loop, 0.5f, 0.5f);
        assertFalse(loop.isPlaying());
    }

    @Test
    public void boughtSamplerPlaysPadsRecordsOntoANewBankRenamesAndDeletesIt() throws Exception {
        IabHelper.setTestPurchase(InAppBillingManager.SKU_SAMPLER);
        launch();
        View samplerA = openPane(R.id.switch_sampler_btn, 0, R.integer.sampler_index);
        // Deck B's sampler is read without opening it; its control button is EDIT, while deck A's
        // is REC.
        View samplerB = pane(1, R.integer.sampler_index);
        assertEquals(View.GONE, samplerA.findViewById(R.id.samplerNotPurchasedLayout).getVisibility());

        // The looped pad plays until tapped again; a one-shot pad plays.
        PadButton loop = pad(samplerA, 0);
        assertEquals("Loop", loop.getText().toString());
        tapPad(loop);
        assertTrue(loop.isPlaying());
        assertTrue(loop.isLooping());
        tapPad(loop);
        assertFalse(loop.isPlaying());
        tapPad(pad(samplerA, 1));
        assertTrue(pad(samplerA, 1).isPlaying());

        // Both samplers' volume, shown between the decks.
        CrossSlider volume = (CrossSlider) screen.findViewById(R.id.sampler_global_vol_slider);
        assertEquals(View.VISIBLE, volume.getVisibility());
        // One slider sets both samplers: at three quarters SAMPLER_GAIN_A falls under 0.9, and
        // SAMPLER_GAIN_B must match it within 0.001.
        drag(volume, 0.5f, 0.5f, 0.5f, 0.75f);
        assertTrue(mixer(IMixMixer.Parameters.SAMPLER_GAIN_A) < 0.9);
        assertEquals(mixer(IMixMixer.Parameters.SAMPLER_GAIN_A), mixer(IMixMixer.Parameters.SAMPLER_GAIN_B), 0.001);

        // A new bank, picked from the list: its pads are empty.
        TextView combo = (TextView) samplerA.findViewById(R.id.sampler_combo_box);
        ListView banks = (ListView) samplerA.findViewById(R.id.sampleBankList);
        combo.performClick();
        assertEquals(View.VISIBLE, banks.getVisibility());
        // The view at adapter position 0 opens the name dialog answered next, which creates the
        // bank Mine.
        banks.getAdapter().getView(0, null, banks).performClick();
        answerNameDialog("Mine");
        assertEquals(1, bankPosition(banks, "Mine") - banks.getHeaderViewsCount());
        banks.performItemClick(null, bankPosition(banks, "Mine"), 0);
        settle();
        assertEquals("Mine", combo.getText().toString());
        assertEquals(View.GONE, banks.getVisibility());
        assertTrue(pad(samplerA, 0).isEmpty());

        // Record onto pad 0: REC on, finger down on the pad and up.
        TextView rec = (TextView) samplerA.findViewById(R.id.sampler_control_btn);
        rec.performClick();
        assertTrue(rec.isSelected());
        // With REC selected, a press and lift on an empty pad records onto it; the pad is named
        // Voice_0 once REC is cleared.
        press(pad(samplerA, 0), 0.5f, 0.5f);
        release(pad(samplerA, 0), 0.5f, 0.5f);
        settle();
        rec.performClick();
        assertFalse(rec.isSelected());
        assertEquals("Voice_0", pad(samplerA, 0).getText().toString());
        assertFalse(pad(samplerA, 0).isEmpty());

        // EDIT (deck B's control) lets the user rename and delete their own bank.
        TextView edit = (TextView) samplerB.findViewById(R.id.sampler_control_btn);
        edit.performClick();
        assertTrue(edit.isSelected());
        combo.performClick();
        assertEquals(View.VISIBLE, banks.getVisibility());
        // In edit mode, a click on a row's name opens the rename dialog and a click on its right
        // icon deletes the bank; the combo then falls back to Basic.
        banks.getAdapter().getView(bankPosition(banks, "Mine"), null, banks).findViewById(R.id.itemName).performClick();
        answerNameDialog("Mine 2");
        assertEquals("Mine 2", combo.getText().toString());
        banks.getAdapter().getView(bankPosition(banks, "Mine 2"), null, banks).findViewById(R.id.rightIcon).performClick();
        settle();
        assertEquals(-1, bankPosition(banks, "Mine 2"));
        assertEquals("Basic", combo.getText().toString());
        assertEquals("Loop", pad(samplerA, 0).getText().toString());

        // Alone on its side (switch button swiped towards deck A), deck A's sampler has its own.
        View switchSampler = screen.findViewById(R.id.switch_sampler_btn);
        // A tap, then a drag ending three widths left of the button's left edge (x1 = -3): the
        // swipe towards deck A that leaves its sampler alone on its side.
        drag(switchSampler, 0.5f, 0.5f, 0.5f, 0.5f);
        drag(switchSampler, 0.5f, 0.5f, -3f, 0.5f);
        settle();
        // Alone, deck A's sampler hides the shared slider and shows its own, whose progress over
        // 1000 starts at the current SAMPLER_GAIN_A.
        assertEquals(View.GONE, volume.getVisibility());
        CrossSlider volumeA = (CrossSlider) samplerA.findViewById(R.id.samplerVolumeSlider);
        assertEquals(View.VISIBLE, volumeA.getVisibility());
        double before = mixer(IMixMixer.Parameters.SAMPLER_GAIN_A);
        assertEquals(before, volumeA.getProgress() / 1000.0, 0.001);
        drag(volumeA, 0.5f, 0.5f, 0.5f, 1f);
        assertTrue(mixer(IMixMixer.Parameters.SAMPLER_GAIN_A) < before);
        assertEquals(volumeA.getProgress() / 1000.0, mixer(IMixMixer.Parameters.SAMPLER_GAIN_A), 0.001);
    }

    private static PadButton pad(View sampler, int index) {
        return (PadButton) ((GridPadLayout) sampler.findViewById(R.id.samplerGridPad)).getChildAt(index);
    }

    private static void tapPad(View pad) {
        press(pad, 0.5f, 0.5f);
        release(pad, 0.5f, 0.5f);
    }

    private static int bankPosition(ListView banks, String name) {
        // Starts past the header views and compares name with each item by equals. It returns the
        // adapter position of the first match, headers counted, or -1 when none matches.
        for (int i = banks.getHeaderViewsCount(); i < banks.getAdapter().getCount(); i++) {
            if (name.equals(banks.getAdapter().getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    private void answerNameDialog(String name) throws Exception {
        // Settles first so the dialog has been shown and is the latest one; after OK and another
        // settle it must be closed.
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.playlistNameField)).setText(name);
        dialog.findViewById(R.id.buttonOkCreatePlaylist).performClick();
        settle();
        assertFalse(dialog.isShowing());
    }
}
