/*
 * Exercises the emotion panel against agent001. Clicking grid items inserts faces into the input
 * as code text with an ImageSpan, and item 20 deletes a whole face at once. A picked face is sent
 * as a bracketed code that the agent receives. A received code is drawn by the chat adapter as one
 * ImageSpan in the row's content view.
 */
package com.zaltetro.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.utils.KFResUtil;
import com.zaltetro.standin.KefuServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Faces picked from the grid go into the input, are sent as codes, and received codes render as images. */
@RunWith(RobolectricTestRunner.class)
public class ChatEmotionTest {

	@Test
	public void aFacePickedFromTheGridIsSentAndAReceivedOneRendersAsAnImage() throws Exception {
		KefuServer server = StandIn.start();
		Agent agent = new Agent(server, "agent001", "agent001pass");
		StandIn.visitorLogin();
		KFChatActivity chat = Agent.openChat("").get();
		String visitor = Agent.awaitSession(server, chat);

		Agent.view(chat, "zaltetro_inputbar_emotionbtn").performClick();
		// The main looper runs posted work for 50 ms so the opened panel's ViewPager has its first
		// page as child 0 before it is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		GridView page = (GridView) ((ViewPager) Agent.view(chat, "zaltetro_emotion_viewpager")).getChildAt(0);
		EditText input = (EditText) Agent.view(chat, "zaltetro_inputbar_edittext");
		input.setText("好");
		input.setSelection(1); // as after typing it
		// Item position 1 inserts zaltetro_f002, so positions are zero-based against faces
		// numbered from 1; by the same rule item 13 below is sent as [f014].
		page.performItemClick(null, 1, 1);
		assertEquals("好zaltetro_f002", input.getText().toString());
		assertEquals(1, input.getText().getSpans(0, input.length(), ImageSpan.class).length);
		page.performItemClick(null, 20, 20); // the delete key takes the whole face
		assertEquals("好", input.getText().toString());

		page.performItemClick(null, 13, 13);
		// An empty string adds nothing, so the send carries the input as it stands: "好" and the
		// face from item 13, which the agent receives as 好[f014].
		Agent.type(chat, "");
		StandIn.await("face sent", 5000, () -> agent.got("好[f014]"));

		agent.say(visitor, "谢谢[f001]");
		StandIn.await("face shown", 5000, () -> Agent.row(chat, "谢谢[f001]") != null);
		int row = Agent.rows(chat).indexOf(Agent.row(chat, "谢谢[f001]"));
		// The adapter's getView is called directly with the row's index, so the rendered row is
		// checked without scrolling the list.
		TextView content = chat.chatAdapter.getView(row, null, chat.messageListView)
				.findViewById(KFResUtil.getResofR(chat).getId("zaltetro_message_item_content"));
		assertTrue(((Spanned) content.getText()).getSpans(0, content.length(), ImageSpan.class).length == 1);
	}
}
