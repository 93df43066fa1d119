/*
 * Registers four username and password pairs in order and records each REGISTER_RESULT broadcast's
 * result flag. Only the first pair, reg_user1 with secret1, may succeed. The second reuses the
 * taken name, the third has a five-letter name and the fourth a five-character password, and none
 * of these may create an account. Each try waits for its own result before the next, so results
 * line up with tries.
 */
package com.zaltetro.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.standin.KefuServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	@Test
	public void registerReportsTrueOnceThenFalseForATakenNameAndShortNameOrPassword() throws Exception {
		KefuServer server = StandIn.start();
		Context app = RuntimeEnvironment.getApplication();
		List<Boolean> results = new ArrayList<>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Defaults to true, so a false here can only come from an explicit false in the
				// broadcast.
				results.add(intent.getBooleanExtra("result", true));
			}
		}, new IntentFilter("com.zaltetro.lib.action.XMPP.REGISTER_RESULT"));

		String[][] tries = {{"reg_user1", "secret1"}, {"reg_user1", "secret2"}, {"short", "secret1"}, {"reg_user2", "pw123"}};
		for (int i = 0; i < tries.length; i++) {
			KFAPIs.registerWithUsernameAndPassword(tries[i][0], tries[i][1], app);
			// Copied into an effectively final local so the lambda can read it.
			int n = i + 1;
			StandIn.await("register result " + n, 10000, () -> results.size() == n);
		}

		assertEquals(List.of(true, false, false, false), results);
		// Every registration link, the refused ones included, must have ended.
		StandIn.await("register links closed, the refused one too", 5000, () -> StandIn.smackReaders() == 0);
		assertTrue(server.accountExists("reg_user1"));
		assertFalse(server.accountExists("short"));
		assertFalse(server.accountExists("reg_user2"));
		// Registering never leaves the visitor connected.
		assertFalse(KFAPIs.isConnected());
	}
}
