/*
 * Builds the emoji picker pages. The constructor resolves one drawable id per cell into
 * faceResIds, and getGridViewArrayList then wraps each 21-cell page in a 7-column GridView whose
 * EmotionAdapter reads its own slice of that array. The stored context serves both steps: it
 * supplies resources and screen density, and it becomes each grid's click listener when it
 * implements AdapterView.OnItemClickListener. Adapter item ids are global cell indexes, so a click
 * handler can map a cell back into faceResIds.
 */
package com.zaltetro.lib.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 表情面板：5页，每页21格（7列3行），每页最后一格为删除键
 * 
 * Faces are the drawables "zaltetro_f001".."zaltetro_f105" (f021, f042, f063, f084, f105 are the
 * delete cells and show "zaltetro_emotion_del").
 */
public class KFEmotionMaps {
	
	public static final int PAGE_COUNT = 5;
	public static final int PAGE_SIZE = 21;
	public static final int COLUMNS = 7;
	
	/**
	 * drawable ids indexed by page*21+position, delete cells included
	 */
	public int[] faceResIds;
	
	private Context context;
	
	/**
	 * @param context the chat activity; it receives the grids' item clicks when it is an AdapterView.OnItemClickListener
	 */
	public KFEmotionMaps(Context context) {
		this.context = context;
		
		KFResUtil resUtil = KFResUtil.getResofR(context);
		int deleteResId = resUtil.getDrawable("zaltetro_emotion_del");
		
		// There are 5 × 21 = 105 cells.
		faceResIds = new int[PAGE_COUNT * PAGE_SIZE];
		for(int i = 0; i < faceResIds.length; i++)
		{
			// Every 21st cell (indexes 20, 41, 62, 83 and 104) is the delete key. For example,
			// index 0 loads zaltetro_f001 and index 22 loads zaltetro_f023.
			if((i + 1) % PAGE_SIZE == 0)
				faceResIds[i] = deleteResId;
			else
				faceResIds[i] = resUtil.getDrawable(String.format(Locale.US, "zaltetro_f%03d", i + 1));
		}
	}
	
	/**
	 * @return one GridView per page
	 */
	public ArrayList getGridViewArrayList(){
		ArrayList gridViews = new ArrayList();
		
		// 5dp, rounded to pixels, is used both as the grid padding and as the spacing in each
		// direction.
		int padding = dip2px(5);
		for(int page = 0; page < PAGE_COUNT; page++)
		{
			GridView gridView = new GridView(context);
			gridView.setNumColumns(COLUMNS);
			gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			gridView.setGravity(Gravity.CENTER);
			gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
			gridView.setVerticalSpacing(padding);
			gridView.setHorizontalSpacing(padding);
			gridView.setPadding(padding, padding, padding, padding);
			gridView.setVerticalScrollBarEnabled(false);
			gridView.setAdapter(new EmotionAdapter(page));
			
			// Without such a context no click listener is set, and tapping a cell does nothing.
			if(context instanceof AdapterView.OnItemClickListener)
				gridView.setOnItemClickListener((AdapterView.OnItemClickListener) context);
			
			gridViews.add(gridView);
		}
		
		return gridViews;
	}
	
	private int dip2px(float dip){
		// Adding 0.5 before truncating rounds the value: 5dp at density 1.5 gives 7.5 + 0.5, which
		// becomes 8 px.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}
	
	/**
	 * The 21 cells of one page.
	 */
	private class EmotionAdapter extends BaseAdapter {
		
		private int page;
		
		EmotionAdapter(int page) {
			this.page = page;
		}
		
		@Override
		public int getCount() {
			return PAGE_SIZE;
		}
		
		@Override
		public Object getItem(int position) {
			// The global index is page * 21 + position; for example, page 2, position 3 is index
			// 45.
			return Integer.valueOf(faceResIds[page * PAGE_SIZE + position]);
		}
		
		@Override
		public long getItemId(int position) {
			return page * PAGE_SIZE + position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			// A recycled ImageView is reused; otherwise a new one is built that fills its column
			// and is 32dp high.
			if(convertView instanceof ImageView)
			{
				imageView = (ImageView) convertView;
			}
			else
			{
				imageView = new ImageView(context);
				imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, dip2px(32)));
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			
			int resId = faceResIds[page * PAGE_SIZE + position];
			// A resource id of 0 names no drawable, so the image is cleared instead, and a
			// recycled view does not keep the face it showed before.
			if(resId != 0)
				imageView.setImageResource(resId);
			else
				imageView.setImageDrawable(null);
			
			return imageView;
		}
	}
}
