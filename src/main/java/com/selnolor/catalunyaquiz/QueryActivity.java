/*
 * Shows a dialog-style screen with a caption, a message and an optional second message. Extras
 * control whether Accept and Cancel are shown. Accept returns RETURN_ACCEPT, and Cancel or Back
 * returns RETURN_CANCEL. The two buttons share one click handler, which compares the clicked view
 * with the stored button fields.
 */
package com.selnolor.catalunyaquiz;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import cat.lib.utils.StringUtils;

public class QueryActivity extends Activity implements View.OnTouchListener, View.OnClickListener {
	/**
	 * The button fields are kept so onClick can tell Accept from Cancel by comparing view
	 * identity.
	 */
	private LinearLayout btnCancel = null;
	private LinearLayout btnAccept = null;
	
	private String caption = null;
	private String message = null;
	private String submessage = null;
	private boolean showAccept = true;
	private boolean showCancel = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//no title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_query);
		//try to modify Activity properties
		try
		{
		    // Stops a touch outside the dialog from closing it without a result.
		    setFinishOnTouchOutside(false);
		}
		catch (NoSuchMethodError nsme)
		{
		    // not available on older platforms
		}
		//get data
		message = getIntent().getStringExtra("MESSAGE");
		submessage = getIntent().getStringExtra("SUBMESSAGE");
		caption = getIntent().getStringExtra("CAPTION");
		showAccept = getIntent().getBooleanExtra("SHOW_ACCEPT", true);
		showCancel = getIntent().getBooleanExtra("SHOW_CANCEL", true);
		
		//caption
		TextView capView = (TextView)findViewById(R.id.comboCaption);
		capView.setText(caption);
		//fill with options
        LinearLayout comboSurface = (LinearLayout)findViewById(R.id.comboSurface);
        // Adds one query_option row inside comboSurface. findViewById then finds the TextView that
        // the new row holds.
        LayoutInflater.from(getApplicationContext()).inflate(R.layout.query_option, comboSurface, true);
        TextView view = (TextView)findViewById(R.id.layoutOptionText);
		view.setText(message);
		// The TextView's id is changed so a second inflation and lookup find the second row's
		// TextView and not this one.
		view.setId(0);
		// The second row is added only when submessage is non-empty.
		if (StringUtils.isNotEmpty(submessage)) {
	        LayoutInflater.from(getApplicationContext()).inflate(R.layout.query_option, comboSurface, true);
	        TextView view2 = (TextView)findViewById(R.id.layoutOptionText);
	        view2.setText(submessage);
	        view2.setId(0);
		}
        //buttons
        btnAccept = (LinearLayout)findViewById(R.id.btnAccept);
		// A hidden button also gets no click listener.
		if (showAccept == true) {
	        btnAccept.setVisibility(View.VISIBLE);
			btnAccept.setOnClickListener(this);
		}
		else {
	        btnAccept.setVisibility(View.GONE);
		}
        btnCancel = (LinearLayout)findViewById(R.id.btnCancel);
		if (showCancel == true) {
	        btnCancel.setVisibility(View.VISIBLE);
			btnCancel.setOnClickListener(this);
		}
		else {
	        btnCancel.setVisibility(View.GONE);
		}
	}
	/**
	 * Shows a pressed colour on DOWN and white on every other event. It returns false, so the
	 * touch is not consumed and click handling still runs.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		//change background on press
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			v.setBackgroundColor(Color.parseColor("#aaaa80"));
		}
		else if (event.getAction() == MotionEvent.ACTION_UP) {
			v.setBackgroundColor(Color.parseColor("#ffffff"));
		}
		else {
			v.setBackgroundColor(Color.parseColor("#ffffff"));
		}
		return false;
	}
	@Override
	public void onClick(View v) {
		// return
		setResult((v == btnAccept) ? MainActivity.RETURN_ACCEPT : MainActivity.RETURN_CANCEL);
		finish();
		return;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// Back returns RETURN_CANCEL, the same as Cancel, even when the Cancel button is hidden.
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
