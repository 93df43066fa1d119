/*
 * Covers the FAQ screens and the chat's FAQ button. The first test opens the section list for
 * StandIn.WORKGROUP and waits for two sections. It taps the second section, "Orders", then checks
 * the detail screen's title and its three questions, whose answers are expandable children. The
 * second test starts the chat twice. When the callback's userSelfFaqAction returns true, the FAQ
 * button calls OnFaqButtonClicked and starts no activity. When the callback is null, the button
 * starts KFFAQActivity with the workgroup name as an extra.
 */
package com.zaltetro.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.interfaces.KFCallBack;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.ui.activity.KFFAQActivity;
import com.zaltetro.lib.ui.activity.KFFAQDetailActivity;
import com.zaltetro.lib.utils.KFResUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaqScreensTest {

	/**
	 * Looks up a view id by its resource name through KFResUtil.
	 */
	private static int id(Activity a, String name) {
		return KFResUtil.getResofR(a).getId(name);
	}

	/**
	 * Reads a TextView's text inside an adapter row; the id is resolved from the row's own
	 * context, so no activity is needed.
	 */
	private static String text(View row, String name) {
		return ((TextView) row.findViewById(KFResUtil.getResofR(row.getContext()).getId(name))).getText().toString();
	}

	@Test
	public void faqShowsTheSectionsThenASectionsQuestionsAndAnswers() throws Exception {
		StandIn.start();
		StandIn.visitorLogin();
		Activity host = StandIn.host();
		KFAPIs.showFAQ(host, StandIn.WORKGROUP);

		KFFAQActivity faq = StandIn.<KFFAQActivity>open(host).get();
		ListView sections = faq.findViewById(id(faq, "zaltetro_faq_listview"));
		// The section list is filled after the screen opens, so its count is polled for up to 10 s
		// rather than read once.
		StandIn.await("FAQ sections", 10000, () -> sections.getAdapter().getCount() == 2);
		View orders = sections.getAdapter().getView(1, null, sections);
		assertEquals("Orders", text(orders, "zaltetro_faq_question"));
		orders.performClick();

		// The detail screen is opened from the intent recorded when the FAQ screen handled the
		// tap.
		KFFAQDetailActivity detail = StandIn.<KFFAQDetailActivity>open(faq).get();
		assertEquals("Orders", ((TextView) detail.findViewById(id(detail, "zaltetro_titlebar_title_textview"))).getText().toString());
		ExpandableListView items = detail.findViewById(id(detail, "zaltetro_faq_detail_listview"));
		ExpandableListAdapter adapter = items.getExpandableListAdapter();
		StandIn.await("FAQ items", 10000, () -> adapter.getGroupCount() == 3);
		assertEquals("How do I track my order", text(adapter.getGroupView(0, false, null, items), "zaltetro_faq_question"));
		// getChildView(2, 0) is the first answer under the third question, since groups and
		// children are both zero-based.
		assertEquals("Refunds are paid within seven days after the parcel arrives.",
				text(adapter.getChildView(2, 0, true, null, items), "zaltetro_faq_answer"));
	}

	@Test
	public void theChatsFaqButtonGoesToTheHostWhenItAsks() throws Exception {
		final int[] clicks = {0};
		KFCallBack callback = new KFCallBack() {
			public Boolean useTopRightBtnDefaultAction() { return true; }
			public void OnChatActivityTopRightButtonClicked() { }
			public Boolean userSelfFaqAction() { return true; }
			public void OnFaqButtonClicked() { clicks[0]++; }
			public void OnECGoodsImageViewClicked(String imageViewUrl) { }
			public void OnECGoodsTitleDetailClicked(String titleDetail) { }
			public void OnECGoodsPriceClicked(String goodsPrice) { }
			public void OnEcGoodsInfoClicked(String webUrl) { }
		};
		Activity host = StandIn.host();
		KFAPIs.startChat(host, StandIn.WORKGROUP, "在线客服", "", false, 0, null, null, false, false, callback);
		KFChatActivity chat = StandIn.<KFChatActivity>open(host).get();
		chat.findViewById(id(chat, "zaltetro_plus_show_faq_btn")).performClick();
		assertEquals(1, clicks[0]);
		// With no started activity, the host's callback replaced the default FAQ action rather
		// than running alongside it.
		assertNull(shadowOf(chat).getNextStartedActivity());

		KFAPIs.startChat(host, StandIn.WORKGROUP, "在线客服", "", false, 0, null, null, false, false, null);
		chat = StandIn.<KFChatActivity>open(host).get();
		chat.findViewById(id(chat, "zaltetro_plus_show_faq_btn")).performClick();
		Intent faq = shadowOf(chat).getNextStartedActivity();
		assertEquals(KFFAQActivity.class.getName(), faq.getComponent().getClassName());
		// With a null callback, the default path passes the workgroup under the extra key
		// "workgroupname".
		assertEquals(StandIn.WORKGROUP, faq.getStringExtra("workgroupname"));
	}
}
