package com.evlevan.crossdj;

import static com.evlevan.crossdj.AppHost.deck;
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
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;

import com.evlevan.common.djmix.api.shadows.ShadowDjMixListening;
import com.evlevan.crossdj.app.AboutActivity;
import com.evlevan.crossdj.objects.InAppDesc;
import com.evlevan.crossdj.services.MusicService;
import com.evlevan.crossdj.utils.ThemeUtils;
import com.evlevan.crossdj.utils.iabTools.IabHelper;
import com.evlevan.crossdj.widgets.CrossButton;

import com.sun.net.httpserver.HttpServer;
import com.weltavo.android.gms.ads.AdView;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.After;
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

    /** The host of a device whose music is these songs. */
    private void newHost(String... titles) throws Exception {
        // TemporaryFolder.newFolder refuses a name that already exists, so this runs at most once
        // per test. A test that fills "music" itself creates the folder directly.
        host = new AppHost(AppHost.makeMusicFolder(temp.newFolder("music"), titles));
    }

    @After
    public void tearDown() {
        // the store and what the app took from it outlive a test: back to a user who owns nothing
        IabHelper.clearTestPurchases();
        for (InAppDesc inAppDesc : InAppBillingManager.inAppInformation.values()) {
            inAppDesc.setOwnedByUser(false);
        }
        // FULL_APP and these ownership flags are static and outlive a test. One test sets
        // FULL_APP, and another asserts the free app's settings.
        InAppBillingManager.oldUnlimitedTracks.setOwnedByUser(false);
        InAppBillingManager.FULL_APP = false;
        AdView.setTestFill(false);
        // and the engine stand-in what it plays (Robolectric does not reset it by itself)
        ShadowDjMixListening.reset();
    }

    @Test
    public void settingsKeepAndActOnChangesAndTheirListenersAreJoined() throws Exception {
        newHost("One", "Two");
        CrossDJActivity dj = (CrossDJActivity) host.launch(Duration.ofSeconds(10));
        SettingsActivity settings = openSettings(dj);
        // The settings fragment sits in the activity's content view, not in a container of its
        // own.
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
        // Gives the headset broadcast receiver time to update the preference's enabled state.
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
        // Position 2 and id 2 pick the third theme. It is stored as the string "2" and matches
        // index 2 of sColorThemes below.
        themes.getListView().performItemClick(null, 2, 2);
        themes.dismiss(); // the list posts its dismiss on the dialog's window, which draws no frame here
        host.runFor(Duration.ofMillis(200));
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(settings).getString("player_b_color", null));
        assertTrue(fragment.findPreference("player_b_color").getSummary().toString()
                .contains(settings.getString(ThemeUtils.sColorThemes.get(2).themeDescId)));

        // back: the DJ screen restarts with the new theme
        settings.onBackPressed();
        CrossDJActivity restarted = (CrossDJActivity) host.back();
        // The theme change recreates the DJ screen, so the activity shown after back is a new
        // instance.
        assertNotSame(dj, restarted);
        assertEquals(ThemeUtils.sColorThemes.get(2).themeStyleId, ThemeUtils.sPlayerBThemeStyle);

        // the tutorial from the settings shows over the DJ screen until tapped
        settings = openSettings(restarted);
        fragment = (SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        clickPreference(settings, fragment.findPreference("tutorial"));
        // Picking the tutorial closes the settings, and the tutorial shows on the DJ screen behind
        // them.
        assertTrue(settings.isFinishing());
        CrossDJActivity front = (CrossDJActivity) host.back();
        assertEquals(View.VISIBLE, front.tutoView.getVisibility());
        front.tutoView.performClick();
        assertEquals(View.GONE, front.tutoView.getVisibility());

        // another record type needs a restart: agreed to, the app quits
        settings = openSettings(front);
        fragment = (SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // The record-type row holds one view per type, tagged with its int value. Tag 1 is stored
        // as the int 1.
        preferenceRow(settings, fragment.findPreference("rec_type")).findViewWithTag(1).performClick();
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(settings).getInt("rec_type", 0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The restart dialog's positive button finishes the settings only once the posted work has
        // run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.isFinishing());
        host.back();
        assertTrue(front.isFinishing());
        // Quitting after the record-type change also stops the music service.
        assertEquals(MusicService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void theDjScreenRestartedByADeckColourShowsTheDeckStillPlayingWithItsBpm() throws Exception {
        File music = temp.newFolder("music");
        AppHost.taggedWav(new File(music, "Two.wav"), 440, "120", "8A");
        host = new AppHost(music);
        CrossDJActivity dj = (CrossDJActivity) host.launch(Duration.ofSeconds(10));
        host.loadOnDeck(dj, 0, "Two");
        View play = deck(dj, 0).getView().findViewById(R.id.playBtn);
        AppHost.tap(play);
        host.runFor(Duration.ofMillis(200));
        assertTrue(play.isSelected());

        // deck A's colour, while it plays: the DJ screen restarts in the new theme
        SettingsActivity settings = openSettings(dj);
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        clickPreference(settings, fragment.findPreference("player_a_color"));
        AlertDialog themes = (AlertDialog) ShadowDialog.getLatestDialog();
        themes.getListView().performItemClick(null, 2, 2);
        themes.dismiss();
        host.runFor(Duration.ofMillis(200));
        settings.onBackPressed();
        CrossDJActivity restarted = (CrossDJActivity) host.back();
        assertNotSame(dj, restarted);
        View deckA = deck(restarted, 0).getView();
        assertTrue(deckA.findViewById(R.id.playBtn).isSelected());
        // The tag "120" shows as "120.0" on the sync button. The deck kept its track and tempo
        // across the restart.
        assertEquals("120.0", ((CrossButton) deckA.findViewById(R.id.syncBtn)).getTextToDisplay());
    }

    @Test
    public void storePurchasesAreRefusedForAnUnpaidUserAndLockedFeaturesStayLocked() throws Exception {
        newHost("One", "Two");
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
        clickInMoreView(dj, R.id.storeButton);
        // The second of running lets the store screen start and load its rows before they are
        // read.
        CrossDJStore store = (CrossDJStore) host.runFor(Duration.ofSeconds(1));
        Button buy = storeBuyButton(store, InAppBillingManager.SKU_FX_ESSENTIAL_PACK);
        assertTrue(buy.isEnabled());
        buy.performClick();
        host.runFor(Duration.ofMillis(300));
        // The row is fetched again so the button reflects the state after the refused purchase.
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
        ListView fxList = (ListView) fx.findViewById(R.id.fxList);
        TextView selectedFx = (TextView) fx.findViewById(R.id.toggleFxList);
        String before = selectedFx.getText().toString();
        AppHost.clickFx(fxList, "Echo");
        host.runFor(Duration.ofMillis(300));
        assertEquals(before, selectedFx.getText().toString());

        // one who bought the FX pack elsewhere: the store says so and Echo can be picked
        IabHelper.setTestPurchase(InAppBillingManager.SKU_FX_ESSENTIAL_PACK);
        AppHost.clickFx(fxList, "Echo");
        host.runFor(Duration.ofMillis(300));
        AppHost.clickFx(fxList, "Echo");
        host.runFor(Duration.ofMillis(300));
        assertEquals("Echo", selectedFx.getText().toString());
    }

    @Test
    public void adsShowInTheListsAndSettingsUntilTheStopAdsPackIsBought() throws Exception {
        newHost("T01", "T02", "T03", "T04", "T05", "T06", "T07", "T08", "T09", "T10", "T11", "T12", "T13", "T14",
                "T15", "T16");
        AdView.setTestFill(true);
        CrossDJActivity dj = (CrossDJActivity) host.launch(Duration.ofSeconds(10));

        // the library: a banner above the songs, and an ad row after every 15 songs
        RecyclerView songs = openSongs(dj);
        assertTrue(songs.getRootView().findViewById(R.id.ad_banner) instanceof AdView);
        // Sixteen songs and one ad row after the first 15 make 17 rows. Positions 0 to 14 are
        // songs, 15 is the ad and 16 is the last song.
        assertEquals(17, songs.getAdapter().getItemCount());
        assertEquals(R.id.ad_banner, songs.getAdapter().getItemViewType(15));
        dj = closeLibrary();
        // the settings: a banner at the bottom
        SettingsActivity settings = openSettings(dj);
        assertTrue(hasAdView(settings.findViewById(android.R.id.content)));
        settings.onBackPressed();
        dj = (CrossDJActivity) host.back();

        // the stop-ads pack bought in the store (by a user who pays): no ads any more
        clickInMoreView(dj, R.id.storeButton);
        CrossDJStore store = (CrossDJStore) host.runFor(Duration.ofSeconds(1));
        IabHelper.approveNextPurchase();
        storeBuyButton(store, InAppBillingManager.SKU_STOP_PUB).performClick();
        host.runFor(Duration.ofMillis(300));
        store.onBackPressed();
        dj = (CrossDJActivity) host.back();
        songs = openSongs(dj);
        assertNull(songs.getRootView().findViewById(R.id.ad_banner));
        // With the stop-ads pack owned, the same 16 songs fill the list with no ad row between
        // them.
        assertEquals(16, songs.getAdapter().getItemCount());
        dj = closeLibrary();
        settings = openSettings(dj);
        assertFalse(hasAdView(settings.findViewById(android.R.id.content)));
    }

    @Test
    public void theFullAppsNoAdsButtonPaysWithPayPalOnlyWhenThePaymentCompletes() throws Exception {
        newHost("One", "Two");
        InAppBillingManager.FULL_APP = true;
        AdView.setTestFill(true);
        CrossDJActivity dj = (CrossDJActivity) host.launch(Duration.ofSeconds(10));
        clickInMoreView(dj, R.id.tutoButton);
        assertEquals(View.VISIBLE, dj.findViewById(R.id.tutoButton).getVisibility());
        // PayPal does not complete the payment: the user is told, and ads stay
        PaymentActivity payment = (PaymentActivity) host.runFor(Duration.ofMillis(500));
        ShadowDialog.getLatestDialog().findViewById(R.id.Buy_btn).performClick();
        host.runFor(Duration.ofMillis(300));
        payment = (PaymentActivity) host.back();
        assertEquals("An invalid Payment or The user canceled.",
                ((TextView) payment.findViewById(R.id.confirm_msg)).getText().toString());
        // A new PrefManager reads the ad-free flag from what the payment screen stored.
        assertFalse(new PrefManager(payment).isAdFreeVersion());
        payment.findViewById(R.id.btn_app_no_ads).performClick();
        dj = (CrossDJActivity) host.back();
        SettingsActivity settings = openSettings(dj);
        assertTrue(hasAdView(settings.findViewById(android.R.id.content)));
        settings.onBackPressed();
        dj = (CrossDJActivity) host.back();

        // a payment that completes: the ad-free version, no banner any more
        com.paypal.android.sdk.payments.PaymentActivity.approveNextPayment("PAY-42");
        clickInMoreView(dj, R.id.tutoButton);
        host.runFor(Duration.ofMillis(500));
        ShadowDialog.getLatestDialog().findViewById(R.id.Buy_btn).performClick();
        host.runFor(Duration.ofMillis(300));
        payment = (PaymentActivity) host.back();
        assertEquals("Transction Id:-PAY-42", ((TextView) payment.findViewById(R.id.confirm_msg)).getText().toString());
        assertEquals(View.VISIBLE, payment.findViewById(R.id.payment_successful).getVisibility());
        assertTrue(new PrefManager(payment).isAdFreeVersion());
        payment.findViewById(R.id.btn_app_no_ads).performClick();
        dj = (CrossDJActivity) host.back();
        settings = openSettings(dj);
        assertFalse(hasAdView(settings.findViewById(android.R.id.content)));
    }

    @Test
    public void theUpdatePromptShowsWhenTheServerHasANewerVersion() throws Exception {
        newHost("One", "Two");
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        // Binding to loopback keeps the server on this machine.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/latest", exchange -> {
            // The prompt only shows for a newer version, so 99 must stay above the app's own
            // version code. The package name is expected back in the Update intent.
            byte[] body = "99\ncom.evlevan.crossdj\n".getBytes("UTF-8");
            // The exact body length sets a fixed Content-Length. A length of 0 would switch the
            // response to chunked.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("update_check_url",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/latest").commit();
            host.launch(Duration.ofSeconds(10));
            Activity update = host.runFor(Duration.ofSeconds(2));
            assertEquals(Update.class, update.getClass());
            assertEquals("com.evlevan.crossdj", update.getIntent().getStringExtra("package"));

            // install: the store's page of the app
            AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
            prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs what the button click posted on the main thread before the started activity and
            // finishing are checked.
            shadowOf(Looper.getMainLooper()).idle();
            Intent market = shadowOf(update).getNextStartedActivity();
            assertEquals("market://details?id=com.evlevan.crossdj", market.getDataString());
            assertTrue(update.isFinishing());
        } finally {
            // The server is stopped in finally so a failed assertion does not leave the port
            // bound. Passing 0 stops it without waiting for open exchanges.
            server.stop(0);
        }
    }

    /** Deck A's collection button: the library opens on its songs page. */
    private RecyclerView openSongs(CrossDJActivity dj) throws Exception {
        dj.findViewById(R.id.collectionBtn).performClick();
        Activity library = host.runFor(Duration.ofSeconds(2));
        assertEquals(CollectionActivity.class, library.getClass());
        RecyclerView songs = (RecyclerView) library.findViewById(R.id.recycler_view);
        // Waits at most 40 × 100 ms = 4 s for the adapter to hold 16 rows (without ads) or 17 rows
        // (with the ad row). After that the list is returned as it is, and the caller's count
        // assertion reports the failure.
        for (int i = 0; i < 40 && (songs == null || songs.getAdapter() == null
                || (songs.getAdapter().getItemCount() != 16 && songs.getAdapter().getItemCount() != 17)); i++) {
            host.runFor(Duration.ofMillis(100));
            songs = (RecyclerView) library.findViewById(R.id.recycler_view);
        }
        return songs;
    }

    private CrossDJActivity closeLibrary() throws Exception {
        // Finishing the library brings the DJ screen back to the front.
        host.current().finish();
        return (CrossDJActivity) host.back();
    }

    private static boolean hasAdView(View view) {
        return !AppHost.find(view, AdView.class::isInstance).isEmpty();
    }

    /** Deck A's pane at the given index of its pane container. */
    private static View pane(CrossDJActivity dj, int indexRes) {
        ViewGroup panes = (ViewGroup) AppHost.deck(dj, 0).getView().findViewById(R.id.player_main_view);
        // The pane index comes from an integer resource, so the layout and this lookup use the
        // same value.
        return panes.getChildAt(dj.getResources().getInteger(indexRes));
    }

    /** The buy button of the store's row for the pack. */
    private static Button storeBuyButton(CrossDJStore store, String sku) {
        ListView list = (ListView) store.findViewById(R.id.store_list);
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            if (sku.equals(((InAppDesc) list.getAdapter().getItem(position)).getSku())) {
                // A null convert view makes the adapter build a fresh row from the current state.
                // That is why callers fetch the button again after a purchase instead of keeping
                // the old one.
                return (Button) list.getAdapter().getView(position, null, list).findViewById(R.id.store_item_buy);
            }
        }
        throw new AssertionError("no row for " + sku);
    }

    /** A button of the more-view, opened first if it is not. */
    private static void clickInMoreView(CrossDJActivity dj, int id) {
        // The more-view's buttons are not in the hierarchy until it is opened. So a missing id
        // means it is closed.
        if (dj.findViewById(id) == null) {
            dj.findViewById(R.id.toggle_more_view_btn).performClick();
        }
        dj.findViewById(id).performClick();
    }

    private SettingsActivity openSettings(CrossDJActivity dj) throws Exception {
        clickInMoreView(dj, R.id.settingsButton);
        return (SettingsActivity) host.runFor(Duration.ofMillis(500));
    }

    /** The position of the preference's row in the settings list. */
    private static int position(ListView list, Preference preference) {
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            // Identity comparison works because the settings list's items are the Preference
            // objects themselves.
            if (list.getAdapter().getItem(position) == preference) {
                return position;
            }
        }
        throw new AssertionError("no row for " + preference.getKey());
    }

    /** The preference's row of the settings list, as the list shows it. */
    private static View preferenceRow(Activity settings, Preference preference) {
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        return list.getAdapter().getView(position(list, preference), null, list);
    }

    /** A tap on the preference's row of the settings list. */
    private static void clickPreference(Activity settings, Preference preference) {
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        int position = position(list, preference);
        // The adapter's own item id is passed, as a real tap on the row would.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
    }
}
