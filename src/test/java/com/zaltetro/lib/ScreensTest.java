/*
 * Checks two KFAPIs entry points from a host activity. startChat opens KFChatActivity with the
 * given title and marks the chat active, and kefuCenter opens KFCenterActivity with its
 * online-chat entry shown. Neither test starts the server.
 */
package com.zaltetro.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.ui.activity.KFCenterActivity;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.utils.KFResUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	public void startChatOpensTheChatWithItsTitle() throws Exception {
		Activity host = StandIn.host();
		KFAPIs.startChat(host, StandIn.WORKGROUP, "在线客服", "商品A", false, 0, null, null, false, false, null);

		KFChatActivity chat = StandIn.<KFChatActivity>open(host).get();

		TextView title = chat.findViewById(KFResUtil.getResofR(chat).getId("zaltetro_titlebar_title_textview"));
		assertEquals("在线客服", title.getText().toString());
		// isChatActivityActive reports true once the chat screen is up.
		assertTrue(KFAPIs.isChatActivityActive());
	}

	@Test
	public void kefuCenterOpensTheCustomerCentre() throws Exception {
		Activity host = StandIn.host();
		KFAPIs.kefuCenter(host, StandIn.WORKGROUP);

		Activity centre = StandIn.open(host).get();

		assertTrue(centre instanceof KFCenterActivity);
		// isShown needs the view and all its ancestors to be visible and attached.
		assertTrue(centre.findViewById(KFResUtil.getResofR(centre).getId("zaltetro_center_onlinechat")).isShown());
	}
}
