package com.zaltetro.lib.xmpp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.service.KFXmppManager;
import com.zaltetro.lib.ui.entity.KFUserTagsEntity;
import com.zaltetro.lib.utils.KFConstants;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.utils.KFSettingsManager;
import com.zaltetro.lib.utils.KFUtils;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 用户标签相关业务
 *
 * Keeps the user's tags as the server last sent them (in preferences, so getUserTags answers
 * before the first connection) and pushes tag changes to the server: nickname, sex, language,
 * city, province, country and other by REST form POST, mobile, QQ and email by IQ. Also sends
 * the device info and login time after each connect. The update methods run on the service
 * thread and block on the network.
 */
public class XmppTag {

	private static final String PREFS_NAME = "zaltetro_user_tags";

	private static XmppTag instance;

	private static Context appContext;

	/**
	 * Written only by the listener added in registerListener; null until the first connection.
	 */
	static XMPPConnection connection;

	private SharedPreferences preferences;

	private XmppTag(Context context) {
		appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		preferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static XmppTag getInstance(Context context) {
		if (instance == null) {
			instance = new XmppTag(context);
		}
		return instance;
	}

	/**
	 * 注册连接变化监听，保存新的连接，并查询用户标签
	 *
	 * @param xmppManager
	 */
	public void registerListener(KFXmppManager xmppManager) {
		xmppManager.registerConnectionChangeListener(new XmppConnectionChangeListener() {
			@Override
			public void newConnection(XMPPConnection connectionXmpp) {
				// Each new connection replaces the stored one, so later sends go out on the newest
				// connection.
				connection = connectionXmpp;
				queryUserTags(connectionXmpp);
			}
		});
	}

	/**
	 * Asks the server for the stored tags. The answer is taken by packet id here, because the
	 * manager adds its own tag listener only after telling the connection listeners.
	 */
	private void queryUserTags(final XMPPConnection connectionXmpp) {
		try {
			QueryUserTagPacket query = new QueryUserTagPacket();
			connectionXmpp.addPacketListener(new PacketListener() {
				@Override
				public void processPacket(Packet packet) {
					connectionXmpp.removePacketListener(this);
					if (packet instanceof KFUserTagsEntity) {
						KFUserTagsEntity tags = (KFUserTagsEntity) packet;
						setTagNickname(tags.getNickname());
						setTagSex(tags.getSex());
						setTagLanguage(tags.getLanguage());
						setTagCity(tags.getCity());
						setTagProvince(tags.getProvince());
						setTagCountry(tags.getCountry());
						setTagOther(tags.getOther());
					}
				}
			}, new PacketIDFilter(query.getPacketID()));
			connectionXmpp.sendPacket(query);
		} catch (Exception e) {
			KFLog.d("query user tags failed:" + e);
		}
	}

	public static boolean isConnected() {
		return (connection != null && connection.isConnected() && connection.isAuthenticated());
	}

	/**
	 * @return the nickname tag, null when the server has none
	 */
	public String getNickname() {
		return preferences.getString("nickname", null);
	}

	public KFUserTagsEntity getUserTags() {
		KFUserTagsEntity tags = new KFUserTagsEntity();
		tags.setNickname(preferences.getString("nickname", null));
		tags.setSex(preferences.getString("sex", null));
		tags.setLanguage(preferences.getString("language", null));
		tags.setCity(preferences.getString("city", null));
		tags.setProvince(preferences.getString("province", null));
		tags.setCountry(preferences.getString("country", null));
		tags.setOther(preferences.getString("other", null));
		return tags;
	}

	// Values from the server; null removes the tag.
	public void setTagNickname(String nickname) {
		storeTag("nickname", nickname);
	}

	public void setTagSex(String sex) {
		storeTag("sex", sex);
	}

	public void setTagLanguage(String language) {
		storeTag("language", language);
	}

	public void setTagCity(String city) {
		storeTag("city", city);
	}

	public void setTagProvince(String province) {
		storeTag("province", province);
	}

	public void setTagCountry(String country) {
		storeTag("country", country);
	}

	public void setTagOther(String other) {
		storeTag("other", other);
	}

	private void storeTag(String key, String value) {
		SharedPreferences.Editor editor = preferences.edit();
		if (value == null) {
			editor.remove(key);
		} else {
			editor.putString(key, value);
		}
		editor.commit();
	}

	// REST: the tag is stored locally once the server took it.
	public void updateTagNickname(String nickname) {
		updateTagByRest(KFConstants.RESTAPI_UPDATENICKNAME, "nickname", nickname);
	}

	public void updateTagSex(String sex) {
		updateTagByRest(KFConstants.RESTAPI_UPDATESEX, "sex", sex);
	}

	public void updateTagLanguage(String language) {
		updateTagByRest(KFConstants.RESTAPI_UPDATELANGUAGE, "language", language);
	}

	public void updateTagCity(String city) {
		updateTagByRest(KFConstants.RESTAPI_UPDATECITY, "city", city);
	}

	public void updateTagProvince(String province) {
		updateTagByRest(KFConstants.RESTAPI_UPDATEPROVINCE, "province", province);
	}

	public void updateTagCountry(String country) {
		updateTagByRest(KFConstants.RESTAPI_UPDATECOUNTRY, "country", country);
	}

	public void updateTagOther(String other) {
		updateTagByRest(KFConstants.RESTAPI_UPDATEOTHER, "other", other);
	}

	// IQ: these tags have no REST address.
	public void updateTagMobile(String mobile) {
		updateTagByIQ("mobile", mobile);
	}

	public void updateTagQQ(String QQ) {
		updateTagByIQ("qq", QQ);
	}

	public void updateTagEmail(String email) {
		updateTagByIQ("email", email);
	}

	/**
	 * 更新设备信息
	 */
	public void updateDeviceInfo() {
		String username = KFSettingsManager.getSettingsManager(appContext).getUsername();
		if (username.length() == 0) {
			KFLog.d("updateDeviceInfo: no user");
			return;
		}
		httpPost(KFConstants.RESTAPI_DEVICEINFO, new String[] {
				"username", username,
				"appkey", KFUtils.getAppKey(appContext),
				"model", Build.MODEL,
				"manufacturer", Build.MANUFACTURER,
				"os", Build.VERSION.RELEASE,
				"sdkversion", KFAPIs.version() });
	}

	/**
	 * 更新用户登陆时间
	 */
	public void httpUpdateUserLoginTime() {
		String username = KFSettingsManager.getSettingsManager(appContext).getUsername();
		if (username.length() == 0) {
			KFLog.d("httpUpdateUserLoginTime: no user");
			return;
		}
		httpPost(KFConstants.RESTAPI_UPDATELOGINTIME, new String[] {
				"username", username,
				"appkey", KFUtils.getAppKey(appContext),
				"logintime", KFUtils.getDate() });
	}

	private void updateTagByRest(String url, String key, String value) {
		String username = KFSettingsManager.getSettingsManager(appContext).getUsername();
		if (username.length() == 0) {
			KFLog.d("update tag " + key + ": no user");
			return;
		}
		if (httpPost(url, new String[] {
				"username", username,
				"appkey", KFUtils.getAppKey(appContext),
				key, value })) {
			storeTag(key, value);
		}
	}

	private void updateTagByIQ(String name, String value) {
		if (isConnected()) {
			UpdateUserTagPacket packet = new UpdateUserTagPacket(name, value);
			connection.sendPacket(packet);
		} else {
			KFLog.d("update tag " + name + ": not connected");
		}
	}

	/**
	 * Form POST (application/x-www-form-urlencoded, UTF-8) of the name/value pairs in fields.
	 * Returns true on HTTP 200 with a "success" result; failures are only logged.
	 */
	private static boolean httpPost(String url, String[] fields) {
		HttpURLConnection http = null;
		try {
			StringBuilder form = new StringBuilder();
			for (int i = 0; i + 1 < fields.length; i += 2) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(encode(fields[i])).append('=').append(encode(fields[i + 1]));
			}
			byte[] body = form.toString().getBytes("UTF-8");

			http = (HttpURLConnection) new URL(url).openConnection();
			http.setConnectTimeout(15000);
			http.setReadTimeout(15000);
			http.setRequestMethod("POST");
			http.setDoOutput(true);
			http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			http.setFixedLengthStreamingMode(body.length);
			OutputStream out = http.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}

			int code = http.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				KFLog.d("POST " + url + " failed: HTTP " + code);
				return false;
			}
			String reply = readAll(http.getInputStream());
			if (!reply.contains("success")) {
				KFLog.d("POST " + url + " failed: " + reply);
				return false;
			}
			return true;
		} catch (IOException e) {
			KFLog.d("POST " + url + " failed: " + e);
			return false;
		} finally {
			if (http != null) {
				http.disconnect();
			}
		}
	}

	private static String encode(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}

	private static String readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
			return bytes.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * IQ get without "to": asks the server for the user's tags, answered by query-user-tag2.
	 */
	static class QueryUserTagPacket extends IQ {

		QueryUserTagPacket() {
			setType(Type.GET);
		}

		@Override
		public String getChildElementXML() {
			return "<query-user-tag2 xmlns=\"" + KFConstants.ZALTETRO_TAG_NAMESPACE + "\"/>";
		}
	}

	/**
	 * IQ set without "to": stores one tag (mobile, qq or email) on the server.
	 */
	static class UpdateUserTagPacket extends IQ {

		private String name;
		private String value;

		UpdateUserTagPacket(String name, String value) {
			setType(Type.SET);
			this.name = name;
			this.value = value == null ? "" : value;
		}

		@Override
		public String getChildElementXML() {
			return "<update-user-tag xmlns=\"" + KFConstants.ZALTETRO_TAG_NAMESPACE + "\" name=\""
					+ StringUtils.escapeForXML(name) + "\" value=\"" + StringUtils.escapeForXML(value) + "\"/>";
		}
	}
}
