/*
 * Dialog click handler that asks the system for camera and storage write permissions on behalf of
 * the chat activity.
 */
package com.zaltetro.lib.ui.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

class CameraPermissionListener implements DialogInterface.OnClickListener {

	final KFChatActivity activity;

	CameraPermissionListener(KFChatActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The button index is ignored; the grant result returns to the activity tagged with
		// request code 6.
		ActivityCompat.requestPermissions(activity,
				new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
				6);
	}
}
