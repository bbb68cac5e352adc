package com.evlevan.crossdj;

import android.app.Dialog;
import android.view.View;

/**
 * Click listener on the cancel button of the user feedback dialog
 */
class CancelFeedbackListener implements View.OnClickListener {
	/**
	 * Kept for symmetry with SendFeedbackListener; onClick uses only the dialog.
	 */
	final FeedbackPreferenceListener owner;
	final Dialog feedbackDialog;

	CancelFeedbackListener(FeedbackPreferenceListener owner, Dialog dialog) {
		this.owner = owner;
		this.feedbackDialog = dialog;
	}

	@Override
	public void onClick(View v) {
		// cancel rather than dismiss, so any cancel listener on the dialog runs as well.
		feedbackDialog.cancel();
	}
}
