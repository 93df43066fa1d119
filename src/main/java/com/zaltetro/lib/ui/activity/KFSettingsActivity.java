/*
 * Settings screen that offers a confirmed clear of the workgroup's message records and a button
 * that opens a support page in KFWebBrowserActivity. Confirming the clear dialog calls
 * KFAPIs.clearMessageRecords and sets clearRequested. Both exit paths return that flag to the
 * caller as the "doclear" extra.
 */
package com.zaltetro.lib.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.utils.KFResUtil;

public class KFSettingsActivity extends Activity implements OnClickListener {

	private Button clearRecordsButton;
	
	private Button supportButton;
	
	String workgroupName;
	
	/**
	 * False until the user confirms a clear; it is a boxed Boolean set in onCreate, so it is
	 * non-null by the time any click arrives.
	 */
	Boolean clearRequested;
	
	@Override
	protected void onCreate(Bundle savedinstancestate) {
		super.onCreate(savedinstancestate);
		setContentView(KFResUtil.getResofR(KFSettingsActivity.this).getLayout(
				"zaltetro_activity_kfsettings"));
		
		this.workgroupName = getIntent().getStringExtra("workgroupname");

		findViewById(KFResUtil.getResofR(KFSettingsActivity.this).getId("zaltetro_titlebar_back_btn")).setOnClickListener(this);

		clearRecordsButton = (Button) findViewById(KFResUtil
				.getResofR(KFSettingsActivity.this).getId(
						"zaltetro_clear_message_records"));
		clearRecordsButton.setOnClickListener(this);
		
		supportButton = (Button) findViewById(KFResUtil
				.getResofR(KFSettingsActivity.this).getId("zaltetro_support"));
		supportButton.setOnClickListener(this);
		
		supportButton.setText("ServiceDesk(servicedesk.example)技术支持");
		
		this.clearRequested = false;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The title bar back and the hardware back key build the same result; a change to one
		// needs the same change in the other.
		if (id == KFResUtil.getResofR(KFSettingsActivity.this).getId("zaltetro_titlebar_back_btn")) {
			
			Intent intent = new Intent();
			intent.putExtra("doclear", clearRequested);
			setResult(RESULT_OK, intent);
			finish();
		} else if (id == KFResUtil.getResofR(KFSettingsActivity.this).getId(
				"zaltetro_clear_message_records")) {
			clear_message_records();
		}else if (id == KFResUtil.getResofR(KFSettingsActivity.this).getId(
				"zaltetro_support")) {
			openWebsite();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Repeat events from a held key are ignored, so the result is set and the screen finished
		// once.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			Intent intent = new Intent();
			intent.putExtra("doclear", clearRequested);
			setResult(RESULT_OK, intent);
			finish();
		}
		return false;
	}
	
	public void clear_message_records() {
		// The message and button labels are resource ids looked up by name and passed to
		// getString; the negative button has no listener, so cancel only dismisses the dialog.
		new AlertDialog.Builder(
				this)
				.setMessage(getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_settings_clearmessge_asure")))
				.setPositiveButton(
						getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_ok")),
								new ClearConfirmListener(this))
				.setNegativeButton(
						getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_cancel")), null)
				.create().show();
	}
	
	private void openWebsite()
	{
		// The extras tell the browser screen to show its menu and which title and address to load.
		Intent intent = new Intent(this, KFWebBrowserActivity.class);
		intent.putExtra("ismenu", true);
		intent.putExtra("title", "ServiceDesk");
		intent.putExtra("url", "http://servicedesk.example");

		startActivity(intent);
	}

	static class ClearConfirmListener implements DialogInterface.OnClickListener {

		final KFSettingsActivity activity;

		ClearConfirmListener(KFSettingsActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
			// Runs only for the positive button; this flag is what the caller receives as
			// "doclear".
			activity.clearRequested = true;
			KFAPIs.clearMessageRecords(activity.workgroupName, activity);
		}
	}
}
