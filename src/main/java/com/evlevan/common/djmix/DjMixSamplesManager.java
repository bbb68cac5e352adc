/*
 * Manages sample banks stored as sub-directories of a samples directory, each described by a
 * presets.json file holding an "owned" flag, an optional "bankIndex", a "samples" array of [name,
 * looped, bpm] entries indexed by pad, and a "colors" array. Read methods parse that preset, and
 * edit methods change the files and the preset together. Several edits (deleting, renaming or
 * copying a sample) first work on a copy made by checkAndChangeBank when the bank is marked owned,
 * and return the bank name callers must use afterwards. Loading hands sample paths to the
 * session's media loader and counts pads down until a bank-loading listener is told the load has
 * finished. Recording drives one MediaRecorder through initializeRecordProcess, startRecord, a
 * stop or cancel, and releaseRecordProcess, tracking the active pad in a single field, and changes
 * are reported to registered listeners.
 */
package com.evlevan.common.djmix;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.evlevan.common.utils.FileUtils;
import com.evlevan.mvlib.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to retrieve samples from the samples directory defined by providing a path
 * at the construction.
 */
public class DjMixSamplesManager {

    /**
     * This value is used by the number of samples contain in a bank.
     */
    public int numberOfSamplesPerBank = 4;
    /**
     * Values passed as changeType to SamplesManagerListener.onSampleBankChanged. BANK_ADDED
     * follows creating or copying a bank, and BANK_REMOVED follows deleteBank removing a
     * directory.
     */
    public static final int BANK_ADDED = 0;
    public static final int BANK_REMOVED = 1;

    /**
     * Held weakly so a pending bank load does not keep the listener alive. It starts empty, so
     * pads finishing before any loadBank call notify nobody.
     */
    private WeakReference<BankLoadingTaskListener> mBankLoadingListenerRef = new WeakReference<>(null);
    /**
     * Pads that must still report back for the current loadBank call. loadBank sets it to banks
     * times pads, and it drops by one per pad, whether that pad was loaded or cleared.
     */
    private int numPadLoading = 0;
    /**
     * Elapsed-realtime timestamp taken when a recording starts, used to measure how long the pad
     * was held.
     */
    private long recTime;
    /**
     * Pad currently recording, or -1 when idle. startRecord refuses to start while this is zero or
     * more.
     */
    private int mCurrentPadIdxRecording = -1;

    /**
     * These are sets, so registering the same listener twice has no effect, and notification order
     * is not defined.
     */
    private Set<SamplesManagerListener> samplesManagerListeners = new HashSet<>();
    private Set<OnSampleRecordingListener> mOnSampleRecordingListeners = new HashSet<>();

    /**
     * Created by initializeRecordProcess. It is set back to null by releaseRecordProcess or by a
     * failed start, after which startRecord reports false until it is initialized again.
     */
    private MediaRecorder sampleRecorder = null;

    /**
     * Root that every bank name is resolved against; each sub-directory is one bank.
     */
    private File samplesDir = null;
    /**
     * Asset folder whose sub-folders updateSamplesFromApk copies into samplesDir.
     */
    private String assetSamplesPath;

    /**
     * Only stores the paths; no directory is created or checked here.
     */
    public DjMixSamplesManager(String _samplesDir, String _assetSamplesPath) {
        samplesDir = new File(_samplesDir);
        assetSamplesPath = _assetSamplesPath;
    }

    public void registerListener(SamplesManagerListener listener) {
        samplesManagerListeners.add(listener);
    }

    public void unregisterListener(SamplesManagerListener listener) {
        samplesManagerListeners.remove(listener);
    }

    public void registerOnSampleRecordingListener(OnSampleRecordingListener listener) {
        mOnSampleRecordingListeners.add(listener);
        // A listener registered during a recording is told at once which pad is recording, so it
        // does not miss the start event.
        if (mCurrentPadIdxRecording >= 0) {
            listener.recordHasStarted(mCurrentPadIdxRecording);
        }
    }

    public void unRegisterOnSampleRecordingListener(OnSampleRecordingListener listener) {
        mOnSampleRecordingListeners.remove(listener);
    }

