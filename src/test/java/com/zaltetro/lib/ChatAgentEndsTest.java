package com.zaltetro.lib;

import static org.junit.Assert.assertEquals;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.ui.entity.KFChatEntity;
import com.zaltetro.lib.utils.KFSettingsManager;
import com.zaltetro.lib.xmpp.XmppTag;
import com.zaltetro.standin.KefuServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Ending a session from the agent's side: a transfer moves the chat to the new agent; quitting and closing show their notices; an agent going offline sends the chat back to the queue. */
@RunWith(RobolectricTestRunner.class)
public class ChatAgentEndsTest {

	static boolean shows(KFChatActivity chat, String notice) {
		for (KFChatEntity e : Agent.rows(chat)) {
			if (e.getContent() != null && e.getContent().startsWith("robot_message:" + notice)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void transferQuitCloseAndOfflineReachTheChat() throws Exception {
		KefuServer server = StandIn.start();
		Agent first = new Agent(server, "agent001", "agent001pass");
		StandIn.visitorLogin();
		KFChatActivity chat = Agent.openChat("").get();
		String visitor = Agent.awaitSession(server, chat);
		Agent second = new Agent(server, "agent002", "agent002pass");

		first.event("transfer-accept-chat2", "agentname=\"agent002\"");
		StandIn.await("transferred", 5000, () -> "agent002".equals(server.agentOf(visitor, "demo")));
		StandIn.pump();
		Agent.type(chat, "转过来了吗");
		StandIn.await("new agent got it", 5000, () -> second.got("转过来了吗"));

		second.event("agent-quit", "");
		StandIn.await("quit notice", 5000, () -> shows(chat, "客服已离开会话"));

		KFAPIs.joinChatSession("demo", XmppTag.getInstance(chat).getNickname(), chat);
		StandIn.await("new session", 5000, () -> server.sessionOf(visitor, "demo") != null);
		first.event("close-session", "visitor=\"" + visitor + "\"");
		second.event("close-session", "visitor=\"" + visitor + "\"");
		StandIn.await("close notice", 5000, () -> shows(chat, "本次会话已结束"));

		// the agent going offline: the chat waits again (texts go to the robot), the stored agent is reset,
		// and a re-opened chat joins the queue and gets the agent still online
		KFAPIs.joinChatSession("demo", XmppTag.getInstance(chat).getNickname(), chat);
		StandIn.await("session again", 5000, () -> server.sessionOf(visitor, "demo") != null);
		boolean firstGoes = "agent001".equals(server.agentOf(visitor, "demo"));
		Agent gone = firstGoes ? first : second;
		KFSettingsManager settings = KFSettingsManager.getSettingsManager(chat);
		gone.say(visitor, "我要下线了");
		StandIn.await("agent stored", 5000, () -> !"visitor".equals(settings.getAgentname("demo")));
		gone.connection.disconnect();
		StandIn.await("agent reset", 5000, () -> "visitor".equals(settings.getAgentname("demo")));
		Agent.type(chat, "还有人吗");
		assertEquals(2, Agent.row(chat, "还有人吗").getSendstatus());
		KFChatActivity again = Agent.openChat("").get();
		Agent.awaitSession(server, again);
		assertEquals(firstGoes ? "agent002" : "agent001", server.agentOf(visitor, "demo"));
	}
}
