/*
 * Delayed retry queued by maybeStartReconnect; it reconnects only indirectly, by sending a CONNECT
 * intent that the service then handles.
 */
package com.zaltetro.lib.service;

import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.utils.KFTools;

class ReconnectRunnable implements Runnable {

	final KFXmppManager xmppManager;
	
	ReconnectRunnable(KFXmppManager xmppManager) {
		this.xmppManager = xmppManager;
	}
	
	public void run() {
		KFLog.d("mReconnectRunnable");
		
		// 发起一个xmpp重连的意图，由service来处理
		KFTools.startSvcIntent(xmppManager.context, "com.zaltetro.lib.action.CONNECT");
	}

}
