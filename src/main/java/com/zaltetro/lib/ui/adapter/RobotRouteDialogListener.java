/*
 * Click handler for a sent message's error icon that asks for confirmation before resending. OK
 * runs RouteConfirmListener, which reads this listener's entity and adapter; Cancel has no
 * listener and only closes the dialog.
 */
package com.zaltetro.lib.ui.adapter;

import android.app.AlertDialog;
import android.view.View;
import android.view.View.OnClickListener;

import com.zaltetro.lib.ui.entity.KFChatEntity;
import com.zaltetro.lib.utils.KFResUtil;

class RobotRouteDialogListener implements OnClickListener {
	final MessageAdapter adapter;
	final KFChatEntity entity;
	
	RobotRouteDialogListener(MessageAdapter adapter, KFChatEntity entity) {
		this.adapter = adapter;
		this.entity = entity;
	}

	public void onClick(View v) {
		// KFResUtil returns resource ids, so the builder's int overloads look up the localized
		// strings.
		AlertDialog dialog = new AlertDialog.Builder(adapter.context)
				.setMessage(KFResUtil.getResofR(adapter.context).getString("zaltetro_robot_route_human_service"))
				.setPositiveButton(
						KFResUtil.getResofR(adapter.context).getString("zaltetro_ok"),
						new RouteConfirmListener(this)
						)
				.setNegativeButton(KFResUtil.getResofR(adapter.context).getString("zaltetro_cancel"), null)
				.create();

		dialog.show();
	}

}
