/*
 * Screen where a user leaves an offline message: a mobile number, the message text and a reply
 * channel picked from three radio buttons. Submitting checks the number with isMobileNO and the
 * text for non-blank content, sends it through KFAPIs.leaveMessage and closes. Every exit goes
 * through returnResult, which hands the caller an "ismessageleaved" flag telling whether a message
 * was sent. The nested ReplyTypeListener writes the reply channel into replyType, and the submit
 * step reads it.
 */
package com.zaltetro.lib.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.Toast;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.utils.KFResUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KFLeaveMessageActivity extends Activity implements OnClickListener {

	private Button backButton;

	private Button submitButton;

	private EditText mobileEditText;

	private EditText contentEditText;

	private RadioGroup replyTypeGroup;

	/**
	 * Stays false until a submit succeeds; returnResult copies it into the result intent.
	 */
	private Boolean messageLeft = false;

	private OnCheckedChangeListener replyTypeListener = new ReplyTypeListener(this);

	/**
	 * Reply channel code sent with the message: "0" for SMS, "1" for telephone, "2" for none. It
	 * starts as "0", so an untouched group sends the SMS code, and it is package-private so
	 * ReplyTypeListener can write it.
	 */
	String replyType = "0";

	RadioButton smsButton;

	RadioButton telephoneButton;

	RadioButton noneButton;

	private String workgroupName;

	@Override
	protected void onCreate(Bundle savedinstancestate) {
		super.onCreate(savedinstancestate);
		// The layout and every view id below are looked up by resource name through KFResUtil.
		setContentView(KFResUtil.getResofR(KFLeaveMessageActivity.this)
				.getLayout(
						"zaltetro_activity_kfleave_message"));

		backButton = (Button) findViewById(KFResUtil
				.getResofR(KFLeaveMessageActivity.this).getId(
						"zaltetro_titlebar_back_btn"));
		backButton.setOnClickListener(this);

		submitButton = (Button) findViewById(KFResUtil
				.getResofR(KFLeaveMessageActivity.this).getId(
						"zaltetro_leavemsg_submit_btn"));
		submitButton.setOnClickListener(this);

		mobileEditText = (EditText) findViewById(KFResUtil
				.getResofR(KFLeaveMessageActivity.this).getId(
						"zaltetro_leavemsg_mobile_value"));
		contentEditText = (EditText) findViewById(KFResUtil
				.getResofR(KFLeaveMessageActivity.this).getId(
						"zaltetro_leavemsg_content_value"));

		replyTypeGroup = (RadioGroup) findViewById(KFResUtil
				.getResofR(KFLeaveMessageActivity.this).getId(
						"zaltetro_leavemsg_reply_type_value"));

		smsButton = (RadioButton) findViewById(KFResUtil
				.getResofR(KFLeaveMessageActivity.this).getId(
						"zaltetro_leavemsg_reply_type_sms"));
		telephoneButton = (RadioButton) findViewById(KFResUtil
				.getResofR(KFLeaveMessageActivity.this).getId(
						"zaltetro_leavemsg_reply_type_telephone"));
		noneButton = (RadioButton) findViewById(KFResUtil
				.getResofR(KFLeaveMessageActivity.this).getId(
						"zaltetro_leavemsg_reply_type_none"));

		replyTypeGroup.setOnCheckedChangeListener(replyTypeListener);

		// Workgroup the message is addressed to, passed unchanged to KFAPIs.leaveMessage; null if
		// the caller did not supply the extra.
		workgroupName = getIntent().getStringExtra("workgroupname");

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == KFResUtil.getResofR(KFLeaveMessageActivity.this).getId(
				"zaltetro_titlebar_back_btn")) {
			returnResult();
		} 
		else if (id == KFResUtil.getResofR(KFLeaveMessageActivity.this)
				.getId("zaltetro_leavemsg_submit_btn")) {
			submitLeaveMessage();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Runtime.getRuntime().gc();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first down event of a held back key closes the screen, so auto-repeat does not
		// run returnResult again.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			returnResult();
		}
		return false;
	}

	private void returnResult() {

		Intent intent = new Intent();
		// Stored as a Boolean extra; false when the user backs out without submitting.
		intent.putExtra("ismessageleaved", messageLeft);
		setResult(RESULT_OK, intent);

		finish();
	}

	private void submitLeaveMessage() {
		String mobile = mobileEditText.getText().toString();
		String content = contentEditText.getText().toString();
		// Checks run in order, number format first and then non-blank text; each failure shows its
		// own toast and keeps the screen open.
		if (isMobileNO(mobile)) {
			if (content.trim().length() > 0) {
				KFAPIs.leaveMessage(this, workgroupName, mobile, content,
						replyType);
				
				// Set before returnResult so the result intent carries true.
				messageLeft = true;
				
				Toast.makeText(
						KFLeaveMessageActivity.this,
						KFResUtil.getResofR(KFLeaveMessageActivity.this)
								.getString("zaltetro_leavemsg_submited"),
						Toast.LENGTH_SHORT).show();
				
				returnResult();
				
			} else {
				Toast.makeText(
						KFLeaveMessageActivity.this,
						KFResUtil.getResofR(KFLeaveMessageActivity.this)
								.getString("zaltetro_content_null"),
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(
					KFLeaveMessageActivity.this,
					KFResUtil.getResofR(KFLeaveMessageActivity.this).getString(
							"zaltetro_mobileformat_wrong"), Toast.LENGTH_SHORT)
					.show();
		}
	}

	public static boolean isMobileNO(String mobiles) {

		// Accepts exactly 11 digits starting with 13, 14, 17 or 18 plus any digit, or 15 plus any
		// digit except 4; e.g. 13812345678 matches, while 15412345678 and the 10-digit 1381234567
		// do not.
		Pattern p = Pattern
				.compile("^((13[0-9])|(14[0-9])|(15[^4,\\D])|(17[0-9])|(18[0-9]))\\d{8}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();

	}

	static class ReplyTypeListener implements OnCheckedChangeListener {

		final KFLeaveMessageActivity activity;

		ReplyTypeListener(KFLeaveMessageActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Maps the checked radio button to a reply code; an id matching none of the three
			// buttons leaves replyType unchanged.
			if (checkedId == activity.smsButton.getId()) {
				activity.replyType = "0";
			} else if (checkedId == activity.telephoneButton.getId()) {
				activity.replyType = "1";
			} else if (checkedId == activity.noneButton.getId()) {
				activity.replyType = "2";
			}
		}
	}
}
