package example;

import android.app.Activity;
import android.widget.TextView;

import com.zaltetro.lib.StandIn;
import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.utils.KFResUtil;
import com.zaltetro.standin.KefuServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: the stand-in server and a host app under Robolectric. The host points the
 * settings at the stand-in (StandIn.start), logs a visitor in, opens the chat and prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

	@Test
	public void run() throws Exception {
		KefuServer server = StandIn.start();
		System.out.println("stand-in: domain " + server.domain() + ", xmpp port " + server.xmppPort() + ", http port " + server.httpPort());

		Activity host = StandIn.host();
		StandIn.visitorLogin();
		System.out.println("visitor " + KFAPIs.getUsername(host) + " connected: " + KFAPIs.isConnected());

		KFAPIs.startChat(host, StandIn.WORKGROUP, "在线客服", "示例商品", false, 0, null, null, false, false, null);
		KFChatActivity chat = StandIn.<KFChatActivity>open(host).get();
		TextView title = chat.findViewById(KFResUtil.getResofR(chat).getId("zaltetro_titlebar_title_textview"));
		System.out.println("chat opened: \"" + title.getText() + "\", active: " + KFAPIs.isChatActivityActive());
	}
}
