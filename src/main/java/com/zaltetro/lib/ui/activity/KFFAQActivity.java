package com.zaltetro.lib.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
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
public class KFFAQActivity extends Activity implements OnClickListener {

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
		setContentView(KFResUtil.getResofR(this).getLayout("zaltetro_faq_activity"));

		workgroupName = getIntent().getStringExtra("workgroupname");

		findViewById(KFResUtil.getResofR(this).getId("zaltetro_titlebar_back_btn")).setOnClickListener(this);

		sectionListView = (ListView) findViewById(KFResUtil.getResofR(this).getId("zaltetro_faq_listview"));
		sectionListView.setEmptyView(findViewById(KFResUtil.getResofR(this).getId("zaltetro_faq_empty_textview")));
		sectionAdapter = new FAQSectionAdapter(this, sections);
		sectionListView.setAdapter(sectionAdapter);

		// Registered before the query, so no answer is missed; kept until onDestroy.
		IntentFilter filter = new IntentFilter("com.zaltetro.lib.action.FAQ_SECTION_RECEIVED");
		registerAppReceiver(sectionReceiver, filter);

		KFAPIs.queryFAQ(workgroupName, this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(sectionReceiver);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == KFResUtil.getResofR(this).getId("zaltetro_titlebar_back_btn")) {
			finish();
		}
	}

	/* Registers a receiver for broadcasts sent from within this app only */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
}
