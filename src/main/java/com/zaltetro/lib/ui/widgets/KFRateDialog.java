/*
 * Shows a five-star rating dialog for the current chat agent and sends the chosen score and an
 * optional comment through KFAPIs.rateAgent5. The constructor stores the workgroup, agent and
 * callback flag. onCreate sends every star and action button to onClick, which passes star taps to
 * setRating plus a label update, and action taps to submitRating or dismissal. ratingValue is the
 * state shared between the star handlers and submitRating. The Context is cast to KFChatActivity
 * on the submit and skip paths, so it must be that activity.
 */
package com.zaltetro.lib.ui.widgets;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.utils.KFResUtil;
import com.zaltetro.lib.utils.KFSettingsManager;

public class KFRateDialog extends KFBaseDialog implements OnClickListener{
	private Context context;
	private Button starButton1, starButton2, starButton3, starButton4, starButton5;
	private TextView ratingLabel;
	private EditText commentEdit;
	/**
	 * Score sent by submitRating and written only through setRating; it is 0 after construction
	 * and 5 once onCreate has run.
	 */
	private int ratingValue;
	
	private String workgroupName;
	private String agentName;
	/**
	 * Boxed flag read with if(callbackEnabled); unboxing a null value there throws
	 * NullPointerException, so callers must pass true or false.
	 */
	private Boolean callbackEnabled;
	/**
	 * Supplies the nickname and the chat session id when the rating is sent, not when the dialog
	 * is built.
	 */
	private KFSettingsManager settingsManager;

	public KFRateDialog(String workgroupName, String agentName, Boolean callbackEnabled,
			Context context) {
		
		// The layout is resolved by name through KFResUtil, so every id looked up in onCreate must
		// exist in it, or findViewById returns null and the following setOnClickListener call
		// throws.
		super(context, KFResUtil.getResofR(context).getLayout("zaltetro_dialog_rate"));
		
		this.workgroupName = workgroupName;
		this.agentName = agentName;
		this.callbackEnabled = callbackEnabled;
		this.context = context;
		
		settingsManager = KFSettingsManager.getSettingsManager(this.context);
		
		ratingValue = 0;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// All eight buttons report to this dialog's onClick, which tells them apart by view id.
		starButton1 = (Button) findViewById(KFResUtil.getResofR(context).getId("zaltetro_ratebtn_1"));
		starButton1.setOnClickListener(this);
		starButton2 = (Button) findViewById(KFResUtil.getResofR(context).getId("zaltetro_ratebtn_2"));
		starButton2.setOnClickListener(this);
		starButton3 = (Button) findViewById(KFResUtil.getResofR(context).getId("zaltetro_ratebtn_3"));
		starButton3.setOnClickListener(this);
		starButton4 = (Button) findViewById(KFResUtil.getResofR(context).getId("zaltetro_ratebtn_4"));
		starButton4.setOnClickListener(this);
		starButton5 = (Button) findViewById(KFResUtil.getResofR(context).getId("zaltetro_ratebtn_5"));
		starButton5.setOnClickListener(this);
		
		ratingLabel = (TextView) findViewById(KFResUtil.getResofR(context).getId("zaltetro_rate_value_text"));
		
		commentEdit = (EditText) findViewById(KFResUtil.getResofR(context).getId("zaltetro_rate_comment_textedit"));
		
		findViewById(KFResUtil.getResofR(context).getId("zaltetro_rate_comment_submit")).setOnClickListener(this);
		findViewById(KFResUtil.getResofR(context).getId("zaltetro_rate_comment_nosub")).setOnClickListener(this);
		findViewById(KFResUtil.getResofR(context).getId("zaltetro_rate_comment_cancel")).setOnClickListener(this);
		
		// Starts with all five stars lit, so submitting at once sends a 5 and asks for no comment;
		// the label keeps its layout text until a star is tapped.
		setRating(5);
	}

