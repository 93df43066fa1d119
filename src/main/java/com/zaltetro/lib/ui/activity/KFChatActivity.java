/*
 * Runs a customer-service chat screen for the workgroup named in the "workgroup" extra. It shows
 * stored history from the local message database. When no agent is stored, it either queues for a
 * human agent with a 30-second countdown or joins a robot, and it sends typed text with face
 * images, push-to-talk voice clips, gallery or camera pictures and a goods link. The messages list
 * is the shared state: it backs the MessageAdapter, gets appended to by the send paths,
 * messageReceived and activity results, and gets prepended to by pull-to-refresh. The flags
 * waitingForAgent, sessionEstablished and finishing, together with agentName (where "visitor"
 * means no agent), decide whether text goes to the agent or the robot and how leaving ends the
 * session. Receivers are registered in onStart and onResume, and the recorder is resynced with its
 * service on every resume.
 */
package com.zaltetro.lib.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltetro.imageloader.ImageLoader;
import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.soundrecorder.KFRecorder;
import com.zaltetro.lib.soundrecorder.KFRecorderService;
import com.zaltetro.lib.soundrecorder.KFRemainingTimeCalculator;
import com.zaltetro.lib.ui.adapter.MessageAdapter;
import com.zaltetro.lib.ui.adapter.ViewListPagerAdapter;
import com.zaltetro.lib.ui.entity.KFChatEntity;
import com.zaltetro.lib.ui.pulltorefresh.KFPullToRefreshListView;
import com.zaltetro.lib.ui.widgets.KFRateDialog;
import com.zaltetro.lib.utils.KFConstants;
import com.zaltetro.lib.utils.KFEmotionMaps;
import com.zaltetro.lib.utils.KFExpressionUtil;
import com.zaltetro.lib.utils.KFFileUtils;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.utils.KFNetworkUtils;
import com.zaltetro.lib.utils.KFResUtil;
import com.zaltetro.lib.utils.KFSettingsManager;
import com.zaltetro.lib.utils.KFTools;
import com.zaltetro.lib.utils.KFUtils;
import com.zaltetro.lib.xmpp.XmppTag;
import com.zaltetro.lib.xmpp.XmppWorkgroup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the listener interfaces itself: onClick and onTouch dispatch on the view id,
 * onItemClick reads its position as a cell of the emotion grid, onPageSelected tracks the emotion
 * page, and onDismiss refreshes the list after a dialog closes.
 */
