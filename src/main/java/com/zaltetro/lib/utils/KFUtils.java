package com.zaltetro.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Vibrator;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class KFUtils {
	
	// 宿主app AndroidManifest.xml <application> 中的 meta-data 名称
	public static final String META_APPKEY = "com.zaltetro.lib.APPKEY";
	
	// 消息时间戳格式（数据库 timestamp 字段、消息扩展 Msgtimestamp、登录时间）
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	// 两条消息相隔超过5分钟才显示时间
	private static final long SHOW_TIME_INTERVAL = 5 * 60 * 1000;
	
	private static Toast toast = null;
	
	/**
	 * Toasts the string resource with that name; the toast is kept for cancelToast.
	 */
	public static void showToast(String resName, Context context){
		int resId = KFResUtil.getResofR(context).getString(resName);
		if(resId == 0)
			return;
		
		cancelToast();
		toast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	public static void cancelToast(){
		if(toast != null)
		{
			toast.cancel();
			toast = null;
		}
	}
	
	/**
	 * 收到新消息时震动
	 */
	public static void doVibrate(Context context){
		try {
			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			if(vibrator != null && vibrator.hasVibrator())
			{
				vibrator.vibrate(new long[] { 0, 200 }, -1);
			}
		} catch (SecurityException e) {
			// 宿主app没有声明 android.permission.VIBRATE
			KFLog.d(e.toString());
		}
	}
	
	/**
	 * @return the host app's key (meta-data com.zaltetro.lib.APPKEY), "" when missing
	 */
	public static String getAppKey(Context context){
		return KFSettingsManager.getMetaData(context, META_APPKEY);
	}
	
	/**
	 * @return the current time as "yyyy-MM-dd HH:mm:ss"
	 */
	public static String getDate(){
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
	}
	
	/**
	 * @return a new unique id on every call
	 */
	public static String getMessageId(){
		return UUID.randomUUID().toString().replace("-", "");
	}
	
	/**
	 * @return a file name part, e.g. "20161103142530123"
	 */
	public static String getPictureTimestamp(){
		return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
	}
	
	/**
	 * @return a file name part without '/', '.' or '_', e.g. "20161103142530123"
	 */
	public static String getVoiceTimestamp(){
		return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
	}
	
	public static int getScreenWidth(Context context){
		return context.getResources().getDisplayMetrics().widthPixels;
	}
	
	/**
	 * @return the scheme for links in messages, "zaltetro://" + package name
	 */
	public static String getUrlScheme(Context context){
		return "zaltetro://" + context.getPackageName();
	}
	
	/**
	 * 是否魅族Flyme系统
	 */
	public static boolean isFlyme(){
		String display = Build.DISPLAY;
		return display != null && display.toLowerCase(Locale.US).contains("flyme");
	}
	
	/**
	 * Shows or hides the soft keyboard of the activity's focused view.
	 */
	public static void showSysSoftKeybord(Context context, boolean show){
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm == null || !(context instanceof Activity))
			return;
		
		Activity activity = (Activity) context;
		View view = activity.getCurrentFocus();
		if(show)
		{
			if(view != null)
				imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
		else
		{
			if(view == null && activity.getWindow() != null)
				view = activity.getWindow().getDecorView();
			if(view != null)
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	
	/**
	 * @return whether a message at timestamp shows its time: the first one, or more than 5 minutes after the previous one
	 */
	public static boolean showTime(String timestamp, String prevTimestamp){
		Date date = parseDate(timestamp);
		Date prevDate = parseDate(prevTimestamp);
		
		if(date == null)
			return false;
		if(prevDate == null)
			return true;
		
		return Math.abs(date.getTime() - prevDate.getTime()) > SHOW_TIME_INTERVAL;
	}
	
	/**
	 * @return "HH:mm" today, "MM-dd HH:mm" this year, else "yyyy-MM-dd HH:mm" (12-hour clock if the device uses it)
	 */
	public static CharSequence friendlyTime(String timestamp, Context context){
		Date date = parseDate(timestamp);
		if(date == null)
			return timestamp == null ? "" : timestamp;
		
		String time = android.text.format.DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a";
		
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		
		String pattern;
		if(now.get(Calendar.YEAR) == then.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR))
			pattern = time;
		else if(now.get(Calendar.YEAR) == then.get(Calendar.YEAR))
			pattern = "MM-dd " + time;
		else
			pattern = "yyyy-MM-dd " + time;
		
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}
	
	private static Date parseDate(String timestamp){
		if(timestamp == null || timestamp.trim().length() == 0)
			return null;
		
		try {
			return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(timestamp.trim());
		} catch (ParseException e) {
			KFLog.d(e.toString());
			return null;
		}
	}
}
