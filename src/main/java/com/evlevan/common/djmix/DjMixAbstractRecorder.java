/*
 * Base recorder that counts the 16-bit PCM bytes a subclass feeds its encoder, turns that count
 * into elapsed time, and stops or warns when free storage or the configured maximum duration runs
 * low. startRecording resets the counters, points recordFilePath at a temporary file, lets the
 * subclass start, then sets the native state ON. When native code reports state 0, finishRecord
 * renames the temporary file to a unique timestamped name. While recording, the subclass calls
 * amountOfdataSentToEncoder for each chunk, which runs periodic checks whose toasts and stops are
 * posted to the main thread.
 */
package com.evlevan.common.djmix;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.evlevan.common.db.SessionManager;
import com.evlevan.common.djmix.api.DjMixRecorder;
import com.evlevan.common.utils.MemoryUtils;
import com.evlevan.mvlib.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class DjMixAbstractRecorder extends DjMixRecorder implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Example: at 44100 Hz stereo this is 1e6/(2*2*44100), about 5.669 us per byte.
     */
    protected double byteToUsFactor = 0;// F(n) multiply by total byte to convert in us. F(n)=1e6/(n*ChannelNum*2)
    /**
     * -1 means idle; initRecord sets it to 0 and finishRecord puts it back to -1, so the value
     * doubles as the recording flag tested by isRecording.
     */
    protected long totalBytesSentToEncoder = -1;

    /**
     * Set by setSampleRate to 20 seconds of audio in bytes.
     */
    private long checkSpacePeriodInBytes = 0;// Period in bytes to perform
    // checkFreeSpace()
    private long checkMaxDurationPeriodInBytes = 0;// Period in bytes to
    // perform checkMaxDuration()
    private long maxTotalBytesRecordable = 0;
    private long maxTotalBytesWarning = 0;

    /**
     * Combined with the subclass extension; saveTrack renames this file once recording ends.
     */
    protected final String Record_Tmp_File_Name = new String("____recordTMP");// temporary
    // name
    // for
    // in
    // progress
    // recording

    protected String recordDirectory = null;
    /**
     * One-shot flags: each warning toast appears at most once per recording, and recordDidStop
     * clears them.
     */
    private boolean memoryAlerted = false;
    private boolean maxDurationWarningSent = false;
    /**
     * While true, initRecord refuses to start and shows a toast instead.
     */
    private boolean disable = false;

    /**
     * Overwritten from the "rec_bit_rate" preference (default 128) on every successful initRecord.
     */
    protected int RecordBitRate = 128;// kBit/s

    /**
     * Byte counters since the last free-space and duration checks; each is zeroed when its check
     * fires.
     */
    protected long accumBytesNum = 0;
    protected long accumBytesNumForDuration = 0;

    protected String recordFilePath = null;
    private boolean limitDuration = false;
    protected int channelNum;
    private Context applicationContext;

    /**
     * The directory is created if absent, and the result of mkdirs is not checked. The listener is
     * registered with the method name as a string, so that string must keep matching
     * nativeRecorderStateChanged.
     */
    public DjMixAbstractRecorder(final Context context, final String recordDir, int sampleRate, final int channelNum) {
        super();
        this.channelNum = channelNum;
        applicationContext = context;

        recordDirectory = recordDir;
        File recFolderFile = new File(this.recordDirectory);
        if (!recFolderFile.exists()) {
            recFolderFile.mkdirs();
        }

        // Must follow the channelNum assignment, since setSampleRate divides by and multiplies
        // with channelNum.
        setSampleRate(sampleRate);

        registerListener(DjMixRecorder.ListenableParam.STATE, "nativeRecorderStateChanged", this);

        PreferenceManager.getDefaultSharedPreferences(applicationContext).registerOnSharedPreferenceChangeListener(
                this);
        // Called by hand so the duration limits exist before the user ever changes the preference.
        this.onSharedPreferenceChanged(PreferenceManager.getDefaultSharedPreferences(applicationContext),
                "preference_record_time");
    }

    @Override
    protected void finalize() throws Throwable {
        // Removes the preference listener added in the constructor.
        PreferenceManager.getDefaultSharedPreferences(applicationContext).unregisterOnSharedPreferenceChangeListener(
                this);
        super.finalize();
    }

    public void setSampleRate(int sampleRate) {
        // Example at 44100 Hz stereo: factor about 5.669 us/byte, space check every 3,528,000
        // bytes (20 s), and duration check every 176,400 bytes (1 s).
        byteToUsFactor = 1000000.0 / (channelNum * 2 * sampleRate);
        checkSpacePeriodInBytes = 20 * sampleRate * 2 * channelNum;
        checkMaxDurationPeriodInBytes = 1 * sampleRate * 2 * channelNum;
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the record-time key matters here, and the limits use DjMixSession.sampleRate rather
        // than the rate given to setSampleRate.
        if (key.equals("preference_record_time")) {
            long maxTimeInseconds = sharedPreferences.getInt(key, 60 * 60); // Default value = 60min
            // The long seconds value promotes the product to long. Example: 3600 s at 44100 Hz
            // stereo gives 635,040,000 bytes, with the warning at 571,536,000.
            maxTotalBytesRecordable = maxTimeInseconds * DjMixSession.sampleRate * 2 * channelNum;// maxTimeInseconds*SAMPLE_RATE*BYTE_PER_SAMPLES
                                                                                                 // * channelNum;
            maxTotalBytesWarning = maxTotalBytesRecordable - maxTotalBytesRecordable / 10;// 10%
                                                                                                   // before
                                                                                                   // the limit.
        }
    }

    protected void recordDidStart() {
    }

    protected void recordDidStop() {
        // Re-arms both one-shot warnings for the next recording.
        maxDurationWarningSent = false;
        memoryAlerted = false;
    }

    /**
     * Returns true only if initRecord passes and the subclass start succeeds. Otherwise the native
     * state is left unchanged.
     */
    public boolean startRecording(Context context) {
        boolean enterRecordingState = false;
        if (initRecord(context)) {
            String trackFileName = Record_Tmp_File_Name.concat(getRecordedFileExtension());
            recordFilePath = new File(recordDirectory, trackFileName).getAbsolutePath();
            if (concreteStartRecording())
                enterRecordingState = true;
        }
        if (enterRecordingState)
            setNativeRecorderState(RecorderState.ON);
        return enterRecordingState;
    }

    protected abstract boolean concreteStartRecording();

    protected abstract boolean concreteStopRecording();

    public void stopRecording() {
        // The native state goes OFF only when the subclass reports a successful stop.
        if (concreteStopRecording())
            setNativeRecorderState(RecorderState.OFF);
    }

    // Called from native code: 0 = off, 1 = on
    public void nativeRecorderStateChanged(int newState) {
        // Any value other than 0 or 1 is ignored. Stopping clears the warning flags before
        // finishRecord saves the file.
        if (newState == 0) {
            recordDidStop();
            finishRecord();
        } else if (newState == 1) {
            recordDidStart();
            SessionManager.getInstance(applicationContext).startRecordingSession();
        }
    }

    private String getDefaultTrackName() {
        // Uses a 12-hour clock with an AM/PM marker. If "name" plus the extension exists, it tries
        // name_02, name_03 and so on until a free name is found.
        SimpleDateFormat mySdf = new SimpleDateFormat("yyyy_MM_dd - hh_mm_ss a", Locale.US);
        String uniqueName = mySdf.format(new Date());

        // Check if name already used:
        String uniqueName_tmp = uniqueName;
        int Num = 2;
        uniqueName = new String(uniqueName_tmp);
        while (new File(recordDirectory, uniqueName.concat(getRecordedFileExtension())).exists()) {
            uniqueName = String.format(Locale.US, "%s_%02d", uniqueName_tmp, Num);
            Num++;
        }
        return uniqueName;
    }

    /**
     * Returns false, leaving the temporary file in place, if the target exists or both rename
     * attempts fail. The session manager is told only after a successful rename.
     */
    protected boolean saveTrack() {
        boolean saveOk = false;
        String newTrackName = getDefaultTrackName().concat(getRecordedFileExtension());
        File newTrackFile = new File(recordDirectory, newTrackName);

        if (!newTrackFile.exists()) {
            File tempRecord = new File(recordDirectory, Record_Tmp_File_Name.concat(getRecordedFileExtension()));
            saveOk = tempRecord.renameTo(newTrackFile);
            if (!saveOk) {
                // The second attempt swaps any ':' for '.' before renaming again.
                newTrackName = newTrackName.replace(':', '.');
                newTrackFile = new File(recordDirectory, newTrackName);
                saveOk = tempRecord.renameTo(newTrackFile);
            }
            if (saveOk) {
                SessionManager.getInstance(applicationContext).finishRecordingSession(newTrackFile);
            }
        }
        return saveOk;
    }

    /**
     * Both names are given without the extension. It fails if a track with the new name already
     * exists.
     */
    public boolean renameTrack(String currName, String newName) {
        boolean renameOk = false;
        File newTrackFile = new File(recordDirectory, newName.concat(getRecordedFileExtension()));
        if (!newTrackFile.exists()) {
            File currRecord = new File(recordDirectory, currName.concat(getRecordedFileExtension()));
            renameOk = currRecord.renameTo(newTrackFile);
        }
        return renameOk;
    }

    public boolean deleteTrack(String name) {
        File fileToDelete = new File(recordDirectory, name.concat(getRecordedFileExtension()));
        return fileToDelete.delete();
    }

    /**
     * Reports false both when idle (-1) and just after start before any bytes arrive (0).
     */
    public boolean isRecording() {
        return totalBytesSentToEncoder > 0;
    }

    /**
     * @return millisecond
     */
    public long getRecordTime() {
        // byteToUsFactor/1000 is milliseconds per byte. Example: 176,400 bytes at 44100 Hz stereo
        // gives 1000 ms. When idle, -1 yields a tiny negative value that truncates to 0.
        return (long) ((byteToUsFactor / 1000.0) * totalBytesSentToEncoder);
    }

    public String getRecordDirectory() {
        return recordDirectory;
    }

    public abstract String getRecordedFileExtension();

    private boolean initRecord(Context context) {
        boolean initRecordOk;
        // When disabled, the counters are left untouched. Otherwise they are zeroed before the
        // forced space check, which shows its toast directly if storage is short.
        if (disable) {
            Toast.makeText(applicationContext,
                    context.getString(R.string.record_is_not_available_in_external_mixer_mode), Toast.LENGTH_LONG)
                    .show();
            initRecordOk = false;
        } else {
            totalBytesSentToEncoder = 0;
            accumBytesNumForDuration = 0;
            accumBytesNum = 0;
            if (checkFreeSpace(true)) {
                RecordBitRate = PreferenceManager.getDefaultSharedPreferences(context)
                        .getInt("rec_bit_rate", 128);
                initRecordOk = true;
            } else {
                initRecordOk = false;
            }

        }
        return initRecordOk;

    }

    public void finishRecord() {
        // Saves only if some bytes were counted; an empty recording is just reset to idle (-1).
        recordFilePath = null;
        // Check if something has been recorded.
        if (totalBytesSentToEncoder > 0) {
            saveTrack();
        }
        totalBytesSentToEncoder = -1;
    }

    public void disableRecord(boolean disable) {
        // Disabling also stops any recording in progress.
        this.disable = disable;
        if (this.disable)
            stopRecording();
    }

    public boolean isLimitDuration() {
        return limitDuration;
    }

    public void setLimitDuration(boolean limitDuration) {
        this.limitDuration = limitDuration;
    }

    // Count the data sent to the encoder: free space is checked every 20 sec
    // of audio, and when the duration is limited, the duration every second.
    protected void amountOfdataSentToEncoder(int n) {
        // Each check fires only once its counter exceeds the period, and any overshoot is dropped
        // on reset. Example: with 4096-byte chunks and a 3,528,000-byte period, the space check
        // runs on the 862nd chunk (3,530,752 bytes).
        totalBytesSentToEncoder = totalBytesSentToEncoder + n;
        this.accumBytesNum += n;
        if (this.accumBytesNum > checkSpacePeriodInBytes) {
            this.accumBytesNum = 0;
            checkFreeSpace(false);
        }

        // Total bytes are always counted; the per-second duration check runs only while
        // limitDuration is set.
        if (limitDuration) {
            accumBytesNumForDuration += n;
            if (accumBytesNumForDuration > checkMaxDurationPeriodInBytes) {
                accumBytesNumForDuration = 0;
                checkMaxDuration();
            }
        }

    }

    private boolean checkMaxDuration() {

        // Runs on the caller's thread, so the toast and stop are posted to the main looper. Above
        // the ceiling, a new stop is posted on every one-second check until recording ends. The
        // 90% warning is sent once.
        if (totalBytesSentToEncoder > maxTotalBytesRecordable) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Toast.makeText(applicationContext, R.string.recording_reached_max_duration, Toast.LENGTH_LONG)
                            .show();
                    stopRecording();
                }
            });
        } else if (totalBytesSentToEncoder > maxTotalBytesWarning && !maxDurationWarningSent) {
            maxDurationWarningSent = true;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Toast.makeText(applicationContext, R.string.recording_soon_to_reach_max_duration,
                            Toast.LENGTH_LONG).show();
                }
            });

        }
        return true;
    }

    private boolean checkFreeSpace(boolean forceCheck) {
        boolean outVal = true;
        // Per its own comment, the value is in megabytes. Under 60 MB, a forced start-up check
        // toasts directly and returns false, while a periodic check posts stopRecording. Under 100
        // MB, a single warning is shown.
        long availableSpace = MemoryUtils.getAvailableExternalMemorySize();// Free
                                                                           // space
                                                                           // in
                                                                           // mega
                                                                           // byte

        if (availableSpace < 60) {
            if (forceCheck) {
                Toast.makeText(applicationContext,
                        R.string.cross_dj_saturated_storage_not_enough_free_space_to_record_your_mix, Toast.LENGTH_LONG)
                        .show();
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        stopRecording();
                    }
                });
            }

            outVal = false;
        } else if (availableSpace < 100 && !memoryAlerted) {
            memoryAlerted = true;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Toast.makeText(
                            applicationContext,
                            R.string.cross_dj_saturated_storage_your_recording_might_stop_soon_because_no_more_free_space_is_available,
                            Toast.LENGTH_LONG).show();
                }
            });

        }
        return outVal;
    }

}
