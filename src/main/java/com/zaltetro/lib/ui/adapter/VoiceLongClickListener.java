/*
 * Long-press handler that does nothing and returns false, so the long press is reported as not
 * consumed.
 */
package com.zaltetro.lib.ui.adapter;

import android.view.View;
import android.view.View.OnLongClickListener;

class VoiceLongClickListener implements OnLongClickListener {
	final MessageAdapter adapter;
	VoiceLongClickListener(MessageAdapter adapter) {
		this.adapter = adapter;
	}

	public boolean onLongClick(View v) {
		return false;
	}
}
