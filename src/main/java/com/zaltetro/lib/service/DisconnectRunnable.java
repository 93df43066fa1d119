/*
 * Disconnects the shared static XMPP connection on whatever thread runs it, swallowing any
 * exception so cleanup's bounded wait never sees a failure.
 */
package com.zaltetro.lib.service;

class DisconnectRunnable implements Runnable {

	final KFXmppManager xmppManager;
	
	DisconnectRunnable(KFXmppManager xmppManager) {
		this.xmppManager = xmppManager;
	}
	
	public void run() {
		try {
			KFXmppManager.connection.disconnect();
		} catch (Exception e) {
			// best effort, ignore failures
		}
	}

}
