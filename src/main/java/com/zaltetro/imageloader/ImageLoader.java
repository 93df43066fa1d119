/*
 * Loads images into ImageViews off the main thread, backed by a memory cache and a file cache.
 * displayImage records which url each view wants. It then either serves a memory-cache hit at once
 * or queues loadBitmap on a pool of three daemon threads. loadBitmap reads a local path, or takes
 * a remote url from its MD5-named file in cacheDir and downloads it first if absent, then decodes
 * it scaled down toward the screen width. The bitmap is cached in memory and posted to the main
 * thread, where it is set only if the view still wants that url.
 */
package com.zaltetro.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.zaltetro.lib.utils.KFLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 异步加载网络图片：下载到 cacheDir/zaltetro_images（文件名为url的MD5），解码后在主线程显示
 */
public class ImageLoader {
	
	private static final int TIMEOUT = 30 * 1000;
	
	/**
	 * Guarded by the class lock in getInstance, and replaced whenever a different application
	 * context arrives.
	 */
	private static ImageLoader instance = null;
	
	private Context context;
	private File cacheDir;
	private Handler handler;
	private ExecutorService executor;
	private LruCache<String, Bitmap> memoryCache;
	// the url each ImageView should show last (rows are recycled)
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	
	private ImageLoader(Context context) {
		this.context = context;
		cacheDir = new File(context.getCacheDir(), "zaltetro_images");
		if(!cacheDir.exists())
			cacheDir.mkdirs();
		handler = new Handler(Looper.getMainLooper());
		executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable, "zaltetro-imageloader");
				thread.setDaemon(true);
				return thread;
			}
		});
		
		// Measured in bytes to match sizeOf, so the cache holds about an eighth of the heap limit,
		// e.g. 32 MB of a 256 MB heap; the min keeps the cast within int range.
		int cacheSize = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
		memoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
	}
	
	public static synchronized ImageLoader getInstance(Context context){
		Context appContext = context.getApplicationContext();
		// Some contexts give no application context, and then the given one is kept.
		if(appContext == null)
			appContext = context;
		
		if(instance == null || instance.context != appContext)
		{
			instance = new ImageLoader(appContext);
		}
		
		return instance;
	}
	
	/**
	 * Shows the image of url in imageView once it is downloaded; a null or empty url does nothing.
	 * @param skipMemoryCache true: decode again from the cached file
	 */
	public void displayImage(final String url, final ImageView imageView, final boolean skipMemoryCache){
		if(url == null || url.trim().length() == 0 || imageView == null)
			return;
		
		// This is stored before the cache check, so a load still queued for an earlier url of this
		// view sees a mismatch and does not overwrite it.
		imageViews.put(imageView, url);
		
		if(!skipMemoryCache)
		{
			Bitmap bitmap = memoryCache.get(url);
			if(bitmap != null)
			{
				imageView.setImageBitmap(bitmap);
				return;
			}
		}
		
		// This is read on the calling thread, and the floor of 1 keeps the sampling loop in
		// loadBitmap bounded.
		final int maxSize = Math.max(context.getResources().getDisplayMetrics().widthPixels, 1);
		executor.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = loadBitmap(url, maxSize);
				if(bitmap == null)
					return;
				
				// The bitmap is cached even when skipMemoryCache was set, so later calls without
				// it get a hit.
				memoryCache.put(url, bitmap);
				handler.post(new Runnable() {
					public void run() {
						// the row may show another message by now
						if(url.equals(imageViews.get(imageView)))
							imageView.setImageBitmap(bitmap);
					}
				});
			}
		});
	}
	
	/**
	 * @return the cache file of url (it exists once the image was downloaded)
	 */
	public File getImageFile(String url){
		return new File(cacheDir, hash(url));
	}
	
	private Bitmap loadBitmap(String url, int maxSize){
		File file;
		if(url.startsWith("http://") || url.startsWith("https://"))
		{
			file = getImageFile(url);
			// An existing file is reused as is, so a url is downloaded at most once per cached
			// file.
			if(!file.exists() && !download(url, file))
				return null;
		}
		else
		{
			// a local path
			file = new File(url);
			if(!file.exists())
				return null;
		}
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions; a non-positive width or height means the file
		// is not a decodable image.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		if(options.outWidth <= 0 || options.outHeight <= 0)
		{
			KFLog.d("ImageLoader cannot decode " + url);
			return null;
		}
		
		int inSampleSize = 1;
		int longer = Math.max(options.outWidth, options.outHeight);
		// Halves until one more halving would fall below maxSize, e.g. a 4000x3000 image with
		// maxSize 1080 stops at 2 because 4000/4 = 1000 < 1080, giving a 2000x1500 bitmap.
		while(longer / (inSampleSize * 2) >= maxSize)
		{
			inSampleSize *= 2;
		}
		
		options.inJustDecodeBounds = false;
		options.inSampleSize = inSampleSize;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}
	
	private boolean download(String url, File file){
		HttpURLConnection connection = null;
		// The thread id in the name keeps concurrent downloads of the same url from writing one
		// temp file.
		File tempFile = new File(file.getAbsolutePath() + ".tmp" + Thread.currentThread().getId());
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setInstanceFollowRedirects(true);
			
			if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				KFLog.d("ImageLoader http " + connection.getResponseCode() + " " + url);
				return false;
			}
			
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(tempFile);
			try {
				byte[] buffer = new byte[8192];
				int length;
				while((length = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, length);
				}
			} finally {
				out.close();
				in.close();
			}
			
			// A failed rename still counts as success if the target exists, as when another thread
			// finished the same url first.
			return tempFile.renameTo(file) || file.exists();
			
		} catch (IOException e) {
			KFLog.d("ImageLoader " + e.toString());
			return false;
		} finally {
			// After a successful rename the temp file no longer exists; otherwise this removes
			// partial data after HTTP errors and exceptions.
			tempFile.delete();
			if(connection != null)
				connection.disconnect();
		}
	}
	
	private static String hash(String url){
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(url.getBytes("UTF-8"));
			StringBuilder builder = new StringBuilder();
			for(int i = 0; i < bytes.length; i++)
			{
				// Masking turns negative bytes into 0..255 so each byte gives two hex digits, 32
				// characters for the 16-byte digest.
				builder.append(String.format("%02x", bytes[i] & 0xff));
			}
			return builder.toString();
		} catch (NoSuchAlgorithmException e) {
			return String.valueOf(url.hashCode());
		} catch (IOException e) {
			return String.valueOf(url.hashCode());
		}
	}
}
