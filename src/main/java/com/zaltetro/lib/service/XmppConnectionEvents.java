/*
 * Connection listener installed on each established connection: a normal close re-applies the
 * manager's current status through handleStateChange, while an error close queues a reconnect with
 * backoff. The reconnection callbacks only log, since createNewConnection turns built-in
 * reconnection off.
 */
package com.zaltetro.lib.service;

import com.zaltetro.lib.utils.KFLog;
import org.jivesoftware.smack.ConnectionListener;

class XmppConnectionEvents implements ConnectionListener {

	final KFXmppManager xmppManager;
	
	XmppConnectionEvents(KFXmppManager xmppManager) {
		this.xmppManager = xmppManager;
	}
	
	public void connectionClosed() {
		KFLog.d("ConnectionListener: connectionClosed() called - connection was shutdown by foreign host or by us");
		xmppManager.handleStateChange(xmppManager.getConnectionStatus());
	}

	public void connectionClosedOnError(Exception e) {
		KFLog.d("xmpp disconnected due to error: " + e);
		xmppManager.maybeStartReconnect();
	}
	
	public void reconnectingIn(int seconds) {
    	KFLog.d("Reconnection Manager is running");
    }
    
    public void reconnectionFailed(Exception e) {
    	KFLog.d("Reconnection Manager is running");
    }
    
    public void reconnectionSuccessful() {
    	KFLog.d("Reconnection Manager is running");
    }

}
