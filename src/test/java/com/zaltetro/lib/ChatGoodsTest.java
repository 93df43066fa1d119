package com.zaltetro.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.standin.KefuServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: startECChat shows the goods card, and its send button sends the goods link. */
@RunWith(RobolectricTestRunner.class)
public class ChatGoodsTest {

	@Test
	public void startEcChatShowsTheGoodsCardWhoseButtonSendsTheLink() throws Exception {
		KefuServer server = StandIn.start();
		StandIn.visitorLogin();
		Activity host = StandIn.host();
		KFAPIs.startECChat(host, "demo", "商品咨询", "", false, 0, null, null, false, true, null,
				"蓝牙耳机", "¥199", "https://shop.example.com/item/42", "42", false, null);
		KFChatActivity chat = StandIn.<KFChatActivity>open(host).get();
		assertTrue(Agent.view(chat, "zaltetro_goods_detail_rlayout").isShown());
		assertEquals("蓝牙耳机", ((TextView) Agent.view(chat, "zaltetro_goods_introduction_textview")).getText().toString());

		Agent.view(chat, "zaltetro_goods_sendbtn").performClick();
		StandIn.await("link sent", 10000, () -> !server.records("message").isEmpty());
		assertEquals("https://shop.example.com/item/42", server.records("message").get(0).get("body"));
		assertTrue(Agent.row(chat, "https://shop.example.com/item/42") != null);
	}
}
