package com.zaltetro.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.interfaces.KFCallBack;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.ui.entity.KFChatEntity;
import com.zaltetro.lib.utils.KFResUtil;
import com.zaltetro.standin.KefuServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Goods card, queue, send, receive, a re-opened chat and message preview with agent001 at the other end. */
@RunWith(RobolectricTestRunner.class)
public class ChatSessionTest {

	@Test
	public void theQueueGivesAnAgentTextIsSentAckedOrFailedAndRepliesAreShownAndAcked() throws Exception {
		KefuServer server = StandIn.start();
		Agent agent = new Agent(server, "agent001", "agent001pass");
		StandIn.visitorLogin();
		final String[] goodsClicked = {null};
		KFCallBack callback = new KFCallBack() {
			public Boolean useTopRightBtnDefaultAction() { return true; }
			public void OnChatActivityTopRightButtonClicked() { }
			public Boolean userSelfFaqAction() { return false; }
			public void OnFaqButtonClicked() { }
			public void OnECGoodsImageViewClicked(String imageViewUrl) { }
			public void OnECGoodsTitleDetailClicked(String titleDetail) { }
			public void OnECGoodsPriceClicked(String goodsPrice) { }
			public void OnEcGoodsInfoClicked(String goodsId) { goodsClicked[0] = goodsId; }
		};
		android.app.Activity host = StandIn.host();
		KFAPIs.startECChat(host, "demo", "商品咨询", "商品A", false, 0, null, null, false, true, null,
				"蓝牙耳机", "¥199", "https://shop.example.com/item/42", "42", false, callback);
		ActivityController<KFChatActivity> controller = StandIn.open(host);
		KFChatActivity chat = controller.get();
		assertTrue(Agent.view(chat, "zaltetro_goods_detail_rlayout").isShown()); // the goods card
		Agent.view(chat, "zaltetro_goods_detail_rlayout").performClick(); // ... whose tap goes to the host with the goods id
		assertEquals("42", goodsClicked[0]);

		// Joining the queue gets agent001 and the session id the stand-in minted
		String visitor = Agent.awaitSession(server, chat);
		assertEquals("agent001", server.agentOf(visitor, "demo"));
		StandIn.await("product notice", 5000, () -> agent.got("系统提示:商品A"));

		Agent.view(chat, "zaltetro_goods_sendbtn").performClick();
		StandIn.await("goods link", 5000, () -> agent.got("https://shop.example.com/item/42"));

		// Typed text is stored "sending", reaches the agent and turns "sent" on the ack
		Agent.type(chat, "你好，在吗");
		assertEquals(1, Agent.row(chat, "你好，在吗").getSendstatus());
		StandIn.await("agent got it", 5000, () -> agent.got("你好，在吗"));
		StandIn.await("ack", 5000, () -> Agent.row(chat, "你好，在吗").getSendstatus() == 2);

		// ... and "failed" (3) when no ack comes in 30 s: the send command is held back as a stalled link would
		Agent.type(chat, "还在吗");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertEquals(3, Agent.row(chat, "还在吗").getSendstatus());
		assertEquals(2, Agent.row(chat, "你好，在吗").getSendstatus());

		// ... and is resent from its error icon as text, the held-back command being lost
		shadowOf(chat.getApplication()).clearStartedServices();
		View failed = chat.chatAdapter.getView(Agent.rows(chat).indexOf(Agent.row(chat, "还在吗")), null, null);
		failed.findViewById(KFResUtil.getResofR(chat).getId("zaltetro_message_item_send_error")).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StandIn.await("resent and acked", 5000, () -> Agent.row(chat, "还在吗").getSendstatus() == 2);
		assertTrue(server.records("message").stream().anyMatch(m -> "还在吗".equals(m.get("body")) && "txt".equals(m.get("type"))));

		// The agent's reply appears in the open chat and is acked to the server
		agent.say(visitor, "您好，请问有什么可以帮您");
		StandIn.await("reply shown", 5000, () -> Agent.row(chat, "您好，请问有什么可以帮您") != null);
		StandIn.await("ack of the reply", 5000, () -> !server.records("message-ack-agent").isEmpty());
		assertEquals(0, KFAPIs.getUnreadMessageCount("demo", chat));

		// The agent's preview request is answered with what is being typed
		((android.widget.EditText) Agent.view(chat, "zaltetro_inputbar_edittext")).setText("我想问一下");
		agent.event("msgpreknow", "visitor=\"" + visitor + "\"");
		StandIn.await("preview", 5000, () -> "我想问一下".equals(agent.field("msgpreknowback", "content")));

		// A chat re-opened while the session is open sends the reply to the stored agent, not to the robot
		controller.pause().stop().destroy();
		agent.say(visitor, "订单已发货，请查收");
		KFChatActivity reopened = Agent.openChat("").get();
		Agent.type(reopened, "收到了，谢谢");
		StandIn.await("reply reached the agent", 5000, () -> agent.got("收到了，谢谢"));
		assertTrue(server.records("robot-query-answer-bymsg2").isEmpty());

		// A goods link sent with no session id (no agent of "sales" is online): the stored row and the message share one id
		KFAPIs.startECChat(host, "sales", "商品咨询", null, false, 0, null, null, false, true, null,
				"蓝牙耳机", "¥199", "https://shop.example.com/item/43", "43", false, callback);
		KFChatActivity sales = StandIn.<KFChatActivity>open(host).get();
		Agent.view(sales, "zaltetro_goods_sendbtn").performClick();
		assertEquals(((KFChatEntity) KFMessageHelper.getMessages("sales", 0, 1).get(0)).getSessionid(),
				Agent.row(sales, "https://shop.example.com/item/43").getSessionid());
	}
}
