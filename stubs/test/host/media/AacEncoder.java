// Stand-in for the device's AAC encoder (the codec MediaCodec.createEncoderByType("audio/mp4a-latm")
// gives), in Robolectric's MediaCodec (AppHost registers it with ShadowMediaCodec.addEncoder). Its
// input buffers hold one AAC frame's worth of 16-bit PCM (1024 samples of two channels); it hears
// no audio: each input buffer with data comes out as one raw AAC-LC frame of silence, an empty one
// as an empty output (end of stream). Configured, it puts the AudioSpecificConfig (csd-0) in its
// output format, as a device's encoder does, for the muxer.
package host.media;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;

import org.robolectric.shadows.ShadowMediaCodec;

public final class AacEncoder implements ShadowMediaCodec.CodecConfig.Codec {
    public static final int INPUT_SIZE = 1024 * 2 * 2, OUTPUT_SIZE = 64;

    private static final int[] RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    // A raw data block holding one channel pair element (common window, no scale factor band) or
    // one single channel element, with no spectral data, then the end element.
    private static final byte[] SILENT_STEREO = {0x21, 0, 0, 0, 0, 0x1c};
    private static final byte[] SILENT_MONO = {0, 0, 0, 0x07};

    private byte[] frame = SILENT_STEREO;

    @Override
    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int index = 0;
        while (index < RATES.length && RATES[index] != rate)
            index++;
        // Object type 2 (AAC LC), sampling frequency index, channel configuration.
        int config = 2 << 11 | index << 7 | channels << 3;
        format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{(byte) (config >> 8), (byte) config}));
        frame = channels == 1 ? SILENT_MONO : SILENT_STEREO;
    }

    @Override
    public void process(ByteBuffer in, ByteBuffer out) {
        // Every input with data gives the same silent frame, whereas a device's encoder encodes
        // the samples it is given.
        if (in.hasRemaining())
            out.put(frame);
        in.position(in.limit());
    }
}
