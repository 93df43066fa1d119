/*
 * Shows the chat activity's plus menu and hides its emotion panel; it touches views, so it must
 * run on the UI thread.
 */
package com.zaltetro.lib.ui.activity;

import android.widget.LinearLayout;

class ShowPlusMenuRunnable implements Runnable {

	final KFChatActivity activity;

	ShowPlusMenuRunnable(KFChatActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.plusMenuLayout.setVisibility(LinearLayout.VISIBLE);
		activity.emotionLayout.setVisibility(LinearLayout.GONE);
	}
}
