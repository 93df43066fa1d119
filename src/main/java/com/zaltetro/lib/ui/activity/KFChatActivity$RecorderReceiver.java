package com.zaltetro.lib.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class KFChatActivity$RecorderReceiver extends BroadcastReceiver {

	final KFChatActivity activity;

	KFChatActivity$RecorderReceiver(KFChatActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// is_recording wins: an intent carrying both extras only updates the state and its error
		// code is dropped. Intents with neither extra change nothing.
		if (intent.hasExtra("is_recording")) {
			boolean isRecording = intent.getBooleanExtra("is_recording", false);
			// 1 = recording, 0 = not recording
			activity.recorder.setState(isRecording ? 1 : 0);
		} else if (intent.hasExtra("error_code")) {
			int errorCode = intent.getIntExtra("error_code", 0);
			activity.recorder.setError(errorCode);
		}
	}

}
