package com.zaltetro.lib.soundrecorder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.IBinder;

import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.utils.KFResUtil;

import java.io.IOException;

/**
 * 录音服务
 *
 * Owns the one MediaRecorder of the process in static fields, so a recording outlives the
 * KFRecorder and the activity that started it. KFRecorder starts and stops it directly. The
 * service itself is started only with action_type 3 (the chat went to the background while
 * recording: a notification says the recording goes on) and 4 (back in front: the notification
 * goes away).
 *
 * Broadcasts "com.android.soundrecorder.broadcast" to this app only:
 * - on a recorder error: RECORDER_SERVICE_BROADCAST_ERROR = the KFRecorder error code (int);
 * - when the recording stops by itself at its size limit: RECORDER_SERVICE_BROADCAST_STATE =
 *   false (boolean).
 */
public class KFRecorderService extends Service {

	public static final String RECORDER_SERVICE_BROADCAST_STATE = "is_recording";
	public static final String RECORDER_SERVICE_BROADCAST_ERROR = "error_code";

	private static final String RECORDER_SERVICE_BROADCAST_NAME = "com.android.soundrecorder.broadcast";

	private static final String ACTION_NAME = "action_type";
	private static final int ACTION_SHOW_NOTIFICATION = 3;
	private static final int ACTION_HIDE_NOTIFICATION = 4;

	/** The chat activity cancels the same id when it stops the recorder. */
	private static final int NOTIFICATION_ID = 62343234;
	private static final String NOTIFICATION_CHANNEL = "zaltetro_recorder";

	private static MediaRecorder mediaRecorder;
	private static String filePath;
	private static long startTime;
	private static Context appContext;

	public static boolean isRecording() {
		return mediaRecorder != null;
	}

	static String getFilePath() {
		return filePath;
	}

	static long getStartTime() {
		return startTime;
	}

	/**
	 * Starts recording from the microphone into path, AMR-NB encoded in the given output format.
	 * A maxFileSize of -1 means no limit. Returns false when the recorder could not start.
	 */
	static boolean startRecording(Context context, int outputFormat, String path, long maxFileSize) {
		stopRecording();
		appContext = context.getApplicationContext();

		MediaRecorder recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(outputFormat);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(path);
			if (maxFileSize > 0) {
				recorder.setMaxFileSize(maxFileSize);
			}
			recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
				@Override
				public void onError(MediaRecorder mr, int what, int extra) {
					KFLog.d("recorder error:" + what + " extra:" + extra);
					stopRecording();
					Intent intent = new Intent(RECORDER_SERVICE_BROADCAST_NAME);
					intent.putExtra(RECORDER_SERVICE_BROADCAST_ERROR, KFRecorder.INTERNAL_ERROR);
					sendRecorderBroadcast(intent);
				}
			});
			recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
				@Override
				public void onInfo(MediaRecorder mr, int what, int extra) {
					if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
						stopRecording();
						Intent intent = new Intent(RECORDER_SERVICE_BROADCAST_NAME);
						intent.putExtra(RECORDER_SERVICE_BROADCAST_STATE, false);
						sendRecorderBroadcast(intent);
					}
				}
			});
			recorder.prepare();
			recorder.start();
		} catch (IOException e) {
			KFLog.d("recorder prepare failed:" + e);
			recorder.release();
			return false;
		} catch (RuntimeException e) {
			// start() throws when the microphone is in use, e.g. during a call
			KFLog.d("recorder start failed:" + e);
			recorder.release();
			return false;
		}

		mediaRecorder = recorder;
		filePath = path;
		startTime = System.currentTimeMillis();
		return true;
	}

	static void stopRecording() {
		MediaRecorder recorder = mediaRecorder;
		if (recorder == null) {
			return;
		}
		mediaRecorder = null;
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// stop() right after start() throws: the file then holds no valid audio
			KFLog.d("recorder stop failed:" + e);
		}
		recorder.release();
	}

	/**
	 * The largest amplitude (0..32767) since the previous call, 0 when not recording.
	 */
	static int getMaxAmplitude() {
		MediaRecorder recorder = mediaRecorder;
		if (recorder == null) {
			return 0;
		}
		try {
			return recorder.getMaxAmplitude();
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static void sendRecorderBroadcast(Intent intent) {
		if (appContext != null) {
			intent.setPackage(appContext.getPackageName());
			appContext.sendBroadcast(intent);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int action = intent == null ? 0 : intent.getIntExtra(ACTION_NAME, 0);
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (action == ACTION_SHOW_NOTIFICATION && isRecording()) {
			manager.notify(NOTIFICATION_ID, buildNotification());
		} else {
			manager.cancel(NOTIFICATION_ID);
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	private Notification buildNotification() {
		String title = getString(KFResUtil.getResofR(this).getString("zaltetro_recording_notification_title"));
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, title,
					NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(KFResUtil.getResofR(this).getDrawable("zaltetro_notification_icon"))
				.setContentTitle(title)
				.setWhen(startTime)
				.setOngoing(true);
		return builder.getNotification();
	}
}
