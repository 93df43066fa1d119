/*
 * Dispatches chat broadcasts by comparing the intent action against fixed strings, with one branch
 * per action, each returning once it has acted. The branches update shared activity fields such as
 * sessionEstablished, waitingForAgent, isRobot and agentName, which AgentRequestChecker reads to
 * decide whether to keep requesting. They persist the agent name, nickname, avatar or chat session
 * id through settingsManager. Robot texts start with "robot_message:" followed by "id:text"
 * options separated by blank lines. Most are stored through KFMessageHelper, then appended to
 * messages before the adapter is notified and the list scrolled to the bottom. Unmatched actions
 * do nothing.
 */
package com.zaltetro.lib.ui.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.ui.entity.KFChatEntity;
import com.zaltetro.lib.utils.KFConstants;
import com.zaltetro.lib.utils.KFExpressionUtil;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.utils.KFResUtil;
import com.zaltetro.lib.utils.KFTools;
import com.zaltetro.lib.utils.KFUtils;
import com.zaltetro.lib.xmpp.iq.MsgPreKnow;
import com.zaltetro.lib.xmpp.iq.QuestionItem;
import com.zaltetro.lib.xmpp.iq.RobotJoinChat;
import com.zaltetro.lib.xmpp.iq.RobotQueryAnswer;
import com.zaltetro.lib.xmpp.iq.RobotQueryAnswerBymsg;

class ChatXmppReceiver extends BroadcastReceiver {
	final KFChatActivity activity;

	ChatXmppReceiver(KFChatActivity activity) {
		this.activity = activity;
	}

