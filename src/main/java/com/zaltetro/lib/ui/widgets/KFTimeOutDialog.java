/*
 * Shows two buttons; each closes the dialog and then calls either requestAgain or cancelRequest on
 * the hosting activity. The constructor's Context must be a KFChatActivity for the casts in
 * onClick to succeed.
 */
package com.zaltetro.lib.ui.widgets;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.utils.KFResUtil;

public class KFTimeOutDialog extends KFBaseDialog implements OnClickListener{
	private Context context;
	
	public KFTimeOutDialog(Context context) {
		super(context,KFResUtil.getResofR(context).getLayout("zaltetro_dialog_timeout"));
		
		this.context = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Resource ids are resolved through getContext(), while the stored context field is used
		// only for the activity casts.
		Button btn_re_request = (Button)findViewById(KFResUtil.getResofR(getContext()).getId("zaltetro_dialog_request_again"));
		Button btn_cancel = (Button)findViewById(KFResUtil.getResofR(getContext()).getId("zaltetro_dialog_cancel"));
		btn_re_request.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);

	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == KFResUtil.getResofR(getContext()).getId("zaltetro_dialog_request_again")) {
			
			// The dialog is dismissed first, so it is already closed when the activity method
			// runs.
			dismiss();
			((KFChatActivity) context).requestAgain();

		} else if (id == KFResUtil.getResofR(getContext()).getId("zaltetro_dialog_cancel")) {
			
			dismiss();
			((KFChatActivity) context).cancelRequest();
			
		}
	}
	
}
