/*
 * Shows an editing form for one territory, filled from the extras of the Intent that started it,
 * and returns part of the edited values as the activity result. onCreate copies every extra into
 * fields, writes them into the views, and wires the listeners: typing a code looks up string
 * resources for the name and capital, the continent, type and difficulty fields open ComboActivity
 * through openComboActivity, and the color field cycles through Territori.COLORS. onActivityResult
 * takes the chosen combo position from the result code and updates the matching field and label.
 * Accept returns the codes, index, tipus, difficulty, continent and color; Cancel and the back key
 * finish with RETURN_CANCEL.
 */
package com.selnolor.catalunyaquiz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cat.lib.utils.NumberToString;
import cat.lib.utils.StringUtils;

import com.selnolor.catalunyaquiz.classes.Territori;

public class TerritoriInfoActivity extends Activity {
	private String code = null;
	private String countryCode = null;
	private String name = null;
	private String country = null;
	private String capital = null;
	private String ciutats = null;
	/**
	 * Echoed back unchanged in the accept result; nothing in this class modifies it.
	 */
	private int index = 0;
	private int tipus = 0;
	private int difficulty = 0;
	private int colorIndex = 0;
	private int continent = 0;
	private int poblacio = 0;
	private int superficie = 0;
	private double densitat = 0.0;
	private double pluviometria = 0.0;
	private double temperatura = 0.0;	

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_territori_info); 
		// Defaults to -1 when the extra is absent, whereas the other int extras default to 0.
		index = getIntent().getIntExtra("INDEX", -1);      
		tipus = getIntent().getIntExtra("TIPUS", 0);      
		code = getIntent().getStringExtra("CODE");      
		countryCode = getIntent().getStringExtra("COUNTRY_CODE");
		name = getIntent().getStringExtra("NAME");      
		capital = getIntent().getStringExtra("CAPITAL");      
		ciutats = getIntent().getStringExtra("CIUTATS");      
		country = getIntent().getStringExtra("COUNTRY");      
		difficulty = getIntent().getIntExtra("DIFFICULTY", 0);      
		continent = getIntent().getIntExtra("CONTINENT", 0);      
		colorIndex = getIntent().getIntExtra("COLOR", 0);  
		poblacio = getIntent().getIntExtra("POBLACIO", 0);  
		superficie = getIntent().getIntExtra("SUPERFICIE", 0);  
		densitat = getIntent().getDoubleExtra("DENSITAT", 0); 
		temperatura = getIntent().getDoubleExtra("TEMPERATURA", 0); 
		pluviometria = getIntent().getDoubleExtra("PLUVIOMETRIA", 0);
		// Each view lookup is null-checked before use, so a layout lacking one of these ids skips
		// that field.
		final EditText eNom = (EditText)findViewById(R.id.eNom);
		if (eNom!=null){
			eNom.setText(StringUtils.notNull(name));			
		}
		
		final EditText eNomPais = (EditText)findViewById(R.id.eNomPais);
		if (eNomPais!=null){
			eNomPais.setText(StringUtils.notNull(country));			
		}

		final EditText eNomCapital = (EditText)findViewById(R.id.eNomCapital);
		if (eNomCapital!=null){
			eNomCapital.setText(StringUtils.notNull(capital));			
		}
		
		final EditText eNomCiutats = (EditText)findViewById(R.id.eNomCiutats);
		if (eNomCiutats!=null){
			eNomCiutats.setText(StringUtils.notNull(ciutats));			
		}
		
		final EditText ePoblacio = (EditText)findViewById(R.id.ePoblacio);
		if (ePoblacio!=null){
			ePoblacio.setText(NumberToString.toString(poblacio));			
		}
		
		final EditText eSuperficie = (EditText)findViewById(R.id.eSuperficie);
		if (eSuperficie!=null){
			eSuperficie.setText(NumberToString.toString(superficie));			
		}
		
		final EditText eDensitat = (EditText)findViewById(R.id.eDensitat);
		if (eDensitat!=null){
			eDensitat.setText(NumberToString.toNumber(densitat, 2));			
		}
		
		final EditText eTemperatura = (EditText)findViewById(R.id.eTemperatura);
		if (eTemperatura!=null){
			eTemperatura.setText(NumberToString.toNumber(temperatura, 2));			
		}
		
		final EditText ePluviometria = (EditText)findViewById(R.id.ePluviometria);
		if (ePluviometria!=null){
			ePluviometria.setText(NumberToString.toNumber(pluviometria, 2));			
		}
		final EditText eCode = (EditText)findViewById(R.id.eCode);
		if (eCode !=null){
			eCode.setText(StringUtils.notNull(code));
			// The code field gets the initial focus, ahead of the name fields above it.
			eCode.requestFocus();
			// The watcher is attached only after setText, so filling in the starting code does not
			// overwrite the name and capital that came in the extras.
			eCode.addTextChangedListener(new TextWatcher() {
		        public void afterTextChanged(Editable s) {
		        }
		        public void beforeTextChanged(CharSequence s, int start, int count, int after) {	        	
		        }
		        public void onTextChanged (CharSequence s, int start, int before, int count) {
		        	// On every edit the whole text is used as a resource name: typing "fr" looks
		        	// up a string named "fr" for the name and "fr_capital" for the capital; when
		        	// none exists getStringResource gives null and setText(null) leaves the field
		        	// empty.
		        	eNom.setText(getStringResource(s.toString()));
		        	eNomCapital.setText(getStringResource(s.toString()+"_capital"));
		        }
			});
		}
		final EditText eCountryCode = (EditText)findViewById(R.id.eCountryCode);
		if (eCountryCode !=null){
			eCountryCode.setText(StringUtils.notNull(countryCode));
			// Attached after setText for the same reason as the code watcher, keeping the incoming
			// country name.
			eCountryCode.addTextChangedListener(new TextWatcher() {
		        public void afterTextChanged(Editable s) {
		        }
		        public void beforeTextChanged(CharSequence s, int start, int count, int after) {	        	
		        }
		        public void onTextChanged (CharSequence s, int start, int before, int count) {
		        	// The country name is resolved the same way, using the country code as the
		        	// resource name.
		        	eNomPais.setText(getStringResource(s.toString()));
		        }
			});
		}		
		final EditText cbContinent = (EditText)findViewById(R.id.cbContinent);
		if (cbContinent!=null){
			// An out-of-range extra leaves the layout's own text instead of throwing
			// ArrayIndexOutOfBoundsException.
			if (continent>=0 && continent<Territori.CONTINENT_NAMES.length){
				cbContinent.setText(getResources().getString(Territori.CONTINENT_NAMES[continent]));				
			}
			// The combo's answer comes back through onActivityResult under REQUEST_CONTINENT;
			// continent changes only there.
			cbContinent.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String [] continentNames = getContinentNames();
					openComboActivity(REQUEST_CONTINENT,"Continent", null, true, continentNames);
				}
			});
		}
		final EditText cbTipus = (EditText)findViewById(R.id.cbTipus);
		if (cbTipus !=null){
			if (tipus>=0 && tipus<Territori.TIPUS_NAMES.length){
				cbTipus.setText(getResources().getString(Territori.TIPUS_NAMES[tipus]));
			}
			cbTipus.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String [] tipusNames = getTipusNames();
					openComboActivity(REQUEST_TIPUS,"Tipus territori", null, true, tipusNames);
				}
			});
		}
		final EditText cbDificultat = (EditText)findViewById(R.id.cbDificultat);
		if (cbDificultat !=null){
			if (difficulty>=0 && difficulty<Territori.DIFFICULTY_NAMES.length){
				cbDificultat.setText(getResources().getString(Territori.DIFFICULTY_NAMES[difficulty]));
			}
			cbDificultat.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String [] difficultNames = getDifficultNames();
					openComboActivity(REQUEST_DIFICULTAT,"Dificultat", null, true, difficultNames);
				}
			});
		}
		final EditText cbColor = (EditText)findViewById(R.id.cbColor);
		if (cbColor !=null){
			// Unlike the other indices, colorIndex is forced to 0 when out of range, since the
			// next line uses it directly as an array index.
			if (colorIndex < 0 || colorIndex >= Territori.COLORS.length){
				colorIndex = 0;
			}
			cbColor.setBackgroundColor(Territori.COLORS[colorIndex]);
			cbColor.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Cycle through the available colors
					colorIndex++;
					// Wraps around: if COLORS had four entries, index 3 would step to 4 and reset
					// to 0.
					if (colorIndex >= Territori.COLORS.length){
						colorIndex = 0;
					}
					int color = Territori.COLORS[colorIndex];
					cbColor.setBackgroundColor(color);
					TextView textColor = (TextView)findViewById(R.id.textColor);					
					if (textColor!=null){
						// Integer.toHexString prints the unsigned form, so an opaque red of -65536
						// appears as 0xffff0000.
						textColor.setText("0x"+Integer.toHexString(Territori.COLORS[colorIndex]));
					}
				}
			});
		}
		// Shows the starting color once; later changes are written by the click listener above.
		TextView textColor = (TextView)findViewById(R.id.textColor);					
		if (textColor!=null){
			textColor.setText("0x"+Integer.toHexString(Territori.COLORS[colorIndex]));
		}
		LinearLayout btnAccept = (LinearLayout)findViewById(R.id.btnAccept);
		if (btnAccept !=null){
			btnAccept.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {					
					// The codes are re-read from the fields because the watchers update only the
					// views, while tipus, difficulty, continent and colorIndex are already kept
					// current by onActivityResult and the color click.
					if (eCode !=null){
						code = eCode.getText().toString();
					}
					if (eCountryCode !=null){
						countryCode = eCountryCode.getText().toString();
					}
					Intent intent = new Intent();
					intent.putExtra("CODE", code);      
					intent.putExtra("COUNTRY_CODE", countryCode);      
					intent.putExtra("INDEX", index);
					intent.putExtra("TIPUS", tipus);
					intent.putExtra("DIFFICULTY", difficulty);
					intent.putExtra("CONTINENT", continent);
					intent.putExtra("COLOR", colorIndex);
					// Uses MainActivity's own result constants rather than Activity.RESULT_OK.
					setResult(MainActivity.RETURN_ACCEPT, intent);
					finish();
				}
			});
		}
		LinearLayout btnCancel = (LinearLayout)findViewById(R.id.btnCancel);
		if (btnCancel !=null){
			btnCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {					
					// Cancel returns no Intent, so none of the edits reach the caller.
					setResult(MainActivity.RETURN_CANCEL);
					finish();
				}
			});
		}        		
    }

    /**
     * The back key is consumed (true is returned) and ends the screen exactly like Cancel; every
     * other key goes to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {        
    	boolean retorn = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {            
        	setResult(MainActivity.RETURN_CANCEL);
        	finish();        	         
        }else{
        	retorn = super.onKeyDown(keyCode, event);
        }
        return retorn;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);    	
    	// RESULT_OK is -1, which can never be a valid combo position, so that branch does nothing;
    	// every other code is checked against the matching names array below.
    	if (resultCode == Activity.RESULT_OK) {
    	}else{
    		// The combo returns the selected index as the result code
    		if (requestCode == REQUEST_TIPUS){
    			// For example, a result code of 2 with at least three type names sets tipus to 2
    			// and shows its localized name; a code past the end is ignored.
    			if (resultCode>=0 && resultCode<Territori.TIPUS_NAMES.length ){
    				tipus = resultCode;
    				String name = getResources().getString( Territori.TIPUS_NAMES[tipus]);
    				EditText cbTipus = (EditText)findViewById(R.id.cbTipus);    				
    				if (cbTipus!=null){
    					cbTipus.setText(name);
    				}
    			}
    		}else if (requestCode == REQUEST_DIFICULTAT){
    			if (resultCode>=0 && resultCode<Territori.DIFFICULTY_NAMES.length ){
    				difficulty = resultCode;
    				String name = getResources().getString( Territori.DIFFICULTY_NAMES[difficulty]);
    				EditText cbDificultat = (EditText)findViewById(R.id.cbDificultat);    				
    				if (cbDificultat!=null){
    					cbDificultat.setText(name);
    				}
    			}
    		}else if (requestCode == REQUEST_CONTINENT){
    			if (resultCode>=0 && resultCode<Territori.CONTINENT_NAMES.length ){
    				continent = resultCode;
    				EditText cbContinent = (EditText)findViewById(R.id.cbContinent);    				
    				String name = getResources().getString(Territori.CONTINENT_NAMES[continent]);
    				if (cbContinent!=null){
    					cbContinent.setText(name);
    				}
    			}    			
    		}
    	}
    }

	/**
	 * These request codes tell onActivityResult which combo answered; each must stay distinct.
	 */
	static public final int REQUEST_TIPUS = 1;
	static public final int REQUEST_DIFICULTAT = 2;
	static public final int REQUEST_CONTINENT = 3;		
	/**
	 * Every caller here passes a null sub-caption and asks for the cancel button; the strings
	 * array is shown in order, so its positions must match the Territori arrays.
	 */
	public void openComboActivity(int requestCode, String caption, String secondCaption, boolean showCancelButton, String [] strings){    	    	    		    	
		Intent intent = new Intent(this, ComboActivity.class);		       
		intent.putExtra("CAPTION", caption );
		intent.putExtra("SUBCAPTION", secondCaption);
		intent.putExtra("STRINGS", strings);
		intent.putExtra("SHOW_CANCEL_BUTTON", showCancelButton);
		this.startActivityForResult( intent, requestCode );
	}

	// Looks up a string resource by its name; null if there is none
	public String getStringResource(String code){
		String retorn = null;
		// getIdentifier returns 0 when the app package has no string resource with that name,
		// which is the case tested next.
		int id = getResources().getIdentifier(code, "string", getPackageName());
		if (id!=0){
			retorn = getResources().getString(id);
		}
		return retorn;
	}

	/**
	 * Labels are built in the same order as Territori.CONTINENT_NAMES, so the position picked in
	 * the combo equals the index stored in continent.
	 */
	public String[] getContinentNames() {
		int numContinents = Territori.CONTINENT_NAMES.length;
		String [] names = new String [numContinents];
		for(int i = 0; i < numContinents; i++){			
			names[i] = getResources().getString(Territori.CONTINENT_NAMES[i]);			
		}				
		return names;
	}

	/**
	 * Same ordering rule as getContinentNames, so a picked position maps straight to tipus.
	 */
	public String[] getTipusNames() {
		int numTipus = Territori.TIPUS_NAMES.length;
		String [] names = new String [numTipus];
		for(int i = 0; i < numTipus; i++){			
			names[i] = getResources().getString(Territori.TIPUS_NAMES[i]);			
		}				
		return names;		
	}

	/**
	 * Same ordering rule, so a picked position maps straight to difficulty.
	 */
	public String[] getDifficultNames() {
		int numDificultats = Territori.DIFFICULTY_NAMES.length;
		String [] names = new String [numDificultats];
		for(int i = 0; i < numDificultats; i++){			
			names[i] = getResources().getString( Territori.DIFFICULTY_NAMES[i]);			
		}				
		return names;		
	}	
}
