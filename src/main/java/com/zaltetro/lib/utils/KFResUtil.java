package com.zaltetro.lib.utils;

import android.content.Context;

/**
 * 通过名称查找资源id（库没有自己的R类，资源在宿主app的包名下）
 */
public class KFResUtil {
	
	private Context context;
	
	private KFResUtil(Context context) {
		this.context = context;
	}
	
	public static KFResUtil getResofR(Context context){
		return new KFResUtil(context);
	}
	
	public int getLayout(String name){
		return getIdentifier(name, "layout");
	}
	
	public int getId(String name){
		return getIdentifier(name, "id");
	}
	
	public int getDrawable(String name){
		return getIdentifier(name, "drawable");
	}
	
	public int getDimen(String name){
		return getIdentifier(name, "dimen");
	}
	
	/**
	 * @return the resource id of the string (not the text)
	 */
	public int getString(String name){
		return getIdentifier(name, "string");
	}
	
	// 0 when no resource of that name and type exists
	private int getIdentifier(String name, String type){
		int id = context.getResources().getIdentifier(name, type, context.getPackageName());
		if(id == 0){
			KFLog.d("resource not found: " + type + "/" + name);
		}
		return id;
	}
}
