/*
 * Help-center screen: onCreate inflates a layout looked up by name through KFResUtil, registers
 * this activity as click handler for four buttons and as item-click handler for the FAQ list, then
 * reads the workgroup name from the launching intent. onClick tells the buttons apart by view id,
 * looking each id up by name again, and the back button closes the screen with finish().
 */
package com.zaltetro.lib.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;

import com.zaltetro.lib.utils.KFResUtil;

/**
 * 帮助中心
 */
public class KFCenterActivity extends Activity implements OnClickListener, OnItemClickListener{

	private Button backButton;
	private Button onlineChatButton;
	private Button hotTelButton;
	private Button feedbackButton;
	private ListView hotFaqList;
	
	private String workgroupName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		 
		super.onCreate(savedInstanceState);
		// This has to run before any findViewById call, because the views exist only once the
		// content layout is set; before that, the lookups below return null.
		setContentView(KFResUtil.getResofR(this).getLayout("zaltetro_activity_kfcenter"));
		
		
		backButton = (Button)findViewById(KFResUtil.getResofR(this).getId("zaltetro_titlebar_back_btn"));
		backButton.setOnClickListener(this);
		
		onlineChatButton = (Button)findViewById(KFResUtil.getResofR(this).getId("zaltetro_center_onlinechat"));
		onlineChatButton.setOnClickListener(this);
		
		hotTelButton = (Button)findViewById(KFResUtil.getResofR(this).getId("zaltetro_center_hottel"));
		hotTelButton.setOnClickListener(this);
		
		feedbackButton = (Button)findViewById(KFResUtil.getResofR(this).getId("zaltetro_center_feedback"));
		feedbackButton.setOnClickListener(this);
		
		hotFaqList = (ListView)findViewById(KFResUtil.getResofR(this).getId("zaltetro_center_hotfaq"));
		hotFaqList.setOnItemClickListener(this);

		// This is null when the launching intent carries no "workgroupname" extra.
		workgroupName = getIntent().getStringExtra("workgroupname");
	}

	@Override
	public void onClick(View v) {
		// An if-else chain is used instead of a switch because these ids come from a lookup at run
		// time, and Java only allows constant expressions as switch labels.
		final int id = v.getId();
		if (id == KFResUtil.getResofR(this).getId("zaltetro_titlebar_back_btn"))
		{
			finish();
		}
		else if (id == KFResUtil.getResofR(this).getId("zaltetro_center_onlinechat"))
		{
			
		}
		else if (id == KFResUtil.getResofR(this).getId("zaltetro_center_hottel"))
		{
			
		}
		else if (id == KFResUtil.getResofR(this).getId("zaltetro_center_feedback"))
		{
			
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}
}
