/*
 * Opens KFSettingsActivity from the chat's right title button. Its clear-records action asks for
 * confirmation, and only the positive answer deletes the stored messages and sets doclear in the
 * result handed back to the chat. The test also checks that the support entry loads its URL in
 * KFWebBrowserActivity and that KFProfileActivity finishes on back. clickClearAndAnswer taps
 * clear, answers the latest alert dialog with the given DialogInterface button, then pumps.
 */
package com.zaltetro.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.ui.activity.KFProfileActivity;
import com.zaltetro.lib.ui.activity.KFSettingsActivity;
import com.zaltetro.lib.ui.activity.KFWebBrowserActivity;
import com.zaltetro.lib.utils.KFResUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

	private static void clickClearAndAnswer(KFSettingsActivity settings, int button) {
		settings.findViewById(KFResUtil.getResofR(settings).getId("zaltetro_clear_message_records")).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
		StandIn.pump();
	}

	@Test
	public void settingsClearTheRecordsAfterOkAndKeepThemAfterCancel() throws Exception {
		Activity host = StandIn.host();
		// Seeds one stored message for the workgroup so clearing has something to remove.
		KFMessageHelper.getMessageHelper(host).addMessage("s1", StandIn.WORKGROUP, "agent001", "你好", 0, 1, 2, "0");
		KFAPIs.startChat(host, StandIn.WORKGROUP, "在线客服", "", false, 0, null, null, false, false, null);
		KFChatActivity chat = StandIn.<KFChatActivity>open(host).get();
		chat.findViewById(KFResUtil.getResofR(chat).getId("zaltetro_titlebar_rightbtn")).performClick();
		// The chat starts the settings screen for result so it can receive doclear back.
		ShadowActivity.IntentForResult started = shadowOf(chat).getNextStartedActivityForResult();
		// Built from the captured intent, since Robolectric does not launch started activities
		// itself.
		KFSettingsActivity settings = Robolectric.buildActivity(KFSettingsActivity.class, started.intent).setup().get();

		clickClearAndAnswer(settings, DialogInterface.BUTTON_NEGATIVE);
		// Cancel keeps the single seeded message.
		assertEquals(1, KFMessageHelper.getMessages(StandIn.WORKGROUP, 0, 10).size());

		clickClearAndAnswer(settings, DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, KFMessageHelper.getMessages(StandIn.WORKGROUP, 0, 10).size());
		settings.findViewById(KFResUtil.getResofR(settings).getId("zaltetro_titlebar_back_btn")).performClick();
		// The back button sets the result that getResultIntent reads here.
		Intent result = shadowOf(settings).getResultIntent();
		assertTrue(result.getBooleanExtra("doclear", false));
		// Delivered to the chat as RESULT_OK through the original request intent, as the system
		// would.
		shadowOf(chat).receiveResult(started.intent, Activity.RESULT_OK, result);

		settings.findViewById(KFResUtil.getResofR(settings).getId("zaltetro_support")).performClick();
		Intent support = shadowOf(settings).getNextStartedActivity();
		KFWebBrowserActivity browser = Robolectric.buildActivity(KFWebBrowserActivity.class, support).setup().get();
		WebView web = browser.findViewById(KFResUtil.getResofR(browser).getId("zaltetro_webbrowser_webview"));
		// The WebView shadow records the last URL the browser asked it to load.
		assertEquals("http://servicedesk.example", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void profileScreenOpensForAnAgentAndBackClosesIt() throws Exception {
		Intent intent = new Intent(StandIn.host(), KFProfileActivity.class).putExtra("agentname", "agent001");
		// The profile screen is built from an intent that names agent001.
		KFProfileActivity profile = Robolectric.buildActivity(KFProfileActivity.class, intent).setup().get();
		profile.findViewById(KFResUtil.getResofR(profile).getId("zaltetro_titlebar_back_btn")).performClick();
		assertTrue(profile.isFinishing());
	}
}
