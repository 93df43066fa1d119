// Stand-in for the XEP-0199 PingManager of the Android build of Smack (not part of Smack 3.2.1):
// sends a real urn:xmpp:ping IQ to the server, waits for the reply for Smack's packet reply
// timeout and tells the registered listeners when none comes.
package org.jivesoftware.smackx.ping;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PingManager {

	private static final Map<Connection, PingManager> instances = new WeakHashMap<Connection, PingManager>();

	private final Connection connection;
	private final CopyOnWriteArrayList<PingFailedListener> listeners = new CopyOnWriteArrayList<PingFailedListener>();

	private PingManager(Connection connection) {
		this.connection = connection;
	}

	public static synchronized PingManager getInstanceFor(Connection connection) {
		PingManager manager = instances.get(connection);
		if (manager == null) {
			manager = new PingManager(connection);
			instances.put(connection, manager);
		}
		return manager;
	}

	public void registerPingFailedListener(PingFailedListener listener) {
		listeners.add(listener);
	}

	/**
	 * Pings the server the connection is logged in to. Returns false, after telling the
	 * listeners, when no result arrives within the reply timeout.
	 */
	public boolean pingMyServer() {
		IQ ping = new IQ() {
			@Override
			public String getChildElementXML() {
				return "<ping xmlns='urn:xmpp:ping'/>";
			}
		};
		ping.setType(IQ.Type.GET);
		ping.setTo(connection.getServiceName());

		PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(ping.getPacketID()));
		Packet reply = null;
		try {
			connection.sendPacket(ping);
			reply = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		} catch (RuntimeException e) {
			reply = null;
		} finally {
			collector.cancel();
		}
		if (reply instanceof IQ && ((IQ) reply).getType() == IQ.Type.RESULT) {
			return true;
		}
		for (PingFailedListener listener : listeners) {
			listener.pingFailed();
		}
		return false;
	}
}
