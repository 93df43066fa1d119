/*
 * Opens a chat in demo for a logged-in visitor and waits for the show-menu button to become
 * visible. It then checks the labels of menu buttons 1 to 3 and that button 2 starts
 * KFWebBrowserActivity with the orders url as its extra.
 */
package com.zaltetro.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.ui.activity.KFWebBrowserActivity;
import com.zaltetro.lib.utils.KFResUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The menu bar filled from the server's menu, each button opening the browser. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	@Test
	public void menuButtonsShowTheServersLabelsAndOpenTheirUrls() throws Exception {
		StandIn.start();
		StandIn.visitorLogin();
		Activity host = StandIn.host();
		KFAPIs.startChat(host, "demo", "客服", null, true, 0, null, null, true, false, null);
		KFChatActivity chat = StandIn.<KFChatActivity>open(host).get();
		Button showMenu = chat.findViewById(KFResUtil.getResofR(chat).getId("zaltetro_inputbar_showmenu"));

		// Waited for rather than asserted at once, because the button only turns visible some time
		// after the chat opens.
		StandIn.await("menu", 10000, () -> showMenu.getVisibility() == View.VISIBLE);
		showMenu.performClick();
		assertEquals("帮助中心", button(chat, 1).getText().toString());
		assertEquals("我的订单", button(chat, 2).getText().toString());
		assertEquals("联系我们", button(chat, 3).getText().toString());

		button(chat, 2).performClick();
		// Reads the intent the tap started without launching the browser, so the url extra can be
		// checked directly.
		Intent browser = shadowOf(chat).getNextStartedActivity();
		assertEquals(KFWebBrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals("https://www.example.com/orders", browser.getStringExtra("url"));
	}

	/**
	 * Looks up menu button n by its numbered id name; this test numbers the buttons from 1.
	 */
	private static Button button(KFChatActivity chat, int n) {
		return chat.findViewById(KFResUtil.getResofR(chat).getId("zaltetro_menubar_menubtn_" + n));
	}
}
