/*
 * Logs in with a host-chosen user id. It checks that the library connects as that user, that the
 * server has the account and sees it online, and that the user is remembered as having logged in
 * once.
 */
package com.zaltetro.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.standin.KefuServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginWithUserIdTest {

	@Test
	public void loginWithUserIdRegistersThatUserAndConnects() throws Exception {
		KefuServer server = StandIn.start();
		Context app = RuntimeEnvironment.getApplication();

		KFAPIs.loginWithUserID("shop_member_42", app);
		// Both the client side and the server side must agree before the checks run; up to 20 s is
		// allowed for registering and connecting.
		StandIn.await("login", 20000, () -> KFAPIs.isConnected() && server.isOnline("shop_member_42"));

		assertEquals("shop_member_42", KFAPIs.getUsername(app));
		assertTrue(server.accountExists("shop_member_42"));
		assertTrue(KFAPIs.hasUserOnceLogined(app));
	}
}
