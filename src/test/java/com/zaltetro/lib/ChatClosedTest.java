/*
 * Drives a visitor's chat with agent001 until the session is closed, then checks what later agent
 * messages do. Two Back presses close the session at the server, and the activity is destroyed so
 * that no chat is active. After that, each message raises a notification whose id is its
 * workgroup's hashCode and adds to that workgroup's unread count. With notifications turned off
 * for "demo", the unread count still rises but no notification appears.
 */
package com.zaltetro.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.view.KeyEvent;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.standin.KefuServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Back closes the session; a message received with the chat closed gives a notification (as setIfShowNotification says) and the unread count. */
@RunWith(RobolectricTestRunner.class)
public class ChatClosedTest {

	@Test
	public void aMessageToAClosedChatRaisesANotificationAndCountsAsUnread() throws Exception {
		KefuServer server = StandIn.start();
		Application app = RuntimeEnvironment.getApplication();
		Agent agent = new Agent(server, "agent001", "agent001pass");
		StandIn.visitorLogin();
		ActivityController<KFChatActivity> chat = Agent.openChat("");
		String visitor = Agent.awaitSession(server, chat.get());

		// Back, pressed twice, closes the session at the stand-in
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		chat.get().onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(chat.get().isFinishing()); // the first press only warns
		chat.get().onKeyDown(KeyEvent.KEYCODE_BACK, back);
		StandIn.await("session closed", 5000, () -> server.sessionOf(visitor, "demo") == null);
		// Exactly one close-chat-session record shows that the two presses sent a single close
		// request.
		assertEquals(1, server.records("close-chat-session").size());
		// The activity goes through pause, stop and destroy so the next line can check that the
		// library sees no active chat before any message arrives.
		chat.pause().stop().destroy();
		assertFalse(KFAPIs.isChatActivityActive());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		agent.say(visitor, "您的订单已发货");
		StandIn.await("notification", 5000, () -> shadowOf(notifications).size() == 1);
		assertEquals(1, KFAPIs.getUnreadMessageCount("demo", app));

		// a message from a second workgroup: each notification opens its own workgroup's chat
		Agent sales = new Agent(server, "agent003", "agent003pass");
		KFAPIs.joinChatSession("sales", "访客", app);
		StandIn.await("sales session", 5000, () -> server.sessionOf(visitor, "sales") != null);
		sales.say(visitor, "优惠券已发放");
		StandIn.await("second notification", 5000, () -> shadowOf(notifications).size() == 2);
		for (String workgroup : new String[] {"demo", "sales"}) {
			// Notifications are read by workgroup.hashCode() as the id, so "demo" and "sales" need
			// separate ids for the count to reach 2, and each entry's saved intent must carry its
			// own workgroup extra.
			PendingIntent open = shadowOf(notifications).getNotification(workgroup.hashCode()).contentIntent;
			assertEquals(workgroup, shadowOf(open).getSavedIntent().getStringExtra("workgroup"));
		}

		KFAPIs.setIfShowNotification("demo", false, app);
		// Clearing the two earlier notifications means the final zero counts only what the third
		// message could raise.
		notifications.cancelAll();
		agent.say(visitor, "请注意查收");
		StandIn.await("second unread", 5000, () -> KFAPIs.getUnreadMessageCount("demo", app) == 2);
		// The zero is read only after StandIn.pump(), with the unread count already at 2, so the
		// message has been handled when the absent notification is checked.
		StandIn.pump();
		assertEquals(0, shadowOf(notifications).size());
	}
}
