/*
 * Records PCM from a native recorder as AAC-LC audio in an MP4 file, using a MediaCodec encoder
 * and a MediaMuxer. concreteStartRecording opens the muxer, starts the encoder, shares its input
 * buffers with the native side and reports free buffer indices. Through the listeners registered
 * in the constructor, the native side calls bufferFilled for each filled buffer and
 * checkEmptyInputBuffer for more free ones. Each filled buffer is queued and the encoder output is
 * drained into the muxer, which starts only when the encoder first reports its output format.
 * recordDidStop drains what is left and releases both objects.
 */
package com.evlevan.common.djmix;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;

import com.evlevan.common.djmix.api.DjMixRecorder;

import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class DjMixDroidRecorder extends DjMixAbstractRecorder {

    private final String Record_File_Ext = new String(".mp4");
    private MediaCodec encoder = null;
    private MediaMuxer mediaMuxer = null;
    private MediaFormat outputFormat;
    /**
     * Samples can be written only after addTrack and start, which run when the encoder first
     * reports INFO_OUTPUT_FORMAT_CHANGED.
     */
    private boolean muxerStarted = false;
    private int audioTrackIdx = 0;
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private ByteBuffer[] outputBuffers;

    public static void listCodecs() {
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (!codecInfo.isEncoder()) {
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();
            boolean isFirstType = true;

            for (String thisType : types) {
                if (thisType.startsWith("audio")) {
                    if (isFirstType) {
                        Log.i("Recorder", codecInfo.getName());
                        isFirstType = false;
                    }
                    Log.i("Recorder", thisType);
                }
            }
        }
    }

    /**
     * Registers bufferFilled and checkEmptyInputBuffer by name as listeners for the native side's
     * filled-buffer and free-buffer events.
     */
    public DjMixDroidRecorder(Context aContext, String aTrackToWritePath, int aSampleRate,
                              int aChannels) {
        super(aContext, aTrackToWritePath, aSampleRate, aChannels);
        encoder = null;
        registerListener(DjMixRecorder.ListenableParam.BUFFER_READY, "bufferFilled", this);
        registerListener(DjMixRecorder.ListenableParam.GET_FREE_BUFFER, "checkEmptyInputBuffer", this);
    }

    @Override
    protected boolean concreteStartRecording() {
        // MediaMuxer needs API level 18 or later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return false;

        // A muxer left from an earlier start means recording is already set up.
        if (mediaMuxer != null) {
            return false;
        }

        String mediaType = new String("audio/mp4a-latm");

        if (!OpenOutputFile()) {
            return false;
        }

        // Sample rate comes from DjMixSession.sampleRate and channel count from the inherited
        // channelNum.
        outputFormat = MediaFormat.createAudioFormat(mediaType, DjMixSession.sampleRate, this.channelNum);
        String mime = outputFormat.getString(MediaFormat.KEY_MIME);
        try {
            encoder = MediaCodec.createEncoderByType(mime);
            // RecordBitRate is multiplied by 1024, so 128 gives 131072 bits per second.
            outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, RecordBitRate * 1024);
            outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Throwable e) {
            // Releasing and nulling the muxer lets a later start pass the check above.
            if (encoder != null) {
                encoder.release();
            }
            encoder = null;
            mediaMuxer.release();
            mediaMuxer = null;
            return false;
        }


        encoder.start();
        ByteBuffer[] inputBuffers = encoder.getInputBuffers();
        outputBuffers = encoder.getOutputBuffers();

        // The native side writes PCM straight into these encoder input buffers.
        sendBufferToNativeRecorder(inputBuffers);

        // 50,000 µs, i.e. a 50 ms wait for the first free input buffer.
        int DefaultTimeOutUs = 5000 * 10;
        checkEmptyInputBuffer(DefaultTimeOutUs);
        return true;
    }

    @Override
    protected boolean concreteStopRecording() {
        return encoder != null; // nothing to do here
    }

    /**
     * Drains the encoder up to five times or until an end-of-stream buffer appears, then releases
     * the encoder. The muxer is stopped only if it started and some bytes were sent, and it is
     * always released.
     */
    @Override
    protected void recordDidStop() {
        if (muxerStarted) {
            for (int i = 5; i > 0; i--) {
                if (writeEncodedDataToOutputStream()) break;
            }
        }
        if (encoder != null) {
            encoder.flush();
            encoder.release();
            encoder = null;
        }

        if (muxerStarted && totalBytesSentToEncoder > 0) {
            mediaMuxer.stop();
            muxerStarted = false;
        }
        if (mediaMuxer != null) {
            mediaMuxer.release();
            mediaMuxer = null;
        }

        super.recordDidStop();
    }

    public boolean OpenOutputFile() {
        boolean firstStep = false;

        muxerStarted = false;
        try {

            mediaMuxer = new MediaMuxer(recordFilePath , MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        } catch (IOException e1) {
            e1.printStackTrace();
            return firstStep;
        }

        if (mediaMuxer != null) {
            firstStep = true;
        }

        return firstStep;
    }

    @Override
    public String getRecordedFileExtension() {
        return Record_File_Ext;
    }


    /**
     * Unpacks one int: bit 31 is end of stream, bits 24–30 the buffer index (0–127) and bits 0–23
     * the byte count. 0x83001000 gives end of stream, index 3 and 4096 bytes.
     */
    public void bufferFilled(int bufferAndSize) {
        int bufIndex = (bufferAndSize & 0x7FFFFFFF) >> 24;
        int size = bufferAndSize & 0xFFFFFF;
        int flags = 0;
        boolean eos = (bufferAndSize & 0x80000000) != 0;
        if (eos) {
            flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
        }
        // The timestamp counts the bytes of this buffer too, because amountOfdataSentToEncoder
        // adds them only after queueing.
        long presentationTimeUs = (long) (byteToUsFactor * (totalBytesSentToEncoder + size));
        encoder.queueInputBuffer(bufIndex, 0, size, presentationTimeUs, flags);
        writeEncodedDataToOutputStream();
        amountOfdataSentToEncoder(size);
    }

    /**
     * Drains encoder output without waiting until INFO_TRY_AGAIN_LATER, and returns true if a
     * buffer whose flags equal exactly END_OF_STREAM was seen.
     */
    private boolean writeEncodedDataToOutputStream() {
        // Drain the encoder's output and feed it to the muxer.
        int outIndex;
        boolean stopRecording = false;
        do {
            outIndex = encoder.dequeueOutputBuffer(bufferInfo, 0);
            if (outIndex >= 0) {
                if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                    stopRecording = true;
                }

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data was pulled out and fed to the muxer
                    // when we got
                    // the INFO_OUTPUT_FORMAT_CHANGED status. Ignore it.
                } else {
                    if (muxerStarted) {
                        // Limits the buffer to the payload for writeSampleData, then clears it for
                        // reuse by the codec.
                        outputBuffers[outIndex].position(bufferInfo.offset);
                        outputBuffers[outIndex].limit(bufferInfo.offset + bufferInfo.size);
                        mediaMuxer.writeSampleData(audioTrackIdx, outputBuffers[outIndex], bufferInfo);
                        outputBuffers[outIndex].clear();
                    }

                }
                // Every dequeued buffer is released, including config data and output dropped
                // before the muxer started.
                encoder.releaseOutputBuffer(outIndex, false);
            } else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = encoder.getOutputBuffers();
            } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Should happen before receiving buffers, and should only
                // happen once
                outputFormat = encoder.getOutputFormat();
                audioTrackIdx = mediaMuxer.addTrack(outputFormat);
                mediaMuxer.start();
                muxerStarted = true;
            }
        } while (outIndex != MediaCodec.INFO_TRY_AGAIN_LATER);
        return stopRecording;
    }

    /**
     * Reports every free encoder input buffer to the native side; only a wait that finds no free
     * buffer within aTimeOutUs ends the loop.
     */
    private void checkEmptyInputBuffer(int aTimeOutUs) {
        int inBufferIndex;
        do {
            inBufferIndex = encoder.dequeueInputBuffer(aTimeOutUs);
            if (inBufferIndex >= 0) {
                sendEmptyBufferIndexToNativeRecorder(inBufferIndex);
            }
        } while (inBufferIndex >= 0);
    }


}
