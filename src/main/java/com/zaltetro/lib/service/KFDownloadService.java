/*
 * Downloads remote files to local paths, each start on its own thread. onStartCommand checks the
 * extras, counts the download and starts a FileDownloader. Each FileDownloader reports back
 * through downloadFinished, which stops the service once the count reaches zero. runningDownloads
 * and state are shared by the main thread and the download threads and change only under the
 * service's own lock.
 */
package com.zaltetro.lib.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zaltetro.lib.utils.KFConstants;
import com.zaltetro.lib.utils.KFLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载服务：把收到的语音文件下载到本地
 *
 * Started with extras flag = "start", fileurl (remote file) and fileSavePath (local path). Each
 * start downloads one file on its own thread; the service stops when no download is left.
 */
public class KFDownloadService extends Service {

	/** One of KFConstants.DOWNLOAD_FLAG_*. */
	int state = KFConstants.DOWNLOAD_FLAG_INIT;

	/** The latest download thread. */
	Thread downloader;

	/**
	 * Downloads started and not yet finished, kept under the service lock.
	 */
	private int runningDownloads = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String fileUrl = intent == null ? null : intent.getStringExtra("fileurl");
		String fileSavePath = intent == null ? null : intent.getStringExtra("fileSavePath");
		if (intent == null || !"start".equals(intent.getStringExtra("flag"))
				|| fileUrl == null || fileSavePath == null) {
			// An invalid start stops the service only when no download is in flight, so it cannot
			// end running work.
			synchronized (this) {
				if (runningDownloads == 0) {
					stopSelf();
				}
			}
			return START_NOT_STICKY;
		}

		// The count rises before the thread starts, so a fast download cannot bring it to zero
		// early.
		synchronized (this) {
			runningDownloads++;
			state = KFConstants.DOWNLOAD_FLAG_DOWN;
		}
		downloader = new Thread(new FileDownloader(fileUrl, fileSavePath));
		downloader.start();
		return START_NOT_STICKY;
	}

	private synchronized void downloadFinished() {
		runningDownloads--;
		// Clamped at zero so a surplus call cannot leave a negative count.
		if (runningDownloads <= 0) {
			runningDownloads = 0;
			state = KFConstants.DOWNLOAD_FLAG_DONE;
			stopSelf();
		}
	}

	/**
	 * GETs fileUrl into fileSavePath. The bytes go to a ".tmp" file first, renamed when complete,
	 * so the player never opens a half-written file.
	 */
	private class FileDownloader implements Runnable {

		private final String fileUrl;
		private final String fileSavePath;

		FileDownloader(String fileUrl, String fileSavePath) {
			this.fileUrl = fileUrl;
			this.fileSavePath = fileSavePath;
		}

		@Override
		public void run() {
			try {
				download();
			} catch (IOException e) {
				KFLog.d("download failed:" + fileUrl + " " + e);
				new File(fileSavePath + ".tmp").delete();
			} finally {
				// This runs on success, HTTP error and exception alike, so every counted start is
				// matched by one decrement.
				downloadFinished();
			}
		}

		private void download() throws IOException {
			File target = new File(fileSavePath);
			File dir = target.getParentFile();
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			File temp = new File(fileSavePath + ".tmp");

			HttpURLConnection connection = (HttpURLConnection) new URL(fileUrl.trim()).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			try {
				int code = connection.getResponseCode();
				// Any status other than 200 returns early, leaving an existing target file
				// untouched.
				if (code != HttpURLConnection.HTTP_OK) {
					KFLog.d("download failed:" + fileUrl + " HTTP " + code);
					return;
				}
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(temp);
				try {
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
				} finally {
					out.close();
					in.close();
				}
			} finally {
				connection.disconnect();
			}

			// The old file is removed first so the rename can put the new one in its place.
			if (target.exists()) {
				target.delete();
			}
			if (!temp.renameTo(target)) {
				temp.delete();
				KFLog.d("download failed: cannot write " + fileSavePath);
				return;
			}
			KFLog.d("downloaded:" + fileUrl + " -> " + fileSavePath);
		}
	}
}
