/*
 * Runs the whole quiz app from one activity. A single LinearLayout surface is cleared and
 * re-inflated with a page layout: logo, main menu, game, records, option picker, messages,
 * policies, vote and update notices. The refresh methods then bind views and touch listeners for
 * whichever page is current. A GameView instance holds the map and quiz state; this activity
 * starts games on it, reads scores back when a game ends, and hosts it inside the game page.
 * Settings, personal bests and flags live in SharedPreferences, while the online ranking is
 * fetched on a background thread and handed back as action bundles through the handler. Child
 * activities report back through onActivityResult, keyed by the REQUEST_ codes.
 */
package com.selnolor.catalunyaquiz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cat.lib.cript.CriptUtils;
import cat.lib.errors.ErrorEx;
import cat.lib.files.FileUtils;
import cat.lib.tcpIP.HttpUtils;
import cat.lib.utils.NumberToString;
import cat.lib.utils.StreamUtils;
import cat.lib.utils.StringToNumber;
import cat.lib.utils.StringUtils;

import com.selnolor.catalunyaquiz.classes.ApiTransport;
import com.selnolor.catalunyaquiz.classes.Pregunta;
import com.selnolor.catalunyaquiz.classes.Record;
import com.selnolor.catalunyaquiz.classes.Territori;
import com.selnolor.catalunyaquiz.utils.AppUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.qcervol.mypubli.jdk.AppParams;
import com.qcervol.mypubli.jdk.PubliInterface;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class MainActivity extends Activity implements AppActivity,PubliInterface {
	
	//-----------------------------------------------------
	// Constants
	//-----------------------------------------------------
	public static final String APP_PACKAGE           = "com.selnolor.catalunyaquiz";
	public static final String FILES_FOLDER          = "sdcard/Android/data/com.selnolor.catalunyaquiz/cache";
	/**
	 * Base address of the ranking service. The JVM system property records.url replaces the
	 * default when it is set, and onGetRecords appends the folder apis to it.
	 */
	public static final String RECORDS_URL           = System.getProperty("records.url", "http://www.samplestudio.example/recordsweb2");
	public static final String POLICIES_URL          = "https://samplestudio.example/publicitat2/privatePolicyNoAds.xml";
	public static final String NOTYX_FACEBOOK        = "http://www.facebook.com/samplestudio";
	public static final String GOOGLE_PLAY           = "https://play.google.com/store/apps/details?id=com.selnolor.catalunyaquiz";
	
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult to
	 * route each child activity's result.
	 */
	public static final int REQUEST_GAME_OVER           = 10;
	public static final int REQUEST_DIFICULTAT          = 1;
	public static final int REQUEST_TERRITORI           = 9;
	public static final int REQUEST_GAME_SCORE          = 3;
	public static final int REQUEST_DISPLAY_PROPERTIES  = 11;
	
	/**
	 * Result codes read from child activities. RETURN_NONE has the same value, -1, as the
	 * platform's RESULT_OK, and onActivityResult drops that value before it looks at the request
	 * code.
	 */
	public static final int RETURN_ACCEPT    = 1;
	public static final int RETURN_CANCEL    = 0;
	public static final int RETURN_NONE      = -1;
	
	public static final int RECORD_DONT_SAVE = 0;
	public static final int RECORD_SAVE      = 1;
	
	public static final int TERRITORI_DONT_SAVE = 0;
	public static final int TERRITORI_SAVE      = 1;
	
	/**
	 * Language index values; they index CODI_IDIOMES, so CODI_IDIOMES[IDIOMA_ESPANYOL] is ES.
	 */
	public static final int IDIOMA_CATALA    = 0;
	public static final int IDIOMA_ESPANYOL  = 1;
	
	/**
	 * Page ids stored in page. changePage maps each one to a layout. PAGE_NEED_UPGRADE and
	 * PAGE_NEW_PACKAGE share one layout and differ only in how refresh binds its buttons.
	 */
	public static final int PAGE_MAIN_MENU     = 0;
	public static final int PAGE_GAME          = 1;
	public static final int PAGE_COMBOBOX      = 2;
	public static final int PAGE_RECORDS       = 3;
	public static final int PAGE_POLICIES      = 4;
	public static final int PAGE_LOGO          = 5;
	public static final int PAGE_VOTE          = 6;
	public static final int PAGE_GAME_MESSAGE  = 7;
	public static final int PAGE_NEED_UPGRADE  = 10;
	public static final int PAGE_NEW_PACKAGE   = 11;
	
	/**
	 * States of the start-up logo animation. refreshLogo moves WAITING_START to ZOOMING when it
	 * starts the zoom, and the animation end sets COMPLETED, which initPublicitat requires before
	 * it leaves the logo page.
	 */
	public final int LOGO_WAITING_START = 0;
	public final int LOGO_ZOOMING       = 1;
	public final int LOGO_COMPLETED     = 2;

	/**
	 * Game codes sent as the game parameter to the ranking service, indexed by game mode through
	 * getCodiRecord. SETTING_MY_RECORD and SETTING_HIDE_MESSAGE below use the same index order, so
	 * all three arrays keep five entries in matching order.
	 */
	public static final String[] CODI_RECORD = {
		"CatalunyaQuiz.Atlas",
		"CatalunyaQuiz.Trial",
		"CatalunyaQuiz.Championship",
		"CatalunyaQuiz.Flags",
		"CatalunyaQuiz.Monuments"
	};
	
	/**
	 * Preference keys that hold each mode's personal best as Gson JSON; initMyRecord reads them
	 * and saveRecord writes them.
	 */
	public static final String[] SETTING_MY_RECORD = {
		"com.selnolor.catalunyaquiz.record.atlas",
		"com.selnolor.catalunyaquiz.record.trial",
		"com.selnolor.catalunyaquiz.record.championShip",
		"com.selnolor.catalunyaquiz.record.flags",
		"com.selnolor.catalunyaquiz.record.monuments"
	};
	
	/**
	 * Preference keys for the per-mode flags that skip the start message. The load and save loops
	 * start at index 1, so the first key is neither read nor written here.
	 */
	public static final String[] SETTING_HIDE_MESSAGE = {
		"com.selnolor.catalunyaquiz.hideMessageAtlas",
		"com.selnolor.catalunyaquiz.hideMessageTrial",
		"com.selnolor.catalunyaquiz.hideMessageChampionShip",
		"com.selnolor.catalunyaquiz.hideMessageFlags",
		"com.selnolor.catalunyaquiz.hideMessageMonuments"
	};

	public final String[] CODI_IDIOMES = {"CA", "ES"};
	public final String[] CODI_DIFICULTAT = {"MF", "FA", "MI", "DI", "MD", "EX"};
	
	/**
	 * Preference keys for the values saveConfig writes in one batch; saveConfigPolicies also
	 * writes SETTING_POLICIES on its own.
	 */
	public static final String SETTING_IDIOMA                   = "com.selnolor.catalunyaquiz.idioma";
	public static final String SETTING_CONTADOR_PARTIDES        = "com.selnolor.catalunyaquiz.partides2";
	public static final String SETTING_ID_USER                  = "com.selnolor.catalunyaquiz.idUser";
	public static final String SETTING_USER_NAME                = "com.selnolor.catalunyaquiz.userName";
	public static final String SETTING_POLICIES                 = "com.selnolor.catalunyaquiz.policies4";
	public static final String SETTING_GOOGLE_PLAY_VOTED        = "com.selnolor.catalunyaquiz.votat3";
	
	public static final int TIPUS_DIFICULTAT     = 1;
	
	/**
	 * Host layout that changePage empties and then inflates each page into.
	 */
	private LinearLayout surface = null;
	/**
	 * Handed to appParams as its surface in onCreate; this class does not otherwise draw into it.
	 */
	private LinearLayout publiSurface = null;
	/**
	 * Self reference that the anonymous listeners and the background ranking thread use to reach
	 * the activity.
	 */
	private MainActivity activity = null;
	private GameView gameView = null;
	private AppHandler handler = null;
	private SharedPreferences settings = null;
	private Gson json = null;
	private AppParams appParams = null;
	
	private int logoNotyxStatus = LOGO_WAITING_START;
	private boolean appFocused = false;
	/**
	 * Current page id. Starting at -1 makes the first refresh(PAGE_LOGO) count as a page change,
	 * so that call inflates the layout.
	 */
	private int page = -1;
	/**
	 * Launch counter loaded from preferences. onCreate tests it for the vote prompt and then
	 * increments it; saveConfig persists it.
	 */
	private int partides = 0;
	
	private boolean googlePlayVoted = false;
	
	private String name = null;
	private String idUser = null;
	private String userName = null;
	/**
	 * One flag per game mode. When a flag is true, the start message page is skipped and the game
	 * begins straight from the main menu button.
	 */
	private boolean[] hideGameMessage = null;
	
	/**
	 * showPolicies is persisted. showVote lives only in memory for this launch: onCreate chooses
	 * it and initPublicitat reads it.
	 */
	private boolean showPolicies = false;
	private boolean showVote     = false;

	/**
	 * Lookup table of dp-to-pixel values for 0 to MAX_SIZES-1, filled once by initSizes. getPixels
	 * computes values outside that range directly.
	 */
	public int[] sizeInPx = null;
	private float SCALE = 0;
	private final int MAX_SIZES = 200;
	
	//Records
	private Record[] records = null;
	/**
	 * Ranking results written by the background thread in onGetRecords: the list, plus the
	 * server's row for this user when one is returned.
	 */
	private Record currentRecord = null;
	private Record[] myRecords = null;
	/**
	 * Session cookie from the ranking server, sent back on each request so consecutive calls share
	 * one session.
	 */
	private String sessionIdRecords = null;
	/**
	 * True while a ranking request runs; while it is set, refreshRecords shows the progress area
	 * instead of the list.
	 */
	private boolean recordsWorking = false;
	/**
	 * Game mode whose ranking is requested and shown. It also indexes myRecords and CODI_RECORD,
	 * so it must stay within 0 to 4.
	 */
	private int currentGameMode = GameView.MODE_TRIAL;
	
	//ComboBox
	private int comboPosX = 0;
	/**
	 * Start point of a press on a combo option. -1 marks a press already cancelled by a move of 40
	 * px or more.
	 */
	private int comboPosY = 0;
	/**
	 * Contents of the option picker page, set by the language button before
	 * refresh(PAGE_COMBOBOX). comboTema also serves as the appParams extra key that receives the
	 * chosen index.
	 */
	private String comboTema = null;
	private String comboTitle = null;
	private String[] comboOptions = null;
	private int[] comboIcons = null;
	
	//Països
	private Locale smartphoneLocale = null;
	/**
	 * Country shown in the ranking title. The Buf copies keep the device country, so changeIdioma
	 * can restore it after Catalan has overridden countryCode with cat.
	 */
	private String countryCode = null;
	private String countryName = null;
	private String countryCodeBuf = null;
	private String countryNameBuf = null;
	
	/****************************************************************
	 * onCreate
	 ****************************************************************
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, otherwise the platform throws,
		// so the full-screen setup comes first.
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN
		);

		setContentView(R.layout.activity_main);
		
		activity = this;
		
		// Fills the pixel table before anything calls getPixels.
		initSizes(getResources().getDisplayMetrics().density);
		
		json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		
		//Obtenim el país de l'smartphone
		smartphoneLocale = Locale.getDefault();
		// The country comes from the device locale in lower case. When the locale has no country,
		// Catalan values are used instead.
		countryCode = StringUtils.toLowerCase(smartphoneLocale.getCountry());
		countryName = smartphoneLocale.getDisplayCountry();
		if (StringUtils.isEmpty(countryCode)){
			countryCode = "ca";//Prioritzem el català
		}
		if (StringUtils.isEmpty(countryName)){
			countryName = "Catalunya";//Prioritzem el nom del país en català
		}
		countryCodeBuf = countryCode;
		countryNameBuf = countryName;

		settings = getPreferences(MODE_PRIVATE);
		// The stored language index is checked against CODI_IDIOMES; an index of 2 or more falls
		// back to Catalan.
		int idioma = settings.getInt(SETTING_IDIOMA, IDIOMA_CATALA);
		if (idioma >= CODI_IDIOMES.length) idioma = IDIOMA_CATALA;
		partides = settings.getInt(SETTING_CONTADOR_PARTIDES, partides);
		idUser = settings.getString(SETTING_ID_USER, null);
		userName = settings.getString(SETTING_USER_NAME, null);
		googlePlayVoted = settings.getBoolean(SETTING_GOOGLE_PLAY_VOTED, false);
		showPolicies = settings.getBoolean(SETTING_POLICIES, true);
		
		// Sized to five, one flag per game mode, matching SETTING_HIDE_MESSAGE.
		hideGameMessage = new boolean[5];
		for (int i=1; i<hideGameMessage.length; i++){
			hideGameMessage[i] = settings.getBoolean(SETTING_HIDE_MESSAGE[i], false);
		}
		//En mode ATLAS mai es mostra el missatge inicial
		hideGameMessage[GameView.MODE_LEARNING] = true;
		
		surface = (LinearLayout) findViewById(R.id.surface);
		publiSurface = (LinearLayout) findViewById(R.id.publiSurface);
		handler = new AppHandler(this);
		
		//****************************************************
		//  APP params
		//****************************************************

		appParams = new AppParams(this, getPackageName());
		appParams.setDefaultBannerNetwork(0);
		appParams.setDeveloper("Sample Studio");
		appParams.setSurface(publiSurface);
		appParams.setShowPolicies(0);
		// appParams is initialised before putExtra so the language index is available to
		// changeIdioma further down. changeIdioma reads the index back from appParams, not from
		// the local variable.
		appParams.init();
		appParams.putExtra("idioma", idioma);
		
		// A missing user id is replaced by a random UUID. The saveConfig call inside changeIdioma
		// later in onCreate persists it, so the id stays the same on later launches.
		if (StringUtils.isEmpty(idUser)){
			idUser = UUID.randomUUID().toString();
		}

		//Recupera el record de cada mode de joc
		currentGameMode = GameView.MODE_TRIAL;
		// One personal best per game mode, each tagged with this user's id and stored name. A
		// later addRecord and the own-row highlight in refreshRecords rely on these values.
		myRecords = new Record[SETTING_MY_RECORD.length];
		for (int i=0; i<SETTING_MY_RECORD.length; i++){
			myRecords[i] = initMyRecord(settings.getString(SETTING_MY_RECORD[i], null));
			myRecords[i].setIdUser(idUser);
			myRecords[i].setNom(userName);
		}

		// Runs while gameView is still null. It only sets the locale and country fields and saves
		// the config; territory names are not touched.
		changeIdioma();

		//Inicialitzem el joc
		gameView = new GameView(activity);
		refresh(PAGE_LOGO);
		// The vote page is flagged when the count is 3, 13, 23 and so on. For example, a stored
		// count of 13 sets showVote and then becomes 14. The prompt is skipped once the user has
		// gone to the store page.
		if (!googlePlayVoted){
			if (partides % 10 == 3){
				showVote = true;
			}
		}
		// Incremented after saveConfig has already run inside changeIdioma, so the new count
		// reaches preferences only at the next saveConfig, for example in finish.
		partides++;
		
	}

	/****************************************************************
	 * initSizes
	 ****************************************************************
	 */
	private void initSizes(Float scale){
		// Each entry rounds i times the density. At density 1.5, entry 7 is 7*1.5+0.5 = 11.0,
		// giving 11. The table is built only once, but SCALE is updated on every call.
		SCALE = scale;
		if (sizeInPx == null){
			sizeInPx = new int[MAX_SIZES];
			for (int i=0; i<MAX_SIZES; i++){
				sizeInPx[i] = (int) (i * scale + 0.5f);
			}
		}
	}
	
	/****************************************************************
	 * onResume
	 ****************************************************************
	 */
	@Override
	public void onResume() {
		super.onResume();

		appFocused = true;

		// Returning to the game page, for example after a child activity closes, redraws the game
		// view.
		if (page == PAGE_GAME){
			if (gameView != null){
				gameView.refresh();
			}
		}

	}

	/****************************************************************
	 * onPause
	 ****************************************************************
	 */
	@Override
	public void onPause() {
		super.onPause();

		appFocused = false;
		
	}
	
	/****************************************************************
	 * onDestroy
	 ****************************************************************
	 */
	@Override
	public void onDestroy() {

		//Restauramos el idioma original del smartphone.
		changeIdioma(smartphoneLocale);
		//Destruimos el publicitat
		appParams.destroy();
		
		System.gc();
		
		super.onDestroy();

	}

	/****************************************************************
	 * onGameOver
	 ****************************************************************
	 */
	@Override
	public void onGameOver(){
		
		// Stops the game first so the score cannot change while the result dialog is built.
		gameView.stopGame();
		// Trial mode reports the raw score with no decimals; the other modes turn it into a mark
		// out of ten.
		if (gameView.isTrialGameMode()){
			int score = gameView.getScore();
			String points = NumberToString.toNumber(score, 0);
			openComboQuery(
				REQUEST_GAME_OVER,
				getResources().getString(R.string.gameOverTitle),
				StringUtils.substString
					(getResources().getString(R.string.gameOver_nota_trial),
					"#SCORE#", points, (byte) 1),
				null,
				true,
				false
			);
		} else {
			// Mark = 10 × score / maximum. For example, 37 of 50 gives 7.4, which selects the "at
			// least 6" text. With both values zero the division gives NaN, which is reset to 0;
			// negative marks are also clamped to 0.
			double nota = 10.00 * gameView.getScore() / gameView.getMaxPossibleScore();
			if (Double.isNaN(nota)) nota = 0;
			if (nota < 0) nota = 0;
			
			String points = NumberToString.toNumber(nota, 2);
			String subText = null;
			// Bands are checked from the top: 9, 7.5, 6, 5, 4 and 3, and anything lower uses the
			// zero text. Each text has its #SCORE# placeholder replaced by the mark with two
			// decimals.
			if (nota >= 9){
				subText = StringUtils.substString
						(getResources().getString(R.string.gameOver_nota_9),
						"#SCORE#", points, (byte) 1);
			} else if (nota >= 7.5){
				subText = StringUtils.substString
						(getResources().getString(R.string.gameOver_nota_75),
						"#SCORE#", points, (byte) 1);
			} else if (nota >= 6){
				subText = StringUtils.substString
						(getResources().getString(R.string.gameOver_nota_6),
						"#SCORE#", points, (byte) 1);
			} else if (nota >= 5){
				subText = StringUtils.substString
						(getResources().getString(R.string.gameOver_nota_5),
						"#SCORE#", points, (byte) 1);
			} else if (nota >= 4){
				subText = StringUtils.substString
						(getResources().getString(R.string.gameOver_nota_4),
						"#SCORE#", points, (byte) 1);
			} else if (nota >= 3){
				subText = StringUtils.substString
						(getResources().getString(R.string.gameOver_nota_3),
						"#SCORE#", points, (byte) 1);
			} else {
				subText = StringUtils.substString
						(getResources().getString(R.string.gameOver_nota_0),
						"#SCORE#", points, (byte) 1);
			}
	
			// The dialog offers only accept. Its result comes back as REQUEST_GAME_OVER, and
			// onActivityResult then calls finishGame, so the record logic runs only after the user
			// dismisses the dialog.
			openComboQuery(
				REQUEST_GAME_OVER,
				getResources().getString(R.string.gameOverTitle),
				subText,
				null,
				true,
				false
			);
			
		}
	}

	/****************************************************************
	 * onKeyDown
	 ****************************************************************
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean out = false;
		
		// Back is always consumed here. Pages without a branch, such as the policies page, ignore
		// it, and so does the logo page while the game view is still loading.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			out = true;

			if (page == PAGE_MAIN_MENU) {

				// Leaving the app from the main menu, and from the forced new package page, is
				// left to appParams.
				appParams.exit();

			} else if (page == PAGE_GAME) {

				// Edits made in edit mode are saved before the game stops and the menu is shown.
				if (gameView.isEditMode()){
					gameView.saveTerritoris();
				}
				gameView.stopGame();
				appParams.showPopup();
				refresh(PAGE_MAIN_MENU);
				
			} else if (page == PAGE_RECORDS) {
				
				refresh(PAGE_MAIN_MENU);
				
			} else if (page == PAGE_LOGO && gameView.isInitialitzated()) {
				
				refresh(PAGE_MAIN_MENU);
				
			} else if (page == PAGE_COMBOBOX) {
				
				refresh(PAGE_MAIN_MENU);
				
			} else if (page == PAGE_GAME_MESSAGE) {
				
				refresh(PAGE_MAIN_MENU);
				
			} else if (page == PAGE_VOTE) {
				
				refresh(PAGE_MAIN_MENU);
				
			} else if (page == PAGE_NEED_UPGRADE) {
				
				refresh(PAGE_MAIN_MENU);
				
			} else if (page == PAGE_NEW_PACKAGE) {
				
				appParams.exit();
				
			}
		} else {
			out = super.onKeyDown(keyCode, event);
		}

		return out;
	}

	/****************************************************************
	 * finish
	 ****************************************************************
	 */
	@Override
	public void finish(){

		// Saves settings first, then disposes and drops the game view before the platform finishes
		// the activity. The FINISH action and the new package button also end up here.
		saveConfig();
		if (gameView != null){
			gameView.dispose();
		}
		gameView = null;
		
		super.finish();
		
	}

	/****************************************************************
	 * onHandle
	 ****************************************************************
	 */
	@Override
	public void onHandle(AppParams params, String action, String text) {

		// Packs the action, plus the text as value when it is non-empty, into a Bundle and posts
		// it to the handler. refresh(Bundle) recognises the names REFRESH, NEW_RECORD,
		// REFRESH_PREGUNTA, INIT_PUBLICITAT and FINISH.
		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putString("action", action);
		if (StringUtils.isNotEmpty(text)) {
			b.putString("value", text);
		}
		msg.setData(b);
		handler.sendMessage(msg);
	
	}

	/****************************************************************
	 * onActivityResult
	 ****************************************************************
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		
		// A result of -1 ends handling here, whatever the request code.
		if (resultCode == RETURN_NONE) return;
		
		// The territory info page returns edited fields for the territory at INDEX. An index
		// outside the game view's array leaves all territories untouched, but the page is still
		// refreshed.
		if (requestCode == REQUEST_TERRITORI) {
			if (resultCode == RETURN_ACCEPT) {
				String code = data.getStringExtra("CODE");
				String countryCode = data.getStringExtra("COUNTRY_CODE");
				int tipus = data.getIntExtra("TIPUS", 0);
				int index = data.getIntExtra("INDEX", -1);
				int dificultat = data.getIntExtra("DIFFICULTY", 0);
				int continent = data.getIntExtra("CONTINENT", 0);
				int color = data.getIntExtra("COLOR", 0);
		
				if (gameView != null) {
					
					Territori[] territoris = gameView.getTerritoris();
					if (index >= 0 && index < territoris.length) {
						territoris[index].setCode(code);
						territoris[index].setCountryCode(countryCode);
						territoris[index].setTipus(tipus);
						territoris[index].setDificultat(dificultat);
						territoris[index].setContinent(continent);
						territoris[index].setColor(color);
						// Population and area are not read from the intent. They are looked up as
						// string resources named after the code: code abc reads abc_poblacio and
						// abc_superficie, each defaulting to 0 when missing or not numeric.
						int poblacio = getIntResource(code + "_poblacio", 0);
						int superficie = getIntResource(code + "_superficie", 0);
						territoris[index].setPoblacioSuperficie(poblacio, superficie);
						// Names are resolved again for the current language because the code may
						// have changed.
						gameView.initNomTerritoriByLang(territoris[index]);
					}
					
				}
		
				refresh();
		
			}
		} else if (requestCode == REQUEST_GAME_OVER) {

			// Any result from the game over dialog that gets past the check above goes on to
			// finishGame.
			finishGame();

		} else if (requestCode == REQUEST_GAME_SCORE) {
			
			// The score entry page returns the name typed and the score. A non-empty name becomes
			// the user name for every mode and is saved at once.
			if (resultCode == RETURN_ACCEPT) {
		
				String name = data.getStringExtra("NAME");
				int score   = data.getIntExtra("SCORE", 0);
				currentGameMode = data.getIntExtra("GAME_MODE", GameView.MODE_TRIAL);
				if (StringUtils.isNotEmpty(name)) {
					userName = name;
					for (int i=0; i<myRecords.length; i++){
						myRecords[i].setNom(name);
					}
					saveConfig();
				} else {
					// An empty name is sent to the server as noname but not stored, so the next
					// high score opens the entry page again.
					name = "noname";
				}
				// A negative score skips the upload; zero or more is submitted through addRecord
				// for the returned game mode.
				if (score >= 0){
					onGetRecords("addRecord",name,score,currentGameMode);
				}
		
			}
		} else if (requestCode == REQUEST_DISPLAY_PROPERTIES) {
			
			// Applies the display options chosen on the properties page. Missing extras fall back
			// to map type 0, colour type 0 and all overlays shown.
			gameView.setTipusMapa(data.getIntExtra("TIPUS_MAPA", 0));
			gameView.setTipusColor(data.getIntExtra("TIPUS_COLOR", 0));
			gameView.setShowCiutats(data.getBooleanExtra("SHOW_CIUTATS", true));
			gameView.setShowCims(data.getBooleanExtra("SHOW_CIMS", true));
			gameView.setShowRius(data.getBooleanExtra("SHOW_RIUS", true));
			
		}
		
	}

	/****************************************************************
	 * getCodiRecord
	 ****************************************************************
	 */
	public String getCodiRecord(int index){
		
		// There is no bounds check: index must be a game mode from 0 to 4.
		return CODI_RECORD[index];
		
	}
	
	/****************************************************************
	 * onGetRecords
	 ****************************************************************
	 */
	public void onGetRecords(final String fProcedure, final String fName, final int fScore, final int gameMode) {

		// Runs the whole ranking request on a new thread, and every UI update goes back through
		// the handler as a REFRESH or NEW_RECORD action. fProcedure is getRecords to read the list
		// or addRecord to submit a score; a negative fScore means no score is sent.
		new Thread(new Runnable() {

			@Override
			public void run() {

				// Clears the previous results and posts REFRESH first, so a records page already
				// on screen switches to the progress area while the request runs.
				recordsWorking = true;
				records = null;
				currentRecord = null;
				
				Message msg = handler.obtainMessage();
				Bundle b = new Bundle();
				b.putString("action", "REFRESH");
				msg.setData(b);
				handler.sendMessage(msg);

				InputStream in = null;
				HttpURLConnection con = null;
				ApiTransport transport = null;
				String response = null;
				String nom = fName;
				int score = fScore;
				Map<String,Object> map = null;
				ErrorEx error = new ErrorEx();
				// The endpoint is the records base with the folder apis appended; requests time
				// out after 5000 ms.
				String url = FileUtils.concatFolder( RECORDS_URL, "apis");
				final String UTF_8 = "utf-8";
				final int TIMEOUT = 5000;
		
				map = new HashMap<String,Object>();
				// Asks for 20 rows, which matches refreshRecord's cut-off: positions from 20
				// upwards are labelled +20.
				map.put("action", fProcedure);
				map.put("rows", 20);
				map.put("game",getCodiRecord(gameMode));
				// The name is included only when one is given; getRecords calls pass null.
				if (nom != null){
					map.put("name",nom);
				}
				if (score >= 0){
					//La puntuació s'envia xifrada juntament amb el seu MD5
					String sScore = NumberToString.toString(score);
					map.put("sco",CriptUtils.bookCript(sScore,error));
					map.put("crc",CriptUtils.md5Cript(sScore));
					// The user id is sent only together with a score, tying the submitted row to
					// this install's id.
					map.put("idUser",idUser);
				}
		
				con = HttpUtils.requestUrlConnection(
					url,
					1,
					HttpUtils.encodeParams(map),
					null,
					sessionIdRecords,
					TIMEOUT,
					error
				);
				// A new session cookie replaces the stored one; an empty one keeps the previous
				// session.
				String cookie = HttpUtils.getSessionId(con);
				if (!StringUtils.isEmpty(cookie)){
					sessionIdRecords = cookie;
				}
		
				in = HttpUtils.getInputStream(con,url,error);
				// The body is read only when a stream exists and no error has been recorded so
				// far. Otherwise response stays null and nothing is parsed.
				if (in != null){
					if (error.getError() == null){
						response = StreamUtils.inputStreamToString(in,UTF_8,error);
					}
				}
				// Disconnects in every case, after any body has been read.
				HttpUtils.disconnect(con,error);
				
				// Every parse failure is recorded in error the same way, so the code below treats
				// a malformed body like a failed request.
				try {
					if (response != null){
						transport = json.fromJson(response,ApiTransport.class);
					}
				} catch (JsonSyntaxException e) {
					error.setError("JSON_ERROR", 
						"DESCRIPTION: Error de serialització",
						"CODE: SYNTAX_ERROR",
						"EXCEPTION: "+e.getMessage()
					);
				} catch (JsonIOException e) {
					error.setError("JSON_ERROR", 
						"DESCRIPTION: Error de serialització",
						"CODE: SYNTAX_ERROR",
						"EXCEPTION: "+e.getMessage()
					);
				} catch (IllegalArgumentException e) {
					error.setError("JSON_ERROR", 
						"DESCRIPTION: Error de serialització",
						"CODE: SYNTAX_ERROR",
						"EXCEPTION: "+e.getMessage()
					);
				} catch (Exception e) {
					error.setError("JSON_ERROR", 
						"DESCRIPTION: Error de serialització",
						"CODE: SYNTAX_ERROR",
						"EXCEPTION: "+e.getMessage()
					);
				}
				
				// On success, the list and the user's own row are taken from the transport. When
				// the returned row has at least as many points as the stored best for this mode,
				// the stored best is raised and written to preferences.
				if (error.getError()==null){
					if (transport != null) {
						records = transport.getRecords();
						currentRecord = transport.getRecord();
						if (currentRecord != null){
							if (myRecords[gameMode] == null 
								|| currentRecord.getPunts() >=  myRecords[gameMode].getPunts()
							){
								myRecords[gameMode].setPunts(currentRecord.getPunts());
								saveRecord(gameMode);
							}
						}
					}
				}
				// An absent or failed result becomes an empty array, so refreshRecords shows the
				// empty-list line rather than the progress area.
				if (records == null){
					records = new Record[0];
				}
				recordsWorking = false;
				// A message is posted only when the records page is on screen or the server
				// returned the user's row. NEW_RECORD switches to the records page, so a new best
				// is shown even from the main menu.
				if (page == PAGE_RECORDS || currentRecord != null){
					msg = handler.obtainMessage();
					b = new Bundle();
					if (currentRecord != null) {
						b.putString("action", "NEW_RECORD");
					} else {
						b.putString("action", "REFRESH");
					}
					msg.setData(b);
					handler.sendMessage(msg);
				}
			}
		}).start();
		
	}

	/****************************************************************
	 * openComboQuery
	 ****************************************************************
	 */
	private void openComboQuery(int requestCode, String caption, String text, 
		String subText, boolean showAccept, boolean showCancel
	){
		
		// Opens the QueryActivity dialog with a caption, a message, an optional sub-message and
		// the buttons to show. Its result comes back to onActivityResult under requestCode.
		Intent intent = new Intent(activity, QueryActivity.class);
		intent.putExtra("CAPTION", caption);  
		intent.putExtra("MESSAGE", text);
		intent.putExtra("SUBMESSAGE", subText);
		intent.putExtra("SHOW_ACCEPT", showAccept);
		intent.putExtra("SHOW_CANCEL", showCancel);
		
		startActivityForResult(intent, requestCode);
		
	}

	/****************************************************************
	 * openDisplayProperties
	 ****************************************************************
	 */
	private void openDisplayProperties(){
		
		// Passes the game view's current display options so the properties page starts from them;
		// the same keys come back under REQUEST_DISPLAY_PROPERTIES.
		Intent intent = new Intent(activity, DisplayPropertiesActivity.class);

		intent.putExtra("TIPUS_MAPA", gameView.getTipusMapa());
		intent.putExtra("TIPUS_COLOR", gameView.getTipusColor());
		intent.putExtra("SHOW_CIUTATS", gameView.showCiutats());
		intent.putExtra("SHOW_CIMS", gameView.showCims());
		intent.putExtra("SHOW_RIUS", gameView.showRius());
		
		startActivityForResult(intent, REQUEST_DISPLAY_PROPERTIES);
		
	}

	/****************************************************************
	 * initMyRecord
	 ****************************************************************
	 */
	private Record initMyRecord(String json){
		
		// Turns a stored JSON string into a Record. A null string, a parse exception or a null
		// result all yield a new empty Record, so callers never get null. The parameter shadows
		// the field, hence this.json for the Gson instance.
		Record out = null;

		try{
			if (json != null) out=this.json.fromJson(json,Record.class);
		}catch(Exception e){
		}
		if (out==null) out=new Record();
		
		return out;
		
	}

	/****************************************************************
	 * finishGame
	 ****************************************************************
	 */
	public void finishGame(){
		
		// Shows the menu and stops the game view before deciding whether the finished game
		// produced a record.
		refresh(PAGE_MAIN_MENU);
		gameView.stop();
		// Only championship, trial and flags games can submit records; other modes go straight to
		// the appParams popup.
		if (gameView.isChampionshipGameMode() || gameView.isTrialGameMode() || gameView.isFlagsGameMode()){
			int score = gameView.getScore();
			// Championship and flags store the mark times 100 as an integer, so a mark of 8.4
			// becomes 840, while trial keeps its raw score. refreshRecord divides by 100 again for
			// display.
			if (gameView.isChampionshipGameMode() || gameView.isFlagsGameMode() || gameView.isMonumentsGameMode()){
				score = (int) (gameView.getNota() * 100);
			}
			currentGameMode = gameView.getGameMode(); 
			// A score counts only if it is positive and beats the stored personal best for this
			// mode. Without a user name, the score entry page collects one first, and its result
			// then calls onGetRecords.
			if (score > myRecords[currentGameMode].getPunts() && score > 0) {
				if (StringUtils.isEmpty(userName)){
					openGameScoreActivity(score, currentGameMode);
				} else {
					//get records
					onGetRecords(
						"addRecord", 
						myRecords[currentGameMode].getNom(), 
						score, 
						currentGameMode
					);
				}
			} else {
				appParams.showPopup();
			}
		} else {
			appParams.showPopup();
		}
		
	}

	/****************************************************************
	 * changeIdioma
	 ****************************************************************
	 */
	private void changeIdioma(Locale locale) {

		// Sets the JVM default locale and pushes a configuration with that locale into the base
		// context's resources, so later getString calls return that language's strings.
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, null);
		
	}
	
	/****************************************************************
	 * changeIdioma
	 ****************************************************************
	 */
	private void changeIdioma() {

		//Canviem l'idioma a l'app
		int idioma = appParams.getIntExtra("idioma");
		// Maps the language index through CODI_IDIOMES to a lower-case locale code, ca or es.
		String idiomaCode = StringUtils.toLowerCase(CODI_IDIOMES[idioma]);
		// Catalan forces the ranking country to cat and Catalunya. Another language restores the
		// device country only if cat was set: a device in Spain shows es again after leaving
		// Catalan, with the name taken from countryNameBuf.
		if (idioma == IDIOMA_CATALA){
			countryCode = "cat";
			countryName = "Catalunya";
		} else if (StringUtils.equals(countryCode, "cat", true)){
			//Recuperem el countryCode per visualitzar els rècords de l'autèntic país de l'usuari
			countryCode = countryCodeBuf;
			countryName = countryNameBuf;
		}
		changeIdioma(new Locale(idiomaCode));
		// Saves straight away so the chosen language survives a restart.
		saveConfig();
		// Territory names are resolved again only once the game view has finished loading.
		if (gameView != null && gameView.isInitialitzated()){
			gameView.initNomTerritorisByLang();
		}
		
	}

	/****************************************************************
	 * saveConfig
	 ****************************************************************
	 */
	private void saveConfig() {

		// Writes all general settings in one commit. The language index is read from appParams,
		// where the option picker stores it.
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(SETTING_IDIOMA, appParams.getIntExtra("idioma"));
		editor.putInt(SETTING_CONTADOR_PARTIDES, partides);
		editor.putBoolean(SETTING_GOOGLE_PLAY_VOTED, googlePlayVoted);
		editor.putString(SETTING_ID_USER, idUser);
		editor.putString(SETTING_USER_NAME, userName);
		editor.putBoolean(SETTING_POLICIES, showPolicies);
		editor.commit();
		
	}

	/****************************************************************
	 * saveConfigPolicies
	 ****************************************************************
	 */
	private void saveConfigPolicies() {

		// Writes only the policies flag, so the policies page can persist it without saving the
		// rest.
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(SETTING_POLICIES, showPolicies);
		editor.commit();
		
	}

	/****************************************************************
	 * saveRecord
	 ****************************************************************
	 */
	private void saveRecord(int gameMode){
		
		// Serialises one mode's personal best. When the record is null or serialisation throws,
		// null is stored under the key, and initMyRecord later reads that back as an empty Record.
		String json = null;
		Record record = myRecords[gameMode];
		
		if (record != null){
			try {
				json = activity.getJson().toJson(record);
			} catch(Exception e){
				json = null;
			}
		}
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(SETTING_MY_RECORD[gameMode], json);
		editor.commit();
		
	}

	/****************************************************************
	 * saveHideGameMessages
	 ****************************************************************
	 */
	private void saveHideGameMessages() {

		SharedPreferences.Editor editor = settings.edit();
		// Uses the same index range as the load loop in onCreate: entries 1 to 4.
		for (int i=1; i<hideGameMessage.length; i++){
			editor.putBoolean(SETTING_HIDE_MESSAGE[i], hideGameMessage[i]);
		}
		editor.commit();
		
	}

	/****************************************************************
	 * changePage
	 ****************************************************************
	 */
	public void changePage(int fPage) {

		// page is updated before inflation, so the next refresh(int) call compares against the new
		// value.
		page=fPage;
		
		// An unknown page id leaves layoutId at -1: the surface is emptied and nothing is
		// inflated.
		int layoutId = -1;

		if (fPage == PAGE_MAIN_MENU) {
			layoutId = R.layout.page_main_menu;
		}else if (fPage == PAGE_LOGO) {
			layoutId = R.layout.page_logo;
		}else if (fPage == PAGE_GAME) {
			layoutId = R.layout.page_game;
		} else if (fPage == PAGE_RECORDS) {
			layoutId = R.layout.page_records;
		} else if (fPage == PAGE_COMBOBOX) {
			layoutId = R.layout.page_combobox;
		} else if (fPage == PAGE_GAME_MESSAGE) {
			layoutId = R.layout.page_game_message;
		} else if (fPage == PAGE_NEW_PACKAGE) {
			layoutId = R.layout.page_new_version;
		} else if (fPage == PAGE_NEED_UPGRADE) {
			layoutId = R.layout.page_new_version;
		} else if (fPage == PAGE_POLICIES) {
			layoutId = R.layout.page_policies;
		} else if (fPage == PAGE_VOTE) {
			layoutId = R.layout.page_vote;
		} 
		
		//Traiem la vista del joc de la superfície
		LinearLayout gameSurface = (LinearLayout) findViewById(R.id.gameSurface);
		if (gameSurface != null){
			gameSurface.removeAllViews();
		}
		surface.removeAllViews();
		
		if (layoutId != -1) {
			LayoutInflater inflater = LayoutInflater.from(activity
					.getApplicationContext());
			// Inflating with attach set to true adds the page directly to surface, so the refresh
			// methods can look up its views by id on the activity.
			inflater.inflate(layoutId, surface, true);
		}

	}
	
	/**********************************************************
	 * openGameScoreActivity
	 **********************************************************
	 */
	public void openGameScoreActivity(int punts, int gameMode){
		
		// Prefills the score and the stored name for the mode. GAME_MODE comes from the game view,
		// not from the gameMode argument. Nothing opens when the game view is null.
		Intent intent = new Intent(activity, GameScoreActivity.class);

		if (gameView != null){
			intent.putExtra("SCORE", punts);
			intent.putExtra("NAME", myRecords[gameMode].getNom());
			intent.putExtra("GAME_MODE", gameView.getGameMode());
			activity.startActivityForResult(intent, REQUEST_GAME_SCORE);
		}
		
	}

	/**********************************************************
	 * shareToSocialApps
	 **********************************************************
	 */
	private void shareToSocialApps(){
		
		// Builds the share text from the share string by replacing #LINK# with the store address
		// and #APP_NAME# with the app name, then hands it to AppUtils.
		String link = GOOGLE_PLAY;
		String msg = StringUtils.substString(
			getResources().getString(R.string.share),
			"#LINK#", link, (byte) 1, 0, true
		);
		msg = StringUtils.substString(
			msg,
			"#APP_NAME#", getResources().getString(R.string.app_name), (byte) 1, 0, true
		);
		AppUtils.shareToSocialApps(this, getResources().getString(R.string.app_name),msg);
		
	}

	/**********************************************************
	 * initPublicitat
	 **********************************************************
	 */
	private void initPublicitat(){
		
		// Does nothing until the logo animation has completed. It is reached from the animation
		// end, from refreshLogo and from the INIT_PUBLICITAT action, so whichever of these happens
		// last moves the app past the logo.
		if (logoNotyxStatus == LOGO_COMPLETED){
			
			appParams.initPublicitat();

			// The next page is chosen in priority order: upgrade needed, then new package, then
			// policies (only when both the local flag and appParams ask for it), then the vote
			// prompt, else the main menu.
			if (appParams.getNeedUpgrade()){
				refresh(PAGE_NEED_UPGRADE);
			} else if (appParams.getNeedNewPackage()){
				refresh(PAGE_NEW_PACKAGE);
			} else if (showPolicies && appParams.getShowPolicies()){
				refresh(PAGE_POLICIES);
			} else if (showVote){
				refresh(PAGE_VOTE);
			} else {
				refresh(PAGE_MAIN_MENU);
			}
			
		}
		
	}

	//**********************************************************
	// getStringResource
	//**********************************************************
	public String getStringResource(String variable){

		// Looks up a string resource by name at run time. getIdentifier returns 0 for an unknown
		// name, and null is then returned.
		String out = null;
		int id = 0;
		
		id = activity.getResources().getIdentifier( variable, "string", activity.getPackageName());
		if (id != 0 ){
			out = activity.getResources().getString(id);
		}
		return out;
		
	}

	//**********************************************************
	// getIntResource
	//**********************************************************
	public int getIntResource(String variable, int defVal){

		// Uses the same lookup as getStringResource, then parses the text. A missing resource and
		// text that StringToNumber cannot parse both give defVal.
		int out = defVal;
		String text = null;
		
		int id = activity.getResources().getIdentifier( variable, "string", activity.getPackageName());
		if (id != 0 ){
			text = activity.getResources().getString(id);
			out = StringToNumber.intValue(text, defVal);
		}
		return out;
		
	}

	//**********************************************************
	// getPixels
	//**********************************************************
	public int getPixels(int value){
		// Converts dp to pixels. Values 0 to 199 come from the table; others are computed with the
		// same rounding, so 250 at density 1.5 gives 375.5, cast to 375. initSizes must have run
		// first.
		int out = (value >= 0 && value < MAX_SIZES)? sizeInPx[value]:(int) (value * SCALE + 0.5f);
		return out;
	}

	/**********************************************************
	 * refreshBottomPanel
	 **********************************************************
	 */
	private void refreshBottomPanel() {
		
		// Re-inflates the bottom panel into the page's bottom holder and rebinds its buttons;
		// pages without that holder get no panel.
		LinearLayout bottomSurface = (LinearLayout) findViewById(R.id.bottom_surface);
		if (bottomSurface != null){
			bottomSurface.removeAllViews();
			LayoutInflater inflater = LayoutInflater.from(activity.getApplicationContext());
			inflater.inflate(R.layout.bottom_panel, bottomSurface, true);

			ImageView btnEditMode = (ImageView) findViewById(R.id.btnEditMode);
			LinearLayout editModeLayout = (LinearLayout) findViewById(R.id.editModeLayout);
			if (btnEditMode != null && editModeLayout != null){
				// The edit mode entry is shown only when appParams.isDebug() is true. It opens
				// learning mode in edit mode with map type 1.
				if (appParams.isDebug()){
					editModeLayout.setVisibility(View.VISIBLE);
					btnEditMode.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							gameView.setEditMode(true);
							gameView.setTipusMapa(1);
							gameView.setGameMode(GameView.MODE_LEARNING, TIPUS_DIFICULTAT, 0);
							refresh(PAGE_GAME);
						}
					});
				} else {
					editModeLayout.setVisibility(View.GONE);
				}
			}
			
			ImageView btnRecords = (ImageView) findViewById(R.id.btnRecords);
			if (btnRecords != null){
				btnRecords.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The records page opens on the game view's current mode when that mode
						// has a ranking; otherwise it keeps currentGameMode. The request starts
						// before the page is shown, and its REFRESH message updates the page
						// later.
						if (gameView != null 
							&& (gameView.isTrialGameMode() 
							|| gameView.isChampionshipGameMode()
							|| gameView.isFlagsGameMode())
						){
							currentGameMode = gameView.getGameMode();
						}
						onGetRecords("getRecords", null, -1, currentGameMode);
						refresh(PAGE_RECORDS);
					}
				});
			}
			
			ImageView btnShare = (ImageView) findViewById(R.id.btnShare);
			if (btnShare != null){
				btnShare.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						shareToSocialApps();
					}
				});
			}
			
			ImageView btnFacebook = (ImageView) findViewById(R.id.btnFacebook);
			if (btnFacebook != null){
				btnFacebook.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						appParams.openUrl(NOTYX_FACEBOOK);
					}
				});
			}
			
			ImageView btnApps = (ImageView) findViewById(R.id.btnApps);
			if (btnApps != null){
				btnApps.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						appParams.showNotyxApps();
					}
				});
			}

			ImageView btnLanguage = (ImageView) findViewById(R.id.btnLanguage);
			if (btnLanguage != null){
				btnLanguage.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Fills the option picker with the two languages. comboTema idioma is both
						// the appParams key read for the current selection and the key the chosen
						// index is written to.
						comboTema = "idioma";
						comboTitle = getResources().getString(R.string.idioma);
						comboOptions = new String[]{
							getResources().getString(R.string.idioma_catala),
							getResources().getString(R.string.idioma_espanyol)
						};
						comboIcons = new int[]{R.drawable.language_ca, R.drawable.language_es};
						refresh(PAGE_COMBOBOX);
					}
				});
			}

			ImageView btnPubliInfo = (ImageView) findViewById(R.id.btnPubliInfo);
			LinearLayout publiInfoLayout = (LinearLayout) findViewById(R.id.publiInfoLayout);
			if (btnPubliInfo != null && publiInfoLayout != null){
				publiInfoLayout.setVisibility(View.GONE);
				// The publi info button appears only for the user name demouser, compared without
				// case.
				if (userName != null && userName.equalsIgnoreCase("demouser")){
					publiInfoLayout.setVisibility(View.VISIBLE);
				}
				btnPubliInfo.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						appParams.showVariables();
					}
				});
			}
			
		}
		
	}
	
	/**********************************************************
	 * refreshMainButton
	 **********************************************************
	 */
	public void refreshMainButton(
		final ImageView imageView, 
		final int gameMode,
		final int dificultat,
		final int imageId,
		final int pressedId
	) {

		if (imageView != null) {

			// Clears the background so only the image resource shows; the pressed and normal
			// images swap as the finger moves.
			imageView.setBackgroundResource(0);
			imageView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					final float x = event.getX();
					final float y = event.getY();

					// A press shows the pressed image and a release inside the view starts the
					// mode. Moving outside reverts to the normal image, and a release outside does
					// nothing.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {

						imageView.setImageResource(pressedId);

					} else if (event.getAction() == MotionEvent.ACTION_UP && 
							x >= 0 && y >= 0 && 
							x < v.getWidth() && y < v.getHeight()) {

						// Leaves edit mode and sets the mode with TIPUS_DIFICULTAT. If the start
						// message is hidden for that mode, the game starts at once; otherwise the
						// message page starts it from its own button.
						gameView.setEditMode(false);
						gameView.setGameMode(gameMode, TIPUS_DIFICULTAT, 0);
						if (hideGameMessage[gameMode]){
							gameView.startGame();
							refresh(PAGE_GAME);
						} else {
							refresh(PAGE_GAME_MESSAGE);
						}

					} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

						if (x >= 0 && y >= 0 && 
								x < v.getWidth() && y < v.getHeight()) {

							imageView.setImageResource(pressedId);

						} else {

							imageView.setImageResource(imageId);

						}

					}
					// Consumes every event so the press tracking receives the whole gesture.
					return true;
				}
			});
		}

	}
	
	/**********************************************************
	 * refreshRecord
	 **********************************************************
	 */
	private void refreshRecord(LinearLayout surface, Record record, int posicio) {
		
		// Rows above the cap for the shown mode are not drawn: 500 points in trial, 1000
		// otherwise. Rows without a user id are skipped too.
		int maxPoints = (currentGameMode == GameView.MODE_TRIAL)? 500:1000;
		if (record != null && record.getIdUser() != null && record.getPunts() <= maxPoints){

			LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
			inflater.inflate(R.layout.record_line, surface, true);

			// Every record_line shares the same ids. After a row is filled, its ids are set to 0,
			// so the next findViewById reaches the row inflated next rather than this one.
			LinearLayout lineSurface = (LinearLayout) findViewById(R.id.lineSurface);
			if (lineSurface != null) {
				// The user's own row gets a tinted background; other rows at even positions get
				// the striped background.
				if (record.getIdUser().equals(idUser)){
					lineSurface.setBackgroundColor(Color.argb(0x55, 0x9a, 0xce, 0xbd));
				} else if (posicio % 2 == 0){
					lineSurface.setBackgroundResource(R.drawable.row_background);
				}
				lineSurface.setId(0);
			}

			TextView idRecord = (TextView) findViewById(R.id.idRecord);
			if (idRecord != null) {
				// Positions beyond the 20 rows requested show +20; for example, position 35
				// arrives as index 34. Other rows show # followed by index+1.
				if (posicio >= 20){
					idRecord.setText("+20");
				} else {
					idRecord.setText("#" + NumberToString.toString(posicio+1));
				}
				idRecord.setId(0);
			}

			TextView nomRecord = (TextView) findViewById(R.id.nomRecord);
			if (nomRecord != null) {
				nomRecord.setText(record.getNom());
				nomRecord.setId(0);
			}
			
			TextView scoreRecord = (TextView) findViewById(R.id.scoreRecord);
			if (scoreRecord != null) {
				double punts = record.getPunts();
				String text;
				text = NumberToString.toNumber(punts, 0);
				// These modes store the mark times 100, so 725 is shown as 7.25; trial shows the
				// raw points.
				if (currentGameMode == GameView.MODE_CHAMPIONSHIP 
						|| currentGameMode == GameView.MODE_FLAGS
						|| currentGameMode == GameView.MODE_MONUMENTS
				){
					text = NumberToString.toNumber(punts / 100, 2);
				}
				scoreRecord.setText(text);
				scoreRecord.setId(0);
			}

		}
		
	}

	/**********************************************************
	 * refreshRecords
	 **********************************************************
	 */
	private void refreshRecords() {

		refreshBottomPanel();
		
		// The title includes the country name from changeIdioma, which is Catalunya while Catalan
		// is active.
		TextView recordsTitle = (TextView) findViewById(R.id.recordsTitle);
		if (recordsTitle != null) {
			recordsTitle.setText(
				getResources().getString(R.string.recordsTitle) + 
				" (" + countryName + ")"
			);
		}
		
		LinearLayout btnChampionship=(LinearLayout) findViewById(R.id.btnChampionship);
		LinearLayout btnFlags = (LinearLayout) findViewById(R.id.btnFlags);
		LinearLayout btnMonuments = (LinearLayout) findViewById(R.id.btnMonuments);
		LinearLayout btnTrial = (LinearLayout) findViewById(R.id.btnTrial);
		ImageView imgChampionship = (ImageView) findViewById(R.id.imgChampionship);
		ImageView imgFlags = (ImageView) findViewById(R.id.imgFlags);
		ImageView imgMonuments = (ImageView) findViewById(R.id.imgMonuments);
		ImageView imgTrial = (ImageView) findViewById(R.id.imgTrial);
		
		// The selected mode's tab uses the _02 image. Tapping a tab switches currentGameMode,
		// starts a new request and redraws the page.
		if (btnTrial != null && imgTrial != null){
			if (currentGameMode == GameView.MODE_TRIAL){
				imgTrial.setBackgroundResource(R.drawable.btn_contrareloj_02);
			} else {
				imgTrial.setBackgroundResource(R.drawable.btn_contrareloj_01);
			}
			btnTrial.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					currentGameMode = GameView.MODE_TRIAL;
					onGetRecords("getRecords",null,-1,currentGameMode);
					refresh();
				}
			});
		}
		
		if (btnChampionship != null && imgChampionship != null){
			if (currentGameMode == GameView.MODE_CHAMPIONSHIP){
				imgChampionship.setBackgroundResource(R.drawable.btn_competic_02);
			} else {
				imgChampionship.setBackgroundResource(R.drawable.btn_competic_01);
			}
			btnChampionship.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					currentGameMode = GameView.MODE_CHAMPIONSHIP;
					onGetRecords("getRecords",null,-1,currentGameMode);
					refresh();
				}
			});
		}
		if (btnFlags != null && imgFlags != null){
			if (currentGameMode == GameView.MODE_FLAGS){
				imgFlags.setBackgroundResource(R.drawable.btn_banderas_02);
			} else {
				imgFlags.setBackgroundResource(R.drawable.btn_banderas_01);
			}
			btnFlags.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					currentGameMode = GameView.MODE_FLAGS;
					onGetRecords("getRecords",null,-1,currentGameMode);
					refresh();
				}
			});
		}
		if (btnMonuments != null && imgMonuments != null){
			// The monuments tab is hidden on this page.
			btnMonuments.setVisibility(View.GONE);
		}
		
		// Takes a single reference to the list because the background request can replace the
		// field.
		Record[] records = this.records;
		boolean isEmpty = true;
		
		LinearLayout recordSurface = (LinearLayout) findViewById(R.id.recordSurface);
		LinearLayout progressSurface = (LinearLayout) findViewById(R.id.progressSurface);
		if (recordSurface != null && progressSurface != null) {
		
			if (recordsWorking) {
				
				progressSurface.setVisibility(View.VISIBLE);
				recordSurface.setVisibility(View.GONE);
				
			} else {
		
				progressSurface.setVisibility(View.GONE);
				recordSurface.setVisibility(View.VISIBLE);
				isEmpty = (records == null || records.length == 0);
				
				recordSurface.removeAllViews();
				if (!isEmpty) {
					for (int i = 0; i < records.length; i++) {
						refreshRecord(recordSurface, records[i], i);
					}
					//added at the end
					if (currentRecord == null){
						currentRecord = myRecords[currentGameMode];
					}
					if (currentRecord != null){
						// The user's own row is appended below the list only when its position is
						// past the rows shown, for example position 35 with 20 rows.
						if (currentRecord.getPosicio() > records.length){
							refreshRecord(
								recordSurface, 
								currentRecord, 
								currentRecord.getPosicio()-1
							);
						}
					}
				} else {
				
					// An empty list shows one line with the empty message in the name column.
					LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
					inflater.inflate(R.layout.record_line, recordSurface, true);
		
					TextView nomRecord = (TextView) findViewById(R.id.nomRecord);
					if (nomRecord != null) {
						nomRecord.setText(getResources().getString(R.string.recordListEmpty));
						nomRecord.setId(0);
					}
		
				}

			}
			
		}
		
	}
	
	/**********************************************************
	 * refreshComboBox
	 **********************************************************
	 */
	private void refreshComboBox() {

		refreshBottomPanel();
		
		TextView recordsTitle = (TextView) findViewById(R.id.eTitle);
		if (recordsTitle != null) {
			recordsTitle.setText(StringUtils.toUpperCase(comboTitle));
		}

		LayoutInflater inflater=null;
		
		// Current value of the option, used to highlight the selected row.
		int comboList = appParams.getIntExtra(comboTema);

		LinearLayout comboSurface = (LinearLayout) findViewById(R.id.comboSurface);
		if (comboSurface != null) {
			
			comboSurface.removeAllViews();

			for (int i=0; i<comboOptions.length; i++){
				
				// Null options are skipped but still count in i, so indices stay aligned with
				// comboIcons and the stored value.
				if (comboOptions[i] != null){
					inflater = LayoutInflater.from(getApplicationContext());
					inflater.inflate(R.layout.combobox_option, comboSurface, true);
		
					ImageView layoutOptionIcon = (ImageView) findViewById(R.id.layoutOptionIcon);
					if (layoutOptionIcon != null) {
						// The icon array is optional as a whole; a 0 entry clears the image for
						// that row only.
						if (comboIcons != null){
							int imageId = comboIcons[i];
							if (imageId != 0){
								layoutOptionIcon.setImageResource(imageId);
							} else {
								layoutOptionIcon.setImageDrawable(null);
							}
							layoutOptionIcon.setVisibility(View.VISIBLE);
						} else {
							layoutOptionIcon.setVisibility(View.GONE);
						}
						layoutOptionIcon.setId(0);
					}
					
					TextView layoutOptionText = (TextView) findViewById(R.id.layoutOptionText);
					if (layoutOptionText != null) {
						layoutOptionText.setText(comboOptions[i]);
						layoutOptionText.setId(0);
					}

					LinearLayout layoutOption = (LinearLayout) findViewById(R.id.layoutOption);
					if (layoutOption != null) {
	
						if (i == comboList){
							layoutOption.setBackgroundResource(R.drawable.row_selected_background);
						}
						// The empty click listener makes the row clickable. Its default touch
						// handling then consumes the down event, so the row keeps receiving the
						// move and up events even though onTouch returns false.
						layoutOption.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
							}
						});
						final int fi = i;
						layoutOption.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
					
								int rawX = (int) event.getX();
								int rawY = (int) event.getY();
					
								int action = event.getAction();
								// A tap is a down followed by an up within 40 px of it. Down
								// records the start, and a move of 40 px or more sets it to -1,
								// which cancels the tap. On an up within range and not cancelled,
								// fi is stored under comboTema and the menu is shown; for idioma
								// the language is applied first.
								if (action == MotionEvent.ACTION_DOWN) {
					
									v.setBackgroundResource(R.drawable.row_selected_background);
									comboPosX = rawX;
									comboPosY = rawY;
					
								} else if (action == MotionEvent.ACTION_UP) {
					
									if (fi == comboList){
										v.setBackgroundResource(R.drawable.row_selected_background);
									} else {
										v.setBackgroundResource(R.drawable.row_background);
									}
			
									if (Math.abs(rawX - comboPosX) < 40 && Math.abs(rawY - comboPosY) < 40) {
										if (comboPosX != -1 && comboPosY != -1) {
											if (comboTema.equalsIgnoreCase("idioma")){
												appParams.putExtra(comboTema, fi);
												changeIdioma();
											} else {
												appParams.putExtra(comboTema, fi);
											}
											refresh(PAGE_MAIN_MENU);
										} 
									}
									// The start is reset after every up, so the next gesture
									// begins fresh.
									comboPosX = -1;
									comboPosY = -1;
					
								} else if (action == MotionEvent.ACTION_MOVE) {
					
									if (Math.abs(rawX - comboPosX) >= 40 || Math.abs(rawY - comboPosY) >= 40) {
										if (fi == comboList){
											v.setBackgroundResource(R.drawable.row_selected_background);
										} else {
											v.setBackgroundResource(R.drawable.row_background);
										}
										comboPosX = -1;
										comboPosY = -1;
									} 
					
								} else {
									// Other actions, such as cancel, restore the row's resting
									// background.
									if (fi == comboList){
										v.setBackgroundResource(R.drawable.row_selected_background);
									} else {
										v.setBackgroundResource(R.drawable.row_background);
									}
								}
								return false;
							}
						});
						
						layoutOption.setId(0);

					}
				}
			}
				
		}
		
	}

	/**
	 * Width of the default display in pixels, taken from the system resources rather than from
	 * this activity.
	 */
	public static int getScreenWidth(){
		return Resources.getSystem().getDisplayMetrics().widthPixels;
	}
	
	/**********************************************************
	 * refreshMainMenu
	 **********************************************************
	 */
	private void refreshMainMenu() {

		refreshBottomPanel();
		
		// Tapping the version label also opens the appParams variables.
		TextView tvVersion = (TextView) findViewById(R.id.tvVersion);
		tvVersion.setText(
			getResources().getString(R.string.app_name) + " " + appParams.getAppVersionName()
		);
		tvVersion.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				appParams.showVariables();
			}
		});

		TextView userNameView = (TextView) findViewById(R.id.user_name);
		if (userNameView != null) {
			if (StringUtils.isNotEmpty(userName)){
				userNameView.setVisibility(View.VISIBLE);
				userNameView.setText(userName);
			} else {
				userNameView.setVisibility(View.GONE);
			}
		}
		
		LinearLayout mainSurface = (LinearLayout) findViewById(R.id.mainSurface);
		if (mainSurface != null) {

			Display display = getWindowManager().getDefaultDisplay();
			// The three mode images share one row across the display width minus 40 dp, keeping a
			// reference height of 356. For example, 1080 px at density 3 gives a width of 960 and
			// a height of 960*356/905 = 377; integer division then gives widths of 265, 368 and
			// 324.
			int width = display.getWidth()-getPixels(40);
			//Amplades relatives de les tres imatges, amb 356 d'alçada de referència
			int w1 = 251;
			int w2 = 348;
			int w3 = 306;

			int height = width*356 / (w1+w2+w3);
			int width1 = w1*height / 356;
			int width2 = w2*height / 356;
			int width3 = w3*height / 356;

			ImageView imgAtles = (ImageView) findViewById(R.id.imgAtles);
			ImageView imgTrial = (ImageView) findViewById(R.id.imgTrial);
			ImageView imgChampionship = (ImageView) findViewById(R.id.imgChampionship);
			
			if (imgAtles != null && imgTrial != null && imgChampionship != null){
				imgAtles.getLayoutParams().height = height;
				imgAtles.getLayoutParams().width = width1;
				imgTrial.getLayoutParams().height = height;
				imgTrial.getLayoutParams().width = width2;
				imgChampionship.getLayoutParams().height = height;
				imgChampionship.getLayoutParams().width = width3;
				
				// These buttons start learning, trial and championship modes respectively.
				refreshMainButton(imgAtles, GameView.MODE_LEARNING, 0,
					R.drawable.icon_atlas_01, R.drawable.icon_atlas_02);
				
				refreshMainButton(imgTrial, GameView.MODE_TRIAL, 0, 
					R.drawable.icon_contrareloj_01, R.drawable.icon_contrareloj_02);
					
				refreshMainButton(imgChampionship, GameView.MODE_CHAMPIONSHIP, 0, 
					R.drawable.icon_competic_01, R.drawable.icon_competic_02);

			}

		}
		
	}
	
	/**********************************************************
	 * refreshLogo
	 **********************************************************
	 */
	private void refreshLogo() {

		// The zoom starts only from the waiting state. Later calls, which only update the loading
		// percentage, find the status at ZOOMING or COMPLETED and skip this block.
		if (logoNotyxStatus == LOGO_WAITING_START){
			ImageView logo = (ImageView) findViewById(R.id.imLogoNotyx);
	
			ScaleAnimation zoomIn =  new ScaleAnimation(0f, 1f, 0f, 1f,
				Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
			// Zooms from zero to full size around the centre over 1500 ms.
			zoomIn.setDuration(1500);     
			zoomIn.setAnimationListener(new Animation.AnimationListener(){
				public void onAnimationEnd(Animation arg0) {
					try {
						// Waits a further 800 ms before marking the logo as completed.
						Thread.sleep(800);
					} catch (InterruptedException e){
					}
					logoNotyxStatus = LOGO_COMPLETED;
					// If the game view has not finished loading yet, a later refreshLogo call
					// moves on once it has.
					if (gameView.isInitialitzated()){
						initPublicitat();
					}
				}
				public void onAnimationRepeat(Animation arg0) {
				}
				public void onAnimationStart(Animation arg0) {
				}
			});

			AnimationSet set = new AnimationSet(true);
			set.setFillEnabled(true);
			set.addAnimation(zoomIn);
			if (logo != null){
				logo.startAnimation(set);
			}
			logoNotyxStatus = LOGO_ZOOMING;
		}
		
		TextView tvPercent = (TextView) findViewById(R.id.tvPercent);
		if (tvPercent != null){
			// Loading percentage from the game view, shown with two decimals.
			double percent = gameView.getPercent();
			tvPercent.setText("Loading... (" + NumberToString.toNumber(percent, 2) + " %)");
		}
		// Leaves the logo page once both loading and the animation are done.
		if (gameView.isInitialitzated() && logoNotyxStatus == LOGO_COMPLETED){
			initPublicitat();
		}
		
	}

	/**********************************************************
	 * setText
	 **********************************************************
	 */
	public void setText(
		TextView textView, 
		String text,
		int oldLength,
		int maxWidth
	){

		if (textView != null) {
			// The starting size comes from the view's tag parsed as a number, with oldLength as
			// the fallback; refreshPregunta passes 30.
			int fontSize = StringToNumber.intValue((String) textView.getTag(), oldLength);
			Paint p = new Paint();
			p.setTextSize(getPixels(fontSize));
			float tw = 0;
			if (text != null){
				tw = p.measureText(text);
			}
			// Shrinks the size by one until the measured width, using getPixels of the size, fits
			// maxWidth, stopping at 5. A null text measures 0, so the loop does not run.
			while (tw > maxWidth && fontSize > 5) {
				fontSize--;
				p.setTextSize(getPixels(fontSize));
				tw = p.measureText(text);
			}
			
			textView.setTextSize(fontSize);
			textView.setText(text);
			
		}
		
	}

	/**********************************************************
	 * refreshButton
	 **********************************************************
	 */
	public void refreshButton(
			int numBoto,
			final LinearLayout btn, 
			int width, int height,
			boolean enable
		) {
			// numBoto indexes the normal, disabled and pressed drawables, so it must be 0 to 3.
			int[] botoes= {
				R.drawable.base_opcion_a,
				R.drawable.base_opcion_b,
				R.drawable.base_opcion_c,
				R.drawable.base_opcion_d,
			};
			int[] botoesDisabled= {
				R.drawable.base_disabled_a,
				R.drawable.base_disabled_b,
				R.drawable.base_disabled_c,
				R.drawable.base_disabled_d,
			};
			int[] botoesPressed = {
				R.drawable.base_pressed_a,
				R.drawable.base_pressed_b,
				R.drawable.base_pressed_c,
				R.drawable.base_pressed_d,
			};

		if (btn != null) {

			btn.getLayoutParams().width  = width;
			btn.getLayoutParams().height = height;
			
			if (enable){

				btn.setBackgroundResource(botoes[numBoto]);
				
				btn.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {

						final float x = event.getX();
						final float y = event.getY();

						if (event.getAction() == MotionEvent.ACTION_DOWN) {

							btn.setBackgroundResource(botoesPressed[numBoto]);

						} else if (event.getAction() == MotionEvent.ACTION_UP && 
								x >= 0 && y >= 0 && 
								x < v.getWidth() && y < v.getHeight()) {

							btn.setBackgroundResource(botoes[numBoto]);
							// On a release inside: button 0 opens display properties, button 1
							// sets the political map and button 2 the physical map.
							if (numBoto == 0){
								openDisplayProperties();
							} else if (numBoto == 1){
								gameView.setMapaPolitic();
							} else if (numBoto == 2){
								gameView.setMapaFisic();
							}

						} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

							if (x >= 0 && y >= 0 && 
								x < v.getWidth() && y < v.getHeight()){

								btn.setBackgroundResource(botoesPressed[numBoto]);

							}else{

								btn.setBackgroundResource(botoes[numBoto]);

							}

						} 
						return true;
					}
				});

			}else{
				
				// A disabled button shows the disabled image and loses its touch listener.
				btn.setBackgroundResource(botoesDisabled[numBoto]);
				btn.setOnTouchListener(null);
				
			}
			
		}
	}
	
	/**********************************************************
	 * refreshRespostaButton
	 **********************************************************
	 */
	public void refreshRespostaButton(
		final int numResposta,
		final Pregunta pregunta,
		final LinearLayout btn, 
		final int indexResposta,
		int width, int height, boolean enable
	) {
		int[] botoes= {
			R.drawable.base_opcion_a,
			R.drawable.base_opcion_b,
			R.drawable.base_opcion_c,
			R.drawable.base_opcion_d,
		};
		int[] botoesDisabled= {
			R.drawable.base_disabled_a,
			R.drawable.base_disabled_b,
			R.drawable.base_disabled_c,
			R.drawable.base_disabled_d,
		};
		int[] botoesPressed = {
			R.drawable.base_pressed_a,
			R.drawable.base_pressed_b,
			R.drawable.base_pressed_c,
			R.drawable.base_pressed_d,
		};
		int[] botoesError = {
			R.drawable.base_error_a,
			R.drawable.base_error_b,
			R.drawable.base_error_c,
			R.drawable.base_error_d,
		};

		if (btn != null) {

			btn.getLayoutParams().width  = width;
			btn.getLayoutParams().height = height;
			
			if (enable){
				
				btn.setBackgroundResource(botoes[numResposta]);
				
				btn.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {

						final float x = event.getX();
						final float y = event.getY();

						if (event.getAction() == MotionEvent.ACTION_DOWN) {

							btn.setBackgroundResource(botoesPressed[numResposta]);

						} else if (event.getAction() == MotionEvent.ACTION_UP && 
								x >= 0 && y >= 0 && 
								x < v.getWidth() && y < v.getHeight()) {

							// A correct answer scores and moves to the next question. A wrong one
							// shows the error image and removes the listener, so that answer
							// cannot be tried again for this question.
							if (pregunta.isCorrecte(indexResposta)){
								
								btn.setBackgroundResource(botoes[numResposta]);
								
								gameView.addScore(pregunta);
								gameView.nextPregunta();

							} else {
								
								btn.setBackgroundResource(botoesError[numResposta]);
								btn.setOnTouchListener(null);
								
							}

						} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

							if (x >= 0 && y >= 0 && 
								x < v.getWidth() && y < v.getHeight()){

								btn.setBackgroundResource(botoesPressed[numResposta]);

							} else {

								btn.setBackgroundResource(botoes[numResposta]);
								
							}

						} 
						return true;
					}
				});

			} else {

				// refreshPregunta disables a button when its answer text is empty.
				btn.setBackgroundResource(botoesDisabled[numResposta]);
				btn.setOnTouchListener(null);
				
			}
			
		}
		
	}
	
	/**********************************************************
	 * refreshPregunta
	 **********************************************************
	 */
	public void refreshPregunta(final Pregunta pregunta) {
		
		LinearLayout respostesSurface = (LinearLayout) findViewById(R.id.respostesSurface);
		// A null question hides the answer area.
		if (pregunta != null && respostesSurface != null){
			
			respostesSurface.setVisibility(View.VISIBLE);

			LinearLayout btnResposta1 = (LinearLayout) findViewById(R.id.btnResposta1);
			LinearLayout btnResposta2 = (LinearLayout) findViewById(R.id.btnResposta2);
			LinearLayout btnResposta3 = (LinearLayout) findViewById(R.id.btnResposta3);
			LinearLayout btnResposta4 = (LinearLayout) findViewById(R.id.btnResposta4);

			// Two answer buttons per row span the surface width minus 8 dp, with a 185:39 shape.
			// The question box is 92/400 of the width, and its text is a quarter of that height.
			// Example at width 1080 and density 3: buttons (1080-24)/2 = 528 wide and 111 high;
			// question box 248 high with 62 px text.
			int totalWidth = surface.getWidth();

			int widthResposta = (surface.getWidth() - getPixels(8)) / 2;
			int heightResposta = widthResposta * 39 / 185;

			int heightPregunta = 92 * totalWidth/400;
			int textSize = heightPregunta / 4;
			
			//Definim el tamany de les respostes
			int maxWidth = widthResposta;
			if (btnResposta1 != null){
				// Answer text must fit inside the button padding, which is measured from the first
				// button.
				maxWidth = widthResposta - btnResposta1.getPaddingLeft() - btnResposta1.getPaddingRight();
			}

			// Each button's number equals its answer index, and an empty answer disables the
			// button.
			refreshRespostaButton(0, pregunta, btnResposta1, 0,	widthResposta, heightResposta, StringUtils.isNotEmpty(pregunta.getResposta(0)));
			refreshRespostaButton(1, pregunta, btnResposta2, 1,	widthResposta, heightResposta, StringUtils.isNotEmpty(pregunta.getResposta(1)));
			refreshRespostaButton(2, pregunta, btnResposta3, 2, widthResposta, heightResposta, StringUtils.isNotEmpty(pregunta.getResposta(2)));
			refreshRespostaButton(3, pregunta, btnResposta4, 3, widthResposta, heightResposta, StringUtils.isNotEmpty(pregunta.getResposta(3)));

			LinearLayout btnPregunta = (LinearLayout) findViewById(R.id.btnPregunta);
			if (btnPregunta != null){
				btnPregunta.getLayoutParams().width = totalWidth;
				btnPregunta.getLayoutParams().height = heightPregunta;
			}

			TextView tvPregunta = (TextView) findViewById(R.id.tvPregunta);
			if (tvPregunta != null){
				tvPregunta.getLayoutParams().height = heightPregunta;
			}

			TextView tvResposta1 = (TextView) findViewById(R.id.tvResposta1);
			TextView tvResposta2 = (TextView) findViewById(R.id.tvResposta2);
			TextView tvResposta3 = (TextView) findViewById(R.id.tvResposta3);
			TextView tvResposta4 = (TextView) findViewById(R.id.tvResposta4);
			
			if (tvPregunta != null){
				tvPregunta.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				tvPregunta.setText(pregunta.getPregunta());

				//clicar la pregunta centra el territori
				tvPregunta.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						gameView.focus();
					}
				});
			}
			
			// Answer texts shrink from size 30 until they fit the inner width.
			setText(tvResposta1, pregunta.getResposta(0), 30, maxWidth);
			setText(tvResposta2, pregunta.getResposta(1), 30, maxWidth);
			setText(tvResposta3, pregunta.getResposta(2), 30, maxWidth);
			setText(tvResposta4, pregunta.getResposta(3), 30, maxWidth);
			
		} else if (respostesSurface != null) {
			
			respostesSurface.setVisibility(View.GONE);
			
		}
		
	}
	
	/**********************************************************
	 * refreshGame
	 **********************************************************
	 */
	private void refreshGame(boolean firstTime) {

		/**************************************
		 * gameHead
		 **************************************
		 */
		LinearLayout headSurface = (LinearLayout) findViewById(R.id.headSurface);
		if (headSurface != null){
			// The head area appears when getGameMode() returns 0 and edit mode is off.
			if (gameView.getGameMode() == 0 && !gameView.isEditMode()){
				headSurface.setVisibility(View.VISIBLE);
			} else {
				headSurface.setVisibility(View.GONE);
			}
			
		}
		
		/**************************************
		 * surfaceGame
		 **************************************
		 */
		LinearLayout respostesSurface = (LinearLayout) findViewById(R.id.respostesSurface);
		LinearLayout searchLayout = (LinearLayout) findViewById(R.id.searchLayout);
		if (respostesSurface != null && searchLayout != null){
			
			// Answers stay hidden until a question arrives through REFRESH_PREGUNTA.
			respostesSurface.setVisibility(View.GONE);
			
			if (gameView.isLearningGameMode()){
				searchLayout.setVisibility(View.VISIBLE);
				searchLayout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						openDisplayProperties();
					}
				});
				final EditText searchEdit = (EditText)findViewById(R.id.searchEdit);
				final EditText searchEdit2 = (EditText)findViewById(R.id.searchEdit2);
				final ImageView btnSearch = (ImageView)findViewById(R.id.btnSearch);
				// The search box uses the searchText string as a placeholder. On focus it is
				// cleared if it still holds the placeholder, and the text turns black; on losing
				// focus the text turns grey.
				searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener(){
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus){
							if (searchEdit.getText().toString().equalsIgnoreCase(
								activity.getResources().getString(R.string.searchText)
							)){
								searchEdit.setText("");
							}
							searchEdit.setTextColor(Color.BLACK);
						} else {
							searchEdit.setTextColor(Color.rgb(0x88, 0x88, 0x88));
						}
					}
				});
				btnSearch.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						String text = searchEdit.getText().toString();
						if (StringUtils.isNotEmpty(text)){
							// searchAndFocus returns null when nothing matches, which shows a
							// toast; an empty box gets the placeholder back.
							if (gameView.searchAndFocus(text) == null){
								Toast.makeText(
									activity, 
									activity.getResources().getString(R.string.notFoundText),
									Toast.LENGTH_LONG
								).show();
							}
						} else {
							searchEdit.setText(
								activity.getResources().getString(R.string.searchText)
							);
						}
						// Focus moves to the second field so the first one loses focus and turns
						// grey; then the soft keyboard is hidden.
						searchEdit2.requestFocus();
						searchEdit.setTextColor(Color.rgb(0x88, 0x88, 0x88));
					    InputMethodManager imm = 
					    	(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
					}
					
				});
			} else {
			
				searchLayout.setVisibility(View.GONE);
				
			}
			
		}
		
		LinearLayout editButtons = (LinearLayout) findViewById(R.id.editButtons);
		if (editButtons != null){
			editButtons.setVisibility(View.VISIBLE);
		}
		
		Button btnInfo = (Button) findViewById(R.id.btnInfo);	
		Button btnNew = (Button) findViewById(R.id.btnNew);
		Button btnDelete = (Button) findViewById(R.id.btnDelete);
		Button btnOk = (Button) findViewById(R.id.btnOk);
		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		Button btnChange = (Button) findViewById(R.id.btnChange);
		Button btnAdd = (Button) findViewById(R.id.btnAdd);
		Button btnSub = (Button) findViewById(R.id.btnSub);
		Button btnBreak = (Button) findViewById(R.id.btnBreak);
		Button btnToBack  = (Button) findViewById(R.id.btnToBack);
		Button btnToFront  = (Button) findViewById(R.id.btnToFront);
		Button btnCenter  = (Button) findViewById(R.id.btnCenter);
		Button btnAlign  = (Button) findViewById(R.id.btnAlign);
		Button btnColor  = (Button) findViewById(R.id.btnColor);
		Button btnTransparencia  = (Button) findViewById(R.id.btnTransparencia);
		
		boolean editMode = gameView.isEditMode();
		
		// Buttons are bound only when the five main ones exist in the layout; outside edit mode
		// all of them are hidden.
		if (btnInfo != null && btnNew != null && btnOk != null 
				&& btnCancel != null && btnTransparencia != null
		){
			// Creating a territory or editing a centre shows only OK and Cancel. Editing a
			// territory adds insert, delete-point and break. Otherwise New is shown, with the
			// territory tools only while a territory has focus, and Colour also needs
			// canChangeColor.
			if (editMode){
				
				btnNew.setVisibility(View.VISIBLE);
				btnTransparencia.setVisibility(View.VISIBLE);
				
				// Shows the transparency percentage on its button.
				int transparencia = gameView.getTransparenciaPercent();
				btnTransparencia.setText("Transp (" + transparencia + "%)");

				if (gameView.isCreatingTerritori()){
					
					btnOk.setVisibility(View.VISIBLE);
					btnCancel.setVisibility(View.VISIBLE);
					btnNew.setVisibility(View.GONE);
					btnChange.setVisibility(View.GONE);
					btnDelete.setVisibility(View.GONE);
					btnInfo.setVisibility(View.GONE);
					btnToFront.setVisibility(View.GONE);
					btnToBack.setVisibility(View.GONE);
					btnCenter.setVisibility(View.GONE);
					btnAlign.setVisibility(View.GONE);
					btnColor.setVisibility(View.GONE);

				} else if (gameView.isEditingCenter()){
					
					btnOk.setVisibility(View.VISIBLE);
					btnCancel.setVisibility(View.VISIBLE);
					btnAdd.setVisibility(View.GONE);
					btnSub.setVisibility(View.GONE);
					btnBreak.setVisibility(View.GONE);
					btnNew.setVisibility(View.GONE);
					btnChange.setVisibility(View.GONE);
					btnDelete.setVisibility(View.GONE);
					btnInfo.setVisibility(View.GONE);
					btnToFront.setVisibility(View.GONE);
					btnToBack.setVisibility(View.GONE);
					btnCenter.setVisibility(View.GONE);
					btnAlign.setVisibility(View.GONE);
					btnColor.setVisibility(View.GONE);

				} else if (gameView.isEditingTerritori()){
					
					btnOk.setVisibility(View.VISIBLE);
					btnCancel.setVisibility(View.VISIBLE);
					btnAdd.setVisibility(View.VISIBLE);
					btnSub.setVisibility(View.VISIBLE);
					btnBreak.setVisibility(View.VISIBLE);
					btnNew.setVisibility(View.GONE);
					btnChange.setVisibility(View.GONE);
					btnDelete.setVisibility(View.GONE);
					btnInfo.setVisibility(View.GONE);
					btnToFront.setVisibility(View.GONE);
					btnToBack.setVisibility(View.GONE);
					btnCenter.setVisibility(View.GONE);
					btnAlign.setVisibility(View.GONE);
					btnColor.setVisibility(View.GONE);

				} else {
					
					btnOk.setVisibility(View.GONE);
					btnCancel.setVisibility(View.GONE);
					btnAdd.setVisibility(View.GONE);
					btnSub.setVisibility(View.GONE);
					btnBreak.setVisibility(View.GONE);
					btnNew.setVisibility(View.VISIBLE);
	
					if (gameView.isFocusedTerritori()	){
						
						btnInfo.setVisibility(View.VISIBLE);
						btnChange.setVisibility(View.VISIBLE);
						btnDelete.setVisibility(View.VISIBLE);
						btnToFront.setVisibility(View.VISIBLE);
						btnToBack.setVisibility(View.VISIBLE);
						btnCenter.setVisibility(View.VISIBLE);
						btnAlign.setVisibility(View.VISIBLE);
						if (gameView.canChangeColor()){
							btnColor.setVisibility(View.VISIBLE);
						} else {
							btnColor.setVisibility(View.GONE);
						}
	
					} else {
						
						btnInfo.setVisibility(View.GONE);
						btnChange.setVisibility(View.GONE);
						btnDelete.setVisibility(View.GONE);
						btnToFront.setVisibility(View.GONE);
						btnToBack.setVisibility(View.GONE);
						btnCenter.setVisibility(View.GONE);
						btnAlign.setVisibility(View.GONE);
						btnColor.setVisibility(View.GONE);
						
					}
					
				}

				btnInfo.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {

						Territori territori = gameView.getTerritori();
						if (territori != null){
							
							// Sends the focused territory's fields and its index to the info page.
							// The result comes back under REQUEST_TERRITORI and is written to the
							// territory at that index.
							Intent intent = new Intent(activity, TerritoriInfoActivity.class);
							int index = gameView.searchTerritoriIndex(territori);
							intent.putExtra("INDEX", index);
							intent.putExtra("CODE", territori.getCode());
							intent.putExtra("COUNTRY_CODE", territori.getCountryCode());
							intent.putExtra("NAME", territori.getNom());
							intent.putExtra("TIPUS", territori.getTipus());
							intent.putExtra("COUNTRY", territori.getPais());
							intent.putExtra("CAPITAL", territori.getCapitalsAsString());
							intent.putExtra("CIUTATS", territori.getCiutatsAsString());
							intent.putExtra("DIFFICULTY", territori.getDificultat());
							intent.putExtra("CONTINENT", territori.getContinent());
							intent.putExtra("COLOR", territori.getColor());
							intent.putExtra("POBLACIO", territori.getPoblacio());
							intent.putExtra("SUPERFICIE", territori.getSuperficie());
							intent.putExtra("DENSITAT", territori.getDensitat());
							intent.putExtra("TEMPERATURA", territori.getTemperatura());
							intent.putExtra("PLUVIOMETRIA", territori.getPluviometria());
							activity.startActivityForResult(intent, REQUEST_TERRITORI);
							
						}
					}
				});
	
				btnNew.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {

						gameView.newTerritori();
						refresh();

					}
				});
	
				btnChange.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {

						gameView.editTerritori();
						refresh();

					}
				});
	
				btnDelete.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {

						gameView.deleteTerritori();
						// Deletion, like a transparency change, also flags the game view for
						// redraw before the controls refresh.
						gameView.needRefresh();
						refresh();

					}
				});
				
				btnAdd.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {

						gameView.insertPoint();
						
					}
				});

				btnSub.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {

						gameView.deleteFocusedPoint();

					}
				});

				btnBreak.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {

						gameView.breakTerritori();
						
					}	
				});

				btnOk.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						gameView.saveTerritori();
						refresh();
					}	
				});

				btnCancel.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						// Cancel undoes whichever edit is active, checked in the order create,
						// edit territory, edit centre.
						if (gameView.isCreatingTerritori()){
							gameView.cancelNewTerritori();
						} else if (gameView.isEditingTerritori()){
							gameView.cancelEditTerritori();
						} else if (gameView.isEditingCenter()){
							gameView.cancelEditCenter();
						}
						refresh();
					}	
				});

				btnToFront.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						gameView.moveToFront();
						refresh();
					}	
				});

				btnToBack.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						gameView.moveToBack();
						refresh();
					}	
				});

				btnCenter.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {

						gameView.changeCenter();
						refresh();

					}
				});

				btnAlign.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {

						gameView.changeAlign();
						refresh();

					}
				});

				btnColor.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {

						gameView.changeColor();
						refresh();

					}
				});
				
				btnTransparencia.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {

						gameView.changeTransparencia();
						gameView.needRefresh();
						refresh();

					}
				});
				
			} else {
				
				btnInfo.setVisibility(View.GONE);
				btnNew.setVisibility(View.GONE);
				btnOk.setVisibility(View.GONE);
				btnCancel.setVisibility(View.GONE);
				btnChange.setVisibility(View.GONE);
				btnDelete.setVisibility(View.GONE);
				btnAdd.setVisibility(View.GONE);
				btnSub.setVisibility(View.GONE);
				btnBreak.setVisibility(View.GONE);
				btnToFront.setVisibility(View.GONE);
				btnToBack.setVisibility(View.GONE);
				btnCenter.setVisibility(View.GONE);
				btnAlign.setVisibility(View.GONE);
				btnColor.setVisibility(View.GONE);
				btnTransparencia.setVisibility(View.GONE);

			}
			
		}
		
		// The game view is added to its holder only on the page's first refresh, since later
		// refreshes keep the same layout.
		if (firstTime){
			LinearLayout gameSurface = (LinearLayout) findViewById(R.id.gameSurface);
			if (gameSurface != null){
				gameSurface.addView(gameView);
			}
		}
		
	}
	
	/**********************************************************
	 * refreshGameMessage
	 **********************************************************
	 */
	private void refreshGameMessage() {
		
		if (gameView != null){
			String title = null;
			String message1 = null;
			String message2 = null;
			String startText = null;
			int imageId = 0;
			// Each mode supplies its title, two texts, start label and icon. Monuments uses the
			// back label because its button returns to the menu.
			if (gameView.isTrialGameMode()){
				title = getResources().getString(R.string.modeTrial);
				message1 = getResources().getString(R.string.messageTrial1);
				message2 = getResources().getString(R.string.messageTrial2);
				startText = getResources().getString(R.string.start);
				imageId = R.drawable.btn_contrareloj_01;
			} else if (gameView.isChampionshipGameMode()){
				title = getResources().getString(R.string.modeChampionship);
				message1 = getResources().getString(R.string.messageChampionship1);
				message2 = getResources().getString(R.string.messageChampionship2);
				startText = getResources().getString(R.string.start);
				imageId = R.drawable.btn_competic_01;
			} else if (gameView.isFlagsGameMode()){
				title = getResources().getString(R.string.modeFlags);
				message1 = getResources().getString(R.string.messageFlags1);
				message2 = getResources().getString(R.string.messageFlags2);
				startText = getResources().getString(R.string.start);
				imageId = R.drawable.btn_banderas_01;
			} else if (gameView.isMonumentsGameMode()){
				title = getResources().getString(R.string.modeMonuments);
				message1 = getResources().getString(R.string.messageMonuments1);
				message2 = getResources().getString(R.string.messageMonuments2);
				startText = getResources().getString(R.string.back);
				imageId = R.drawable.btn_monumentos_01;
			}
			// Placeholders in both texts are filled from the game view. #NUM_MINUTES# is the start
			// time divided by 60 with integer division, so 300 gives 5.
			String msgDespres = StringUtils.substString(message2, "#TOTAL_PREGUNTES#", 
					NumberToString.toString(gameView.getNumTotalPreguntes()));
			msgDespres = StringUtils.substString(msgDespres, "#NUM_PREGUNTES#", 
					NumberToString.toString(gameView.getNumPreguntesNivell()));
			msgDespres = StringUtils.substString(msgDespres, "#NUM_MINUTES#", 
					NumberToString.toString(gameView.getStartTime() / 60));
			msgDespres = StringUtils.substString(msgDespres, "#MIN_NOTA#", 
					NumberToString.toString(gameView.getMinNota()));
			String msgAbans = StringUtils.substString(message1, "#TOTAL_PREGUNTES#", 
					NumberToString.toString(gameView.getNumTotalPreguntes())); 
			msgAbans = StringUtils.substString(msgAbans, "#NUM_PREGUNTES#", 
					NumberToString.toString(gameView.getNumPreguntesNivell()));
			msgAbans = StringUtils.substString(msgAbans, "#NUM_MINUTES#", 
					NumberToString.toString(gameView.getStartTime() / 60));
			msgAbans = StringUtils.substString(msgAbans, "#MIN_NOTA#", 
					NumberToString.toString(gameView.getMinNota()));
			
			TextView eTitle = (TextView) findViewById(R.id.eTitle);
			if (eTitle != null){
				eTitle.setText(StringUtils.toUpperCase(title));
			}
			
			TextView eText1 = (TextView) findViewById(R.id.eText1);
			if (eText1 != null){
				eText1.setText(msgAbans);
			}
			
			TextView eText2 = (TextView) findViewById(R.id.eText2);
			if (eText2 != null){
				eText2.setText(msgDespres);
			}
			
			TextView eStart = (TextView) findViewById(R.id.eStart);
			if (eStart != null){
				eStart.setText(startText);
			}
			
			ImageView icon = (ImageView) findViewById(R.id.icon);
			if (icon != null){
				icon.setImageResource(imageId);
			}
			
			LinearLayout checkBoxLayout = (LinearLayout) findViewById(R.id.checkBoxLayout);
			if (checkBoxLayout!=null){
				// The hide-again checkbox is not offered for monuments.
				if (gameView.isMonumentsGameMode()){
					checkBoxLayout.setVisibility(View.GONE);
				} else {
					checkBoxLayout.setVisibility(View.VISIBLE);
				}
			}
			final CheckBox chkHideAgain = (CheckBox) findViewById(R.id.chkHideAgain);
			
			LinearLayout btnStart = (LinearLayout)findViewById(R.id.btnStart);
			if (btnStart != null){
				btnStart.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						if (!gameView.isMonumentsGameMode()){
							// When the box is ticked, this mode's flag is set and saved, so the
							// main menu button starts this mode directly next time.
							if (chkHideAgain != null && chkHideAgain.isChecked()){
								hideGameMessage[gameView.getGameMode()] = true;
								saveHideGameMessages();
							}
							gameView.startGame();
							refresh(PAGE_GAME);
						} else {
							refresh(PAGE_MAIN_MENU);
						}
					}
				});
			}
			
		}
		
	}
	
	/**********************************************************
	 * refreshNewPackage
	 **********************************************************
	 */
	public void refreshNewPackage() {

		LinearLayout btnAccept = (LinearLayout) findViewById(R.id.btnAccept);
		LinearLayout btnCancel = (LinearLayout) findViewById(R.id.btnCancel);
		// Only accept is offered: it opens the new package named by appParams and closes this
		// activity.
		btnCancel.setVisibility(View.GONE);
		
		btnAccept.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				appParams.openPackage(appParams.getNewPackage());
				finish();
			}
		});

	}
	
	/**********************************************************
	 * refreshNewVersion
	 **********************************************************
	 */
	public void refreshNewVersion() {

		LinearLayout btnAccept = (LinearLayout) findViewById(R.id.btnAccept);
		LinearLayout btnCancel = (LinearLayout) findViewById(R.id.btnCancel);
		
		// Accept opens this app's own package and returns to the menu, while cancel only returns.
		// Neither choice is remembered, so the page can appear again on a later start.
		btnAccept.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				appParams.openPackage(APP_PACKAGE);
				refresh(PAGE_MAIN_MENU);
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				refresh(PAGE_MAIN_MENU);
			}
		});

	}
	
	/**********************************************************
	 * refreshPolicies
	 **********************************************************
	 */
	public void refreshPolicies() {

		LinearLayout btnStart = (LinearLayout) findViewById(R.id.btnStart);
		final CheckBox chkHidePolicies = (CheckBox) findViewById(R.id.chkHidePolicies);

		TextView eText2 = (TextView) findViewById(R.id.eText2);
		// Tapping the second text opens the privacy policy address.
		eText2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				appParams.openUrl(POLICIES_URL);
			}
		});
		
		btnStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Ticking the checkbox turns the page off for future starts; without it, the page
				// shows again on the next launch.
				if (chkHidePolicies.isChecked()){
					showPolicies = false;
					saveConfigPolicies();
				}
				refresh(PAGE_MAIN_MENU);
			}
		});

	}
	
	/**********************************************************
	 * refreshVote
	 **********************************************************
	 */
	public void refreshVote() {

		LinearLayout btnGotoGoogle = (LinearLayout) findViewById(R.id.btnGotoGoogle);
		
		btnGotoGoogle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Opens this app's own package and marks the vote as done in memory; the flag
				// reaches preferences at the next saveConfig.
				appParams.openPackage(APP_PACKAGE);
				googlePlayVoted = true;
				refresh(PAGE_MAIN_MENU);
			}
		});
		
	}
	
	/**********************************************************
	 * refresh
	 **********************************************************
	 */
	public void refresh(int loadPage) {

		// A page change inflates a fresh layout through changePage, while repeated calls for the
		// current page rebind data on the existing views. Each refresh method assumes its page's
		// layout is in place.
		boolean firstTime = (page != loadPage);
		
		if (firstTime) {
			changePage(loadPage);
		}

		if (loadPage == PAGE_MAIN_MENU) {
			refreshMainMenu();
		} else if (loadPage == PAGE_GAME) {
			refreshGame(firstTime);
		} else if (loadPage == PAGE_LOGO) {
			refreshLogo();
		} else if (loadPage == PAGE_RECORDS) {
			refreshRecords();
		} else if (loadPage == PAGE_COMBOBOX) {
			refreshComboBox();
		} else if (loadPage == PAGE_GAME_MESSAGE) {
			refreshGameMessage();
		} else if (loadPage == PAGE_NEW_PACKAGE) {
			refreshNewPackage();
		} else if (loadPage == PAGE_NEED_UPGRADE) {
			refreshNewVersion();
		} else if (loadPage == PAGE_POLICIES) {
			refreshPolicies();
		} else if (loadPage == PAGE_VOTE) {
			refreshVote();
		}

	}
	
	/**********************************************************
	 * refresh
	 **********************************************************
	 */
	public void refresh() {
		// Redraws the current page without inflating it again.
		refresh(page);
	}

	/**********************************************************
	 * refresh
	 **********************************************************
	 */
	@Override
	public void refresh(Bundle bundle) {
		// Dispatches the action names posted through the handler; a null bundle or an unknown
		// action does nothing. REFRESH_PREGUNTA expects the game page to be on screen, because
		// refreshPregunta looks up its views there.
		String action = (bundle != null)? bundle.getString("action"):null;
		if (action != null) {
			if (action.equals("REFRESH")) {
				refresh();
			} else if (action.equals("NEW_RECORD")) {
				refresh(PAGE_RECORDS);
			} else if (action.equals("REFRESH_PREGUNTA")) {
				refreshPregunta(gameView.getPregunta());
			} else if (action.equals("INIT_PUBLICITAT")) {
				initPublicitat();
			} else if (action.equals("FINISH")) {
				finish();
			}
		}
	}
	
	/**********************************************************
	 * getJson
	 **********************************************************
	 */
	public Gson getJson(){	
		// Shared Gson instance; saveRecord reaches it through activity.
		return json;
	}

	/**
	 * True between onResume and onPause, as set by those callbacks.
	 */
	public boolean isInFront(){
		return appFocused;
	}
	
}
