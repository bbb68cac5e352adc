package com.evlevan.common.djmix;

import android.content.Context;

import com.evlevan.common.djmix.api.DjMixRecorder;

/**
 * Records the mix to an Ogg Vorbis file that the native recorder encodes and writes itself; the
 * Java side opens the file and counts the bytes the native side reports as sent to the encoder.
 */
public class DjMixOggRecorder extends DjMixAbstractRecorder {

    private static final String Record_File_Ext = ".ogg";

    public DjMixOggRecorder(Context aContext, String aTrackToWritePath, int aSampleRate, int aChannels) {
        super(aContext, aTrackToWritePath, aSampleRate, aChannels);
        // The callback is given by name, so this string must stay equal to the method name
        // dataSentToEncoder.
        registerListener(DjMixRecorder.ListenableParam.DATA_SENT_TO_ENCODER, "dataSentToEncoder", this);
    }

    /**
     * The bit rate preference (kbit/s) is the encoder quality.
     */
    @Override
    protected boolean concreteStartRecording() {
        // The encoder gets the file path and RecordBitRate.
        return openOggOutputFile(recordFilePath, RecordBitRate);
    }

    /**
     * The native side closes the file once its state is set to OFF.
     */
    @Override
    protected boolean concreteStopRecording() {
        return true;
    }

    // Called from native code with the number of bytes sent to the encoder
    public void dataSentToEncoder(int numBytes) {
        // Adds up the bytes reported from native code in the base class.
        amountOfdataSentToEncoder(numBytes);
    }

    @Override
    public String getRecordedFileExtension() {
        return Record_File_Ext;
    }
}
