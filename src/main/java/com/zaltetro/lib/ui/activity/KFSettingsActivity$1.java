package com.zaltetro.lib.ui.activity;

import android.content.DialogInterface;

import com.zaltetro.lib.interfaces.KFAPIs;

class KFSettingsActivity$1 implements DialogInterface.OnClickListener {

	final KFSettingsActivity activity;

	KFSettingsActivity$1(KFSettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		// Marks the clear so that leaving the screen reports doclear true, then clears the records
		// of this workgroup.
		activity.clearRequested = true;
		KFAPIs.clearMessageRecords(activity.workgroupName, activity);
	}
}
