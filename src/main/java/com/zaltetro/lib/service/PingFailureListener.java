/*
 * Links ping failures reported by the ping manager registered in connectAndAuth to the XMPP
 * manager's maybeStartReconnect, which queues a retry with a growing delay.
 */
package com.zaltetro.lib.service;

import com.zaltetro.lib.utils.KFLog;
import org.jivesoftware.smackx.ping.PingFailedListener;

class PingFailureListener implements PingFailedListener {
    final KFXmppManager xmppManager;

    PingFailureListener(KFXmppManager xmppManager)
    {
        this.xmppManager = xmppManager;
    }

	public void pingFailed() {
		KFLog.d("PingManager reported failed ping, calling maybeStartReconnect()");
		xmppManager.maybeStartReconnect();
	}

}
