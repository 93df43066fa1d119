package com.zaltetro.lib.utils;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * 语音、图片文件保存在外部存储：{sdcard}/zaltetro/voice 与 {sdcard}/zaltetro/image
 */
public class KFFileUtils {
	
	public static final String ROOT_DIR = "zaltetro";
	public static final String VOICE_DIR = "voice";
	public static final String IMAGE_DIR = "image";
	
	public static boolean isSDCardExist(){
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * @return the absolute path of the voice file with that name (recording, download)
	 */
	public static String getVoiceWritePath(String name){
		return new File(getDir(VOICE_DIR), name).getAbsolutePath();
	}
	
	/**
	 * @return the camera output file for that name; ".jpg" is added unless the name ends with an image extension
	 */
	public static File getTempImage(String name){
		String lower = name.toLowerCase(Locale.US);
		if(!(lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png") || lower.endsWith(".bmp") || lower.endsWith(".gif")))
			name = name + ".jpg";
		
		return new File(getDir(IMAGE_DIR), name);
	}
	
	/**
	 * Saves the bitmap as JPEG in the image directory.
	 * @return the file path, null on failure
	 */
	public static String savePhotoToSDCard(String name, Bitmap bitmap){
		if(bitmap == null || !isSDCardExist())
			return null;
		
		File file = new File(getDir(IMAGE_DIR), name);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			if(!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out))
			{
				out.close();
				out = null;
				file.delete();
				return null;
			}
			out.flush();
			return file.getAbsolutePath();
		} catch (IOException e) {
			KFLog.d(e.toString());
			file.delete();
			return null;
		} finally {
			if(out != null)
			{
				try {
					out.close();
				} catch (IOException e) {
					KFLog.d(e.toString());
				}
			}
		}
	}
	
	private static File getDir(String subDir){
		File dir = new File(new File(Environment.getExternalStorageDirectory(), ROOT_DIR), subDir);
		if(!dir.exists() && !dir.mkdirs())
		{
			KFLog.d("cannot create " + dir.getAbsolutePath());
		}
		return dir;
	}
}
