/*
 * Context-menu callback that FAQSectionAdapter attaches to each row. When a menu is requested, it
 * writes only a debug log line and adds no items.
 */
package com.zaltetro.lib.ui.adapter;

import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;

import com.zaltetro.lib.utils.KFLog;

class ContextMenuListener implements OnCreateContextMenuListener{

	final FAQSectionAdapter adapter;
	
	ContextMenuListener(FAQSectionAdapter adapter)
	{
		this.adapter = adapter;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		KFLog.d("setOnCreateContextMenuListener");
	}

}
