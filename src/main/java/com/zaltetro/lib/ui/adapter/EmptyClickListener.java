/*
 * No-op click handler for avatars; registering it makes the avatar absorb taps that the row's own
 * listener would otherwise receive.
 */
package com.zaltetro.lib.ui.adapter;

import android.view.View;
import android.view.View.OnClickListener;

class EmptyClickListener implements OnClickListener {
	final MessageAdapter adapter;
	EmptyClickListener(MessageAdapter adapter) {
		this.adapter = adapter;
	}

	public void onClick(View v) {
	}
}
