package com.zaltetro.lib.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.ui.adapter.FAQExpandableAdapter;
import com.zaltetro.lib.ui.entity.KFFAQEntity;
import com.zaltetro.lib.utils.KFResUtil;

import java.util.ArrayList;

/**
 * 常见问题：某个FAQ分类下的问题与答案
 *
 * Started with the section's "id" and "content" (shown as the title). Asks the server for the
 * section's items and lists each FAQ_SECTION_ITEMS_RECEIVED whose "id" is this section; a tap on
 * a question opens its answer.
 */
public class KFFAQDetailActivity extends KFFAQBaseActivity {

	private String sectionId;

	private ExpandableListView itemListView;
	private FAQExpandableAdapter itemAdapter;
	private ArrayList<KFFAQEntity> items = new ArrayList<KFFAQEntity>();

	// Items from the server, one broadcast each
	private BroadcastReceiver itemReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!sectionId.equals(intent.getStringExtra("id"))) {
				return;
			}
			KFFAQEntity entity = new KFFAQEntity(intent.getStringExtra("question"),
					intent.getStringExtra("answer"));
			// An item already listed is not added again, e.g. when another screen asked too.
			for (KFFAQEntity item : items) {
				if (item.getQuestion().equals(entity.getQuestion())
						&& item.getAnswer().equals(entity.getAnswer())) {
					return;
				}
			}
			items.add(entity);
			itemAdapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setUp("zaltetro_faq_detail_activity");

		sectionId = getIntent().getStringExtra("id");
		if (sectionId == null) {
			sectionId = "";
		}
		String content = getIntent().getStringExtra("content");

		if (content != null) {
			TextView titleView = (TextView) findViewById(KFResUtil.getResofR(this).getId("zaltetro_titlebar_title_textview"));
			titleView.setText(content);
		}

		itemListView = (ExpandableListView) findViewById(KFResUtil.getResofR(this).getId("zaltetro_faq_detail_listview"));
		itemListView.setEmptyView(findViewById(KFResUtil.getResofR(this).getId("zaltetro_faq_detail_empty_textview")));
		itemAdapter = new FAQExpandableAdapter(this, items);
		itemListView.setAdapter(itemAdapter);

		// Registered before the query, so no answer is missed; kept until onDestroy.
		registerAppReceiver(itemReceiver, "com.zaltetro.lib.action.FAQ_SECTION_ITEMS_RECEIVED");

		KFAPIs.queryFAQItems(sectionId, this);
	}
}
