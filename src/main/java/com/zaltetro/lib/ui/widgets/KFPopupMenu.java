/*
 * Drop-down menu of text items built on a PopupWindow holding a ListView. Callers add strings with
 * addItem or addItems, register a KFPopupMenu.OnItemClickListener and call showAsDropDown; the
 * inner PopAdapter renders the shared items list, and a row click reports its position to the
 * listener and closes the window.
 */
package com.zaltetro.lib.ui.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zaltetro.lib.utils.KFResUtil;

import java.util.ArrayList;

/** 顶部设置列表 */
public class KFPopupMenu implements AdapterView.OnItemClickListener {
	
	private PopupWindow popupWindow; 
	private KFPopupMenu.OnItemClickListener itemClickListener;
	/**
	 * 该listView是在设置PopupWindow UI的时候，功能选项ListView。
	 */
	private ListView listView; 
	/**
	 * Menu entries in display order, read directly by PopAdapter; a click's position indexes this
	 * list. No notifyDataSetChanged call is made here, so add entries before showing the menu.
	 */
	ArrayList items;
	Context context;
	LayoutInflater inflater;
	
	@SuppressWarnings("unchecked")
	public KFPopupMenu(Context context) {
		this.context = context;
		// A capacity of 5 only presizes the list; it grows past that as items are added.
		items = new ArrayList(5);
		
		inflater = (LayoutInflater) context.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		//初始化PopupWindow UI
		@SuppressLint("InflateParams")
		View view = this.inflater.inflate(KFResUtil.getResofR(context).getLayout("zaltetro_popup_menu"), null);
		this.listView = (ListView)view.findViewById(KFResUtil.getResofR(context).getId("zaltetro_popup_menu_listView"));
		this.listView.setAdapter(new KFPopupMenu.PopAdapter(this));
		this.listView.setOnItemClickListener(this);
		// Width comes from the zaltetro_popup_menu_width dimension in pixels; height wraps the
		// list's content.
		this.popupWindow = new PopupWindow(view, 
				context.getResources().getDimensionPixelSize(KFResUtil.getResofR(context).getDimen("zaltetro_popup_menu_width"))
				, LayoutParams.WRAP_CONTENT);
		// Sets a fully transparent background; on older platform versions a PopupWindow only
		// reacts to outside touches when a background is set, which the setOutsideTouchable call
		// in showAsDropDown relies on.
		this.popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));

	}

	/**
	 * The listener is optional; with none set, a click just closes the menu. Example:
	 * addItems({"A","B"}) then addItem("C"), and tapping C reports position 2.
	 */
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		if (this.itemClickListener != null) {
			this.itemClickListener.onItemClick(position);
		}
		this.dismiss();	
	}
	
	public void setOnItemClickListener(KFPopupMenu.OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}
	
	public void addItems(String[] items) {
		for (String s : items) {
			this.items.add(s);
		}
	}
	
	public void addItem(String item) {
		this.items.add(item);
	}

	/**
	 * 用来设置PopupWindow的显示位置。
	 * @param parent
	 */
	public void showAsDropDown(View parent) {
		// Offset 10 px right and down by the zaltetro_popup_menu_yoff dimension. Focus and outside
		// touch are set after showing, so update() is needed to apply them to the visible window.
		this.popupWindow.showAsDropDown(parent, 10, context.getResources().getDimensionPixelSize(KFResUtil.getResofR(context).getDimen("zaltetro_popup_menu_yoff")));
		// 使其聚集
		this.popupWindow.setFocusable(true);
		// 设置允许在外点击消失
		this.popupWindow.setOutsideTouchable(true);
		// 刷新状态
		this.popupWindow.update();		
	}
	
	public void dismiss() {
		this.popupWindow.dismiss();
	}
	
	/**
	 * 在popupWindow显示功能选项菜单的时候，单击某一项后的监听器，需要实现它
	 */
	public interface OnItemClickListener { 
		public void onItemClick(int position);
	}
	
	private final class PopAdapter extends BaseAdapter {
		final KFPopupMenu menu;
		
		PopAdapter(KFPopupMenu menu) {
			this.menu = menu;
		}

		public int getCount() {
			return this.menu.items.size();
		}

		public Object getItem(int position) {
			return this.menu.items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycles rows: a new row is inflated and given a ViewHolder only when convertView is
		 * null; otherwise the holder cached in its tag is reused, skipping findViewById.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			KFPopupMenu.PopAdapter.ViewHolder holder;
			if (convertView == null) {
				// 按指定模板生成显示对象
				convertView = this.menu.inflater.inflate(KFResUtil.getResofR(this.menu.context).getLayout("zaltetro_popup_menu_item"), null);
				//优化Adapter，缓存已经inflate的对象
				holder = new KFPopupMenu.PopAdapter.ViewHolder(this);
				convertView.setTag(holder);	
				holder.textView = (TextView)convertView.findViewById(KFResUtil.getResofR(this.menu.context).getId("zaltetro_menu_item_textView"));
			} else {			
				holder = (KFPopupMenu.PopAdapter.ViewHolder)convertView.getTag();
			}
			//显示文字
			holder.textView.setText((CharSequence)this.menu.items.get(position));

			return convertView;
		}
		
		final class ViewHolder {		

			TextView textView;
			final KFPopupMenu.PopAdapter adapter;

			ViewHolder(KFPopupMenu.PopAdapter adapter) {
				this.adapter = adapter;
			}
		}
	}

}
