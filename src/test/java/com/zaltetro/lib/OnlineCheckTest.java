/*
 * Registers a receiver for the workgroup online-status broadcast, then calls
 * checkKeFuIsOnlineAsync twice. Before any agent logs in the answer must be demo:offline, and
 * after agent001 logs in it must be demo:online. Each answer is stored as from:onlinestatus in
 * arrival order, so the size waits separate the first reply from the second.
 */
package com.zaltetro.lib;

import static org.junit.Assert.assertEquals;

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
public class OnlineCheckTest {

	@Test
	public void onlineCheckReportsOfflineThenOnlineOnceAnAgentLogsIn() throws Exception {
		KefuServer server = StandIn.start();
		Context app = RuntimeEnvironment.getApplication();
		List<String> answers = new ArrayList<>();
		// Registered before visitorLogin and the first check so that no answer can be missed.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers.add(intent.getStringExtra("from") + ":" + intent.getStringExtra("onlinestatus"));
			}
		}, new IntentFilter("com.zaltetro.lib.action.XMPP.WORKGROUP_ONLINESTATUS"));
		StandIn.visitorLogin();

		KFAPIs.checkKeFuIsOnlineAsync(StandIn.WORKGROUP, app);
		// Waiting on the list size ties each assertion to exactly one reply.
		StandIn.await("offline status", 10000, () -> answers.size() == 1);
		assertEquals("demo:offline", answers.get(0));

		Agent agent = new Agent(server, "agent001", "agent001pass"); // waits until the stand-in has it online
		try {
			KFAPIs.checkKeFuIsOnlineAsync(StandIn.WORKGROUP, app);
			StandIn.await("online status", 10000, () -> answers.size() == 2);
			assertEquals("demo:online", answers.get(1));
		} finally {
			// Disconnects the agent even when the online assertion fails.
			agent.connection.disconnect();
		}
	}
}
