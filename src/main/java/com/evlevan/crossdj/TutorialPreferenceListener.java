/*
 * Finishes the settings activity with a result that asks the caller to show the tutorial. Like
 * SettingsFragment.onBackPressed, the result also carries whether a player color theme changed.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;

class TutorialPreferenceListener implements Preference.OnPreferenceClickListener {
	final SettingsFragment fragment;

	TutorialPreferenceListener(SettingsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		Intent data = new Intent();
		data.putExtra("themesHaveChanged", fragment.mNeedRestartActivity);
		data.putExtra("displayTutorial", true);
		fragment.getActivity().setResult(Activity.RESULT_OK, data);
		fragment.getActivity().finish();
		return true;
	}
}
