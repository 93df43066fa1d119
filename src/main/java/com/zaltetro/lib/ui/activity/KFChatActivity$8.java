package com.zaltetro.lib.ui.activity;

import android.widget.LinearLayout;

class KFChatActivity$8 implements Runnable {

	/**
	 * Shows the plus menu and hides the emotion panel, so only one of the two is visible.
	 */
	final KFChatActivity activity;

	KFChatActivity$8(KFChatActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.plusMenuLayout.setVisibility(LinearLayout.VISIBLE);
		activity.emotionLayout.setVisibility(LinearLayout.GONE);
	}
}
