/*
 * Drives both ends of a chat in tests. The agent is a Smack XMPPConnection logged in to the
 * KefuServer that collects every incoming Message in its inbox; got and field search that inbox,
 * while say and event send chat messages and workgroup IQs. The static helpers drive the library's
 * chat activity under Robolectric: openChat starts it, awaitSession waits until the server and the
 * chat agree on a session, and view, type, rows and row find widgets and list entries by resource
 * name or content.
 */
package com.zaltetro.lib;

import com.zaltetro.standin.KefuServer;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.ui.entity.KFChatEntity;
import com.zaltetro.lib.utils.KFResUtil;
import com.zaltetro.lib.utils.KFSettingsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.robolectric.android.controller.ActivityController;

/** The agent: a Smack 3.2.1 client logged in to the stand-in; and the chat screen as a user drives it. */
final class Agent {

	final XMPPConnection connection;
	/**
	 * Copy-on-write because the Smack listener thread adds while the test thread iterates.
	 */
	final List<Message> inbox = new CopyOnWriteArrayList<>();

	Agent(KefuServer server, String user, String password) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("localhost", server.xmppPort(), server.domain());
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		connection = new XMPPConnection(config);
		connection.connect();
		// Added before login so that no message arriving right after login is missed.
		connection.addPacketListener((Packet p) -> inbox.add((Message) p), new PacketTypeFilter(Message.class));
		connection.login(user, password, "desk");
		// Blocks up to 5000 ms until the server reports the user online, so later messages can
		// reach it.
		StandIn.await(user + " available", 5000, () -> server.isOnline(user));
	}

	boolean got(String body) {
		for (Message m : inbox) {
			if (m.getType() == Message.Type.chat && body.equals(m.getBody())) {
				return true;
			}
		}
		return false;
	}

	String field(String element, String child) {
		for (Message m : inbox) {
			// Returns the child value from the first inbox message carrying the element in the
			// workgroup namespace, or null.
			Object ext = m.getExtension(element, "http://jabber.org/protocol/workgroup");
			if (ext != null) {
				return ((DefaultPacketExtension) ext).getValue(child);
			}
		}
		return null;
	}

	void say(String visitor, String body) {
		// Addresses the visitor as a bare JID on the agent's own service.
		Message m = new Message(visitor + "@" + connection.getServiceName(), Message.Type.chat);
		m.setBody(body);
		connection.sendPacket(m);
	}

	/** A workgroup event, e.g. close-session or msgpreknow. */
	void event(final String element, final String attributes) {
		IQ iq = new IQ() {
			@Override
			public String getChildElementXML() {
				return "<" + element + " xmlns=\"http://jabber.org/protocol/workgroup\" " + attributes + "/>";
			}
		};
		iq.setType(IQ.Type.SET);
		// Sent to the demo workgroup on the agent's service.
		iq.setTo("demo@workgroup." + connection.getServiceName());
		connection.sendPacket(iq);
	}

	static ActivityController<KFChatActivity> openChat(String product) throws Exception {
		Activity host = StandIn.host();
		KFAPIs.startChat(host, StandIn.WORKGROUP, "在线客服", product, false, 5, null, null, false, false, null);
		return StandIn.open(host);
	}

	/** Waits until the queue gave the chat a session. */
	static String awaitSession(KefuServer server, Activity chat) {
		String visitor = KFAPIs.getUsername(chat);
		KFSettingsManager settings = KFSettingsManager.getSettingsManager(chat);
		// Null-checked first because the queue may not have assigned a session yet; waits up to
		// 15000 ms for the server's session to equal the one the chat stored.
		StandIn.await("session", 15000, () -> server.sessionOf(visitor, StandIn.WORKGROUP) != null
				&& server.sessionOf(visitor, StandIn.WORKGROUP).equals(settings.getChatSessionId(StandIn.WORKGROUP)));
		return visitor;
	}

	static View view(Activity activity, String id) {
		return activity.findViewById(KFResUtil.getResofR(activity).getId(id));
	}

	static void type(Activity chat, CharSequence text) {
		((EditText) view(chat, "zaltetro_inputbar_edittext")).append(text);
		view(chat, "zaltetro_inputbar_plus").performClick();
	}

	static List<KFChatEntity> rows(KFChatActivity chat) {
		List<KFChatEntity> rows = new ArrayList<>();
		for (int i = 0; i < chat.chatAdapter.getCount(); i++) {
			rows.add((KFChatEntity) chat.chatAdapter.getItem(i));
		}
		return rows;
	}

	static KFChatEntity row(KFChatActivity chat, String content) {
		for (KFChatEntity e : rows(chat)) {
			// Returns the first row whose content matches, or null when none does.
			if (content.equals(e.getContent())) {
				return e;
			}
		}
		return null;
	}
}