    /**
     * Return a list of bank name and a boolean. True is returned if the bank is user owned, false
     *  otherwise.
     * @return A list of Pair of String and boolean containing the Bank name as the first element,
     *  and the user ownership status of the bank as the second element.
     */
    public List<Pair<String, Boolean>> getBankList() {
        // Orders banks by their optional bankIndex. The list is pre-filled with one placeholder
        // per folder so that an index can replace a slot, banks without a usable index are
        // appended, and placeholders are swept out at the end. Example with folders A (bankIndex
        // 2) and B (no index): [d,d,d] becomes [d,d,A], then B's default index 3 appends it to
        // give [d,d,A,B], and the sweep leaves [A,B].
        List<Pair<String, Boolean>> bankList;

        // list() returns null when the directory is missing or unreadable, which gives an empty
        // list.
        String[] bankFolders = samplesDir.list();
        if (bankFolders == null) {
            bankList = new ArrayList<>();
        } else {
            bankList = new ArrayList<>(bankFolders.length);
            // One shared instance fills every slot, so the final remove loop can strip them all by
            // equality.
            Pair<String, Boolean> dummy = new Pair<>("dummy", false);

            int i;
            for (i = 0; i < bankFolders.length; ++i) {
                bankList.add(dummy);
            }

            for (i = 0; i < bankFolders.length; ++i) {
                // Folders without a readable presets.json are left out of the result.
                JSONObject jsonPreset = readPresetFile(bankFolders[i]);

                if (jsonPreset != null) {
                    // The default index equals the current size, which falls into the append
                    // branch below.
                    int indexBank = bankList.size();
                    boolean isOwned;
                    try {
                        isOwned = jsonPreset.getBoolean("owned");
                        if (jsonPreset.has("bankIndex")) {
                            indexBank = jsonPreset.getInt("bankIndex");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A preset without a readable "owned" boolean drops that folder from the
                        // result.
                        continue;
                    }

                    Pair<String, Boolean> bankInfo =
                            new Pair<>(bankFolders[i], isOwned);

                    // An index outside the filled range, including a negative one, appends instead
                    // of replacing.
                    if (indexBank < 0 || indexBank >= bankList.size()) {
                        bankList.add(bankInfo);
                    } else {
                        // Inserting and then removing the element pushed to index+1 replaces that
                        // slot and keeps the size. If two banks share an index, the later folder
                        // takes the slot and the earlier one is dropped.
                        bankList.add(indexBank, bankInfo);
                        bankList.remove(indexBank + 1);
                    }
                }
            }
            while (bankList.remove(dummy));
        }
        return bankList;
    }

    public void deleteBank(String bank, boolean userBank) {
        // The directory is deleted only when the preset's owned flag differs from userBank. With
        // no preset, or an unreadable flag, deletion goes ahead.
        JSONObject jsonPreset = readPresetFile(bank);

        if (jsonPreset != null) {
            try {
                if (jsonPreset.getBoolean("owned") == userBank)
                    return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        File bankFolder = new File(samplesDir, bank);
        FileUtils.clearContent(bankFolder, false);
        // Listeners hear BANK_REMOVED only if the directory itself was removed and a preset had
        // been read before.
        if (bankFolder.delete() && jsonPreset != null) {
            for (SamplesManagerListener listener : samplesManagerListeners) {
                listener.onSampleBankChanged(bank, BANK_REMOVED);
            }
        }
    }

    /**
     * A bank counts as existing only when its presets.json is present, whereas
     * doesBankDirectoryExist checks the directory alone.
     */
    public boolean doesBankExist(String Bank) {
        File bankFile = new File(samplesDir, Bank);
        File presetFile = new File(bankFile, "presets.json");

        return presetFile.exists();
    }

    /**
     * Return the List of samples of the given bank's name. The returned list contain the samples
     *  descriptions.
     * @param Bank The bank's name to retrieve the list of samples.
     * @return A list of sample descriptions.
     */
    public List<SampleDesc> getSampleList(String Bank) {
        // Positions in the result match pad indexes, with one element per entry of "samples". An
        // empty slot, an unreadable entry or a file no longer on disk yields the shared empty
        // SampleDesc, whose name is null. Example: [["a.wav",true,120], null, ["gone.wav",false]]
        // with gone.wav absent gives [a.wav looped at 120, empty, empty].
        JSONArray jsonSamplesArray = null;

        File sampleBank = new File(samplesDir, Bank);
        SampleDesc dummy = new SampleDesc();

        List<SampleDesc> samplesDesc = new ArrayList<>();

        JSONObject jsonPreset = readPresetFile(Bank);

        // With no preset, or no "samples" array, the list is empty rather than null.
        if (jsonPreset != null) {
            try {
                jsonSamplesArray = jsonPreset.getJSONArray("samples");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (jsonSamplesArray != null) {
                JSONArray jsonSample;
                for (int i = 0; i < jsonSamplesArray.length(); i++) {
                    String sampleName = null;
                    boolean isLooped = false;
                    double bpm = 0;

                    try {
                        /**
                         * note: if a sample doesn't exist with the precise given index the value
                         * is null or an empty String.
                         */
                        if (!jsonSamplesArray.isNull(i)) // the sample exists
                        {
                            jsonSample = jsonSamplesArray.getJSONArray(i);

                            if (jsonSample == null) {
                                samplesDesc.add(dummy);
                                continue;
                            }
                            // Each entry is [name, looped, bpm]; missing or null trailing values
                            // keep the defaults false and 0.
                            if (!jsonSample.isNull(0)) {
                                sampleName = jsonSample.getString(0);
                            }
                            if (!jsonSample.isNull(1)) {
                                isLooped = jsonSample.getBoolean(1);
                            }
                            if (!jsonSample.isNull(2)) {
                                bpm = jsonSample.getDouble(2);
                            }
                        }
                    } catch (JSONException e) {
                        // A type error partway through an entry keeps the fields already read, so
                        // the entry can still be added if its file exists.
                        e.printStackTrace();
                    }

                    if (sampleName == null || !(new File(sampleBank, sampleName)).exists()) {
                        samplesDesc.add(dummy);
                    } else
                        samplesDesc.add(new SampleDesc(sampleName, isLooped, bpm));
                }
            }
        }

        return samplesDesc;
    }

    /**
     * Returns the parsed presets.json of the bank, or null when the file is absent, cannot be read
     * or is not a JSON object. The whole file is read in one call sized by available() and decoded
     * as UTF-8.
     */
    public JSONObject readPresetFile(String bank) {
        File bankFile = new File(samplesDir, bank);
        File presetFile = new File(bankFile, "presets.json");
        JSONObject jsonPreset, presetObject = null;

        if (presetFile.exists()) {
            try {
                FileInputStream presetInput = new FileInputStream(presetFile);
                int size = presetInput.available();
                byte[] buffer = new byte[size];
                presetInput.read(buffer);
                presetInput.close();

                String jsonStr = new String(buffer, "UTF-8");
                jsonPreset = new JSONObject(jsonStr);
                presetObject = jsonPreset;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return presetObject;
    }

    /**
     * Parses the same way as readPresetFile, but from the APK assets at
     * samplePath/bank/presets.json, and returns null when that asset is missing or invalid.
     */
    public JSONObject readPresetFileFromAssets(AssetManager assetManager, String samplePath,
                                               String bank) {
        JSONObject jsonPreset = null;
        try {
            InputStream presetInput =
                    assetManager.open(samplePath + "/" + bank + "/presets.json");
            int size = presetInput.available();
            byte[] buffer = new byte[size];
            presetInput.read(buffer);
            presetInput.close();

            String jsonStr = new String(buffer, "UTF-8");
            jsonPreset = new JSONObject(jsonStr);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonPreset;
    }

    /**
     * Creates or overwrites the bank's presets.json with the serialized preset. It returns true
     * only when the write finished; an IOException, for example from a missing bank directory, or
     * a serialization error yields false.
     */
    public boolean writePresetFile(String bank, JSONObject jsonPreset) {
        boolean written = false;

        File bankFile = new File(samplesDir, bank);
        File presetFile = new File(bankFile, "presets.json");

        try {// .json can be saved to a file
            // If createNewFile returns false, nothing is written and the method reports false.
            if (!presetFile.exists()) {
                if (presetFile.createNewFile()) {
                    FileOutputStream presetOutput = new FileOutputStream(presetFile);
                    String jsonStr = jsonPreset.toString(0);
                    byte[] buffer = jsonStr.getBytes();
                    presetOutput.write(buffer);
                    presetOutput.close();
                    written = true;
                }
            } else {
                FileOutputStream presetOutput = new FileOutputStream(presetFile);
                String jsonStr = jsonPreset.toString(0);
                byte[] buffer = jsonStr.getBytes();
                presetOutput.write(buffer);
                presetOutput.close();
                written = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return written;
    }

    /**
     * Return the color array corresponding to the given bank.<br>
     * The array is formatted with the sample index at the first dimension and
     *  the color index is contain in the second dimension.<br>
     * @param bank The bank name to read.
     * @return the color array corresponding to the given bank, or null if the bank does not
     *  exist, has no colors or cannot be read.
     */
    public int[][] retrieveBankColors(String bank) {
        // The row width comes from the first entry: null rows stay all zeros, longer rows are cut,
        // and a shorter row throws JSONException, which makes the whole result null. Example:
        // [[1,2],null,[5,6,7]] gives {{1,2},{0,0},{5,6}}.
        int[][] colors;
        JSONObject jsonPreset = readPresetFile(bank);

        if (jsonPreset == null) {
            colors = null;
        } else {
            try {
                // A preset without "colors" also lands in the catch and yields null.
                JSONArray jsonColorsArray = jsonPreset.getJSONArray("colors");
                int jsonColorsLength = jsonColorsArray.length();
                if (jsonColorsLength <= 0) {
                    colors = null;
                } else {
                    int colorsSize = jsonColorsArray.getJSONArray(0).length();
                    if (colorsSize <= 0) {
                        colors = null;
                    } else {
                        colors = new int[jsonColorsLength][colorsSize];
                        for (int i = 0; i < jsonColorsLength; ++i) {
                            for (int j = 0; j < colorsSize; ++j) {
                                if (!jsonColorsArray.isNull(i)) {
                                    colors[i][j] = jsonColorsArray.getJSONArray(i).getInt(j);
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                colors = null;
            }
        }
        return colors;
    }


    /**
     * Loads Bank/Sample asynchronously into the player slot given by getSampleIndex. Loop mode,
     * and PITCH_VALUE when bpm is positive, are applied on the loading thread only after a
     * successful load.
     */
    public void loadSample(String Bank, String Sample, final int samplerIdx,
                           final int padIdx, final boolean shouldBeInLoop, final double bpm) {
        DjMixSession.instance.mediaLoader().loadSample((new File(new File(samplesDir, Bank), Sample))
                        .getAbsolutePath(), samplerIdx, padIdx, shouldBeInLoop, bpm,
                new MixMediaLoader.LoadingDelegate() {
                    @Override
                    public void onPostExecuteOnLoadingThread(boolean isTrackLoaded) {
                        if (isTrackLoaded) {
                            int sampleIndex = getSampleIndex(samplerIdx, padIdx);
                            DjMixSession.instance.player().setPlayerParameter(sampleIndex,
                                    IMixPlayer.Parameters.LOOP_MODE, shouldBeInLoop ? 1.0 : 0.0);

                            if (bpm > 0) {
                                DjMixSession.instance.player().setPlayerParameter(sampleIndex,
                                        IMixPlayer.Parameters.PITCH_VALUE, bpm);
                            }
                        }
                    }

                    // The UI-thread callback counts the pad down whether or not the load worked,
                    // so a failed load still lets the bank finish.
                    @Override
                    public void onPostExecuteOnUIThread(boolean isTrackLoaded) {
                        decreaseNumPadLoadingAndNotify();
                    }
                });
    }

    /**
     * loadBankInternal calls this directly for cleared pads, and the loader's UI callback calls it
     * for loaded ones. The listener fires on every call that leaves the count at zero or below,
     * and never once the listener has been collected.
     */
    private void decreaseNumPadLoadingAndNotify() {
        --numPadLoading;
        if (numPadLoading <= 0 && mBankLoadingListenerRef.get() != null) {
            mBankLoadingListenerRef.get().onSampleBankTaskFinished();
        }
    }

    /**
     * Covers exactly numPads pads starting at padOffset. The first min(numPads, samples) pads load
     * or clear according to their entry, the rest are cleared, and each cleared pad is counted
     * down at once. Example: numPads 4 at offset 4 with a two-sample preset loads pads 4 and 5 and
     * clears 6 and 7.
     */
    private void loadBankInternal(String bankName, int samplerIdx, int numPads, int padOffset) {
        List<SampleDesc> samples = getSampleList(bankName);

        int numSamples = Math.min(numPads, samples.size());
        int padIndex;

        for (padIndex = 0; padIndex < numSamples; ++padIndex) {
            SampleDesc sampleDesc = samples.get(padIndex);
            // Empty placeholders from getSampleList have a null name and are cleared here.
            if (sampleDesc == null || TextUtils.isEmpty(sampleDesc.name)) {
                unloadSample(samplerIdx, padIndex + padOffset);
                decreaseNumPadLoadingAndNotify();
            } else {
                loadSample(bankName, sampleDesc.name, samplerIdx, padIndex + padOffset,
                        sampleDesc.looped, sampleDesc.bpm);
            }
        }
        for (int j = padIndex; j < numPads; ++j) {
            unloadSample(samplerIdx, j + padOffset);
            decreaseNumPadLoadingAndNotify();
        }
    }

    /**
     * The counter is set before any pad is processed, because cleared pads count down
     * synchronously inside loadBankInternal. Bank i occupies the pads from numPadPerBanks*i on, so
     * two banks of 4 pads give a count of 8, using pads 0–3 and 4–7. With no bank names the count
     * starts at 0 and nothing here notifies the listener.
     */
    public void loadBank(int samplerIdx, int numPadPerBanks, BankLoadingTaskListener bankLoadingListener, String... bankNames) {
        numPadLoading = bankNames.length * numPadPerBanks;
        mBankLoadingListenerRef = new WeakReference<>(bankLoadingListener);

        MixSession.getInstance().mediaLoader().cancelTasksForSampler();

        for (int i = 0; i < bankNames.length; ++i) {
            loadBankInternal(bankNames[i], samplerIdx, numPadPerBanks, numPadPerBanks * i);
        }
    }

    private void unloadBankInternal(int samplerIdx, int numPads, int padOffset) {
        for (int i = 0; i < numPads; ++i) {
            unloadSample(samplerIdx, i + padOffset);
        }
    }

    /**
     * Clears numBanksPerFragment*numPadsPerBank consecutive pads from pad 0, using the same
     * offsets as loadBank. It leaves the loading counter untouched.
     */
    public void unloadBank(int samplerIdx, int numPadsPerBank, int numBanksPerFragment) {
        for (int i = 0; i < numBanksPerFragment; ++i) {
            unloadBankInternal(samplerIdx, numPadsPerBank, numPadsPerBank * i);
        }
    }

    /**
     * Changes only the player; writeAndSetLoop is the variant that also stores the flag in the
     * preset.
     */
    public void setLoopSample(int samplerIdx, int padIdx, boolean isInLoop) {
        DjMixSession.instance.player().setPlayerParameter(
                getSampleIndex(samplerIdx, padIdx), IMixPlayer.Parameters.LOOP_MODE,
                isInLoop ? 1.0 : 0.0);
    }

    /**
     * A pad is cleared by assigning it an empty track path, and the result is whatever
     * setPlayerTrack reports.
     */
    public boolean unloadSample(int samplerIdx, int padIdx) {
        return DjMixSession.instance.player().setPlayerTrack(getSampleIndex(samplerIdx, padIdx), "", "", 0, 0L);
    }

    /**
     * Must run before startRecord, and again after any path that releases or drops the recorder.
     */
    public void initializeRecordProcess() {
        sampleRecorder = new MediaRecorder();
    }

    public void releaseRecordProcess() {
        if (sampleRecorder != null) {
            sampleRecorder.release();
            sampleRecorder = null;
        }
    }

    /**
     * Uses AAC and rejects a second start while a pad is recording. A RuntimeException from the
     * recorder setup resets and drops the recorder, so initializeRecordProcess is needed before
     * retrying.
     */
    public boolean startRecord(String bank, int samplerIdx, int padIdx, Context context) {
        boolean started = false;
        if (mCurrentPadIdxRecording >= 0) {
            return false;
        }
        try {
            started = startRecord(bank, samplerIdx, padIdx, context, MediaRecorder.AudioEncoder.AAC);
        } catch (RuntimeException e) {
            e.printStackTrace();
            sampleRecorder.reset();
            sampleRecorder = null;
        }
        return started;
    }

    /**
     * Configures the recorder for microphone input into an MPEG-4 file in the bank folder, named
     * from the record_default_name string plus the pad index. MediaRecorder requires its setters
     * in this order: source, format, encoder, then encoder settings, output file and prepare.
     */
    public boolean startRecord(final String bank, final int samplerIdx, final int padIdx, final Context context, int audioEncoder) {

        if (sampleRecorder == null) // verify if Record at least has been initialized
        {
            Log.w("Sample Recorder", "initalize Record has not been called!");
            return false;
        }

        File outputFile = new File(samplesDir + "/" + bank,
                context.getResources().getString(R.string.record_default_name) + padIdx + ".mp4");

        sampleRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        sampleRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        sampleRecorder.setAudioEncoder(audioEncoder);
        // The bit rate is 256000 bit/s at the session sample rate. setMaxDuration takes
        // milliseconds, so the info listener below fires after 15 seconds.
        sampleRecorder.setAudioEncodingBitRate(256000);
        sampleRecorder.setAudioSamplingRate(DjMixSession.sampleRate);
        sampleRecorder.setMaxDuration(15000);

        /*
         * This ensures that the recording is stopped and loaded
         * once the maximum duration is reached
         */
        sampleRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {

            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    Toast.makeText(context, R.string.recording_duration_is_limited_to_15_seconds,
                            Toast.LENGTH_SHORT).show();
                    // Stopping here also saves and loads the take. Releasing means
                    // initializeRecordProcess must run before the next recording.
                    stopRecordAndLoad(context, bank, samplerIdx);
                    releaseRecordProcess();
                } else if (what == MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN) {
                    Toast.makeText(context, R.string.an_error_occurs_while_recording,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Errors only show a toast; the recording state is left as it is.
        sampleRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {

            @Override
            public void onError(MediaRecorder mr, int what, int extra) {
                Toast.makeText(context, R.string.an_error_occurs_while_recording,
                        Toast.LENGTH_SHORT).show();
            }

        });

        // prepare and start throw on a bad configuration or an unwritable file. Then false is
        // returned and mCurrentPadIdxRecording stays -1.
        sampleRecorder.setOutputFile(outputFile.getAbsolutePath());
        try {
            sampleRecorder.prepare();
            sampleRecorder.start(); // Recording is now started
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // The state is set only after a successful start, so a failed start does not block later
        // ones.
        mCurrentPadIdxRecording = padIdx;
        for (OnSampleRecordingListener listener : mOnSampleRecordingListeners) {
            listener.recordHasStarted(padIdx);
        }
        // Marks the start for the short-recording check in stopRecordInternalAndLoad.
        recTime = SystemClock.elapsedRealtime();
        return true;
    }

    /**
     * Listeners are notified even when nothing was recording or the take was not saved, with a
     * null name in that case. The pad index they get is the one active before the reset, or -1
     * when idle.
     */
    public String stopRecordAndLoad(Context context, String bank, int samplerIdx) {
        String recordName = null;
        if (mCurrentPadIdxRecording >= 0) {
            recordName = stopRecordInternalAndLoad(context, bank, mCurrentPadIdxRecording, samplerIdx);
        }
        for (OnSampleRecordingListener listener : mOnSampleRecordingListeners) {
            listener.recordHasFinished(recordName, mCurrentPadIdxRecording);
        }
        mCurrentPadIdxRecording = -1;
        return recordName;
    }

    /**
     * Stops without loading, deletes the file named Voice_ plus the active pad index, and tells
     * listeners, but only when stopping succeeded.
     */
    public void cancelRecordAndRemoveFile(String bank, int samplerIdx) {
        if (mCurrentPadIdxRecording >= 0) {
            if (stopRecordInternal()) {
                String recordName = "Voice_" + mCurrentPadIdxRecording + ".mp4";
                File recordFile = new File(new File(samplesDir, bank), recordName);
                if (recordFile.exists()) {
                    recordFile.delete();
                }
                for (OnSampleRecordingListener listener : mOnSampleRecordingListeners) {
                    listener.recordHasBeenCancelled(recordName, mCurrentPadIdxRecording);
                }
            }
            // The pad is cleared even when stopping fails, so later starts are accepted.
            mCurrentPadIdxRecording = -1;
        }
    }

    /**
     * Returns false when no recorder exists or stop() throws, which MediaRecorder does when it
     * received no valid data. Every path that reaches stop() resets the recorder to its initial
     * state, so startRecord can configure it again without reinitializing.
     */
    private boolean stopRecordInternal() {
        if (sampleRecorder == null) // verify if Record has been initalize or not
        {
            Log.w("Sample Recorder", "There was an error during Sample Recording process");
            return false;// Maybe send a warning to user about the record
        } else {
            try {
                // This blocks the calling thread for half a second before stopping.
                Thread.sleep(500); // Not sure if we still need this
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            try {
                sampleRecorder.stop();
            } catch (RuntimeException e) {
                sampleRecorder.reset();
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                sampleRecorder.reset();
                return false;
            }
            sampleRecorder.reset();
        }
        return true;
    }

    /**
     * Stops the take, stores it at padIdx in the preset as [name, false] and loads it. It returns
     * the file name, or null if stopping failed, the file is missing, the bank has no preset or
     * the write fails. The duration is measured before stopping, so the half-second wait is not
     * counted.
     */
    private String stopRecordInternalAndLoad(Context context, String bank, int padIdx, int samplerIdx) {
        long recordingTime = SystemClock.elapsedRealtime() - recTime;

        if (!stopRecordInternal()) { // stop record
            return null;
        } else {
            // A take under 400 ms only triggers a toast; the file is still saved and loaded below.
            if (recordingTime < 400) {
                Toast.makeText(context, R.string.no_data_recorded_keep_your_finger_on_the_pad_while_recording,
                        Toast.LENGTH_SHORT).show();

            }
            String recordName = context.getResources().getString(R.string.record_default_name)
                    + padIdx + ".mp4";
            File recordFile = new File(new File(samplesDir, bank), recordName);
            if (!recordFile.exists()) {
                // It's not normal the file has not been created !
                return null;
            } else {
                JSONObject jsonPreset = readPresetFile(bank);

                if (jsonPreset == null) {
                    return null;
                } else {
                    // writing preset
                    JSONArray jsonSamples = null;
                    try {
                        jsonSamples = jsonPreset.getJSONArray("samples");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (jsonSamples == null) { // empty bank
                        jsonSamples = new JSONArray();
                    }

                    try {
                        JSONArray jsonSampleDesc = new JSONArray();
                        jsonSampleDesc.put(0, recordName);
                        jsonSampleDesc.put(1, false);
                        // JSONArray.put at an index past the end pads with nulls, so with two
                        // entries and padIdx 3 the array becomes [a, b, null, record].
                        jsonSamples.put(padIdx, jsonSampleDesc);
                        jsonPreset.put("samples", jsonSamples);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return null;
                    }

                    if (writePresetFile(bank, jsonPreset)) {
                        loadSample(bank, recordName, samplerIdx, padIdx, false, 0);
                        for (SamplesManagerListener listener : samplesManagerListeners) {
                            // mCurrentPadIdxRecording still equals padIdx here, because
                            // stopRecordAndLoad resets it only after this returns.
                            listener.onSampleBankPadChanged(bank, mCurrentPadIdxRecording, recordName, false, 0);
                        }
                    } else {
                        return null;
                    }
                }
            }
            return recordName;
        }
    }

    /**
     * Returns the bank to edit. A bank that is not owned, or whose directory is missing, comes
     * back unchanged; an owned one is copied to a new unique directory, whose name is returned.
     * jsonPreset is modified in place (owned set to false, bankIndex removed, samples past
     * numberOfSamplesPerBank nulled), so callers keep editing the same object and write it to the
     * returned bank. If no new name can be generated, the original bank comes back untouched.
     */
    private String checkAndChangeBank(JSONObject jsonPreset, String bank) throws JSONException, IOException {
        File bankFile = new File(samplesDir, bank);

        // If we try to access to an owned bank and the bank exists
        // we must make a copy of the bank and change our actual bank
        if (bankFile.exists() && jsonPreset.getBoolean("owned")) {
            String bankCopyName = FileUtils.generateNonExistentFilename(samplesDir, bank, null, -1);
            if (bankCopyName == null) {
                Log.w("SamplesManager", "Cannot create a new bank");
                return bank;
            }
            File bankFileCopy = new File(samplesDir, bankCopyName);
            bankFileCopy.mkdir();
            JSONArray samplesJsonArray = jsonPreset.getJSONArray("samples");
            // Example with 6 entries and the default of 4: indices 4 and 5 become null, and their
            // files are not copied.
            if (samplesJsonArray.length() > numberOfSamplesPerBank) {
                for (int i = numberOfSamplesPerBank; i < samplesJsonArray.length(); ++i) {
                    samplesJsonArray.put(i, null);
                }
            }

            for (int i = 0; i < samplesJsonArray.length(); ++i) {
                if (samplesJsonArray.isNull(i)) {
                    continue;
                }
                JSONArray jsonSampleDesc = samplesJsonArray.getJSONArray(i);

                File copyFile, initialFile;
                String sampleName;
                if (!jsonSampleDesc.isNull(0)) {
                    sampleName = jsonSampleDesc.getString(0);

                    if (sampleName != null && !sampleName.isEmpty()) {
                        // copy
                        copyFile = new File(bankFileCopy, sampleName);

                        // A file already present in the copy is kept, so a file named by two pads
                        // is copied once.
                        if (!copyFile.exists()) {
                            initialFile = new File(bankFile, sampleName);
                            InputStream in = new FileInputStream(initialFile);
                            OutputStream out = new FileOutputStream(copyFile);
                            FileUtils.copyFile(in, out);
                        }
                    }
                }
            }
            jsonPreset.put("owned", false);
            jsonPreset.remove("bankIndex");
            // The copy gets its own preset and a BANK_ADDED event, while the owned original keeps
            // its directory and preset.
            writePresetFile(bankCopyName, jsonPreset);

            for (SamplesManagerListener listener : samplesManagerListeners) {
                listener.onSampleBankChanged(bankCopyName, BANK_ADDED);
            }
            bank = bankCopyName;
        }
        return bank;
    }

    /**
     * Stores one pad's colors at index padIdx of "colors", padding with nulls if needed, and needs
     * at least two colors. Unlike the sample edits it writes to the given bank even when it is
     * owned, and it always returns that bank.
     */
    public String changePadColors(String bank, int padIdx, int[] padColors) {

        JSONObject jsonPreset = readPresetFile(bank);

        if (jsonPreset == null || padColors.length < 2) {
            return bank;
        } // we cancel the process
        try {
            // write the color preset
            JSONArray jsonColorsArray = jsonPreset.getJSONArray("colors");
            JSONArray jsonColorDescArray = new JSONArray();
            for (int color : padColors) {
                jsonColorDescArray.put(color);
            }
            jsonColorsArray.put(padIdx, jsonColorDescArray);
            writePresetFile(bank, jsonPreset);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return bank;
    }

    /**
     * Clears one pad: an owned bank is copied first, then the pad entry is set to null in the
     * preset and the file is deleted from the resulting bank. Callers must keep the returned name,
     * which differs from bank after a copy. The preset change is written in any case, but the
     * player is unloaded and listeners told only when the file was deleted.
     */
    public String deleteSampleAndUnload(int samplerIdx, int padIdx, String bank) {
        File bankFile = new File(samplesDir, bank);
        if (!bankFile.exists()) return bank; // the given bank directory doesn't exist !
        else // The given bank directory exists
        {
            JSONObject jsonPreset = readPresetFile(bank);
            if (jsonPreset != null) // we can manage the bank
            {
                try {
                    bank = checkAndChangeBank(jsonPreset, bank); // We change the bank using the preset if needed
                    bankFile = new File(samplesDir, bank);
                    if (bankFile.exists()) // try to verify again
                    {
                        jsonPreset.put("owned", false);
                        JSONArray jsonSamplesArray = jsonPreset.getJSONArray("samples");

                        // A padIdx past the end changes nothing, and a null slot makes
                        // getJSONArray throw, which is caught below.
                        if (padIdx < jsonSamplesArray.length()) // if the sample is located in the json array
                        {
                            JSONArray jsonSample = jsonSamplesArray.getJSONArray(padIdx);
                            String sampleNameToDelete = jsonSample.getString(0);
                            File sampleFile = new File(bankFile, sampleNameToDelete);
                            jsonSamplesArray.put(padIdx, null); // we remove the sample from json preset
                            writePresetFile(bank, jsonPreset);
                            if (sampleFile.exists() && sampleFile.delete()) // and try to delete the file
                            {
                                unloadSample(samplerIdx, padIdx); // we unload the old sample on the pad
                                for (SamplesManagerListener listener : samplesManagerListeners) {
                                    listener.onSampleBankPadRemoved(bank, padIdx);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bank;
    }

    public boolean doesBankDirectoryExist(String bankName) {
        File bankFile = new File(samplesDir, bankName);

        return bankFile.exists();
    }

    /**
     * Returns the new directory's absolute path, or null if the name is taken; the result of mkdir
     * is not checked.
     */
    public String createBankDirectory(String bankName) {
        File newBankFile = new File(samplesDir, bankName);
        if (newBankFile.exists()) {
            return null;
        }
        newBankFile.mkdir();
        return newBankFile.getAbsolutePath();
    }

    /**
     * Builds a preset from the files already in the directory, one non-looping entry per file in
     * listFiles order, which is not guaranteed to be sorted. It then announces the bank as added.
     */
    public void createBankFromDirectory(String bankName) {
        JSONArray jsonSamplesArray = new JSONArray();

        File bankDir = new File(samplesDir, bankName);
        File[] samples = bankDir.listFiles();

        int i = 0;
        for (File sample : samples) {
            JSONArray jsonSampleDesc = new JSONArray();

            try {
                jsonSampleDesc.put(0, sample.getName());
                jsonSampleDesc.put(1, false);
                jsonSamplesArray.put(i++, jsonSampleDesc);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        createPresetFileWithSampleArray(bankName, jsonSamplesArray);
        for (SamplesManagerListener listener : samplesManagerListeners) {
            listener.onSampleBankChanged(bankName, BANK_ADDED);
        }
    }

    /**
     * Returns true only when the directory did not exist before; the new preset is not owned and
     * has empty samples and colors.
     */
    public boolean createBank(String bankName) {
        boolean success = false;
        if (createBankDirectory(bankName) != null) {
            JSONArray jsonSamplesArray = new JSONArray();
            createPresetFileWithSampleArray(bankName, jsonSamplesArray);
            for (SamplesManagerListener listener : samplesManagerListeners) {
                listener.onSampleBankChanged(bankName, BANK_ADDED);
            }
            success = true;
        }
        return success;
    }

    /**
     * Writes a new preset that is not owned, with the given samples and empty colors, replacing
     * any existing presets.json. The write result is not reported.
     */
    public void createPresetFileWithSampleArray(String bankName, JSONArray jsonSamplesArray) {
        JSONObject newJsonPreset = new JSONObject();
        try {
            newJsonPreset.put("owned", false);
            newJsonPreset.put("samples", jsonSamplesArray);
            newJsonPreset.put("colors", new JSONArray());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Save preset
        writePresetFile(bankName, newJsonPreset);
    }

    /**
     * The result reflects only whether the new name was free, and listeners are called only after
     * renameTo succeeds.
     */
    public boolean renameBank(String bankName, String newBankName) {
        File bankFile = new File(samplesDir, bankName);
        File newBankFile = new File(samplesDir, newBankName);
        boolean success = true;

        if (newBankFile.exists()) {
            success = false;
        } else {
            if (bankFile.renameTo(new File(samplesDir, newBankName))) {
                for (SamplesManagerListener listener : samplesManagerListeners) {
                    listener.onSampleBankRenamed(bankName, newBankName);
                }
            }
        }
        return success;
    }

    /**
     * Applies the loop flag to the player first, then stores it at index 1 of the pad's preset
     * entry next to the stored name. Owned banks are written in place, without a copy.
     */
    public void writeAndSetLoop(String bankName, final int samplerIdx, final int padIdx, final boolean isInLoop) {
        setLoopSample(samplerIdx, padIdx, isInLoop);

        JSONObject jsonPreset = readPresetFile(bankName);
        if (jsonPreset != null) {
            try {
                JSONArray jsonSamples = jsonPreset.getJSONArray("samples");
                JSONArray jsonSampleDesc = new JSONArray();
                String sampleName = null;

                if (!jsonSamples.isNull(padIdx)) {
                    jsonSampleDesc = jsonSamples.getJSONArray(padIdx);
                    if (!jsonSampleDesc.isNull(0)) {
                        sampleName = jsonSampleDesc.getString(0);
                    }
                }

                jsonSampleDesc.put(0, sampleName);
                jsonSampleDesc.put(1, isInLoop);
                writePresetFile(bankName, jsonPreset);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Renames the pad's file and keeps its extension: "kick.wav" renamed to "snare" becomes
     * "snare.wav". The result pairs the bank to use from now on with false only when the new file
     * name already exists in the original bank; other failures return the original bank with true.
     * An owned bank is copied first, and the rename is done in the copy.
     */
    public Pair<String, Boolean> renamePad(String bankName, String newPadName, int padIdx) {
        File bankFile = new File(samplesDir, bankName);

        Pair<String, Boolean> result = new Pair<>(bankName, true); // if a case failed, we don't try to change the name

        JSONObject jsonPreset = readPresetFile(bankName);

        if (jsonPreset != null) {
            try {
                JSONArray jsonArray = jsonPreset.getJSONArray("samples");
                if (jsonArray == null) {
                    return result;
                } // We cancel the process if the array is null
                JSONArray jsonSampleDesc = jsonArray.getJSONArray(padIdx);
                String oldPadName = jsonSampleDesc.getString(0);
                boolean isInLoop = jsonSampleDesc.getBoolean(1);
                double bpm = 0;

                if (!jsonSampleDesc.isNull(2))
                    bpm = jsonSampleDesc.getDouble(2);

                if (oldPadName == null) {
                    return result;
                }

                File oldFile = new File(bankFile, oldPadName);

                int lastIndexOfDot = oldPadName.lastIndexOf(".");
                // A name with no dot, or whose last dot is its first character, has no usable
                // extension, so nothing is renamed.
                if (lastIndexOfDot <= 0) {
                    return result;
                }

                String extension = oldPadName.substring(lastIndexOfDot);
                String newFilePadName = newPadName + extension;
                if (new File(bankFile, newFilePadName).exists()) {
                    return new Pair<>(bankName, false); // new pad name already exists
                }

                // From here on the preset may describe a new copy, so later failures return the
                // copy's name.
                String newBankName = checkAndChangeBank(jsonPreset, bankName); // Change the bank if needed

                if (newBankName == null) {
                    return result;
                } // We cancel the process if newBankName is null

                result = new Pair<>(newBankName, true);
                jsonPreset.put("owned", false);

                bankFile = new File(samplesDir, newBankName);
                oldFile = new File(bankFile, oldPadName);
                if (!oldFile.renameTo(new File(bankFile, newFilePadName))) {
                    return result;
                } else {
                    jsonSampleDesc.put(0, newFilePadName);
                    jsonArray.put(padIdx, jsonSampleDesc);


                    writePresetFile(newBankName, jsonPreset);
                    for (SamplesManagerListener listener : samplesManagerListeners) {
                        listener.onSampleBankPadChanged(newBankName, padIdx, newFilePadName, isInLoop, bpm);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Copies the source pad's file into destBank under a name made unique there, and records it at
     * destPadIdx with the source's loop flag and, if positive, its bpm. It returns {bank, file
     * name}, where the bank may be a new copy if destBank was owned, or null on failure. The
     * player only receives the loop mode; the sample itself is not loaded here.
     */
    public String[] copySample(int sourcePadIdx, String sourceBank, int destSamplerIdx, int destPadIdx, String destBank) {
        try {
            File sourceBankFile = new File(samplesDir, sourceBank);
            File destBankFile = new File(samplesDir, destBank);

            if (!sourceBankFile.exists() || !destBankFile.exists()) {
                return null;
            } // bank directory does not exist
            JSONObject destJsonPreset = readPresetFile(destBank);
            JSONObject sourceJsonPreset = readPresetFile(sourceBank);
            if (sourceJsonPreset == null || destJsonPreset == null) {
                return null;
            } // Bank preset does not exist
            String resolvedDestBank = checkAndChangeBank(destJsonPreset, destBank); // Change the bank if needed
            destBankFile = new File(samplesDir, resolvedDestBank);

            if (!destBankFile.exists()) {
                return null;
            } // this should not happen ...

            destJsonPreset.put("owned", false);

            JSONArray sourceJsonSamplesArray = sourceJsonPreset.getJSONArray("samples");
            if (sourceJsonSamplesArray.isNull(sourcePadIdx)) {
                return null;
            } // the given sample does not exist

            JSONArray sourceJsonSampleDesc = sourceJsonSamplesArray.getJSONArray(sourcePadIdx);
            String sourceSampleName = sourceJsonSampleDesc.getString(0);
            boolean isInLoop = false;
            double bpm = 0;

            if (!sourceJsonSampleDesc.isNull(1))
                isInLoop = sourceJsonSampleDesc.getBoolean(1);

            if (!sourceJsonSampleDesc.isNull(2))
                bpm = sourceJsonSampleDesc.getDouble(2);

            File sourceSample = new File(sourceBankFile, sourceSampleName);
            if (!sourceSample.exists()) {
                return null;
            } // Sample file does not exists !

            // The name is split at its last dot, so "kick.wav" gives the base "kick" and the
            // extension ".wav".
            String destSampleName = FileUtils.generateNonExistentFilename(destBankFile,
                    sourceSampleName.substring(0, sourceSampleName.lastIndexOf(".")),
                    sourceSampleName.substring(sourceSampleName.lastIndexOf(".")),
                    6
            );
            if (destSampleName == null) {
                Log.w("SamplesManager", "Cannot create a new sample");
                return null;
            }

            File destSample = new File(destBankFile, destSampleName);

            if (!destSample.exists()) {
                InputStream in = new FileInputStream(sourceSample);
                OutputStream out = new FileOutputStream(destSample);
                FileUtils.copyFile(in, out);
            } else {
                return null;
            } // destination file already exists

            String newFileName = destSample.getName();
            JSONArray jsonSamplesArray = destJsonPreset.getJSONArray("samples");
            JSONArray jsonSampleDesc = new JSONArray();
            jsonSampleDesc.put(0, newFileName);
            jsonSampleDesc.put(1, isInLoop);
            // bpm is stored only when positive, matching getSampleList's default of 0.
            if (bpm > 0) {
                jsonSampleDesc.put(2, bpm);
            }
            jsonSamplesArray.put(destPadIdx, jsonSampleDesc);

            destJsonPreset.put("samples", jsonSamplesArray);
            writePresetFile(resolvedDestBank, destJsonPreset);
            String[] result = new String[2];
            result[0] = resolvedDestBank;
            result[1] = newFileName;

            DjMixSession.instance.player().setPlayerParameter(getSampleIndex(destSamplerIdx, destPadIdx),
                    IMixPlayer.Parameters.LOOP_MODE, isInLoop ? 1.0 : 0.0);

            for (SamplesManagerListener listener : samplesManagerListeners) {
                listener.onSampleBankPadChanged(resolvedDestBank, destPadIdx, newFileName, isInLoop, bpm);
            }
            return result;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null; // some error occurred
    }

    /**
     * Copies the sample banks bundled in the assets into samplesDir on a background AsyncTask and
     * returns true at once, whatever the outcome. A bank missing on disk is created and filled,
     * while an existing one is refreshed only when its asset preset sets "shouldUpdate" to true.
     * Any failure ends the task without notifying; on success, onSampleBanksAvailable is called
     * from the background thread.
     */
    public boolean updateSamplesFromApk(final Context context) {
        AsyncTask<Void, Void, Void> copySamplesAsyncTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                AssetManager assetManager = context.getAssets();
                try {
                    String[] sbanksInApk = assetManager.list(assetSamplesPath);
                    for (String sbName : sbanksInApk) {
                        File sbDir = new File(samplesDir, sbName);
                        if (!sbDir.exists()) {
                            if (!sbDir.mkdir()) {
                                Log.e("CrossDJ SoundBank Dir", "Directory not created");
                                return null;
                            }
                        } else {
                            JSONObject jsonPreset = readPresetFileFromAssets(assetManager, assetSamplesPath, sbName);

                            if (jsonPreset == null) {
                                Log.e("CrossDJ SoundBank", "Presets File does not exist");
                                return null;
                            }
                            boolean shouldUpdate = false;
                            try {
                                shouldUpdate = jsonPreset.getBoolean("shouldUpdate");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } // we don't update the directory if "shouldUpdate" == false
                            if (!shouldUpdate) {
                                continue;
                            }
                        }
                        if (!FileUtils.updateFilesFromApk(context, new String(assetSamplesPath + "/" + sbName), sbDir)) {
                            return null;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
                // ///////////////////////////////////////////////////////////////////////////////
                // /////////////////////////We have copied all content
                // ///////////////////////////////////////////////////////////////////////////////
                for (SamplesManagerListener listener : samplesManagerListeners) {
                    listener.onSampleBanksAvailable();
                }
                return null;
            }
        };
        copySamplesAsyncTask.execute();

        return true;
    }

    /**
     * Maps a sampler and pad to a player slot by interleaving samplers, offset by 2: sampler 1,
     * pad 3 gives 3*2+1+2 = 9. Slots stay distinct only for samplerIdx 0 or 1, since sampler 2 pad
     * 0 and sampler 0 pad 1 both give 4.
     */
    public static final int getSampleIndex(int samplerIdx, int sampleIdx)
    {
        return sampleIdx * 2 + samplerIdx + 2;
    }

    /**
     * Notified by decreaseNumPadLoadingAndNotify once the pad count of a loadBank call reaches
     * zero.
     */
    public interface BankLoadingTaskListener {
        public void onSampleBankTaskFinished();
    }

    /**
     * Callbacks can come from the caller's thread, or from the background thread of
     * updateSamplesFromApk.
     */
    public interface SamplesManagerListener {
        /**
         * Called when a bank of files is renamed.
         *
         */
        void onSampleBankRenamed(String oldBankName, String newBankName);

        /**
         * Called when a bank of files is available, so you can retrieved the list of samples.
         *
         * @see {@link DjMixSamplesManager#getSampleList(String)}
         */
        void onSampleBanksAvailable();

        /**
         * Called when the sample of a bank's pad changes.
         *
         */
        void onSampleBankPadChanged(String bankName, int padIdx, String sampleName, boolean isLooped, double bpm);

        /**
         * Called when a bank of files is added or removed.
         *
         */
        void onSampleBankChanged(String bank, int changeType);

        /**
         * Called when a sample is removed from a bank's pad.
         */
        void onSampleBankPadRemoved(String bank, int padIdx);
    }

    /**
     * A non-static inner class, so each instance belongs to a manager. The no-argument constructor
     * gives the empty placeholder for unused pads, with a null name, looped false and bpm 0.
     */
    public class SampleDesc {
        public boolean looped;
        public String name;
        public double bpm;

        public SampleDesc() {
        }

        public SampleDesc(String _name, boolean _looped, double _bpm) {
            name = _name;
            looped = _looped;
            bpm = _bpm;
        }
    }

    /**
     * recordHasFinished gets a null name when no take was saved, and recordHasStarted is also
     * replayed to listeners that register during a recording.
     */
    public interface OnSampleRecordingListener {
        void recordHasBeenCancelled(String recordName, int mCurrentPadIdxRecording);

        void recordHasFinished(String recordName, int mCurrentPadIdxRecording);

        void recordHasStarted(int mCurrentPadIdxRecording);
    }
}
