// Stand-in for the platform's MP4 muxer behind MediaMuxer (its natives, from libmedia_jni), in
// place of Robolectric's own shadow, which writes the raw samples with no container. It keeps one
// AAC track's format (sample rate, channel count, csd-0) and its samples, each an AAC frame of
// 1024 samples (an empty one, the end of stream, is left out), and on stop writes the file as MP4
// (ftyp, mdat, moov). The file is created when the muxer is; MediaMuxer's own checks (state, track
// index, buffer bounds) still run.
package host.media;

import android.media.MediaMuxer;

import dalvik.system.CloseGuard;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaMuxer.class)
public class ShadowMp4Muxer {
    private static final AtomicLong lastHandle = new AtomicLong();
    private static final Map<Long, Track> open = new ConcurrentHashMap<>();

    @RealObject
    private MediaMuxer muxer;

    private static final class Track {
        final String path;
        int rate, channels;
        byte[] config = new byte[0];
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        final List<Integer> sizes = new ArrayList<>();

        Track(String path) {
            this.path = path;
        }
    }

    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        new FileOutputStream(path).close();
        long handle = lastHandle.incrementAndGet();
        open.put(handle, new Track(path));
        ReflectionHelpers.setField(MediaMuxer.class, muxer, "mCloseGuard", CloseGuard.get());
        ReflectionHelpers.setField(MediaMuxer.class, muxer, "mLastTrackIndex", -1);
        ReflectionHelpers.setField(MediaMuxer.class, muxer, "mNativeObject", handle);
        ReflectionHelpers.setField(MediaMuxer.class, muxer, "mState", 0); // initialized
    }

    @Implementation
    protected static int nativeAddTrack(long handle, String[] keys, Object[] values) {
        Track track = open.get(handle);
        for (int i = 0; i < keys.length; i++) {
            if ("sample-rate".equals(keys[i]))
                track.rate = (Integer) values[i];
            else if ("channel-count".equals(keys[i]))
                track.channels = (Integer) values[i];
            else if ("csd-0".equals(keys[i])) {
                ByteBuffer csd = ((ByteBuffer) values[i]).duplicate();
                track.config = new byte[csd.remaining()];
                csd.get(track.config);
            }
        }
        // Every track gets index 0 and feeds one Track, unlike the platform muxer, which gives
        // each added track its own index.
        return 0;
    }

    @Implementation
    protected static void nativeWriteSampleData(long handle, int trackIndex, ByteBuffer buffer, int offset, int size, long timeUs, int flags) {
        // timeUs and flags are ignored, and every sample is written as 1024 samples long, whereas
        // the platform muxer times samples by their timestamps.
        if (size == 0)
            return;
        Track track = open.get(handle);
        byte[] sample = new byte[size];
        ByteBuffer from = buffer.duplicate();
        from.position(offset);
        from.get(sample);
        track.data.write(sample, 0, size);
        track.sizes.add(size);
    }

    @Implementation
    protected static void nativeStop(long handle) {
        Track track = open.get(handle);
        try (FileOutputStream out = new FileOutputStream(track.path)) {
            byte[] ftyp = new Box().text("isom").i32(0x200).text("isomiso2mp41").as("ftyp");
            out.write(ftyp);
            out.write(new Box().i32(8 + track.data.size()).text("mdat").bytes());
            track.data.writeTo(out);
            out.write(moov(track, ftyp.length + 8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static void nativeRelease(long handle) {
        open.remove(handle);
    }

    private static byte[] moov(Track track, long dataOffset) {
        int count = track.sizes.size();
        long duration = count * 1024L;
        // All samples of 1024 (one run), in one chunk.
        int runs = count > 0 ? 1 : 0;
        Box stts = new Box().i32(0).i32(runs);
        Box stsc = new Box().i32(0).i32(runs);
        Box stco = new Box().i32(0).i32(runs);
        if (runs > 0) {
            stts.i32(count).i32(1024);
            stsc.i32(1).i32(count).i32(1);
            stco.i32(dataOffset);
        }
        Box stsz = new Box().i32(0).i32(0).i32(count);
        for (int size : track.sizes)
            stsz.i32(size);
        byte[] decoderSpecific = new Box().i8(5).i8(track.config.length).bytes(track.config).bytes();
        byte[] decoderConfig = new Box().i8(4).i8(13 + decoderSpecific.length).i8(0x40).i8(0x15).i8(0).i16(0)
                .i32(0).i32(0).bytes(decoderSpecific).bytes();
        byte[] esDescriptor = new Box().i8(3).i8(3 + decoderConfig.length + 3).i16(0).i8(0).bytes(decoderConfig)
                .i8(6).i8(1).i8(2).bytes();
        byte[] mp4a = new Box().zeros(6).i16(1).zeros(8).i16(track.channels).i16(16).i32(0).i32((long) track.rate << 16)
                .bytes(new Box().i32(0).bytes(esDescriptor).as("esds")).as("mp4a");
        byte[] stbl = new Box().bytes(new Box().i32(0).i32(1).bytes(mp4a).as("stsd")).bytes(stts.as("stts"))
                .bytes(stsc.as("stsc")).bytes(stsz.as("stsz")).bytes(stco.as("stco")).as("stbl");
        byte[] dinf = new Box().bytes(new Box().i32(0).i32(1).bytes(new Box().i32(1).as("url ")).as("dref")).as("dinf");
        byte[] minf = new Box().bytes(new Box().i32(0).i32(0).as("smhd")).bytes(dinf).bytes(stbl).as("minf");
        byte[] mdia = new Box().bytes(new Box().i32(0).i32(0).i32(0).i32(track.rate).i32(duration).i16(0x55c4).i16(0).as("mdhd"))
                .bytes(new Box().i32(0).i32(0).text("soun").zeros(12).text("SoundHandler").i8(0).as("hdlr"))
                .bytes(minf).as("mdia");
        long durationMs = track.rate > 0 ? duration * 1000 / track.rate : 0;
        byte[] tkhd = new Box().i32(7).i32(0).i32(0).i32(1).i32(0).i32(durationMs).zeros(8).i16(0).i16(0)
                .i16(0x100).i16(0).matrix().i32(0).i32(0).as("tkhd");
        byte[] mvhd = new Box().i32(0).i32(0).i32(0).i32(1000).i32(durationMs).i32(0x10000).i16(0x100).zeros(10)
                .matrix().zeros(24).i32(2).as("mvhd");
        return new Box().bytes(mvhd).bytes(new Box().bytes(tkhd).bytes(mdia).as("trak")).as("moov");
    }

    /** A box's content, big endian; as(type) gives the box. */
    private static final class Box {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Box i8(int value) {
            out.write(value);
            return this;
        }

        Box i16(int value) {
            return i8(value >> 8).i8(value);
        }

        Box i32(long value) {
            return i16((int) (value >> 16)).i16((int) value);
        }

        Box bytes(byte[] bytes) {
            out.write(bytes, 0, bytes.length);
            return this;
        }

        Box text(String text) {
            return bytes(text.getBytes(StandardCharsets.US_ASCII));
        }

        Box zeros(int count) {
            return bytes(new byte[count]);
        }

        Box matrix() {
            return i32(0x10000).i32(0).i32(0).i32(0).i32(0x10000).i32(0).i32(0).i32(0).i32(0x40000000);
        }

        byte[] bytes() {
            return out.toByteArray();
        }

        byte[] as(String type) {
            return new Box().i32(8 + out.size()).text(type).bytes(bytes()).bytes();
        }
    }
}
