/*
 * Click handler for one FAQ section row. It starts KFFAQDetailActivity through the adapter's
 * context and passes the section's id and content as the extras "id" and "content".
 */
package com.zaltetro.lib.ui.adapter;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

import com.zaltetro.lib.ui.activity.KFFAQDetailActivity;
import com.zaltetro.lib.ui.entity.KFFAQSectionEntity;

class SectionClickListener implements OnClickListener{

	final FAQSectionAdapter adapter;
	final KFFAQSectionEntity entity;
	SectionClickListener(FAQSectionAdapter adapter, KFFAQSectionEntity entity)
	{
		this.adapter = adapter;
		this.entity = entity;
	}
	@Override
	public void onClick(View v) {
		Intent i = new Intent(adapter.context, KFFAQDetailActivity.class);
		i.putExtra("id", entity.getId());
		i.putExtra("content", entity.getContent());
		// adapter.context must be able to start activities; a non-Activity context would need
		// FLAG_ACTIVITY_NEW_TASK.
		adapter.context.startActivity(i);
	}

}
