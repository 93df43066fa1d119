/*
 * Adapter for a plain list of FAQ sections. items holds KFFAQSectionEntity objects, and each one
 * is shown as one row with its content text. Every getView call attaches a new
 * SectionClickListener bound to that row's entity, plus a ContextMenuListener. The context field
 * is package-visible because SectionClickListener starts activities through it.
 */
package com.zaltetro.lib.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaltetro.lib.ui.entity.KFFAQSectionEntity;
import com.zaltetro.lib.utils.KFResUtil;

import java.util.List;

public class FAQSectionAdapter extends BaseAdapter{

	private LayoutInflater inflater;
	private List items;
	Context context;
	
	public FAQSectionAdapter(Context context, List items)
	{
		super();
		this.context = context;
		this.items = items;
		inflater = LayoutInflater.from(context);
		
	}
	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SectionHolder holder = null;
		if (convertView == null)
		{
			convertView = inflater.inflate(KFResUtil.getResofR(context).getLayout("zaltetro_faq_sectionitem"),null);
			holder = new SectionHolder();
			holder.text = (TextView)convertView.findViewById(KFResUtil.getResofR(context).getId("zaltetro_faq_question"));
			convertView.setTag(holder);
		}
		else
			holder = (SectionHolder)convertView.getTag();
		
		// The item is read here as a KFFAQSectionEntity; any other element type in items throws
		// ClassCastException.
		KFFAQSectionEntity entity = (KFFAQSectionEntity)items.get(position);
		
		holder.text.setTextColor(Color.BLACK);
		holder.text.setText(entity.getContent());
		
		// The listener is replaced on every bind, not only when the row is inflated. Setting it
		// once would leave a recycled row opening the entity it first showed, not the one it shows
		// now.
		convertView.setOnClickListener(new SectionClickListener(this,entity));
		convertView.setOnCreateContextMenuListener(new ContextMenuListener(this));
		
		return convertView;
	}

}
