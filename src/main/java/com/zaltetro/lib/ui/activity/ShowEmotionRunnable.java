/*
 * Shows the chat activity's emotion layout and hides its plus-menu layout when run.
 */
package com.zaltetro.lib.ui.activity;

import android.view.View;

class ShowEmotionRunnable implements Runnable {
	final KFChatActivity activity;

	ShowEmotionRunnable(KFChatActivity activity) {
		this.activity = activity;
	}

	public void run() {
		this.activity.emotionLayout.setVisibility(View.VISIBLE);
		this.activity.plusMenuLayout.setVisibility(View.GONE);
	}
}
