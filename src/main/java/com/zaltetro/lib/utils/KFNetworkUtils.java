/*
 * Checks connectivity, uploads chat voice and image files, and then sends the message that refers
 * to them. UploadFileTask and UploadImageTask share UploadTask. Its onPreExecute reads the
 * username on the UI thread. doInBackground first stores the message with the local file path and
 * then posts the file through uploadFile as multipart/form-data. onPostExecute either sends a
 * message carrying the returned URL or marks the stored message as failed. The task classes are
 * inner classes, so they are created through a KFNetworkUtils instance.
 */
package com.zaltetro.lib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.zaltetro.lib.db.KFMessageHelper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class KFNetworkUtils {
	
	private static final String LINE_END = "\r\n";
	/**
	 * 30 seconds, used for both the connect timeout and the read timeout.
	 */
	private static final int TIMEOUT = 30 * 1000;
	
	// 上传失败时数据库中消息的发送状态（发送失败）
	private static final int SENDSTATUS_FAILED = 3;
	
	public KFNetworkUtils() {
	}
	
	/**
	 * 判断网络是否连接
	 */
	public static boolean isNetConnected(Context context){
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(connectivityManager == null)
			return false;
		
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// No active network, or one that is not yet connected, counts as offline.
		return networkInfo != null && networkInfo.isConnected();
	}
	
	/**
	 * Uploads a file as multipart/form-data: part "file" (filename = fileName), parts "username" and "workgroupname".
	 * @return the URL of the stored file (the reply body), null on failure
	 */
	static String uploadFile(String uploadUrl, String filePath, String fileName, String contentType, String username, String workgroupName){
		
		File file = new File(filePath);
		if(!file.exists())
		{
			KFLog.d("upload: file not exist " + filePath);
			return null;
		}
		
		// Separates the parts; the millisecond time makes it differ from one upload to the next.
		String boundary = "----zaltetro" + System.currentTimeMillis();
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uploadUrl).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection", "close");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			
			// The body is written in order: the username field, the workgroupname field, the file
			// part, and then the closing boundary.
			DataOutputStream out = new DataOutputStream(connection.getOutputStream());
			writeField(out, boundary, "username", username);
			writeField(out, boundary, "workgroupname", workgroupName);
			
			out.writeBytes("--" + boundary + LINE_END);
			// This line is encoded as UTF-8 bytes because the file name may contain non-ASCII
			// characters, and writeBytes would keep only the low byte of each char.
			out.write(("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"" + LINE_END).getBytes("UTF-8"));
			out.writeBytes("Content-Type: " + contentType + LINE_END);
			out.writeBytes(LINE_END);
			
			// copy closes the file stream itself, even when reading fails.
			copy(new FileInputStream(file), out);
			
			out.writeBytes(LINE_END);
			// The CRLF above ends the file data, and a boundary followed by -- closes the whole
			// multipart body.
			out.writeBytes("--" + boundary + "--" + LINE_END);
			out.flush();
			out.close();
			
			// Reading the response code completes the request and waits for the reply, within the
			// read timeout.
			int responseCode = connection.getResponseCode();
			if(responseCode != HttpURLConnection.HTTP_OK)
			{
				KFLog.d("upload: http " + responseCode);
				return null;
			}
			
			// The server answers with the stored file's URL as plain text. It is trimmed, and a
			// body that does not start with http counts as a failure.
			String url = readString(connection.getInputStream()).trim();
			KFLog.d("upload: " + url);
			if(!url.startsWith("http"))
				return null;
			
			return url;
			
		} catch (IOException e) {
			KFLog.d("upload: " + e.toString());
			return null;
		} finally {
			// The connection is released on every path, including the early returns and
			// exceptions.
			if(connection != null)
				connection.disconnect();
		}
	}
	
	private static void writeField(DataOutputStream out, String boundary, String name, String value) throws IOException {
		out.writeBytes("--" + boundary + LINE_END);
		out.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END);
		out.writeBytes("Content-Type: text/plain; charset=UTF-8" + LINE_END);
		out.writeBytes(LINE_END);
		// A null value is sent as an empty field.
		out.write((value == null ? "" : value).getBytes("UTF-8"));
		out.writeBytes(LINE_END);
	}
	
	private static String readString(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		copy(in, bytes);
		return bytes.toString("UTF-8");
	}
	
	/* Copies in to out, then closes in */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int length;
			// read returns -1 at end of stream, which ends the loop.
			while((length = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, length);
			}
		} finally {
			// in is closed even when a write fails; out is left open for the caller to finish.
			in.close();
		}
	}
	
	/**
	 * The chat list row already exists; a task stores the message (local path, sending),
	 * uploads the file and sends the message, or marks the stored message failed.
	 */
	private abstract class UploadTask extends AsyncTask<String, Void, String> {
		
		final String workgroupName;
		final String agentName;
		final String sessionId;
		final Context context;
		private final String voiceLength;
		private final String msgType;
		String username;
		private String msgId;
		
		UploadTask(String workgroupName, String agentName, String sessionId, Context context, String voiceLength, String msgType) {
			this.workgroupName = workgroupName;
			this.agentName = agentName;
			this.sessionId = sessionId;
			this.context = context;
			this.voiceLength = voiceLength;
			this.msgType = msgType;
		}
		
		@Override
		protected void onPreExecute() {
			// Read here on the UI thread, before doInBackground needs it for the upload fields and
			// the image file name.
			username = KFSettingsManager.getSettingsManager(context).getUsername();
		}
		
		/* Stores the message with the file's local path */
		void store(String path) {
			// The returned id is kept in msgId so that onPostExecute sends, or marks as failed,
			// this same stored message.
			msgId = KFMessageHelper.getMessageHelper(context).addMessage(sessionId, workgroupName, agentName, path, 1, 1, 1, voiceLength);
		}
		
		@Override
		protected void onPostExecute(String url) {
			// A null url covers every failure in uploadFile: a missing file, a status other than
			// 200, an I/O error, or a reply that does not start with http.
			if(url != null)
			{
				// An image is sent wrapped in an img tag and a voice message as the bare URL;
				// msgId ties the sent message to the stored row.
				KFTools.sendMessage(workgroupName, KFConstants.MSG_TYPE_IMG.equals(msgType) ? "<img src=\"" + url + "\">" : url, agentName, msgId, sessionId, msgType, context);
			}
			else
			{
				KFMessageHelper.updateMessageSendstatus(msgId, SENDSTATUS_FAILED);
			}
		}
	}
	
	/**
	 * 上传语音文件，成功后发送语音消息（消息内容为语音文件的URL）
	 */
	public class UploadFileTask extends UploadTask {
		
		private String filePath;
		
		/**
		 * @param sessionId the id the chat list row holds (KFChatActivity.sessionID()), sent as the message's packet id
		 */
		public UploadFileTask(String workgroupName, String agentName, String voiceLength, String filePath, String sessionId, Context context) {
			super(workgroupName, agentName, sessionId, context, voiceLength, KFConstants.MSG_TYPE_VOICE);
			this.filePath = filePath;
		}
		
		@Override
		protected String doInBackground(String... params) {
			// A non-null first argument to execute overrides the constructor's path, so execute()
			// with no arguments uploads filePath.
			String path = (params != null && params.length > 0 && params[0] != null) ? params[0] : filePath;
			
			store(path);
			
			// the file name keeps "_{seconds}.amr": the receiver reads the length from it
			return uploadFile(KFConstants.UPLOAD_VOICE, path, new File(path).getName(), "audio/amr", username, workgroupName);
		}
	}
	
	/**
	 * 上传图片，成功后发送图片消息（消息内容为 <img src="URL">）
	 */
	public class UploadImageTask extends UploadTask {
		
		/**
		 * @param sessionId the id the chat list row holds (KFChatActivity.sessionID()), sent as the message's packet id
		 */
		public UploadImageTask(String workgroupName, String agentName, String sessionId, Context context) {
			// Image messages are stored with a voice length of "0".
			super(workgroupName, agentName, sessionId, context, "0", KFConstants.MSG_TYPE_IMG);
		}
		
		@Override
		protected String doInBackground(String... params) {
			// The path must be the first argument to execute; this task has no constructor
			// fallback.
			String path = params[0];
			
			store(path);
			
			// gallery pictures keep their own name on the phone but are uploaded as {username}_to_{workgroup}_{timestamp}.{ext}
			String fileName = new File(path).getName();
			// A name that already starts with {username}_to_ is uploaded unchanged.
			if(!fileName.startsWith(username + "_to_"))
			{
				String extension = ".jpg";
				// dot > 0 ignores a name whose only dot is its first character. The extension is
				// lower-cased, so a.PNG is uploaded as ….png and gets image/png below.
				int dot = fileName.lastIndexOf(".");
				if(dot > 0)
					extension = fileName.substring(dot).toLowerCase(Locale.US);
				fileName = username + "_to_" + workgroupName + "_" + KFUtils.getPictureTimestamp() + extension;
			}
			
			// The content type follows the final extension; anything other than png, gif or bmp,
			// .jpeg included, is sent as image/jpeg.
			String contentType = "image/jpeg";
			if(fileName.endsWith(".png"))
				contentType = "image/png";
			else if(fileName.endsWith(".gif"))
				contentType = "image/gif";
			else if(fileName.endsWith(".bmp"))
				contentType = "image/bmp";
			
			return uploadFile(KFConstants.UPLOAD_IMAGE, path, fileName, contentType, username, workgroupName);
		}
	}
}
