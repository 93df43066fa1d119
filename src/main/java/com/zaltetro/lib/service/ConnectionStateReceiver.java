/*
 * Listens for connection-state broadcasts and asks the main service to reconnect when the new
 * state is DISCONNECTED and the user has not logged out.
 */
package com.zaltetro.lib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zaltetro.lib.interfaces.KFAPIs;

class ConnectionStateReceiver extends BroadcastReceiver {

	final KFMainService xmppService;
	
	ConnectionStateReceiver(KFMainService service) {
		xmppService = service;
	}
	
	public void onReceive(Context context, Intent intent) {
		
		// 未退出登录时，xmpp连接断开后重连xmpp服务
		int connectionStatus = intent.getIntExtra("new_state", 
				KFXmppManager.DISCONNECTED);
		if(!KFAPIs.IS_LOGOUT) {
			if (connectionStatus == KFXmppManager.DISCONNECTED) {
				// The received broadcast intent is reused, so its extras travel along with the
				// CONNECT request.
				intent.setClass(xmppService, KFMainService.class);
				intent.setAction("com.zaltetro.lib.action.CONNECT");
				xmppService.startService(intent);
			}
		}
	}

}
