/*
 * Sends the text typed in the feedback dialog through CrossUtils.sendEmail, using the activity of
 * the owner's fragment, and then dismisses the dialog.
 */
package com.evlevan.crossdj;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.evlevan.crossdj.utils.CrossUtils;

/**
 * Click listener on the send button of the user feedback dialog
 */
class SendFeedbackListener implements View.OnClickListener {
	final FeedbackPreferenceListener owner;
	final EditText mailText;
	final Dialog feedbackDialog;

	SendFeedbackListener(FeedbackPreferenceListener owner, EditText text, Dialog dialog) {
		this.owner = owner;
		this.mailText = text;
		this.feedbackDialog = dialog;
	}

	@Override
	public void onClick(View v) {
		// The field is read at click time, so whatever it holds when Send is pressed is passed on,
		// including an empty string.
		CrossUtils.sendEmail(owner.fragment.getActivity(), mailText.getText().toString());
		feedbackDialog.dismiss();
	}
}