	@SuppressLint({ "DefaultLocale" })
	public void onReceive(Context context, Intent intent) {
		// Every intent delivered here must carry an action, since each branch calls equals on it.
		String action = intent.getAction();

		// The position extra fills the placeholder of the zaltetro_queue_position_2 format string.
		// For example, position "3" is substituted into that text.
		if (action.equals("com.zaltetro.lib.action.XMPP.WORKGROUP_QUEUESTATUS_RECEIVED")) {
			String position = intent.getStringExtra("position");
			intent.getStringExtra("time");
			String positionFormat = this.activity.getString(KFResUtil
					.getResofR(this.activity).getString("zaltetro_queue_position_2"));
			String markedPosition = String.format(positionFormat, position);
			this.activity.waitingText.setText(markedPosition);
			return;
		}

		// Opens the rating dialog for the agent from the agent extra, passing false as the second
		// argument.
		if (action.equals("com.zaltetro.lib.action.XMPP.WORKGROUP_REQUEST_RATE")) {
			String agentjid = intent.getStringExtra("agent");
			this.activity.showRateDialog(agentjid, false);
			return;
		}

		if (action
				.equals("com.zaltetro.lib.action.XMPP.WORKGROUP_NO_AGENT_AVAILABLE")) {
			KFLog.d("no agent online");
			KFChatEntity chat;
			String msgid;
			// Marks the session as established although no agent joined, which stops
			// AgentRequestChecker from sending more join requests, while waitingForAgent records
			// that no agent is attached.
			this.activity.sessionEstablished = true;
			this.activity.waitingForAgent = true;

			// Only robot mode makes the progress layout visible here; otherwise it keeps its
			// current visibility.
			if (this.activity.isRobot) {
				this.activity.progressLayout.setVisibility(View.VISIBLE);
			}

			String robot_default_message = this.activity.getString(KFResUtil.getResofR(
					this.activity.getApplicationContext()).getString(
							"zaltetro_robot_no_agent_available"));
			String robot_manual_input = this.activity.getString(KFResUtil.getResofR(
					this.activity.getApplicationContext()).getString(
							"zaltetro_robot_get_default"));
			String robot_leave_message = this.activity.getString(KFResUtil.getResofR(
					this.activity.getApplicationContext()).getString(
							"zaltetro_robot_leave_message"));

			// For strings A, B and C the stored text becomes "robot_message:A\n\n01:B\n\n03:C",
			// the same option layout used by the robot replies below.
			robot_default_message = "robot_message:" + robot_default_message;
			robot_default_message += "\n\n" + "01" + ":" + robot_manual_input;
			robot_default_message += "\n\n" + "03" + ":" + robot_leave_message;

			// addMessage returns the id that the in-memory entity carries, linking the list row to
			// the stored record.
			msgid = KFMessageHelper.getMessageHelper(this.activity).addMessage(
					this.activity.sessionID(), this.activity.workgroupName,
					KFConstants.ZALTETRO_ROBOT_NAME, robot_default_message,
					0,
					1,
					2,
					"0");
			
			chat = new KFChatEntity();
			chat.setMsgid(msgid);
			chat.setTimestamp(KFUtils.getDate());
			chat.setAgentname(KFConstants.ZALTETRO_ROBOT_NAME);
			chat.setIssend(0);
			chat.setContent(robot_default_message);
			chat.setVoicelength("0");
			this.activity.messages.add(chat);
			this.activity.chatAdapter.notifyDataSetChanged();
			this.activity.messageListView.scrollToBottom();

			// Hides the spinner and replaces the waiting text with the no-agent message,
			// overwriting any queue position shown earlier.
			this.activity.progressBar.setVisibility(View.GONE);
			this.activity.waitingText.setText(this.activity.getString(KFResUtil.getResofR(
					this.activity).getString("zaltetro_no_agent_online")));
			return;
		}

		if (action
				.equals("com.zaltetro.lib.action.WORKGROUP_CLOSE_SESSION")) {
			KFLog.d("close session");
			// The agent name is reset in settings before the finishing check, so the reset happens
			// even while the activity closes; only the on-screen notice is skipped.
			this.activity.settingsManager.setAgentname(this.activity.workgroupName, "visitor");
			
			if ((this.activity.finishing) || (this.activity.isFinishing()))
				return;

			String message = this.activity.getString(KFResUtil.getResofR(this.activity).getString("zaltetro_close_session"));
			// Unlike the no-agent notice, this one is never passed to KFMessageHelper and gets no
			// message id, so it exists only in the in-memory list.
			KFChatEntity notice = new KFChatEntity();
			String robot_manual_input = this.activity.getString(KFResUtil.getResofR(
					this.activity.getApplicationContext()).getString(
							"zaltetro_robot_route_human_service"));

			message = "robot_message:" + message;
			message += "\n\n" + "02" + ":" + robot_manual_input;
			
			notice.setTimestamp(KFUtils.getDate());
			notice.setAgentname(KFConstants.ZALTETRO_ROBOT_NAME);
			notice.setIssend(0);
			notice.setContent(message);
			notice.setVoicelength("0");

			this.activity.messages.add(notice);
			this.activity.chatAdapter.notifyDataSetChanged();
			this.activity.messageListView.scrollToBottom();
			
			return;
		}

		// A successful join clears robot mode and waiting, records the agent and the session id,
		// and stores the id per workgroup; setting sessionEstablished stops AgentRequestChecker
		// from issuing further joins.
		if (action.equals("com.zaltetro.lib.action.KEFU_JOIN_CHAT_SESSION_RESPONSE")) {
			this.activity.isRobot = false;
			this.activity.waitingForAgent = false;
			this.activity.agentName = intent.getStringExtra("agent");
			this.activity.chatSessionId = intent.getStringExtra("sessionid");
			this.activity.settingsManager.setChatSessionId(this.activity.workgroupName,
					this.activity.chatSessionId);
			this.activity.sessionEstablished = true;
			this.activity.progressLayout.setVisibility(View.GONE);
			KFUtils.showToast("zaltetro_request_success",this.activity);
			return;
		}

		// Agent quit is handled like a closed session: reset to "visitor", then an unstored notice
		// offering option 02. Quit ends waiting, while offline goes back to waiting. Both clear
		// the agent name in memory and in settings.
		if (action.equals("com.zaltetro.lib.action.WORKGROUP_AGENT_QUIT")) {
			KFLog.d("agent-quit:" + intent.getStringExtra("agent"));
			this.activity.waitingForAgent = false;
			this.activity.agentName = "visitor";
			this.activity.settingsManager.setAgentname(this.activity.workgroupName, "visitor");
			
			if ((this.activity.finishing) || (this.activity.isFinishing()))
				return;

			String message = this.activity.getString(KFResUtil.getResofR(this.activity).getString("zaltetro_quit_session"));
			KFChatEntity notice = new KFChatEntity();
			String robot_manual_input = this.activity.getString(KFResUtil.getResofR(
					this.activity).getString(
							"zaltetro_robot_route_human_service"));

			message = "robot_message:" + message;
			message += "\n\n" + "02" + ":" + robot_manual_input;
			
			notice.setTimestamp(KFUtils.getDate());
			notice.setAgentname(KFConstants.ZALTETRO_ROBOT_NAME);
			notice.setIssend(0);
			notice.setContent(message);
			notice.setVoicelength("0");
			
			this.activity.messages.add(notice);
			this.activity.chatAdapter.notifyDataSetChanged();
			this.activity.messageListView.scrollToBottom();
			return;
		}

		// Only state changes here: no notice is added and sessionEstablished keeps its value.
		if (action.equals("com.zaltetro.lib.action.WORKGROUP_AGENT_OFFLINE")) {
			KFLog.d("agent-offline:" + intent.getStringExtra("agent"));
			this.activity.waitingForAgent = true;
			this.activity.agentName = "visitor";
			this.activity.settingsManager.setAgentname(this.activity.workgroupName, "visitor");
			return;
		}

		if (action
				.equals("com.zaltetro.lib.action.KEFU_ACCEPT_CHAT_SESSION")) {
			this.activity.isRobot = false;
			this.activity.waitingForAgent = false;
			this.activity.agentName = intent.getStringExtra("agent");
			// Nickname and avatar are stored under the agent name read from this same intent, so
			// agentName must be assigned first.
			this.activity.settingsManager.setAgentnickname(this.activity.agentName,
					intent.getStringExtra("agentnickname"));
			this.activity.settingsManager.setAgentavatar(this.activity.agentName,
					intent.getStringExtra("agentavatar"));
			this.activity.sessionEstablished = true;
			this.activity.progressLayout.setVisibility(View.GONE);
			
			// A non-empty product name is sent to the agent as a text message with a fixed prefix
			// right after acceptance; a null or empty name sends nothing.
			if ((this.activity.productName != null)
					&& (this.activity.productName.length() > 0)) {				
				String messageContent = "系统提示" + ":" + this.activity.productName;
				KFTools.sendMessage(this.activity.workgroupName, messageContent,
						this.activity.agentName, "0", this.activity.sessionID(), "txt", this.activity);
			}

			return;
		}

		if (action
				.equals("com.zaltetro.lib.action.WORKGROUP_MESSAGE_ACK")) {
			// Every list entry whose id equals the acknowledged packet id gets send status 2.
			// Entries without an id are skipped, and the loop does not stop at the first match, so
			// duplicates are all updated.
			String msgpacketid = intent.getStringExtra("msgpacketid");

			int count = this.activity.messages.size();
			for (int i = 0; i < count; i++) {
				KFChatEntity chat = (KFChatEntity) this.activity.messages.get(i);
				if ((null != chat.getMsgid()) && chat.getMsgid().equals(msgpacketid))
					chat.setSendstatus(2);
			}
			this.activity.chatAdapter.notifyDataSetChanged();
			return;
		}
		
		// Menu entries arrive one per broadcast and fill the first of three title slots whose
		// title is empty. Once all three are filled, further entries are dropped. A none value of
		// true hides the show-menu button instead, and only filling the third slot makes it
		// visible.
		if (action.equals("com.zaltetro.lib.action.WORKGROUP_REQUEST_MENU")) {
			String none = intent.getStringExtra("none");
			if (none.trim().equals("true")) {
				this.activity.showMenuButton.setVisibility(View.GONE);				
				return;
			}
			// A slot counts as empty when its trimmed title has length zero, so the title fields
			// must be non-null before the first menu broadcast.
			if (this.activity.menuTitle1.trim().length() == 0) {
				this.activity.menuTitle1 = intent.getStringExtra("label");
				this.activity.menuUrl1 = intent.getStringExtra("url");
				this.activity.menuButton1.setText(this.activity.menuTitle1);
			} else if (this.activity.menuTitle2.trim().length() == 0) {
				this.activity.menuTitle2 = intent.getStringExtra("label");
				this.activity.menuUrl2 = intent.getStringExtra("url");
				this.activity.menuButton2.setText(this.activity.menuTitle2);
			} else if (this.activity.menuTitle3.trim().length() == 0) {
				this.activity.menuTitle3 = intent.getStringExtra("label");
				this.activity.menuUrl3 = intent.getStringExtra("url");
				this.activity.menuButton3.setText(this.activity.menuTitle3);
				this.activity.showMenuButton.setVisibility(View.VISIBLE);
			}
			return;
		}
		
		if (action
				.equals("com.zaltetro.lib.action.KEFU_ROBOT_JOIN_CHAT_RESPONSE")) {
			RobotJoinChat r = intent.getParcelableExtra("robot");
			if (r == null) {
				return;
			}

			// The welcome is added only when the parcel's workgroup matches the activity's; a
			// missing parcel or another workgroup adds nothing.
			if (this.activity.workgroupName.equals(r.getWorkgroupname())) {
				KFChatEntity item;
				String chatid;
				String welcomeMessage = r.getWelcometext();
				// The literal welcome text "none" is replaced by the not-set string before the
				// prefix is added.
				if (welcomeMessage.equals("none")) {
					welcomeMessage = this.activity.getString(KFResUtil.getResofR(this.activity.getApplicationContext()).getString("zaltetro_robot_not_set"));
				}
				
				welcomeMessage = "robot_message:" + welcomeMessage;
				
				// For welcome W and items with qids 1 and 2, the text becomes robot_message:W,
				// then 1:question, 2:question and 02 with the human-service label, each after a
				// blank line.
				for (int i = 0; i < r.getItems().size(); i++) {
					QuestionItem questionItem = (QuestionItem) r.getItems().get(i);
					welcomeMessage += "\n\n" + questionItem.getQid() + ":"
							+ questionItem.getQuestion();
				}
				
				String robot_manual_input = this.activity.getString(KFResUtil.getResofR(
						this.activity.getApplicationContext()).getString(
						"zaltetro_robot_route_human_service"));			
				welcomeMessage += "\n\n" + "02" + ":" + robot_manual_input;
				
				chatid = KFMessageHelper.getMessageHelper(this.activity).addMessage(
						this.activity.sessionID(), r.getWorkgroupname(),
						KFConstants.ZALTETRO_ROBOT_NAME, welcomeMessage,
						0,
						1,
						2,
						"0");
				
				item = new KFChatEntity();
				item.setMsgid(chatid);
				item.setTimestamp(KFUtils.getDate());
				item.setAgentname(KFConstants.ZALTETRO_ROBOT_NAME);
				item.setIssend(0);
				item.setContent(welcomeMessage);
				item.setVoicelength("0");
				this.activity.messages.add(item);
				this.activity.chatAdapter.notifyDataSetChanged();
				this.activity.messageListView.scrollToBottom();

				// Only this welcome branch vibrates; the answer branches add their message
				// silently.
				KFUtils.doVibrate(this.activity.getApplicationContext());
			}
			
			return;
		} 
		
		if (action
				.equals("com.zaltetro.lib.action.KEFU_ROBOT_QUERY_ANSWER_RESPONSE")) {
			KFLog.d("ACTION_KEFU_ROBOT_QUERY_ANSWER_RESPONSE");
			RobotQueryAnswer r = intent.getParcelableExtra("robot");
			if ((r == null) || (r.getWorkgroupname() == null)
					|| (r.getAnswertext() == null)) {
				return;
			}

			if (!this.activity.workgroupName.equals(r.getWorkgroupname())) {
				return;
			}

			KFChatEntity item;
			String chatid;
			String message = r.getAnswertext();
			
			// Unlike the other robot branches, this answer gets no 02 human-service option
			// appended, only the item lines.
			message = "robot_message:" + message;
						
			for (int i = 0; i < r.getItems().size(); i++) {
				QuestionItem questionItem = (QuestionItem) r.getItems().get(i);
				message += "\n\n" + questionItem.getQid() + ":" + questionItem.getQuestion();
			}
			
			chatid = KFMessageHelper.getMessageHelper(this.activity).addMessage(
					this.activity.sessionID(), r.getWorkgroupname(),
					KFConstants.ZALTETRO_ROBOT_NAME, message,
					0,
					1,
					2,
					"0");
			
			item = new KFChatEntity();
			item.setMsgid(chatid);
			item.setTimestamp(KFUtils.getDate());
			item.setAgentname(KFConstants.ZALTETRO_ROBOT_NAME);
			item.setIssend(0);
			item.setContent(message);
			item.setVoicelength("0");
			this.activity.messages.add(item);
			this.activity.chatAdapter.notifyDataSetChanged();
			this.activity.messageListView.scrollToBottom();
			
			return;
		} 
		
		if (action
				.equals("com.zaltetro.lib.action.KEFU_ROBOT_QUERY_ANSWER_BYMSG_RESPONSE")) {
			KFLog.d("ACTION_KEFU_ROBOT_QUERY_ANSWER_BYMSG_RESPONSE");
			RobotQueryAnswerBymsg r = intent.getParcelableExtra("robot");
			if (this.activity.workgroupName.equals(r.getWorkgroupname())) {
				KFChatEntity item;
				String chatid;
				String message = "";
				// An empty item list gives the no-answer text with option 01; otherwise the
				// found-answers header is followed by one qid:question line per item. Both
				// variants then end with the 02 option.
				if (r.getItems().isEmpty()) {
					String robot_no_answer_found = this.activity.getString(
							KFResUtil.getResofR(this.activity.getApplicationContext()).getString(
							"zaltetro_robot_no_answer_found"));
					
					String robot_manual_input = this.activity.getString(KFResUtil.getResofR(
							this.activity.getApplicationContext()).getString(
									"zaltetro_robot_get_default"));
					
					message = "robot_message:" + robot_no_answer_found;
					message += "\n\n" + "01" + ":" + robot_manual_input;
				} else {
					String founded_answers = this.activity.getString(
							KFResUtil.getResofR(this.activity.getApplicationContext()).getString(
							"zaltetro_robot_founded_answers"));
					
					message = "robot_message:" + founded_answers;
					
					for (int i = 0; i < r.getItems().size(); i++) {
						QuestionItem questionItem = (QuestionItem) r.getItems().get(i);
						message += "\n\n" + questionItem.getQid() + ":" + questionItem.getQuestion();
					}
				}
				
				String robot_manual_input = this.activity.getString(KFResUtil.getResofR(
						this.activity.getApplicationContext()).getString(
								"zaltetro_robot_route_human_service"));

				message += "\n\n" + "02" + ":" + robot_manual_input;
				
				chatid = KFMessageHelper.getMessageHelper(this.activity).addMessage(
						this.activity.sessionID(), r.getWorkgroupname(),
						KFConstants.ZALTETRO_ROBOT_NAME, message,
						0,
						1,
						2,
						"0");
				
				item = new KFChatEntity();
				item.setMsgid(chatid);
				item.setTimestamp(KFUtils.getDate());
				item.setAgentname(KFConstants.ZALTETRO_ROBOT_NAME);
				item.setIssend(0);
				item.setContent(message);
				item.setVoicelength("0");
				this.activity.messages.add(item);
				this.activity.chatAdapter.notifyDataSetChanged();
				this.activity.messageListView.scrollToBottom();
			}			
			return;
		} 

		if (action
				.equals("com.zaltetro.lib.action.WORKGROUP_TRANSFERCHAT_AGENTINFO")) {
			// A transfer replaces both the agent and the workgroup name, so later robot broadcasts
			// are matched against the new workgroup and settings are keyed by the new agent.
			this.activity.agentName = intent.getStringExtra("agentname");
			this.activity.settingsManager.setAgentnickname(this.activity.agentName,
					intent.getStringExtra("agentnickname"));
			this.activity.settingsManager.setAgentavatar(this.activity.agentName,
					intent.getStringExtra("agentavatar"));
			this.activity.workgroupName = intent.getStringExtra("workgroupname");
			// Only a transfer that arrives before any session was established hides the progress
			// layout.
			if (!this.activity.sessionEstablished) {
				this.activity.sessionEstablished = true;
				this.activity.progressLayout.setVisibility(View.GONE);
			}
			return;
		} 
		
		if (action.equals("com.zaltetro.lib.action.MSG_PRE_KNOW")) {
			// Answers the agent's pre-know request with the text currently typed in the input box,
			// trimmed and passed through faceToCN; the input itself is left unchanged and unsent.
			MsgPreKnow msgPreKnow = intent.getParcelableExtra("msgpreknow");
			
			String s = KFExpressionUtil.faceToCN(this.activity, this.activity.inputEditText.getText().toString().trim());
			
			KFAPIs.msgPreKnowBack(this.activity.workgroupName, msgPreKnow.getAgentJid(), s, this.activity);
			
			return;
		}
	}
}
