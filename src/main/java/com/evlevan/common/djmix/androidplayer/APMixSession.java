/*
 * Builds a MixSession whose working parts are a two-deck MediaPlayer-based player, an auto-mix
 * engine and a media loader, all created from one Context in init. A single session is kept in the
 * static instance, created by createInstance and torn down by deleteInstance. The engine, sampler,
 * analyser and effects are anonymous objects whose methods ignore their arguments and return
 * false, 0, null or an empty array. The mixer forwards only master volume to the player. Remote
 * media, JUCE and samples management come from getDjMixInstance(), while recorder, MIDI,
 * collection commands and waveforms are null.
 */
package com.evlevan.common.djmix.androidplayer;

import android.content.Context;

import com.evlevan.common.djmix.DjMixAbstractRecorder;
import com.evlevan.common.djmix.DjMixSamplesManager;
import com.evlevan.common.djmix.IMixAnalyser;
import com.evlevan.common.djmix.IMixEngine;
import com.evlevan.common.djmix.IMixFx;
import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.IMixSampler;
import com.evlevan.common.djmix.MixAutoEngine;
import com.evlevan.common.djmix.MixMediaLoader;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixCollectionCommand;
import com.evlevan.common.djmix.api.DjMixJuce;
import com.evlevan.common.djmix.api.DjMixMidi;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.djmix.api.DjMixWaveforms;

public class APMixSession extends MixSession
{
    private APMixPlayer apMixPlayer;
    private APMixAutoEngine apMixAutoEngine;
    private MixMediaLoader apMixMediaLoader;

    /**
     * Public and static so callers reach the session directly; null before createInstance and
     * after deleteInstance.
     */
    public static APMixSession instance;

    public static void createInstance(Context context)
    {
        // The session is created and initialised in one step, so player() is non-null once this
        // returns; calling it again replaces the stored instance.
        instance = new APMixSession();
        instance.init(context);
    }

    public static void deleteInstance()
    {
        // Does nothing when no session exists; otherwise it releases the session's players before
        // dropping the reference.
        if (instance != null)
        {
            instance.exit();
            instance = null;
        }
    }


    /**
     * Private, so sessions are made only through createInstance.
     */
    private APMixSession()
    {
    }

    //----------------------MixSession interface implementation --------------------------------------------

    public boolean init(Context context)
    {
        // Each component receives the same Context, and the method returns false regardless.
        apMixPlayer = new APMixPlayer(context);
        apMixAutoEngine = new APMixAutoEngine(context);
        apMixMediaLoader = new APMixMediaLoader(context);
        return false;
    }

    @Override
    public void exit()
    {
        // Only the player is released and dropped. The auto engine and media loader keep their
        // references, and player() returns null afterward.
        apMixPlayer.exit();
        apMixPlayer = null;
    }

    @Override
    public DjMixAbstractRecorder recorder() {
        return null;
    }

    @Override
    public IMixEngine engine() {
        return dummyEngine;
    }
    /**
     * Engine whose setters ignore their arguments and whose queries, including initialize,
     * shutdown and hasNeon, return false or 0.
     */
    private IMixEngine dummyEngine = new IMixEngine() {
        @Override
        public boolean initialize(int audioBufferSizeinFrames, int sampleRate, String settingDirPath,
                                  String cacheDirPath, String shaderDirPath, String temporaryFilesPath,
                                  boolean overwriteExistingFiles, boolean isRecording, Object obj) {
            return false;
        }

        @Override
        public boolean shutdown() {
            return false;
        }

        @Override
        public void changeAudioOutState(boolean audioOut) {

        }

        @Override
        public void startOfflineRendering(String offlineRenderPath) {

        }

        @Override
        public void stopOfflineRendering() {

        }

        @Override
        public void setMasterLimiter(boolean masterLimiterOnOff) {

        }

        @Override
        public void setSnapAndQuantize(boolean snapAndQuantizeOnOff) {

        }

        @Override
        public void setSamplerQuantize(int samplerQuantize) {

        }

        @Override
        public void setSyncMode(int syncmodes) {

        }

        @Override
        public long getTotalMemoryUsedForCaching() {
            return 0;
        }

        @Override
        public boolean hasNeon() {
            return false;
        }

        @Override
        public void setOutputsNumber(int outputsNumber) {

        }
        @Override
        public void setDecoderOption(int selectedOption){}

        @Override
        public void enableABLink(boolean enableABLink) {
        }

        @Override
        public void setABLinkLatency(double input_latency) {

        }

        @Override
        public void useFastMixer(boolean useFastMixer) {

        }
    };

    @Override
    public IMixPlayer player() {
        return apMixPlayer;
    }

