/*
 * Resets the activity's recorder for any broadcast it receives; action and extras are ignored, so
 * filtering depends on how it is registered.
 */
package com.zaltetro.lib.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class RecorderResetReceiver extends BroadcastReceiver {
	final KFChatActivity activity;

	RecorderResetReceiver(KFChatActivity activity) {
		this.activity = activity;
	}

	public void onReceive(Context context, Intent intent) {
		this.activity.recorder.reset();
	}
}
