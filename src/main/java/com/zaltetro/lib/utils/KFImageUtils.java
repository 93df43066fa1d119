package com.zaltetro.lib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class KFImageUtils {
	
	// 缩略图最长边（dp）
	private static final int THUMBNAIL_SIZE_DP = 120;
	
	/**
	 * Decodes a local image scaled down (inSampleSize) to about 120dp on its longer side.
	 * @return the thumbnail, null when the file cannot be decoded
	 */
	public static Bitmap loadImgThumbnail(String path, Context context){
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		
		if(options.outWidth <= 0 || options.outHeight <= 0)
		{
			KFLog.d("cannot decode " + path);
			return null;
		}
		
		int maxSize = (int) (THUMBNAIL_SIZE_DP * context.getResources().getDisplayMetrics().density);
		int longer = Math.max(options.outWidth, options.outHeight);
		
		int inSampleSize = 1;
		while(longer / (inSampleSize * 2) >= maxSize)
		{
			inSampleSize *= 2;
		}
		
		options.inJustDecodeBounds = false;
		options.inSampleSize = inSampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if(bitmap == null)
			return null;
		
		// scale the rest of the way
		longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if(longer > maxSize)
		{
			float scale = (float) maxSize / longer;
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
			if(scaled != bitmap)
				bitmap.recycle();
			bitmap = scaled;
		}
		
		return bitmap;
	}
}