    @Override
    public IMixSampler sampler() {
        return dummySampler;
    }
    /**
     * Sampler that stops nothing and turns down every listener registration by returning false.
     */
    private IMixSampler dummySampler = new IMixSampler() {

        @Override
        public void stopAllVoices(int samplerIdx) {
        }

        @Override
        public boolean registerListener(int playerIdx, ListenableParam paramToListen, String callbackName, Object object) {
            return false;
        }

        @Override
        public boolean unRegisterListener(int playerIdx, Object object) {
            return false;
        }
    };

    @Override
    public IMixAnalyser analyser() {
        return dummyAnalyser;
    }
    /**
     * Analyser with no results: transition areas come back as an empty array rather than null,
     * peaks and key as null, and BPM and downbeat as 0.
     */
    private IMixAnalyser dummyAnalyser = new IMixAnalyser() {
        @Override
        public void setAnalysisFlags(int deck, int flag, boolean value) {
        }

        @Override
        public double[] getAnalysedTransitionAreas() {
            return new double[0];
        }

        @Override
        public void analyseTrack(String trackPath, String trackUniqueId) {
        }

        @Override
        public void cancelAnalysis(int deck) {
        }

        @Override
        public byte[] getAnalysedPeakArray(int level) {
            return null;
        }

        @Override
        public float getAnalysedBpm() {
            return 0;
        }

        @Override
        public String getAnalysedKey() {
            return null;
        }

        @Override
        public double getAnalysedDownBeat() {
            return 0;
        }

        @Override
        public void removeAnalysis(String trackIdToRemove) {
        }

        @Override
        public boolean registerListener(ListenableParam paramToListen, String callbackName, Object object) {
            return false;
        }

        @Override
        public boolean registerListener(int playerIdx, ListenableParam paramToListen, String callbackName,Object object) {
            return false;
        }

        @Override
        public boolean unRegisterListener(Object object) {
            return false;
        }

        @Override
        public boolean unRegisterListener(int playerIdx, Object object) {
            return false;
        }
    };

    @Override
    public IMixMixer mixer() {
        return apMixMixer;
    }
    /**
     * Only MASTER_VOL is handled, read and written through the player's master volume. Other
     * parameters are ignored on set and read as 0.
     */
    private IMixMixer apMixMixer = new IMixMixer() {
        @Override
        public void setMixerParameter(Parameters paramId, double value) {
            switch (paramId) {
                case MASTER_VOL:
                    // The double is narrowed to float; the player applies it to both channels of
                    // each loaded deck.
                    apMixPlayer.setMasterVolume((float) value);
                    break;
            }
        }

        @Override
        public double getMixerParameter(Parameters paramId) {
            double value = 0;
            switch (paramId) {
                case MASTER_VOL:
                    value = apMixPlayer.getMasterVolume();
                    break;
            }

            return value;
        }

        @Override
        public boolean registerListener(ListenableParam paramToListen, String callbackName, Object object) {
            return false;
        }

        @Override
        public boolean unRegisterListener(Object object) {
            return false;
        }
    };

    @Override
    public IMixFx fx() {
        return dummyFx;
    }
    /**
     * Effects object that lists no effects, returning null, and ignores selection, parameters and
     * activation.
     */
    private IMixFx dummyFx = new IMixFx() {
        @Override
        public String[] getFxList() {
            return null;
        }

        @Override
        public void selectFx(int fxBlockIdx, int idx) {
        }

        @Override
        public void setFxParam(int fxBlockIdx, double dry, double wet) {
        }

        @Override
        public void activateFx(int fxBlockIdx, boolean state) {
        }

        @Override
        public boolean registerListener(int playerIdx, ListenableParam paramToListen, String callbackName, Object object) {
            return false;
        }

        @Override
        public boolean unRegisterListener(int playerIdx, Object object) {
            return false;
        }
    };

    @Override
    public DjMixRemoteMedia remoteMedia() {
        return getDjMixInstance().remoteMedia();
    }

    @Override
    public DjMixJuce juce() {
        return getDjMixInstance().juce();
    }

    @Override
    public MixMediaLoader mediaLoader() {
        // Built in init, so this is null until init has run.
        return apMixMediaLoader;
    }

    @Override
    public MixAutoEngine autoMixEngine() {
        return apMixAutoEngine;
    }

    @Override
    public DjMixSamplesManager samplesManager(int flags) {
        // flags is passed on unchanged.
        return getDjMixInstance().samplesManager(flags);
    }

    @Override
    public DjMixMidi midi() {
        return null;
    }

    @Override
    public DjMixCollectionCommand collectionCommand() {
        return null;
    }

    @Override
    public DjMixWaveforms waveforms() {
        return null;
    }
}
