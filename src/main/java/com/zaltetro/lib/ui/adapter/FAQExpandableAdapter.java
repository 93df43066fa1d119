/*
 * Adapter for an expandable FAQ list. Each element of entities is a KFFAQEntity, shown as one
 * group row with its question and exactly one child row with its answer. Group and child rows are
 * inflated from two layouts looked up by name and reused through convertView. Each row keeps its
 * TextView in a DetailHolder tag, so findViewById runs only once per row. Group ids and child ids
 * are plain positions.
 */
package com.zaltetro.lib.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.zaltetro.lib.ui.entity.KFFAQEntity;
import com.zaltetro.lib.utils.KFResUtil;

import java.util.ArrayList;

public class FAQExpandableAdapter extends BaseExpandableListAdapter{

	private LayoutInflater inflater;
	/**
	 * This is a raw list, so every element must be a KFFAQEntity; otherwise the casts in getChild
	 * and getGroup throw ClassCastException.
	 */
	private ArrayList entities;
	private Context context;
	
	public FAQExpandableAdapter(Context context, ArrayList entities)
	{
		super();
		this.context = context;
		this.entities = entities;
		inflater = LayoutInflater.from(context);
	}
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// childPosition is ignored because every group has a single child, so the answer depends
		// only on groupPosition.
		KFFAQEntity entity = (KFFAQEntity)entities.get(groupPosition);
		return entity.getAnswer();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Only child position 0 exists, so this returns 0.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		DetailHolder holder = null;
		if (convertView == null)
		{
			// Because null is passed as the parent, inflate does not apply the parent's layout
			// params to the root.
			convertView = inflater.inflate(KFResUtil.getResofR(context).getLayout("zaltetro_faq_detailansweritem"),null);
			holder = new DetailHolder();
			holder.text = (TextView)convertView.findViewById(KFResUtil.getResofR(context).getId("zaltetro_faq_answer"));
			convertView.setTag(holder);
		}
		else
			holder = (DetailHolder)convertView.getTag();
		
		holder.text.setTextColor(Color.BLACK);
		// The text comes from getChild(...).toString(), so a null answer throws
		// NullPointerException here.
		holder.text.setText(getChild(groupPosition,childPosition).toString()); 
		
		return convertView; 
	}			

	@Override
	public int getChildrenCount(int groupPosition) {
		// The count is fixed at one, because the answer is the only child of each question.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		KFFAQEntity entity = (KFFAQEntity)entities.get(groupPosition);
		return entity.getQuestion();
	}

	@Override
	public int getGroupCount() {
		return entities.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}						 

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		DetailHolder holder = null;
		if (convertView == null)
		{
			convertView = inflater.inflate(KFResUtil.getResofR(context).getLayout("zaltetro_faq_detailitem"),null);
			holder = new DetailHolder();
			holder.text = (TextView)convertView.findViewById(KFResUtil.getResofR(context).getId("zaltetro_faq_question"));
			convertView.setTag(holder);
		}
		else
			holder = (DetailHolder)convertView.getTag();
		
		holder.text.setTextColor(Color.BLACK);
		holder.text.setText(getGroup(groupPosition).toString()); 
		
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
