/*
 * Lets the user pick which map to show (provinces, comarques or physical), which of five
 * colourings to use and whether cities, peaks and rivers are drawn, then hands those choices back
 * to the caller. onCreate reads the five settings from the launching intent and calls
 * refreshControls, which passes each of the eleven rows to refreshMainButton. refreshMainButton
 * paints the row from the shared fields and attaches a touch listener that changes a field and
 * calls refreshControls again. Pressing Back returns the current fields under the same extra keys,
 * so the caller can send them in again next time.
 */
package com.selnolor.catalunyaquiz;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DisplayPropertiesActivity extends Activity {
	/**
	 * Row codes passed to refreshMainButton. The three map codes are also the values stored in
	 * tipusMapa and are compared with it directly, while colour codes 6 to 10 are mapped by hand
	 * onto tipusColor values 0 to 4.
	 */
	private final int ACTION_MAPA_PROVINCIES = 0;
	private final int ACTION_MAPA_COMARQUES = 1;
	private final int ACTION_MAPA_FISIC = 2;
	private final int ACTION_SHOW_CIUTATS = 3;
	private final int ACTION_SHOW_CIMS = 4;
	private final int ACTION_SHOW_RIUS = 5;
	private final int ACTION_COLOR_PROVINCIA = 6;
	private final int ACTION_COLOR_POBLACIO = 7;
	private final int ACTION_COLOR_DENSITAT = 8;
	private final int ACTION_COLOR_TEMPERATURA = 9;
	private final int ACTION_COLOR_PLUVIOMETRIA = 10;
	
	/**
	 * Current map: 0, 1 or 2, matching the ACTION_MAPA_* codes. onCreate always overwrites this
	 * start value, and a missing extra gives 0.
	 */
	private int tipusMapa = 1;
	/**
	 * Chosen colouring, 0 to 4 in the order provincia, poblacio, densitat, temperatura,
	 * pluviometria. Only one can be chosen at a time.
	 */
	private int tipusColor = 0;
	/**
	 * Three independent on/off layers, each flipped by its own row.
	 */
	private boolean showCiutats = true;
	private boolean showCims = true;
	private boolean showRius = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//no title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_display_properties);
		// If the caller leaves out an extra, the screen starts with the provinces map, colouring 0
		// and all three layers shown.
		tipusMapa = getIntent().getIntExtra("TIPUS_MAPA", 0);
		tipusColor = getIntent().getIntExtra("TIPUS_COLOR", 0);	
		showCiutats = getIntent().getBooleanExtra("SHOW_CIUTATS", true);
		showCims = getIntent().getBooleanExtra("SHOW_CIMS", true);
		showRius = getIntent().getBooleanExtra("SHOW_RIUS", true);
		//refresh controls
		refreshControls();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// Back is the only exit. It always reports RETURN_ACCEPT with the current fields, so every
		// change made here is kept.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//return result to mainActivity
	        Intent data = new Intent();
	        data.putExtra("TIPUS_MAPA", tipusMapa);	
	        data.putExtra("TIPUS_COLOR", tipusColor);	
	        data.putExtra("SHOW_CIUTATS", showCiutats);
	        data.putExtra("SHOW_CIMS", showCims);
	        data.putExtra("SHOW_RIUS", showRius);
			setResult(MainActivity.RETURN_ACCEPT, data);
			finish();
		}
		else {
			// Other keys get the platform's default handling and its return value.
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	//refresh controls
    public void refreshControls() {
    	// The views are looked up again on every refresh. A missing view gives null, which
    	// refreshMainButton skips.
    	LinearLayout btnDisplayProvincies = (LinearLayout)findViewById(R.id.btnDisplayProvincies);
    	LinearLayout btnDisplayComarques = (LinearLayout)findViewById(R.id.btnDisplayComarques);
    	LinearLayout btnDisplayMapaFisic = (LinearLayout)findViewById(R.id.btnDisplayMapaFisic);
    	LinearLayout btnDisplayColorProvincies = (LinearLayout)findViewById(R.id.btnDisplayColorProvincies);
    	LinearLayout btnDisplayColorPoblacio = (LinearLayout)findViewById(R.id.btnDisplayColorPoblacio);
    	LinearLayout btnDisplayColorDensitat = (LinearLayout)findViewById(R.id.btnDisplayColorDensitat);
    	LinearLayout btnDisplayColorTemperatura = (LinearLayout)findViewById(R.id.btnDisplayColorTemperatura);
    	LinearLayout btnDisplayColorPluviometria = (LinearLayout)findViewById(R.id.btnDisplayColorPluviometria);
    	LinearLayout btnDisplayShowCiutats = (LinearLayout)findViewById(R.id.btnDisplayShowCiutats);
    	LinearLayout btnDisplayShowCims = (LinearLayout)findViewById(R.id.btnDisplayShowCims);
    	LinearLayout btnDisplayShowRius = (LinearLayout)findViewById(R.id.btnDisplayShowRius);
    	
    	ImageView checkDisplayColorProvincies = (ImageView)findViewById(R.id.checkDisplayColorProvincies);
    	ImageView checkDisplayColorPoblacio = (ImageView)findViewById(R.id.checkDisplayColorPoblacio);
    	ImageView checkDisplayColorDensitat = (ImageView)findViewById(R.id.checkDisplayColorDensitat);
    	ImageView checkDisplayColorTemperatura = (ImageView)findViewById(R.id.checkDisplayColorTemperatura);
    	ImageView checkDisplayColorPluviometria = (ImageView)findViewById(R.id.checkDisplayColorPluviometria);
    	ImageView checkDisplayShowCiutats = (ImageView)findViewById(R.id.checkDisplayShowCiutats);
    	ImageView checkDisplayShowCims = (ImageView)findViewById(R.id.checkDisplayShowCims);
    	ImageView checkDisplayShowRius = (ImageView)findViewById(R.id.checkDisplayShowRius);
    	
    	TextView textDisplayColorProvincies = (TextView)findViewById(R.id.textDisplayColorProvincies);
    	TextView textDisplayColorPoblacio = (TextView)findViewById(R.id.textDisplayColorPoblacio);
    	TextView textDisplayColorDensitat = (TextView)findViewById(R.id.textDisplayColorDensitat);
    	TextView textDisplayColorTemperatura = (TextView)findViewById(R.id.textDisplayColorTemperatura);
    	TextView textDisplayColorPluviometria = (TextView)findViewById(R.id.textDisplayColorPluviometria);
    	TextView textDisplayShowCiutats = (TextView)findViewById(R.id.textDisplayShowCiutats);
    	TextView textDisplayShowCims = (TextView)findViewById(R.id.textDisplayShowCims);
    	TextView textDisplayShowRius = (TextView)findViewById(R.id.textDisplayShowRius);

    	// Refresh
    	refreshMainButton(ACTION_MAPA_PROVINCIES, btnDisplayProvincies, null, null, R.drawable.row_transparent, R.drawable.row_background, R.drawable.row_selected_background, 0, 0, 0, 0);
    	// Map rows pass no check image, no text and zero check drawables. With no check image they
    	// are never disabled, so they always get a touch listener.
    	refreshMainButton(ACTION_MAPA_COMARQUES, btnDisplayComarques, null, null, R.drawable.row_transparent, R.drawable.row_background, R.drawable.row_selected_background, 0, 0, 0, 0);
    	refreshMainButton(ACTION_MAPA_FISIC, btnDisplayMapaFisic, null, null, R.drawable.row_transparent, R.drawable.row_background, R.drawable.row_selected_background, 0, 0, 0, 0);
    	// All five colour rows and the three layer rows share one set of drawables and differ only
    	// in their code.
    	refreshMainButton(ACTION_COLOR_PROVINCIA, btnDisplayColorProvincies, checkDisplayColorProvincies, textDisplayColorProvincies, R.drawable.row_transparent, R.drawable.row_background, R.drawable.row_selected_background, R.drawable.check_off, R.drawable.check_on, R.drawable.check_off_disabled, R.drawable.check_on_disabled);
    	refreshMainButton(ACTION_COLOR_POBLACIO, btnDisplayColorPoblacio, checkDisplayColorPoblacio, textDisplayColorPoblacio, R.drawable.row_transparent, R.drawable.row_background, R.drawable.row_selected_background, R.drawable.check_off, R.drawable.check_on, R.drawable.check_off_disabled, R.drawable.check_on_disabled);
    	refreshMainButton(ACTION_COLOR_DENSITAT, btnDisplayColorDensitat, checkDisplayColorDensitat, textDisplayColorDensitat, R.drawable.row_transparent, R.drawable.row_background, R.drawable.row_selected_background, R.drawable.check_off, R.drawable.check_on, R.drawable.check_off_disabled, R.drawable.check_on_disabled);
    	refreshMainButton(ACTION_COLOR_TEMPERATURA, btnDisplayColorTemperatura, checkDisplayColorTemperatura, textDisplayColorTemperatura, R.drawable.row_transparent, R.drawable.row_background, R.drawable.row_selected_background, R.drawable.check_off, R.drawable.check_on, R.drawable.check_off_disabled, R.drawable.check_on_disabled);
    	refreshMainButton(ACTION_COLOR_PLUVIOMETRIA, btnDisplayColorPluviometria, checkDisplayColorPluviometria, textDisplayColorPluviometria, R.drawable.row_transparent, R.drawable.row_background, R.drawable.row_selected_background, R.drawable.check_off, R.drawable.check_on, R.drawable.check_off_disabled, R.drawable.check_on_disabled);
    	refreshMainButton(ACTION_SHOW_CIUTATS, btnDisplayShowCiutats, checkDisplayShowCiutats, textDisplayShowCiutats, R.drawable.row_transparent, R.drawable.row_background, R.drawable.row_selected_background, R.drawable.check_off, R.drawable.check_on, R.drawable.check_off_disabled, R.drawable.check_on_disabled);
    	refreshMainButton(ACTION_SHOW_CIMS, btnDisplayShowCims, checkDisplayShowCims, textDisplayShowCims, R.drawable.row_transparent, R.drawable.row_background, R.drawable.row_selected_background, R.drawable.check_off, R.drawable.check_on, R.drawable.check_off_disabled, R.drawable.check_on_disabled);
    	refreshMainButton(ACTION_SHOW_RIUS, btnDisplayShowRius, checkDisplayShowRius, textDisplayShowRius, R.drawable.row_transparent, R.drawable.row_background, R.drawable.row_selected_background, R.drawable.check_off, R.drawable.check_on, R.drawable.check_off_disabled, R.drawable.check_on_disabled);
	}	
    //refresh main button
	public void refreshMainButton(final int action, final LinearLayout button, final ImageView checkImage, final TextView textView, final int normalResource, final int selectedResource, final int pressedResource, final int checkOffResource, final int checkOnResource, final int checkOffDisabledResource, final int checkOnDisabledResource) {
		// A row whose view was not found is left alone, with no background and no listener.
		if (button != null) {
			// Background
			if ((action == ACTION_MAPA_PROVINCIES && tipusMapa == ACTION_MAPA_PROVINCIES) || (action == ACTION_MAPA_COMARQUES && tipusMapa == ACTION_MAPA_COMARQUES) || (action == ACTION_MAPA_FISIC && tipusMapa == ACTION_MAPA_FISIC)) {
				button.setBackgroundResource(selectedResource);
			}
			else {				
				button.setBackgroundResource(normalResource);
			}
			// Check image
			boolean disabled = false;
			if (checkImage != null) {
				boolean checked = false;
				// For example, tipusColor 3 checks only the temperature row; all other colour rows
				// show unchecked.
				if (action == ACTION_COLOR_PROVINCIA && tipusColor == 0) {
	       			checked = true;
				}
				else if (action == ACTION_COLOR_POBLACIO && tipusColor == 1) {
	       			checked = true;
				}
				else if (action == ACTION_COLOR_DENSITAT && tipusColor == 2) {
	       			checked = true;
				}
				else if (action == ACTION_COLOR_TEMPERATURA && tipusColor == 3) {
	       			checked = true;
				}
				else if (action == ACTION_COLOR_PLUVIOMETRIA && tipusColor == 4) {
	       			checked = true;
				}
				else if (action == ACTION_SHOW_CIUTATS && showCiutats == true) {
	       			checked = true;
				}
				else if (action == ACTION_SHOW_CIMS && showCims == true) {
	       			checked = true;
				}
				else if (action == ACTION_SHOW_RIUS && showRius == true) {
	       			checked = true;
				}
				disabled = false;
				// colour options only apply to the comarques map
				if (tipusMapa != ACTION_MAPA_COMARQUES && (action == ACTION_COLOR_PROVINCIA || action == ACTION_COLOR_POBLACIO || action == ACTION_COLOR_DENSITAT || action == ACTION_COLOR_TEMPERATURA || action == ACTION_COLOR_PLUVIOMETRIA)) {
					disabled = true;
				}
				// peaks and rivers only apply to the physical map
				if (tipusMapa != ACTION_MAPA_FISIC && (action == ACTION_SHOW_CIMS || action == ACTION_SHOW_RIUS)) {
					disabled = true;
				}
				// Checked and disabled together pick one of the four check drawables.
				if (disabled == true) {
					if (checked == true) {
						checkImage.setImageResource(checkOnDisabledResource);
					}
					else {
						checkImage.setImageResource(checkOffDisabledResource);
					}
				}
				else {
					if (checked == true) {
						checkImage.setImageResource(checkOnResource);
					}
					else {
						checkImage.setImageResource(checkOffResource);
					}
				}
			}
			// text
			if (textView != null) {
				// Disabled rows get grey text and enabled rows black text, so both the check image
				// and the label show the state.
				if (disabled == false) {
					textView.setTextColor(Color.BLACK);
				}
				else {
					textView.setTextColor(Color.LTGRAY);
				}
			}
			// Listeners
			if (disabled == false) {
				button.setOnTouchListener(new android.view.View.OnTouchListener() {
		            public boolean onTouch(View v, MotionEvent e ) {
		            	// Coordinates are relative to the row, so a point inside it lies between 0
		            	// and its width and height.
		            	float x = e.getX();
		            	float y = e.getY();
		                // The listener returns true on DOWN, which keeps the row receiving the
		                // later MOVE and UP events of the same gesture.
		                if ( e.getAction() == MotionEvent.ACTION_DOWN ) {
		            		button.setBackgroundResource(pressedResource);
		                }
		                else if ( e.getAction() == MotionEvent.ACTION_UP ) {
		            		button.setBackgroundResource(normalResource);
		                    // A change happens only when the finger is lifted inside the row, so a
		                    // press dragged away is dropped.
		                    if ( x >=0 && y >=0 && x < v.getWidth() && y < v.getHeight() ) {
		    	        		// Map and colour rows set a fixed value and work like radio
		    	        		// buttons; the three layer rows flip their flag.
		    	        		if (action == ACTION_MAPA_PROVINCIES) {
		    	        			tipusMapa = 0;
		    	        		}
		    	        		else if (action == ACTION_MAPA_COMARQUES) {
		    	        			tipusMapa = 1;
		    	        		}
		    	        		else if (action == ACTION_MAPA_FISIC) {
		    	        			tipusMapa = 2;
		    	        		}
		    	        		else if (action == ACTION_COLOR_PROVINCIA) {
		    	        			tipusColor = 0;
		    	        		}
		    	        		else if (action == ACTION_COLOR_POBLACIO) {
		    	        			tipusColor = 1;
		    	        		}
		    	        		else if (action == ACTION_COLOR_DENSITAT) {
		    	        			tipusColor = 2;
		    	        		}
		    	        		else if (action == ACTION_COLOR_TEMPERATURA) {
		    	        			tipusColor = 3;
		    	        		}
		    	        		else if (action == ACTION_COLOR_PLUVIOMETRIA) {
		    	        			tipusColor = 4;
		    	        		}
		    	        		else if (action == ACTION_SHOW_CIUTATS) {
		    	        			showCiutats = !showCiutats;
		    	        		}
		    	        		else if (action == ACTION_SHOW_RIUS) {
		    	        			showRius = !showRius;
		    	        		}
		    	        		else if (action == ACTION_SHOW_CIMS) {
		    	        			showCims = !showCims;
		    	        		}
		    	        		// A full refresh redraws every row with new backgrounds, checks,
		    	        		// text colours, enabled states and listeners. For example, going
		    	        		// from map 0 to comarques sets tipusMapa to 1, turns the colour
		    	        		// rows on and turns the peak and river rows off.
		    	        		refreshControls();
		                    }
		                    else {
		                    	// Released outside: each row gets its own background back
		                    	refreshControls();
		                    }
		                }
		                else if ( e.getAction() == MotionEvent.ACTION_MOVE ) {
		                    // While dragging, the row shows pressedResource with the finger inside
		                    // it and selectedResource once the finger leaves.
		                    if ( x >=0 && y >=0 && x < v.getWidth() && y < v.getHeight() ) {
		                        button.setBackgroundResource(pressedResource);
		                    }
		                    else {
		                        button.setBackgroundResource(selectedResource);
		                    }
		                }
		            	//return
		        		return true;
		            }
				});			
			} 
			else {
				// Clears any listener left from an earlier refresh when the row was enabled.
				button.setOnTouchListener(null);
			}
		}
	}

}
