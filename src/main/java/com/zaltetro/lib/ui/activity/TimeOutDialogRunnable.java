/*
 * Shows a new KFTimeOutDialog over the chat activity each time it runs.
 */
package com.zaltetro.lib.ui.activity;

import com.zaltetro.lib.ui.widgets.KFTimeOutDialog;

class TimeOutDialogRunnable implements Runnable {
	final KFChatActivity activity;

	TimeOutDialogRunnable(KFChatActivity activity) {
		this.activity = activity;
	}

	public void run() {
		new KFTimeOutDialog(this.activity).show();
	}
}
