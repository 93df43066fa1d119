/*
 * Sends customer-service workgroup and robot requests over an XMPP connection as custom IQ
 * packets. A lazily created singleton keeps the application context and settings manager, while
 * the connection is captured by registerListener, whose callback replaces the static connection
 * each time the manager reports a new one. Each public send method checks that the connection
 * exists, is connected and is authenticated, builds one of the inner IQ subclasses and sends it;
 * otherwise it calls KFAPIs.visitorLogin and the request is neither sent nor queued here.
 * registerListener must run before any send, or the connection stays null and every send falls
 * back to login.
 */
package com.zaltetro.lib.xmpp;

import android.content.Context;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.service.KFXmppManager;
import com.zaltetro.lib.utils.KFConstants;
import com.zaltetro.lib.utils.KFSettingsManager;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 客服系统 Workgroup 相关业务
 */
public class XmppWorkgroup {

    /**
     * Created on the first getInstance call and never cleared.
     */
    private static XmppWorkgroup instance;

    /**
     * Set by the constructor and used only as the argument to KFAPIs.visitorLogin when a send
     * finds no usable connection.
     */
    private static Context appContext;

    /**
     * Null until the listener registered in registerListener fires; static, so every instance
     * method reads the same latest connection.
     */
    static XMPPConnection connection;

    /**
     * Static so the inner IQ constructors can build sender addresses and look up session ids
     * without holding the outer context.
     */
    static KFSettingsManager settingsManager;

    private XmppWorkgroup(Context context) {
        appContext = context;
        settingsManager = KFSettingsManager.getSettingsManager(context);
    }

    /**
     * Only the first caller's context is kept; later calls return the existing instance and ignore
     * their context argument.
     */
    public static XmppWorkgroup getInstance(Context context) {
        if (instance == null) {
            instance = new XmppWorkgroup(context);
        }
        return instance;
    }

    /**
     * 注册连接变化监听，保存新的连接
     *
     * @param xmppManager
     */
    public void registerListener(KFXmppManager xmppManager) {
        // 连接变化时保存新的连接
        xmppManager.registerConnectionChangeListener(new XmppConnectionChangeListener() {
            @Override
            public void newConnection(XMPPConnection connectionXmpp) {
                // Overwrites any earlier connection, so later sends always go through the newest
                // one reported by the manager.
                connection = connectionXmpp;
            }
        });

    }

    /**
     * The same three-part test is written out inline in each send method below.
     */
    public static boolean isConnected() {
        return (connection != null && connection.isConnected() && connection.isAuthenticated());
    }

    // 此处Presence需要发送给服务器，改变在线状态。
    public void presenceAvailable() {
        // When the check fails this method does nothing, unlike the other send methods, which fall
        // back to visitor login.
        if (isConnected()) {
            Presence presence = new Presence(Presence.Type.available);
            connection.sendPacket(presence);
        }

    }

