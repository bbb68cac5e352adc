package com.evlevan.common.djmix.api.shadows;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.djmix.api.DjMixListening;
import com.evlevan.common.djmix.api.DjMixRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for the native recorder (DjMixRecorder's natives, from libcross_native). Every 100 ms
 * while the state is ON (on the main thread) it has the 16-bit stereo PCM the elapsed time stands
 * for; no audio is mixed, so it is silence. Ogg path: openOggOutputFile opens the file; the
 * RECORDER listeners are told data_sent_to_encoder with those bytes; setting the state OFF writes
 * the file as Ogg Vorbis holding silence of the recorded duration. Encoder path: once the Java
 * side handed its encoder's input buffers (sendBufferToNativeRecorder), the PCM goes into the free
 * ones it named (sendEmptyBufferIndexToNativeRecorder; asked for with get_free_buffer 0 when none
 * is left), each full buffer told with buffer_ready (bit 31 end of stream, bits 24-30 the buffer,
 * bits 0-23 the bytes); setting the state OFF sends the rest, marked end of stream. Then state 0
 * (state 1 when turned ON); a state listener that registers hears the current one.
 */
@Implements(DjMixRecorder.class)
public class ShadowDjMixRecorder extends ShadowDjMixListening {
    private static final long TICK_MS = 100;

    private DjMixRecorder.RecorderState state = DjMixRecorder.RecorderState.OFF;
    private String filePath;
    private long lastTickMs;
    private long recordedBytes;
    private ByteBuffer[] buffers;
    private final ArrayDeque<Integer> freeBuffers = new ArrayDeque<>();
    private long pendingBytes;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            sendElapsed();
            handler.postDelayed(this, TICK_MS);
        }
    };

    @Implementation
    protected boolean openOggOutputFile(String filePath, int quality) {
        try {
            File file = new File(filePath);
            if (!file.isFile() && !file.createNewFile())
                return false;
            this.filePath = filePath;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected void sendBufferToNativeRecorder(ByteBuffer[] buffers) {
        this.buffers = buffers;
        freeBuffers.clear();
    }

    @Implementation
    protected void sendEmptyBufferIndexToNativeRecorder(int bufferIdx) {
        freeBuffers.add(bufferIdx);
    }

    @Implementation
    protected void setNativeRecorderState(DjMixRecorder.RecorderState newState) {
        if (newState == state)
            return;
        state = newState;
        if (newState == DjMixRecorder.RecorderState.ON) {
            recordedBytes = pendingBytes = 0;
            lastTickMs = SystemClock.uptimeMillis();
            fire(DjMixListening.CBTarget.RECORDER, "state", 1);
            handler.postDelayed(tick, TICK_MS);
        } else {
            handler.removeCallbacks(tick);
            sendElapsed();
            if (buffers != null) {
                sendPcm(true);
                buffers = null;
            }
            if (filePath != null) {
                try {
                    writeSilentOggVorbis(new File(filePath), DjMixSession.sampleRate, recordedBytes / 4);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                filePath = null;
            }
            fire(DjMixListening.CBTarget.RECORDER, "state", 0);
        }
    }

    private void sendElapsed() {
        long now = SystemClock.uptimeMillis();
        int bytes = (int) ((now - lastTickMs) * DjMixSession.sampleRate / 1000 * 4);
        lastTickMs = now;
        if (bytes > 0) {
            recordedBytes += bytes;
            if (buffers != null) {
                pendingBytes += bytes;
                sendPcm(false);
            } else {
                fire(DjMixListening.CBTarget.RECORDER, "data_sent_to_encoder", bytes);
            }
        }
    }

    /** Fills free input buffers with the PCM due, full ones only but at the end of stream. */
    private void sendPcm(boolean end) {
        int capacity = buffers[0].capacity();
        while (end || pendingBytes >= capacity) {
            if (freeBuffers.isEmpty())
                fire(DjMixListening.CBTarget.RECORDER, "get_free_buffer", 0);
            Integer index = freeBuffers.poll();
            if (index == null)
                return; // none free: the PCM waits
            int size = (int) Math.min(pendingBytes, capacity);
            boolean last = end && size == pendingBytes;
            buffers[index].clear();
            buffers[index].put(new byte[size]);
            pendingBytes -= size;
            fire(DjMixListening.CBTarget.RECORDER, "buffer_ready", (last ? 0x80000000 : 0) | index << 24 | size);
            if (last)
                return;
        }
    }

    @Override
    protected List<Object[]> currentValues(DjMixListening.CBTarget target, String paramName) {
        if ("state".equals(paramName))
            return Collections.singletonList(new Object[]{state == DjMixRecorder.RecorderState.ON ? 1 : 0});
        return super.currentValues(target, paramName);
    }

    // ---- Ogg Vorbis: two channels, one mode of 2048-sample blocks whose floors are all unused ----

    private static final int SERIAL = 0x43524f53;

    static void writeSilentOggVorbis(File file, int sampleRate, long samples) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            Bits id = new Bits();
            id.bytes(1, "vorbis").write(0, 32).write(2, 8).write(sampleRate, 32)
                    .write(0, 32).write(0, 32).write(0, 32).write(11, 4).write(11, 4).write(1, 8);
            page(out, 0x02, 0, 0, id.toBytes());
            Bits comments = new Bits();
            comments.bytes(3, "vorbis").write(9, 32).bytes(-1, "stand-in ").write(0, 32).write(1, 8);
            Bits setup = new Bits();
            setup.bytes(5, "vorbis").write(0, 8)                                   // one codebook:
                    .write(0x564342, 24).write(1, 16).write(2, 24).write(0, 1).write(0, 1)
                    .write(0, 5).write(0, 5).write(0, 4)                               // 2 entries of 1 bit
                    .write(0, 6).write(0, 16)                                          // time placeholder
                    .write(0, 6).write(1, 16).write(0, 5).write(0, 2).write(11, 4)     // floor 1, no partitions
                    .write(0, 6).write(0, 16).write(0, 24).write(0, 24).write(15, 24)  // residue 0, empty
                    .write(0, 6).write(0, 8).write(0, 3).write(0, 1)
                    .write(0, 6).write(0, 16).write(0, 1).write(0, 1).write(0, 2)      // mapping 0
                    .write(0, 8).write(0, 8).write(0, 8)
                    .write(0, 6).write(1, 1).write(0, 16).write(0, 16).write(0, 8)     // one long-block mode
                    .write(1, 1);
            byte[] commentBytes = comments.toBytes(), setupBytes = setup.toBytes();
            ByteArrayOutputStream headers = new ByteArrayOutputStream();
            headers.write(commentBytes);
            headers.write(setupBytes);
            page(out, 0, 0, 1, headers.toByteArray(), commentBytes.length, setupBytes.length);
            // Audio packets: type 0, both window flags long, no floor on either channel. The first
            // packet gives no samples, each next one 1024.
            long packets = (samples + 1023) / 1024 + 1;
            int sequence = 2;
            for (long done = 0; done < packets; sequence++) {
                int count = (int) Math.min(255, packets - done);
                done += count;
                byte[] data = new byte[count];
                int[] sizes = new int[count];
                java.util.Arrays.fill(data, (byte) 0x06);
                java.util.Arrays.fill(sizes, 1);
                page(out, done == packets ? 0x04 : 0, Math.min(samples, (done - 1) * 1024), sequence, data, sizes);
            }
        }
    }

    private static void page(OutputStream out, int type, long granule, int sequence, byte[] data, int... packetSizes) throws IOException {
        if (packetSizes.length == 0)
            packetSizes = new int[]{data.length};
        ByteArrayOutputStream lacing = new ByteArrayOutputStream();
        for (int size : packetSizes) {
            for (; size >= 255; size -= 255)
                lacing.write(255);
            lacing.write(size);
        }
        Bits header = new Bits();
        header.bytes(-1, "OggS").write(0, 8).write(type, 8).write(granule & 0xFFFFFFFFL, 32)
                .write(granule >>> 32, 32).write(SERIAL, 32).write(sequence, 32).write(0, 32)
                .write(lacing.size(), 8);
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        page.write(header.toBytes());
        page.write(lacing.toByteArray());
        page.write(data);
        byte[] bytes = page.toByteArray();
        int crc = 0;
        for (byte b : bytes) {
            crc ^= (b & 0xFF) << 24;
            for (int i = 0; i < 8; i++)
                crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
        }
        for (int i = 0; i < 4; i++)
            bytes[22 + i] = (byte) (crc >>> (8 * i));
        out.write(bytes);
    }

    /** Vorbis bit packing: values go in least significant bit first. */
    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current, used;

        Bits write(long value, int count) {
            for (int i = 0; i < count; i++) {
                current |= (int) ((value >>> i) & 1) << used;
                if (++used == 8) {
                    out.write(current);
                    current = used = 0;
                }
            }
            return this;
        }

        /** A packet type byte (none when negative), then ASCII text. */
        Bits bytes(int type, String text) {
            if (type >= 0)
                write(type, 8);
            for (char c : text.toCharArray())
                write(c, 8);
            return this;
        }

        byte[] toBytes() {
            if (used > 0)
                write(0, 8 - used);
            return out.toByteArray();
        }
    }
}
