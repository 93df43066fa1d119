package com.zaltetro.lib.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class KFChatActivity$11 extends BroadcastReceiver {
	final KFChatActivity activity;

	KFChatActivity$11(KFChatActivity paramKF) {
		this.activity = paramKF;
	}

	/**
	 * Every broadcast delivered here resets the recorder; the intent itself is not inspected.
	 */
	public void onReceive(Context paramContext, Intent paramIntent) {
		this.activity.recorder.reset();
	}
}
