package com.zaltetro.lib.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.ui.adapter.FAQSectionAdapter;
import com.zaltetro.lib.ui.entity.KFFAQSectionEntity;
import com.zaltetro.lib.utils.KFResUtil;

import java.util.ArrayList;

/**
 * 常见问题：某个工作组的FAQ分类列表
 *
 * Asks the server for the sections of the workgroup (extra "workgroupname") and lists each
 * FAQ_SECTION_RECEIVED as it arrives. A tap on a section opens KFFAQDetailActivity.
 */
public class KFFAQActivity extends KFFAQBaseActivity {

	private String workgroupName;

	private ListView sectionListView;
	private FAQSectionAdapter sectionAdapter;
	private ArrayList<KFFAQSectionEntity> sections = new ArrayList<KFFAQSectionEntity>();

	// Sections from the server, one broadcast each
	private BroadcastReceiver sectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String id = intent.getStringExtra("id");
			String content = intent.getStringExtra("content");
			// A section already listed is not added again, e.g. when another FAQ screen asked too.
			for (KFFAQSectionEntity section : sections) {
				if (section.getId().equals(id == null ? "" : id)) {
					return;
				}
			}
			sections.add(new KFFAQSectionEntity(id, content));
			sectionAdapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setUp("zaltetro_faq_activity");

		workgroupName = getIntent().getStringExtra("workgroupname");

		sectionListView = (ListView) findViewById(KFResUtil.getResofR(this).getId("zaltetro_faq_listview"));
		sectionListView.setEmptyView(findViewById(KFResUtil.getResofR(this).getId("zaltetro_faq_empty_textview")));
		sectionAdapter = new FAQSectionAdapter(this, sections);
		sectionListView.setAdapter(sectionAdapter);

		// Registered before the query, so no answer is missed; kept until onDestroy.
		registerAppReceiver(sectionReceiver, "com.zaltetro.lib.action.FAQ_SECTION_RECEIVED");

		KFAPIs.queryFAQ(workgroupName, this);
	}
}
