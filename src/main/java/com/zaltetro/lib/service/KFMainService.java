/*
 * Runs the long-lived background service that owns the XMPP connection and turns action intents
 * into calls on a shared KFXmppManager. onStartCommand queues each intent, with its start id, to a
 * handler on a private HandlerThread, and handleCommand then runs there, building the manager and
 * connection receiver on first use and dispatching on the action string. Incoming-message intents
 * also raise notifications, which sendNotification makes audible or silent according to
 * configurable quiet hours. Most state is static, so other classes can post intents through
 * sendToServiceHandler or show toasts through displayToast while the service is alive. onCreate
 * also starts a one-minute repeating login alarm, and onDestroy tears the connection down and asks
 * KFAPIs to restart the service unless the user has logged out.
 */
package com.zaltetro.lib.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.widget.RemoteViews;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.utils.KFConstants;
import com.zaltetro.lib.utils.KFDisplayToast;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.utils.KFResUtil;
import com.zaltetro.lib.utils.KFSettingsManager;
import com.zaltetro.lib.xmpp.XmppWorkgroup;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * KEFU系统的后台主服务，负责xmpp长连接的连接和维护。
 */
public class KFMainService extends Service
{
    /**
     * Name of the HandlerThread created in onCreate, which runs handleCommand.
     */
    public static final String SERVICE_THREAD_NAME = KFConstants.APP_NAME + ".Service";
    
    /**
     * Set to true at the end of onCreate's setup and back to false first thing in onDestroy, so
     * other code can check whether an instance is live.
     */
    public static boolean IsRunning = false;
    /**
     * Created lazily by initConnection on the service thread and cleared in onDestroy; a null
     * value is what getConnectionStatus and onDestroy test to see whether a connection was ever
     * set up.
     */
    private static KFXmppManager xmppManager;
    private static KFSettingsManager settingsManager;
    private static PowerManager powerManager;
    private static BroadcastReceiver connectionReceiver;
    private static NotificationManager notificationManager;
    private static AlarmManager alarmManager;
    private static PendingIntent loginAlarmIntent;
    /**
     * Handed to bound clients by onBind so that code in the same process can reach this service
     * instance directly.
     */
    private final IBinder binder = new LocalBinder(this);
    /**
     * Id of the service HandlerThread; handleCommand compares it with the current thread and
     * throws if they differ.
     */
    private long serviceThreadId;
    /**
     * Partial wake lock that keeps the CPU on while a received message or media notification is
     * handled; it is created in onCreate, so maybeAquireWakelock must not run before that.
     */
    private static WakeLock wakeLock;
    /**
     * The service itself, kept statically so the static displayToast can build a toast without an
     * instance.
     */
    private static Context appContext;
    
    /** Looper for the thread on which all work is done **/
    private static volatile Looper serviceLooper;
    /** Handler for our thread **/
    private static volatile MainServiceHandler serviceHandler;
    /**
     * Created when the class is initialised, so it posts to the looper of whichever thread first
     * loads the class; displayToast uses it to leave the service thread for toasts.
     */
    private static volatile Handler mainHandler = new Handler();
    
    @Override
    public void onCreate()
    {
        super.onCreate();
       
        // The wake lock must exist before any intent reaches handleCommand, which uses it for
        // MESSAGE_RECEIVED and SEND.VOICE_PICTURE.
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, KFConstants.APP_NAME + " WakeLock");
       
        settingsManager = KFSettingsManager.getSettingsManager(this);
        
        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.
        HandlerThread thread = new HandlerThread(SERVICE_THREAD_NAME);
        // The thread must be started before getLooper, which waits until the new thread has
        // prepared its looper.
        thread.start();
        
        // The id and looper come from the same thread object, so the handler built next runs on
        // exactly the thread that handleCommand checks for.
        serviceThreadId = thread.getId();
        serviceLooper = thread.getLooper();
        serviceHandler = new MainServiceHandler(this, serviceLooper);
        
