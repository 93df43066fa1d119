/*
 * Shows an agent profile screen from a fixed layout; its only interaction is the title bar back
 * button, which closes the screen. The agent name arrives as the "agentname" intent extra and is
 * stored when the screen is created.
 */
package com.zaltetro.lib.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.zaltetro.lib.utils.KFResUtil;

public class KFProfileActivity extends Activity implements OnClickListener {

	private String agentName;

	@Override
	protected void onCreate(Bundle savedinstancestate) {
		super.onCreate(savedinstancestate);
		setContentView(KFResUtil.getResofR(KFProfileActivity.this).getLayout(
				"zaltetro_activity_kfprofile"));

		findViewById(
				KFResUtil.getResofR(KFProfileActivity.this).getId(
						"zaltetro_titlebar_back_btn")).setOnClickListener(this);

		agentName = getIntent().getStringExtra("agentname");

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == KFResUtil.getResofR(KFProfileActivity.this).getId(
				"zaltetro_titlebar_back_btn")) {
			finish();
		} 
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Runtime.getRuntime().gc();
	}
}