public class KFChatActivity extends Activity implements OnDismissListener,
        OnPageChangeListener, OnClickListener, OnTouchListener, OnItemClickListener,
        KFRecorder.OnStateChangedListener {

    // Title bar
    KFSettingsManager settingsManager;    

    // Main
    RelativeLayout progressLayout; // Waiting for CS layout
    ProgressBar progressBar; // Progress bar
    TextView waitingText; // Please wait...
    public KFPullToRefreshListView messageListView; // Chat ListView
    
    // Footer
    Button showMenuButton; // Show menu button
    private Button voiceButton; // Send voice button
    EditText inputEditText; // Message input field
    private Button recordVoiceButton; // Press to record voice button
    /**
     * Doubles as the send button: onClick treats it as send when its text is non-empty and as the
     * "+" menu toggle otherwise.
     */
    Button plusButton; // "+" button
    Button menuButton1; // Menu button 1
    Button menuButton2; // Menu button 2
    Button menuButton3; // Menu button 3
    
    // Input bar & menu bar
    private RelativeLayout inputBar;
    private LinearLayout menuBar;
    
    // Voice record
    private LinearLayout voiceRecordHintView; // Voice record hint view
    private LinearLayout voiceRecordHintLayout; // Voice record hint layout
    private LinearLayout voiceRecordCancelLayout; // Voice record cancel hint layout
    private LinearLayout textRecordLayout; // Text record hint layout
    private LinearLayout textCancelLayout; // Send voice text cancel hint layout
    private ImageView voiceAmplitudeImage; // Voice amplitude image view
    
    // Emotions
    public RelativeLayout emotionLayout; // Emotion layout
    private ViewPager emotionViewPager; // ViewPager
    private ViewListPagerAdapter emotionPagerAdapter; // Pager adapter
    private KFEmotionMaps emotionMaps;
    /**
     * Written by onPageSelected and read by onItemClick to turn a grid position into an absolute
     * face slot, page times 21 plus position.
     */
    private int currentEmotionPage = 0;
    private ImageView pageIndicator1; // Emotions page indicator 1
    private ImageView pageIndicator2; // Emotions page indicator 2
    private ImageView pageIndicator3; // Emotions page indicator 3
    private ImageView pageIndicator4; // Emotions page indicator 4
    private ImageView pageIndicator5; // Emotions page indicator 5
    
    // Function plus menu
    public LinearLayout plusMenuLayout; // Function plus menu
    
    // EC goods
    public ImageView goodsImageView;
    public TextView goodsTitleView;
    public TextView goodsPriceView;
    public Button goodsSendButton;
    /**
     * Only controls whether the goods panel is made visible; the goods views are filled and get
     * click listeners in either case.
     */
    private Boolean showGoodsLayout;
    private String goodsImageUrl, goodsTitle, goodsPrice, goodsWebUrl, goodsCallbackId;
    
    /**
     * Key for every local database query, settings entry and server call made from this screen.
     */
    String workgroupName; // Target workgroup
    private String title; // Activity title
    String productName; // Product name
    private Boolean showMenu; // Show "Hide menu/click button"
    private Boolean isFeedback; // To indicate if feedback/suggestion dialog
    /**
     * Clamped in onCreate to zero or more; it is also the upper bound that pull-to-refresh checks
     * before loading older pages.
     */
    private int historyCount; // Message history count
    private String kefuAvatarUrl; // CS avatar URL
    private String userAvatarUrl; // User avatar URL
    Boolean isRobot; // CS is robot
    /**
     * When true, closeChatSession shows the rating dialog in request mode instead of closing
     * straight away.
     */
    private Boolean mustRate; // To indicate if pop up rate dialog when close chat session
    /**
     * Read by showRateDialog so a second rating attempt either just toasts or closes the session
     * directly.
     */
    public Boolean isRated = false; // Has rated or not
    
    public MessageAdapter chatAdapter; // Chat adapter
    /**
     * Raw list of KFChatEntity rows shared with chatAdapter; every change here is followed by
     * notifyDataSetChanged so the list view stays in step.
     */
    ArrayList messages; // Messages array list
    /**
     * At least 5; it also serves as the offset for the next pull-to-refresh page and grows by the
     * size of each batch loaded there.
     */
    int initialLoadCount; // Initial load message count
    /**
     * Starts at 0, so the first back press is always more than 2000 ms after it and only shows the
     * "press again" toast.
     */
    private long lastBackPressTime = 0; // Last time that back key pressed
 
    // Record Voice
    private boolean recorderNeedsReset = false;
    KFRecorder recorder;
    private RecorderReceiver recorderReceiver;
    private boolean stopRecordingOnPause = false;
    /**
     * -1 is the no-limit sentinel: startRecordingToFile only sets a size limit on the calculator
     * when this differs from -1, and onPause stops recording whenever a limit is set.
     */
    private long maxFileSize = -1L;
    private KFRemainingTimeCalculator remainingTimeCalculator;
    /**
     * Base name without extension, built on each ACTION_DOWN from username, workgroup and a
     * timestamp; the upload path adds ".amr" and the duration.
     */
    private String voiceFileName;
    /**
     * Set by takePicture without an extension and by the gallery decode path with ".jpg"; the
     * camera result (request 1) reads it back to find the temp image.
     */
    private String pictureFileName;
    private long voiceStartTime;
    private long voiceEndTime;
    /**
     * Whole seconds computed on ACTION_UP; it is sent as the voice length and appended to the file
     * name.
     */
    private int voiceDuration;
    /**
     * Created while the activity is constructed on the main thread, so the amplitude updater it
     * runs touches views on the UI thread.
     */
    Handler handler = new Handler();

    private String picturePath;
    private Uri pictureUri;
    
    // CS info
    String agentName; // CS name
    /**
     * Set just before every finish in this class, together with sessionEstablished.
     */
    Boolean finishing; // Finishing chat session
    /**
     * Once true, the agent countdown stops rescheduling and messageReceived no longer needs to
     * hide the waiting panel.
     */
    Boolean sessionEstablished; // Has established chat session
    /**
     * True while queued for an agent; in that state typed text goes to the robot query and the
     * back key finishes without closing a session on the server.
     */
    Boolean waitingForAgent; // Waiting for CS or not
    /**
     * Seconds left in the agent request; the countdown runnable lowers it by one per second and
     * calls leaveChatSession when it reaches 0.
     */
    int requestCountdown; // Request agent countdown
    Handler requestHandler = new Handler();
    /**
     * Read once from settings in onCreate; a session id stored later by messageReceived is only
     * picked up here after the activity is created again.
     */
    String chatSessionId; // Chat session id
    
    /**
     * The three menu titles and URLs stay empty strings until the WORKGROUP_REQUEST_MENU broadcast
     * fills them, so an early tap opens the browser with empty values.
     */
    String menuTitle1; // Menu title 1
    String menuUrl1; // Menu url 1
    String menuTitle2; // Menu title 2
    String menuUrl2; // Menu url 2
    String menuTitle3; // Menu title 3
    String menuUrl3; // Menu url 3
    
    /**
     * Static handle to the live screen; it is set in onCreate and cleared in onDestroy, so
     * getInstance returns null when no chat screen exists.
     */
    private static KFChatActivity activeInstance = null;
      
    // Updates the amplitude icon while recording
    Runnable amplitudeUpdater = new Runnable() {

        public void run() {
            if (recorder.state() == KFRecorder.RECORDING_STATE)
                updateAmplitudeIcon();

            // Removing before posting keeps at most one pending copy in the queue, even if start
            // was called twice.
            handler.removeCallbacks(amplitudeUpdater);
            handler.postDelayed(amplitudeUpdater, 100);
        }
    };

    // Switches the "+" button between plus and send depending on the input
    private TextWatcher inputTextWatcher = new TextWatcher() {

        @SuppressLint("ShowToast")
		public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() > 0) {
                plusButton.setText("");
                plusButton.setBackgroundResource(KFResUtil.getResofR(KFChatActivity.this)
                        .getDrawable("zaltetro_inputbar_sendbtn"));
            } else {
                plusButton.setText("");
                plusButton.setBackgroundResource(KFResUtil.getResofR(KFChatActivity.this)
                        .getDrawable("zaltetro_inputbar_plusbtn"));
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
        }

    };
    
    /**
     * Builds the screen and picks the starting mode. Intent extras and settings are read before
     * initViews runs, because initViews uses title and the goods fields. initViews runs before the
     * agent branch, which needs progressLayout and messageListView. The adapter is set last, once
     * messages has been chosen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(KFResUtil.getResofR(KFChatActivity.this).getLayout("zaltetro_activity_kfvip_chat"));      
        
        // Load emotions
        emotionMaps = new KFEmotionMaps(this);
        
        // Get settings info for customizing the UI
        settingsManager = KFSettingsManager.getSettingsManager(this);

        // Every chat starts as waiting for an agent with no session; the agent branch below clears
        // waitingForAgent when an agent is already stored.
        finishing = false;
        sessionEstablished = false;
        waitingForAgent = true;
        
        // Publishes this instance before any network work starts, so code that answers those
        // requests through getInstance can reach it.
        activeInstance = this;
        
        // The live receiver, queue countdown and text watcher are ChatXmppReceiver,
        // AgentRequestChecker and SendLabelTextWatcher: they read the extras the senders put, join
        // the queue and label the send button.
        xmppReceiver = new ChatXmppReceiver(this);
        requestChecker = new AgentRequestChecker(this);
        
        // Voice record
        recorder = new KFRecorder(this);
        // The activity registers as the recorder's state listener, but its onStateChanged and
        // onError bodies are empty.
        recorder.setOnStateChangedListener(this);
        recorderReceiver = new RecorderReceiver();
        remainingTimeCalculator = new KFRemainingTimeCalculator();
        // Only a bundle saved by onSaveInstanceState carries "recorder_state", and that happens
        // only when a sample exists; a missing size value falls back to -1, meaning no limit.
        if (savedInstanceState != null) {
            Bundle bundle = savedInstanceState.getBundle("recorder_state");
            if (bundle != null) {
                recorder.restoreState(bundle);
                maxFileSize = bundle.getLong("max_file_size", -1L);
            }
        }
        
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Get data from Intent.
        workgroupName = getIntent().getStringExtra("workgroup");
        // Opening the chat marks every stored message of this workgroup as read before history is
        // loaded.
        KFMessageHelper.getMessageHelper(KFChatActivity.this).markAllAsRead(workgroupName); // Mark as read
        title = getIntent().getStringExtra("title");
        productName = getIntent().getStringExtra("product");
        showMenu = getIntent().getBooleanExtra("menu", false);
        isRobot = getIntent().getBooleanExtra("robot", false);
        mustRate = getIntent().getBooleanExtra("mustrate", false);
        isFeedback = getIntent().getBooleanExtra("feedback", false);
        
        showGoodsLayout = getIntent().getBooleanExtra("showgoodslayout", false);
        goodsImageUrl = getIntent().getStringExtra("goodsimageviewurl");
        goodsTitle = getIntent().getStringExtra("goodstitledetail");
        goodsPrice = getIntent().getStringExtra("goodsprice");
        goodsWebUrl = getIntent().getStringExtra("goodsweburl");
        goodsCallbackId = getIntent().getStringExtra("goodscallbackid");
        
        // Negative counts become 0 and the initial load is never below 5. For example, count 3
        // gives historyCount 3 and initialLoadCount 5, count -2 gives 0 and 5, and count 12 gives
        // 12 and 12.
        historyCount = getIntent().getIntExtra("count", 0);
        historyCount = historyCount >= 0 ? historyCount : 0;
        initialLoadCount = historyCount >= 5 ? historyCount : 5;

        kefuAvatarUrl = getIntent().getStringExtra("kefuavatarurl"); // CS avatar url
        userAvatarUrl = getIntent().getStringExtra("useravatarurl"); // User avatar url

        // "visitor" in the stored agent name means no agent is attached; every quit, offline and
        // close path below writes that value back.
        agentName = settingsManager.getAgentname(workgroupName);
        chatSessionId = settingsManager.getChatSessionId(workgroupName);
        
        // Empty until the menu broadcast replaces them.
        menuTitle1 = "";
        menuUrl1 = "";
        
        menuTitle2 = "";
        menuUrl2 = "";
        
        menuTitle3 = "";
        menuUrl3 = "";
        
        // Init views
        initViews();

        // Check network
        if (!KFNetworkUtils.isNetConnected(this)) {
            KFUtils.showToast("zaltetro_network_disconnected", this);
        }else{
        	
    		// A login is started only when the device has a network but the XMPP link is down;
    		// with no network, only the toast is shown.
    		if(!KFAPIs.isConnected()){
    			KFAPIs.visitorLogin(KFChatActivity.this);
    		}
    		
        }
        
        // Request menu
        if (showMenu) {
        	// Sent only when the "menu" extra is true. The answer arrives as
        	// WORKGROUP_REQUEST_MENU. Posted, so it goes out once onStart has registered xmppReceiver.
        	requestHandler.post(menuRequestTask);
        }

        // Agent
        if (agentName.equals("visitor")) { // No agent
            // Starts the 30-tick countdown. The checker runs once per second and only asks for an
            // agent in its last four ticks.
            requestCountdown = 30;
            
            // In robot mode the waiting panel is hidden at once and no agent request countdown
            // runs.
            if (isRobot) { // Use Robot
            	requestHandler.post(robotJoinTask);
                progressLayout.setVisibility(View.GONE);
            } else {
                requestHandler.post(requestChecker); // Try 30 seconds to get agent
            }
            
            // With no stored agent, history is loaded only when the caller asked for some; a count
            // of 0 starts with an empty list.
            if (historyCount == 0) {
                messages = new ArrayList();
            } else {
                messages = KFMessageHelper.getMessages(workgroupName, 0, historyCount); // Load history messages from db
            }
            
        } else { // Has agent, try to get messages now.
            // With an existing agent, the robot join still runs when the robot flag is set, and
            // the chat is not waiting: the waiting layout is hidden at once.
            if (isRobot) { // Chat with robot, join robot chat
            	requestHandler.post(robotJoinTask);
            }
            
            waitingForAgent = false;
            progressLayout.setVisibility(View.GONE);
            // With an existing agent, the larger initialLoadCount (at least 5) is used, so recent
            // context is shown even when no count was passed.
            messages = KFMessageHelper.getMessages(workgroupName, 0, initialLoadCount); // Load history messages from db
        }
        
        // Set adapter
        chatAdapter = new MessageAdapter(KFChatActivity.this, workgroupName, messages,
                kefuAvatarUrl, userAvatarUrl);
        // The same list object is handed to the adapter, so later additions to messages appear
        // after notifyDataSetChanged.
        messageListView.setAdapter(chatAdapter);                 

    }
    
    // Lifecycle callbacks-----start
    @Override
    protected void onStart() {
        // The filters set up here are paired with unregisters: xmppReceiver in onStop and
        // mediaReceiver in onDestroy.
        super.onStart();

        IntentFilter mediaReceiverFilter = new IntentFilter();
        mediaReceiverFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        mediaReceiverFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        mediaReceiverFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Media mount and eject broadcasts carry a file: data URI, so without this scheme the
        // filter would match none of them.
        mediaReceiverFilter.addDataScheme("file");
        registerReceiver(mediaReceiver, mediaReceiverFilter);

        IntentFilter xmppfilter = new IntentFilter();

        // Register xmpp action
        xmppfilter.addAction("com.zaltetro.lib.action.XMPP.WORKGROUP_QUEUESTATUS_RECEIVED");
        xmppfilter.addAction("com.zaltetro.lib.action.XMPP.WORKGROUP_NO_AGENT_AVAILABLE");
        xmppfilter.addAction("com.zaltetro.lib.action.XMPP.WORKGROUP_REQUEST_RATE");
        xmppfilter.addAction("com.zaltetro.lib.action.KEFU_JOIN_CHAT_SESSION_RESPONSE");
        xmppfilter.addAction("com.zaltetro.lib.action.WORKGROUP_CLOSE_SESSION");
        xmppfilter.addAction("com.zaltetro.lib.action.WORKGROUP_AGENT_QUIT");
        xmppfilter.addAction("com.zaltetro.lib.action.WORKGROUP_AGENT_OFFLINE");
        xmppfilter.addAction("com.zaltetro.lib.action.WORKGROUP_REQUEST_MENU");
        xmppfilter.addAction("com.zaltetro.lib.action.KEFU_ACCEPT_CHAT_SESSION");
        xmppfilter.addAction("com.zaltetro.lib.action.WORKGROUP_MESSAGE_ACK");
        xmppfilter.addAction("com.zaltetro.lib.action.WORKGROUP_TRANSFERCHAT_AGENTINFO");
        xmppfilter.addAction("com.zaltetro.lib.action.KEFU_ROBOT_JOIN_CHAT_RESPONSE");
        xmppfilter.addAction("com.zaltetro.lib.action.KEFU_ROBOT_QUERY_ANSWER_RESPONSE");
        xmppfilter.addAction("com.zaltetro.lib.action.KEFU_ROBOT_QUERY_ANSWER_BYMSG_RESPONSE");
        
        xmppfilter.addAction("com.zaltetro.lib.action.MSG_PRE_KNOW");

        // Goes through registerAppReceiver so that on newer platforms only broadcasts from this
        // app reach the chat handler.
        registerAppReceiver(xmppReceiver, xmppfilter);
    }

    @Override
    protected void onResume() {
    	super.onResume();
        
        // A fresh adapter is built over the same messages list on every resume and the list is
        // scrolled to the newest row.
        chatAdapter = new MessageAdapter(KFChatActivity.this, workgroupName, messages,
                kefuAvatarUrl, userAvatarUrl);
        messageListView.setAdapter(chatAdapter);
        messageListView.scrollToBottom();
        
        // Voice record
        if (recorderNeedsReset) {
            // After any pause the recorder is reset first; then it is reset again if it cannot
            // sync with the recording service.
            recorder.reset();
        }

        recorderNeedsReset = false;
        if (!recorder.syncStateWithService()) {
            recorder.reset();
        }
        
        // A live recording is kept only if its file is AMR, in which case the calculator gets the
        // same bit rate startRecordingToFile uses. An idle recorder whose sample file has vanished
        // from disk is reset.
        if (recorder.state() == KFRecorder.RECORDING_STATE) {
            if (!recorder.sampleFile().getName().endsWith(".amr")) {
                recorder.reset();
            }else{
                remainingTimeCalculator.setBitRate(16384);
            }
        } else {
            File sampleFile = recorder.sampleFile();
            if ((sampleFile != null) && !sampleFile.exists()) {
                recorder.reset();
            }
        }    
        // Registered here and unregistered in onPause, so recorder service broadcasts are handled
        // only while the screen is in front.
        IntentFilter commandFilter = new IntentFilter();
        commandFilter.addAction("com.android.soundrecorder.broadcast");
        registerAppReceiver(recorderReceiver, commandFilter);
        // If the service is still recording, it is sent action_type 4, the resume counterpart of
        // the 3 sent in onPause.
        if (KFRecorderService.isRecording()) {
            Intent intent = new Intent(this, KFRecorderService.class);
            intent.putExtra("action_type", 4);
            startService(intent);
        }
    	
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // The recorder is stopped unless it is actively recording with stop-on-pause off and no
        // size limit. An idle recorder is always stopped, and so is any recording made with a
        // limit set.
        if ((recorder.state() != KFRecorder.RECORDING_STATE) || stopRecordingOnPause || (maxFileSize != -1L)) {
            recorder.stop();
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The same notification id is cancelled by mediaReceiver when storage goes away.
            manager.cancel(62343234);
        }
        if (recorderReceiver != null) {
            unregisterReceiver(recorderReceiver);
        }
        // Read by onResume to force a recorder reset on return.
        recorderNeedsReset = true;
        if (KFRecorderService.isRecording()) {
            Intent intent = new Intent(this, KFRecorderService.class);
            intent.putExtra("action_type", 3);
            startService(intent);
        }
    	
    }

    @Override
    protected void onStop() {
        super.onStop();
        
        // Matches the registration in onStart; after this, chat broadcasts are not handled while
        // the screen is stopped.
        if (xmppReceiver != null) {
            unregisterReceiver(xmppReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static handle first means getInstance returns null for the rest of
        // teardown; the view fields are then released.
        activeInstance = null;

        progressLayout = null;
        progressBar = null;
        waitingText = null;
        messageListView = null;
        showMenuButton = null;
        voiceButton = null;
        inputEditText = null;
        recordVoiceButton = null;
        plusButton = null;
        menuButton1 = null;
        menuButton2 = null;
        menuButton3 = null;
        inputBar = null;
        menuBar = null;
        voiceRecordHintView = null;
        voiceRecordHintLayout = null;
        voiceRecordCancelLayout = null;
        textRecordLayout = null;
        textCancelLayout = null;
        voiceAmplitudeImage = null;
        emotionLayout = null;
        emotionViewPager = null;
        emotionPagerAdapter = null;
        emotionMaps = null;
        pageIndicator1 = null;
        pageIndicator2 = null;
        pageIndicator3 = null;
        pageIndicator4 = null;
        pageIndicator5 = null;
        plusMenuLayout = null;
        goodsImageView = null;
        goodsTitleView = null;
        goodsPriceView = null;
        goodsSendButton = null;
        
        // mediaReceiver is registered in onStart but only unregistered here; it is nulled
        // afterwards so a second pass cannot unregister it twice.
        if(mediaReceiver != null) {
            unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
        
        Runtime.getRuntime().gc();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        KFLog.d("orientation changed");

    }

    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved when no sample was recorded, so onCreate then finds no "recorder_state"
        // bundle.
        if (recorder.sampleLength() == 0) {
            return;
        }
        Bundle recorderState = new Bundle();
        // The recorder's own state is saved only when it is not recording; the size limit is
        // stored either way.
        if (recorder.state() != KFRecorder.RECORDING_STATE) {
            recorder.saveState(recorderState);
        }
        recorderState.putLong("max_file_size", maxFileSize);
        outState.putBundle("recorder_state", recorderState);
    }
    // Lifecycle callbacks-----end
    
    /* Registers a receiver for broadcasts sent from within this app only */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Android 13 and later require an export flag on runtime receivers; RECEIVER_NOT_EXPORTED
        // limits delivery to broadcasts from this app. Older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /* Pause music before recording starts */
    private void pauseMusicPlayer() {
        // Sends the music service command broadcast with "pause" so a playing track does not bleed
        // into the recording.
        Intent intent = new Intent("com.android.music.musicservicecommand");
        intent.putExtra("command", "pause");
        sendBroadcast(intent);
    }

    @SuppressLint("InlinedApi")
	private void startRecordingToFile(String name) {
        // Resetting the calculator clears any limit left from an earlier recording before the
        // storage checks run.
        remainingTimeCalculator.reset();

        // Recording is refused with a toast when external storage is not mounted or has no space;
        // only when both checks pass is music paused and the recorder started.
        if (!Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED)) {
            KFUtils.showToast("zaltetro_record_voice_insert_sdcard", this);
        } else if (!remainingTimeCalculator.diskSpaceAvailable()) {
            KFUtils.showToast("zaltetro_record_voice_sdcard_full", this);
        } else {
            pauseMusicPlayer();
            remainingTimeCalculator.setBitRate(16384);
            // The AMR extension here matches the ".amr" names that onResume checks and the send
            // path renames.
            recorder.startRecording(3, name, ".amr", false, maxFileSize);
            // The size limit is applied only when one was restored; at the default -1 the file
            // size is unbounded.
            if (maxFileSize != -1L) {
                remainingTimeCalculator.setFileSizeLimit(recorder.sampleFile(), maxFileSize);
            }
        }
    } 
    
    private void startVoiceRecording(){
    	// voiceFileName must already be set; the ACTION_DOWN branch of onTouch builds it just
    	// before calling this.
    	startRecordingToFile(voiceFileName);
    	
    	// The updater starts even if storage checks refused to record, but it only redraws while
    	// the recorder is in the recording state.
    	handler.postDelayed(amplitudeUpdater,100);
    }
    
    private void cancelVoiceRecording(){
        // Runs on every ACTION_UP, for both sent and cancelled clips. Stopping here closes the
        // file before onTouch renames and uploads it, and the icon returns to the lowest level.
        handler.removeCallbacks(amplitudeUpdater);
        recorder.stop();
        recorder.reset();
        
    	voiceAmplitudeImage.setImageResource(KFResUtil.getResofR(KFChatActivity.this)
    		.getDrawable("zaltetro_voice_rcd_hint_amp1"));
    }
    
    final void updateAmplitudeIcon()
    {
    	// The amplitude is truncated to an int and used directly as an icon level.
    	int value = (int)recorder.getAmplitude();
    	
    	// Levels 0 to 6 pick icons amp1 to amp7, so a value of 3 shows amp4. Any other value,
    	// larger or negative, falls to the default and shows amp7.
    	switch(value){
	    	case 0:
	    		voiceAmplitudeImage.setImageResource(KFResUtil.getResofR(KFChatActivity.this)
		    		.getDrawable("zaltetro_voice_rcd_hint_amp1"));
	    		break;
	    	case 1:
	    		voiceAmplitudeImage.setImageResource(KFResUtil.getResofR(KFChatActivity.this)
			    	.getDrawable("zaltetro_voice_rcd_hint_amp2"));
	    		break;
	    	case 2:
	    		voiceAmplitudeImage.setImageResource(KFResUtil.getResofR(KFChatActivity.this)
			    	.getDrawable("zaltetro_voice_rcd_hint_amp3"));
	    		break;
	    	case 3:
	    		voiceAmplitudeImage.setImageResource(KFResUtil.getResofR(KFChatActivity.this)
			    	.getDrawable("zaltetro_voice_rcd_hint_amp4"));
	    		break;
	    	case 4:
	    		voiceAmplitudeImage.setImageResource(KFResUtil.getResofR(KFChatActivity.this)
			    	.getDrawable("zaltetro_voice_rcd_hint_amp5"));
				break;
	    	case 5:
	    		voiceAmplitudeImage.setImageResource(KFResUtil.getResofR(KFChatActivity.this)
			    	.getDrawable("zaltetro_voice_rcd_hint_amp6"));
				break;
	    	case 6:
	    		voiceAmplitudeImage.setImageResource(KFResUtil.getResofR(KFChatActivity.this)
			    	.getDrawable("zaltetro_voice_rcd_hint_amp7"));
				break;
	    	default:
	    		voiceAmplitudeImage.setImageResource(KFResUtil.getResofR(KFChatActivity.this)
			    	.getDrawable("zaltetro_voice_rcd_hint_amp7"));
				break;
    	}
    	
    }

    /**
     * Looks up every view by resource name through KFResUtil and wires click, touch, scroll and
     * refresh listeners. Its fields must be set before onCreate's agent branch and the adapter
     * assignment run.
     */
    @SuppressWarnings("unused")
    private void initViews() {

        // Title bar
        findViewById(KFResUtil.getResofR(KFChatActivity.this).getId("zaltetro_titlebar_back_btn"))
                .setOnClickListener(this);
        // Without a "title" extra, the layout's own title text stays.
        if (title != null) {
            ((TextView) findViewById(KFResUtil.getResofR(KFChatActivity.this).getId("zaltetro_titlebar_title_textview"))).setText(title);
        }
        findViewById(KFResUtil.getResofR(KFChatActivity.this).getId("zaltetro_titlebar_rightbtn"))
                .setOnClickListener(this);

        // Progress bar
        findViewById(KFResUtil.getResofR(KFChatActivity.this).getId("zaltetro_progressbar_goto_faq_button"))
                .setOnClickListener(this);
        findViewById(KFResUtil.getResofR(KFChatActivity.this).getId("zaltetro_menubar_hidemenu"))
                .setOnClickListener(this);
        findViewById(KFResUtil.getResofR(KFChatActivity.this).getId("zaltetro_inputbar_emotionbtn"))
                .setOnClickListener(this);
        findViewById(KFResUtil.getResofR(KFChatActivity.this).getId("zaltetro_plus_pick_picture_btn"))
                .setOnClickListener(this);
        findViewById(KFResUtil.getResofR(KFChatActivity.this).getId("zaltetro_plus_take_picture_btn"))
                .setOnClickListener(this);        
        findViewById(KFResUtil.getResofR(KFChatActivity.this).getId("zaltetro_plus_show_faq_btn"))
                .setOnClickListener(this);
        findViewById(KFResUtil.getResofR(KFChatActivity.this).getId("zaltetro_plus_rate_btn"))
        .setOnClickListener(this);

        progressLayout = (RelativeLayout) findViewById(KFResUtil.getResofR(KFChatActivity.this)
                .getId("zaltetro_progressbar_layout"));
        progressBar = (ProgressBar) findViewById(KFResUtil.getResofR(KFChatActivity.this)
                .getId("zaltetro_progressbar_waiting"));
        waitingText = (TextView) findViewById(KFResUtil.getResofR(KFChatActivity.this)
                .getId("zaltetro_progressbar_waiting_textview"));
        
        // EC goods
        if(showGoodsLayout)findViewById(KFResUtil.getResofR(KFChatActivity.this).getId("zaltetro_goods_detail_rlayout")).setVisibility(View.VISIBLE);
        // The goods panel is shown only when requested, but its click listener, image load and
        // texts are set in either case, so hidden views still hold the extras' values.
        findViewById(KFResUtil.getResofR(KFChatActivity.this).getId("zaltetro_goods_detail_rlayout")).setOnClickListener(this);
        goodsImageView = (ImageView)findViewById(KFResUtil.getResofR(KFChatActivity.this).getId("zaltetro_goods_imageview"));
        ImageLoader.getInstance(this).displayImage(goodsImageUrl, goodsImageView, false);
        goodsImageView.setOnClickListener(this);
        goodsTitleView= (TextView)findViewById(KFResUtil.getResofR(KFChatActivity.this).getId("zaltetro_goods_introduction_textview"));
        goodsTitleView.setText(goodsTitle);
        goodsTitleView.setOnClickListener(this);
        goodsPriceView= (TextView)findViewById(KFResUtil.getResofR(KFChatActivity.this).getId("zaltetro_goods_price_textview"));
        goodsPriceView.setText(goodsPrice);
        goodsPriceView.setOnClickListener(this);
        goodsSendButton = (Button)findViewById(KFResUtil.getResofR(KFChatActivity.this).getId("zaltetro_goods_sendbtn"));
        goodsSendButton.setOnClickListener(this);
        
        // Message ListView
        messageListView = (KFPullToRefreshListView) findViewById(KFResUtil.getResofR(KFChatActivity.this)
                .getId("zaltetro_message_content_listview"));
        // Returns true so the long press is consumed and does not also count as an item click.
        messageListView
                .setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener() {

                    public boolean onItemLongClick(AdapterView<?> parent, View view,
                            final int position, long id) {
                        // Item indexes 0, 1 and 2 map to clear, copy and delete in the switch
                        // below. Reordering the array means the switch must follow. The
                        // pull-to-refresh header is list position 0, so row = position - headers.
                        final String[] items = new String[] { "清空聊天记录", "复制", "删除" };
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(KFChatActivity.this);
                        alertBuilder.setTitle("请选择操作");
                        alertBuilder.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case 0:
                                	clearMsgRecords();
                                    break;
                                case 1:
                                    Toast.makeText(KFChatActivity.this, "Copy",
                                            Toast.LENGTH_SHORT).show();
                                    copyMsgRecord(position - messageListView.getHeaderViewsCount());
                                    break;
                                case 2:
                                    Toast.makeText(KFChatActivity.this, "Delete",
                                            Toast.LENGTH_SHORT).show();
                                    deleteMsgRecord(position - messageListView.getHeaderViewsCount());
                                    break;
                                }
                            }
                        });
                        alertBuilder.create().show();
                        return true;
                    }
                });
        // Whenever the first visible item is the pull-to-refresh header at position 0, the list
        // jumps to position 1, so the header stays hidden until a pull.
        messageListView.setOnScrollListener(new OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                if (firstVisibleItem == 0) {
                    messageListView.setSelection(1);
                }
            }

        });
        // Each pull loads up to 2 older messages from offset initialLoadCount and inserts them at
        // the top in returned order. For example, with historyCount 12 and initialLoadCount 12, a
        // batch of 2 raises the offset to 14; the next pull fails the 14 <= 12 check and loads
        // nothing.
        messageListView
                .setOnRefreshListener(new KFPullToRefreshListView.OnRefreshListener() {
                    public void onRefresh() {
                        messageListView.scrollToTop();
                        if (initialLoadCount <= historyCount) {
                            ArrayList newMessages;
                            newMessages = KFMessageHelper.getMessages(workgroupName,
                                    initialLoadCount, 2);
                            if ((newMessages != null) && (newMessages.size() > 0)) {
                                initialLoadCount += newMessages.size();
                                for (int index = 0; index < newMessages.size(); index++) {
                                    // Inserting at index i, not 0, keeps the batch's own order
                                    // above the existing rows.
                                    messages.add(index, newMessages.get(index));
                                }
                                chatAdapter.notifyDataSetChanged();
                            }
                        }
                        // Called whether or not anything was loaded, so the header always closes.
                        messageListView.onRefreshComplete();
                    }
                });

        // Footer
        showMenuButton = (Button) findViewById(KFResUtil.getResofR(KFChatActivity.this)
                .getId("zaltetro_inputbar_showmenu"));
        showMenuButton.setOnClickListener(this);
        // The menu button stays hidden until the menu broadcast makes it visible.
        showMenuButton.setVisibility(View.GONE);
        voiceButton = (Button) findViewById(KFResUtil.getResofR(KFChatActivity.this)
                .getId("zaltetro_inputbar_voice"));
        voiceButton.setOnClickListener(this);
        inputEditText = (EditText) findViewById(KFResUtil.getResofR(KFChatActivity.this)
                .getId("zaltetro_inputbar_edittext"));
        // Each input change relabels the send button through the watcher class passed here.
        inputEditText.addTextChangedListener(new SendLabelTextWatcher(this));
        recordVoiceButton = (Button) findViewById(KFResUtil.getResofR(KFChatActivity.this)
                .getId("zaltetro_inputbar_recordvoicebtn"));
        // The record button uses touch, not click, so press, move and release can start, cancel
        // and send a clip.
        recordVoiceButton.setOnTouchListener(this);
        plusButton = (Button) findViewById(KFResUtil.getResofR(KFChatActivity.this)
                .getId("zaltetro_inputbar_plus"));
        plusButton.setOnClickListener(this);
        menuButton1 = (Button) findViewById(KFResUtil.getResofR(KFChatActivity.this)
                .getId("zaltetro_menubar_menubtn_1"));
        menuButton1.setOnClickListener(this);
        menuButton2 = (Button) findViewById(KFResUtil.getResofR(KFChatActivity.this)
                .getId("zaltetro_menubar_menubtn_2"));
        menuButton2.setOnClickListener(this);
        menuButton3 = (Button) findViewById(KFResUtil.getResofR(KFChatActivity.this)
                .getId("zaltetro_menubar_menubtn_3"));
        menuButton3.setOnClickListener(this);
        inputBar = (RelativeLayout) findViewById(KFResUtil.getResofR(KFChatActivity.this)
                .getId("zaltetro_bottom_inputbar"));
        menuBar = (LinearLayout) findViewById(KFResUtil.getResofR(KFChatActivity.this).getId(
                "zaltetro_bottom_menubar"));

        // Voice Record
        voiceRecordHintView = (LinearLayout) findViewById(KFResUtil.getResofR(
        		KFChatActivity.this).getId(
                "zaltetro_voice_record_hintview"));
        voiceRecordHintLayout = (LinearLayout) findViewById(KFResUtil.getResofR(
        		KFChatActivity.this).getId(
                "zaltetro_voice_record_hint_layout"));
        voiceRecordCancelLayout = (LinearLayout) findViewById(KFResUtil.getResofR(
        		KFChatActivity.this).getId(
                "zaltetro_voice_record_hint_cancel_layout"));
        voiceAmplitudeImage = (ImageView) findViewById(KFResUtil.getResofR(
        		KFChatActivity.this).getId(
                "zaltetro_voice_record_hint_amp"));
        
        textRecordLayout = (LinearLayout) findViewById(KFResUtil.getResofR(
        		KFChatActivity.this).getId(
                "zaltetro_voice_record_hint_text_record_layout"));
        textCancelLayout = (LinearLayout) findViewById(KFResUtil.getResofR(
        		KFChatActivity.this).getId(
                "zaltetro_voice_record_hint_text_cancel_layout"));

        // Emotions
        emotionLayout = (RelativeLayout) findViewById(KFResUtil.getResofR(KFChatActivity.this)
                .getId("zaltetro_emotion_relativelayout"));
        // The pager shows the grid views that KFEmotionMaps builds; its page indexes are what
        // onPageSelected stores.
        emotionPagerAdapter = new ViewListPagerAdapter(emotionMaps.getGridViewArrayList());
        emotionViewPager = (ViewPager) findViewById(KFResUtil.getResofR(KFChatActivity.this).getId("zaltetro_emotion_viewpager"));
        emotionViewPager.setAdapter(emotionPagerAdapter);
        emotionViewPager.addOnPageChangeListener(this);
        pageIndicator1 = (ImageView) findViewById(KFResUtil.getResofR(KFChatActivity.this)
                .getId("zaltetro_emotionview_pageindicator_imageview_1"));
        pageIndicator2 = (ImageView) findViewById(KFResUtil.getResofR(KFChatActivity.this)
                .getId("zaltetro_emotionview_pageindicator_imageview_2"));
        pageIndicator3 = (ImageView) findViewById(KFResUtil.getResofR(KFChatActivity.this)
                .getId("zaltetro_emotionview_pageindicator_imageview_3"));
        pageIndicator4 = (ImageView) findViewById(KFResUtil.getResofR(KFChatActivity.this)
                .getId("zaltetro_emotionview_pageindicator_imageview_4"));
        pageIndicator5 = (ImageView) findViewById(KFResUtil.getResofR(KFChatActivity.this)
                .getId("zaltetro_emotionview_pageindicator_imageview_5"));

        // Function plus menu
        plusMenuLayout = (LinearLayout) findViewById(KFResUtil.getResofR(KFChatActivity.this)
                .getId("zaltetro_plus_relativelayout"));

    }

    /**
     * Push-to-talk: ACTION_DOWN starts recording, movement above the button switches the hint to
     * cancel, and ACTION_UP stops and either discards or sends. Always returns false, so the
     * button's own touch handling still runs.
     */
    public boolean onTouch(View v, MotionEvent event) {
    	
        if (v.getId() == KFResUtil.getResofR(KFChatActivity.this).getId(
                "zaltetro_inputbar_recordvoicebtn")) {
            // Release comes first in the chain, but the hint and time were set on the matching
            // ACTION_DOWN.
            if (event.getAction() == MotionEvent.ACTION_UP) {
            	voiceRecordHintView.setVisibility(View.GONE);
            	// The end time is taken before the recorder stops, so stop time is not counted in
            	// the duration.
            	voiceEndTime = System.currentTimeMillis();
            	
            	cancelVoiceRecording();
            	
                // Releasing above the button cancels the voice message
                if (event.getY() >= 0) {
                    // The cast binds to the millisecond difference before dividing, so this is
                    // whole seconds rounded down; for example, 2500 ms gives 2. Under 1 s is too
                    // short and over 60 s too long.
                    voiceDuration = (int) (voiceEndTime - voiceStartTime) / 1000;

                    if (voiceDuration < 1) {
                       KFUtils.showToast("zaltetro_record_voice_too_short", this);
                    }else if (voiceDuration > 60) {
                       KFUtils.showToast("zaltetro_record_voice_too_long", this);
                    }else{
                    	
                        // Robot chats refuse voice after the recording has already stopped; the
                        // clip stays on disk under its original name.
                        if(isRobot){
                            KFUtils.showToast("zaltetro_robot_cannot_send_voice", this);
                            return false;                        	
                        }
                        
                    	// The recorder wrote the file as voiceFileName plus ".amr" under the voice
                    	// write path, so the same name finds it.
                    	String strPath = KFFileUtils.getVoiceWritePath(voiceFileName + ".amr");
                        File file = new File(strPath);
                        
                        // Append the duration to the file name
                        String oldfile = strPath.substring(0, strPath.lastIndexOf("/") + 1);
                        String newname = strPath.substring(strPath.lastIndexOf("/") + 1, strPath.length());
                        String latername = newname.substring(0, newname.lastIndexOf("."));
                        latername = latername+"_"+voiceDuration+".amr";
                        String newfilepath = oldfile+latername;
                        // For example, "/dir/user_to_wg_123.amr" with a 2-second clip becomes
                        // "/dir/user_to_wg_123_2.amr". The new path is what the row and the upload
                        // use.
                        file.renameTo(new File(newfilepath));
                        
                    	// All entity ids come from sessionID, which returns the stored chat
                    	// session id when one exists.
                    	String msgId = sessionID();
                    	
                        // Add the voice to the listview and message.
                        KFChatEntity entity = new KFChatEntity();
                        entity.setTimestamp(KFUtils.getDate());
                        entity.setIssend(isRobot ? 2 : 1);
                        entity.setSessionid(msgId);
                        entity.setContent(newfilepath);
                        entity.setVoicelength(String.valueOf(voiceDuration));
                        // The row starts with send status 2; the upload task gets this activity
                        // and the id, so it can find the row afterwards.
                        entity.setSendstatus(2);
                        messages.add(entity);
                        chatAdapter.notifyDataSetChanged();
                        messageListView.scrollToBottom();

                    	KFNetworkUtils networkUtils = new KFNetworkUtils();
                    	// The upload runs as an async task with the workgroup, agent, duration in
                    	// seconds, file path and message id.
                    	networkUtils.new UploadFileTask(workgroupName, agentName, String.valueOf(voiceDuration), newfilepath, msgId, KFChatActivity.this).execute(newfilepath);                                    	
                    	
                    }
                }
                
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            	// The hint shows before the permission check, so on a first press without
            	// permission the hint appears though nothing records.
            	voiceRecordHintView.setVisibility(View.VISIBLE);
            	voiceStartTime = System.currentTimeMillis();
            	
            	// A fresh base name per press keeps clips apart; the timestamp comes from KFUtils.
            	voiceFileName = settingsManager.getUsername() + "_to_" + workgroupName + "_" + KFUtils.getVoiceTimestamp();

            	
            	// From Android 6 the microphone permission is checked at run time. Without it, a
            	// dialog explains and its OK button asks for the permission with request code 5.
            	// Recording then only starts on a later press.
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            	    //检测麦克风权限                                
                    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    	//从xml获取对话框显示的提示信息
                        AlertDialog.Builder alert = new AlertDialog.Builder(KFChatActivity.this); 
                        alert.setMessage(getString(KFResUtil.getResofR(KFChatActivity.this).getString("zaltetro_record_permission_tip"))); 
                        //设置对话框按钮
                        alert.setPositiveButton(getString(KFResUtil.getResofR(KFChatActivity.this).getString("zaltetro_ok")), new DialogInterface.OnClickListener()  
                        {  
                            public void onClick(DialogInterface dialog, int whichButton) 
                            {
                                requestPermissions(new String[]{ Manifest.permission.RECORD_AUDIO },5);  
                            }  
                        }); 
                        alert.setNegativeButton(getString(KFResUtil.getResofR(KFChatActivity.this).getString("zaltetro_cancel")), null);  
                        alert.create().show();  
                    	
                    }else{
                    	startVoiceRecording();
                    }     
            		
            	}else{
                	startVoiceRecording();        		
            	}          	
            	
            }
            
            // Y is relative to the button, so a negative value means the finger is above its top
            // edge. This runs for every event, so moving up or down flips the cancel hint live.
            if (event.getY() < 0) {
            	voiceRecordHintLayout.setVisibility(View.GONE);
            	voiceRecordCancelLayout.setVisibility(View.VISIBLE);
            	
            	textRecordLayout.setVisibility(View.GONE);
            	textCancelLayout.setVisibility(View.VISIBLE);
            }else{
            	voiceRecordHintLayout.setVisibility(View.VISIBLE);
            	voiceRecordCancelLayout.setVisibility(View.GONE);
            	
            	textRecordLayout.setVisibility(View.VISIBLE);
            	textCancelLayout.setVisibility(View.GONE);
            }
            
        }

        return false;
    }
    
    /**
     * One handler for every clickable view; each branch compares the clicked id with a layout id
     * looked up by name.
     */
    @SuppressLint("ShowToast")
	public void onClick(View v) {
        // The title-bar back button follows the same path as a second back-key press:
        // exitChatSession.
        if (v.getId() == KFResUtil.getResofR(KFChatActivity.this).getId("zaltetro_titlebar_back_btn")) {
        	exitChatSession();
        }

        else if (v.getId() == KFResUtil.getResofR(KFChatActivity.this).getId("zaltetro_titlebar_rightbtn")) {
        	
        	// A registered callback that turns off the default action gets the top-right tap;
        	// otherwise the settings screen opens with request code 3, whose result may clear the
        	// list.
        	if(settingsManager.callback != null 
        		&& settingsManager.callback.useTopRightBtnDefaultAction() == false){
        		settingsManager.callback.OnChatActivityTopRightButtonClicked();
        	}else{
                Intent intent = new Intent(KFChatActivity.this, KFSettingsActivity.class);
                intent.putExtra("workgroupname", workgroupName);
                startActivityForResult(intent, 3);        		
        	}                 

        }

        else if (v.getId() == KFResUtil.getResofR(KFChatActivity.this)
                .getId("zaltetro_progressbar_goto_faq_button")) {
        	
            // The FAQ opens through the host callback only when it claims FAQ handling; the plus
            // menu's FAQ button below uses the same rule.
            if(settingsManager.callback != null && settingsManager.callback.userSelfFaqAction()){
            	settingsManager.callback.OnFaqButtonClicked();
            }else{
                KFAPIs.showFAQ(KFChatActivity.this, workgroupName);        		
            }

        }

        else if (v.getId() == KFResUtil.getResofR(KFChatActivity.this).getId(
                "zaltetro_inputbar_showmenu")) {
            // Switching to the menu bar also closes both bottom panels, so only one bottom area is
            // shown.
            inputBar.setVisibility(View.GONE);
            menuBar.setVisibility(View.VISIBLE);
            plusMenuLayout.setVisibility(View.GONE);
            emotionLayout.setVisibility(View.GONE);
        }

        else if (v.getId() == KFResUtil.getResofR(KFChatActivity.this)
        		.getId("zaltetro_inputbar_voice")) {
            // Toggles between typing and hold-to-talk: the keyboard and bottom panels close when
            // the record button appears, and the voice button's icon flips between keyboard and
            // voice.
            if (recordVoiceButton.getVisibility() == View.GONE) {
                KFUtils.showSysSoftKeybord(KFChatActivity.this, false);
                recordVoiceButton.setVisibility(View.VISIBLE);
                emotionLayout.setVisibility(View.GONE);
                plusMenuLayout.setVisibility(View.GONE);
                voiceButton.setBackgroundResource(KFResUtil.getResofR(KFChatActivity.this)
                        .getDrawable("zaltetro_inputbar_keybtn"));
            } else {
                recordVoiceButton.setVisibility(View.GONE);
                voiceButton.setBackgroundResource(KFResUtil.getResofR(KFChatActivity.this)
                        .getDrawable("zaltetro_inputbar_voicebtn"));
            }
        }

        else if (v.getId() == KFResUtil.getResofR(KFChatActivity.this)
        		.getId("zaltetro_inputbar_emotionbtn")) {
            // The keyboard is asked to hide first, and the panel appears 30 ms later through a new
            // Handler; the plus menu below uses the same pattern.
            if (emotionLayout.getVisibility() == View.GONE) {
            	KFUtils.showSysSoftKeybord(KFChatActivity.this, false);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        emotionLayout.setVisibility(View.VISIBLE);
                        plusMenuLayout.setVisibility(View.GONE);
                        messageListView.scrollToBottom();
                    }
                }, 30); // 延时
            } else {
                emotionLayout.setVisibility(View.GONE);
            }
        }

        else if (v.getId() == KFResUtil.getResofR(KFChatActivity.this).getId("zaltetro_inputbar_plus")) {
            // Text on the plus button selects send mode; an empty label selects the plus-menu
            // toggle in the else branch.
            if (plusButton.getText().toString().length() > 0) {
            	
            	// While offline, nothing is sent or stored and the input is kept; a login is
            	// started so a later tap can succeed.
            	if (!XmppWorkgroup.isConnected()) {
                    KFUtils.showToast("zaltetro_offline_send_again_later", this);
                    KFAPIs.visitorLogin(KFChatActivity.this);
                    return;
                }
            	
                if (inputEditText.getText().toString().trim().length() > 0) {
                    // The trimmed input goes through faceToCN, which works on the 13-character
                    // face keys that onItemClick inserts.
                    String inputContent = KFExpressionUtil.faceToCN(KFChatActivity.this,
                            inputEditText.getText().toString().trim());
                    String msgId = sessionID();
                    String message_id = "";

                    // With a live human agent, the text is stored with a last-but-one flag of 1
                    // and sent through KFTools. With a robot, or while still queued, the robot
                    // answers and the stored flag is 2. The row's send status below uses the same
                    // 1 or 2.
                    if (!(isRobot || waitingForAgent)) {
                        message_id = KFMessageHelper.getMessageHelper(KFChatActivity.this)
                                .addMessage(msgId, workgroupName, agentName, inputContent, 1, 1, 1, "0");
                        KFTools.sendMessage(workgroupName, inputContent, agentName, message_id, msgId, "txt", KFChatActivity.this);
                    } else {
                    	// Robot or still waiting for an agent: ask the robot
                    	KFAPIs.robotQueryAnswerBymsg(workgroupName, inputContent, KFChatActivity.this);
                    	message_id = KFMessageHelper.getMessageHelper(KFChatActivity.this)
                                .addMessage(msgId, workgroupName, agentName, inputContent, 1, 1, 2, "0");
                    }

                    // The row carries the database id as msgid and the session id from sessionID,
                    // so later status updates can match it.
                    KFChatEntity entity = new KFChatEntity();
                    entity.setMsgid(message_id + "");
                    entity.setTimestamp(KFUtils.getDate());
                    entity.setIssend(1);
                    if (isRobot || waitingForAgent) {
                        entity.setSendstatus(2);
                    } else {
                        entity.setSendstatus(1);
                    }
                    entity.setContent(inputContent);
                    entity.setSessionid(msgId);
                    messages.add(entity);
                    chatAdapter.notifyDataSetChanged();
                    messageListView.scrollToBottom();
                    // The input is cleared only after a successful send path, so offline taps keep
                    // the text.
                    inputEditText.setText("");

                    // Set message sending status
                    timerDelayUpdateMsgSendStatus(1000 * 30, message_id);
                }
            } else {
                // Without text the plus button toggles the picture, FAQ and rate panel and closes
                // the emotion panel.
                if (plusMenuLayout.getVisibility() == View.GONE) {
                	KFUtils.showSysSoftKeybord(KFChatActivity.this, false);

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            plusMenuLayout.setVisibility(View.VISIBLE);
                            emotionLayout.setVisibility(View.GONE);
                            messageListView.scrollToBottom();
                        }
                    }, 30); // 延时
                } else {
                    plusMenuLayout.setVisibility(View.GONE);
                }
            }
        }

        else if (v.getId() == KFResUtil.getResofR(KFChatActivity.this)
        		.getId("zaltetro_menubar_hidemenu")) {
            inputBar.setVisibility(View.VISIBLE);
            menuBar.setVisibility(View.GONE);
            plusMenuLayout.setVisibility(View.GONE);
            emotionLayout.setVisibility(View.GONE);
        }

        else if (v.getId() == KFResUtil.getResofR(KFChatActivity.this)
                .getId("zaltetro_menubar_menubtn_1")) {
            // The three menu buttons differ only in which title and URL pair they pass to the
            // browser.
            Intent intent = new Intent(KFChatActivity.this, KFWebBrowserActivity.class);
            intent.putExtra("ismenu", true);
            intent.putExtra("title", menuTitle1);
            intent.putExtra("url", menuUrl1);
            startActivity(intent);
        }

        else if (v.getId() == KFResUtil.getResofR(KFChatActivity.this)
                .getId("zaltetro_menubar_menubtn_2")) {
            Intent intent = new Intent(KFChatActivity.this, KFWebBrowserActivity.class);
            intent.putExtra("ismenu", true);
            intent.putExtra("title", menuTitle2);
            intent.putExtra("url", menuUrl2);
            startActivity(intent);
        }

        else if (v.getId() == KFResUtil.getResofR(KFChatActivity.this)
                .getId("zaltetro_menubar_menubtn_3")) {
            Intent intent = new Intent(KFChatActivity.this, KFWebBrowserActivity.class);
            intent.putExtra("ismenu", true);
            intent.putExtra("title", menuTitle3);
            intent.putExtra("url", menuUrl3);
            startActivity(intent);
        }
        
        else if (v.getId() == KFResUtil.getResofR(KFChatActivity.this)
                .getId("zaltetro_plus_pick_picture_btn")) {
            // Picking from the gallery needs no run-time permission request here, but it is
            // refused offline and in robot chats.
            pickPicture();
        }
        
        else if (v.getId() == KFResUtil.getResofR(KFChatActivity.this)
                .getId("zaltetro_plus_take_picture_btn")) {          	
            // From Android 6 a missing camera permission shows an explaining dialog whose OK asks
            // for it with request code 6; takePicture then runs only on a later tap.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {  
            	//检测相机权限                                
                if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                	AlertDialog.Builder alert = new AlertDialog.Builder(KFChatActivity.this); 
                    alert.setMessage(getString(KFResUtil.getResofR(KFChatActivity.this).getString("zaltetro_camera_permission_tip")));
                    
                    /* 设置对话框按钮 */  
                    alert.setPositiveButton(getString(KFResUtil.getResofR(KFChatActivity.this).getString("zaltetro_ok")), 
                    new DialogInterface.OnClickListener()  
                    {  
                        public void onClick(DialogInterface dialog, int whichButton) 
                        {                 
                        	requestPermissions(new String[]{ Manifest.permission.CAMERA },6);  
                        }  
                    }); 
                    alert.setNegativeButton(getString(KFResUtil.getResofR(KFChatActivity.this).getString("zaltetro_cancel")), null);  
                    alert.create().show();                     	
                }else{              	
                	takePicture();     	
                } 
                
            }else{
            	takePicture();            	
            }
            
        }
        
        else if (v.getId() == KFResUtil.getResofR(KFChatActivity.this)
                .getId("zaltetro_plus_show_faq_btn")) {
        	
            if(settingsManager.callback != null && settingsManager.callback.userSelfFaqAction()){
            	settingsManager.callback.OnFaqButtonClicked();
            }else{
                KFAPIs.showFAQ(KFChatActivity.this, workgroupName);        		
            }
        }
        
        else if (v.getId() == KFResUtil.getResofR(KFChatActivity.this)
                .getId("zaltetro_plus_rate_btn")) {
        	
        	// Uses the non-request mode, so after a rating this tap only toasts "already rated".
        	showRateDialog(agentName ,false);

        }
        
        // EC goods
        else if (v.getId() == KFResUtil.getResofR(KFChatActivity.this)
                .getId("zaltetro_goods_detail_rlayout")) {
        	
        	// The goods panel, image, title and price taps each hand one extra to the host
        	// callback and do nothing when no callback is set.
        	if(settingsManager.callback != null){
            	settingsManager.callback.OnEcGoodsInfoClicked(goodsCallbackId);
        	}           

        }
        
        else if (v.getId() == KFResUtil.getResofR(KFChatActivity.this)
                .getId("zaltetro_goods_imageview")) {
        	
        	if(settingsManager.callback != null){
            	settingsManager.callback.OnECGoodsImageViewClicked(goodsImageUrl);
        	}           

        }
        
        else if (v.getId() == KFResUtil.getResofR(KFChatActivity.this)
                .getId("zaltetro_goods_introduction_textview")) {
        	
        	if(settingsManager.callback != null){
            	settingsManager.callback.OnECGoodsTitleDetailClicked(goodsTitle);
        	}           

        }
        
        else if (v.getId() == KFResUtil.getResofR(KFChatActivity.this)
                .getId("zaltetro_goods_price_textview")) {
        	
        	if(settingsManager.callback != null){
            	settingsManager.callback.OnECGoodsPriceClicked(goodsPrice);
        	}           

        }
        
        else if (v.getId() == KFResUtil.getResofR(KFChatActivity.this)
                .getId("zaltetro_goods_sendbtn")) {
        	
        	// A blank or missing goods URL makes the send button do nothing.
        	if(null != goodsWebUrl && goodsWebUrl.trim().length() > 0){
                String msgId = sessionID();
                // Unlike typed text, the goods link is stored with flag 2 and sent through KFTools
                // whether the chat is with an agent, a robot or still queued; only the row's
                // status depends on the mode.
                String message_id = KFMessageHelper.getMessageHelper(KFChatActivity.this)
                        .addMessage(msgId, workgroupName, agentName, goodsWebUrl, 1, 1, 2, "0");
                
        		KFTools.sendMessage(workgroupName, goodsWebUrl, agentName, message_id, msgId, "txt", KFChatActivity.this);
        		
                KFChatEntity entity1 = new KFChatEntity();
                entity1.setMsgid(message_id + "");
                entity1.setTimestamp(KFUtils.getDate());
                entity1.setIssend(1);
                if (isRobot || waitingForAgent) {
                    entity1.setSendstatus(2);
                } else {
                    entity1.setSendstatus(1);
                }
                entity1.setContent(goodsWebUrl);
                entity1.setSessionid(msgId);
                messages.add(entity1);
                chatAdapter.notifyDataSetChanged();
                messageListView.scrollToBottom();
                
                //Set message sending status
                timerDelayUpdateMsgSendStatus(1000 * 30, message_id + "");
        	} 
        	
        }
        
    }
    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press event counts, so a held key cannot trigger exit through repeats.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
        	// While queued, back finishes at once without contacting the server.
        	if(waitingForAgent){
        		finishing = true;
        		sessionEstablished = true;
        		
                KFUtils.cancelToast();
                finish();
        	}else {
                long currentTime = System.currentTimeMillis();
                // Two presses within 2000 ms exit. For example, presses at 0 ms and 1500 ms close
                // the chat, while a second press at 2500 ms only shows the toast again and
                // restarts the window.
                if (currentTime - lastBackPressTime >= 2000) {
                	// Press back again within 2 seconds to exit
                    KFUtils.showToast("zaltetro_backkeypressed_toast", this);
                    lastBackPressTime = currentTime;
                } else {
                	// Exit chat
                    exitChatSession();
                }
        	}
        }
        return false;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each page holds 21 cells and the last one is the delete key. Selection counts delete
        // cells as well, so positions 20, 41 and 62 of the running index are delete keys.
        int selection = currentEmotionPage * 21 + position;

        // The last cell of each page is the delete key
        if ((selection + 1) % 21 == 0) {
            // The cursor position decides what delete removes; a negative value means the field
            // has no selection, and the key does nothing.
            int index = inputEditText.getSelectionStart();
            Editable editable = inputEditText.getText();

            if (index < 0)
                return;
            else if ((index - 13) >= 0) {
                // A face key is always 13 characters: the 10-character prefix "zaltetro_f" plus
                // three digits. If the 13 characters before the cursor start with "zaltetro_", the
                // whole face is removed in one step; otherwise only one character goes. With fewer
                // than 13 characters before the cursor, only one character is removed, even when
                // it belongs to a face.
                char[] temp = new char[13];
                editable.getChars(index - 13, index, temp, 0);

                if (String.valueOf(temp).startsWith("zaltetro_"))
                    editable.delete(index - 13, index);
                else
                    editable.delete(index - 1, index);
            } else if (index > 0) {
                editable.delete(index - 1, index);
            }
        } else {
            String key = "";
            int resId;

            // Face numbers are 1-based and zero-padded to three digits. Selection 0 gives
            // "zaltetro_f001", 26 gives "zaltetro_f027" and 120 gives "zaltetro_f121". The padding
            // keeps every key at 13 characters, which the delete branch above relies on. Delete
            // cells still take a slot in selection, so page 1, position 0 is selection 21 and key
            // "zaltetro_f022".
            if (selection < 9)
                key = "zaltetro_f00" + (selection + 1);
            else if (selection < 99)
                key = "zaltetro_f0" + (selection + 1);
            else
                key = "zaltetro_f" + (selection + 1);

            // faceResIds is indexed by the same running selection, delete slots included, so its
            // order must follow the grid layout.
            resId = emotionMaps.faceResIds[selection];

            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
            ImageSpan span = new ImageSpan(getApplicationContext(), bitmap);
            SpannableString value = new SpannableString(key);
            // The span covers the whole key, so the field shows the image while its text still
            // holds the 13-character key. The send path reads that text back through faceToCN.
            value.setSpan(span, 0, key.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Appending puts the face at the end of the text whatever the cursor position.
            inputEditText.append(value);
        }
    }

    public void onPageScrollStateChanged(int state) {
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Stores the page for onItemClick and highlights one of five indicators; any page number above
     * 4 highlights the first, as page 0 does.
     */
    public void onPageSelected(int position) {
        currentEmotionPage = position;

        switch (position) {
        case 0:
            pageIndicator1.setImageDrawable(getResources().getDrawable(
                    KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_active")));
            pageIndicator2.setImageDrawable(getResources().getDrawable(
                    KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_normal")));
            pageIndicator3.setImageDrawable(getResources().getDrawable(
                    KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_normal")));
            pageIndicator4.setImageDrawable(getResources().getDrawable(
                    KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_normal")));
            pageIndicator5.setImageDrawable(getResources().getDrawable(
                    KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_normal")));
            break;

        case 1:
            pageIndicator1.setImageDrawable(getResources().getDrawable(
                    KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_normal")));
            pageIndicator2.setImageDrawable(getResources().getDrawable(
                    KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_active")));
            pageIndicator3.setImageDrawable(getResources().getDrawable(
                    KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_normal")));
            pageIndicator4.setImageDrawable(getResources().getDrawable(
                    KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_normal")));
            pageIndicator5.setImageDrawable(getResources().getDrawable(
                    KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_normal")));
            break;

        case 2:
            pageIndicator1.setImageDrawable(getResources().getDrawable(
                    KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_normal")));
            pageIndicator2.setImageDrawable(getResources().getDrawable(
                    KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_normal")));
            pageIndicator3.setImageDrawable(getResources().getDrawable(
                    KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_active")));
            pageIndicator4.setImageDrawable(getResources().getDrawable(
                    KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_normal")));
            pageIndicator5.setImageDrawable(getResources().getDrawable(
                    KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_normal")));
            break;

        case 3:
            pageIndicator1.setImageDrawable(getResources().getDrawable(
                    KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_normal")));
            pageIndicator2.setImageDrawable(getResources().getDrawable(
                    KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_normal")));
            pageIndicator3.setImageDrawable(getResources().getDrawable(
                    KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_normal")));
            pageIndicator4.setImageDrawable(getResources().getDrawable(
                    KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_active")));
            pageIndicator5.setImageDrawable(getResources().getDrawable(
                    KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_normal")));
            break;

        case 4:
            pageIndicator1.setImageDrawable(getResources().getDrawable(
                    KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_normal")));
            pageIndicator2.setImageDrawable(getResources().getDrawable(
                    KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_normal")));
            pageIndicator3.setImageDrawable(getResources().getDrawable(
                    KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_normal")));
            pageIndicator4.setImageDrawable(getResources().getDrawable(
                    KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_normal")));
            pageIndicator5.setImageDrawable(getResources().getDrawable(
                    KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_active")));
            break;

        default:
            pageIndicator1.setImageDrawable(getResources().getDrawable(
                    KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_active")));
            pageIndicator2.setImageDrawable(getResources().getDrawable(
                    KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_normal")));
            pageIndicator3.setImageDrawable(getResources().getDrawable(
                    KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_normal")));
            pageIndicator4.setImageDrawable(getResources().getDrawable(
                    KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_normal")));
            pageIndicator5.setImageDrawable(getResources().getDrawable(
                    KFResUtil.getResofR(KFChatActivity.this).getDrawable("zaltetro_page_normal")));
            break;
        }
    }

    /**
     * Any dialog this activity listens to, such as a rating dialog, redraws the list when it
     * closes.
     */
    public void onDismiss(DialogInterface dialog) {
        chatAdapter.notifyDataSetChanged();
    }
    
    /**
     * Maps each chat broadcast to a change on screen. Several branches go through messageReceived,
     * which also updates the stored agent and hides the waiting panel.
     */
    private BroadcastReceiver xmppReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // The no-agent notice goes through messageReceived with the robot name as agent, so
            // agentName becomes the robot name and waitingForAgent turns false.
            if (action.equals("com.zaltetro.lib.action.XMPP.WORKGROUP_NO_AGENT_AVAILABLE")) { // No agent available now, please try again later.
                
                progressBar.setVisibility(View.GONE);
                waitingText.setText(KFResUtil.getResofR(KFChatActivity.this).getString("zaltetro_no_agent_available"));
                messageReceived("", intent.getStringExtra("sessionid"), "", getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_no_agent_available")), KFConstants.ZALTETRO_ROBOT_NAME, "", "");
                
            } else if (action.equals("com.zaltetro.lib.action.XMPP.WORKGROUP_QUEUESTATUS_RECEIVED")) { // Waiting in the queue
            	// A queue status puts the screen back into waiting mode and shows the spinner with
            	// the queue hint.
            	waitingForAgent = true;
            	
                progressBar.setVisibility(View.VISIBLE);
                waitingText.setText(KFResUtil.getResofR(KFChatActivity.this).getString("zaltetro_queue_hint"));

            } else if (action.equals("com.zaltetro.lib.action.XMPP.WORKGROUP_REQUEST_RATE")) { // Rate
                // A server-requested rating uses non-request mode, so after a rating it only shows
                // the toast.
                showRateDialog(intent.getStringExtra("agent"), false);
            } else if (action.equals("com.zaltetro.lib.action.KEFU_JOIN_CHAT_SESSION_RESPONSE")) {
                // Search results 3, 4, 5, 6 and 8 each show their own string resource as a robot
                // message. Any other value, including a missing extra, restarts this screen with
                // CLEAR_TOP and finishes the current one.
                String searchResult = intent.getStringExtra("s_search");
                if ("3".equals(searchResult)) {
                    messageReceived("", "", "", getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_s_search_3")), KFConstants.ZALTETRO_ROBOT_NAME, "", "");
                } else if ("4".equals(searchResult)) {
                    messageReceived("", "", "", getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_s_search_4")), KFConstants.ZALTETRO_ROBOT_NAME, "", "");
                } else if ("5".equals(searchResult)) {
                    messageReceived("", "", "", getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_s_search_5")), KFConstants.ZALTETRO_ROBOT_NAME, "", "");
                } else if ("6".equals(searchResult)) {
                    messageReceived("", "", "", getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_s_search_6")), KFConstants.ZALTETRO_ROBOT_NAME, "", "");
                } else if ("8".equals(searchResult)) {
                    messageReceived("", "", "", getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_s_search_8")), KFConstants.ZALTETRO_ROBOT_NAME, "", "");
                } else {
                    // The restart passes only the workgroup, title and avatar extras, so flags
                    // such as robot, menu and goods fall back to their defaults.
                    context.startActivity(new Intent(KFChatActivity.this, KFChatActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("workgroup", workgroupName)
                    .putExtra("title", title)
                    .putExtra("kefuavatarurl", kefuAvatarUrl)
                    .putExtra("useravatarurl", userAvatarUrl));
                    finishing = true;
                    KFUtils.cancelToast();
                    finish();
                }
                
            } else if (action.equals("com.zaltetro.lib.action.KEFU_ACCEPT_CHAT_SESSION")) {
                // Leaving waiting mode before messageReceived means typed text after this goes
                // straight to the agent.
                waitingForAgent = false;
                
                messageReceived(intent.getStringExtra("messageid"), intent.getStringExtra("sessionid"),
                        intent.getStringExtra("from"), intent.getStringExtra("body"), intent.getStringExtra("agent"), "",
                        intent.getStringExtra("voicelength"));
                
            } else if (action.equals("com.zaltetro.lib.action.MSG_PRE_KNOW")) {
                messageReceived("", intent.getStringExtra("sessionid"), "", getString(KFResUtil
                        .getResofR(getApplicationContext()).getString("zaltetro_msgpreknow")), KFConstants.ZALTETRO_ROBOT_NAME, "", "");
            } else if (action.equals("com.zaltetro.lib.action.WORKGROUP_MESSAGE_ACK")) {
            	// The ack's "timeout" extra, 30 when absent, becomes the delay before the
            	// send-status check for the named message.
            	timerDelayUpdateMsgSendStatus(intent.getIntExtra("timeout", 30), intent.getStringExtra("messageid"));
            } else if (action.equals("com.zaltetro.lib.action.WORKGROUP_CLOSE_SESSION")) {
                // The notice is shown from the robot name, which messageReceived stores as the agent,
                // so the stored name is reset to "visitor" after it.
                messageReceived("", intent.getStringExtra("sessionid"), "", intent.getStringExtra("body"), KFConstants.ZALTETRO_ROBOT_NAME, "", "");
                settingsManager.setAgentname(workgroupName, "visitor");
                
            } else if (action.equals("com.zaltetro.lib.action.WORKGROUP_AGENT_QUIT")) {            	
            	
            	// Agent quit and agent offline both clear the agent, but quit leaves the chat not
            	// waiting, while offline puts it back in waiting mode.
            	waitingForAgent = false;
            	agentName = "visitor";
                settingsManager.setAgentname(workgroupName, "visitor");
                
            } else if (action.equals("com.zaltetro.lib.action.WORKGROUP_AGENT_OFFLINE")) {
                
            	waitingForAgent = true;
            	agentName = "visitor";
                settingsManager.setAgentname(workgroupName, "visitor");
                
            } else if (action.equals("com.zaltetro.lib.action.WORKGROUP_REQUEST_MENU")){ 
            	// The menu reply fills all three title and URL pairs and swaps the input area for
            	// the menu: the text field and both voice buttons are hidden and the show-menu
            	// button appears.
            	menuTitle1 = intent.getStringExtra("menutitle1");
                menuUrl1 = intent.getStringExtra("menuurl1");
                
                menuTitle2 = intent.getStringExtra("menutitle2");
                menuUrl2 = intent.getStringExtra("menuurl2");
                
                menuTitle3 = intent.getStringExtra("menutitle3");
                menuUrl3 = intent.getStringExtra("menuurl3");
                
                showMenu = true;
                
                showMenuButton.setVisibility(View.VISIBLE);
                inputEditText.setVisibility(View.GONE);
                
                voiceButton.setVisibility(View.GONE);
                recordVoiceButton.setVisibility(View.GONE);
                
                menuButton1.setText(menuTitle1);
                menuButton2.setText(menuTitle2);
                menuButton3.setText(menuTitle3);
                
            }
        }
    };

    // SD card state changed broadcast
    private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        // Unmount and eject stop the recorder and clear its notification; the mounted action is in
        // the filter but changes nothing here.
        public void onReceive(Context context, Intent intent) {
            if ((intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED))
                    || (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT))) {
                recorder.stop();
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(62343234);
            }
        }
    };

    /**
     * Request codes: 2 is gallery pick, 1 is camera, 3 is settings, and 4 is leave message. The
     * first two add a picture row and start an upload; 4 adds a robot notice whether or not the
     * result was OK.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	
        // The gallery result first tries the media DATA column for a file path; without one it
        // decodes the image from the content URI and saves a JPEG copy.
        if (requestCode == 2) { // Choose picture
    		
            if (resultCode == RESULT_OK) {
            	
            	// A null intent with RESULT_OK still counts as an error and only shows a toast.
            	if(intent == null){
                	KFLog.d("data == null");
                    KFUtils.showToast("zaltetro_choose_picture_error", this);
            	}else{
            		
                    pictureUri = intent.getData();
                    
                    if (pictureUri != null) {
                        // Only the file path column is asked for; if the query returns rows, the
                        // first row's path is used.
                        String[] proj = { MediaStore.Images.Media.DATA };
                        Cursor cursor = getContentResolver().query(pictureUri, proj, null, null, null);

                        if (cursor != null) {
                        	KFLog.d("cursor != null");
                        	
                            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

                            if ((cursor.getCount() > 0) && (cursor.moveToFirst())) {
                            	 picturePath = cursor.getString(column_index);
                            }else{
                            	KFLog.d("cursor.getCount() == 0");
                            	picturePath = null;
                            }
                            cursor.close();
                        }
                        
                        else{
                        	KFLog.d("cursor == null");
                        	// With no cursor the URI's own path is taken as the file path, as for
                        	// file: URIs.
                        	picturePath = pictureUri.getPath();
                        }
                        
                        // From local path
                        if (picturePath != null) {
                        	KFLog.d("picturePath != null");
                        	
                        	// send image message
                            String nmessageid = sessionID();
                            // Picture rows start with send status 2 and carry the path as content;
                            // the upload task gets the same message id.
                            KFChatEntity newEntity = new KFChatEntity();
                            newEntity.setTimestamp(KFUtils.getDate());
                            newEntity.setIssend(isRobot ? 2 : 1);
                            newEntity.setContent(picturePath);
                            newEntity.setSessionid(nmessageid);
                            newEntity.setSendstatus(2);
                            messages.add(newEntity);
                            chatAdapter.notifyDataSetChanged();
                            messageListView.scrollToBottom();
                            
                            KFNetworkUtils networkUtils = new KFNetworkUtils();
                            networkUtils.new UploadImageTask(workgroupName, agentName, nmessageid, KFChatActivity.this).execute(picturePath);
                        }
                        
                        else { // No local path, decode the picture from the content uri
                        	
                            try {
                                // Reached when no file path was found; the bitmap is loaded
                                // through the content resolver, and both open failures end in the
                                // error toast.
                                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), pictureUri);

                                if (bitmap != null) {
                                	
                                	// The saved copy gets a ".jpg" name built like the voice
                                	// names; if saving returns no path, nothing is sent and only a
                                	// log line is written.
                                	pictureFileName = settingsManager.getUsername() + "_to_" + workgroupName + "_" + KFUtils.getPictureTimestamp() + ".jpg";
                                	
                                	picturePath = KFFileUtils.savePhotoToSDCard(pictureFileName, bitmap);
                                	
                                	if(picturePath != null){
                                		String nmessageid = sessionID();
                                        KFChatEntity newEntity = new KFChatEntity();
                                        newEntity.setTimestamp(KFUtils.getDate());
                                        newEntity.setIssend(isRobot ? 2 : 1);
                                        newEntity.setContent(picturePath);
                                        newEntity.setSessionid(nmessageid);
                                        newEntity.setSendstatus(2);
                                        messages.add(newEntity);
                                        chatAdapter.notifyDataSetChanged();
                                        messageListView.scrollToBottom();
                                        
                                        KFNetworkUtils networkUtils = new KFNetworkUtils();
                                        networkUtils.new UploadImageTask(workgroupName, agentName, nmessageid, KFChatActivity.this).execute(picturePath);
                                	}else{
                                		KFLog.d("picturePath == null, zaltetro_choose_picture_error_4");
                                	}

                                	// The bitmap is released after saving whether or not a path
                                	// came back.
                                	bitmap.recycle();
                                } else {
                                	KFLog.d("picturePath == null, zaltetro_choose_picture_error");
                                	
                                	KFUtils.showToast("zaltetro_choose_picture_error", this);
                                }

                            } catch (FileNotFoundException e) {
                            	KFLog.d(e.toString());
                            	KFUtils.showToast("zaltetro_choose_picture_error", this);
                            } catch (IOException e) {
                            	KFLog.d(e.toString());
                            	KFUtils.showToast("zaltetro_choose_picture_error", this);
                            }
                            
                        }
                    } else {
                        KFLog.d("pictureUri == null");
                        KFUtils.showToast("zaltetro_choose_picture_error", this);
                    }

            	}
            }

        }
        
        else if (requestCode == 1) { // Take photo
            if (resultCode == RESULT_OK) {
            	// picture file path
            	String nmessageid = sessionID();
                KFChatEntity newEntity = new KFChatEntity();
                newEntity.setTimestamp(KFUtils.getDate());
                newEntity.setIssend(isRobot ? 2 : 1);
                // The photo was written to the temp image named by pictureFileName when
                // takePicture ran, so the row and upload both read that same path.
                newEntity.setContent(KFFileUtils.getTempImage(pictureFileName).getPath());
                newEntity.setSessionid(nmessageid);
                newEntity.setSendstatus(2);
                messages.add(newEntity);
                chatAdapter.notifyDataSetChanged();
                messageListView.scrollToBottom();
                
                KFNetworkUtils networkUtils = new KFNetworkUtils();
                networkUtils.new UploadImageTask(workgroupName, agentName, nmessageid, KFChatActivity.this).execute(KFFileUtils.getTempImage(pictureFileName).getPath());

            }
        }

        else if (requestCode == 3) { // Settings
            if (resultCode == RESULT_OK) {
                // The settings screen can ask for the list to be emptied; only the in-memory rows
                // are cleared here.
                Boolean doclear = (Boolean) intent.getBooleanExtra("doclear", false);

                if (doclear) {
                    messages.clear();
                    chatAdapter.notifyDataSetChanged();
                }
            }
        }
        
        else if (requestCode == 4) { // Leave message
	    	// message has been leaved
	        Boolean ismessageleaved = (Boolean) (intent != null && intent.getBooleanExtra("ismessageleaved", false));
	        // A missing result intent counts as not left, so the failure text is shown.
	        String messageTipContent = "";
			if(ismessageleaved){
		    	messageTipContent = getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_leavemsg_success"));
		    }else{
		    	messageTipContent = getString(KFResUtil.getResofR(getApplicationContext()).getString("zaltetro_leavemsg_failed"));
		    }
			
            // The notice is stored under the robot name and shown as an incoming row (issend 0),
            // so it looks like a reply.
            String id = KFMessageHelper.getMessageHelper(KFChatActivity.this)
                    .addMessage(sessionID(), workgroupName, KFConstants.ZALTETRO_ROBOT_NAME, messageTipContent,
                            0, 1, 2, "0");
            
            KFChatEntity newEntity = new KFChatEntity();
            newEntity.setMsgid(id);
            newEntity.setTimestamp(KFUtils.getDate());
            newEntity.setAgentname(KFConstants.ZALTETRO_ROBOT_NAME);
            newEntity.setIssend(0);
            newEntity.setContent(messageTipContent);
            newEntity.setVoicelength("0");
            messages.add(newEntity);
            chatAdapter.notifyDataSetChanged();
            messageListView.scrollToBottom();
            
	    }               
    }
    
    /**
     * Required by KFRecorder.OnStateChangedListener; state changes need no reaction on this
     * screen.
     */
    @Override
    public void onStateChanged(int state) {
    }

    @Override
    public void onError(int error) {
    }
    
    /**
     * Listens for the recorder service's broadcast and mirrors its state or error into the
     * recorder.
     */
    private class RecorderReceiver extends BroadcastReceiver {
        public RecorderReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.android.soundrecorder.broadcast")) {
                String value = intent
                        .getStringExtra(KFRecorderService.RECORDER_SERVICE_BROADCAST_STATE);
                // A service error drops the sample file and length before signalling, so the
                // recorder no longer points at a broken file.
                if (KFRecorderService.RECORDER_SERVICE_BROADCAST_ERROR.equals(value)) {
                    int error = intent.getIntExtra(KFRecorderService.RECORDER_SERVICE_BROADCAST_ERROR,
                            KFRecorder.NO_ERROR);
                    recorder.mSampleFile = null;
                    recorder.mSampleLength = 0;
                    recorder.signalError(error);
                }
            }
            // Either extra is checked on any received intent: "is_recording" sets the recorder
            // state, and otherwise "error_code" sets its error.
            if (intent.hasExtra("is_recording")) {
                boolean isRecording = intent.getBooleanExtra("is_recording", false);
                recorder.setState(isRecording ? KFRecorder.RECORDING_STATE : KFRecorder.IDLE_STATE);
            } else if (intent.hasExtra("error_code")) {
                int errorCode = intent.getIntExtra("error_code", KFRecorder.NO_ERROR);
                recorder.setError(errorCode);
            }
        }


    }
    
    /* 从系统相册选取图片 */
    private void pickPicture() {
    	
    	// Connection is checked before the robot rule, so offline taps start a login and do not
    	// show the robot message.
    	if(!KFAPIs.isConnected()){
            KFUtils.showToast("zaltetro_offline_send_again_later", this);
			KFAPIs.visitorLogin(KFChatActivity.this);
			return;
		}
    	
        if(isRobot){
            KFUtils.showToast("zaltetro_robot_cannot_send_picture", this);
            return;
        }
        
    	Intent intent;
        // Before KitKat any image content picker is used; from KitKat the media picker over
        // external images is used. Both return to request code 2.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        } else {
            intent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI );
        }
        startActivityForResult(intent, 2);
    }
    
    /* 拍照,获取图像 */
    private void takePicture() {
    	
    	// Same order of checks as pickPicture: offline first, then robot mode.
    	if(!KFAPIs.isConnected()){
            KFUtils.showToast("zaltetro_offline_send_again_later", this);
			KFAPIs.visitorLogin(KFChatActivity.this);
			return;
		}
    	
        if(isRobot){
            KFUtils.showToast("zaltetro_robot_cannot_send_picture", this);
            return;
        }
    	
    	// Without external storage there is nowhere to put the temp image, so the camera is not
    	// opened.
    	if(KFFileUtils.isSDCardExist()){
        	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        	// The name is stored in the field so onActivityResult can find the same temp image.
        	pictureFileName = settingsManager.getUsername() + "_to_" + workgroupName + "_" + KFUtils.getPictureTimestamp();
        	pictureUri = Uri.fromFile(KFFileUtils.getTempImage(pictureFileName));
            // "output" is the extra the capture intent reads for the full-size file location.
            intent.putExtra("output", pictureUri);
            intent.putExtra("output", pictureUri);
            startActivityForResult(intent, 1);   		
    	}else{
            KFUtils.showToast("zaltetro_record_voice_no_sdcard_exist", this);
    	}

    }

    /**
     * Request code 4 routes the result to the branch that posts the success or failure notice.
     */
    public void goLeaveMessage() {
        Intent intent = new Intent(KFChatActivity.this, KFLeaveMessageActivity.class);
        intent.putExtra("workgroupname", workgroupName);
        startActivityForResult(intent, 4);
    }
    
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 5 and 6 match the requests made by the microphone and camera dialogs; other codes
        // go to the default handler.
        switch (requestCode) {
            case 5:
                // Any first result but a grant shows the tip again. On a grant nothing is retried.
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED){
                	KFUtils.showToast("zaltetro_record_permission_tip", this);
                }
                break;

            case 6:
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED){
                	KFUtils.showToast("zaltetro_camera_permission_tip", this);
                }
                break;
                
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /** Show rate dialog. */
    final void showRateDialog(String agentname, Boolean isRequestRate){
        // After a rating, request mode closes the session directly and plain mode only shows a
        // toast. Without a rating, the dialog is shown in the given mode.
        if(isRated){ // Have rated
        	if(isRequestRate){
        		rateDialogCallback();
        	}else{
        		KFUtils.showToast("zaltetro_already_rated", this);
        	}
        }else{ // Not rated yet
            KFRateDialog rateDialog = new KFRateDialog(workgroupName, agentname, isRequestRate, KFChatActivity.this);
            rateDialog.show();
        }
    }
    
    /**
     * Ends the chat the way the current mode needs: a queued chat just finishes, a robot chat
     * clears the stored agent first, and a human chat goes through closeChatSession, which may ask
     * for a rating.
     */
    private void exitChatSession(){
    	
        if(waitingForAgent){ // exit chat with queue
        	finishing = true;
    		sessionEstablished = true;
    		
            KFUtils.cancelToast();
            finish();
    		
        }else{ // exit chat with agent
            
        	// The robot branch writes "visitor" to settings but leaves the agentName field alone,
        	// so the check below still sees the agent that was active.
        	if(isRobot){ // chat with robot,press back key, stop robot service
            	settingsManager.setAgentname(workgroupName, "visitor");
            	
            	finishing = true;
        		sessionEstablished = true;
        		
                KFUtils.cancelToast();
                finish();
        		
        		if(!agentName.equals("visitor") && mustRate){ // Has agent now, need rate and leave chat session
        			closeChatSession();
        		}

            }else{
            	closeChatSession();
            }
	        
    	}
    }
    
    /** Closes the chat session, rating first if required. **/
    public void closeChatSession(){
    	// With rating required, the dialog opens in request mode; otherwise the session closes at
    	// once.
    	if(mustRate){
    		showRateDialog(agentName, true);
    	}else{
    		rateDialogCallback();
    	}
    }
    
    /**
     * Closes the session on the server under the XMPP nickname, resets the stored agent to
     * "visitor" and finishes the screen. showRateDialog also calls this when a rated chat is
     * closed.
     */
    public void rateDialogCallback(){
    	
    	finishing = true;
		sessionEstablished = true;
		
		// The flags are set before the server call, so the countdown runnable stops rescheduling
		// once this starts.
		KFAPIs.closeChatSession(workgroupName, XmppTag.getInstance(getApplicationContext()).getNickname(), agentName, KFChatActivity.this);
    	
    	settingsManager.setAgentname(workgroupName, "visitor");
    	
        KFUtils.cancelToast();
        finish();
        
    }
    
    /**
     * Leaves the session without closing it and without touching the stored agent name; the
     * countdown calls this when it runs out.
     */
    public void leaveChatSession(){
    	
    	finishing = true;
		sessionEstablished = true;
		
		KFAPIs.leaveChatSession(workgroupName, XmppTag.getInstance(getApplicationContext()).getNickname(), agentName, KFChatActivity.this);
    	
        KFUtils.cancelToast();
        finish();
        
    }

    /**
     * Deletes every stored message of the workgroup as well as the rows on screen.
     */
    public void clearMsgRecords() {
        KFMessageHelper.getMessageHelper(KFChatActivity.this)
                .clearAllMessagesWithWorkgroup(workgroupName);
        messages.clear();
        chatAdapter.notifyDataSetChanged();
    }

    /**
     * The position must already exclude header rows; the long-click handler subtracts them before
     * calling this.
     */
    public void copyMsgRecord(int position) {
        KFChatEntity entity = (KFChatEntity) messages.get(position);

        ClipboardManager cmb = (ClipboardManager) KFChatActivity.this
                .getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(entity.getContent());
    }

    /**
     * Deletes both by local row id and by message id, then removes the row at that position.
     */
    public void deleteMsgRecord(int position) {
        KFChatEntity entity = (KFChatEntity) messages.get(position);

        KFMessageHelper.deleteMessageById(entity.getId());
        KFMessageHelper.deleteMessageByMsgId(entity.getMsgid());
        messages.remove(position);
        chatAdapter.notifyDataSetChanged();
    }
    
    /**
     * Unlike deleteMsgRecord, only the local row id is used. A voice clip's file (.amr or .wav) is
     * also removed from disk.
     */
    public void deleteImageAmrMsgRecord(int position) {
        KFChatEntity entity = (KFChatEntity) messages.get(position);
        
        KFMessageHelper.deleteMessageById(entity.getId());
        
        messages.remove(position);
        chatAdapter.notifyDataSetChanged();
        
        // Delete voice file
        if(entity.getContent().endsWith(".amr") || entity.getContent().endsWith(".wav")){
            
            File file = new File(entity.getContent());
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Restarts the 30-second window one second later, from the same state the first run of
     * onCreate set up.
     */
    public void requestAgain() {
    	requestCountdown = 30;
    	requestHandler.postDelayed(requestChecker, 1000);
    }

    /**
     * Leaves the queued session and closes the screen; the countdown flags are left as they are.
     */
    public void cancelRequest() {
        KFAPIs.leaveChatSession(workgroupName, XmppTag.getInstance(getApplicationContext()).getNickname(), agentName, KFChatActivity.this);

        KFUtils.cancelToast();
        finish();
    }
    
    // Shows the time-out dialog (request again / cancel) when the countdown ends without a session
    Runnable delayedTask = new TimeOutDialogRunnable(this);
    
    /**
     * Ticks once per second while the activity is not finishing. It stops silently once
     * waitingForAgent turns false or a session is established; at 0 it leaves the session.
     */
    Runnable requestChecker = new Runnable() {
        public void run() {
            if ((requestCountdown > 0) && (!KFChatActivity.this.isFinishing())) {
            	
                if (waitingForAgent && !sessionEstablished) {
                	
                    progressBar.setVisibility(View.VISIBLE);
                    // The text embeds the remaining seconds, so the user sees it count down.
                    waitingText
                            .setText((CharSequence) ("对不起，当前繁忙中（" + requestCountdown + "）"));
                    
                    // Agent requests go out only on the last four ticks, when the countdown is 4,
                    // 3, 2 or 1.
                    if (requestCountdown < 5){
                    	KFAPIs.requestAgent(KFChatActivity.this, workgroupName, productName, isRobot, "");
                    }

                    requestCountdown -= 1;
                    requestHandler.postDelayed(requestChecker, 1000L);
                }
            } else if ((requestCountdown <= 0) && (!KFChatActivity.this.isFinishing())){
                leaveChatSession();
            }
        }
    };
    
    //-----Messages post sending status update task and request menu task----start
    public void timerDelayUpdateMsgSendStatus(long time, final String msgId) {

        // The Handler is bound to the calling thread's looper, so callers must run on a looper
        // thread such as the main thread. The delay is in milliseconds; the send paths pass 30000.
        // 定期检查发送状态，只有正在发送状态才需要改变，如果发送失败或者已经收到，不可能是正在发送状态;
        // msgId is the DB msgid that the server's ack names.
        new Handler().postDelayed(new SendTimeoutRunnable(this, msgId), time);
    }
    
    /**
     * Posted from onCreate when the "menu" extra is set; the reply fills the menu fields through
     * the menu broadcast.
     */
    Runnable menuRequestTask = new Runnable() {
        public void run() {
            KFAPIs.requestMenu(workgroupName, KFChatActivity.this);
        }
    };

    /**
     * Posted from onCreate in robot mode, whether or not an agent is already stored.
     */
    Runnable robotJoinTask = new Runnable() {
        public void run() {
            KFAPIs.robotJoinChat(workgroupName, KFChatActivity.this);
        }
    };
    
    /**
     * Stores the content under the robot name as an outgoing row with status 2 and shows it at the
     * bottom; the Boolean parameter is not read in the body.
     */
    public void appendMessage(String content, Boolean isRobot){

        String robotName = KFConstants.ZALTETRO_ROBOT_NAME;
        String sessionId = sessionID();

        String message_id = KFMessageHelper.getMessageHelper(KFChatActivity.this)
                .addMessage(sessionId, workgroupName, robotName, content, 1, 1, 2, "0");
        KFChatEntity entity = new KFChatEntity();
        entity.setMsgid(message_id);
        entity.setTimestamp(KFUtils.getDate());
        entity.setAgentname(robotName);
        entity.setIssend(1);
        entity.setContent(content);
        entity.setVoicelength("0");
        entity.setSessionid(sessionId);
        entity.setSendstatus(2);
        messages.add(entity);
        chatAdapter.notifyDataSetChanged();
        messageListView.scrollToBottom();
    	
    }
    
    /**
     * Three outcomes. Non-blank content updates the agent and session and adds an incoming row
     * with a vibration. Blank content of type "system" only updates agent and session. Anything
     * else just vibrates.
     */
    public void messageReceived(String messageid, String sessionId, String from, String content, String agent, String type, String voicelength) {
        if ((content != null) && (content.trim().length() > 0)) {
            // A non-blank agent replaces agentName, is saved for the workgroup and ends waiting
            // mode, so later typed text goes to that agent.
            if ((agent != null) && (agent.trim().length() > 0)) {
            	agentName = agent;
                settingsManager.setAgentname(workgroupName, agent);
                progressLayout.setVisibility(View.GONE);
                waitingForAgent = false;
            }

            // A new session id is saved to settings but not to chatSessionId, so sessionID keeps
            // returning the value read in onCreate.
            if ((sessionId != null) && (sessionId.trim().length() > 0)) {
                settingsManager.setChatSessionId(workgroupName, sessionId);
            }

            // The first message of any kind ends the waiting state on screen.
            if (!sessionEstablished) {
                sessionEstablished = true;
                progressLayout.setVisibility(View.GONE);
            }

            KFChatEntity entity = new KFChatEntity();
            entity.setMsgid(messageid);
            entity.setTimestamp(KFUtils.getDate());
            entity.setAgentname(agent);
            // Incoming rows use issend 0, the same value the leave-message notice uses.
            entity.setIssend(0);
            entity.setContent(content);
            entity.setVoicelength(voicelength);
            messages.add(entity);
            chatAdapter.notifyDataSetChanged();
            messageListView.scrollToBottom();
            KFUtils.doVibrate(getApplicationContext());
            
        }else if((type != null) && type.equals("system") && content.trim().length() == 0) { 
            // A system notice with blank content names the agent without adding a row, and unlike
            // the content branch it does not change waitingForAgent.
            if ((agent != null) && (agent.trim().length() > 0)) {
            	agentName = agent;
                settingsManager.setAgentname(workgroupName, agent);
                progressLayout.setVisibility(View.GONE);
            }

            if (!sessionEstablished) {
                sessionEstablished = true;
                progressLayout.setVisibility(View.GONE);
            }
        }else{
        	// Blank content that is not a system notice adds nothing and only vibrates.
        	KFUtils.doVibrate(getApplicationContext());
        }
    }
    
    public String sessionID() {
        String msgID;

        // The stored chat session id wins when it is non-blank, so every message in that session
        // shares it; otherwise KFUtils makes a new id each call.
        if ((null != chatSessionId) && (chatSessionId.trim().length() > 0)) {
            msgID = chatSessionId;
        } else {
            msgID = KFUtils.getMessageId();
        }

        return msgID;
    }
    
    /**
     * Empties only the in-memory list; stored messages remain and can come back through history
     * loading.
     */
    public void refresh() {
    	messages.clear();
    	chatAdapter.notifyDataSetChanged();
    }
    //-----Messages post sending status update task and request menu task----end
    
    
    public void sendMessage(String messageBody, String msgId, String sessionId, String contentType){
    	// Public send path for callers outside this class; like the typed-text path, it starts a
    	// 30-second send-status check for the same id.
    	KFTools.sendMessage(workgroupName, messageBody, agentName, msgId, sessionId, contentType, KFChatActivity.this);
    	timerDelayUpdateMsgSendStatus(1000 * 30, msgId);
    }
    
    /**
     * Returns null before onCreate and after onDestroy, so callers must check for null.
     */
    public static KFChatActivity getInstance() {
        return activeInstance;
    }
    
    @Override
    public void startActivity(Intent intent) {

        // Any intent whose text form mentions mailto is checked for a handler first; with none, a
        // toast is shown and nothing starts. This guards every startActivity call made from this
        // activity.
        if (intent.toString().indexOf("mailto") != -1) {
            PackageManager pm = getPackageManager();
            List<ResolveInfo> acts = pm.queryIntentActivities(intent, 0);

            if ((acts == null) || (acts.size() == 0)) {
                KFUtils.showToast("zaltetro_no_email_client_found", this);
                return;
            }
        }

        super.startActivity(intent);
    }
    
}
