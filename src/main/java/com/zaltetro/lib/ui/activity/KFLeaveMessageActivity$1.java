package com.zaltetro.lib.ui.activity;

import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

class KFLeaveMessageActivity$1 implements OnCheckedChangeListener {

	final KFLeaveMessageActivity activity;

	KFLeaveMessageActivity$1(KFLeaveMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Maps the checked button to its reply-type code. Any other id leaves the previous value
		// unchanged.
		if (checkedId == activity.smsButton.getId()) {
			activity.replyType = "0";
		} else if (checkedId == activity.telephoneButton.getId()) {
			activity.replyType = "1";
		} else if (checkedId == activity.noneButton.getId()) {
			activity.replyType = "2";
		}
	}
}
