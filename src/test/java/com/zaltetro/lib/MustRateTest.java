/*
 * Uses RateTest.chatWithAgent with mustRate true, so pressing back in the chat opens a
 * KFRateDialog instead of leaving. Back on the dialog, a one-star submit with no comment and
 * cancel must all leave the chat open. A second round of back presses and a submit must then close
 * the session and finish the chat. pressBackTwice compares against the dialog shown before the
 * presses, so each call must produce a fresh dialog.
 */
package com.zaltetro.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.ui.widgets.KFRateDialog;
import com.zaltetro.standin.KefuServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** With mustrate, leaving the chat asks for a rating, and only a sent rating closes it. */
@RunWith(RobolectricTestRunner.class)
public class MustRateTest {

	@Test
	public void leavingNeedsARatingAndARefusedOneDoesNotCount() throws Exception {
		KefuServer server = StandIn.start();
		// The agent logs in before chatWithAgent, which waits until agent001 is assigned to the
		// visitor.
		Agent agent = new Agent(server, "agent001", "agent001pass");
		KFChatActivity chat = RateTest.chatWithAgent(server, true);
		String visitor = KFAPIs.getUsername(chat);

		Dialog dialog = pressBackTwice(chat);
		// Down and up are both sent, as a real key press would deliver them.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(dialog.isShowing()); // back is refused
		RateTest.tap(dialog, "zaltetro_ratebtn_1");
		RateTest.tap(dialog, "zaltetro_rate_comment_submit"); // no comment: refused
		RateTest.tap(dialog, "zaltetro_rate_comment_cancel");
		assertFalse(chat.isFinishing());

		dialog = pressBackTwice(chat); // asked again, not closed unrated
		// No star is tapped on this fresh dialog, yet the record checked below reads 5.
		RateTest.tap(dialog, "zaltetro_rate_comment_submit"); // five stars
		StandIn.await("session closed", 10000, () -> server.sessionOf(visitor, "demo") == null);
		// Exactly one rate5 record, so the refused one-star submit sent nothing to the server.
		assertEquals(1, server.records("rate5").size());
		assertEquals("5", server.records("rate5").get(0).get("rate"));
		assertEquals(1, server.records("close-chat-session").size());
		assertTrue(chat.isFinishing());
		// Ends the agent's link so it does not outlive the test.
		agent.connection.disconnect();
	}

	/**
	 * Sends two full back presses, pumps pending work so a dialog can appear, then asserts that
	 * the latest dialog is a showing KFRateDialog different from the one before.
	 */
	private static Dialog pressBackTwice(KFChatActivity chat) {
		Dialog before = ShadowDialog.getLatestDialog();
		for (int i = 0; i < 2; i++) {
			chat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			chat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
		StandIn.pump();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof KFRateDialog && dialog != before && dialog.isShowing());
		return dialog;
	}
}