    /**
     * IQ包，评价客服
     *
     * @param workgroupName
     * @param agentJid
     * @param rate
     */
    public void rateAgent(String workgroupName, String agentJid, String rate, String comment) {
        if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
            // A bare name such as "sales" becomes "sales" followed by the workgroup-domain suffix
            // from settings; the agent id gets the app-domain suffix on the next line, so callers
            // pass both without a domain.
            workgroupName = workgroupName + settingsManager.getAppAtWorkgroupDomain();
            agentJid = agentJid + settingsManager.getAppAtDomain();
            RateAgentPacket rateagent = new RateAgentPacket(workgroupName, agentJid, rate, comment);
            connection.sendPacket(rateagent);
        } else {
            // The rating is not retried after login; the caller must send it again.
            KFAPIs.visitorLogin(appContext);
        }
    }

    /**
     * @param workgroupName
     * @param agentName
     * @param sessionId
     * @param jid
     * @param rate
     */
    public void rateAgent5(String workgroupName, String sessionId, String jid, String agentName, String rate, String comment) {
        if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
            // Only the workgroup name is suffixed here; sessionId, jid and agentName go into the
            // packet unchanged, and jid ends up as the nickname attribute.
            workgroupName = workgroupName + settingsManager.getAppAtWorkgroupDomain();
            RateAgentPacket5 rateagent = new RateAgentPacket5(workgroupName, sessionId, jid, agentName, rate, comment);
            connection.sendPacket(rateagent);
        } else {
            KFAPIs.visitorLogin(appContext);
        }
    }


    /**
     * 自定义IQ包
     */
    class RateAgentPacket extends IQ {

        /**
         * Values written as attributes of the rate2 element.
         */
        private String jid;
        private String rate;
        private String comment;

        public RateAgentPacket(String server, String jid, String rate, String comment) {
            String from = settingsManager.getUsername() + settingsManager.getAppAtDomain();
            // parseName keeps the part before the '@' of the full workgroup address, so the stored
            // chat session is looked up by the bare workgroup name and used as this packet's id.
            String storedSessionId = settingsManager.getChatSessionId(StringUtils.parseName(server));
            this.setPacketID(storedSessionId);

            this.setFrom(from);
            this.setTo(server);
            // SET, because the rating changes state on the server rather than querying it.
            this.setType(Type.SET);
            this.jid = jid;
            this.rate = rate;
            this.comment = comment;
        }

        @Override
        public String getChildElementXML() {
            StringBuilder buf = new StringBuilder();
            // 增加扩展
            buf.append("<rate2 xmlns=\"" + KFConstants.ZALTETRO_WORKGROUP_NAMESPACE + "\" jid=\"" + StringUtils.escapeForXML(this.jid) + "\" rate = \"" + StringUtils.escapeForXML(rate) + "\" comment = \"" + StringUtils.escapeForXML(comment) +
                    "\" />");

            return buf.toString();
        }
    }


    /**
     * 自定义IQ包
     */
    class RateAgentPacket5 extends IQ {

        private String sessionId;
        private String nickname;
        private String agentName;
        private String rate;
        private String comment;

        /**
         * chatNickname receives the jid argument of rateAgent5, and to is already the suffixed
         * workgroup address.
         */
        public RateAgentPacket5(String to, String sessionId, String chatNickname, String agentName, String rate, String comment) {
            String from = settingsManager.getUsername() + settingsManager.getAppAtDomain();
            // Same session-id lookup as RateAgentPacket: the bare workgroup name keys the stored
            // session used as the packet id.
            String storedSessionId = settingsManager.getChatSessionId(StringUtils.parseName(to));
            this.setPacketID(storedSessionId);
            this.setFrom(from);
            this.setTo(to);
            this.setType(Type.SET);
            this.sessionId = sessionId;
            this.nickname = chatNickname;
            this.agentName = agentName;
            this.rate = rate;
            this.comment = comment;
        }

        @Override
        public String getChildElementXML() {
            StringBuilder buf = new StringBuilder();
            // Builds a rate5 element whose attributes are sessionid, nickname, agentname, rate and
            // comment, each escaped for XML.
            buf.append("<rate5 xmlns=\"" + KFConstants.ZALTETRO_WORKGROUP_NAMESPACE + "\"" + " sessionid = \"" + StringUtils.escapeForXML(this.sessionId) + "\" nickname = \"" + StringUtils.escapeForXML(nickname) + "\" " +
                    "agentname = \"" + StringUtils.escapeForXML(agentName) + "\" rate" +
                    " = \"" + StringUtils.escapeForXML(rate) + "\" comment = \"" + StringUtils.escapeForXML(comment) +
                    "\"/>");
            return buf.toString();
        }
    }


    /**
     * 已经知道客服，发消息 IQ packet 自定义Workgroup内部协议类
     */
    class MsgPreKnowBackPacket extends IQ {

        private String agentJid;
        private String content;

        public MsgPreKnowBackPacket(String server, String agentJid, String content) {
            String from = settingsManager.getUsername() + settingsManager.getAppAtDomain();
            // Session id is looked up by the workgroup's local part, as in the rating packets.
            String storedSessionId = settingsManager.getChatSessionId(StringUtils.parseName(server));
            this.setPacketID(storedSessionId);
            this.setFrom(from);
            this.setTo(server); // workgroup name
            this.setType(Type.SET);
            this.agentJid = agentJid;
            this.content = content;
        }

        @Override
        public String getChildElementXML() {
            StringBuilder buf = new StringBuilder();
            // The agent id is written exactly as the caller gave it, since msgPreKnowBack does not
            // add a domain to it.
            buf.append("<msgpreknowback xmlns=\"" + KFConstants.ZALTETRO_WORKGROUP_NAMESPACE + "\"" + " agentjid=\"" +
                    StringUtils.escapeForXML(this.agentJid) + "\"" + " content = \"" + StringUtils.escapeForXML(content) +
                    "\" />");

            return buf.toString();
        }

    }

    /**
     * 已经知道客服，发消息
     *
     * @param workgroupName
     * @param jid
     * @param content
     */
    public void msgPreKnowBack(String workgroupName, String jid, String content) {
        if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
            // Only the workgroup name gets a domain suffix; the jid parameter is passed on as the
            // bare agentJid attribute.
            workgroupName = workgroupName + settingsManager.getAppAtWorkgroupDomain();

            MsgPreKnowBackPacket msgPreKnowBackPacket = new MsgPreKnowBackPacket(workgroupName, jid, content);
            connection.sendPacket(msgPreKnowBackPacket);
        } else {
            KFAPIs.visitorLogin(appContext);
        }
    }

    class RobotJoinChat extends IQ {

        private String workgroupName;

        /**
         * Addressed to the robot domain rather than a workgroup, and no session id is assigned as
         * packet id, unlike the workgroup packets.
         */
        public RobotJoinChat(String workgroupName) {
            this.setFrom(settingsManager.getUsername() + settingsManager.getAppAtDomain());
            this.setTo(settingsManager.getAppRobotDomain());
            // GET, since joining asks the robot service for a response rather than storing
            // anything.
            this.setType(Type.GET);
            this.workgroupName = workgroupName;
        }

        @Override
        public String getChildElementXML() {
            StringBuilder buf = new StringBuilder();
            // 增加扩展
            buf.append("<robot-join-chat2 xmlns=\"" + KFConstants.ZALTETRO_ROBOT_NAMESPACE + "\" workgroupname = \"" + StringUtils.escapeForXML(workgroupName) + "\"/>");
            return buf.toString();
        }
    }

    /**
     * 机器人第一次加入客服聊天
     *
     * @param workgroupName
     */
    public void robotJoinChat(String workgroupName) {
        // The caller's bare workgroup name is passed straight through to the packet.
        if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
            RobotJoinChat robotJoinChatPacket = new RobotJoinChat(workgroupName);
            connection.sendPacket(robotJoinChatPacket);
        } else {
            KFAPIs.visitorLogin(appContext);
        }
    }

    class RobotQueryAnswer extends IQ {

        private String workgroupName;

        private String questionId;

        /**
         * Asks the robot service for the answer to a known question id within the named workgroup.
         */
        public RobotQueryAnswer(String workgroupName, String questionId) {
            this.setFrom(settingsManager.getUsername() + settingsManager.getAppAtDomain());
            this.setTo(settingsManager.getAppRobotDomain());
            this.setType(Type.GET);
            this.workgroupName = workgroupName;
            this.questionId = questionId;
        }

        @Override
        public String getChildElementXML() {
            StringBuilder buf = new StringBuilder();
            // 增加扩展
            buf.append("<robot-query-answer xmlns=\"" + KFConstants.ZALTETRO_ROBOT_NAMESPACE + "\" workgroupname = \"" + StringUtils.escapeForXML(workgroupName) + "\" questionid = \"" + StringUtils.escapeForXML(questionId) + "\"/>");
            return buf.toString();
        }
    }

    /**
     * 获取机器人答案
     *
     * @param workgroupName
     * @param questionId
     */
    public void robotQueryAnswer(String workgroupName, String questionId) {
        if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
            RobotQueryAnswer answer = new RobotQueryAnswer(workgroupName, questionId);
            connection.sendPacket(answer);
        } else {
            KFAPIs.visitorLogin(appContext);
        }
    }


    class LeaveMessage extends IQ {

        private String content;
        private String mobile;
        private String reply;

        /**
         * Unlike the other packets, the workgroup domain suffix is added here in the constructor,
         * so leaveMessage callers pass the bare workgroup name.
         */
        LeaveMessage(String workgroupName, String mobile, String content, String reply) {
            this.setFrom(settingsManager.getUsername() + settingsManager.getAppAtDomain());
            this.setTo(workgroupName + settingsManager.getAppAtWorkgroupDomain());
            // SET, because a left message is stored by the workgroup.
            this.setType(Type.SET);
            this.mobile = mobile;
            this.content = content;
            this.reply = reply;
        }

        @Override
        public String getChildElementXML() {
            StringBuilder buf = new StringBuilder();
            // 增加扩展
            buf.append("<leave-message xmlns=\"" + KFConstants.ZALTETRO_WORKGROUP_NAMESPACE + "\" " + "mobile = \"" + StringUtils.escapeForXML(this.mobile) + "\"" + " content = \"" + StringUtils.escapeForXML(content) +
                    "\" " + "reply = \"" + StringUtils.escapeForXML(reply) + "\" />");
            return buf.toString();
        }

    }

    /**
     * 留言
     *
     * @param workgroupName
     * @param mobile
     * @param content
     * @param reply
     */
    public void leaveMessage(String workgroupName, String mobile, String content, String reply) {
        // Same connection test as the other senders; on failure the message is not kept for later.
        if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
            LeaveMessage leaveMessage = new LeaveMessage(workgroupName, mobile, content, reply);
            connection.sendPacket(leaveMessage);
        } else {
            KFAPIs.visitorLogin(appContext);
        }

    }

    class RobotQueryAnswerByMsg extends IQ {

        private String workgroupName;

        private String msg;

        /**
         * Queries the robot with free-text message input instead of a question id, under the same
         * robot domain.
         */
        public RobotQueryAnswerByMsg(String workgroupName, String msg) {
            this.setFrom(settingsManager.getUsername() + settingsManager.getAppAtDomain());
            this.setTo(settingsManager.getAppRobotDomain());
            this.setType(Type.GET);
            this.workgroupName = workgroupName;
            this.msg = msg;
        }

        @Override
        public String getChildElementXML() {
            StringBuilder buf = new StringBuilder();
            // 增加扩展
            buf.append("<robot-query-answer-bymsg2 xmlns=\"" + KFConstants.ZALTETRO_ROBOT_NAMESPACE + "\" workgroupname = \"" + StringUtils.escapeForXML(workgroupName) + "\" msg = \"" + StringUtils.escapeForXML(msg) + "\"/>");
            return buf.toString();
        }

    }

    /**
     * 获取机器人答案
     *
     * @param workgroupName
     * @param msg
     */
    public void robotQueryAnswerByMsg(String workgroupName, String msg) {
        if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
            RobotQueryAnswerByMsg answer = new RobotQueryAnswerByMsg(workgroupName, msg);
            connection.sendPacket(answer);
        } else {
            KFAPIs.visitorLogin(appContext);
        }
    }

    class RobotRateAnswer extends IQ {

        private String workgroupName;

        private String questionId;

        private String rate;

        /**
         * Rates one robot answer identified by questionId within the named workgroup.
         */
        public RobotRateAnswer(String workgroupName, String questionId, String rate) {
            this.setFrom(settingsManager.getUsername() + settingsManager.getAppAtDomain());
            this.setTo(settingsManager.getAppRobotDomain());
            // SET, unlike the robot join and query packets, which use GET.
            this.setType(Type.SET);
            this.workgroupName = workgroupName;
            this.questionId = questionId;
            this.rate = rate;
        }

        @Override
        public String getChildElementXML() {
            StringBuilder buf = new StringBuilder();
            // 增加扩展
            buf.append("<robot-rate-answer xmlns=\"" + KFConstants.ZALTETRO_ROBOT_NAMESPACE + "\" workgroupname = \"" + StringUtils.escapeForXML(workgroupName) + "\" questionid = \"" + StringUtils.escapeForXML(questionId) +
                    "\" rate = \"" + StringUtils.escapeForXML(rate) + "\"/>");
            return buf.toString();
        }
    }

    /**
     * 评价机器人答案
     *
     * @param workgroupName
     * @param questionId
     * @param rate
     */
    public void robotRateAnswer(String workgroupName, String questionId, String rate) {
        // Falls back to visitor login like the other senders; the rating must be sent again
        // afterwards.
        if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
            RobotRateAnswer answer = new RobotRateAnswer(workgroupName, questionId, rate);
            connection.sendPacket(answer);
        } else {
            KFAPIs.visitorLogin(appContext);
        }
    }


}
