package com.zaltetro.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.standin.KefuServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 16: back (pressed twice) closes the session at the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatEndTest {

	@Test
	public void backClosesTheSessionAtTheServer() throws Exception {
		KefuServer server = StandIn.start();
		Agent agent = new Agent(server, "agent001", "agent001pass");
		StandIn.visitorLogin();
		KFChatActivity chat = Agent.openChat("").get();
		String visitor = Agent.awaitSession(server, chat);

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		chat.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(!chat.isFinishing()); // the first press only warns
		chat.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(chat.isFinishing());
		StandIn.await("session closed", 5000, () -> server.sessionOf(visitor, "demo") == null);
		assertEquals(1, server.records("close-chat-session").size());
		assertNull(server.agentOf(visitor, "demo"));
		agent.close();
	}
}
