package com.zaltetro.lib.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.view.View;
import android.view.View.OnClickListener;

import com.zaltetro.lib.utils.KFResUtil;

/* What both FAQ screens share: the title bar's back button and one receiver kept until onDestroy */
abstract class KFFAQBaseActivity extends Activity implements OnClickListener {

	private BroadcastReceiver receiver;

	/* Shows the layout and hooks the title bar's back button */
	void setUp(String layout) {
		setContentView(KFResUtil.getResofR(this).getLayout(layout));
		findViewById(KFResUtil.getResofR(this).getId("zaltetro_titlebar_back_btn")).setOnClickListener(this);
	}

	/* Registers the receiver for broadcasts sent from within this app only */
	void registerAppReceiver(BroadcastReceiver receiver, String action) {
		this.receiver = receiver;
		IntentFilter filter = new IntentFilter(action);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == KFResUtil.getResofR(this).getId("zaltetro_titlebar_back_btn")) {
			finish();
		}
	}
}
