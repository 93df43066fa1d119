/*
 * Follows a left message from the chat to the server. With no agent online, the chat's notice
 * offers link 03, which starts KFLeaveMessageActivity for a result. The test builds that screen
 * from the recorded intent and checks that blank content and a ten-digit mobile number are refused
 * with toasts. Good input then produces one leave-message record. The screen's result is handed
 * back to the chat, which shows a success line, or a failure line when the result is cancelled.
 */
package com.zaltetro.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.ui.activity.KFLeaveMessageActivity;
import com.zaltetro.lib.utils.KFResUtil;
import com.zaltetro.standin.KefuServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Leaving a message, from KFAPIs and from the chat's link 03 when no agent is online. */
@RunWith(RobolectricTestRunner.class)
public class LeaveMessageTest {

	@Test
	public void aMessageLeftFromTheChatReachesTheServerAndBadInputIsRefused() throws Exception {
		KefuServer server = StandIn.start();
		StandIn.visitorLogin();
		Activity host = StandIn.host();
		KFAPIs.startLeaveMessage(host, "demo");
		// For startLeaveMessage only the started intent's workgroup extra is checked; the screen
		// itself is exercised through the chat path below.
		assertEquals("demo", shadowOf(host).getNextStartedActivity().getStringExtra("workgroupname"));
		KFAPIs.startChat(host, "demo", "客服", null, false, 0, null, null, false, false, null);
		KFChatActivity chat = StandIn.<KFChatActivity>open(host).get();
		StandIn.await("no agent notice", 10000, () -> RobotTest.last(chat).toString().startsWith("当前没有客服在线"));
		RobotTest.click(chat, "给我们留言"); // link 03

		ShadowActivity.IntentForResult started = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(KFLeaveMessageActivity.class.getName(), started.intent.getComponent().getClassName());
		// Robolectric only records the started intent, so the screen is built and set up from it
		// here.
		KFLeaveMessageActivity screen = Robolectric.buildActivity(KFLeaveMessageActivity.class, started.intent).setup().get();
		// Content made only of two spaces is refused with zaltetro_content_null, so whitespace
		// alone counts as empty.
		submit(screen, "13812345678", "  ");
		assertEquals(text(screen, "zaltetro_content_null"), ShadowToast.getTextOfLatestToast());
		// 1381234567 has ten digits, one fewer than 13812345678, and is refused as a bad format
		// while the screen stays open.
		submit(screen, "1381234567", "请回电");
		assertEquals(text(screen, "zaltetro_mobileformat_wrong"), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		// Choosing the telephone reply type is what makes the record's reply field "1" below.
		screen.findViewById(KFResUtil.getResofR(screen).getId("zaltetro_leavemsg_reply_type_telephone")).performClick();
		submit(screen, "13812345678", "请回电");

		StandIn.await("left message", 10000, () -> server.records("leave-message").size() == 1);
		Map<String, String> left = server.records("leave-message").get(0);
		assertEquals("13812345678", left.get("mobile"));
		assertEquals("请回电", left.get("content"));
		assertEquals("1", left.get("reply"));
		assertTrue(screen.isFinishing());
		// The chat receives the screen's own result code and intent, as the system would deliver
		// them when the screen finishes.
		shadowOf(chat).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		assertEquals(text(chat, "zaltetro_leavemsg_success"), RobotTest.last(chat).toString());
		shadowOf(chat).receiveResult(started.intent, Activity.RESULT_CANCELED, null); // the screen ended with no result
		assertEquals(text(chat, "zaltetro_leavemsg_failed"), RobotTest.last(chat).toString());
	}

	/**
	 * Fills both fields, clicks submit, then calls StandIn.pump() so the submit's effects are in
	 * place before the caller checks toasts or records.
	 */
	private static void submit(Activity screen, String mobile, String content) {
		((EditText) screen.findViewById(KFResUtil.getResofR(screen).getId("zaltetro_leavemsg_mobile_value"))).setText(mobile);
		((EditText) screen.findViewById(KFResUtil.getResofR(screen).getId("zaltetro_leavemsg_content_value"))).setText(content);
		screen.findViewById(KFResUtil.getResofR(screen).getId("zaltetro_leavemsg_submit_btn")).performClick();
		StandIn.pump();
	}

	private static String text(Activity a, String name) {
		return a.getString(KFResUtil.getResofR(a).getString(name));
	}
}