        // Set after the handler exists; from here on displayToast can post toasts.
        appContext = this;
        
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        
        IsRunning = true;
        
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // 指定本应用包名: 隐式广播不会送达清单里声明的接收者(KFBootReceiver)
        loginAlarmIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.zaltetro.lib.action.LOGIN_ALARM").setPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);
        
        // On Gingerbread and later the service sends itself a CONNECT intent, which reaches
        // onStartCommand and is queued to the handler like any other command.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {

            Intent newintent = new Intent("com.zaltetro.lib.action.CONNECT");
            newintent.setClass(this, KFMainService.class);
            startService(newintent);
        }
        
        // Arms the alarm only after the PendingIntent it fires has been built on the line above.
        scheduleLoginAlarm();
    }
    
    /**
     * Delivery runs on the main thread; only BROADCAST_STATUS is answered here, and everything
     * else is passed to the service thread so blocking network work stays off the main thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {      
        // A null intent arrives when the system restarts this sticky service after its process was
        // killed; the service then asks itself to CONNECT so the connection comes back.
        if(intent == null)
        {
            Intent newintent = new Intent("com.zaltetro.lib.action.CONNECT");
            newintent.setClass(this, KFMainService.class);
            startService(newintent);

            return START_STICKY;
        }
        else
        {
            // Answered inline with the current status, which is passed as both the old and the new
            // state; getConnectionStatus returns 1 when no manager has been created yet.
            if(intent.getAction().equals("com.zaltetro.lib.action.BROADCAST_STATUS")){
                
                int status = getConnectionStatus();     
                KFXmppManager.broadcastStatus(this, status,status);
            }else{
                // The start id travels with the message so handleCommand can later call
                // stopSelfResult with it.
                sendToServiceHandler(startId, intent);
            }
        }
        
        // keep the service running and have it restarted if its process is killed
        return START_STICKY;
    }
    
    /**
     * The receiver is unregistered only when a manager exists, because initConnection registers
     * the receiver and creates the manager together.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        IsRunning = false;
        if (xmppManager != null)
        {
            unregisterReceiver(connectionReceiver);
            connectionReceiver = null;
            // Moves the manager to DISCONNECTED before its Smack helper is destroyed and the
            // static reference is dropped.
            xmppManager.handleStateChange(KFXmppManager.DISCONNECTED);
            xmppManager.smackAndroid.onDestroy();
            xmppManager = null;
        }
        
         // Stops the service thread's looper, so any messages still queued for handleCommand are
         // not processed.
         serviceLooper.quit();
         
         cancelLoginAlarm();
         
         // Unless an explicit logout set IS_LOGOUT, the service asks for itself to be started
         // again, which keeps the connection alive after the system kills it.
         if(!KFAPIs.IS_LOGOUT)
             KFAPIs.restartService(appContext);
    }
    
    /**
     * The alarm first fires immediately, then every 60 000 ms, and RTC_WAKEUP wakes the device
     * each time; the PendingIntent sends the LOGIN_ALARM broadcast.
     */
    private void scheduleLoginAlarm()
    {
        long triggerAtTime = System.currentTimeMillis();

        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtTime, 60 * 1000, loginAlarmIntent); //60 seconds
    }

    /**
     * Cancelling with the same PendingIntent removes the repeating alarm that scheduleLoginAlarm
     * set.
     */
    private void cancelLoginAlarm()
    {
        alarmManager.cancel(loginAlarmIntent);
    }
    
    /**Called from our handler on the service thread.  The arguments are the same as
     * onStartCommand().
     * @param intent
     * @param startId
     */
    protected void handleCommand(Intent intent, int startId) {
        
        // The manager is created on first use, and this happens before the thread check below
        // runs.
        if(xmppManager == null)
        {
            initConnection();
        }
        
        // Throws IllegalThreadStateException if the caller is not on the service HandlerThread, so
        // every manager call below is made on that single thread.
        if (Thread.currentThread().getId() != serviceThreadId)
        {
            throw new IllegalThreadStateException();
        }
        String action = intent.getAction();
        // Read once before dispatch; TOGGLE and NETWORK_STATUS_CHANGED decide from this snapshot
        // and not from any state their own handleStateChange calls produce.
        int status = getConnectionStatus();
        if (action.equals("com.zaltetro.lib.action.CONNECT"))
        {
            xmppManager.handleStateChange(KFXmppManager.CONNECTED);
        }
        else if(action.equals("com.zaltetro.lib.action.kefu.LOGIN_WITH_OPENUDID"))
        {   
            xmppManager.LoginWithOpenUDID();
        }else if(action.equals("com.zaltetro.lib.action.kefu.LOGIN_WITH_USERID")){
            
            String userid = intent.getStringExtra("username");
            xmppManager.LoginWithUsername(userid);
        }else if(action.equals("com.zaltetro.lib.action.kefu.REGISTER_WITH_USERNAME_AND_PASSWORD")){
            
            String username = intent.getStringExtra("username");
            String password = intent.getStringExtra("password");
            xmppManager.registerWithUsernameAndPassword(username, password);
            
        }else if(action.equals("com.zaltetro.lib.action.LOGIN_WITH_USERNAME_AND_PASSWORD")){
            
            String username = intent.getStringExtra("username");
            String password = intent.getStringExtra("password");
            xmppManager.loginWithUsernameAndPassword(username, password);
            
        }
        else if (action.equals("com.zaltetro.lib.action.DISCONNECT"))
        {
            xmppManager.handleStateChange(KFXmppManager.DISCONNECTED);
        }
        else if (action.equals("com.zaltetro.lib.action.TOGGLE"))
        {
            // Disconnected or disconnecting states are flipped to CONNECTED, and all connecting,
            // connected or waiting states are flipped to DISCONNECTED; any other value is only
            // logged.
            switch (status)
            {
                case KFXmppManager.DISCONNECTED:
                case KFXmppManager.DISCONNECTING:
                {
                    xmppManager.handleStateChange(KFXmppManager.CONNECTED);
                    break;
                }
                case KFXmppManager.CONNECTING:
                case KFXmppManager.CONNECTED:
                case KFXmppManager.WAITING_TO_CONNECT:
                case KFXmppManager.WAITING_FOR_NETWORK:
                {
                    xmppManager.handleStateChange(KFXmppManager.DISCONNECTED);
                    break;
                }
                default:
                    KFLog.d("Unknown initialState while handling" + "com.zaltetro.lib.action.TOGGLE");
                    break;
            }
        }
        else if (action.equals("com.zaltetro.lib.action.NETWORK_STATUS_CHANGED"))
        {
            // Missing extras read as networkChanged false, connectedOrConnecting true and
            // connected true, so a bare intent takes none of the three branches below.
            boolean networkChanged = intent.getBooleanExtra("networkChanged", false);
            boolean connectedOrConnecting = intent.getBooleanExtra("connectedOrConnecting", true);
            boolean connected = intent.getBooleanExtra("connected", true);

            // Example: the extras say the network is neither connected nor connecting while status
            // is CONNECTED, so the manager goes straight to WAITING_FOR_NETWORK.
            if (!connectedOrConnecting && ((status == KFXmppManager.CONNECTED) || (status == KFXmppManager.CONNECTING)))
            {
                // no need to wait for a disconnect, just try to goto the failed connection state now
                xmppManager.handleStateChange(KFXmppManager.WAITING_FOR_NETWORK);
            }
            else if (connected && (status == KFXmppManager.WAITING_TO_CONNECT || status == KFXmppManager.WAITING_FOR_NETWORK))
            {
                // someone has managed to somehow confuse things as the device
                // was connected, but xmmpp was not
                xmppManager.handleStateChange(KFXmppManager.CONNECTED);
            }
            else if (networkChanged && status == KFXmppManager.CONNECTED)
            {
                // When the network changed under a live connection, the manager disconnects and
                // then connects again in that order, rebuilding the connection on the new network.
                xmppManager.handleStateChange(KFXmppManager.DISCONNECTED);

                xmppManager.handleStateChange(KFXmppManager.CONNECTED);
                
            }
        }

        // This starts a second if/else chain that runs after the first; each action string appears
        // in only one chain, so an intent triggers at most one branch overall.
        if(action.equals("com.zaltetro.lib.action.SEND_WORKGROUP_MESSAGE"))
        {
            String workgroupname = intent.getStringExtra("workgroupname");
            String body = intent.getStringExtra("body");
            String agentname = intent.getStringExtra("agentname");
            String msgpacketid = intent.getStringExtra("msgpacketid");
            String sessionid = intent.getStringExtra("sessionid");
            String type = intent.getStringExtra("type");
            
            xmppManager.sendMessage(  workgroupname,
                                      body, 
                                      agentname,
                                      msgpacketid,
                                      sessionid,
                                      type
                                     );
        }
            
        else if (action.equals("com.zaltetro.lib.action.XMPP.MESSAGE_RECEIVED"))
        {
            // The lock is held while notifying and starting the download, and it is released at
            // the end of this branch.
            maybeAquireWakelock();
            
            String body = intent.getStringExtra("body");
            String voiceurl = intent.getStringExtra("voiceurl");
            String from = intent.getStringExtra("from");
            
            // A notification is shown only when no KFChatActivity instance exists and the settings
            // allow notifications for this sender.
            if(null == KFChatActivity.getInstance() && (settingsManager.getIfShowNotification(from)))
            {
                // A voice clip is an address that, once trimmed, starts with http and ends in .amr
                // or .wav; it gets the localized voice label in place of its text, and bodies
                // starting with <img get the picture label.
                if((voiceurl != null) && (voiceurl.trim().startsWith("http") && (voiceurl.trim().endsWith(".amr") || voiceurl.trim().endsWith(".wav"))))
                {
                    showRemoteNotification(this.getString(KFResUtil.getResofR(this).getString("zaltetro_voice")), from);
                }
                else if((body != null) && body.trim().startsWith("<img"))
                {
                    showRemoteNotification(this.getString(KFResUtil.getResofR(this).getString("zaltetro_picture")), from);
                }
                else
                {
                    showRemoteNotification(body, from);
                }
            }

            KFLog.d(voiceurl);
            // The same voice test as above starts KFDownloadService with the body as the save
            // path, whether or not a notification was shown.
            if(voiceurl != null && voiceurl.trim().startsWith("http") && (voiceurl.trim().endsWith(".amr") || voiceurl.trim().endsWith(".wav")) )
            {
                Intent downloadintent = new Intent(this, KFDownloadService.class);
                downloadintent.putExtra("flag", "start");
                downloadintent.putExtra("fileSavePath", body);//body filename
                downloadintent.putExtra("fileurl", voiceurl);
                startService(downloadintent);
            }
            
            // Balances maybeAquireWakelock above; handleCommand runs on one thread, so at most one
            // acquire is pending here.
            wakeLock.release();
        }
        else if (action.equals("com.zaltetro.lib.action.kefu.CHECK_ONLINE"))
        {
            String workgroupname = intent.getStringExtra("workgroupname");
            xmppManager.checkKeFuIsOnline(workgroupname);
        }
        else if (action.equals("com.zaltetro.lib.action.kefu.QUERY_FAQ"))
        {
            String workgroupname = intent.getStringExtra("workgroupname");
            xmppManager.queryFAQ(workgroupname);
        }else if (action.equals("com.zaltetro.lib.action.kefu.QUERY_FAQ_ITEMS"))
        {
            String sectionid = intent.getStringExtra("sectionid");
            xmppManager.queryFAQItems(sectionid);
        }
        else if (action.equals("com.zaltetro.lib.action.KEFU_JOIN_CHAT_SESSION"))
        {
            String workgroupname = intent.getStringExtra("workgroupname");
            String nickname = intent.getStringExtra("nickname");
            xmppManager.joinChatSession(workgroupname,
                    nickname);
        }
        else if (action.equals("com.zaltetro.lib.action.KEFU_ROBOT_JOIN_CHAT"))
        {
            String workgroupname = intent.getStringExtra("workgroupname");
            xmppManager.robotJoinChat(workgroupname);
        }
        else if (action.equals("com.zaltetro.lib.action.KEFU_ROBOT_QUERY_ANSWER"))
        {
            String workgroupname = intent.getStringExtra("workgroupname");
            String questionid = intent.getStringExtra("questionid");
            xmppManager.robotQueryAnswer(workgroupname,
                    questionid);
        }
        else if (action.equals("com.zaltetro.lib.action.KEFU_ROBOT_QUERY_ANSWER_BYMSG"))
        {
            String workgroupname = intent.getStringExtra("workgroupname");
            String msg = intent.getStringExtra("msg");
            xmppManager.robotQueryAnswerBymsg(workgroupname,
                    msg);
        }
        else if (action.equals("com.zaltetro.lib.action.KEFU_ROBOT_RATE_ANSWER"))
        {
            String workgroupname = intent.getStringExtra("workgroupname");
            String questionid = intent.getStringExtra("questionid");
            String rate = intent.getStringExtra("rate");
            xmppManager.robotRateAnswer(workgroupname, questionid, rate);
        }
        else if (action.equals("com.zaltetro.lib.action.ACK_MESSAGE_RECEIVED"))
        {
            String workgroupname = intent.getStringExtra("workgroupname");
            String agentname = intent.getStringExtra("agentname");
            String msgpacketid = intent.getStringExtra("msgpacketid");
            xmppManager.ackMessageReceived(workgroupname,
                                            agentname,
                                            msgpacketid);
        }
        else if (action.equals("com.zaltetro.lib.action.KEFU_LEAVE_CHAT_SESSION"))
        {
            String workgroupname = intent.getStringExtra("workgroupname");
            String nickname = intent.getStringExtra("nickname");
            String threadId = intent.getStringExtra("thread");
            xmppManager.leaveChatSession(workgroupname,
                    nickname,
                    threadId);
        }
        else if (action.equals("com.zaltetro.lib.action.KEFU_CLOSE_CHAT_SESSION"))
        {
            String workgroupname = intent.getStringExtra("workgroupname");
            String nickname = intent.getStringExtra("nickname");
            String threadId = intent.getStringExtra("thread");
            xmppManager.closeChatSession(workgroupname,
                    nickname,
                    threadId);
        }
        else if (action.equals("com.zaltetro.lib.action.KEFU_QUERY_MENU"))
        {
            String workgroupname = intent.getStringExtra("workgroupname");
            xmppManager.requestMenu(workgroupname);
        }
        else if (action.equals("com.zaltetro.lib.action.KEFU_RATE_AGENT"))
        {
            String workgroupname = intent.getStringExtra("workgroupname");
            String agentname = intent.getStringExtra("agentname");
            String rate = intent.getStringExtra("rate");
            String comment = intent.getStringExtra("comment");
            xmppManager.rateAgent(workgroupname, agentname, rate, comment);
        }
        else if (action.equals("com.zaltetro.lib.action.KEFU_RATE_AGENT5"))
        {
            String workgroupname = intent.getStringExtra("workgroupname");
            String sessionId = intent.getStringExtra("sessionid");
            String nickname = intent.getStringExtra("nickname");
            String agentname = intent.getStringExtra("agentname");
            String rate = intent.getStringExtra("rate");
            String comment = intent.getStringExtra("comment");
            xmppManager.rateAgent5(workgroupname, sessionId, nickname, agentname, rate, comment);
        }
        else if (action.equals("com.zaltetro.lib.action.MSG_PRE_KNOWBACK"))
        {
            String workgroupname = intent.getStringExtra("workgroupname");
            String agentjid = intent.getStringExtra("agentjid");
            String content = intent.getStringExtra("content");
            xmppManager.msgPreKnowBack(workgroupname, agentjid, content);
        }else if(action.equals("com.zaltetro.lib.action.SET_USER_TAG_NICKNAME")){
            
            String nickname = intent.getStringExtra("nickname");
            xmppManager.updateTagNickname(nickname);
        }else if(action.equals("com.zaltetro.lib.action.SET_USER_TAG_SEX")){
            
            String sex = intent.getStringExtra("sex");
            xmppManager.updateTagSex(sex);
        }
        else if(action.equals("com.zaltetro.lib.action.SET_USER_TAG_LANGUAGE")){
            
            String language = intent.getStringExtra("language");
            xmppManager.updateTagLanguage(language);
        }else if(action.equals("com.zaltetro.lib.action.SET_USER_TAG_CITY")){
            
            String city = intent.getStringExtra("city");
            xmppManager.updateTagCity(city);
        }else if(action.equals("com.zaltetro.lib.action.SET_USER_TAG_PROVINCE")){
            
            String province = intent.getStringExtra("province");
            xmppManager.updateTagProvince(province);
        }else if(action.equals("com.zaltetro.lib.action.SET_USER_TAG_COUNTRY")){
            
            String country = intent.getStringExtra("country");
            xmppManager.updateTagCountry(country);
        }else if(action.equals("com.zaltetro.lib.action.SET_USER_TAG_OTHER")){
            
            String other = intent.getStringExtra("other");
            xmppManager.updateTagOther(other);
        }else if(action.equals("com.zaltetro.lib.action.SET_USER_TAG_MOBILE")){
            
            String mobile = intent.getStringExtra("mobile");
            xmppManager.updateTagMobile(mobile);
        }else if(action.equals("com.zaltetro.lib.action.SET_USER_TAG_QQ")){
            
            String qq = intent.getStringExtra("qq");
            xmppManager.updateTagQQ(qq);
        }else if(action.equals("com.zaltetro.lib.action.SET_USER_TAG_EMAIL")){
            
            String email = intent.getStringExtra("email");
            xmppManager.updateTagEmail(email);
        }else if(action.equals("com.zaltetro.lib.action.UPDATE_DEVICE_INFO")){
            
            xmppManager.updateDeviceInfo();
        }else if(action.equals("com.zaltetro.lib.action.UPDATE_USER_LOGINTIME")){
            
            xmppManager.updateUserLoginTime();
        }else if(action.equals("com.zaltetro.lib.action.LEAVE_MESSAGE")){
            
            String workgroupname = intent.getStringExtra("workgroupname");
            String mobile = intent.getStringExtra("mobile");
            String content = intent.getStringExtra("content");
            String reply = intent.getStringExtra("reply");
            xmppManager.leaveMessage(workgroupname, mobile, content, reply);
        }else if(action.equals("com.zaltetro.lib.action.SEND.VOICE_PICTURE"))
        {
            // Same acquire and release pairing as the MESSAGE_RECEIVED branch.
            maybeAquireWakelock();
            
            String title = intent.getStringExtra("title");
            String ticker = intent.getStringExtra("content");
            String workgroupname = intent.getStringExtra("to");
            
            showTickerNotification(title, ticker, workgroupname);
            
            wakeLock.release();
        }

        // if we are disconnected, optimistically assume that this is the last intent to be delivered (we'll be wrong sometimes, but that is ok)
        status = getConnectionStatus();

        // Status is read again because the actions above may have changed it; stopSelfResult stops
        // the service only when startId is the most recent start id, so a newer queued intent
        // keeps it running.
        if (status == KFXmppManager.DISCONNECTED)
        {
            if (stopSelfResult(startId))
            {
                KFLog.d("service is stopping because we are disconnected and no pending intents exist");
            }
            else
            {
                KFLog.d("we are disconnected, but more pending intents to be delivered - service will not stop");
            }
        }
    }

    /**
     * Registration comes before the manager is fetched, so CONNECTION_CHANGED broadcasts the
     * manager sends from the start reach ConnectionStateReceiver.
     */
    private void initConnection()
    {
        // Register broadcast listeners
        connectionReceiver = new ConnectionStateReceiver(this);
        IntentFilter filter = new IntentFilter("com.zaltetro.lib.action.XMPP.CONNECTION_CHANGED"); // connected or disconnected
        registerReceiver(connectionReceiver, filter);

        xmppManager = KFXmppManager.getInstance(this, settingsManager);
    }
    
    /**
     * Builds a custom-layout notification showing the app name, an HH:mm:ss timestamp and the
     * message text; all resource ids are looked up by name through KFResUtil.
     */
    private void showRemoteNotification(String message, String to)
    {
        //ticker
        String ticker = this.getString(KFResUtil.getResofR(this).getString("zaltetro_notification_ticker"));

        //title - app_name
        String title = this.getString(KFResUtil.getResofR(this).getString("app_name"));
        
        //contentView
        String timestamp = new SimpleDateFormat("HH:mm:ss").format(new Date());
        
        
        RemoteViews contentView = new RemoteViews(this.getPackageName(), KFResUtil.getResofR(this).getLayout("zaltetro_notification_contentview"));

        contentView.setTextViewText(KFResUtil.getResofR(this).getId("zaltetro_notification_contentview_title"), title);
        
        contentView.setTextViewText(KFResUtil.getResofR(this).getId("zaltetro_notification_contentview_timestamp"), timestamp);
        
        contentView.setTextViewText(KFResUtil.getResofR(this).getId("zaltetro_notification_contentview_content_body"), message);
        
        //通知则打开appkefuchat
        Intent intent = new Intent(this, KFChatActivity.class);
        // NEW_TASK is needed because the activity is started from a service context and not from
        // an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("workgroup", to);
        intent.putExtra("title", settingsManager.title);
        intent.putExtra("count",settingsManager.count);
        intent.putExtra("menu",settingsManager.menu);
        // The sender's hashCode is both the PendingIntent request code and the notification id, so
        // each sender has one notification that later messages replace; FLAG_UPDATE_CURRENT
        // refreshes its extras. The to argument must not be null.
        PendingIntent pIntent = PendingIntent.getActivity(this, to.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification();
        notification.icon = KFResUtil.getResofR(this).getDrawable("zaltetro_notification_icon");
        notification.tickerText = ticker;
        notification.when = System.currentTimeMillis();
        notification.contentView = contentView;
        notification.contentIntent = pIntent;
        
        sendNotification(to.hashCode(), notification);
    }
    
    /**
     * Chooses the sound and vibration defaults from the time of day and the user's settings, adds
     * a blue LED that blinks one second on and one second off, and posts the notification under
     * the given id.
     */
    public void sendNotification(int notificationID, Notification notification)
    {
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        // Quiet time defaults to 23:30 through 7:30; all four bounds can be overridden in
        // settings.
        int quiet_time_start_hour = settingsManager.getInt("quiet_time_start_hour", 23);
        int quiet_time_start_minute = settingsManager.getInt("quiet_time_start_minute", 30);
        int quiet_time_stop_hour = settingsManager.getInt("quiet_time_stop_hour", 7);
        int quiet_time_stop_minute = settingsManager.getInt("quiet_time_stop_minute", 30);

        // Notifications are audible when the hour lies strictly between the stop and start hours,
        // or falls on a boundary hour on the outside of its minute. With the defaults, 12:00
        // passes the first test, 23:10 passes the second and 7:45 passes the third, so each is
        // audible; 02:00 and 23:45 match none and are silent.
        if ((hour < quiet_time_start_hour && hour > quiet_time_stop_hour)
                || (hour == quiet_time_start_hour && minute < quiet_time_start_minute)
                || (hour == quiet_time_stop_hour && minute > quiet_time_stop_minute))
        {
            // Both vibrate and voice default to true when unset, so a fresh install gets sound
            // plus vibration.
            if (settingsManager.getBoolean("new_message_vibrate", true)
                    && settingsManager.getBoolean("new_message_voice", true))
            {
                notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
            }
            else if (settingsManager.getBoolean("new_message_vibrate", true))
            {
                notification.defaults = Notification.DEFAULT_VIBRATE;
            }
            else if (settingsManager.getBoolean("new_message_voice", true))
            {
                notification.defaults = Notification.DEFAULT_SOUND;
            }
            else
                notification.defaults = Notification.DEFAULT_LIGHTS;
        }
        else
        {
            // Do it silently
            notification.defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_LIGHTS;
        }
        
        notification.ledARGB = Color.BLUE;
        notification.ledOnMS = 1000;
        notification.ledOffMS = 1000;
        
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        // AUTO_CANCEL removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(notificationID, notification);
    }
    
    /**
     * Posts a ticker-only notification that opens the chat for the given workgroup when tapped.
     */
    private void showTickerNotification(String title, String ticker, String workgroupname){
        

        Notification time = new Notification();
        time.icon = KFResUtil.getResofR(this).getDrawable("zaltetro_notification_icon");
        time.tickerText = ticker;
        time.when = System.currentTimeMillis();

        time.flags = Notification.FLAG_AUTO_CANCEL;

        //点击启动activity 服务
        Intent intent = new Intent(this, KFChatActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        intent.putExtra("workgroup", workgroupname);

        // Request code 0 and the fixed id 123456 mean each call replaces both the previous ticker
        // notification and its PendingIntent extras.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
        
        time.contentIntent = pIntent;

        notificationManager.notify(123456, time);

    }

    
    /**
     * Shows a toast only while XmppWorkgroup reports a connection and after onCreate has set
     * appContext; the toast runs through mainHandler because a toast must be shown from a thread
     * that has a looper.
     */
    public static void displayToast(final String nickname, final String content, boolean isHeadingBlank) {
        
        if(!XmppWorkgroup.isConnected())
            return;
        
        if (null == mainHandler || null == appContext)
            return;

        mainHandler.post(
                new KFDisplayToast(nickname, content, appContext, isHeadingBlank)
        );
    }
    
    /**
     * Inner class holding the service it was built with, so a client in the same process can call
     * getService after binding.
     */
    public class LocalBinder extends Binder
    {
        final KFMainService service;
        
        public LocalBinder(KFMainService service)
        {
            this.service = service;
        }
        
        public KFMainService getService()
        {
            return service;
        }
    }

    protected static Looper getServiceLooper()
    {
        return serviceLooper;
    }

    /**
     * Returns false before onCreate has built the handler; otherwise it queues the intent with
     * startId in arg1 and the intent in obj, and returns true.
     */
    public static boolean sendToServiceHandler(int startId, Intent intent)
    {
        if (serviceHandler != null)
        {
            Message msg = serviceHandler.obtainMessage();
            msg.arg1 = startId;
            msg.obj = intent;
            serviceHandler.sendMessage(msg);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Queues an intent from outside onStartCommand with start id 0.
     */
    public static boolean sendToServiceHandler(Intent intent)
    {
        return sendToServiceHandler(0, intent);
    }

    /**
     * Acquires only when the lock is not already held, so the single release in each handleCommand
     * branch leaves it released.
     */
    public static void maybeAquireWakelock()
    {
        if (!wakeLock.isHeld())
            wakeLock.acquire();
    }

    /**
     * Returns 1 while no manager exists; otherwise it returns the manager's own status.
     */
    public int getConnectionStatus()
    {
        return xmppManager == null ? 1 : xmppManager.getConnectionStatus();
    }
    
    public IBinder onBind(Intent arg)
    {
        return binder;
    }
}