	@Override
	public void onClick(View v) {

		// Ids come from KFResUtil method calls rather than compile-time constants, so they are
		// compared in an if-chain instead of a switch.
		int id = v.getId();
		if (id == KFResUtil.getResofR(context).getId("zaltetro_ratebtn_1")) {
			setRating(1);
			// Each star branch sets the score and then the matching label; for example, tapping
			// the second star sets ratingValue to 2, lights stars 1 and 2 and shows the bad text.
			ratingLabel.setText(context.getString(KFResUtil.getResofR(context).getString("zaltetro_dialog_rate_verybad")));
			
		} else if (id == KFResUtil.getResofR(context).getId("zaltetro_ratebtn_2")) {			
			setRating(2);
			ratingLabel.setText(context.getString(KFResUtil.getResofR(context).getString("zaltetro_dialog_rate_bad")));
			
		} else if (id == KFResUtil.getResofR(context).getId("zaltetro_ratebtn_3")) {		
			setRating(3);
			ratingLabel.setText(context.getString(KFResUtil.getResofR(context).getString("zaltetro_dialog_rate_normal")));
			
		} else if (id == KFResUtil.getResofR(context).getId("zaltetro_ratebtn_4")) {
			setRating(4);
			ratingLabel.setText(context.getString(KFResUtil.getResofR(context).getString("zaltetro_dialog_rate_ok")));
			
		} else if (id == KFResUtil.getResofR(context).getId("zaltetro_ratebtn_5")) {
			setRating(5);
			ratingLabel.setText(context.getString(KFResUtil.getResofR(context).getString("zaltetro_dialog_rate_good")));
			
		}else if (id == KFResUtil.getResofR(context).getId("zaltetro_rate_comment_submit")) {	
			
			submitRating();
			
		}else if (id == KFResUtil.getResofR(context).getId("zaltetro_rate_comment_nosub")) {	
			
			// Skip sends nothing and leaves isRated unchanged, but still calls rateDialogCallback
			// when callbacks are on, before closing.
			if(callbackEnabled)
				((KFChatActivity) context).rateDialogCallback();
			
			dismiss();
			
		}else if (id == KFResUtil.getResofR(context).getId("zaltetro_rate_comment_cancel")) {	
			
			// Cancel only closes the dialog: no rating, no callback, no change to isRated.
			dismiss();		
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {        

      // Back shows a hint toast. For every key, the method returns false without calling the
      // superclass handler.
      if (KeyEvent.KEYCODE_BACK == keyCode)
      {   
            // The value from KFResUtil.getString goes to the resource-id overload of
            // Toast.makeText; onClick passes the same kind of value to Context.getString.
            Toast.makeText(context, KFResUtil.getResofR(context).getString("zaltetro_rate_backkey_down"), Toast.LENGTH_LONG).show();
            
      } 
      return false;
   }
	
	private void setRating(int newRating) {		
		// The score is stored before the range check, so a value outside 1 to 5 changes
		// ratingValue but leaves every star background as it was.
		ratingValue = newRating;
		
		// Each branch lights stars 1 through newRating and clears the rest, so newRating 3 selects
		// stars 1 to 3 and unselects 4 and 5. All five backgrounds are reset each time, so
		// lowering the score dims the higher stars.
		if (newRating == 1) {
			
			starButton1.setBackgroundResource(KFResUtil.getResofR(context).getDrawable("zaltetro_star_selected"));
			starButton2.setBackgroundResource(KFResUtil.getResofR(context).getDrawable("zaltetro_star_unselected"));
			starButton3.setBackgroundResource(KFResUtil.getResofR(context).getDrawable("zaltetro_star_unselected"));
			starButton4.setBackgroundResource(KFResUtil.getResofR(context).getDrawable("zaltetro_star_unselected"));;
			starButton5.setBackgroundResource(KFResUtil.getResofR(context).getDrawable("zaltetro_star_unselected"));

		}else if (newRating == 2) {
			
			starButton1.setBackgroundResource(KFResUtil.getResofR(context).getDrawable("zaltetro_star_selected"));
			starButton2.setBackgroundResource(KFResUtil.getResofR(context).getDrawable("zaltetro_star_selected"));
			starButton3.setBackgroundResource(KFResUtil.getResofR(context).getDrawable("zaltetro_star_unselected"));
			starButton4.setBackgroundResource(KFResUtil.getResofR(context).getDrawable("zaltetro_star_unselected"));;
			starButton5.setBackgroundResource(KFResUtil.getResofR(context).getDrawable("zaltetro_star_unselected"));

		} else if (newRating == 3) {
			
			starButton1.setBackgroundResource(KFResUtil.getResofR(context).getDrawable("zaltetro_star_selected"));
			starButton2.setBackgroundResource(KFResUtil.getResofR(context).getDrawable("zaltetro_star_selected"));
			starButton3.setBackgroundResource(KFResUtil.getResofR(context).getDrawable("zaltetro_star_selected"));
			starButton4.setBackgroundResource(KFResUtil.getResofR(context).getDrawable("zaltetro_star_unselected"));;
			starButton5.setBackgroundResource(KFResUtil.getResofR(context).getDrawable("zaltetro_star_unselected"));
			
		} else if (newRating == 4) {
			
			starButton1.setBackgroundResource(KFResUtil.getResofR(context).getDrawable("zaltetro_star_selected"));
			starButton2.setBackgroundResource(KFResUtil.getResofR(context).getDrawable("zaltetro_star_selected"));
			starButton3.setBackgroundResource(KFResUtil.getResofR(context).getDrawable("zaltetro_star_selected"));
			starButton4.setBackgroundResource(KFResUtil.getResofR(context).getDrawable("zaltetro_star_selected"));;
			starButton5.setBackgroundResource(KFResUtil.getResofR(context).getDrawable("zaltetro_star_unselected"));
			
		} else if (newRating == 5) {
			
			starButton1.setBackgroundResource(KFResUtil.getResofR(context).getDrawable("zaltetro_star_selected"));
			starButton2.setBackgroundResource(KFResUtil.getResofR(context).getDrawable("zaltetro_star_selected"));
			starButton3.setBackgroundResource(KFResUtil.getResofR(context).getDrawable("zaltetro_star_selected"));
			starButton4.setBackgroundResource(KFResUtil.getResofR(context).getDrawable("zaltetro_star_selected"));;
			starButton5.setBackgroundResource(KFResUtil.getResofR(context).getDrawable("zaltetro_star_selected"));
			
		}
	}
	
	private void submitRating(){

		String userNickName = settingsManager.getNickname();

		// The session id is looked up per workgroup at the moment of submitting.
		String sessionId = settingsManager.getChatSessionId(workgroupName);
		
		String reasonText = commentEdit.getText().toString();
		// Example: a score of 2 with a comment of only spaces trims to length 0, so a toast asks
		// for a reason and the dialog stays open. A score of 4 with an empty comment is sent as it
		// is.
		if(ratingValue <= 3){
			//评价不高于3颗星时，文本输入框不能为空
			//评价高于3颗星时，文本输入框可以为空
			if(reasonText.trim().length() == 0){
				Toast.makeText(context, KFResUtil.getResofR(context).getString("zaltetro_rate_reason"), Toast.LENGTH_LONG).show();
			}else{
				// The score travels as a string, so ratingValue+"" turns 4 into "4". Then isRated
				// is set on the activity, the optional callback runs and the dialog closes, in
				// that order.
				KFAPIs.rateAgent5(workgroupName,sessionId,userNickName,agentName,ratingValue+"",reasonText,context);
				((KFChatActivity) context).isRated = true;
				
				if(callbackEnabled)
					((KFChatActivity) context).rateDialogCallback();
				
				dismiss();
			}
		}else{
			// Scores 4 and 5 take the same send, flag, callback and dismiss sequence, with no
			// comment check.
			KFAPIs.rateAgent5(workgroupName,sessionId,userNickName,agentName,ratingValue+"",reasonText,context);
			((KFChatActivity) context).isRated = true;
			
			if(callbackEnabled)
				((KFChatActivity) context).rateDialogCallback();
			
			dismiss();
		}
		
		
	}
}
