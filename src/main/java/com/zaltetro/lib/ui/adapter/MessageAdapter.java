/*
 * Binds a list of chat message entities to ListView rows. Each row gets a sent or received layout,
 * then a display mode chosen from the content string: image tag, local picture path, voice file,
 * robot_message menu, or plain text with emoticons and links. Every bind resets the recycled row's
 * views and attaches fresh listeners bound to that row's entity. The adapter also owns one
 * MediaPlayer and the current VoiceAnimator, which the voice listener classes read and replace
 * through package-level fields, so only one clip plays and animates at a time. The context must be
 * a KFChatActivity because those listeners cast it.
 */
package com.zaltetro.lib.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaltetro.imageloader.ImageLoader;
import com.zaltetro.lib.ui.entity.KFChatEntity;
import com.zaltetro.lib.utils.KFConstants;
import com.zaltetro.lib.utils.KFExpressionUtil;
import com.zaltetro.lib.utils.KFImageUtils;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.utils.KFResUtil;
import com.zaltetro.lib.utils.KFSettingsManager;
import com.zaltetro.lib.utils.KFUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageAdapter extends BaseAdapter implements OnErrorListener {
	/**
	 * Raw list of KFChatEntity; every read casts its elements, so any other element type throws
	 * ClassCastException. The caller's list is stored as given, so changes to it need
	 * notifyDataSetChanged.
	 */
	private List entities;
	private LayoutInflater inflater;
	private String fromAvatar;//头像图片
	/**
	 * Avatar for sent rows; fromAvatar serves received rows, and a null fromAvatar switches to
	 * per-agent or built-in icons.
	 */
	private String toAvatar;
	
	private KFSettingsManager settingsManager;
	
	/**
	 * Package-visible so the listener classes can reach it; they cast it to KFChatActivity.
	 */
	Context context;
	/**
	 * The one bubble animation currently running, or null; VoiceClickListener sets it, and both
	 * VoiceClickListener and VoiceCompletionListener clear it.
	 */
	VoiceAnimator voiceAnimator;
	/**
	 * Single player shared by all rows; playVoice resets and reuses it for each clip.
	 */
	MediaPlayer mediaPlayer;
	String sessionName; //会话名称
	
	
	/**
	 * The MediaPlayer is created up front with this adapter as its error listener, so onError can
	 * reset it after a failed clip.
	 */
	public MessageAdapter(Context context, String sessionName, ArrayList entities, String fromAvatar, String toAvatar) {
		this.context = context;
		this.sessionName = sessionName;
		this.entities = entities; 
		this.fromAvatar = fromAvatar;
		this.toAvatar = toAvatar;
		this.inflater = LayoutInflater.from(context);
		
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnErrorListener(this);
		
		
		settingsManager = KFSettingsManager.getSettingsManager(context);
	}

	public int getCount() {
		return entities.size();
	}

	public Object getItem(int position) {
		return entities.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * 发送的消息为类型1，接收的消息为类型0
	 */
	@Override
	public int getItemViewType(int position) {
		// Sent messages (issend 1) are type 1 and every other value is type 0, keeping types
		// within 0 to getViewTypeCount() - 1.
		KFChatEntity entity = (KFChatEntity) entities.get(position);
		return entity.getIssend() == 1 ?1:0;
	}
	
	@Override
	public int getViewTypeCount() {
		// Two view types make ListView pass getView only a convertView inflated for the same
		// direction. That is why the recycled-holder branch can use sendProgress or agentNickname
		// without re-checking the layout.
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		KFChatEntity entity = (KFChatEntity) entities.get(position);
		KFChatEntity previousEntity = null;
		
		if(position > 0)
			previousEntity = (KFChatEntity)entities.get(position-1);
		
		boolean isSend = entity.getIssend() == 1;
		
		final ViewHolder viewHolder;

		// A null convertView means nothing can be recycled: inflate the direction's layout and
		// cache its child views in a ViewHolder.
		if (convertView == null) {
			if(isSend)
				convertView = inflater.inflate(KFResUtil.getResofR(context).getLayout("zaltetro_message_toitem"), null);  
			else
				convertView = inflater.inflate(KFResUtil.getResofR(context).getLayout("zaltetro_message_fromitem"), null);
			
			viewHolder = new ViewHolder();
			
			viewHolder.header = (ImageView) convertView.findViewById(KFResUtil.getResofR(context).getId("zaltetro_message_item_header"));
			viewHolder.timestamp = (TextView) convertView.findViewById(KFResUtil.getResofR(context).getId("zaltetro_message_item_timestamp_textview"));
			
			viewHolder.content = (TextView) convertView.findViewById(KFResUtil.getResofR(context).getId("zaltetro_message_item_content"));
			// Caps the text bubble at the screen width minus 150 pixels; a 1080-pixel screen gives
			// 930.
			viewHolder.content.setMaxWidth(KFUtils.getScreenWidth(context) - 150);

			viewHolder.contentImage = (ImageView) convertView.findViewById(KFResUtil.getResofR(context).getId("zaltetro_message_item_content_image"));
			viewHolder.voiceContent = (TextView) convertView.findViewById(KFResUtil.getResofR(context).getId("zaltetro_message_item_content_voice"));
			viewHolder.voiceLength = (TextView) convertView.findViewById(KFResUtil.getResofR(context).getId("zaltetro_message_item_voice_length"));
			viewHolder.isSend = isSend;
			
			// Only the sent layout's progress and error views are looked up, and only the received
			// layout's nickname, so each later use of them is guarded by isSend.
			if(isSend)
			{
				viewHolder.sendProgress = (ProgressBar)convertView.findViewById(KFResUtil.getResofR(context).getId("zaltetro_message_item_send_progress"));
				viewHolder.sendError = (ImageView)convertView.findViewById(KFResUtil.getResofR(context).getId("zaltetro_message_item_send_error"));
			}
			else
			{
				viewHolder.agentNickname = (TextView) convertView.findViewById(KFResUtil.getResofR(context).getId("zaltetro_message_item_agentnickname"));
			}

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// show time
		if(previousEntity != null)
		{
			// Rows after the first show a time only when KFUtils.showTime accepts this and the
			// previous message's timestamps. Both branches set visibility because a recycled view
			// may carry either state.
			if(KFUtils.showTime(entity.getTimestamp(), previousEntity.getTimestamp()))
			{
				viewHolder.timestamp.setVisibility(View.VISIBLE);
				viewHolder.timestamp.setText(KFUtils.friendlyTime(entity.getTimestamp(), context));
			}
			else
			{
				viewHolder.timestamp.setVisibility(View.GONE);
			}
		}
		else
		{
			// The first row always shows its time.
			viewHolder.timestamp.setVisibility(View.VISIBLE);
			viewHolder.timestamp.setText(KFUtils.friendlyTime(entity.getTimestamp(), context));
		}
		
		// content
		viewHolder.content.setOnClickListener(new ImageClickListener(this, entity));
		
		// imageFile
		viewHolder.contentImage.setOnClickListener(new ImageFileClickListener(this, entity));
		
		// Listeners are rebuilt on every bind so a recycled row's taps act on the entity now
		// shown, not the one the view was created for.
		viewHolder.voiceContent.setOnClickListener(new VoiceClickListener(this, entity, isSend));
		
		// Both long-click listeners return false, so long presses are not consumed.
		viewHolder.content.setOnLongClickListener(new ItemLongClickListener(this));
		
		viewHolder.voiceContent.setOnLongClickListener(new VoiceLongClickListener(this));

		// listener
		viewHolder.header.setOnClickListener(new EmptyClickListener(this));

		// header
		if (!isSend && fromAvatar != null && fromAvatar.trim().length() > 0) {
			
			// Received rows with a non-blank fromAvatar load it, and sent rows load a non-blank
			// toAvatar the same way.
			ImageLoader.getInstance(context).displayImage(fromAvatar, viewHolder.header, false);

		} else if (isSend && toAvatar != null && toAvatar.trim().length() > 0) {
			ImageLoader.getInstance(context).displayImage(toAvatar, viewHolder.header, false);
		}
	    // With a null fromAvatar, a received row from a human agent loads that agent's avatar from
	    // the settings. A row whose agent name equals the robot constant gets the built-in female
	    // icon instead.
	    if(!isSend && !entity.getAgentname().equals(KFConstants.ZALTETRO_ROBOT_NAME) && fromAvatar == null)
	    {
	    	ImageLoader.getInstance(context).displayImage(settingsManager.getAgentavatar(entity.getAgentname()), viewHolder.header, false);
	    }
	    else if(!isSend && fromAvatar == null)
	    {
	    	
			viewHolder.header.setImageResource(KFResUtil.getResofR(context).getDrawable("zaltetro_ic_sex_female"));
	    	
	    }
		
		// Reset before filling: the robot branch appends to this text and the other branches set
		// only the views they use. Without this a recycled row would keep the previous message's
		// text, drawables, picture or voice length.
		viewHolder.content.setText("");
		viewHolder.content.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		// Placeholder shown until ImageLoader fills the picture for an img tag.
		viewHolder.contentImage.setImageResource(KFResUtil.getResofR(context).getDrawable("zaltetro_favoritespic_pic"));
		viewHolder.voiceLength.setText("");
		
		if(!isSend)
		{
			viewHolder.agentNickname.setText("");
			viewHolder.agentNickname.setText(settingsManager.getAgentnickname(entity.getAgentname()));
		}

		// 初始化位置
		viewHolder.content.setVisibility(View.VISIBLE);
	
		// Send status 1 shows the progress bar, 2 hides both indicators, and 3 shows the error
		// icon that opens the resend dialog. Other values leave the indicators as the recycled row
		// had them.
		if(isSend)
		{
			// A recycled row must resend its own message
			viewHolder.sendError.setOnClickListener(new RobotRouteDialogListener(this, entity));
			// 初始化进度条、发送错误提示
			if(entity.getSendstatus() == 1)
			{
				viewHolder.sendProgress.setVisibility(View.VISIBLE);
				viewHolder.sendError.setVisibility(View.GONE);
			}
			else if(entity.getSendstatus() == 2)
			{
				viewHolder.sendProgress.setVisibility(View.GONE);
				viewHolder.sendError.setVisibility(View.GONE);
			}
			else if(entity.getSendstatus() == 3)
			{
				viewHolder.sendProgress.setVisibility(View.GONE);
				viewHolder.sendError.setVisibility(View.VISIBLE);
			}
		}
		

		// Image and voice views start hidden, and each branch below reveals only what it needs.
		viewHolder.contentImage.setVisibility(View.GONE);
		viewHolder.voiceContent.setVisibility(View.GONE);
		viewHolder.voiceLength.setVisibility(View.GONE);
		
		
		if(entity.getContent().startsWith("<img"))
		{
			viewHolder.content.setVisibility(View.GONE);
			
			viewHolder.contentImage.setVisibility(View.VISIBLE);
			
			// Drops the first 10 and last 2 characters of the tag and trims spaces, leaving the
			// image source for ImageLoader; content shorter than 12 characters makes substring
			// throw.
			String src = entity.getContent().substring(10, entity.getContent().length()-2);
			
			src = src.trim();
			
			ImageLoader.getInstance(context).displayImage(src, viewHolder.contentImage, false);
		}
		else
		if(entity.getContent().endsWith(".jpg") || entity.getContent().endsWith(".jpeg") || entity.getContent().endsWith(".png") || entity.getContent().endsWith(".bmp") || entity.getContent().endsWith(".gif"))
		{
			// A local picture path is drawn as a thumbnail ImageSpan inside the text bubble;
			// tapping it reaches ImageClickListener, which opens the full file.
			Bitmap smallBitmap = KFImageUtils.loadImgThumbnail(entity.getContent(), context); 
            ImageSpan imageSpan = new ImageSpan(context, smallBitmap);
            SpannableString spannableString = new SpannableString(" ");
            // The span covers the single space, from index 0 to 1, so the thumbnail is the
            // bubble's only content.
            spannableString.setSpan(imageSpan, spannableString.length() - 1 , spannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE); 
			viewHolder.content.setText(spannableString);
			viewHolder.content.setMovementMethod(LinkMovementMethod.getInstance());
		}
		else if (entity.getContent().endsWith(".amr") || entity.getContent().endsWith(".wav")) //语音文件
		{
			// For voice the text view is hidden and a sent row's progress bar is hidden whatever
			// its send status.
			viewHolder.content.setVisibility(View.GONE);
			
			if(isSend)
			{
				viewHolder.sendProgress.setVisibility(View.GONE);
			}
			
			viewHolder.voiceContent.setVisibility(View.VISIBLE);
			viewHolder.voiceLength.setVisibility(View.VISIBLE);
			
			if(!isSend)
			{
				// Received bubbles put the speaker icon on the left and sent ones on the right,
				// matching the frames VoiceAnimator draws.
				viewHolder.voiceContent.setCompoundDrawablesWithIntrinsicBounds(KFResUtil.getResofR(context).getDrawable("zaltetro_chatfrom_voice_playing"), 0, 0, 0);
				
				if(entity.getVoicelength() != null)
	    		{
					// voicelength must be whole seconds as a decimal string, or parseInt throws.
					// Width is 40 pixels per second capped at 300: 5 s gives 200, and 8 s gives
					// 320, capped to 300. The sent branch below uses the same rule.
					int seconds = Integer.parseInt(entity.getVoicelength());
					
					int width = 40 * seconds;
					
					if(width > 300)
					{
						width = 300;
					}
					
					viewHolder.voiceContent.setWidth(width);
					
					// Shows the seconds with a double quote as the unit, for example 5".
					viewHolder.voiceLength.setText(entity.getVoicelength()+"\"");
	    		}
				
			}
			else
			{
				viewHolder.voiceContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, KFResUtil.getResofR(context).getDrawable("zaltetro_chatto_voice_playing"), 0);
				
				if(entity.getVoicelength() != null)
	    		{
					int seconds = Integer.parseInt(entity.getVoicelength());
					
					int width = 40 * seconds;
					
					if(width > 300)
					{
						width = 300;
					}
					
					viewHolder.voiceContent.setWidth(width);
					
					viewHolder.voiceLength.setText(entity.getVoicelength()+"\"");
	    		}
			}
			
		}
		else if(entity.getContent().startsWith("robot_message:")) //机器人消息
		{
			// Skips the 14-character robot_message: prefix.
			String robotMessage = entity.getContent().substring(14);
			
		    // A link is one or more digits, a colon, then a run of letters, digits, CJK
		    // characters, spaces and the listed punctuation. Because spaces and colons belong to
		    // that run, a match continues until a character outside the set, such as a newline.
		    final String regex = "[0-9]+:[0-9A-Za-z:/[-]_#[?][(),\"\"][“”（），、。？][ ][=][.][&][\\u4e00-\\u9fa5]]*";
		    Pattern pattern = Pattern.compile(regex);
		    Matcher matcher = pattern.matcher(robotMessage);
		    Boolean result = false;
		    int lastEnd = 0;
		    while (matcher.find()) 
		    {
		        result = true;
		        // Text before each match is appended as plain text, which relies on the content
		        // having been cleared at the start of the bind.
		        viewHolder.content.append(robotMessage.substring(lastEnd, matcher.start()));
		        String value = robotMessage.substring(matcher.start(), matcher.end());
		        // Type is the digits before the first colon and text is everything after it; in
		        // "Pick 01:Default answer", "Pick " stays plain, the type is 01, and "Default
		        // answer" becomes the clickable span.
		        String type = value.split(":")[0];
		        String text = value.substring(type.length()+1);
		        RobotLinkSpan clickableSpan = new RobotLinkSpan(this, type, text);
		        SpannableString spannableString = new SpannableString(text);
		        spannableString.setSpan(clickableSpan, 0, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		        viewHolder.content.append(spannableString);

		        lastEnd = matcher.end();
		    }
	        if (!result) 
	        {
	        	viewHolder.content.setText(robotMessage);
	        }
		    
		    // LinkMovementMethod is what routes taps on the text to the ClickableSpan and
		    // ImageSpan content.
		    viewHolder.content.setMovementMethod(LinkMovementMethod.getInstance());
			
		}
		else{
			 String content = entity.getContent();  
        	 String faceExpression="";//静态界面显示的表情  
        	 faceExpression=KFExpressionUtil.CNtoFace(context, content);  
    		 String match="zaltetro_f0[0-9]{2}|zaltetro_f10[0-5]";//匹配zaltetro_f000到zaltetro_f099，或zaltetro_f100到zaltetro_f105
             
    		 try {
				 // If building the emoticon spans throws, the trace is printed and the bubble
				 // keeps the empty text set earlier.
				 SpannableString spannableString=KFExpressionUtil.getExpressionString(context, faceExpression,match);
				 viewHolder.content.setText(spannableString);  
			 } catch (Exception e) {
				 e.printStackTrace();
			 }
			 viewHolder.content.setAutoLinkMask(0);
			 
			 Pattern pattern = Pattern.compile("(http|https)://[0-9A-Za-z:/[-]_#[?][=][.][&]]*");  
	         // Linkify puts this prefix in front of any match that does not already start with it,
	         // so a tapped URL opens through the app's own scheme with zaltetro_uid.
	         String uriPrefix = String.format("%s/?%s=", KFUtils.getUrlScheme(context), "zaltetro_uid");
	         Linkify.addLinks(viewHolder.content, pattern, uriPrefix, null, new UrlTransformFilter(this));
	         // An auto-link mask applies on later setText calls, not to the text already set, so
	         // email and phone links appear on text this view receives afterwards.
	         viewHolder.content.setAutoLinkMask(Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
		}
		
		//点击消息空白处时隐藏键盘和面板
		convertView.setOnClickListener(new HideKeyboardClickListener(this));

		return convertView;
	}
	
	/**
	 * Plays a file path through the shared player: it stops any clip still playing, resets to idle
	 * so setDataSource is allowed, then prepares asynchronously. VoicePreparedListener starts
	 * playback once preparation finishes. Any exception, such as an unreadable path, is printed
	 * and swallowed.
	 */
	final void playVoice(String voicePath)
	{
		try {
			
			// Recreates the player only if it is null, attaching this adapter as error listener as
			// the constructor does.
			if(mediaPlayer == null)
			{
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setOnErrorListener(this);
			}
			else if(mediaPlayer.isPlaying())
			{
				mediaPlayer.stop();
			}
			mediaPlayer.reset();
			mediaPlayer.setDataSource(voicePath);
			mediaPlayer.setOnPreparedListener(new VoicePreparedListener(this));
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Logs and resets the player. Returning false tells MediaPlayer the error was not handled, so
	 * it then calls the completion listener if one is set, which stops and clears the voice
	 * animation.
	 */
	public boolean onError(MediaPlayer mediaplayer, int what, int extra){
		KFLog.d("mediaplayer error what:" +what +" extra:" + extra);
		
		mediaPlayer.reset();
		
		return false;
	}	
}
