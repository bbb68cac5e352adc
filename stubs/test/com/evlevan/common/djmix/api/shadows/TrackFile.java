package com.evlevan.common.djmix.api.shadows;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Stands in for the native engine's file reading and analysis of a deck's track (libcross_native):
 * what it can tell from a WAV file without measuring the music. The duration and the peak
 * envelopes (one unsigned byte per 5 ms: 0 = loudest sample, 1 = RMS level) come from the PCM
 * samples; the BPM and key only from the file's own ID3 tag ("id3 " chunk, TBPM and TKEY), 0 and
 * null when it has none. Other files give no duration, no peaks.
 */
final class TrackFile {

    static final int MS_PER_PEAK = 5;

    double durationMs;
    byte[] maxPeaks = new byte[0];
    byte[] rmsPeaks = new byte[0];
    float bpm;
    String key;

    static TrackFile read(String path) {
        TrackFile track = new TrackFile();
        try (RandomAccessFile in = new RandomAccessFile(new File(path), "r")) {
            byte[] id = new byte[4];
            in.readFully(id);
            if (!"RIFF".equals(new String(id, "US-ASCII")))
                return track;
            in.skipBytes(4);
            in.readFully(id);
            int channels = 1, rate = 44100, bits = 16;
            while (in.getFilePointer() + 8 <= in.length()) {
                in.readFully(id);
                String chunk = new String(id, "US-ASCII");
                int size = Integer.reverseBytes(in.readInt());
                long next = in.getFilePointer() + size + (size & 1);
                if ("fmt ".equals(chunk)) {
                    in.skipBytes(2);
                    channels = Short.reverseBytes(in.readShort());
                    rate = Integer.reverseBytes(in.readInt());
                    in.skipBytes(6);
                    bits = Short.reverseBytes(in.readShort());
                } else if ("data".equals(chunk)) {
                    byte[] data = new byte[size];
                    in.readFully(data);
                    track.readSamples(data, channels, rate, bits);
                } else if ("id3 ".equals(chunk) || "ID3 ".equals(chunk)) {
                    byte[] tag = new byte[size];
                    in.readFully(tag);
                    track.readTag(tag);
                }
                in.seek(next);
            }
        } catch (IOException | RuntimeException e) {
            // an unreadable file tells what was read so far
        }
        return track;
    }

    private void readSamples(byte[] data, int channels, int rate, int bits) {
        int bytesPerSample = bits / 8;
        int frameSize = bytesPerSample * channels;
        if (frameSize <= 0 || rate <= 0)
            return;
        int frames = data.length / frameSize;
        durationMs = frames * 1000.0 / rate;
        int framesPerPeak = Math.max(1, rate * MS_PER_PEAK / 1000);
        int count = (frames + framesPerPeak - 1) / framesPerPeak;
        maxPeaks = new byte[count];
        rmsPeaks = new byte[count];
        for (int p = 0; p < count; p++) {
            int max = 0;
            double sum = 0;
            int n = 0;
            for (int f = p * framesPerPeak; f < Math.min(frames, (p + 1) * framesPerPeak); f++) {
                for (int c = 0; c < channels; c++) {
                    int at = f * frameSize + c * bytesPerSample;
                    // 8-bit PCM is unsigned; 16-bit and wider are signed little endian (top 2 bytes read)
                    int sample = bytesPerSample == 1 ? ((data[at] & 0xFF) - 128) << 8
                            : (data[at + bytesPerSample - 1] << 8) | (data[at + bytesPerSample - 2] & 0xFF);
                    max = Math.max(max, Math.abs(sample));
                    sum += (double) sample * sample;
                    n++;
                }
            }
            maxPeaks[p] = (byte) Math.min(255, max * 255 / 32768);
            rmsPeaks[p] = (byte) Math.min(255, (int) (Math.sqrt(sum / Math.max(1, n)) * 255 / 32768));
        }
    }

    /** ID3v2.3/2.4 text frames TBPM and TKEY. */
    private void readTag(byte[] tag) {
        if (tag.length < 10 || tag[0] != 'I' || tag[1] != 'D' || tag[2] != '3')
            return;
        int version = tag[3];
        int end = Math.min(tag.length, 10 + syncSafe(tag, 6));
        int at = 10;
        while (at + 10 <= end && tag[at] != 0) {
            String frame = new String(tag, at, 4, java.nio.charset.StandardCharsets.US_ASCII);
            int size = version >= 4 ? syncSafe(tag, at + 4)
                    : ((tag[at + 4] & 0xFF) << 24) | ((tag[at + 5] & 0xFF) << 16) | ((tag[at + 6] & 0xFF) << 8) | (tag[at + 7] & 0xFF);
            if (size <= 0 || at + 10 + size > end)
                break;
            // text frames: an encoding byte (0 = ISO-8859-1, 3 = UTF-8), then the text
            String text = new String(tag, at + 11, size - 1, tag[at + 10] == 3
                    ? java.nio.charset.StandardCharsets.UTF_8 : java.nio.charset.StandardCharsets.ISO_8859_1).trim();
            if ("TBPM".equals(frame)) {
                try {
                    bpm = Float.parseFloat(text);
                } catch (NumberFormatException e) {
                    bpm = 0;
                }
            } else if ("TKEY".equals(frame) && !text.isEmpty()) {
                key = text;
            }
            at += 10 + size;
        }
    }

    private static int syncSafe(byte[] b, int at) {
        return ((b[at] & 0x7F) << 21) | ((b[at + 1] & 0x7F) << 14) | ((b[at + 2] & 0x7F) << 7) | (b[at + 3] & 0x7F);
    }
}
