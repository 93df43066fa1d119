/*
 * Seeds seven "demo" rows in the message database before the chat opens. It then checks that the
 * chat shows the newest five and that pulling the list down pages in the older two. It also checks
 * that the long-press menu copies and deletes a row, and that clearMessageRecords empties storage.
 * pull() scrolls to the top and feeds a down, move, up touch sequence to trigger the
 * pull-to-refresh header.
 */
package com.zaltetro.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.ui.activity.KFChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The chat opens with its title and stored history; long-press copy/delete and clearMessageRecords. */
@RunWith(RobolectricTestRunner.class)
public class ChatRecordsTest {

	static void pull(KFChatActivity chat) {
		chat.messageListView.scrollToTop();
		shadowOf(Looper.getMainLooper()).idle();
		// Between DOWN and MOVE only y changes, from 0 to 400, which makes a downward drag from
		// the list's top; the looper was idled first so the scroll to the top has taken effect.
		chat.messageListView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		chat.messageListView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 400, 0));
		chat.messageListView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 400, 0));
	}

	@Test
	public void startChatShowsTheHistoryWhichLongPressAndClearMessageRecordsRemove() throws Exception {
		Activity host = StandIn.host();
		KFMessageHelper db = KFMessageHelper.getMessageHelper(host);
		for (int i = 0; i < 4; i++) {
			db.addMessage("s1", "demo", "agent001", "更早的" + i, 0, 1, 2, "0");
		}
		db.addMessage("s1", "demo", "agent001", "第一条", 0, 1, 2, "0");
		db.addMessage("s1", "demo", "agent001", "第二条", 1, 1, 2, "0");
		db.addMessage("s1", "demo", "agent001", "第三条", 0, 1, 2, "0");
		KFChatActivity chat = Agent.openChat("").get();
		assertEquals("在线客服", ((TextView) Agent.view(chat, "zaltetro_titlebar_title_textview")).getText().toString());
		assertEquals(5, Agent.rows(chat).size()); // count 5: the 5 newest

		// Pulling down loads 2 older rows; the spinner closes after each pull, also the second, which loads nothing
		pull(chat);
		// Seven rows are stored and five are shown (更早的2 through 第三条), so the first pull adds 更早的0
		// and 更早的1 and the second has nothing left to load.
		pull(chat);
		assertEquals("更早的0", Agent.rows(chat).get(0).getContent());
		ViewGroup header = (ViewGroup) chat.messageListView.getAdapter().getView(0, null, chat.messageListView);
		assertEquals(View.GONE, ((ViewGroup) ((ViewGroup) header.getChildAt(0)).getChildAt(0)).getChildAt(0).getVisibility());

		// Long press on "第二条" (the pull-to-refresh header is list position 0)
		int position = Agent.rows(chat).indexOf(Agent.row(chat, "第二条")) + chat.messageListView.getHeaderViewsCount();
		chat.messageListView.getOnItemLongClickListener().onItemLongClick(chat.messageListView, null, position, 0);
		// Menu item 1 copies the row's text to the clipboard; item 2, used below, deletes the row.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("第二条", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		chat.messageListView.getOnItemLongClickListener().onItemLongClick(chat.messageListView, null, position, 0);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		// Deleting 第二条 leaves 6 of the 7 stored rows, and the limit of 10 is large enough to
		// return them all.
		assertEquals(6, KFMessageHelper.getMessages("demo", 0, 10).size());

		KFAPIs.clearMessageRecords("demo", host);
		assertTrue(KFMessageHelper.getMessages("demo", 0, 10).isEmpty());
		assertTrue(db.clearAllMessagesWithWorkgroup("demo")); // nothing left to clear is cleared all the same
	}
}
