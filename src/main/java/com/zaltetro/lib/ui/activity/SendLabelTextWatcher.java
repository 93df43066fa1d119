/*
 * Switches the input bar's plus button to a labelled send button while the input has text, and
 * back to the plus icon with no label when it is empty.
 */
package com.zaltetro.lib.ui.activity;

import android.text.Editable;
import android.text.TextWatcher;

import com.zaltetro.lib.utils.KFResUtil;

class SendLabelTextWatcher implements TextWatcher {
	final KFChatActivity activity;

	SendLabelTextWatcher(KFChatActivity activity) {
		this.activity = activity;
	}

	public void afterTextChanged(Editable editable) {
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Runs on every edit and looks only at length, so typing one character and deleting it
		// flips the button to send and back, and whitespace alone also shows send.
		if (s.length() > 0) {
			this.activity.plusButton
					.setBackgroundResource(KFResUtil.getResofR(this.activity)
							.getDrawable("zaltetro_inputbar_sendbtn"));
			this.activity.plusButton.setText(this.activity.getString(KFResUtil.getResofR(
					this.activity).getString("zaltetro_inputbar_send")));
		} else {
			this.activity.plusButton
					.setBackgroundResource(KFResUtil.getResofR(this.activity)
							.getDrawable("zaltetro_inputbar_plus"));
			this.activity.plusButton.setText(null);
		}
	}
}
