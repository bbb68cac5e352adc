/*
 * Decodes the first track of a media file into 16-bit PCM with MediaExtractor and MediaCodec, and
 * hands the output buffers to a native handle through the inherited native hooks.
 * createDecoderForFile must succeed first. It primes the codec until the output format is known,
 * reports buffers and format, and registers read_request, seek_request and releaseDecoder by name
 * with the native handle. read_request and seek_request share the extractor, the codec, bufferInfo
 * and currentBufferIndex, so an output buffer can be split across several reads. After release the
 * codec field is null, so read_request and seek_request return at once.
 */
package com.evlevan.common.djmix;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.evlevan.common.djmix.api.DjMixCodec;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class DjMixDroidDecoder extends DjMixCodec {

    /**
     * When true, fillDecoderWithEncodedData packs up to 6 extractor samples into each codec input
     * buffer instead of 1, except within the last 2 seconds of the track.
     */
    public static boolean highSpeedDecoding = false;
    /**
     * When true, createDecoderForFile first tries the codec named in preferedCodec for the track's
     * MIME type and falls back to createDecoderByType if that fails or no name is mapped.
     */
    public static boolean shouldUseGoogleDecoder = false;
    /**
     * Maps a MIME type to a codec name; any type not listed goes straight to the default decoder
     * lookup.
     */
    static Map<String, String> preferedCodec = new HashMap<>(4);

    static {
        preferedCodec.put("audio/vorbis", "OMX.google.vorbis.decoder");
        preferedCodec.put("audio/mpeg", "OMX.google.mp3.decoder");
        preferedCodec.put("audio/mp4a-latm", "OMX.google.aac.decoder");
        preferedCodec.put("audio/mp4a-aacextended", "OMX.google.aac.decoder");
    }

    private MediaCodec decoder = null;
    private MediaExtractor extractor = new MediaExtractor();
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private int sampleRate;
    private int channelCount;
    /**
     * Opaque value received as auxData; it is passed back unchanged on every native callback and
     * listener registration.
     */
    private long nativeHandler;
    /**
     * Legacy codec buffer arrays, indexed by the buffer indices that dequeueInputBuffer and
     * dequeueOutputBuffer return.
     */
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    private int bytesPerSample;
    private long duration;
    /**
     * Bytes still to drop from decoded output after a seek, because the extractor lands on the
     * sync sample before the requested position.
     */
    private long seekOffsetInBytes;
    /**
     * Index of an output buffer that is only partly consumed, or negative when none is held; while
     * one is held, bufferInfo describes only its unread part.
     */
    private int currentBufferIndex;
    /**
     * Raises read_request's dequeue timeout from 10 ms to 200 ms so that fewer requests end short.
     */
    private boolean dataLossForbidden = false;
    /**
     * Handler on the creating thread's Looper, if it had one; releaseDecoder uses it to tear the
     * codec down on that thread.
     */
    private Handler decoderHandler;

    /**
     * Logs each decoder that supports at least one audio MIME type: its name once, then each of
     * its audio types.
     */
    public static void listCodecs() {

        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (codecInfo.isEncoder()) {
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();
            boolean isFirstType = true;

            for (String thisType : types) {
                if (thisType.startsWith("audio")) {
                    if (isFirstType) {
                        Log.i("AudioCodec", codecInfo.getName());
                        isFirstType = false;
                    }
                    Log.i("AudioCodec", thisType);
                }
            }
        }
    }

    /**
     * Estimates the decoded size of track 0 assuming 16-bit samples: 44100 Hz, 3,000,000 µs and 2
     * channels give 132300 frames × 2 bytes × 2 channels = 529200 bytes. Returns -1 on any
     * failure.
     */
    public static long getTrackSizeInBytes(String aPath) {
        MediaExtractor extractor = new MediaExtractor();
        int bytesPerSample = 0;
        int channelCount = 1;
        int Fs;
        try {
            extractor.setDataSource(aPath);

            MediaFormat mf = extractor.getTrackFormat(0);
            if (mf == null) {
                return -1;
            }
            Fs = mf.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channelCount = mf.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            bytesPerSample = 16 / 8;

            // KEY_DURATION is in microseconds; multiplying before the division keeps the
            // sub-second part.
            final long durationInSamples = Fs * mf.getLong(MediaFormat.KEY_DURATION) / 1000000;
            return durationInSamples * bytesPerSample * channelCount;
        } catch (Throwable e) {
            e.printStackTrace();
            return -1;
        } finally {
            extractor.release();
        }

    }

    /**
     * Returns the duration of track 0 in milliseconds (microseconds divided by 1000), or -1 on any
     * failure.
     */
    public static long getTrackSize(String aPath) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(aPath);
            MediaFormat mf = extractor.getTrackFormat(0);
            if (mf == null) {
                return -1;
            }
            final long durationInSamples = mf.getLong(MediaFormat.KEY_DURATION) / 1000;
            return durationInSamples;
        } catch (Throwable e) {
            e.printStackTrace();
            return -1;
        } finally {
            extractor.release();
        }

    }

    public boolean createDecoderForFile(String aFileNamePath, long auxData, boolean forbidDataLoss) {
        dataLossForbidden = forbidDataLoss;

        // Kept only when the calling thread has a Looper; otherwise releaseDecoder runs inline on
        // whichever thread calls it.
        if (Looper.myLooper() != null) {
            decoderHandler = new Handler(Looper.myLooper());
        }

        int numTracks = 0;
        try {
            extractor.setDataSource(aFileNamePath);
            numTracks = extractor.getTrackCount();
            if (numTracks < 1) {
                return false;
            }
        } catch (IOException e1) {
            e1.printStackTrace();
            // Nulling the extractor lets internalReleaseDecoder skip it later.
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
            return false;
        }

        // Only the first track is selected and decoded.
        int currentTrack = 0;
        MediaFormat format = extractor.getTrackFormat(currentTrack);
        String mime = format.getString(MediaFormat.KEY_MIME);

        extractor.selectTrack(currentTrack);

        boolean result = false;

        decoder = null;
        if (shouldUseGoogleDecoder) {
            String preferedDecoderName = preferedCodec.get(mime);
            if (preferedDecoderName != null) {
                try {
                    decoder = MediaCodec.createByCodecName(preferedDecoderName);
                } catch (Throwable e) {
                    decoder = null;
                }
            }
        }
        if (decoder == null) {
            try {
                decoder = MediaCodec.createDecoderByType(mime);
            } catch (Throwable e) {
                decoder = null;
            }
        }

        if (decoder == null) {
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
            return false;
        }

        try {
            nativeHandler = auxData;

            // No surface, no crypto and flags 0 configure the codec as a decoder.
            decoder.configure(format, null, null, 0);
            decoder.start();

            inputBuffers = decoder.getInputBuffers();
            outputBuffers = decoder.getOutputBuffers();

            // Track duration in microseconds, used by initFormat and by the end-of-track window in
            // fillDecoderWithEncodedData.
            duration = format.getLong(MediaFormat.KEY_DURATION);

            MediaFormat actualOutputFormat = null;
            // Primes the codec: feeds input and polls output with a 10 ms timeout until the codec
            // reports a format or returns a real buffer. A real buffer stays held in
            // currentBufferIndex with its bufferInfo, so the first read_request delivers it.
            do {
                fillDecoderWithEncodedData();

                currentBufferIndex = decoder.dequeueOutputBuffer(bufferInfo, 10000);

                if (currentBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputBuffers = decoder.getOutputBuffers();
                } else if (currentBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    actualOutputFormat = decoder.getOutputFormat();
                } else if (currentBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    //NOOP
                } else {
                    // an output buffer is ready
                    actualOutputFormat = decoder.getOutputFormat();
                }
            } while (currentBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED || currentBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER);

            // Falls back to the container's format, so sample rate and channel count then come
            // from the extractor.
            if (actualOutputFormat == null) {
                actualOutputFormat = format;
                Log.e("Decoder Format", "output format not known");
            }
            // The native side receives the buffer array before the media info that initFormat
            // sends.
            sendBufferToNativeAudioFormat(nativeHandler, outputBuffers);
            initFormat(actualOutputFormat);

            registerListener(nativeHandler, ListenableParam.REQUEST_DECODED_DATA, "read_request", this);
            registerListener(nativeHandler, ListenableParam.REQUEST_SEEK, "seek_request", this);
            registerListener(nativeHandler, ListenableParam.RELEASE_DECODER, "releaseDecoder", this);

            // Refills input after priming so decoded data is pending when the first read_request
            // arrives.
            fillDecoderWithEncodedData();

            result = true;
        } catch (Throwable e) {
            if (decoder != null) {
                decoder.release();
                decoder = null;
            }
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
            return false;
        }

        return result;
    }

    /**
     * Reads rate and channels and fixes samples at 16 bits; the length in frames is rate ×
     * duration / 1e6, e.g. 48000 × 2,500,000 µs / 1e6 = 120000.0. read_request calls this again
     * when the codec reports a format change.
     */
    private void initFormat(MediaFormat format) {
        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        bytesPerSample = 16 / 8;

        double lengthInSamples = sampleRate * ((double) duration) / 1000000;
        sendMediaInfoToNativeAudioFormat(nativeHandler, channelCount, sampleRate, bytesPerSample, lengthInSamples);
    }

    /**
     * The argument is ignored. A call from a thread other than the creating one is posted to the
     * creating thread; otherwise the release runs at once.
     */
    public void releaseDecoder(int unused) {
        if (decoderHandler != null && decoderHandler.getLooper() != Looper.myLooper()) {
            decoderHandler.post(new Runnable() {
                @Override
                public void run() {
                    internalReleaseDecoder();
                }
            });
        } else {
            internalReleaseDecoder();
        }
    }

    private void internalReleaseDecoder() {
        try {
            // decoder may be null here when creation failed or it was already released.
            if (decoder != null) {
                // stop can throw IllegalStateException in some codec states; the finally block
                // still releases both objects.
                decoder.stop();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } finally {
            if (decoder != null) {
                decoder.release();
                decoder = null;
            }
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
        }
    }

    /**
     * Feeds as many codec input buffers as are free without waiting (timeout 0) and returns at the
     * first one not available. Each buffer gets 1 or 6 extractor samples packed back to back. Once
     * the extractor cannot advance, the buffer is queued with the end-of-stream flag and the loop
     * ends. Any exception is printed and swallowed.
     */
    private void fillDecoderWithEncodedData() {
        boolean eos = false;

        int NumFramePerBuffer = (highSpeedDecoding) ? 6 : 1;
        try {
            do {
                int inputBufferIndex = decoder.dequeueInputBuffer(0);

                if (inputBufferIndex < 0)
                    return;

                long timestamp = extractor.getSampleTime();

                int index = 0;
                int sizeTemp = 0;
                int flags = 0;

                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];

                // Within 2,000,000 µs of the end, packing drops to one sample per buffer for the
                // rest of this call.
                if (timestamp > duration - 2000000) NumFramePerBuffer = 1;

                int maxBytesToSend = inputBuffer.capacity();

                for (int i = 0; i < NumFramePerBuffer; i++) {

                    // Writes the next compressed sample at byte offset index, behind any samples
                    // already packed.
                    sizeTemp = extractor.readSampleData(inputBuffer, index);

                    // advance returns false when no sample follows, which marks end of stream.
                    if ((extractor.advance() == false)) {
                        eos = true;
                        flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                        break;
                    } else if ((extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
                        flags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
                    }
                    index += sizeTemp;

                    // Stops packing when a further sample twice the size of the last might not
                    // fit, e.g. capacity 8192, index 6000 and last size 1200 give 6000 + 2400 >
                    // 8192.
                    if (index + sizeTemp * 2 > maxBytesToSend)//not enough room
                        break;
                }
                // The whole packed buffer carries the presentation time of its first sample.
                decoder.queueInputBuffer(inputBufferIndex, 0, index, timestamp, flags);
            } while (!eos);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Seeks to a frame position. flush discards every codec buffer, including any held output
     * buffer, so currentBufferIndex is cleared.
     */
    public void seek_request(long sampleToSeek) {
        if (decoder == null) return;

        decoder.flush();
        if (currentBufferIndex >= 0) {
            currentBufferIndex = -1;
        }

        // Converts frames to microseconds, e.g. frame 441000 at 44100 Hz gives 10,000,000 µs, and
        // lands on the sync sample at or before that time.
        extractor.seekTo(1000000 * sampleToSeek / sampleRate, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

        // Landing at 9,950,000 µs gives frame 438795, so 2205 frames × 4 bytes (stereo 16-bit) =
        // 8820 bytes are skipped from the next decoded output.
        long localCurrentSample = sampleRate * extractor.getSampleTime() / 1000000;
        seekOffsetInBytes = (sampleToSeek - localCurrentSample) * (channelCount * bytesPerSample);
        // flush returned every input buffer to the codec, so they are refilled at once.
        fillDecoderWithEncodedData();
    }

    /**
     * Hands the current output buffer to the native reader. framesRequested is a count of
     * sample frames, matching amountOfDataInThisBuffer. Returns the frames still wanted; a
     * negative value means the buffer held more than requested.
     */
    private int sendDataToNativeAudioReader(int outIndex, int framesRequested) {

        // Computed from the whole buffer; recomputed below when a seek skip applies.
        int amountOfDataInThisBuffer = ((bufferInfo.size) / (channelCount * bytesPerSample));

        // When the pending skip is as large as the buffer or larger, nothing is skipped here and
        // the offset stays pending.
        if (seekOffsetInBytes > 0
                && seekOffsetInBytes < bufferInfo.size) {
            bufferInfo.offset += (int) seekOffsetInBytes;
            bufferInfo.size -= (int) seekOffsetInBytes;
            amountOfDataInThisBuffer = ((bufferInfo.size) / (channelCount * bytesPerSample));
            seekOffsetInBytes = 0;
        }

        // dataAvailable receives the buffer index, the byte offset within it and the frame count.
        if (amountOfDataInThisBuffer > 0) {
            dataAvailable(nativeHandler, outIndex, bufferInfo.offset, amountOfDataInThisBuffer);
            framesRequested -= amountOfDataInThisBuffer;
        }
        // A non-negative remainder means the buffer was used up, so it goes back to the codec.
        // Otherwise it is kept and its window moves past the used part: 1000 frames of 4 bytes
        // with 300 requested give -700, offset += 1200 and size = 2800.
        if (framesRequested >= 0) {
            currentBufferIndex = -1;
            try {
                decoder.releaseOutputBuffer(outIndex, false);
            } catch (IllegalStateException e) {
                Log.i("AudioCodec", "releaseOutputBuffer just did an IllegalStateException : " + e.getMessage());
            }
        } else {
            currentBufferIndex = outIndex;
            bufferInfo.offset += (amountOfDataInThisBuffer + framesRequested) * (channelCount * bytesPerSample);
            bufferInfo.size = -framesRequested * (channelCount * bytesPerSample);
        }

        return framesRequested;
    }

    /**
     * Serves framesRequested frames: first from any held buffer, then by dequeuing output until
     * the request is met, end of stream is seen or an unexpected status appears. Input is refilled
     * before the loop, on every fourth dequeue and at the end. A shortfall is reported through
     * noMoreDataAvailable.
     */
    public void read_request(int framesRequested) {
        if (decoder == null) return;

        int res;
        boolean eos = false;
        long timeoutUs = 10000L;
        int counter = 0;

        if (dataLossForbidden) {
            timeoutUs = 200000;
        }

        if (currentBufferIndex >= 0) {
            framesRequested = sendDataToNativeAudioReader(currentBufferIndex, framesRequested);
        }
        fillDecoderWithEncodedData();
        while (framesRequested > 0 && !eos) {
            try {
                res = decoder.dequeueOutputBuffer(bufferInfo, timeoutUs);
            } catch (Throwable e) {
                // A failing dequeue ends the call without reporting a shortfall.
                return;
            }

            counter++;
            if (counter == 4) {
                counter = 0;
                fillDecoderWithEncodedData();
            }
            // The end-of-stream buffer is still delivered below; only the loop ends after it.
            if (res >= 0 && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                eos = true;
                Log.i("AudioCodec", "End of stream.");
            }
            int outIndex = res;
            if (outIndex >= 0) {
                framesRequested = sendDataToNativeAudioReader(res, framesRequested);
            } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // Output indices now refer to the new array, so the native side receives it again.
                outputBuffers = decoder.getOutputBuffers();
                sendBufferToNativeAudioFormat(nativeHandler, outputBuffers);
            } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                Log.i("Decoder Format", "output format has changed");

                MediaFormat format = decoder.getOutputFormat();
                // Re-derives rate and channels and sends the media info again.
                initFormat(format);

            } else if (res == MediaCodec.INFO_TRY_AGAIN_LATER) {
                Log.i("Decoder Time out", "time out");
            } else {
                // Any other negative status ends the loop, and the request may then end short.
                break; // unexpected status
            }
        }
        if (framesRequested > 0) {//means that we have not found enough data
            noMoreDataAvailable(nativeHandler);
            if (!eos) {
                // Data were processing but not ready ...
                Log.i("Data Loss", "loss " + framesRequested);
                if (dataLossForbidden) {
                    Log.e("VERY BAD !!!!", "VERY BAD !!!! Data Loss in dataLossForbidden case ");
                }
            }
        }
        fillDecoderWithEncodedData();
    }

    /**
     * Times decoding of a whole file in one read_request with the native hooks stubbed out, and
     * logs wall-clock and thread CPU milliseconds.
     */
    public static void testDecoder(String absoluteFilePath) {
        // Local subclass that turns each native hook into a no-op and records only the track
        // length from the media info.
        class TestAudioCodec extends DjMixDroidDecoder {
            public int mLengthInSample = 0;

            @Override
            protected void noMoreDataAvailable(long handler) {

            }

            @Override
            protected void sendMediaInfoToNativeAudioFormat(long nativeHandler,
                                                            int channelCount, int sampleRate, int bytesPerSample,
                                                            double lengthInSample) {
                // Truncates the fractional frame count.
                mLengthInSample = (int) lengthInSample;
            }

            @Override
            protected void sendBufferToNativeAudioFormat(long nativeHandler,
                                                         ByteBuffer[] aBufferArray) {

            }

            @Override
            protected void dataAvailable(long handler, int inputBufferIdx, int size, int flags) {

            }


            @Override
            protected void registerListenerToNativeHandler(long nativeHandler, String javaClassMethodToCall,
                                                           String objectPath, String argsType, String returnType, Object object) {

            }
        }
        TestAudioCodec audiodecoder = new TestAudioCodec();
        audiodecoder.createDecoderForFile(absoluteFilePath, 0, false);

        long t0 = System.currentTimeMillis();
        long tht0 = SystemClock.currentThreadTimeMillis();

        // Asks for the whole track in one call, so the loop runs until end of stream or a timeout.
        audiodecoder.read_request(audiodecoder.mLengthInSample);

        long t1 = System.currentTimeMillis() - t0;
        long tht1 = SystemClock.currentThreadTimeMillis() - tht0;

        Log.i("Java decoder", String.valueOf(t1));
        Log.i("Java decoder thread", String.valueOf(tht1));

        audiodecoder.releaseDecoder(0);
    }
}
