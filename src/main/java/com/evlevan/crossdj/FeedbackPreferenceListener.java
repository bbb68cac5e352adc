/*
 * Opens a feedback dialog when the support preference is clicked. The dialog uses the write_mail
 * layout, and its two buttons are wired to CancelFeedbackListener and SendFeedbackListener. Both
 * receive this listener as owner and reach the hosting activity through its fragment field. Each
 * click builds a new dialog.
 */
package com.evlevan.crossdj;

import android.app.Dialog;
import android.preference.Preference;
import android.widget.Button;
import android.widget.EditText;

class FeedbackPreferenceListener implements Preference.OnPreferenceClickListener {
	final SettingsFragment fragment;

	FeedbackPreferenceListener(SettingsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {

		Dialog feedbackDialog = new Dialog(fragment.getActivity(), R.style.CrossDJDialogSpecial);
		feedbackDialog.setContentView(R.layout.write_mail);
		feedbackDialog.setTitle(R.string.contact_support);
		// Touches outside the dialog leave it open, so it closes through its buttons or a cancel
		// such as the back key.
		feedbackDialog.setCanceledOnTouchOutside(false);
		feedbackDialog.show();

		EditText mailText = (EditText) feedbackDialog.findViewById(R.id.mailtext);
		Button cancelFeedback = (Button) feedbackDialog.findViewById(R.id.buttonCancelMail);
		cancelFeedback.setOnClickListener(new CancelFeedbackListener(this, feedbackDialog));

		Button sendFeedback = (Button) feedbackDialog.findViewById(R.id.buttonSendMail);
		sendFeedback.setOnClickListener(new SendFeedbackListener(this, mailText, feedbackDialog));

		// Returning true marks the click as handled.
		return true;
	}
}
