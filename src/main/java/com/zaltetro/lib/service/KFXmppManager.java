/*
 * Singleton that owns the process's XMPP connection. It builds and configures a connection,
 * connects and logs in, attaches packet listeners for chat, workgroup status, robot, pre-know and
 * user-tag IQs, and tracks a status code that it broadcasts on every change. State requests arrive
 * through handleStateChange; start(CONNECTED) calls initConnection, which uses
 * createNewConnection, connectAndAuth and onConnectionEstablished in turn. A failure at any step
 * goes to maybeStartReconnect, which cleans up and posts ReconnectRunnable on the service looper's
 * handler with a growing delay. The connection, packet listeners, ping manager and connection
 * listener are static and shared, and the public methods after the connection code forward
 * requests to the account, workgroup and tag helpers.
 */
package com.zaltetro.lib.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.utils.KFConstants;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.utils.KFSettingsManager;
import com.zaltetro.lib.utils.KFUtils;
import com.zaltetro.lib.xmpp.ChatPacketListener;
import com.zaltetro.lib.xmpp.OfflinePacketListener;
import com.zaltetro.lib.xmpp.WorkgroupStatusPacketListener;
import com.zaltetro.lib.xmpp.XmppAccountManager;
import com.zaltetro.lib.xmpp.XmppConnectionChangeListener;
import com.zaltetro.lib.xmpp.XmppSocketFactory;
import com.zaltetro.lib.xmpp.XmppTag;
import com.zaltetro.lib.xmpp.XmppWorkgroup;
import com.zaltetro.lib.xmpp.iq.MsgId;
import com.zaltetro.lib.xmpp.iq.MsgPreKnowPacketFilter;
import com.zaltetro.lib.xmpp.iq.MsgPreKnowPacketListener;
import com.zaltetro.lib.xmpp.iq.MsgPreKnowProvider;
import com.zaltetro.lib.xmpp.iq.Msgagent;
import com.zaltetro.lib.xmpp.iq.Msgtimestamp;
import com.zaltetro.lib.xmpp.iq.Msgtype;
import com.zaltetro.lib.xmpp.iq.Msgversion;
import com.zaltetro.lib.xmpp.iq.QueryUserTagPacketFilter;
import com.zaltetro.lib.xmpp.iq.QueryUserTagPacketListener;
import com.zaltetro.lib.xmpp.iq.QueryUserTagProvider;
import com.zaltetro.lib.xmpp.iq.RobotJoinChatPacketFilter;
import com.zaltetro.lib.xmpp.iq.RobotJoinChatPacketListener;
import com.zaltetro.lib.xmpp.iq.RobotJoinChatProvider;
import com.zaltetro.lib.xmpp.iq.RobotQueryAnswerBymsgPacketFilter;
import com.zaltetro.lib.xmpp.iq.RobotQueryAnswerBymsgPacketListener;
import com.zaltetro.lib.xmpp.iq.RobotQueryAnswerBymsgProvider;
import com.zaltetro.lib.xmpp.iq.RobotQueryAnswerPacketFilter;
import com.zaltetro.lib.xmpp.iq.RobotQueryAnswerPacketListener;
import com.zaltetro.lib.xmpp.iq.RobotQueryAnswerProvider;
import com.zaltetro.measite.smack.SaslClientFactory;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.ping.PingManager;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class KFXmppManager {
	
	/**
	 * Status codes, also sent as the old_state and new_state extras by broadcastStatus;
	 * ConnectionStateReceiver compares new_state against DISCONNECTED.
	 */
	public static final int DISCONNECTED = 1;
	public static final int CONNECTING = 2;
	public static final int CONNECTED = 3;
	public static final int DISCONNECTING = 4;
	public static final int WAITING_TO_CONNECT = 5;
	public static final int WAITING_FOR_NETWORK = 6;
	
	// 断开连接超时设置为10秒
	public static final int DISCON_TIMEOUT = 10 * 1000;
	
	// Management of our xmpp manager singleton object.
	private static KFXmppManager instance = null;
		
	/**
	 * Starts at DISCONNECTED and is changed only through updateStatus, which skips repeats, so
	 * each broadcast reflects a real transition.
	 */
	private int connectionStatus = DISCONNECTED;
	
	/**
	 * Holds XmppConnectionChangeListener objects; each one is told about every newly established
	 * connection, in registration order, and this class has no code that removes one.
	 */
	private List connectionChangeListeners;
	
	Context context;
	protected SmackAndroid smackAndroid;
	
	/**
	 * Static and package-visible so DisconnectRunnable can reach it; it is null until a connection
	 * is established and is set back to null by stop, by a failed connect, and by an interrupted
	 * disconnect wait.
	 */
	static XMPPConnection connection = null;
		
	private static PacketListener chatPacketListener = null;
	private static PacketListener offlinePacketListener = null;
	private static PacketListener workgroupStatusPacketListener = null;
	private static RobotJoinChatPacketListener robotJoinChatPacketListener = null;
	private static RobotQueryAnswerPacketListener robotQueryAnswerPacketListener = null;
	private static RobotQueryAnswerBymsgPacketListener robotQueryAnswerBymsgPacketListener = null;
	private static MsgPreKnowPacketListener msgPreKnowPacketListener = null;
	private static QueryUserTagPacketListener queryUserTagPacketListener = null;
	
	/**
	 * Set on each successful login in connectAndAuth, where a PingFailureListener is registered on
	 * it.
	 */
	private static PingManager pingManager = null;
	
	/**
	 * Non-null only after onConnectionEstablished; cleanup detaches it from the connection and
	 * resets it to null.
	 */
	private static ConnectionListener connectionListener = null;
	
	private static XmppAccountManager accountManager;
	private static XmppWorkgroup workgroup;
	private static XmppTag tag;
	
	/**
	 * Counts consecutive retries and sets the retry delay; onConnectionEstablished resets it to 0
	 * only after every setup step succeeds.
	 */
	private int reconnectAttempts = 0;
	
	/**
	 * One shared runnable instance, so handler.removeCallbacks in cleanup can cancel a pending
	 * retry.
	 */
	private Runnable mReconnectRunnable = new ReconnectRunnable(this);
	
	private KFSettingsManager settingsManager;
	private Handler handler;
	
	/**
	 * Re-read from settings on every sendMessage and sent as the message subject.
	 */
	private String nickname;	// 用户昵称，发送消息时传给agent

	
	//构造函数
    private KFXmppManager(Context context, XMPPConnection connection, KFSettingsManager settingsManager) {
    	this.settingsManager = settingsManager;
    	// 初始化用户昵称
    	nickname = this.settingsManager.getNickname();
    	
    	// Smack's packet debugging follows the SDK debug flag, but this code only ever switches it
    	// on, never off.
    	if (KFAPIs.DEBUG) {
    		Connection.DEBUG_ENABLED = true;
    	}
    	
    	smackAndroid = SmackAndroid.init(context);
    	
    	// 登录认证使用SDK自己的SaslClientFactory(PLAIN, DIGEST-MD5)
    	if (Security.getProvider("measite-sasl") == null) {
    		// Registered once per process, checked by provider name, and inserted at position 1 so
    		// its PLAIN and DIGEST-MD5 client factories come before other providers for those
    		// mechanisms; the empty anonymous subclass is needed because Provider's constructor is
    		// protected.
    		Provider saslProvider = new Provider("measite-sasl", "1.0", "SDK SASL client factory") {};
    		saslProvider.put("SaslClientFactory.PLAIN", SaslClientFactory.class.getName());
    		saslProvider.put("SaslClientFactory.DIGEST-MD5", SaslClientFactory.class.getName());
    		Security.insertProviderAt(saslProvider, 1);
    	}
    	
    	// 注册客服扩展IQ的解析器
    	ProviderManager providerManager = ProviderManager.getInstance();
    	// Registers parsers for incoming IQs by child element name and namespace; the registry is
    	// process-wide, so they apply to every connection created afterwards.
    	providerManager.addIQProvider("robot-join-chat2", KFConstants.ZALTETRO_ROBOT_NAMESPACE, new RobotJoinChatProvider());
    	providerManager.addIQProvider("robot-query-answer", KFConstants.ZALTETRO_ROBOT_NAMESPACE, new RobotQueryAnswerProvider());
    	providerManager.addIQProvider("robot-query-answer-bymsg2", KFConstants.ZALTETRO_ROBOT_NAMESPACE, new RobotQueryAnswerBymsgProvider());
    	providerManager.addIQProvider("msgpreknow", KFConstants.ZALTETRO_WORKGROUP_NAMESPACE, new MsgPreKnowProvider());
    	providerManager.addIQProvider("query-user-tag2", KFConstants.ZALTETRO_TAG_NAMESPACE, new QueryUserTagProvider());
    	// smackx maps queue-status to its own QueueUpdate; WorkgroupStatusPacketListener reads it as a DefaultPacketExtension
    	providerManager.removeExtensionProvider("queue-status", KFConstants.ZALTETRO_WORKGROUP_NAMESPACE);
    							
		//初始化用于接收service线程发过来消息的handler
		handler = new Handler(KFMainService.getServiceLooper());
		
		connectionChangeListeners = new ArrayList();
		this.context = context;
		
		// Each helper is a singleton handed this manager through registerListener; the request
		// methods near the end of the class delegate to them.
		accountManager = XmppAccountManager.getInstance(context);
		accountManager.registerListener(this);
		
		workgroup = XmppWorkgroup.getInstance(context);
		workgroup.registerListener(this);
		
		tag = XmppTag.getInstance(context);
		tag.registerListener(this);

		
		// Built once here and reused: every connection this manager sets up gets these same
		// listener objects attached, and cleanup removes these same objects.
		chatPacketListener = new ChatPacketListener(this.context);
		offlinePacketListener = new OfflinePacketListener(this.context);
		workgroupStatusPacketListener = new WorkgroupStatusPacketListener(this.context);
		robotJoinChatPacketListener = new RobotJoinChatPacketListener(this.context);
		robotQueryAnswerPacketListener = new RobotQueryAnswerPacketListener(this.context);
		robotQueryAnswerBymsgPacketListener = new RobotQueryAnswerBymsgPacketListener(this.context);
		msgPreKnowPacketListener = new MsgPreKnowPacketListener(this.context);
		queryUserTagPacketListener = new QueryUserTagPacketListener(this.context);
		// Always null here, because getInstance is the only caller, so the field is later filled
		// by onConnectionEstablished or connectAndAuth.
		this.connection = connection;
    }
    
    //用该方法获得唯一xmpp管理实例
    public static KFXmppManager getInstance(Context context, KFSettingsManager settingsManager) {
    	// Only the first call builds the instance and keeps its context and settings; later calls
    	// ignore their arguments except that the retry handler is rebuilt on the current service
    	// looper.
    	if(instance == null) {
    		instance = new KFXmppManager(context, null, settingsManager);
    	} else {
    		// A later call comes from a new service with a new looper: retries are posted there.
    		instance.handler = new Handler(KFMainService.getServiceLooper());
    	}
    	
    	return instance;
    }
    
    //开始连接xmpp服务器
    private void start(int state) {
    	KFLog.d("start");
    	
    	// Only CONNECTED actually connects; the two waiting states just record and broadcast the
    	// status, and any other value is logged and ignored, e.g. start(DISCONNECTED) does
    	// nothing.
    	switch(state) {
    	case CONNECTED:
    		initConnection();
    		break;
    		
    	case WAITING_FOR_NETWORK:
    	case WAITING_TO_CONNECT:

    		updateStatus(state);
    		break;
    		
    	default:
    		KFLog.d("xmppMgr start() Invalid State: " + state);
    	}
    }
    
    //断开与xmpp服务器的连接
    private void stop() {
    	KFLog.d("stop");
    	
    	// Listeners see both transitions around cleanup; from an already DISCONNECTED state this
    	// still broadcasts DISCONNECTED to DISCONNECTING and back.
    	updateStatus(DISCONNECTING);
    	cleanup();
    	updateStatus(DISCONNECTED);
    	
    	// Cleared only after cleanup, because cleanup needs the reference to detach listeners and
    	// disconnect.
    	connection = null;
    }
    
    /**
     * Cancels any pending retry, detaches the listeners added in onConnectionEstablished and
     * disconnects with a bounded wait; it is synchronized so two callers cannot interleave these
     * steps, and it leaves the connection field in place except on interrupt.
     */
    private synchronized void cleanup(){
    	KFLog.d("cleanup");
        			// Removing the queued retry first keeps an already scheduled ReconnectRunnable
        			// from firing after a stop or during a new attempt.
        			handler.removeCallbacks(mReconnectRunnable);

            		if (connection != null) {
            			connection.removePacketListener(chatPacketListener);
            			connection.removePacketListener(workgroupStatusPacketListener);
            			connection.removePacketListener(robotJoinChatPacketListener);
            			connection.removePacketListener(robotQueryAnswerPacketListener);
            			connection.removePacketListener(robotQueryAnswerBymsgPacketListener);
            			connection.removePacketListener(msgPreKnowPacketListener);
            			connection.removePacketListener(queryUserTagPacketListener);
                		if (connectionListener != null) {
                			connection.removeConnectionListener(connectionListener);
                		}
                		
                		// Make a best effort to cleanly disconnect from Xmpp in a 
                		// separate thread (request it, but don't wait too long for
                		// a response)
                		if (connection.isConnected()) {
                    		// The disconnect runs on a separate daemon thread, and join waits at
                    		// most DISCON_TIMEOUT (10000 ms) before moving on whether or not the
                    		// disconnect finished.
                    		Thread disconnectThread = new Thread(new DisconnectRunnable(this), "xmpp-disconnector");
                    		disconnectThread.setDaemon(true);
                    		disconnectThread.start();
                    		try {//block on disconnectThread for at most DISCON_TIMEOUT
                    			disconnectThread.join(DISCON_TIMEOUT);
                    		} catch (InterruptedException e) { 
                    			// On interrupt the references are dropped, so isXmppConnected
                    			// reports false and the next initConnection builds a fresh
                    			// connection.
                    			connection = null;
                    			pingManager = null;
                    		}
                		}
            		}
            
            // Reset even when no connection exists; onConnectionEstablished creates a new
            // XmppConnectionEvents for each connection.
            connectionListener = null;
    }
    
    /**
     * Moves the manager toward the requested state: DISCONNECTED stops, CONNECTED connects only if
     * there is no live connection, and the waiting states clean up and then record the state,
     * while CONNECTING or DISCONNECTING do nothing. XmppConnectionEvents passes the current status
     * after a close, so a CONNECTED connection that closes is rebuilt through cleanup and start.
     */
    protected void handleStateChange(int newState) {
    	// resume to an actionable state
    	switch(newState) {
    	case KFXmppManager.DISCONNECTED:
    		stop();
    		break;
    	case KFXmppManager.CONNECTED:
    		if (!isXmppConnected()) {
    			// Cleanup comes before start so the closed connection loses its listeners and any
    			// queued retry is cancelled before the new attempt.
    			cleanup();
    			start(KFXmppManager.CONNECTED);
    		}
    		break;
    	case KFXmppManager.WAITING_TO_CONNECT:
    		cleanup();
    		start(KFXmppManager.WAITING_TO_CONNECT);
    		break;
    	case KFXmppManager.WAITING_FOR_NETWORK:
    		cleanup();
    		start(KFXmppManager.WAITING_FOR_NETWORK);
    		break;
    	}
    }
    
    /**
     * Static so it can run without an instance; ConnectionStateReceiver reads the new_state extra
     * set here.
     */
    public static void broadcastStatus(Context context, int oldState, int newState) {
    	KFLog.d("broadcastStatus");
		Intent broadcastIntent = new Intent("com.zaltetro.lib.action.XMPP.CONNECTION_CHANGED");
		broadcastIntent.putExtra("old_state", oldState);
		broadcastIntent.putExtra("new_state", newState);
		context.sendBroadcast(broadcastIntent);
    }
    
    private void updateStatus(int newStatus) {
    	KFLog.d("updatestatus");
    	// A repeated status is dropped, so e.g. two maybeStartReconnect calls in a row broadcast
    	// WAITING_TO_CONNECT only once.
    	if (newStatus == connectionStatus)
    		return;
    	
    	int oldStatus = connectionStatus;
    	connectionStatus = newStatus;
    	broadcastStatus(context, oldStatus, connectionStatus);
    }
    
    /**
     * Entry point for connect, login, setup, ping and error-close failures: it records
     * WAITING_TO_CONNECT, tears down the current connection and queues the next attempt on the
     * service handler.
     */
    final void maybeStartReconnect() {
    	KFLog.d("mayberestart");
    	updateStatus(WAITING_TO_CONNECT);
    	
    	cleanup();
    	
    	reconnectAttempts += 1;
    	
    	// failed, try again with linear backoff up to a maximum interval
    	long reconnectTimeout = 0;
    	// Delay grows by 5000 ms per attempt up to the ninth, then is fixed at 5 minutes: attempt
    	// 1 waits 5000 ms, attempt 9 waits 45000 ms, and attempt 10 or later waits 300000 ms.
    	if (reconnectAttempts < 10)
    		reconnectTimeout = 5 * 1000 * (long)reconnectAttempts;
    	else
    		reconnectTimeout = 5  * 60 * 1000;	// 5 minutes
    	
    	KFLog.d("maybeStartReconnect scheduling retry in " + reconnectTimeout + "ms. " + "Retry #" + reconnectAttempts);
    	
    	// try again later after timeout
    	handler.postDelayed(mReconnectRunnable, reconnectTimeout);
    }
    
    /**
     * Connects on the calling thread, which the assert requires to be other than the service
     * thread; it reuses a live connection or else builds a new one, and returns early when
     * connectAndAuth fails because that method has already queued a retry or stopped.
     */
    @SuppressLint("Assert")
	private void initConnection() {
    	KFLog.d("initConnection");
    	
    	assert !Thread.currentThread().getName().equals(KFMainService.SERVICE_THREAD_NAME);
    	
    	updateStatus(CONNECTING);
    	
    	XMPPConnection newConnection;
    	// we get called from start(), so connection might not be NULL
    	// if we are in the process of starting up.
    	if (connection != null && connection.isConnected()) {
    		// connectAndAuth still calls connect on this reused connection, then skips login if it
    		// is already authenticated.
    		newConnection = connection;
    		if (!connectAndAuth(newConnection)) {
    			return;
    		}
    	} else {
    		try {
    			// A construction failure goes straight to the backoff path without touching the
    			// static connection field.
    			newConnection = createNewConnection();
    		} catch (Exception e) {
    			// 处理异常
    			KFLog.d("Exception creating new XMPP Connection");
    			maybeStartReconnect();
    			return;
    		}
    		if (!connectAndAuth(newConnection)) {
    			return;
    		}
    	}
    	
    	onConnectionEstablished(newConnection);
    }
    
    /**
     * Publishes the connection, notifies listeners and swaps the offline chat listener for the
     * live one before attaching the IQ listeners; the attempt counter is reset and CONNECTED is
     * broadcast only when all of that succeeds.
     */
    private void onConnectionEstablished(XMPPConnection newConnection) {
    	KFLog.d("onConnectionEstablished");
    	
    		// Set before listeners are attached so that cleanup, reached through a failure below,
    		// detaches and disconnects this connection.
    		connection = newConnection;
    		connectionListener = new XmppConnectionEvents(this);
    		connection.addConnectionListener(connectionListener);
    		
    		try {
    			// 通知连接变化的监听者
    			notifyNewConnection(connection);
    		
	    		// 登录成功后移除离线消息的packetListener
	    		connection.removePacketListener(offlinePacketListener);
	    			    		
	    		MessageTypeFilter chatMessageTypeFilter = new MessageTypeFilter(Message.Type.chat);
				connection.addPacketListener(chatPacketListener, chatMessageTypeFilter);			
			
				// normal类型的消息交给客服状态监听器处理
				MessageTypeFilter workgroupStatusMessageTypeFilter = new MessageTypeFilter(Message.Type.normal);
				connection.addPacketListener(workgroupStatusPacketListener, workgroupStatusMessageTypeFilter);
			
				// Each IQ listener gets its own filter instance, which decides which packets that
				// listener receives.
				RobotJoinChatPacketFilter robotJoinChatPacketFilter = new RobotJoinChatPacketFilter();
				connection.addPacketListener(robotJoinChatPacketListener, robotJoinChatPacketFilter);
			
				RobotQueryAnswerPacketFilter robotQueryAnswerPacketFilter = new RobotQueryAnswerPacketFilter();
				connection.addPacketListener(robotQueryAnswerPacketListener, robotQueryAnswerPacketFilter);
								
				RobotQueryAnswerBymsgPacketFilter robotQueryAnswerBymsgPacketFilter = new RobotQueryAnswerBymsgPacketFilter();
				connection.addPacketListener(robotQueryAnswerBymsgPacketListener, robotQueryAnswerBymsgPacketFilter);
			
				MsgPreKnowPacketFilter msgPreKnowPacketFilter = new MsgPreKnowPacketFilter();
				connection.addPacketListener(msgPreKnowPacketListener, msgPreKnowPacketFilter);
								
				QueryUserTagPacketFilter queryUserTagPacketFilter = new QueryUserTagPacketFilter();
				connection.addPacketListener(queryUserTagPacketListener, queryUserTagPacketFilter);
			
			}catch(Exception e) {
				KFLog.d("xmppMgr exception caught" + e);
			
				// A failure part way through leaves some listeners attached; the cleanup inside
				// maybeStartReconnect removes them.
				maybeStartReconnect();
				return;
			}
    	
    	// Reset here so the next failure starts again at the 5000 ms delay.
    	reconnectAttempts = 0;
    	updateStatus(CONNECTED);
    	
    	// 发送上线presence
    	workgroup.presenceAvailable();
    	
    	// 更新设备信息
		KFAPIs.updateDeviceInfo(context);
		
		// 更新用户登陆时间
		KFAPIs.updateUserLoginTime(context);
    }
    
    /***********************************************/
    /*                                             */
    /*                PRIVATE METHODS              */
    /*                                             */
    /*                                             */
    /**********************************************/
    private void notifyNewConnection(XMPPConnection newConnection){
    	// Runs with the connection field already set; an exception from any listener aborts setup
    	// and lands in onConnectionEstablished's catch, which queues a reconnect.
    	Iterator iter = connectionChangeListeners.iterator();
    	while(iter.hasNext()){
    		XmppConnectionChangeListener listener = (XmppConnectionChangeListener) iter.next();
    		listener.newConnection(newConnection);
    	}
    }
    
    /**
     * Returns true only when the connection is connected and logged in; when it returns false it
     * has already queued a retry or, after a SASL authentication failure, marked the user logged
     * out and stopped.
     */
    private boolean connectAndAuth(XMPPConnection connection) {
    	KFLog.d("connectAndAuth");
    	
    	try {
    		connection.connect();
    	} catch (Exception e) {
    		// 处理异常
    		KFLog.d("XMPP connection failed" + e);
    		// Stream errors are only logged; every connect failure takes the same retry path.
    		if (e instanceof XMPPException) {
                XMPPException xmppException = (XMPPException)e;
                StreamError streamError = xmppException.getStreamError();
                
                if (streamError != null) {
                    KFLog.d("XMPP connection failed because of stream error: "
                        + streamError.toString());
                }
            }
    		maybeStartReconnect();
    		// Cleared after the retry is queued, so the cleanup inside maybeStartReconnect acted
    		// on whatever connection the field held before.
    		this.connection = null;
    		return false;
    	}
    	
    	// An already authenticated connection skips login and also skips the ping registration
    	// below.
    	if (connection.isAuthenticated()) {
    		return true;
    	}
    	
    	try {
    		// Logs in with the stored credentials and the fixed resource; a failure is then split
    		// by its message text into retry or logout.
    		connection.login(settingsManager.getUsername(), settingsManager.getPassword(), KFConstants.RESOURCE);
    	} catch (Exception e) {
    		// 处理异常
    		// cleanup disconnects the field's connection, so it is pointed at this connected one first.
    		this.connection = connection;
    		cleanup();
    		KFLog.d("xmpp login failed: " + e.getMessage());
    		// 特殊处理用户名/密码登录时密码错误的情况
    		if(e.getMessage().indexOf("SASL authentication") == -1) {
		    	// 处理异常
		    	maybeStartReconnect();
		    } else {
		    	// 登录密码错误，退出登录
		    	KFAPIs.IS_LOGOUT = true;
		    	// A wrong password counts as a logout, and setting IS_LOGOUT first also keeps
		    	// ConnectionStateReceiver from requesting a reconnect when stop broadcasts
		    	// DISCONNECTED.
		    	stop();
		    }
    		return false;
    	}
    	
    	// 注册ping检测，ping失败时重连
    	pingManager = PingManager.getInstanceFor(connection);
    	pingManager.registerPingFailedListener(new PingFailureListener(this));
    	// Sends one ping at once; its return value is not checked here.
    	pingManager.pingMyServer();
    	
    	return true;
    }
    
    /**
     * Builds but does not connect: it targets the app domain on the fixed port with the custom
     * socket factory, TLS enabled, compression on, no automatic presence or roster load, and
     * Smack's own reconnection off, so retries go only through maybeStartReconnect.
     */
    private XMPPConnection createNewConnection() {
    	KFLog.d("createNewConnection");
    	
    	ConnectionConfiguration connConf = new ConnectionConfiguration(settingsManager.getAppDomain(), KFConstants.APP_PORT);
        
        // Create the custom socket factory;
        connConf.setSocketFactory(new XmppSocketFactory());

        //close the built-in reconnection mechanism
        connConf.setReconnectionAllowed(false);
        
        // Presence is sent later by workgroup.presenceAvailable, once the listeners are attached.
        connConf.setSendPresence(false);
        connConf.setRosterLoadedAtLogin(false);
        connConf.setCompressionEnabled(true);
        connConf.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
        
        XMPPConnection connection = new XMPPConnection(connConf);
        
        // This listener takes chat messages that arrive during connect and login, until
        // onConnectionEstablished swaps in chatPacketListener.
        MessageTypeFilter offlineMessageTypeFilter = new MessageTypeFilter(Message.Type.chat);
		connection.addPacketListener(offlinePacketListener, offlineMessageTypeFilter);
        
        return connection;
    }
    
	/************************************************/
	/*                                              */
	/*                  Status Info                 */
	/*                                              */
	/************************************************/    
    public int getConnectionStatus() {
    	return this.connectionStatus;
    }
    
    /************************************************/
	/*                                              */
	/*                  xmpp操作封装                             */
	/*                                              */
	/************************************************/ 
    public void sendMessage(String to, String body, String agent_name, String msgId, String packetId, String messageType) {
		// The recipient is the given name followed by the workgroup domain suffix from settings;
		// extensions carry the message id, type, agent, version 3 and a timestamp.
		Message message = new Message();
		message.setPacketID(packetId);
		message.setTo(to + settingsManager.getAppAtWorkgroupDomain());
		message.setBody(body);
		
		nickname = settingsManager.getNickname();
		// A null or blank stored nickname falls back to the tag helper's nickname, which is saved
		// so later sends read it from settings.
		if(nickname == null || nickname.trim().length() == 0) {
			nickname = XmppTag.getInstance(context).getNickname();
			settingsManager.setNickname(nickname);
		}
		
		message.setSubject(nickname);
		// The thread field carries the agent name, and the subject carries the nickname.
		message.setThread(agent_name);
		message.addExtension(new MsgId(msgId)); //消息指定id---message id
		message.addExtension(new Msgtype(messageType)); //消息类型---type
		message.addExtension(new Msgagent(agent_name)); //消息agent
		message.addExtension(new Msgversion("3")); //消息版本号---消息版本，当前为版本3
		message.addExtension(new Msgtimestamp(KFUtils.getDate()));
	
		try{	
			// Any send error is only logged, so the caller gets no failure signal.
			connection.sendPacket(message); //发送消息
		}catch(Exception e){
			KFLog.d(e.toString());
		}
	}
    
    public boolean isXmppConnected(){
    	// True only with a non-null connection that reports connected; authentication is not
    	// checked.
    	if(connection != null && connection.isConnected()) {
    		return true;
    	}
    	else {
    		return false;
    	}
    }
    
    
    /************************************************/
	/*                                              */
	/*                  外部访问封装                 */
	/*                                              */
	/************************************************/    
    public void registerConnectionChangeListener(XmppConnectionChangeListener listener) {
    	// Duplicates are not filtered, so a listener registered twice receives each new connection
    	// twice.
    	connectionChangeListeners.add(listener);
    }
    
    /**
     * From here on each method only forwards to the account manager, workgroup or tag singleton
     * bound in the constructor, with no check of the connection status here.
     */
    public void LoginWithOpenUDID() {
    	accountManager.loginWithOpenUDID();
    }
    
    public void LoginWithUsername(String username) {
    	accountManager.loginWithUsername(username);
    }
    
    /**
     * 根据用户名和密码注册
     * @param username
     * @param password
     */
    public void registerWithUsernameAndPassword(String username, String password) {
    	accountManager.registerWithUsernameAndPassword(username, password);
    }
    
    /**
     * 用户名/密码方式登录
     * @param username
     * @param password
     */
    public void loginWithUsernameAndPassword(String username, String password) {
    	accountManager.loginWithUsernameAndPassword(username, password);
    }
    
    public void checkKeFuIsOnline(String workgroup_name) {
    	accountManager.requestWorkgroupOnlineStatus(workgroup_name);
    }
    
    public void validateAppKey() {
    	accountManager.validateAppkey();
    }
    
    public void queryFAQ(String workgroup_name) {
    	accountManager.requestFAQ(workgroup_name);
    }
    
    public void queryFAQItems(String parent_faq) {
    	accountManager.requestFAQItems(parent_faq);
    }
    
    public void joinChatSession(String workgroup_name, String nickname) {
    	accountManager.joinChatSession(workgroup_name, nickname);
    }
    
    public void robotJoinChat(String workgroup_name) {
    	workgroup.robotJoinChat(workgroup_name);
    }
    
    public void robotQueryAnswer(String workgroup_name, String question_id) {
    	workgroup.robotQueryAnswer(workgroup_name, question_id);
    }
    
    public void robotQueryAnswerBymsg(String workgroup_name, String msg) {
    	workgroup.robotQueryAnswerByMsg(workgroup_name, msg);
    }
    
    public void robotRateAnswer(String workgroup_name, String question_id, String rate) {
    	workgroup.robotRateAnswer(workgroup_name, question_id, rate);
    }
    
    public void ackMessageReceived(String workgroup_name, String agent, String msgId) {
    	accountManager.ackMessageReceived(workgroup_name, agent, msgId);
    }
    
    public void leaveChatSession(String workgroup_name, String nickname, String thread_id) {
    	accountManager.leaveChatSession(workgroup_name, nickname, thread_id);
    }
    
    public void closeChatSession(String workgroup_name, String nickname, String thread_id) {
    	accountManager.closeChatSession(workgroup_name, nickname, thread_id);
    }
    
    public void requestMenu(String workgroup_name) {
    	accountManager.requestMenu(workgroup_name);
    }
    
    /**
     * Package-private, unlike its neighbours, so only code in this package can leave a message
     * through the manager.
     */
    void leaveMessage(String workgroup_name, String mobile, String content, String reply) {
    	workgroup.leaveMessage(workgroup_name, mobile, content, reply);
    }
    
    public void rateAgent(String workgroup_name, String agent, String rate, String comment) {
    	workgroup.rateAgent(workgroup_name, agent, rate, comment);
    }
    
    public void rateAgent5(String workgroup_name, String session_id, String nickname, String agent, String rate, String comment) {
    	workgroup.rateAgent5(workgroup_name, session_id, nickname, agent, rate, comment);
    }
    
    public void msgPreKnowBack(String workgroup_name, String agent_jid, String content) {
    	workgroup.msgPreKnowBack(workgroup_name, agent_jid, content);
    }
    
    public void updateTagNickname(String nickname) {
    	tag.updateTagNickname(nickname);
    }
    
    public void updateTagSex(String sex) {
    	tag.updateTagSex(sex);
    }
    
    public void updateTagLanguage(String language) {
    	tag.updateTagLanguage(language);
    }
    
    public void updateTagCity(String city) {
    	tag.updateTagCity(city);
    }
    
    public void updateTagProvince(String province) {
    	tag.updateTagProvince(province);
    }
    
    public void updateTagCountry(String country) {
    	tag.updateTagCountry(country);
    }
    
    public void updateTagOther(String other) {
    	tag.updateTagOther(other);
    }
    
    public void updateTagMobile(String mobile) {
    	tag.updateTagMobile(mobile);
    }
    
    public void updateTagQQ(String QQ) {
    	tag.updateTagQQ(QQ);
    }
    
    public void updateTagEmail(String email) {
    	tag.updateTagEmail(email);
    }
    
    public void updateDeviceInfo() {
    	tag.updateDeviceInfo();
    }
    
    public void updateUserLoginTime() {
    	tag.httpUpdateUserLoginTime();
    }

}
