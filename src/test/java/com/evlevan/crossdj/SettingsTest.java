package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evlevan.crossdj.app.AboutActivity;
import com.evlevan.crossdj.objects.InAppDesc;
import com.evlevan.crossdj.utils.ThemeUtils;
import com.evlevan.crossdj.utils.iabTools.IabHelper;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Settings, the store, ads and the ad-free payment, and the update prompt, through the DJ screen
 * as a user reaches them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class SettingsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(AppHost.makeMusicFolder(temp.newFolder("music"), "One", "Two"));
    }

    @After
    public void tearDown() {
        // the store and what the app took from it outlive a test: back to a user who owns nothing
        IabHelper.clearTestPurchases();
        for (InAppDesc inAppDesc : InAppBillingManager.inAppInformation.values()) {
            inAppDesc.setOwnedByUser(false);
        }
        InAppBillingManager.oldUnlimitedTracks.setOwnedByUser(false);
    }

    @Test
    public void settingsKeepAndActOnChangesAndTheirListenersAreJoined() throws Exception {
        CrossDJActivity dj = (CrossDJActivity) host.launch(Duration.ofSeconds(10));
        SettingsActivity settings = openSettings(dj);
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        for (String key : new String[]{"player_a_color", "player_b_color", "jog_covers_mode", "rec_type",
                "audio_mix_mode", "open_sl_mode", "pitch_slider_range", "about", "contact_support", "tutorial"}) {
            assertNotNull(key, fragment.findPreference(key));
        }
        // free app: no waveform settings; API 35: no MIDI control; no advanced audio: no invert split
        assertNull(fragment.findPreference("waveform"));
        assertNull(fragment.findPreference("midi_control"));
        assertNull(fragment.findPreference("invert_split"));

        // headset unplugged, then plugged: the audio mix mode follows
        settings.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        host.runFor(Duration.ofMillis(200));
        assertFalse(fragment.findPreference("audio_mix_mode").isEnabled());
        settings.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        host.runFor(Duration.ofMillis(200));
        assertTrue(fragment.findPreference("audio_mix_mode").isEnabled());

        // about opens the about screen
        clickPreference(settings, fragment.findPreference("about"));
        assertEquals(AboutActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // contact support: the dialog's send button hands the message to a mail app
        clickPreference(settings, fragment.findPreference("contact_support"));
        Dialog mail = ShadowDialog.getLatestDialog();
        ((EditText) mail.findViewById(R.id.mailtext)).setText("The jog is great");
        mail.findViewById(R.id.buttonSendMail).performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("The jog is great"));
        assertFalse(mail.isShowing());

        // deck B's theme: picked in its list, kept, shown in the summary
        clickPreference(settings, fragment.findPreference("player_b_color"));
        AlertDialog themes = (AlertDialog) ShadowDialog.getLatestDialog();
        themes.getListView().performItemClick(null, 2, 2);
        themes.dismiss(); // the list posts its dismiss on the dialog's window, which draws no frame here
        host.runFor(Duration.ofMillis(200));
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(settings).getString("player_b_color", null));
        assertTrue(fragment.findPreference("player_b_color").getSummary().toString()
                .contains(settings.getString(ThemeUtils.sColorThemes.get(2).themeDescId)));

        // back: the DJ screen restarts with the new theme
        settings.onBackPressed();
        CrossDJActivity restarted = (CrossDJActivity) host.back();
        assertNotSame(dj, restarted);
        assertEquals(ThemeUtils.sColorThemes.get(2).themeStyleId, ThemeUtils.sPlayerBThemeStyle);

        // the tutorial from the settings shows over the DJ screen until tapped
        settings = openSettings(restarted);
        fragment = (SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        clickPreference(settings, fragment.findPreference("tutorial"));
        assertTrue(settings.isFinishing());
        CrossDJActivity front = (CrossDJActivity) host.back();
        assertEquals(View.VISIBLE, front.tutoView.getVisibility());
        front.tutoView.performClick();
        assertEquals(View.GONE, front.tutoView.getVisibility());
    }

    @Test
    public void storePurchasesAreRefusedForAnUnpaidUserAndLockedFeaturesStayLocked() throws Exception {
        // a device with the store, where the app was started often enough for its sales popup
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        playStore.applicationInfo = new ApplicationInfo();
        playStore.applicationInfo.packageName = playStore.packageName;
        shadowOf(host.app.getPackageManager()).installPackage(playStore);
        host.app.getSharedPreferences("cross_commercial_popup", 0).edit()
                .putInt("PREF_TOTAL_LAUNCH_COUNT", 5)
                .putLong("PREF_TIME_OF_ABSOLUTE_FIRST_LAUNCH", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L).commit();
        CrossDJActivity dj = (CrossDJActivity) host.launch(Duration.ofSeconds(10));

        // the sales popup's buy button: refused, nothing unlocked
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        popup.findViewById(R.id.buyInAppBtn).performClick();
        host.runFor(Duration.ofMillis(300));
        assertFalse(popup.isShowing());
        for (InAppDesc inAppDesc : InAppBillingManager.inAppInformation.values()) {
            assertFalse(inAppDesc.getSku(), InAppBillingManager.isPackPurchased(inAppDesc.getSku()));
        }

        // the store screen: a buy refused leaves the pack for sale
        dj.findViewById(R.id.toggle_more_view_btn).performClick();
        dj.findViewById(R.id.storeButton).performClick();
        CrossDJStore store = (CrossDJStore) host.runFor(Duration.ofSeconds(1));
        Button buy = storeBuyButton(store, InAppBillingManager.SKU_FX_ESSENTIAL_PACK);
        assertTrue(buy.isEnabled());
        buy.performClick();
        host.runFor(Duration.ofMillis(300));
        buy = storeBuyButton(store, InAppBillingManager.SKU_FX_ESSENTIAL_PACK);
        assertTrue(buy.isEnabled());
        assertFalse(InAppBillingManager.isPackPurchased(InAppBillingManager.SKU_FX_ESSENTIAL_PACK));
        // a user who pays: the sampler's purchase goes through and the store shows it owned
        IabHelper.approveNextPurchase();
        storeBuyButton(store, InAppBillingManager.SKU_SAMPLER).performClick();
        host.runFor(Duration.ofMillis(300));
        buy = storeBuyButton(store, InAppBillingManager.SKU_SAMPLER);
        assertFalse(buy.isEnabled());
        assertEquals(store.getString(R.string.store_owned), buy.getText().toString());
        assertTrue(InAppBillingManager.isPackPurchased(InAppBillingManager.SKU_SAMPLER));
        store.onBackPressed();
        dj = (CrossDJActivity) host.back();

        // deck A's FX list: Echo (essential pack) asks for the pack, is refused, and is not selected
        dj.findViewById(R.id.switch_fx_btn).performClick();
        FxView fx = (FxView) pane(dj, R.integer.fx_index);
        TextView selectedFx = (TextView) fx.findViewById(R.id.toggleFxList);
        String before = selectedFx.getText().toString();
        clickFx(fx, "Echo");
        host.runFor(Duration.ofMillis(300));
        assertEquals(before, selectedFx.getText().toString());

        // one who bought the FX pack elsewhere: the store says so and Echo can be picked
        IabHelper.setTestPurchase(InAppBillingManager.SKU_FX_ESSENTIAL_PACK);
        clickFx(fx, "Echo");
        host.runFor(Duration.ofMillis(300));
        clickFx(fx, "Echo");
        host.runFor(Duration.ofMillis(300));
        assertEquals("Echo", selectedFx.getText().toString());
    }

    private static View pane(CrossDJActivity dj, int indexRes) {
        for (android.support.v4.app.Fragment fragment : dj.getSupportFragmentManager().getFragments()) {
            if (((PlayerFragment) fragment).getPlayerIdx() == 0) {
                ViewGroup panes = (ViewGroup) fragment.getView().findViewById(R.id.player_main_view);
                return panes.getChildAt(dj.getResources().getInteger(indexRes));
            }
        }
        throw new AssertionError("no deck A");
    }

    private static void clickFx(FxView fx, String name) {
        ListView list = (ListView) fx.findViewById(R.id.fxList);
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            if (name.equals(list.getAdapter().getItem(position).toString())) {
                list.performItemClick(null, position, list.getAdapter().getItemId(position));
                return;
            }
        }
        throw new AssertionError("no effect " + name);
    }

    /** The buy button of the store's row for the pack. */
    private static Button storeBuyButton(CrossDJStore store, String sku) {
        ListView list = (ListView) store.findViewById(R.id.store_list);
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            if (sku.equals(((InAppDesc) list.getAdapter().getItem(position)).getSku())) {
                return (Button) list.getAdapter().getView(position, null, list).findViewById(R.id.store_item_buy);
            }
        }
        throw new AssertionError("no row for " + sku);
    }

    private SettingsActivity openSettings(CrossDJActivity dj) throws Exception {
        dj.findViewById(R.id.toggle_more_view_btn).performClick();
        dj.findViewById(R.id.settingsButton).performClick();
        return (SettingsActivity) host.runFor(Duration.ofMillis(500));
    }

    /** A tap on the preference's row of the settings list. */
    private static void clickPreference(Activity settings, Preference preference) {
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            if (list.getAdapter().getItem(position) == preference) {
                list.performItemClick(null, position, list.getAdapter().getItemId(position));
                return;
            }
        }
        throw new AssertionError("no row for " + preference.getKey());
    }
}
