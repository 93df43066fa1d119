/*
 * A dialog button handler that requests audio recording and external storage write permissions
 * with request code 5, whichever button was pressed; the result arrives in the activity's
 * permission callback.
 */
package com.zaltetro.lib.ui.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

class RecordPermissionListener implements DialogInterface.OnClickListener {
	final KFChatActivity activity;

	RecordPermissionListener(KFChatActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		ActivityCompat.requestPermissions(this.activity, new String[] {
				Manifest.permission.RECORD_AUDIO,
				Manifest.permission.WRITE_EXTERNAL_STORAGE }, 5);
	}
}
