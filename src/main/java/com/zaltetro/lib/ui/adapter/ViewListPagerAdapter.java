/*
 * Pager adapter over a fixed list of prebuilt views. instantiateItem adds the view at a position
 * to the ViewPager and returns that same view as the page key, so isViewFromObject is a reference
 * comparison. destroyItem removes the same view, and the container must be a ViewPager.
 */
package com.zaltetro.lib.ui.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;

public class ViewListPagerAdapter extends PagerAdapter{
	private ArrayList views;

	public ViewListPagerAdapter(ArrayList views) {
		this.views = views;
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	@Override
	public int getCount() {
		return views.size();
	}
	
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager)container).removeView((View)views.get(position));
	}
	
	@Override
	public Object instantiateItem(View container, int position) {
		((ViewPager)container).addView((View)views.get(position));
		return views.get(position);
	}
}
