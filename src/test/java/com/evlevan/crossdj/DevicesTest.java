/*
 * Launches the app with a DRM system property already set, then plays the platform's part: MIDI
 * devices attached and detached through MidiService, audio outputs added and removed through
 * Robolectric's AudioManager shadow, and a track pick delivered straight to deck A's fragment. The
 * checks read the engine session (DjMixSession and its shadowed MIDI), AudioDeviceManager's
 * channel count, toasts and deck views. The output helper builds AudioDeviceInfo objects through
 * hidden constructors, and writeSeparateDeliveryDcf writes the DRM-wrapped file the load test
 * refuses.
 */
package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioDevicePort;
import android.media.AudioFormat;
import android.media.AudioGain;
import android.media.AudioManager;

import host.midi.MidiService;
import com.evlevan.common.devices.AudioDeviceManager;
import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.djmix.api.shadows.ShadowDjMixMidi;
import com.evlevan.common.media.MediaInfo;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The devices around the running app, set up as the platform reports them: a MIDI controller
 * plugged in, audio outputs plugged and unplugged, and the vendor DRM framework asked before a
 * track loads. The host is a phone with the vendor's DRM feature on. TctDrmManager reads that
 * property once, when its class loads (a phone's property is set from boot), so this class runs in
 * a sandbox of its own (its instrumentedPackages differ from the other tests'), where the property
 * is set before the app first loads the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land", instrumentedPackages = "com.ralsalia")
public class DevicesTest {

    /**
     * Gives each test a fresh folder for the music library.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File music;
    private AppHost host;
    private CrossDJActivity screen;

    @Before
    public void launch() throws Exception {
        ShadowSystemProperties.override("feature.tct.drm.enabled", "true");
        // The library holds one plain track, "Plain", which the DRM test loads after the refused
        // file.
        music = AppHost.makeMusicFolder(temp.newFolder("music"), "Plain");
        host = new AppHost(music);
        screen = (CrossDJActivity) host.launch(Duration.ofSeconds(10));
    }

    @Test
    public void aPluggedControllerIsOpenedAndTalksWithTheEngine() throws Exception {
        // Of the two attached devices only the one the app knows as a controller is opened once
        // 300 ms have passed; the engine reports its model name, not the attached name as given.
        MidiService.Device unknown = MidiService.get().attach("Some Keyboard");
        MidiService.Device pad = MidiService.get().attach("PIONEER DDJ-WeGO3");
        host.runFor(Duration.ofMillis(300));
        ShadowDjMixMidi engine = Shadow.extract(DjMixSession.instance.midi());
        assertFalse(MidiService.get().isOpened(unknown));
        assertTrue(MidiService.get().isOpened(pad));
        assertEquals("PIONEER DDJ-WeGO", engine.device());

        // A message the pad plays reaches the engine unchanged, and one the engine sends reaches
        // the pad; Arrays.toString prints bytes signed, so 0x90 shows as -112 and 0x7F as 127.
        pad.play((byte) 0x90, (byte) 0x0B, (byte) 0x7F);
        assertEquals("[[-112, 11, 127]]", text(engine.received()));
        engine.send(new byte[]{(byte) 0x90, (byte) 0x0B, (byte) 0x7F});
        assertEquals("[[-112, 11, 127]]", text(pad.received()));

        // Once detached the device is closed, and a later engine message is not delivered: the pad
        // still holds only its first one.
        MidiService.get().detach(pad);
        host.runFor(Duration.ofMillis(100));
        assertFalse(MidiService.get().isOpened(pad));
        engine.send(new byte[]{(byte) 0x80, (byte) 0x0B, 0});
        assertEquals(1, pad.received().size());
    }

    @Test
    public void aHeadsetTakesTheOutputAndAUsbCardFollowsWhenItIsUnplugged() throws Exception {
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        // Rate and buffer before any output is added, for comparing once every output is gone.
        int nativeRate = DjMixSession.sampleRate, nativeBuffer = DjMixSession.bufferSize;
        AudioDeviceInfo headset = output(AudioDeviceInfo.TYPE_WIRED_HEADSET, "Headset", 48000, AudioFormat.CHANNEL_OUT_STEREO);
        AudioDeviceInfo card = output(AudioDeviceInfo.TYPE_USB_DEVICE, "USB card", 96000, AudioFormat.CHANNEL_OUT_QUAD);

        // The true argument has registered device callbacks told; the headset takes the output at
        // its 48000 Hz, in stereo.
        shadowOf(audio).addOutputDevice(headset, true);
        assertEquals(48000, DjMixSession.sampleRate);
        assertEquals(2, AudioDeviceManager.currentChannelsNum);

        // A USB card added while the headset is in leaves the headset's rate and channel count.
        shadowOf(audio).addOutputDevice(card, true);
        assertEquals(48000, DjMixSession.sampleRate);
        assertEquals(2, AudioDeviceManager.currentChannelsNum);

        // With the headset gone the card takes the output: 96000 Hz, buffer size 1024, and the
        // four channels of its quad mask.
        shadowOf(audio).removeOutputDevice(headset, true);
        assertEquals(96000, DjMixSession.sampleRate);
        assertEquals(1024, DjMixSession.bufferSize);
        assertEquals(4, AudioDeviceManager.currentChannelsNum);

        // With both gone the values read at the start come back, with two channels.
        shadowOf(audio).removeOutputDevice(card, true);
        assertEquals(nativeRate, DjMixSession.sampleRate);
        assertEquals(nativeBuffer, DjMixSession.bufferSize);
        assertEquals(2, AudioDeviceManager.currentChannelsNum);
    }

    @Test
    public void aProtectedFileWithoutRightsIsRefusedAndAPlainOneLoads() throws Exception {
        // The first fragment is deck A; its player index serves as the request code.
        PlayerFragment deckA = (PlayerFragment) screen.getSupportFragmentManager().getFragments().get(0);
        MediaInfo locked = AppHost.media(writeSeparateDeliveryDcf(new File(music, "Locked.dcf")), 1);
        MediaInfo plain = AppHost.media(new File(music, "Plain.wav"), 2);

        // The result comes as a picker would return it, RESULT_OK with the MediaInfo under
        // "mediaInfoKey"; 500 ms lets the load and its refusal run.
        deckA.onActivityResult(deckA.getPlayerIdx(), Activity.RESULT_OK, new Intent().putExtra("mediaInfoKey", locked));
        host.runFor(Duration.ofMillis(500));
        assertEquals(screen.getString(R.string.invalid_drm_file), ShadowToast.getTextOfLatestToast());
        assertNull(DjMixSession.instance.mediaLoader().getMedia(deckA.getPlayerIdx()));
        // The deck shows itself empty again, as after any failed load.
        assertEquals("", ((android.widget.TextView) deckA.getView().findViewById(R.id.songTitle)).getText().toString());
        assertTrue(deckA.getView().findViewById(R.id.top_bar_empty_deck).isShown());

        // The plain file, sent to the same deck, loads and the loader holds its path.
        deckA.onActivityResult(deckA.getPlayerIdx(), Activity.RESULT_OK, new Intent().putExtra("mediaInfoKey", plain));
        host.runFor(Duration.ofMillis(500));
        assertEquals(plain.filePath, DjMixSession.instance.mediaLoader().getMedia(deckA.getPlayerIdx()).filePath);
    }

    /** An output as the platform lists it: its type, product name, one sample rate, one channel mask. */
    private static AudioDeviceInfo output(int type, String name, int sampleRate, int channelMask) throws Exception {
        // The handle class is hidden, so it is loaded by name; its id is the name's hashCode, so
        // differently named outputs get different handles unless the hashes collide.
        Class<?> handleClass = Class.forName("android.media.AudioHandle");
        Object handle = ReflectionHelpers.callConstructor(handleClass, ClassParameter.from(int.class, name.hashCode()));
        // The port gets the handle, the name, the single rate and channel mask, 16-bit PCM, no
        // gains and the internal device code for the type; the empty arrays and string fill the
        // constructor's remaining parameters.
        AudioDevicePort port = ReflectionHelpers.callConstructor(AudioDevicePort.class,
                ClassParameter.from(handleClass, handle),
                ClassParameter.from(String.class, name),
                ClassParameter.from(int[].class, new int[]{sampleRate}),
                ClassParameter.from(int[].class, new int[]{channelMask}),
                ClassParameter.from(int[].class, new int[0]),
                ClassParameter.from(int[].class, new int[]{AudioFormat.ENCODING_PCM_16BIT}),
                ClassParameter.from(AudioGain[].class, new AudioGain[0]),
                ClassParameter.from(int.class, AudioDeviceInfo.convertDeviceTypeToInternalDevice(type)),
                ClassParameter.from(String.class, ""),
                ClassParameter.from(int[].class, new int[0]),
                ClassParameter.from(int[].class, new int[0]));
        // The device info wraps the port and reports its type, name, rate and channels.
        return ReflectionHelpers.callConstructor(AudioDeviceInfo.class, ClassParameter.from(AudioDevicePort.class, port));
    }

    /**
     * An OMA DRM 1.0 separate-delivery file: version, lengths of the content type and URI, the
     * type, a "cid:" URI, then its headers (encryption method, rights issuer) and encrypted data.
     */
    private static File writeSeparateDeliveryDcf(File file) throws IOException {
        // Each length is written with writeByte, which keeps only the low eight bits, so the type,
        // URI and headers must stay under 256 characters; here they are 10, 21 and 70.
        String type = "audio/mpeg", uri = "cid:track-1@localhost";
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeByte(1);
            out.writeByte(type.length());
            out.writeByte(uri.length());
            out.writeBytes(type);
            out.writeBytes(uri);
            String headers = "Encryption-Method: AES128CBC\r\nRights-Issuer: http://localhost/rights\r\n";
            out.writeByte(headers.length());
            out.write(new byte[]{(byte) 0xA0, 0x00});
            out.writeBytes(headers);
            // The content after the headers is 4096 zero bytes.
            out.write(new byte[4096]);
        }
        return file;
    }

    private static String text(List<byte[]> messages) {
        // Formats each message with Arrays.toString inside the list's own toString: one message
        // 0x90 0x0B 0x7F gives "[[-112, 11, 127]]".
        List<String> texts = new ArrayList<>();
        for (byte[] message : messages)
            texts.add(Arrays.toString(message));
        return texts.toString();
    }
}
