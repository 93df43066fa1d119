/*
 * Covers three ways to rate agent001. A request-rate event from the agent opens KFRateDialog,
 * KFRateActivity submits from its own screen, and KFAPIs.rateAgent sends directly. Dialog and
 * screen ratings arrive as rate5 records with rate, comment, agentname and sessionid, while
 * rateAgent arrives as a rate2 record carrying the agent's jid. chatWithAgent and tap are
 * package-visible and also used by MustRateTest with mustRate true.
 */
package com.zaltetro.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.ui.activity.KFRateActivity;
import com.zaltetro.lib.ui.widgets.KFRateDialog;
import com.zaltetro.lib.utils.KFResUtil;
import com.zaltetro.standin.KefuServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Rating the agent. */
@RunWith(RobolectricTestRunner.class)
public class RateTest {

	@Test
	public void requestRateOpensTheDialogAndRatingsReachTheServer() throws Exception {
		KefuServer server = StandIn.start();
		// The agent logs in before the chat so chatWithAgent's wait for agent001 can succeed.
		Agent agent = new Agent(server, "agent001", "agent001pass");
		KFChatActivity chat = chatWithAgent(server, false);
		String visitor = KFAPIs.getUsername(chat);

		// The event names the visitor so the request reaches this visitor's chat.
		agent.event("request-rate", "visitor=\"" + visitor + "\"");
		StandIn.await("rate dialog", 10000, () -> ShadowDialog.getLatestDialog() instanceof KFRateDialog);
		Dialog dialog = ShadowDialog.getLatestDialog();
		tap(dialog, "zaltetro_ratebtn_2");
		// Two stars with an empty comment is refused: a toast shows zaltetro_rate_reason and the
		// dialog stays open.
		tap(dialog, "zaltetro_rate_comment_submit");
		assertEquals(chat.getString(KFResUtil.getResofR(chat).getString("zaltetro_rate_reason")), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(KFResUtil.getResofR(chat).getId("zaltetro_rate_comment_textedit"))).setText("太慢了");
		// With a comment typed, the same submit is accepted and reaches the server.
		tap(dialog, "zaltetro_rate_comment_submit");
		StandIn.await("rate5", 10000, () -> server.records("rate5").size() == 1);
		Map<String, String> rate = server.records("rate5").get(0);
		assertEquals("2", rate.get("rate"));
		assertEquals("太慢了", rate.get("comment"));
		assertEquals("agent001", rate.get("agentname"));
		// sessionid is the server's current session for this visitor in demo.
		assertEquals(server.sessionOf(visitor, "demo"), rate.get("sessionid"));

		Intent intent = new Intent(chat, KFRateActivity.class).putExtra("workgroupname", "demo").putExtra("agentname", "agent001");
		// setup brings the screen through create, start and resume so its views can be clicked.
		Activity screen = Robolectric.buildActivity(KFRateActivity.class, intent).setup().get();
		// No star is tapped, yet the record reads 5 and the screen finishes.
		screen.findViewById(KFResUtil.getResofR(screen).getId("zaltetro_rate_comment_submit")).performClick();
		StandIn.await("rate5 from the screen", 10000, () -> server.records("rate5").size() == 2);
		assertEquals("5", server.records("rate5").get(1).get("rate"));
		assertTrue(screen.isFinishing());

		KFAPIs.rateAgent("demo", "agent001", "4", "好", chat);
		StandIn.await("rate2", 10000, () -> server.records("rate2").size() == 1);
		// rate2 names the agent by its full jid, agent001@localhost, not by the bare name.
		assertEquals("agent001@localhost", server.records("rate2").get(0).get("jid"));
		agent.connection.disconnect();
	}

	/** A logged-in visitor's chat in "demo" once the agent has accepted. */
	static KFChatActivity chatWithAgent(KefuServer server, boolean mustRate) throws Exception {
		// Callers must log the agent in first; the wait below needs agent001 assigned to the
		// session.
		StandIn.visitorLogin();
		Activity host = StandIn.host();
		KFAPIs.startChat(host, "demo", "客服", null, false, 0, null, null, false, mustRate, null);
		KFChatActivity chat = StandIn.<KFChatActivity>open(host).get();
		String visitor = KFAPIs.getUsername(RuntimeEnvironment.getApplication());
		// Waits until the server has a session for the visitor in demo with agent001 assigned,
		// then pumps so the chat handles what arrived.
		StandIn.await("session", 10000, () -> server.sessionOf(visitor, "demo") != null && "agent001".equals(server.agentOf(visitor, "demo")));
		StandIn.pump();
		return chat;
	}

	static void tap(Dialog dialog, String id) {
		// Clicks the view with that id name, then pumps so the click's effects are handled before
		// the caller asserts.
		dialog.findViewById(KFResUtil.getResofR(dialog.getContext()).getId(id)).performClick();
		StandIn.pump();
	}
}
