/*
 * Polls for an agent session on the activity's request handler. It rejoins the workgroup now and
 * then and hands over to the activity's delayedTask once the countdown reaches zero with no
 * session established.
 */
package com.zaltetro.lib.ui.activity;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.xmpp.XmppTag;

class AgentRequestChecker implements Runnable {
	final KFChatActivity activity;

	AgentRequestChecker(KFChatActivity activity) {
		this.activity = activity;
	}

	public void run() {
		// Ticks once a second, re-requesting a session every third tick until the countdown runs out
		if ((this.activity.requestCountdown > 0) && (!this.activity.sessionEstablished)) {
			KFLog.d(String.valueOf(this.activity.requestCountdown));
			// With the countdown starting at 9, joins are sent at 9, 6 and 3, and the run that
			// sees 0 posts delayedTask instead of another tick.
			if (this.activity.requestCountdown % 3 == 0) {
				KFAPIs.joinChatSession(this.activity.workgroupName, XmppTag
						.getInstance(this.activity.getApplicationContext())
						.getNickname(), this.activity);
			}
			this.activity.requestHandler.postDelayed(this.activity.requestChecker, 1000L);
			this.activity.requestCountdown -= 1;
		} else if ((this.activity.requestCountdown == 0)
				&& (!this.activity.sessionEstablished)) {
			this.activity.requestHandler.post(this.activity.delayedTask);
		}
	}
}
