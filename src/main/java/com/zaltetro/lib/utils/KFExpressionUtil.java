package com.zaltetro.lib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情转换
 * 
 * Input field and drawables use the face keys "zaltetro_f001".."zaltetro_f105";
 * messages (database, network) carry the text codes "[f001]".."[f105]".
 */
public class KFExpressionUtil {
	
	private static final Pattern FACE_KEY = Pattern.compile("zaltetro_f(0[0-9]{2}|10[0-5])");
	private static final Pattern FACE_TEXT = Pattern.compile("\\[f(0[0-9]{2}|10[0-5])\\]");
	
	/**
	 * 把输入框中的表情key转换为文字代码，例如 "zaltetro_f001" -> "[f001]"
	 */
	public static String faceToCN(Context context, String content){
		if(content == null)
			return null;
		
		return FACE_KEY.matcher(content).replaceAll("[f$1]");
	}
	
	/**
	 * 把消息中的文字代码转换为表情图片名称，例如 "[f001]" -> "zaltetro_f001"
	 */
	public static String CNtoFace(Context context, String content){
		if(content == null)
			return null;
		
		return FACE_TEXT.matcher(content).replaceAll("zaltetro_f$1");
	}
	
	/**
	 * Replaces each match of regex (a drawable name) with an ImageSpan of that drawable.
	 * Matches that name no drawable stay text.
	 */
	public static SpannableString getExpressionString(Context context, String content, String regex){
		SpannableString spannableString = new SpannableString(content);
		Matcher matcher = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(spannableString);
		KFResUtil resUtil = KFResUtil.getResofR(context);
		
		while(matcher.find())
		{
			int resId = resUtil.getDrawable(matcher.group());
			if(resId == 0)
				continue;
			
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
			if(bitmap == null)
				continue;
			
			ImageSpan imageSpan = new ImageSpan(context, bitmap);
			spannableString.setSpan(imageSpan, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		return spannableString;
	}
}
