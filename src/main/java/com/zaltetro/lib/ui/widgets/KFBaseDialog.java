package com.zaltetro.lib.ui.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

/**
 * 对话框基类：无标题栏，内容为构造时传入的布局
 */
public class KFBaseDialog extends Dialog {

	/**
	 * Layout resource id, usually from KFResUtil.getLayout.
	 */
	private int layoutResId;

	public KFBaseDialog(Context context, int layoutResId) {
		super(context);
		this.layoutResId = layoutResId;
	}

	/**
	 * Sets the content view, so subclasses can call findViewById right after super.onCreate.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layoutResId);
	}
}
