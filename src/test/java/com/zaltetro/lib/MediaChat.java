package com.zaltetro.lib;

import android.app.Activity;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.utils.KFConstants;
import com.zaltetro.standin.KefuServer;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.robolectric.RuntimeEnvironment;

/** The agent's side of a media test: agent001 logged in, a visitor's chat with it open, what the agent got. */
final class MediaChat {

	final KefuServer server;
	final Agent agent;
	final String visitor;
	KFChatActivity chat;

	MediaChat() throws Exception {
		server = StandIn.start();
		agent = new Agent(server, "agent001", "agent001pass");
		StandIn.visitorLogin();
		visitor = KFAPIs.getUsername(RuntimeEnvironment.getApplication());
	}

	/** Opens the chat as a host app does and waits until the agent has taken the visitor. */
	KFChatActivity open() throws Exception {
		Activity host = StandIn.host();
		KFAPIs.startChat(host, StandIn.WORKGROUP, "客服", null, false, 0, null, null, false, false, null);
		chat = StandIn.<KFChatActivity>open(host).get();
		StandIn.await("agent takes the visitor", 20000, () -> server.agentOf(visitor, StandIn.WORKGROUP) != null);
		StandIn.await("chat sees the session", 5000, () -> agentMessages("new-visitor") > 0);
		return chat;
	}

	int agentMessages(String element) {
		int n = 0;
		for (Message m : agent.inbox) {
			if (m.getExtension(element, "http://jabber.org/protocol/workgroup") != null) n++;
		}
		return n;
	}

	/** The agent's copy of the visitor's last message of that type (txt, img, voice), or null. */
	Message visitorMessage(String type) {
		for (Message m : agent.inbox) {
			DefaultPacketExtension e = (DefaultPacketExtension) m.getExtension("visitor-message", "http://jabber.org/protocol/workgroup");
			if (e != null && type.equals(e.getValue("type"))) return m;
		}
		return null;
	}

	/** The agent's console uploads a file (the same HTTP endpoint) and sends its URL to the visitor. */
	void agentSendsFile(String name, byte[] bytes, boolean image) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(image ? KFConstants.UPLOAD_IMAGE : KFConstants.UPLOAD_VOICE).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
		try (DataOutputStream out = new DataOutputStream(c.getOutputStream())) {
			out.write(("--b0\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(bytes);
			out.write("\r\n--b0--\r\n".getBytes(StandardCharsets.UTF_8));
		}
		String url;
		try (InputStream in = c.getInputStream()) {
			url = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		agent.say(visitor, image ? "<img src=\"" + url + "\">" : url);
	}

	void close() {
		agent.connection.disconnect();
	}
}
