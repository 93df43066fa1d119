/*
 * Lets the user rate a chat agent from one to five stars with a comment and sends the rating
 * through KFAPIs.rateAgent5. All five star buttons route through onClick to setRating, which
 * stores the value and repaints the stars. submitRating later reads that value together with the
 * nickname and the workgroup's chat session id from KFSettingsManager. Low ratings need a written
 * reason before they are sent. The screen closes after a successful submit or through the title
 * bar back button.
 */
package com.zaltetro.lib.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.utils.KFResUtil;
import com.zaltetro.lib.utils.KFSettingsManager;

public class KFRateActivity extends Activity implements OnClickListener {

	private Button star1Button;

	private Button star2Button;

	private Button star3Button;

	private Button star4Button;

	private Button star5Button;

	private EditText commentEditText;
	
	/**
	 * Current star count, 1 to 5 once onCreate has run; submitRating sends it as a string.
	 */
	private int rating;

	/**
	 * Workgroup from the "workgroupname" extra; it is also the key used to look up the chat
	 * session id.
	 */
	private String workgroupName;

	private KFSettingsManager settingsManager;

	private String agentName;

	@Override
	protected void onCreate(Bundle savedinstancestate) {
		super.onCreate(savedinstancestate);
		setContentView(KFResUtil.getResofR(KFRateActivity.this).getLayout(
				"zaltetro_activity_kfrate"));

		findViewById(
				KFResUtil.getResofR(KFRateActivity.this).getId(
						"zaltetro_titlebar_back_btn")).setOnClickListener(this);

		star1Button = (Button) findViewById(KFResUtil.getResofR(
				KFRateActivity.this).getId("zaltetro_ratebtn_1"));
		star1Button.setOnClickListener(this);
		star2Button = (Button) findViewById(KFResUtil.getResofR(
				KFRateActivity.this).getId("zaltetro_ratebtn_2"));
		star2Button.setOnClickListener(this);
		star3Button = (Button) findViewById(KFResUtil.getResofR(
				KFRateActivity.this).getId("zaltetro_ratebtn_3"));
		star3Button.setOnClickListener(this);
		star4Button = (Button) findViewById(KFResUtil.getResofR(
				KFRateActivity.this).getId("zaltetro_ratebtn_4"));
		star4Button.setOnClickListener(this);
		star5Button = (Button) findViewById(KFResUtil.getResofR(
				KFRateActivity.this).getId("zaltetro_ratebtn_5"));
		star5Button.setOnClickListener(this);

		commentEditText = (EditText) findViewById(KFResUtil.getResofR(
				KFRateActivity.this).getId("zaltetro_rate_comment_textedit"));
		
		// The submit control is not kept in a field; onClick identifies it by its resolved id.
		findViewById(KFResUtil.getResofR(KFRateActivity.this).getId("zaltetro_rate_comment_submit")).setOnClickListener(this);
		
		// Obtained once in onCreate; submitRating relies on it being set before any submit click.
		settingsManager = KFSettingsManager.getSettingsManager(KFRateActivity.this);

		workgroupName = getIntent().getStringExtra("workgroupname");
		
		agentName = getIntent().getStringExtra("agentname");
		
		rating = 0;
		
		// Starts at 5 stars, so submitting without touching the stars sends "5" and needs no
		// comment.
		setRating(5);

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Each branch resolves an id by name and compares it; a click on a view matching none of
		// them does nothing.
		if (id == KFResUtil.getResofR(KFRateActivity.this).getId(
				"zaltetro_titlebar_back_btn")) {
			finish();
		} 
		else if (id == KFResUtil.getResofR(KFRateActivity.this).getId("zaltetro_ratebtn_1")) {
			setRating(1);
		}else if (id == KFResUtil.getResofR(KFRateActivity.this).getId("zaltetro_ratebtn_2")) {
			setRating(2);
		}else if (id == KFResUtil.getResofR(KFRateActivity.this).getId("zaltetro_ratebtn_3")) {
			setRating(3);
		} else if (id == KFResUtil.getResofR(KFRateActivity.this).getId("zaltetro_ratebtn_4")) {
			setRating(4);
		} else if (id == KFResUtil.getResofR(KFRateActivity.this).getId("zaltetro_ratebtn_5")) {
			setRating(5);
		} else if (id == KFResUtil.getResofR(KFRateActivity.this).getId("zaltetro_rate_comment_submit")) {
			submitRating();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key only shows a long toast; this handler neither finishes the screen nor
		// consumes the event.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			Toast.makeText(
							KFRateActivity.this,
							KFResUtil
									.getResofR(KFRateActivity.this)
									.getString(
											"zaltetro_rate_backkey_down"),
							Toast.LENGTH_LONG).show();
		}
		return false;
	}
	
	/**
	 * Records star, lights the first star buttons with the selected drawable and gives the rest
	 * the unselected one; e.g. 3 marks buttons 1 to 3 selected and 4 to 5 unselected. A value
	 * outside 1 to 5 is still stored but repaints nothing.
	 */
	private void setRating(int star)
	{
		this.rating = star;
		
		if (star == 1)
		{
			star1Button.setBackgroundResource(KFResUtil.getResofR(KFRateActivity.this).getDrawable("zaltetro_star_selected"));
			star2Button.setBackgroundResource(KFResUtil.getResofR(KFRateActivity.this).getDrawable("zaltetro_star_unselected"));
			star3Button.setBackgroundResource(KFResUtil.getResofR(KFRateActivity.this).getDrawable("zaltetro_star_unselected"));
			star4Button.setBackgroundResource(KFResUtil.getResofR(KFRateActivity.this).getDrawable("zaltetro_star_unselected"));
			star5Button.setBackgroundResource(KFResUtil.getResofR(KFRateActivity.this).getDrawable("zaltetro_star_unselected"));
		}
		else if (star == 2)
		{
			star1Button.setBackgroundResource(KFResUtil.getResofR(KFRateActivity.this).getDrawable("zaltetro_star_selected"));
			star2Button.setBackgroundResource(KFResUtil.getResofR(KFRateActivity.this).getDrawable("zaltetro_star_selected"));
			star3Button.setBackgroundResource(KFResUtil.getResofR(KFRateActivity.this).getDrawable("zaltetro_star_unselected"));
			star4Button.setBackgroundResource(KFResUtil.getResofR(KFRateActivity.this).getDrawable("zaltetro_star_unselected"));
			star5Button.setBackgroundResource(KFResUtil.getResofR(KFRateActivity.this).getDrawable("zaltetro_star_unselected"));
		}
		else if (star == 3)
		{
			star1Button.setBackgroundResource(KFResUtil.getResofR(KFRateActivity.this).getDrawable("zaltetro_star_selected"));
			star2Button.setBackgroundResource(KFResUtil.getResofR(KFRateActivity.this).getDrawable("zaltetro_star_selected"));
			star3Button.setBackgroundResource(KFResUtil.getResofR(KFRateActivity.this).getDrawable("zaltetro_star_selected"));
			star4Button.setBackgroundResource(KFResUtil.getResofR(KFRateActivity.this).getDrawable("zaltetro_star_unselected"));
			star5Button.setBackgroundResource(KFResUtil.getResofR(KFRateActivity.this).getDrawable("zaltetro_star_unselected"));
		}
		else if (star == 4)
		{
			star1Button.setBackgroundResource(KFResUtil.getResofR(KFRateActivity.this).getDrawable("zaltetro_star_selected"));
			star2Button.setBackgroundResource(KFResUtil.getResofR(KFRateActivity.this).getDrawable("zaltetro_star_selected"));
			star3Button.setBackgroundResource(KFResUtil.getResofR(KFRateActivity.this).getDrawable("zaltetro_star_selected"));
			star4Button.setBackgroundResource(KFResUtil.getResofR(KFRateActivity.this).getDrawable("zaltetro_star_selected"));
			star5Button.setBackgroundResource(KFResUtil.getResofR(KFRateActivity.this).getDrawable("zaltetro_star_unselected"));
		} 
		else if (star == 5)
		{
			star1Button.setBackgroundResource(KFResUtil.getResofR(KFRateActivity.this).getDrawable("zaltetro_star_selected"));
			star2Button.setBackgroundResource(KFResUtil.getResofR(KFRateActivity.this).getDrawable("zaltetro_star_selected"));
			star3Button.setBackgroundResource(KFResUtil.getResofR(KFRateActivity.this).getDrawable("zaltetro_star_selected"));
			star4Button.setBackgroundResource(KFResUtil.getResofR(KFRateActivity.this).getDrawable("zaltetro_star_selected"));
			star5Button.setBackgroundResource(KFResUtil.getResofR(KFRateActivity.this).getDrawable("zaltetro_star_selected"));
		}
	}
	
	private void submitRating()
	{		
		// Nickname and session id come from KFSettingsManager, so the rating is tied to the
		// session stored for this workgroup.
		String nickname = settingsManager.getNickname();
		
		String chatSessionId = settingsManager.getChatSessionId(workgroupName);
		
		String comment = commentEditText.getText().toString();
		
		// Ratings of 3 or lower need a non-blank comment; without one a toast asks for a reason
		// and the screen stays open. E.g. rating 2 with "  " is rejected, while rating 4 with an
		// empty comment is sent.
		if (this.rating <= 3)
		{
			if (comment.trim().length() == 0)
			{
				Toast.makeText(
						KFRateActivity.this,
						KFResUtil.getResofR(KFRateActivity.this).getString("zaltetro_rate_reason"),
						Toast.LENGTH_LONG).show();
			}
			else
			{
				// The rating is sent as its decimal string, e.g. 2 becomes "2"; the comment goes
				// as typed, untrimmed.
				KFAPIs.rateAgent5(this.workgroupName, chatSessionId, nickname, this.agentName, this.rating+"", comment, this);
				
				finish();
			}
			
		}
		else
		{
			KFAPIs.rateAgent5(this.workgroupName, chatSessionId, nickname, this.agentName, this.rating+"", comment, this);
			
			finish();
		}
		
	}
}
