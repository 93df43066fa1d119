package com.zaltetro.lib;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.utils.KFConstants;
import com.zaltetro.standin.KefuServer;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserTagsTest {

	@Test
	public void tagsSetThroughKfapisAreStoredAtTheServerAndComeBackThroughGetTags() throws Exception {
		KefuServer server = StandIn.start();
		Context app = RuntimeEnvironment.getApplication();
		StandIn.visitorLogin();
		// Read after login, since this username is the key for both the server's stored tags and
		// the form posted below.
		String user = KFAPIs.getUsername(app);

		KFAPIs.setTagCity("杭州", app);
		KFAPIs.setTagEmail("visitor@example.com", app);

		// The tag calls finish asynchronously, so await keeps pumping services and the main looper
		// until the server holds both keys.
		StandIn.await("tags stored", 10000, () -> server.tags(user).size() == 2);
		assertEquals("杭州", server.tags(user).get("city"));
		assertEquals("visitor@example.com", server.tags(user).get("email"));
		StandIn.await("tags answered", 10000, () -> "杭州".equals(KFAPIs.getTags(app).getCity()));

		// A tag the server gets from elsewhere reaches getTags through the server's tag answer.
		HttpURLConnection http = (HttpURLConnection) new URL(KFConstants.RESTAPI_UPDATEPROVINCE).openConnection();
		http.setDoOutput(true);
		// Posts the form directly, bypassing the library; the field name province is what the
		// endpoint name gives after its updateTag prefix is removed and lower-cased.
		http.getOutputStream().write(("username=" + user + "&appkey=" + StandIn.APPKEY + "&province=Zhejiang").getBytes("UTF-8"));
		assertEquals(200, http.getResponseCode());
		StandIn.await("pushed tag", 10000, () -> "Zhejiang".equals(KFAPIs.getTags(app).getProvince()));
		// The province update must not wipe the city stored before it.
		assertEquals("杭州", KFAPIs.getTags(app).getCity());
	}
}
