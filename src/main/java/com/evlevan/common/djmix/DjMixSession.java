/*
 * Builds and owns the one audio session. It loads the native libraries, reads the device output
 * rate and buffer size, and prepares the working folders. It then starts the native engine, and
 * only if that start succeeds does it create the player, sampler, mixer, effects, recorder, MIDI
 * and sample components. createInstance must run before any accessor is used, and the static
 * instance, bufferSize and sampleRate are shared across the app. exit closes the components in a
 * fixed order, ending with djMixEngine shutdown and djMixJuce exit.
 */
package com.evlevan.common.djmix;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.evlevan.common.devices.AudioDeviceManager;
import com.evlevan.common.devices.LegacyMidiDeviceManager;
import com.evlevan.common.devices.MidiDeviceManager;
import com.evlevan.common.djmix.api.DjMixAnalyser;
import com.evlevan.common.djmix.api.DjMixCollectionCommand;
import com.evlevan.common.djmix.api.DjMixEngine;
import com.evlevan.common.djmix.api.DjMixFx;
import com.evlevan.common.djmix.api.DjMixJuce;
import com.evlevan.common.djmix.api.DjMixMidi;
import com.evlevan.common.djmix.api.DjMixMixer;
import com.evlevan.common.djmix.api.DjMixPlayer;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.djmix.api.DjMixSampler;
import com.evlevan.common.djmix.api.DjMixWaveforms;
import com.evlevan.common.utils.FileUtils;
import com.evlevan.mvlib.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class DjMixSession extends MixSession {

	/**
	 * Set by createInstance and cleared by deleteInstance; static helpers such as
	 * getApplicationName read it and fall back when it is null.
	 */
	public static DjMixSession instance;

	/**
	 * Frames per buffer and sample rate shared with the engine and recorder; each full init resets
	 * them to these defaults and then overwrites them with the device values when available.
	 */
	public static int bufferSize = 1024;
	public static int sampleRate = 44100;


	/**
	 * Callbacks supplied by the app; init passes this object on to the engine's initialize call.
	 */
	public interface DjMixInitializer {

		void initMixSessionClass();

		String getMode();

		String getUniqueAppId();

		void initMixSessionInstance();

		void exitMixSessionInstance();

		void doInitialisation();

		String[][] getRemoteMediaConfiguration();
	}


	private DjMixJuce djMixJuce;

	private DjMixEngine djMixEngine;

	private DjMixPlayer djMixPlayer;

	private DjMixSampler djMixSampler;

	private DjMixAnalyser djMixAnalyser;

	private DjMixMixer djMixMixer;

	private DjMixFx djMixFx;

	private DjMixRemoteMedia djMixRemoteMedia;

	private DjMixAbstractRecorder djMixRecorder;

	private DjMixMediaLoader djMixMediaLoader;

	private DjMixAutoEngine djMixAutoMixEngine;

	/**
	 * At most one of the two MIDI managers is created: the platform one on API 23 and later, the
	 * legacy one below that.
	 */
	private MidiDeviceManager midiDeviceManager = null;

	private LegacyMidiDeviceManager legacyMidiDeviceManager = null;

	private AudioDeviceManager audioDeviceManager;

	private DjMixCollectionCommand djMixCollectionCommand;

	/**
	 * One manager per entry of the inherited sampleDirs list, in the same order; stays null when
	 * that list is null or empty.
	 */
	private DjMixSamplesManager[] djMixSamplesManager = null;

	private DjMixWaveforms djMixWaveforms;

	private DjMixMidi djMixMidi;

	/**
	 * Returns an empty string when no session exists.
	 */
	public static String getApplicationName() {
		return instance != null ? instance.djMixJuce.getApplicationName() : "";
	}

	/**
	 * Three outcomes: null when no app data folder exists (a toast is shown), an empty string when
	 * the Analysis folder can't be created, otherwise its absolute path. init treats only null as
	 * failure.
	 */
	public static String getAnalysisDir(Context context) {
		File extFileDir = FileUtils.getApplicationDataDir(context);
		if (extFileDir == null) {
			Toast.makeText(context, R.string.the_external_memory_storage_is_not_mounted, Toast.LENGTH_LONG).show();
			return null;
		}

		File analysisDir = new File(extFileDir, "Analysis");
		// Create if needed
		if (!analysisDir.exists()) {
			if (!analysisDir.mkdirs()) {
				Log.e("CrossDJ Analysis Dir", "Directory not created");
				return "";
			}

		}
		return analysisDir.getAbsolutePath();
	}

	/**
	 * Called on every full init, so cached files from earlier runs are removed at each start.
	 * Returns null or an empty string under the same conditions as getAnalysisDir, but shows no
	 * toast.
	 */
	private static String getMmapAudioCacheDir(Context context) {
		File extFileDir = FileUtils.getApplicationDataDir(context);
		if (extFileDir == null) return null;

		File cacheDir = new File(extFileDir, "MmapAudioCache");
		// Create if needed, otherwise empty the existing cache
		if (!cacheDir.exists()) {
			if (!cacheDir.mkdirs()) {
				Log.e("CrossDJ Analysis Dir", "Directory not created");
				return "";
			}

		} else if (cacheDir.isDirectory()) {
			String[] children = cacheDir.list();
			for (int i = 0; i < children.length; i++) {
				// File.delete doesn't recurse, so a non-empty child folder stays in place and its
				// failed delete is ignored.
				new File(cacheDir, children[i]).delete();
			}
		}
		return cacheDir.getAbsolutePath();
	}

	protected static String getAudioExportDir(Context context) {
		return FileUtils.getMusicSubDir(context, "MixioExport");
	}

	private static String getRecordDir(Context context) {
		return FileUtils.getMusicSubDir(context, recordDir);
	}

	private static String getSamplesDir(Context context, String smpDirName) {
		return FileUtils.getDirExternal(context, smpDirName);
	}

	private static String getShadersDir(Context context) {
		return FileUtils.getDirExternal(context, "Shaders");
	}

	private static String getMappingsDir(Context context) {
		return FileUtils.getDirExternal(context, "Mappings");
	}

	/**
	 * Reuses an existing copy in the external upload folder; otherwise it copies the bundled asset
	 * there. The path is returned even when the copy throws.
	 */
	public static String getDefaultArtworkUploadFile(Context context) {
		AssetManager assets = context.getAssets();
		String dirUpload = FileUtils.getDirExternal(context, "upload");
		if (dirUpload == null) return null;

		File artworkFile = new File(dirUpload, "defaultArtwork.png");
		if (artworkFile.exists()) return artworkFile.getPath();

		InputStream inputStream;
		try {
			inputStream = assets.open("upload/defaultArtwork.png");
			FileOutputStream outputStream = new FileOutputStream(artworkFile);
			FileUtils.copyFile(inputStream, outputStream);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return artworkFile.getPath();
	}

	private DjMixSession() {
	}

	/**
	 * juce_native always loads first; the time-stretch flag then picks which one of the two cross
	 * libraries is loaded.
	 */
	private static void loadNativeLibraries() {
		System.loadLibrary("juce_native");
		if (enableTimeStretch) {
			System.loadLibrary("cross_native_ts");
		} else {
			System.loadLibrary("cross_native");
		}
	}

	/**
	 * When enableNativeLibs is false, no libraries are loaded and init runs in juce-only mode,
	 * leaving every component but djMixJuce null.
	 */
	public static void createInstance(Context context, DjMixInitializer initializer, boolean enableNativeLibs) {
		if (enableNativeLibs) {
			loadNativeLibraries();
		}
		instance = new DjMixSession();
		instance.init(context, initializer, !enableNativeLibs);
	}

	public static void deleteInstance() {
		if (instance != null) {
			instance.exit();
			instance = null;
		}
	}

	/**
	 * getProperty needs API 17; the runtime SDK check below keeps older devices on the defaults.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public boolean init(Context context, DjMixInitializer initializer, boolean juceOnly) {
		djMixJuce = new DjMixJuce(context);
		// Returns before djMixJuce.init(), so in this mode the engine stays null and exit does
		// nothing.
		if (juceOnly) {
			return true;
		}

		djMixJuce.init();
		djMixEngine = new DjMixEngine();

		boolean result = false;
		// 1024 and 44100 fallback, used below API 17 or when the retrieved values are missing or invalid
		bufferSize = 1024;
		sampleRate = 44100;
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

			// Both properties are decimal strings, e.g. "48000" and "192"; a null or unparsable
			// value leaves the matching default in place.
			String sr = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
			String bs = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
			if (sr != null) {
				try {
					sampleRate = Integer.parseInt(sr);
				} catch (NumberFormatException e) {
					//intentionally left blank, it will keep the default value of 44100
				}
			}
			if (bs != null) {
				try {
					bufferSize = Integer.parseInt(bs);
				} catch (NumberFormatException e) {
					//intentionally left blank, it will keep the default value of 1024
				}
			}
		}

		// Only a null result stops init; an empty path from a failed mkdirs is passed on to the
		// engine.
		String analysisDir = getAnalysisDir(context);
		if (analysisDir == null) {
			return false;
		}
		// Evaluate once only: the call stores the new version code, so a second call in the same
		// run returns false. The flag is reused below for the sample updates.
		boolean newVersion = newVersionCode(context);
		String mappingsDir = getMappingsDir(context);
		String shadersDir = getShadersDir(context);
		// Bundled mapping and shader files are copied out only after an update or first install,
		// and only for the features that are enabled.
		if (newVersion) {
			if (handleMidi) {
				FileUtils.updateFilesFromApk(context, "mappings", new File(mappingsDir));
			}
			if (handleWaveforms) {
				FileUtils.updateFilesFromApk(context, "shaders", new File(shadersDir));
			}

		}
		djMixEngine.useFastMixer(!disableFastMixer);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		int openSLMode = getOpenSLMode(pref);
		// The cache folder is computed, and emptied, as part of this call. A false result skips
		// every component below, so their accessors return null.
		result = djMixEngine.initialize(bufferSize, sampleRate, analysisDir,
				mappingsDir, shadersDir, getMmapAudioCacheDir(context),
				useOggEncoder(pref), (openSLMode != 0), initializer);
		if (result) {
			djMixPlayer = new DjMixPlayer();
			djMixSampler = new DjMixSampler();
			djMixAnalyser = new DjMixAnalyser();
			djMixMixer = new DjMixMixer();
			djMixFx = new DjMixFx();
			djMixRemoteMedia = new DjMixRemoteMedia();
			// MIDI and waveform objects exist only when their inherited flags are on; otherwise
			// midi() and waveforms() return null.
			if (handleMidi) djMixMidi = new DjMixMidi();
			djMixCollectionCommand = new DjMixCollectionCommand();
			djMixRemoteMedia.init(context);

			if (handleWaveforms) djMixWaveforms = new DjMixWaveforms();

			djMixMediaLoader = new DjMixMediaLoader(context);

			djMixAutoMixEngine = new DjMixAutoEngine(context);

			// recording is disabled when the recorder can't be created
			try {
				// createNewRecorder reads the static sampleRate, so it must run after the device
				// detection above.
				createNewRecorder(context);
			} catch (Exception e) {
				djMixRecorder = null;
			}

			if (handleMidi) {
				if (currentapiVersion >= Build.VERSION_CODES.M) {
					this.midiDeviceManager = new MidiDeviceManager(context);
				} else {
					this.legacyMidiDeviceManager = new LegacyMidiDeviceManager(context);
				}
			}
			if (sampleDirs != null) {
				int smpManagerNumber = sampleDirs.length;
				if (smpManagerNumber > 0) {
					djMixSamplesManager = new DjMixSamplesManager[smpManagerNumber];
					for (int smIndex = 0; smIndex < smpManagerNumber; smIndex++) {
						// The manager id is lower-cased with Locale.ENGLISH so it doesn't change
						// with the device language; Turkish rules, for instance, would map 'I' to
						// a dotless i.
						djMixSamplesManager[smIndex] = new DjMixSamplesManager(getSamplesDir(context, sampleDirs[smIndex]), sampleDirs[smIndex].toLowerCase(Locale.ENGLISH));
						if (newVersion) {
							djMixSamplesManager[smIndex].updateSamplesFromApk(context);
						}
					}
				}
			}

			if (manageAudioRouting && currentapiVersion >= Build.VERSION_CODES.M) {
				audioDeviceManager = new AudioDeviceManager(context, sampleRate, bufferSize);
			}
			// Seeds the latency default only when the key is absent, as the buffer duration in
			// whole milliseconds: for example, 1024 frames at 44100 Hz gives 1024000 / 44100 = 23.
			if (pref.getInt("abl_latency_compensation_seekbar", -1) < 0) {
				SharedPreferences.Editor editor = pref.edit();
				int latencySeekbarVal = (bufferSize * 1000) / sampleRate;
				editor.putInt("abl_latency_compensation_seekbar", latencySeekbarVal);
				editor.commit();
			}
		}

		return result;
	}

	@Override
	public void exit() {
		if (djMixEngine != null) {
			if (audioDeviceManager != null)
				audioDeviceManager.exit();
			if (midiDeviceManager != null)
				midiDeviceManager.exit();
			if (legacyMidiDeviceManager != null)
				legacyMidiDeviceManager.exit();
			if (djMixAutoMixEngine != null)
				djMixAutoMixEngine.exit();
			if (djMixPlayer != null)
				djMixPlayer.exit();
			if (djMixMediaLoader != null)
				djMixMediaLoader.exit(this);
			djMixEngine.shutdown();
			djMixJuce.exit();
		}
	}

	// default OpenSL mode is 1 for specific Samsung and Sony models, 0 otherwise
	private int getOpenSLMode(SharedPreferences pref) {
		// -1 marks an unset value; the device-based default is computed once and committed, so
		// later launches read the stored value instead.
		int modeStored = pref.getInt("open_sl_mode", -1);
		if (modeStored == -1) {
			if ((!((Build.DEVICE.contains("klte") || Build.DEVICE.contains("millet")) && (Build.MANUFACTURER.contains("samsung"))))
					&& !((Build.DEVICE.contains("D6503") && (Build.MANUFACTURER.contains("Sony"))))) {
				modeStored = 0;
			} else {
				modeStored = 1;
			}
			pref.edit().putInt("open_sl_mode", modeStored).commit();
		}
		return modeStored;
	}

	/**
	 * True when the installed version code is higher than the stored one, including a first run,
	 * where the stored value is absent and reads as 0. If the package lookup throws,
	 * currentVersion stays 0 and nothing is stored.
	 */
	private boolean newVersionCode(Context context) {
		boolean newVersionCodeDetected = false;
		int currentVersion = 0;
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			currentVersion = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		int oldVersion = pref.getInt("appVersionCode", 0);
		if (currentVersion > oldVersion) {
			newVersionCodeDetected = true;
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("appVersionCode", currentVersion);
			editor.commit();
		}
		return newVersionCodeDetected;
	}

	private boolean useOggEncoder(SharedPreferences pref) {
		// rec_type defaults to 0, which selects the non-OGG recorder on API 18 and later.
		int recorderType = pref.getInt("rec_type", 0);
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || recorderType == 1; // OGG below API 18 or when recorder type 1 is chosen
	}

	/**
	 * Replaces djMixRecorder with a 2-channel recorder at the current static sampleRate, writing
	 * into the record folder. The encoder follows useOggEncoder, so calling this again after
	 * rec_type changes switches the format.
	 */
	public void createNewRecorder(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		boolean useOggEncoder = useOggEncoder(pref);
		if (useOggEncoder) {
			djMixRecorder = new DjMixOggRecorder(context, getRecordDir(context), sampleRate, 2);
		} else {
			djMixRecorder = new DjMixDroidRecorder(context, getRecordDir(context), sampleRate, 2);
		}
	}


	@Override
	public DjMixAbstractRecorder recorder() {
		return djMixRecorder;
	}

	/**
	 * Fixed order: sample rate, buffer size, then 1 when the engine reports NEON support and 0
	 * otherwise. Needs a full session, since engine() is null in juce-only mode.
	 */
	public int[] getInfoForEmail() {
		return new int[]{sampleRate, bufferSize, engine().hasNeon() ? 1 : 0};
	}

	/**
	 * Updates the shared static before the engine; djMixEngine must already exist.
	 */
	public void setBufferSize(int _bufferSize) {
		bufferSize = _bufferSize;
		djMixEngine.setBufferSize(_bufferSize);
	}

	/**
	 * The recorder is updated as well, so later recordings use the new rate. This needs a
	 * recorder, which stays null when its creation failed in init.
	 */
	public void setSampleRate(int _sampleRate) {
		sampleRate = _sampleRate;
		djMixRecorder.setSampleRate(_sampleRate);
		djMixEngine.setSampleRate(_sampleRate);
	}

	@Override
	public IMixEngine engine() {
		return djMixEngine;
	}

	@Override
	public DjMixJuce juce() {
		return djMixJuce;
	}

	@Override
	public IMixPlayer player() {
		return djMixPlayer;
	}

	@Override
	public IMixSampler sampler() {
		return djMixSampler;
	}

	@Override
	public IMixAnalyser analyser() {
		return djMixAnalyser;
	}

	@Override
	public IMixMixer mixer() {
		return djMixMixer;
	}

	@Override
	public IMixFx fx() {
		return djMixFx;
	}

	@Override
	public DjMixRemoteMedia remoteMedia() {
		return djMixRemoteMedia;
	}

	@Override
	public MixMediaLoader mediaLoader() {
		return djMixMediaLoader;
	}

	@Override
	public DjMixAutoEngine autoMixEngine() {
		return djMixAutoMixEngine;
	}

	@Override
	public DjMixSamplesManager samplesManager(int smpManagerIndex) {
		// Returns null for an index outside the array. It expects the managers to have been built,
		// since the array stays null when sampleDirs is null or empty.
		return (smpManagerIndex >= 0 && smpManagerIndex < djMixSamplesManager.length) ? djMixSamplesManager[smpManagerIndex] : null;
	}

	public LegacyMidiDeviceManager legacyMidiManager() {
		return legacyMidiDeviceManager;
	}

	@Override
	public DjMixMidi midi() {
		return djMixMidi;
	}

	@Override
	public DjMixCollectionCommand collectionCommand() {
		return djMixCollectionCommand;
	}

	@Override
	public DjMixWaveforms waveforms() {
		return djMixWaveforms;
	}
}
