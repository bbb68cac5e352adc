/*
 * Builds the settings screen from the preferences XML and removes entries that don't apply to the
 * build, API level or purchased packs. It keeps summaries and visibility in step with preference
 * changes, headset plug broadcasts, audio output counts from AudioDeviceManager and billing
 * callbacks. onCreate registers every one of these sources and onDestroy unregisters them. Results
 * reach the hosting activity as extras on the result intent, such as whether a player color theme
 * changed, and the activity is then finished.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.evlevan.common.devices.AudioDeviceManager;
import com.evlevan.crossdj.app.AboutActivity;
import com.evlevan.crossdj.utils.ThemeUtils;
import com.evlevan.crossdj.widgets.ChoiceBarPreference;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
        , AudioDeviceManager.Listener, InAppBillingManager.InAppBillingListener {
	/**
	 * Set once either player color theme changes; reported as the themesHaveChanged extra by
	 * onBackPressed, putThemeChange and TutorialPreferenceListener.
	 */
	boolean mNeedRestartActivity = false;

	/**
	 * Last headset plug state from the broadcast extra; -1 means no broadcast seen yet, and only 1
	 * counts as plugged in.
	 */
	private int headsetState = -1;
	private HeadsetIntentReceiver headsetIntentReceiver = new HeadsetIntentReceiver();
	/**
	 * Holds the invert_split preference while it is removed from the audio_config category so it
	 * can be added back; null whenever it is on screen or was never removed.
	 */
	private Preference inverSplitPref = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		// allow us to receive connect of the headset
		IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		// Headset plug is a sticky broadcast, so the receiver can get the current state right
		// after registration, which fills headsetState.
		getActivity().registerReceiver(headsetIntentReceiver, filter);

		if (CrossDJApplication.iabManager != null)
			CrossDJApplication.iabManager.registerInAppBillingListener(this);
		// If free version, don't display the waveform settings prefs
		if (!InAppBillingManager.FULL_APP) {
			removeWaveformPref();
		}
		// From API level M the MIDI control entry is removed; below JELLY_BEAN_MR2 the record type
		// entry is removed.
		int currentapiVersion = Build.VERSION.SDK_INT;
		if (currentapiVersion >= Build.VERSION_CODES.M) {
			removeMidiControlPref();
		}
		if (currentapiVersion < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			removeRecordTypePref();
		}

		manageColorThemePref();
		manageCoverPref();
		manageAboutPref();
		findPreference("contact_support").setOnPreferenceClickListener(new FeedbackPreferenceListener(this));
		findPreference("tutorial").setOnPreferenceClickListener(new TutorialPreferenceListener(this));


		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		sharedPrefs.registerOnSharedPreferenceChangeListener(this);
		// Running the change handler once by hand applies the invert_split visibility rule to the
		// stored mix mode before any real change arrives.
		onSharedPreferenceChanged(sharedPrefs, "audio_mix_mode");

		AudioDeviceManager.registerListener(this);

	}

	@Override
	public void onDestroy() {
		// Each registration made in onCreate is undone here; a receiver left registered would
		// outlive the activity.
		AudioDeviceManager.unRegisterListener(this);

		getActivity().unregisterReceiver(headsetIntentReceiver);
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);

		if (CrossDJApplication.iabManager != null)
			CrossDJApplication.iabManager.unRegisterInAppBillingListener(this);

		super.onDestroy();
	}

	/**
	 * Remove waveforms settings (for free app)
	 */
	private void removeWaveformPref() {
		// The whole waveform category goes, not single entries.
		PreferenceCategory category = (PreferenceCategory) findPreference("waveform");
		getPreferenceScreen().removePreference(category);

	}

	private void removeMidiControlPref() {
		Preference pref = getPreferenceScreen().findPreference("midi_control");
		PreferenceCategory category = (PreferenceCategory) findPreference("general_options");
		// Removal goes through the parent category, because a group's removePreference acts on its
		// direct children.
		category.removePreference(pref);
	}

	private void removeRecordTypePref() {
		Preference pref = getPreferenceScreen().findPreference("rec_type");
		PreferenceCategory category = (PreferenceCategory) findPreference("record_options");
		category.removePreference(pref);
	}

	private void manageColorThemePref() {
		// Add entries and entryValues using the Global ThemeUtils list
		ListPreference listPreferenceA = (ListPreference) findPreference("player_a_color");
		ListPreference listPreferenceB = (ListPreference) findPreference("player_b_color");
		// Entry values are list positions as strings: with three themes the values are "0", "1",
		// "2". The labels come from each theme's description resource, so the stored value is the
		// theme's index in ThemeUtils.sColorThemes.
		int length = ThemeUtils.sColorThemes.size();
		String[] entries = new String[length];
		String[] entryValues = new String[length];
		for (int i = 0; i < length; i++) {
			entries[i] = getResources().getString(ThemeUtils.sColorThemes.get(i).themeDescId);
			entryValues[i] = String.valueOf(i);
		}
		listPreferenceA.setEntries(entries);
		listPreferenceA.setEntryValues(entryValues);
		listPreferenceB.setEntries(entries);
		listPreferenceB.setEntryValues(entryValues);
		// getEntry maps the stored value back to its label, so it has to run after setEntries and
		// setEntryValues; the label fills the color_theme_s format.
		listPreferenceA.setSummary(getString(R.string.color_theme_s, listPreferenceA.getEntry()));
		listPreferenceB.setSummary(getString(R.string.color_theme_s, listPreferenceB.getEntry()));
	}

	private void manageCoverPref() {
		ListPreference listCover = (ListPreference) findPreference("jog_covers_mode");
		// The summary shows the label of the stored value and is refreshed from
		// onSharedPreferenceChanged.
		listCover.setSummary(listCover.getEntry());

	}

	private void manageAboutPref() {
		Preference pref = getPreferenceScreen().findPreference("about");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(getActivity(), AboutActivity.class);
				startActivity(i);
				return true;
			}
		});
	}

	/**
	 * Deals with the fact that the user clicks on the back button
	 */
	public void onBackPressed() {
		// The caller gets RESULT_OK even when no theme changed; the extra tells the two cases
		// apart.
		Intent data = new Intent();
		data.putExtra("themesHaveChanged", mNeedRestartActivity);
		getActivity().setResult(Activity.RESULT_OK, data);
		getActivity().finish();
	}

	/**
	 * Stores in the given intent whether the themes have changed.
	 *
	 * @param data the intent that receives the theme change information
	 */
	public void putThemeChange(Intent data) {
		// Same extra as onBackPressed, for callers that build their own result intent.
		data.putExtra("themesHaveChanged", mNeedRestartActivity);
	}

	/**
	 * The summary depends first on the purchase: without the advanced_audio pack it shows the
	 * in-app text. With the pack, disabled shows the no-cable text, and enabled picks the
	 * 4-channel text when currentChannelsNum is at least 4, else the cable text. The enabled state
	 * follows enable in every case. If the key resolves to another type or to null, nothing is
	 * changed.
	 */
	private void enableAudioModeSetting(final boolean enable) {
		Preference pref = findPreference("audio_mix_mode");
		if (pref instanceof ChoiceBarPreference) {
			ChoiceBarPreference audioModePref = (ChoiceBarPreference) pref;
			if (!InAppBillingManager.isPackPurchased("advanced_audio")) {
				audioModePref.setSummary(R.string.advanced_audio_in_app_summary);
			} else if (!enable) {
				audioModePref.setSummary(R.string.advanced_audio_no_cable_summary);
			} else {
				audioModePref.setSummary(AudioDeviceManager.currentChannelsNum >= 4 ? R.string.advanced_audio_4channels_summary : R.string.advanced_audio_cable_summary);
			}
			audioModePref.setEnabled(enable);
		}
	}

	@Override
	public void numAudioOutputsHasChanged(int numAudioOutputs) {
		// Enabled when a headset is plugged (state 1) or there are at least four outputs; for
		// example, no headset and 2 outputs disables it.
		enableAudioModeSetting(headsetState == 1 || numAudioOutputs >= 4);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// These two keys bring up the info_restart_app prompt. Yes returns needToQuit to the
		// caller and finishes, while No leaves the settings open with the new value already saved.
		if (key.equals("rec_type") || key.equals("open_sl_mode")) {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Yes button clicked
							Intent data = new Intent();
							data.putExtra("needToQuit", true);
							getActivity().setResult(Activity.RESULT_OK, data);
							getActivity().finish();
							break;
						case DialogInterface.BUTTON_NEGATIVE: // No button clicked
							break;
					}
				}
			};
			new AlertDialog.Builder(getActivity())
					.setMessage(R.string.info_restart_app)
					.setPositiveButton(R.string.yes, dialogClickListener)
					.setNegativeButton(R.string.no, dialogClickListener).show();
		} else if (key.equals("audio_mix_mode")) {
			// Without the pack, invert_split is removed whatever the mode and kept in
			// inverSplitPref.
			if (!InAppBillingManager.isPackPurchased("advanced_audio")) {
				PreferenceCategory category = (PreferenceCategory) findPreference("audio_config");
				Preference pref = getPreferenceScreen().findPreference("invert_split");
				if (pref != null) {
					inverSplitPref = pref;
					category.removePreference(inverSplitPref);
				}
			} else {
				PreferenceCategory category = (PreferenceCategory) findPreference("audio_config");
				// check which audio mix mode is selected
				int audioMixMode = sharedPreferences.getInt(key, 0);

				// mode 1 with less than 4 channels shows the invert split setting, otherwise it is removed
				if (audioMixMode == 1 && AudioDeviceManager.currentChannelsNum < 4) {
					// Re-adding only happens if an earlier pass removed it; the field is cleared
					// so the preference is not added twice.
					if (inverSplitPref != null) {
						category.addPreference(inverSplitPref);
						inverSplitPref = null;
					}
				} else {
					// findPreference returns null once the entry is removed, so repeated changes
					// neither remove it twice nor overwrite the saved reference with null.
					Preference pref = getPreferenceScreen().findPreference("invert_split");
					if (pref != null) {
						inverSplitPref = pref;
						category.removePreference(inverSplitPref);
					}
				}

			}
		} else if (key.equals("player_a_color") || key.equals("player_b_color")) {
			// Player themes are rebuilt from the new stored values before the summary is refreshed
			// and the restart flag is raised.
			ThemeUtils.initPlayerThemes(getActivity());
			ListPreference listPreference = (ListPreference) findPreference(key);
			listPreference.setSummary(getString(R.string.color_theme_s, listPreference.getEntry()));
			mNeedRestartActivity = true;
		} else if (key.equals("jog_covers_mode")) {
			manageCoverPref();
		}
	}

	@Override
	public void onSuccessTransaction(String sku) {
		// After advanced_audio is bought, the audio_config category is emptied and only
		// audio_mix_mode is put back, so invert_split and any other entries there leave the
		// category. The preference reference is taken before removeAll so it can be re-added. The
		// summary follows the current enabled state, with the same texts as
		// enableAudioModeSetting.
		if ("advanced_audio".equals(sku)) {
			PreferenceCategory category = (PreferenceCategory) findPreference("audio_config");
			Preference pref = findPreference("audio_mix_mode");
			category.removeAll();
			if (pref.isEnabled()) {
				pref.setSummary(AudioDeviceManager.currentChannelsNum >= 4 ? R.string.advanced_audio_4channels_summary : R.string.advanced_audio_cable_summary);
			} else {
				pref.setSummary(R.string.advanced_audio_no_cable_summary);
			}
			category.addPreference(pref);
		}
	}

	private class HeadsetIntentReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				// A missing extra yields -1, which counts as unplugged.
				headsetState = intent.getIntExtra("state", -1);

				// Same rule as numAudioOutputsHasChanged, with the live channel count from
				// AudioDeviceManager.
				enableAudioModeSetting(headsetState == 1 || AudioDeviceManager.currentChannelsNum >= 4);

			}
		}
	}
}
