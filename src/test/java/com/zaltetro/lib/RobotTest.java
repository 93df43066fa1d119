/*
 * Opens a robot chat in demo and waits for the welcome. It taps question links, sends free text
 * that matches and text that misses, rates a robot answer through KFAPIs, and finally routes the
 * visitor to agent001 through link 02. The helpers last, links, click and send read and drive the
 * newest row of the chat list and are package-visible. Each step waits on a prefix of the newest
 * row's text because replies arrive asynchronously.
 */
package com.zaltetro.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.utils.KFResUtil;
import com.zaltetro.lib.utils.KFSettingsManager;
import com.zaltetro.standin.KefuServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The robot chat, its answers, its links 01 and 02 (link 03: LeaveMessageTest). */
@RunWith(RobolectricTestRunner.class)
public class RobotTest {

	@Test
	public void robotWelcomeAnswersByIdAndByMessage() throws Exception {
		KefuServer server = StandIn.start();
		StandIn.visitorLogin();
		Activity host = StandIn.host();
		KFAPIs.startChat(host, "demo", "客服", null, false, 0, null, null, true, false, null);
		KFChatActivity chat = StandIn.<KFChatActivity>open(host).get();

		StandIn.await("welcome", 10000, () -> last(chat).toString().startsWith("您好，我是智能客服小助手"));
		assertEquals(6, links(last(chat)).length); // five questions of the data file and 02
		// Taps the link whose visible text is this question; the answer for id 102 must follow.
		click(chat, "忘记密码怎么办");
		StandIn.await("answer 102", 10000, () -> last(chat).toString().startsWith("在登录页点击忘记密码"));

		send(chat, "track my order");
		StandIn.await("matches", 10000, () -> last(chat).toString().startsWith("为您找到以下相关问题"));
		assertTrue(last(chat).toString().contains("How do I track my order"));

		send(chat, "xyzzy");
		StandIn.await("no answer", 10000, () -> last(chat).toString().startsWith("抱歉，没有找到相关答案"));
		click(chat, "机器人默认回复"); // link 01
		StandIn.await("welcome again", 10000, () -> last(chat).toString().startsWith("您好，我是智能客服小助手"));

		// Rates answer 102 with "1"; the server records the question id.
		KFAPIs.robotRateAnswer("demo", "102", "1", chat);
		StandIn.await("robot rate", 10000, () -> server.records("robot-rate-answer").size() == 1);
		assertEquals("102", server.records("robot-rate-answer").get(0).get("questionid"));

		// The agent logs in before link 02 so routing has agent001 to assign.
		Agent agent = new Agent(server, "agent001", "agent001pass");
		click(chat, "转人工客服"); // link 02
		String visitor = KFAPIs.getUsername(chat);
		// The chat's stored session id for demo must equal the server's session, so the chat
		// switched to the routed session.
		StandIn.await("routed to agent001", 10000, () -> "agent001".equals(server.agentOf(visitor, "demo"))
				&& server.sessionOf(visitor, "demo").equals(KFSettingsManager.getSettingsManager(chat).getChatSessionId("demo")));
		agent.connection.disconnect();
	}

	/** Text of the newest row of the chat's list. */
	static CharSequence last(KFChatActivity chat) {
		ListView list = chat.findViewById(KFResUtil.getResofR(chat).getId("zaltetro_message_content_listview"));
		ListAdapter adapter = list.getAdapter();
		// Inflates a fresh view for the last adapter position, with no convertView reused.
		TextView content = adapter.getView(adapter.getCount() - 1, null, list)
				.findViewById(KFResUtil.getResofR(chat).getId("zaltetro_message_item_content"));
		return content == null ? "" : content.getText(); // the list's header while it is empty
	}

	static ClickableSpan[] links(CharSequence text) {
		// Text that is not Spanned, such as the empty string from last, gives an empty array.
		return text instanceof Spanned ? ((Spanned) text).getSpans(0, text.length(), ClickableSpan.class) : new ClickableSpan[0];
	}

	/** Taps the link with that label in the newest row. */
	static void click(KFChatActivity chat, String label) {
		Spanned text = (Spanned) last(chat);
		for (ClickableSpan span : links(text)) {
			// Matches the label against exactly the text the span covers.
			if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(label)) {
				// Calls onClick with the decor view as the clicked view, then pumps so the
				// resulting request is handled.
				span.onClick(chat.getWindow().getDecorView());
				StandIn.pump();
				return;
			}
		}
		// No link with that label: fails with the row's whole text.
		throw new AssertionError("no link " + label + " in " + text);
	}

	/** Types the text and taps send. */
	static void send(KFChatActivity chat, String text) {
		EditText input = chat.findViewById(KFResUtil.getResofR(chat).getId("zaltetro_inputbar_edittext"));
		input.setText(text);
		// In this test the plus button sends the typed text.
		chat.findViewById(KFResUtil.getResofR(chat).getId("zaltetro_inputbar_plus")).performClick();
		StandIn.pump();
	}
}
