/*
 * Shows a list dialog built from intent extras: CAPTION as the title, SUBCAPTION below it only
 * when not empty, one inflated row per entry in STRINGS, and a cancel button only when
 * SHOW_CANCEL_BUTTON is true. Each row's own listener sets the result code to that row's index and
 * finishes the activity.
 */
package com.selnolor.catalunyaquiz;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import cat.lib.utils.StringUtils;

/**
 * Llista d'opcions. El codi de resultat és la posició triada; Cancel·lar i Enrere tornen
 * MainActivity.RETURN_NONE.
 */
public class ComboActivity extends Activity implements View.OnClickListener {
	private LinearLayout btnCancel = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//no title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_combo);
		try
		{
			// Un toc fora del diàleg no el tanca
			setFinishOnTouchOutside(false);
		}
		catch (NoSuchMethodError nsme)
		{
			// not available on older platforms
		}
		//get data
		String caption = getIntent().getStringExtra("CAPTION");
		String subcaption = getIntent().getStringExtra("SUBCAPTION");
		String[] strings = getIntent().getStringArrayExtra("STRINGS");
		boolean showCancel = getIntent().getBooleanExtra("SHOW_CANCEL_BUTTON", false);

		//caption
		TextView capView = (TextView)findViewById(R.id.comboCaption);
		capView.setText(caption);
		TextView subView = (TextView)findViewById(R.id.eText1);
		if (StringUtils.isNotEmpty(subcaption)) {
			subView.setText(subcaption);
			subView.setVisibility(View.VISIBLE);
		}
		else {
			subView.setVisibility(View.GONE);
		}
		//fill with options
		LinearLayout comboSurface = (LinearLayout)findViewById(R.id.comboSurface);
		// A missing STRINGS extra leaves the list empty instead of failing.
		for (int i = 0; strings != null && i < strings.length; i++) {
			LayoutInflater.from(getApplicationContext()).inflate(R.layout.combo_option, comboSurface, true);
			// findViewById returns the first match, which is the new row only because every
			// earlier row already had its ids cleared.
			LinearLayout option = (LinearLayout)findViewById(R.id.layoutOption);
			TextView text = (TextView)findViewById(R.id.layoutOptionText);
			text.setText(strings[i]);
			// Sense id, la cerca següent troba la fila nova
			option.setId(0);
			text.setId(0);
			// Final copy of the loop index for the listener: tapping the third row finishes with
			// result code 2.
			final int posicio = i;
			option.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setResult(posicio);
					finish();
				}
			});
		}
		//buttons
		btnCancel = (LinearLayout)findViewById(R.id.btnCancel);
		if (showCancel) {
			btnCancel.setVisibility(View.VISIBLE);
			// The activity's own onClick is registered only here, so it only ever serves the
			// cancel button.
			btnCancel.setOnClickListener(this);
		}
		else {
			btnCancel.setVisibility(View.GONE);
		}
	}
	@Override
	public void onClick(View v) {
		setResult(MainActivity.RETURN_NONE);
		finish();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and finishes like Cancel; any other key goes to the default handling.
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(MainActivity.RETURN_NONE);
			finish();
		}
		else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
}
