/*
 * Shows the score from a finished game and lets the player type or edit a name for it. Accept
 * returns NAME, SCORE and GAME_MODE with RETURN_ACCEPT, while Cancel or Back returns RETURN_CANCEL
 * with no data.
 */
package com.selnolor.catalunyaquiz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cat.lib.utils.NumberToString;
import cat.lib.utils.StringUtils;

public class GameScoreActivity extends Activity {

	//local parameters
	private int score = 0;
	/**
	 * Passed back unchanged so the caller knows which mode the score belongs to.
	 */
	private int gameMode = 0;
	private String name = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//no title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_game_score);
		//load parameters from intent
		score = getIntent().getIntExtra("SCORE" ,0);
		gameMode = getIntent().getIntExtra("GAME_MODE", 0);
		// Name to pre-fill. It may be null when the extra is missing, so it goes through
		// StringUtils.notNull before being shown.
		name = getIntent().getStringExtra("NAME");
		
		// Score
		TextView scoreText = (TextView)findViewById(R.id.scoreText);
		if (scoreText != null) {
			// Hide or show
			if (score != 0) {
				scoreText.setVisibility(View.VISIBLE);
				// Score String
				String scoreString = NumberToString.toNumber(score, 2);
				// Check gameMode (timed modes store hundredths)
				if (gameMode == GameView.MODE_CHAMPIONSHIP || gameMode == GameView.MODE_FLAGS) {
					// For example, a stored score of 1234 is shown as the value 12.34 with two as
					// the second argument, where other modes pass the integer 1234.
					scoreString = NumberToString.toNumber((double)score / 100, 2);
				}
				// Set text
				scoreText.setText(StringUtils.substString(getResources().getString(R.string.scoreText), "#SCORE#", scoreString, (byte)1, 0));
			}
			else {
				scoreText.setVisibility(View.GONE);
			}
		}
		
		// New name
		EditText eNewName = (EditText)findViewById(R.id.eNewName);
		if (eNewName !=  null) {
			// Set name
			eNewName.setText(StringUtils.notNull(name));
			// Focus
			eNewName.requestFocus();
		}
		
		//buttons
		LinearLayout btnAccept = (LinearLayout)findViewById(R.id.btnAccept);
		if (btnAccept != null) {
			btnAccept.setOnClickListener(new View.OnClickListener()
			{    
				public void onClick(View v) 
				{
					// Get new name
					EditText eNewName = (EditText)findViewById(R.id.eNewName);
					// The name is read when Accept is clicked, so the typed edit is returned. If
					// the field is missing, the name from the intent is returned instead.
					if (eNewName != null) {
						name = eNewName.getText().toString(); 
					}
					// Return data
			        Intent data = new Intent();
			        // Score and mode are returned as received, together with the chosen name.
			        data.putExtra("NAME", name);
			        data.putExtra("SCORE", score);
			        data.putExtra("GAME_MODE", gameMode);
					setResult(MainActivity.RETURN_ACCEPT, data);
					finish();
					return;
				}
			}); 
		}
		LinearLayout btnCancel = (LinearLayout)findViewById(R.id.btnCancel);
		if (btnCancel != null) {
			btnCancel.setOnClickListener(new View.OnClickListener()
			{    
				public void onClick(View v) 
				{
					// Cancel returns a result code and no data.
					setResult(MainActivity.RETURN_CANCEL);
					finish();
					return;
				}
			}); 
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// Back does the same as Cancel.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(MainActivity.RETURN_CANCEL);
			finish();
		}
		else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

}
