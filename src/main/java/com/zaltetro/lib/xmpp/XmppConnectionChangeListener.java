package com.zaltetro.lib.xmpp;

import org.jivesoftware.smack.XMPPConnection;

/**
 * Listener for connection changes. Extend this class
 * to receive the newConnection() event.
 * 
 */
public abstract class XmppConnectionChangeListener {


	/**
	 * 当有新的连接时调用
	 * 
	 * @param connection The connection
	 */
	public abstract void newConnection(XMPPConnection connection);
}
