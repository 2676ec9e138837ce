/*
 * Runs a map quiz on a SurfaceView: a worker thread loads the Territori array, touches pan,
 * pinch-zoom, select or edit territories, and nextPregunta builds questions and answers for the
 * quiz modes. A 10 ms TimerEx animates the focus pulse and centring, counts long clicks and calls
 * refreshBuffer when needRefresh is set, while a 1 s TimerEx updates time and penalties.
 * refreshBuffer renders on its own thread into bufferBitmap and copies it to bitmapTemp; refresh
 * then locks the surface and onDraw paints bitmapTemp, shifted to the live centre, under the
 * overlays. A game needs setGameMode and then startGame before the next onDraw, because onDraw
 * consumes newGame by calling nextPregunta, which does nothing unless playing.
 */
package com.selnolor.catalunyaquiz;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cat.lib.errors.ErrorEx;
import cat.lib.files.FileUtils;
import cat.lib.files.TextFile;
import cat.lib.geometry.Point;
import cat.lib.sort.SortUtils;
import cat.lib.timers.TimerEx;
import cat.lib.timers.Timezable;
import cat.lib.utils.NumberToString;
import cat.lib.utils.SetUtils;
import cat.lib.utils.StreamUtils;
import cat.lib.utils.StringToNumber;
import cat.lib.utils.StringUtils;

import com.selnolor.catalunyaquiz.classes.Mapa;
import com.selnolor.catalunyaquiz.classes.Pregunta;
import com.selnolor.catalunyaquiz.classes.Territori;
import com.selnolor.catalunyaquiz.classes.TipusTerritori;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

/**
 * Both TimerEx instances call back into onTimer through Timezable. The SurfaceHolder callbacks tie
 * the timers to the surface's lifetime: they start in surfaceCreated and stop in surfaceDestroyed.
 */
public class GameView extends SurfaceView implements SurfaceHolder.Callback, Timezable {
	//Game modes
	public static final int MODE_LEARNING = 0;
	public static final int MODE_TRIAL = 1;
	public static final int MODE_CHAMPIONSHIP = 2;
	public static final int MODE_FLAGS = 3;
	public static final int MODE_MONUMENTS = 4;
	
	public static boolean preferencesChanged;
	
    //Sizes
    public static final int MAX_TERRITORIS = 10*100;
    /**
     * Indexed by game mode. This is the number of questions per difficulty level; a whole game is
     * five times this (getNumTotalPreguntes), and the value also appears in the getNota
     * denominator. In trial mode, 20 questions at one level move the player up a level.
     */
    public static final int[] NUM_PREGUNTES = {0, 20, 10, 10, 10}; 
    /**
     * Seconds loaded into time by setGameMode. Trial counts down from 180 and calls onGameOver
     * when time reaches 0; the other quiz modes count up from 0.
     */
    public static final int[] START_TIME = {0, 180, 0, 0, 0}; 
    /**
     * Per-level threshold. nextPregunta raises the level when getNota is at least MIN_NOTA times
     * (dificultat+1); for example, a championship at level 1 needs a nota of 4.
     */
    public static final int[] MIN_NOTA = {0, 0, 2, 2, 2}; 
    
	private SurfaceHolder holder;

    /**
     * Step of the pulsing alpha used to highlight the focused territory. onTimer flips its sign
     * when alfa reaches 68 or 204, so the value bounces between those bounds in steps of 4.
     */
    private final int INC_ALFA = 4;
    /**
     * Period in milliseconds of the fast timer. Each tick adds this to miliseconds, and it is
     * passed to timer.start.
     */
    private final int TIMER_SPEED = 10;
    private final int FRAMES_SEG = 20;
    /**
     * Animation steps run only once miliseconds exceeds this. With 10 ms ticks the counter goes
     * 10…50 and then 60 > 50, so a step runs every sixth tick, about every 60 ms.
     */
    private final int FRAMES_MILISECONDS = 50;
    /**
     * Long-click countdown in fast-timer ticks: 50 ticks of 10 ms, so about half a second of
     * holding still.
     */
    private final int LONG_CLICK_TIMER = 50;
    
    /**
     * Map size in unscaled units. It is multiplied by mapa.densitat to get bitmap coordinates for
     * the initial centre and for the clamping in validaCoordenades.
     */
    public int MAPA_WIDTH = 1600;
    public int MAPA_HEIGHT = 1600;
    
    /**
     * Smallest zoomWidth, in bitmap pixels, that validaCoordenades allows outside edit mode; edit
     * mode allows MIN_EDIT_ZOOM. focus also uses it as the floor of its target width.
     */
    private final int MIN_ZOOM = 50;
    private final int MIN_EDIT_ZOOM = 25;
    
    //Resources ids
    public int[] DIFICULTAT_RESOURCE = new int[]{
    	R.string.dificultatVeryEasy, R.string.dificultatEasy, R.string.dificultatNormal, R.string.dificultatDifficult, R.string.dificultatExtrem
    };
    public int[] GAME_MODE_RESOURCE = new int[]{
        	R.string.modeLearning, R.string.modeTrial, R.string.modeChampionship, R.string.modeFlags
    };
    /**
     * Background colour of the difficulty badge, indexed by dificultat from 0 to 4 in drawMapa.
     */
    public int[] COLOR = new int[]{
    	Color.rgb(68, 68, 191),
    	Color.rgb(00, 191, 00),
    	Color.rgb(191, 68, 68),
    	Color.rgb(00, 191, 191),
    	Color.rgb(191, 191, 00)
    };
    
    //Timers
    private TimerEx timer = null;
    /**
     * One-second timer. In onTimer it decrements or increments time, applies the 10-second penalty
     * and counts down dificultatFlashCounter.
     */
    private TimerEx timerSegons = null;
    
    //Territoris
    protected Territori[] territoris = null;
    /**
     * One entry per Territori.TIPUS_NAMES entry, built before loading starts. The loader adds each
     * territory with a dificultat other than 5 to its type's entry.
     */
    protected TipusTerritori[] tipusTerritoris = null;
    /**
     * Current selection: the territory being asked in quiz modes, the tapped one in learning mode,
     * or the edit target. Each time it is replaced, recycleFlag is called on the old value first.
     */
    private Territori territori = null;
    /**
     * The territories drawn with focus highlighting, built by getSubTerritoris from the last focus
     * call.
     */
    private Vector<Territori> focusedTerritoris = null;
    /**
     * Shuffled question pool for the current level, built by initPreguntes and walked by
     * indexPregunta.
     */
    private Vector<Territori> preguntes = null;
    /**
     * Codes of territories already asked in this game. initPreguntes skips them, so rebuilding the
     * pool at a new level does not repeat questions.
     */
    private Vector<String> territorisPreguntats = null;
    /**
     * A territory being created that is not yet in territoris. Taps add points to it until
     * saveTerritori puts it into a free slot or cancelNewTerritori drops it.
     */
    private Territori territoriEdit = null;
    /**
     * Clone taken by editTerritori, so that cancelEditTerritori can put the unedited territory
     * back in its slot.
     */
    private Territori territoriBuf = null;
    /**
     * Non-null while a territory's centre is being edited. It holds the point to restore on
     * cancelEditCenter, and while it is set, taps move the centre instead of selecting.
     */
    private Point centerBuf = null;

    //Integers
    private int time = 0;
    /**
     * Seconds spent on the current question. nextPregunta resets it, and every tenth second
     * onTimer applies a score penalty.
     */
    private int timePregunta = 0;
    /**
     * Number of null slots in territoris. New or split territories need one, and the edit header
     * shows it.
     */
    private int numTerritorisDisponibles = 0;
    
    //Booleans
    private boolean canvasCreated = false;
    /**
     * Request flag set by input, setters and animation. The fast timer calls refreshBuffer while
     * it is true, and the render thread clears it when it finishes a frame.
     */
    public boolean needRefresh = false;
    public boolean working = false;
    /**
     * Stays false while the loader thread runs, so refreshBuffer never renders a half-loaded
     * territoris array.
     */
    private boolean initialitzed = false;
    private boolean editMode = false;
    /**
     * Set by setGameMode and consumed on the next onDraw, which asks the first question or
     * focuses, depending on the mode.
     */
    private boolean newGame = false;
    /**
     * Gate for the one-second time and score updates and for nextPregunta; toggled by startGame
     * and stopGame.
     */
    private boolean playing = false;
    /**
     * Map layer: 0 provincies, 1 politic, 2 fisic, as tested by the isMapa methods. It is the row
     * index into Territori.TIPUS_TERRITORIS_MAPA that decides which types are drawn and can be
     * touched.
     */
    private int tipusMapa = 1;
    private int tipusColor = 0;
    private boolean showCiutats = true;
    private boolean showCims = true;
    private boolean showRius = true;

    /**
     * Level from 0 to 4. It indexes DIFICULTAT_RESOURCE and COLOR and selects the question pool.
     */
    private int dificultat = 0;
    /**
     * Position of the next question in preguntes. It is incremented before the statement is built,
     * so the first question is numbered 1.
     */
    private int indexPregunta = 0;
    private int score = 0;
    /**
     * Sum of Pregunta.SCORE[gameMode][0] over every answered question.
     */
    private int maxPossibleScore = 0;
    /**
     * Net count of answers: +1 for a first-try answer and -1 otherwise. It is reset to 0 when a
     * championship-style level is passed.
     */
    private int numRespostesOk = 0;
    /**
     * Questions asked in this game. Championship, flags and monuments end once it exceeds five
     * times NUM_PREGUNTES.
     */
    private int numPreguntes = 0;
    
    private Canvas canvas = null;
    private Canvas tempCanvas = null;
    private Canvas bufferCanvas = null;
    private Mapa mapa = null;
    private Pregunta pregunta = null;
    
    /**
     * Touch-down position and the map centre at that moment. Panning is computed from these, not
     * incrementally, so the drag offset never accumulates rounding.
     */
    private float startTouchX = 0;
    private float startTouchY = 0;
    private float startCenterX = 0;
    private float startCenterY = 0;
    private float startDistance = 0;
    /**
     * A tap is handled on ACTION_UP only when neither a drag beyond the threshold nor a pinch took
     * place.
     */
    private boolean touchZooming = false;
    private boolean touchMoving = false;
    /**
     * Set when a long click grabs a point of the territory being edited. One-finger moves then
     * drag that point instead of panning.
     */
    private boolean movingPoint = false;
    /**
     * Set by any touch so that trial and championship stop auto-centring; the next focus call
     * clears it.
     */
    private boolean manualCoords = false;
    /**
     * Fast-timer ticks left before a long click fires; -1 means no long click is pending.
     */
    private int longClickCount = -1;
    /**
     * Loading progress from 0 to 100, reported to the activity through setPercent and addPercent.
     */
    private float percent = 0;
    /**
     * Transparency used in edit mode, from 0 to 255, cycled by changeTransparencia.
     */
    private int editTransparencia = 128;
    /**
     * Fastest and slowest render times in milliseconds. They start at the opposite extremes so the
     * first frame sets both.
     */
    private long minRefreshTime = Long.MAX_VALUE;
    private long maxRefreshTime = Long.MIN_VALUE;
    private String log = null;

    //Temps i recomposicio del zoom
    private int numSteps = 0;
    /**
     * Per-step deltas for the animated centring and zoom that focus computes; numSteps is the
     * number of steps left.
     */
    private int incrX = 0;
    private int incrY = 0;
    private int incrZoom = 0;
    private int gameMode = MODE_LEARNING;
    private int tipusDificultat = 0;
    private Random random = null;
    
    /**
     * Pulsing alpha read by territories through getAlfa.
     */
    private int alfa = 50;
    private int incAlfa = INC_ALFA;
    private int miliseconds = 0;
    private int numFrames = 0;
    private int framesSeg = 0;
    /**
     * Number of render threads running; refreshBuffer starts a new one only when this is 0.
     */
    private int numThreads = 0;
    /**
     * Seconds left to show the "next level" prefix on the difficulty badge. nextPregunta sets it
     * to 5 or 7.
     */
    private int dificultatFlashCounter = 0;
    
    //Informació de mapa
    private int maxPoblacio = 0;
    /**
     * Extremes over all territories, collected by initPoblacio. The maxima start at 0; the minima
     * start at MAX_VALUE and only take positive values, so a minimum stays at MAX_VALUE if no
     * territory has a positive value.
     */
    private double maxDensitat = 0;
    private double maxPluviometria = 0;
    private double maxTemperatura = 0;
    private int minPoblacio = Integer.MAX_VALUE;
    private double minDensitat = Double.MAX_VALUE;
    private double minPluviometria = Double.MAX_VALUE;
    private double minTemperatura = Double.MAX_VALUE;

    //Bitmaps
    private Bitmap bitmapMapaPolitic = null;
    /**
     * Map background bitmaps, decoded lazily in edit mode. The render thread keeps at most one of
     * the pair, recycling the other layer's bitmap.
     */
    private Bitmap bitmapMapaFisic = null;
    /**
     * Last finished frame. drawMapa paints it shifted by the distance between tempCenter and the
     * live centre.
     */
    private Bitmap bitmapTemp = null;
    /**
     * Render target of refreshBuffer. It is copied into bitmapTemp only when a frame is complete.
     */
    private Bitmap bufferBitmap = null;
    private Bitmap bitmapButtonTransparent = null;
    private Bitmap[] bitmapIcons = null;
    private Bitmap bitmapBaseTime = null;
    private Bitmap bitmapBaseTime2 = null;
    private Bitmap bitmapBaseScore = null;
   
    //Bitmap coordinates
	private Rect rectScreen = null;
    private final MainActivity activity;

    /**
     * initTipusTerritoris must run before initTerritoris, because the loader thread started there
     * adds territories to tipusTerritoris.
     */
    public GameView(final MainActivity activity) {
    	super(activity);
	    	
    	this.activity = activity;
		
		//Random
		random = new Random();
		
		//Mapa
		mapa = new Mapa();
		// Scale factor from unscaled map units to bitmap pixels, used with MAPA_WIDTH, MAPA_HEIGHT
		// and territory centres.
		mapa.densitat = getResources().getDisplayMetrics().density;
		
		//Territoris
		this.initTipusTerritoris();
		// Loading is asynchronous, so territoris may still be null when the constructor returns;
		// isInitialitzated reports when it is ready.
		this.initTerritoris();
		
	    //Tamanys
	    bitmapButtonTransparent = BitmapFactory.decodeResource(getResources(), R.drawable.boto_transparent);
	    bitmapBaseTime = BitmapFactory.decodeResource(getResources(), R.drawable.base_time);
	    bitmapBaseTime2 = BitmapFactory.decodeResource(getResources(), R.drawable.base_time2);
	    bitmapBaseScore = BitmapFactory.decodeResource(getResources(), R.drawable.base_score);

	    // Icon order matches drawMapa: 0 trial, 1 championship, 2 flags, 3 monuments.
	    bitmapIcons = new Bitmap[4];
	    bitmapIcons[0] = BitmapFactory.decodeResource(getResources(), R.drawable.btn_contrareloj_03);
	    bitmapIcons[1] = BitmapFactory.decodeResource(getResources(), R.drawable.btn_competic_03);
	    bitmapIcons[2] = BitmapFactory.decodeResource(getResources(), R.drawable.btn_banderas_03);
	    bitmapIcons[3] = BitmapFactory.decodeResource(getResources(), R.drawable.btn_monumentos_03);


	    //Timers
	    timer = new TimerEx();
	    timerSegons = new TimerEx();

		//Callback
		getHolder().addCallback(this);
    }


    
    // ===========================================================
    // Callbacks
    // ===========================================================

	@Override
	public void onTimer(TimerEx timerEx) {
		// The two timers share this callback and are told apart by identity; the else branch is
		// the 10 ms timer.
		if (timerEx == timerSegons){
			if (playing){
				switch (gameMode){
					case MODE_TRIAL:
						// Trial counts down and fires onGameOver only when time is exactly 0.
						time--;
						if (time == 0){
							activity.onGameOver();
						}
						break;
					case MODE_CHAMPIONSHIP:
					case MODE_FLAGS:
					case MODE_MONUMENTS:
						// Championship, flags and monuments count up. At timePregunta 10, 20, 30
						// and so on, SCORE[gameMode][4] is added, and the total is clamped so it
						// never goes below 0.
						time++;
						timePregunta++;
						//el timer salta cada segon i penalitzem cada 10 seg
						if (timePregunta%10 == 0){
							score = score + Pregunta.SCORE[gameMode][4];
						}
						if (score<0){
							score = 0;
						}
						break;
				}
				// drawDificultat2 shows the "next level" prefix while this is non-zero, so the
				// prefix lasts as many seconds as nextPregunta set.
				if (dificultatFlashCounter > 0){
					dificultatFlashCounter--;
				}
			}
		}else if (canvasCreated){
    		//Mirem quants MilliSegons han passat
    		miliseconds = miliseconds + TIMER_SPEED;
    		// The fast-timer branch runs only after canvasCreated. Animation advances only when a
    		// territory is selected; with none selected, miliseconds is not reset and no refresh
    		// is requested here.
    		if (miliseconds > FRAMES_MILISECONDS){
    			if (territori!=null){
	        		miliseconds = 0;
	    	    
	        		//Canviem el valor de l'alfa
	        		alfa = alfa + incAlfa;
	        		// Bounce: going up from 200, alfa reaches 204 and the step becomes -4; going
	        		// down, it reaches 68 and the step becomes +4.
	        		if (alfa <= 68){
	        			this.incAlfa = 4;
	        		}
	        		if (alfa >= 204){
	        			this.incAlfa = -4;
	        		}
	        		
	        		//Pas del centrat animat
	        		if (this.numSteps > 0){
	        			// One step of the centring set up by focus. validaCoordenades clamps after
	        			// every step, so the animation never shows outside the bitmap.
	        			numSteps--;
	        			mapa.centerX = mapa.centerX + incrX;
	        			mapa.centerY = mapa.centerY + incrY;
	        			mapa.zoomWidth = mapa.zoomWidth + incrZoom;
	        			
	        			this.validaCoordenades();
	        		}
        			// Runs every animation step while a territory is selected, so the pulsing
        			// highlight keeps being re-rendered.
        			needRefresh = true;
	        	}
    		}
    		
    		//onLongClick
    		if (this.longClickCount != -1 && this.isEditingTerritori()){
    			// The long click only counts down while the selected territory is being edited;
    			// any move past the threshold, a pinch or finger-up sets it back to -1.
    			this.longClickCount--;
    			if (this.longClickCount==0){
    				this.longClickCount = -1;
    				
    				//Canviem el punt que s'encarrega de gestionar els toucheo movement del punt
    				int focusedPointIndex = this.territori.detectPuntMesProper(mapa.screenToBitmap(startTouchX, startTouchY));
    				// detectPuntMesProper picks the point closest to where the finger went down;
    				// with no point it returns -1 and nothing is grabbed.
    				if (focusedPointIndex != -1){
    					movingPoint = true;
                		this.territori.setFocusedPoint(focusedPointIndex);
    				}
        			needRefresh = true;
    			}
    		}
    		
    		// If a render thread is already running, refreshBuffer returns at once and needRefresh
    		// stays true, so the request is retried on the next tick.
    		if (this.needRefresh){
    			this.refreshBuffer();
    		}
    	}
	}
   
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// resize reallocates the buffers for the new size; the initial centring happens only the
		// first time, before canvasCreated.
		this.resize();
		refresh();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
        // Timers start before the first draw; the fast timer does nothing until onDraw sets
        // canvasCreated.
        start();
        this.refresh();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stop();
	}

    /**
     * Called from refresh with a canvas locked from the holder. The map and overlays are drawn
     * only while working is false.
     */
    @Override
    protected void onDraw(Canvas canvas) {
    	//Dibuixem les accions segons els datos
   		if (canvas!=null){
    		//Inicialitzem (Dibuixa normal o distorssionat per que no esta el canvas a punt)
   			if (mapa.screenWidth == -1){
   				// While mapa.screenWidth is -1, initSize runs resize and sets canvasCreated, which
   				// enables the fast timer branch and touch handling.
   				this.initSize();
   			}
   			
        	if (working==false){
            	//DIBUIXAM EL PROPI JOC
                drawMapa(canvas);

            	// The first question of a new game is generated here, on the drawing path, and
            	// never in edit mode. newGame is cleared whether or not nextPregunta did anything.
            	if (newGame && !this.editMode){
                    switch (gameMode){
                    	case MODE_TRIAL:
                    	case MODE_CHAMPIONSHIP:
                    	case MODE_MONUMENTS:
                    	case MODE_FLAGS:
                    		// nextPregunta returns at once unless playing, so startGame must come
                    		// before this draw for the first question to appear.
                    		this.nextPregunta();
                    		break;
                    	case MODE_LEARNING:
                    		if (territori != null){
                    			territori.recycleFlag();
                    		}
            				// focus() uses the current selection; after setGameMode the selection
            				// is null, so this only resets manualCoords.
            				focus();
                    		break;
                    }
                	newGame = false;
                }

                //Si estem en un modo contrareloj o de campionat el centrem
                switch (gameMode){
					case MODE_TRIAL:
                	case MODE_CHAMPIONSHIP:
	                	// focus recomputes the deltas from the current centre on every draw, so
	                	// the map keeps approaching the target until both deltas truncate to 0,
	                	// for example a remaining distance of 7 bitmap pixels gives 7/8 = 0. A
	                	// manual drag sets manualCoords and suppresses this.
	                	if (!isCentered() && !this.manualCoords){
	        				focus();
	                	}
	                	break;
	                default:
	                	break;
                }
        	}
        }
    }

	   
	//SETTINGS
    @Override
    public boolean onTouchEvent(MotionEvent event) {
   		// Masking removes the pointer index bits, so ACTION_POINTER_DOWN from a second finger
   		// compares equal.
   		int action = event.getAction() & MotionEvent.ACTION_MASK;
       	int pointerCount = event.getPointerCount();
    	
    	//Agafem la coordenada del punt tocat i diferenciem una acció d'un Click
    	if (canvasCreated){
    		// Touches are ignored until the first draw has sized the map, but the method still
    		// returns true and consumes them.
    		manualCoords = true;
    		float paramX = event.getX();
    		float paramY = event.getY();
        	if (action == MotionEvent.ACTION_DOWN){
        		// Truncated to int. Later moves are measured against this point, and long clicks
        		// use it to find the nearest point.
        		startTouchX = (int) event.getX();
        		startTouchY = (int) event.getY();
        		startCenterX = mapa.centerX;
        		startCenterY = mapa.centerY;
        		startDistance = 0;
    			touchMoving = false;
    			movingPoint = false;
        		// Cancels any running centring animation so the finger takes over, and arms the
        		// long click.
        		numSteps = 0;
        		longClickCount = LONG_CLICK_TIMER;
            } else if (action == MotionEvent.ACTION_UP) {
        		// Tap priority: a territory being created gets a new point; a territory being
        		// edited ignores taps, because points move by long click; a centre being edited
        		// moves; otherwise the game mode decides.
        		if (touchMoving==false && touchZooming==false){
        			//Encara les diferencies de posicio no son significatives... feim el seguent nivell de tocat amb el dit
        			if (territoriEdit != null) {
        				// In bitmap integer coordinates, so the points match the map regardless of
        				// zoom.
        				territoriEdit.addPoint(mapa.screenToIntBitmap(paramX, paramY));
        			}else if (territori != null && territori.isEditing()){
    	        		//Mentre s'edita el territori, els punts es mouen amb el long click
        			}else if (territori != null && centerBuf != null){
        				territori.setCenter(mapa.screenToBitmap(paramX, paramY));
        			}else{
        				// In trial and championship, taps select nothing; flags and monuments have
        				// no case and also do nothing. Learning selects the territory under the
        				// finger, tells the activity and animates to it.
        				switch (gameMode){
	        				case MODE_TRIAL:
	        				case MODE_CHAMPIONSHIP:
	        					break;
	        				case MODE_LEARNING:
	        					if (territori != null){
	        						territori.recycleFlag();
	        					}
	        					territori = detectTerritori(mapa.screenToBitmap(paramX, paramY));
	                			activity.refresh();
		        				focus(territori, false);
	        				}
        			}
        			
        			//Refresquem el log
        			if (territori != null){
                        // log keeps the last selected full name.
                        log = territori.getNomComplet();
        			}
        		}
        		touchMoving = false;
        		touchZooming = false;
    			movingPoint = false;
    			needRefresh = true;
    			// Every gesture ends here: flags are cleared and a refresh is requested even when
    			// nothing changed.
    			longClickCount = -1;
        	} else if (action == MotionEvent.ACTION_POINTER_DOWN) {
        		//Un dit que torna comença una nova distància
        		startDistance = 0;
        	} else if (action == MotionEvent.ACTION_MOVE) {
	           	// One finger either drags the grabbed point or pans; two fingers zoom.
	           	if (pointerCount == 1){
	           		if (movingPoint){
						//Moviment del punt
						territori.movePoint(mapa.screenToIntBitmap(paramX, paramY));
	           		}else{
		        		//Solucionem els torlos del move
		        		float diffX = startTouchX - paramX;
		        		float diffY = startTouchY - paramY;
		        		// Movement only counts as a drag beyond 8 dp on either axis, for example
		        		// 16 px at density 2; this keeps small jitters as taps.
		        		if (diffX > 8 * mapa.densitat || diffX < -8 * mapa.densitat || diffY > 8 * mapa.densitat || diffY < -8 * mapa.densitat){
			           		touchMoving = true;
		        			longClickCount = -1;
		        			if (!touchZooming){
		                		//Hem de traspasar la diferencia de pixels en pantalla a punts del bitmap
		        				mapa.centerX = (int) (this.startCenterX + diffX * mapa.zoomWidth / mapa.screenWidth);
		        				mapa.centerY = (int) (this.startCenterY + diffY * mapa.zoomHeight / mapa.screenHeight);
		        				
		        				//Solucionem les ampliacions i compte amb les coordenades maximes
		                		this.validaCoordenades();
		                	}else{
		                		//Solucionem el retorn del Zoom
		                		touchZooming = false;
		                	}
		        		}
	           		}
	            }else if(pointerCount == 2){
	            	//de moment només fem zoom
	           		touchZooming = true;
        			longClickCount = -1;
        			
	           		// Distance between the first two pointers in screen pixels.
	           		int distance = getDistance(event);
	           		// startDistance is zeroed on ACTION_DOWN and ACTION_POINTER_DOWN. The first
	           		// two-finger move only sets the baseline, so the zoom does not jump by the
	           		// whole finger distance.
	           		if (startDistance == 0){
	           			startDistance = distance;
	           		}
	           		
	        		//Hem de traspasar la diferencia de pixels en pantalla a punts del bitmap
	           		int incZoom = (int) mapa.screenToBitmap(distance - startDistance);
	               	// Spreading the fingers increases the distance, which reduces zoomWidth and so
	               	// zooms in. zoomWidth is then kept even so that centre ± zoomWidth/2 spans
	               	// exactly zoomWidth.
	               	mapa.zoomWidth = mapa.zoomWidth - incZoom;
	    			//Fem que el Zoom sigui sempre parell
	               	if (mapa.zoomWidth % 2 != 0){
	               		mapa.zoomWidth++;
	            	}
	               	
	        		//Solucionem les ampliacions i compte amb les coordenades maximes
	        		this.validaCoordenades();
	               	// The baseline moves with each event, so zoom is applied incrementally and not
	               	// from the first touch.
	               	startDistance = distance; 
	            }
        		needRefresh = true;
            }
    	}
    	
        return true;
    }
    
    
    //-------------------
    //PRIVATE METHODES
    //-------------------
    public Vector<Territori> getRandomTerritorisSameType(Territori territori){
		// Returns answer options: the given territory, marked correct, followed by up to three
		// others of the same general type, marked incorrect, in shuffled order. It sets
		// setCorrecte on shared Territori objects, so the flags belong to the latest call. A null
		// argument gives an empty vector.
		Vector<Territori> vector = new Vector<Territori>();
		
		if (territori!=null){
			Vector<Territori> tempVector = new Vector<Territori>();
			for(int i=0; i<territoris.length; i++){
				Territori territoriTemp = territoris[i];
				// Candidates exclude dificultat 5 and territories without a name. The correct
				// territory itself may be a candidate; the contains check below keeps it from
				// appearing twice.
				if (territoriTemp!=null && territoriTemp.getDificultat()!=5 && StringUtils.isNotEmpty(territoriTemp.getNom()) && territoriTemp.getGeneralTipus() == territori.getGeneralTipus()){
					tempVector.add(territoriTemp);
				}
			}
		
			//afegim el que realment es el bó
			territori.setCorrecte(true);
			vector.add(territori);
			
			if (tempVector.size() > 0){
				for(int i=0; i<3; i++){
					Territori territoriTemp = null;
					
					int c = 0;
					// Up to 5000 random draws per slot look for a territory not yet in the vector.
					// If the pool has no unused entry, territoriTemp stays null and null is
					// appended, which generaRespostes skips while still advancing the slot index.
					while(territoriTemp == null && c < 5000){
					    Territori candidat = tempVector.get(random.nextInt(tempVector.size()));
					    if (vector.contains(candidat)){
					    	//ja el tenim, en busquem un altre
					    	territoriTemp = null;
					    }else{
						    territoriTemp = candidat;
					    }
					    c++;
    				}
					if (territoriTemp!=null){
						territoriTemp.setCorrecte(false);
					}
					vector.add(territoriTemp);
				}
			}
	    	// Shuffling puts the correct option at a random position.
	    	SortUtils.shuffle(vector);
		}
    	return vector;
    }
    
    /**
     * Builds a readable list of the territory's capital names. Each name except the last is added
     * through StringUtils.concat with ", ", and the last with the localized andText word. Codes
     * that do not resolve are skipped but still count for the position, so the "and" form is used
     * only if the final code resolves.
     */
    public String getNomCapitals(Territori territori){
    	String s = "";
    	Vector<String> capitals = territori.getCapitals();
    	Enumeration<String> ecapitals = capitals.elements();
    	
    	int i = 0;
    	while (ecapitals.hasMoreElements()){
    		String capCode = ecapitals.nextElement();
    		Territori cap = searchTerritoriByCode(capCode);
    		if (cap!=null){
    			// Compares with capitals.size(), not with the resolved count.
    			if (i<capitals.size()-1){
    				s = StringUtils.concat(s, ", ", cap.getNom());
    			}else{
    				s = StringUtils.concat(s, " "+activity.getResources().getString(R.string.andText)+" ", cap.getNom());
    			}
    		}
    		i++;
    	}
    	
    	return s;
    }

    /**
     * Fills the answer slots of pregunta according to its question type; the slot index i is
     * positional, and correctness comes from the territory or from a range test.
     */
    public void generaRespostes(Territori territoriOk){
    	//Elegim una resposta al aleatori i la resta incorrectes
    	if(pregunta!=null){
    		// Name answers: the option territories' names, from getRandomTerritorisSameType.
    		if (pregunta.isTipusNomTerritori()){
    			//GESTIONEM EL TIPUS DE RESPOSTA DE TIPUS TEXT
				Vector<Territori> vector = getRandomTerritorisSameType(territoriOk);
					
				//Unim els arrays, barrejem i definim l'entitat de respostes
    			Enumeration<Territori> evector = vector.elements();
    	    	int i = 0;
    			while (evector.hasMoreElements()){
    				Territori territori = evector.nextElement();
    				if (territori!=null){
    					pregunta.setResposta(territori.getNom(), i, territori.getCorrecte());
    				}
    				i++;
    			}
    		}else if (pregunta.isTipusCapitalTerritori()){
    			//GESTIONEM EL TIPUS DE RESPOSTA DE TIPUS TEXT
				Vector<Territori> vector = getRandomTerritorisSameType(territoriOk);
    			//Unim els arrays, barrejem i definim l'entitat de respostes
    			Enumeration<Territori> evector = vector.elements();
    	    	// Capital answers use the same kind of option set as names, but each slot shows
    	    	// that territory's capital list from getNomCapitals.
    	    	int i = 0;
    			while (evector.hasMoreElements()){
    				Territori territori = evector.nextElement();
    				if (territori!=null){
    					pregunta.setResposta(getNomCapitals(territori), i, territori.getCorrecte());
    				}
    				i++;
    			}
    		}else if (pregunta.isTipusNomCountry()){
    			//GESTIONEM EL TIPUS DE RESPOSTA DE TIPUS TEXT
    			Territori territori = searchTerritoriByCode(territoriOk.getCountryCode());
				// Country answers: the correct option is the territory named by the asked
				// territory's countryCode. If that code does not resolve, the vector is empty and
				// no answers are set.
				Vector<Territori> vector = getRandomTerritorisSameType(territori);
					
				//Unim els arrays, barrejem i definim l'entitat de respostes
    			Enumeration<Territori> evector = vector.elements();
    	    	int i = 0;
    			while (evector.hasMoreElements()){
    				territori = evector.nextElement();
    				if (territori!=null){
    					pregunta.setResposta(territori.getNom(), i, territori.getCorrecte());
    				}
    				i++;
    			}
    		}else if (pregunta.isTipusPoblacioTerritori()){
    			// Two presentations chosen with equal odds: four fixed population bands, or four
    			// numbers, one per band, where the correct band shows the exact population.
    			int opcio = random.nextInt(2);
    			if (opcio==0){
    				pregunta.setResposta(activity.getResources().getString(R.string.respostaPoblacio1), 0, territoriOk.populationIsLess(10000));
    				pregunta.setResposta(activity.getResources().getString(R.string.respostaPoblacio2), 1, territoriOk.populationIsInclusiveBetween(10000, 49999));
    				pregunta.setResposta(activity.getResources().getString(R.string.respostaPoblacio3), 2, territoriOk.populationIsInclusiveBetween(50000, 199999));
    				pregunta.setResposta(activity.getResources().getString(R.string.respostaPoblacio4), 3, territoriOk.populationIsEqualOrBigger(200000));
    			}else{
    				boolean[] correctes = new boolean[]{false, false, false, false};
    				// One decoy per band: nextInt(10000) gives 0–9999, nextInt(39999)+10000 gives
    				// 10000–49998, nextInt(149999)+50000 gives 50000–199998, and
    				// nextInt(1200000)+200000 gives 200000–1399999.
    				int[] respostes = new int[]{
    					random.nextInt(10000),
    					random.nextInt(39999)+10000,
    					random.nextInt(149999)+50000,
    					random.nextInt(1200000)+200000};
    				int indexCorrecte = 0;
    				if (territoriOk.populationIsLess(10000)){
    					//Res
    				}else if (territoriOk.populationIsInclusiveBetween(10000, 49999)){
    					indexCorrecte = 1;
    				}else if (territoriOk.populationIsInclusiveBetween(50000, 199999)){
    					indexCorrecte = 2;
    				}else if (territoriOk.populationIsEqualOrBigger(200000)){
    					indexCorrecte = 3;
    				}
					// Example: a population of 75000 falls in the 50000–199999 band, so slot 2 is
					// marked correct and shows 75000 in place of its decoy.
					correctes[indexCorrecte] = true;
					respostes[indexCorrecte] = territoriOk.getPoblacio();
					
    				String sAutentics = activity.getResources().getString(R.string.respostaPoblacioExacte);
    				int i = 0;
    				while (i<4){
    					String resposta = NumberToString.toNumber(respostes[i]) + " "+sAutentics;
    					pregunta.setResposta(resposta, i, correctes[i]);
    					i++;
    				}
    			}
    		}else if (pregunta.isTipusAlturaProfunditatTerritori()){
				// Same decoy scheme with bands under 1000, 1000–1999, 2000–2499 and from 2500, a "
				// m" suffix, and the band and value taken from the populationIs tests and
				// getPoblacio.
				boolean[] correctes = new boolean[]{false, false, false, false};
				int[] respostes = new int[]{
					random.nextInt(1000),
					random.nextInt(999)+1000,
					random.nextInt(499)+2000,
					random.nextInt(1500)+2500};
				int indexCorrecte = 0;
				if (territoriOk.populationIsLess(1000)){
					//Res
				}else if (territoriOk.populationIsInclusiveBetween(1000, 1999)){
					indexCorrecte = 1;
				}else if (territoriOk.populationIsInclusiveBetween(2000, 2499)){
					indexCorrecte = 2;
				}else if (territoriOk.populationIsEqualOrBigger(2500)){
					indexCorrecte = 3;
				}
				correctes[indexCorrecte] = true;
				respostes[indexCorrecte] = territoriOk.getPoblacio();
				
  				int i = 0;
				while (i<4){
					String resposta = NumberToString.toNumber(respostes[i]) + " m";
					pregunta.setResposta(resposta, i, correctes[i]);
					i++;
				}
    		}else if (pregunta.isTipusDensitatTerritori()){
    			// Density uses four fixed bands: under 50, 50–499, 500–999 and from 1000.
    			pregunta.setResposta(activity.getResources().getString(R.string.respostaDensitat1), 0, territoriOk.densityIsLess(50));
    			pregunta.setResposta(activity.getResources().getString(R.string.respostaDensitat2), 1, territoriOk.densityIsInclusiveBetween(50, 499));
    			pregunta.setResposta(activity.getResources().getString(R.string.respostaDensitat3), 2, territoriOk.densityIsInclusiveBetween(500, 999));
    			pregunta.setResposta(activity.getResources().getString(R.string.respostaDensitat4), 3, territoriOk.densityIsEqualOrBigger(1000));
    		}
    	}
    }
    
    /**
     * Advances to the next question: it may raise the level, rebuilds the pool when needed, picks
     * the territory, chooses a question type the territory has data for, builds the statement and
     * answers, records the code as asked, then switches the map layer, focuses and notifies the
     * activity.
     */
    public void nextPregunta(){
    	if (playing){
    		//Demanem una nova pregunta
    		timePregunta = 0;
    		Territori territoriOk = null;
    		this.numPreguntes++;
    		
    		// Kept to detect a level change. In trial mode at the top level it is set to -1, which
    		// forces initPreguntes(4) to build a fresh pool from codes not yet asked.
    		int old_dificultat = dificultat;
    		
    		//Lluitem per pujar de nivell
    		if (gameMode == MODE_TRIAL && indexPregunta >= NUM_PREGUNTES[gameMode]){
				if (dificultat < 4){
					dificultat++;
					dificultatFlashCounter = 5;
				}else{
    				old_dificultat = -1;
				}
    		}else if (gameMode == MODE_CHAMPIONSHIP || gameMode == MODE_FLAGS || gameMode == MODE_MONUMENTS){
    			// The nota is taken before the end check, from the score so far.
    			double nota = this.getNota();
    			// numPreguntes was already incremented, so with 10 per level the 51st call reaches
    			// onGameOver.
    			if (this.numPreguntes > NUM_PREGUNTES[gameMode]*5){
    				//acabar joc
    				activity.onGameOver();
    			}else{
	        		// Example: at level 2 the nota must reach 6. At level 4 a passing nota still
	        		// resets numRespostesOk but cannot raise the level.
	        		if (nota >= MIN_NOTA[gameMode]*(dificultat+1)){
	        			this.numRespostesOk = 0;
	        			if (dificultat < 4){
	    					dificultat++;
	    					dificultatFlashCounter = 7;
	    				}
	        		}
    			}
    		}
    		
    		//Seleccionem les preguntes
    		if (old_dificultat != dificultat){
    			// Any level change rebuilds the pool for the new level, and initPreguntes sets
    			// indexPregunta back to 0.
    			initPreguntes(dificultat);
    		}
    		// An exhausted pool moves up a level, or is rebuilt at level 4 from codes not yet
    		// asked.
    		if (preguntes != null && indexPregunta >= preguntes.size()){
    			//si arribem al final pujem de categoria, si no som ja a la darrera
	    		initPreguntes(dificultat < 4 ? ++dificultat : dificultat);
    		}
    		
	    	//Marquem el territori que volem preguntar, el reiniciem i l'activem
    		pregunta = null;
	    	// An empty pool leaves pregunta null and ends the game in the else branch.
	    	if (preguntes!=null && preguntes.size() > indexPregunta){
	    		territoriOk = preguntes.get(indexPregunta);
	    		indexPregunta++;
	    		if (indexPregunta > preguntes.size()){
	    			indexPregunta = 0;
	    		}
		    	
	    		pregunta = new Pregunta();
	    		pregunta.setShowNomTerritori(true); //Per defecte l'enunciat mostra el territori
	    		
	    		// In flags mode no type is set here, so the Pregunta keeps whatever default it
	    		// has.
	    		if (gameMode!=MODE_FLAGS){
	    			//Generem el/s tipus de pregunta
	    			if (dificultat <= 0){
						pregunta.setTipusPregunta(Pregunta.NOM_TERRITORI);	    				
	    			}else{
						// Question types come from PREGUNTES_PER_TERRITORI for the territory's
						// type; an empty list leaves type 0.
						int[] tipus = Territori.PREGUNTES_PER_TERRITORI[territoriOk.getTipus()];
	    				int tipusPregunta = 0;
	    				if (tipus.length>0){
	    					int numItems = tipus.length;
	    					// At level 1 only the first three types of the list are drawn.
	    					if (dificultat <= 1 && numItems>3){
	    						//En els nivells baixos només els tres primers tipus de pregunta
		    					numItems = 3;
	    					}
	    					tipusPregunta = tipus[random.nextInt(numItems)];
	    				}
	    				pregunta.setTipusPregunta(tipusPregunta);
	    			}

		    		//Si el territori no te la dada preguntada, per defecte preguntem pel seu nom
		    		if (pregunta.isTipusCapitalTerritori() && !territoriOk.haveCapital()){
		    			pregunta.setTipusPregunta(Pregunta.NOM_TERRITORI);
		    		}
		    		if (pregunta.isTipusAlturaProfunditatTerritori() && !territoriOk.haveAlturaProfunditat()){
		    			pregunta.setTipusPregunta(Pregunta.NOM_TERRITORI);
		    		}
		    		if (pregunta.isTipusNomCountry() && !territoriOk.haveCountry()){
		    			pregunta.setTipusPregunta(Pregunta.NOM_TERRITORI);
		    		}
		    		if (pregunta.isTipusPoblacioTerritori() && !territoriOk.havePoblacio()){
		    			pregunta.setTipusPregunta(Pregunta.NOM_TERRITORI);
		    		}
		    		if (pregunta.isTipusDensitatTerritori() && !territoriOk.haveDensitat()){
		    			pregunta.setTipusPregunta(Pregunta.NOM_TERRITORI);
		    		}
	    		}
	    		
				//Preparam la pregunta i el enunciat 
				if (territoriOk!=null){
					String enum_pregunta = null;
					int tipus = territoriOk.getTipus();
					
					// Name questions hide the label of the asked territory on the map, since the
					// label would give the answer away.
					if (pregunta.isTipusNomTerritori()){
						//Enunciem
						pregunta.setShowNomTerritori(false); //La pregunta mostra el territori. Val a dir, no escriu el nom a sobre del territori demanat.
						String tipusNom = null;
						String tipusPreguntaNom = null;
						// The guard uses tipusTerritoris.length, which equals TIPUS_NAMES.length.
						// Out of range, both strings stay null and the substitution gets nulls.
						if (tipus >= 0 && tipus < tipusTerritoris.length){
							tipusNom = StringUtils.toLowerCase(activity.getResources().getString(Territori.TIPUS_NAMES[tipus]));
							tipusPreguntaNom = activity.getResources().getString(Territori.PREGUNTA_TIPUS_NAMES[tipus]);
						}
						// #TIPUS_TERRITORI# in the type's question text is replaced by the
						// lowercase type name, behind the "n- " number prefix.
						enum_pregunta = StringUtils.substString(indexPregunta+"- "+tipusPreguntaNom, "#TIPUS_TERRITORI#", tipusNom);
					} else if (pregunta.isTipusCapitalTerritori()) {
						enum_pregunta = indexPregunta+"- "+activity.getResources().getString(R.string.pregunta2);
						
					} else if (pregunta.isTipusAlturaProfunditatTerritori()) {
						// Only types 7 and 26 have a height statement; other types leave
						// enum_pregunta null.
						if (territoriOk.getTipus()==7){
							enum_pregunta = indexPregunta+"- "+activity.getResources().getString(R.string.pregunta9);
							
						}else if (territoriOk.getTipus()==26){
							enum_pregunta = indexPregunta+"- "+activity.getResources().getString(R.string.pregunta13);
						}
					} else if (pregunta.isTipusNomCountry()) {
						// The statement depends on type 25, 8 or 7, and #NOM_PAIS# is filled with
						// the asked territory's own name, first letter capitalized.
						String nomPais = StringUtils.firstCharToUpperCase(territoriOk.getNom());
						
						if (territoriOk.getTipus()==25){
							enum_pregunta = indexPregunta+"- "+activity.getResources().getString(R.string.pregunta4);
							
						}else if (territoriOk.getTipus()==8){
							enum_pregunta = indexPregunta+"- "+activity.getResources().getString(R.string.pregunta5);
									
						}else if (territoriOk.getTipus()==7){
							enum_pregunta = indexPregunta+"- "+activity.getResources().getString(R.string.pregunta6);
						}
						
						enum_pregunta = StringUtils.substString(enum_pregunta, "#NOM_PAIS#", nomPais);
					} else if (pregunta.isTipusPoblacioTerritori()) {
						if (territoriOk.getTipus()==25){
							enum_pregunta = indexPregunta+"- "+activity.getResources().getString(R.string.pregunta7);
									
						}else if (territoriOk.getTipus()==8){
							enum_pregunta = indexPregunta+"- "+activity.getResources().getString(R.string.pregunta8);
									
						}else{
							enum_pregunta = indexPregunta+"- "+activity.getResources().getString(R.string.pregunta10);
						}
					} else if (pregunta.isTipusDensitatTerritori()) {
						enum_pregunta = StringUtils.substString(
							indexPregunta+"- "+activity.getResources().getString(R.string.pregunta11),
							"#NOM_PAIS#",
							StringUtils.firstCharToUpperCase(territoriOk.getNom())
						);
					} else {
						enum_pregunta = "error";
					}
					
					// The statement must be set before generaRespostes, which reads the question
					// type from pregunta.
					pregunta.setPregunta(territoriOk, enum_pregunta);
					this.generaRespostes(territoriOk);
					// Recording the code keeps this territory out of every pool rebuilt later in
					// this game.
					this.territorisPreguntats.add(territoriOk.getCode());
				}
				
			}else{
				 //Si no queden preguntes s'acaba el joc
				 activity.onGameOver();
			}

			//Marquem el territori preguntat i el tipus de mapa que ensenyarem
			if (territori!=null){
				// Releases the previous question's flag bitmap before the selection is replaced.
				territori.recycleFlag();
			}
			territori = territoriOk;
			if (territori!=null){
				// Switches to the layer where this type is drawn; setTipusMapa ignores the change
				// while something is being edited.
				this.setTipusMapa(Territori.TIPUS_MAPA_PER_TERRITORIS[territori.getTipus()]);
			}

			//Centrem el mapa al territori
			if (territori!=null && gameMode != MODE_FLAGS && gameMode != MODE_MONUMENTS){
				// Flags and monuments draw no map, so there is nothing to centre.
				this.focus();
			}
		    // Lets the activity redraw its question and answer views.
		    activity.onHandle(null, "REFRESH_PREGUNTA", null);
		}
    }

    
    /**
     * Clamps zoom and centre so the viewport stays inside the scaled bitmap. It returns true when
     * the centre had to move, or whatever the recursive pass returns.
     */
    private boolean validaCoordenades(){
    	boolean accio = false;
    	// Example: at density 2 the bitmap is 3200 × 3200.
    	int bitmapWidth = (int)(MAPA_WIDTH * mapa.densitat);
    	int bitmapHeight = (int)(MAPA_HEIGHT * mapa.densitat);
    	
		//Solucionem les ampliacions i compte amb les coordenades maximes
		if (mapa.zoomWidth > bitmapHeight){
			// zoomWidth is capped at the bitmap height; both dimensions use 1600 units here.
			mapa.zoomWidth = bitmapHeight;
		}
		int minim = MIN_ZOOM;
		if (editMode){
			minim = MIN_EDIT_ZOOM;
		}
		if (mapa.zoomWidth < minim){
			mapa.zoomWidth = minim;
		}
	   				
		//Compte amb les coordenades, el dessplasament ha de caber dins de la cartulina
		if (mapa.centerX - mapa.zoomWidth / 2 < 0){
			// These four checks use the zoomHeight left by the previous pass. Example: zoomWidth
			// 800 and centerX 300 gives 300 - 400 < 0, so centerX becomes 400.
			mapa.centerX = mapa.zoomWidth / 2;
			accio = true;
		}
		if (mapa.centerY - mapa.zoomHeight / 2 < 0){
			mapa.centerY = mapa.zoomHeight / 2;
			accio = true;
		}
		if (mapa.centerX + mapa.zoomWidth / 2 > bitmapWidth){
			mapa.centerX = bitmapWidth - mapa.zoomWidth / 2;
			accio = true;
		}
		if (mapa.centerY + mapa.zoomHeight / 2 > bitmapHeight){
			mapa.centerY = bitmapHeight - mapa.zoomHeight / 2;
			accio = true;
		}
		
		//Recalculem l'alçada per mantenir-la sempre proporcional
		mapa.zoomHeight = (int)(mapa.zoomWidth / mapa.proporcio);
		//Compte amb l'alçada maxima
		if (mapa.zoomHeight > bitmapHeight){
			// zoomHeight follows the screen aspect ratio. Example: proporcio 0.5 and zoomWidth
			// 2000 give a zoomHeight of 4000, above 3200, so the height becomes 3200 and the width
			// 1600. The second pass computes 1600/0.5 = 3200, which is not above the limit, so the
			// recursion stops there.
			mapa.zoomHeight = bitmapHeight; 
			mapa.zoomWidth = (int)(mapa.zoomHeight * mapa.proporcio);
			accio = this.validaCoordenades();
		}
		
		return accio;
    }
    
    /**
     * Shifts later entries left and puts the selection last. Rendering goes from first to last and
     * detectTerritori scans from last to first, so the last entry is drawn on top and hit first.
     */
    public void moveToFront(){
    	int p = this.searchTerritoriIndex(territori);
		if (p != -1){
			// Null slots shift along with the others, so free slots keep their count but not their
			// positions.
			for (int i=p+1; i<territoris.length; i++){
				territoris[i-1] = territoris[i];
			}
			territoris[territoris.length-1] = territori;
		}
    }
	
    /**
     * Opposite of moveToFront: the selection goes to index 0, drawn first and hit last.
     */
    public void moveToBack(){
		int p = this.searchTerritoriIndex(territori);
		if (p != -1){
			for (int i=p; i>0; i--){
				territoris[i] = territoris[i-1];
			}
			territoris[0] = territori;
		}
    }
    
	//--------
    //EDIT
    //--------
    public void changeCenter(){
    	// Entering centre editing stores the current centre; saveTerritori commits it by clearing
    	// centerBuf, and cancelEditCenter restores it.
    	if (territori!=null){
	    	centerBuf = territori.getTerritoriCenter();
    	}
    }
    
    public void changeAlign(){
    	if (territori!=null){
    		territori.nextAlign();
    	}
    }
    
	public void changeColor() {
		if (territori!=null){
			territori.nextColor();
	    	// After cycling the colour, country colours are reapplied, so territories belonging to
	    	// a country keep matching it.
	    	this.initColorTerritoris();
		}
	}

	/**
	 * Index of the first null slot, or -1 when every slot is used.
	 */
	private int getTerritoriLliure(){
		int territoriLliure = -1;
    	if (territoris!=null){
	    	for(int i=0; i<territoris.length; i++){
		    	if (territoriLliure == -1){
		    		if (territoris[i] == null){
		    			territoriLliure = i;
		    		}
	    		}
	    	}
	    }
		
		return territoriLliure;
	}
	
	/**
	 * Case-insensitive match on code; the first match in array order wins.
	 */
	private Territori searchTerritoriByCode(String code){
		Territori territoriReturn = null;
		if (code != null){
			for(int i=0; territoriReturn == null && i<territoris.length; i++){
				Territori territoriTemp = territoris[i];
		    	if (territoriTemp!=null && code.equalsIgnoreCase(territoriTemp.getCode())){
		    		territoriReturn = territoriTemp;
		    	}
	    	}
		}
		
		return territoriReturn;
	}
	
	/**
	 * First territory whose accent-stripped name contains the accent-stripped phrase, as tested by
	 * StringUtils.stringPos.
	 */
	private Territori searchTerritoriByPhrase(String phrase){
		Territori territoriReturn = null;
		if (phrase != null){
			String phraseTemp = StringUtils.senseAccents(phrase);
			for(int i=0; territoriReturn == null && i<territoris.length; i++){
				Territori territoriTemp = territoris[i];
		    	if (territoriTemp!=null && StringUtils.stringPos(StringUtils.senseAccents(territoriTemp.getNom()), phraseTemp, 0, false) != -1){
		    		territoriReturn = territoriTemp;
		    	}
	    	}
		}
		
		return territoriReturn;
	}
	
	/**
	 * Same as searchTerritoriByCode but skips dificultat 5, the value every question pool in this
	 * code excludes.
	 */
	private Territori searchTerritoriPreguntableByCode(String code){
		Territori territoriReturn = null;
		if (code != null){
			for(int i=0; territoriReturn == null  && i<territoris.length; i++){
				Territori territoriTemp = territoris[i];
		    	if (territoriTemp!=null && code.equalsIgnoreCase(territoriTemp.getCode()) && territoriTemp.getDificultat()!=5){
		    		territoriReturn = territoriTemp;
		    	}
	    	}
		}
		
		return territoriReturn;
	}
	
	/**
	 * The vector must be non-empty, since Random.nextInt(0) throws. Draws until it finds a
	 * territory with dificultat at most c2+2 and not 5. Every 100 failed draws the tolerance c2
	 * rises by one, and it gives up with null when c2 reaches 5.
	 */
	private Territori searchRandomTerritori(Vector<Territori> vector, int dificultat){
		Territori territoriTemp = vector.get(random.nextInt(vector.size()));
		int c1 = 0;
		// Example: dificultat 0 first accepts values up to 2, then up to 3 after 100 misses, and
		// so on.
		int c2 = dificultat;
		while(territoriTemp == null || 
				(territoriTemp.getDificultat() > c2+2) ||
				(territoriTemp.getDificultat() == 5) ){
		    territoriTemp = vector.get(random.nextInt(vector.size()));
	
		    c1++;
		    if (c1 > 100){
		    	c1 = 0;
		    	c2++;
		    	
				if (c2 == 5){
		    		territoriTemp = null;
					break;
		    	}
		    }
		}

		return territoriTemp;
	}
	
	/**
	 * Finds the territory under a bitmap point, considering only types shown on the current layer
	 * and, outside edit mode, only selectable types.
	 */
	private Territori detectTerritori(Point point){
		Territori territoriTemp = null;
		Territori territoriTemp2 = null;
		
		//Primer comprovem si hem tocat un territori sense preferencies
		if (territoris != null){
			// Scans from the end because later entries are drawn on top.
			int i = territoris.length-1; 
			while (territoriTemp == null && i >= 0){
				Territori t = this.territoris[i];
				if (t!=null){
					int tipus = t.getTipus();
					if (Territori.TIPUS_TERRITORIS_MAPA[tipusMapa][tipus]){
						if (Territori.TERRITORIS_SELECCIONABLES[tipus] || this.editMode){
							if (t.onTouch(mapa, point)){
		        				// A hit on the current selection is only kept as a fallback, so
		        				// tapping the same spot again selects the territory underneath
		        				// when one exists.
		        				if (t.equals(territori)){
		        					territoriTemp2 = t;
		        				}else{
		        					territoriTemp = t;
		        				}
							}
	        	        }
					}
				}
				i--;
			}
		}
		
		//Comprovem si el territori que hem seleccionat es el anterio seleccionat
		if (territoriTemp == null){
			territoriTemp = territoriTemp2;
		}
		return territoriTemp;
	}
	
	/**
	 * Collects the territories to highlight: those with the base's country (when doFocusCountry is
	 * set and the base has a countryCode), those sharing the base's code, and those whose
	 * countryCode is the base's code. A null base returns null.
	 */
	private Vector<Territori> getSubTerritoris(Territori territoriBase, boolean doFocusCountry){
		Vector<Territori> vector = null;
		
	    if (territoriBase != null){
	    	vector = new Vector<Territori>();
			for(int i=0; i<territoris.length; i++){
				Territori territori = territoris[i];
				if (territori!=null){
					// Code comparisons are case-insensitive.
					if (doFocusCountry && StringUtils.isNotEmpty(territoriBase.getCountryCode()) && territoriBase.getCountryCode().equalsIgnoreCase(territori.getCountryCode())){
						vector.add(territori);
	    	    	}else if (StringUtils.isNotEmpty(territoriBase.getCode()) && territoriBase.getCode().equalsIgnoreCase(territori.getCode())){
						vector.add(territori);
	    	    	}else if (StringUtils.isNotEmpty(territoriBase.getCode()) && territoriBase.getCode().equalsIgnoreCase(territori.getCountryCode())){
						vector.add(territori);
	    	    	}
	    	    }
			}
			
			// When nothing matches, the base itself is still highlighted.
			if (vector.isEmpty()){
				vector.add(territoriBase);
			}
	    }
	    
		return vector;
	}

	//--------
    //EDIT
    //--------
	public void newTerritori(){
		// Creation is only allowed while a free slot exists. The new territory gets a random
		// palette colour and stays out of territoris until saveTerritori.
		if (numTerritorisDisponibles > 0){
			territoriEdit = new Territori(this);
			territoriEdit.setColor(random.nextInt(Territori.COLORS.length));
		}
	}
	
	/**
	 * The clone is taken before edit() so cancelEditTerritori can restore the unedited state.
	 */
	public void editTerritori(){
		if (territori!=null){
			territoriBuf = territori.clone();
			territori.edit();
		}
	}
	
	/**
	 * Frees the selection's slot and counts it as available again; a territory not in the array
	 * only loses its flag and selection.
	 */
	public void deleteTerritori(){
		int p = this.searchTerritoriIndex(territori);
		if (p != -1){
			territoris[p] = null;
			numTerritorisDisponibles++;
		}
		if (territori!=null){
			territori.recycleFlag();
		}
		territori = null;
	}

	/**
	 * Puts the clone back in the slot found by identity and makes it the selection again.
	 */
	public void cancelEditTerritori(){
		int p = this.searchTerritoriIndex(territori);
		if (p != -1){
			if (territori!=null){
				territori.recycleFlag();
			}
			territori = territoriBuf;
			territoris[p] = territoriBuf;
			territoriBuf = null;
		}
	}
	
	/**
	 * Requires a selected territory, since territori is dereferenced without a null check.
	 */
	public void cancelEditCenter(){
		territori.setCenter(centerBuf);
		centerBuf = null;
	}

	public void cancelNewTerritori(){
		territoriEdit = null;
	}

	/**
	 * Compares by identity, not equals, so only the exact instance is found.
	 */
	public int searchTerritoriIndex(Territori territoriParam){
		int p = -1;
		for(int i=0; p == -1 && i<territoris.length; i++){
			if (territoris[i] == territoriParam){
				p = i;
			}
    	}
		
		return p;
	}

	//Guarda el territori en edició a la primera posició lliure
	public void saveTerritori(){
		// Saving also ends centre editing, keeping the moved centre.
		if (centerBuf != null){
			this.centerBuf = null;
		}
		
		int i = getTerritoriLliure();
		if (territoriEdit!=null && i != -1){
			// One point is saved with type 8; three or more points are saved with type 0, or type
			// 9 on the fisic layer. Two points, or no free slot, leave territoriEdit pending.
			if (territoriEdit.getNumPoints() == 1){
				territoriEdit.setNom("");
				territoriEdit.setPais("");
				territoriEdit.setTipus(8);
				territoris[i] = territoriEdit;
				territoriEdit = null;
				territori = territoris[i];
				numTerritorisDisponibles--;
			}else if (territoriEdit.getNumPoints() >= 3){
				territoriEdit.setNom("");
				territoriEdit.setPais("");
				territoriEdit.setTipus(0);
				if (tipusMapa == 2){
					territoriEdit.setTipus(9);
				}
				territoris[i] = territoriEdit;
				territoriEdit = null;
				territori = territoris[i];
				numTerritorisDisponibles--;
			}
		}
		// Whatever the outcome, the selection leaves editing mode.
		if (territori!=null){
			territori.setEditing(false);
		}
		needRefresh = true;
	}
    
	public boolean isEditingTerritori(){
	    	if (territori==null){
	    		return false;
	    	}else{
				return territori.isEditing();
	    	}
	    }
	
	/**
	 * Territories with dificultat 5 cannot change colour.
	 */
	public boolean canChangeColor(){
		return (territori!=null && territori.getDificultat()!=5);
	}
	
	public void insertPoint(){
		if (territori!=null){
			territori.insertPoint(territori.getFocusedPointIndex());
		}
	}
	
	public void deleteFocusedPoint(){
		if (territori!=null){
			territori.deletePoint(territori.getFocusedPointIndex());
			needRefresh = true;
		}
	}

	/**
	 * Splits the selected territory at its focused point and the next focused point. The copy
	 * keeps one span of points and the original keeps the other, as Territori.deletePoints decides
	 * from the argument order. A free slot is required for the copy.
	 */
	public void breakTerritori(){
		int i = getTerritoriLliure();
		if (territori!=null && i != -1){
			int focusedPointIndex = territori.getFocusedPointIndex();
			int nextFocusedPointIndex = territori.getNextFocusedPointIndex();

			// Both indices must be set, otherwise nothing is split.
			if (focusedPointIndex != -1 && nextFocusedPointIndex != -1){
				//Duplicamos el territorio
				Territori territoriCopy = territori.clone();
				// The copy gets a distinguishable code and no country, so it does not take part in
				// country grouping or colouring.
				territoriCopy.setCode("copia de "+territoriCopy.getCode());
				territoriCopy.setCountryCode("");
				territoriCopy.deletePoints(focusedPointIndex, nextFocusedPointIndex);

				//Borramos la mitad del otro
				territori.deletePoints(nextFocusedPointIndex ,focusedPointIndex);
				
				//Guardem el nou territori
				territoris[i] = territoriCopy;
				numTerritorisDisponibles--;
				
				territori.setEditing(false);
			}
			needRefresh = true;
		}
	}

	
	/**
	 * Euclidean distance between pointers 0 and 1, truncated to int; 0 when only one pointer is
	 * down.
	 */
	private int getDistance(MotionEvent event){
	   	int distance = 0;
	   	if (event.getPointerCount() > 1){
	   		float x0 = event.getX(0);
	   		float y0 = event.getY(0);
	   		float x1 = event.getX(1);
	   		float y1 = event.getY(1);
	   		float dx = x0 - x1;
	   		float dy = y0 - y1;
	   		
	   		distance = (int) Math.sqrt(dx * dx + dy * dy);
	   	}
	   	
	   	return distance;
	}
	
	private int getPixels(int pixels){
		return activity.getPixels(pixels);
	} 
	
	/**
	 * Recomputes screen size and aspect ratio and reallocates both frame bitmaps at screen size,
	 * then asks for a render; refreshBuffer does nothing before loading finishes.
	 */
	private void resize(){
    	//Inicialitzem l'ample i alçada
    	mapa.screenWidth = getWidth();
    	mapa.screenHeight = getHeight();
    	// proporcio is width over height; validaCoordenades and the first-time zoom derive
    	// zoomHeight from it.
    	mapa.proporcio = (float) mapa.screenWidth / (float) mapa.screenHeight;
    	// Only the first sizing sets the zoom to one screen width and centres the map; later
    	// resizes keep the user's view.
    	if (!canvasCreated){
    		mapa.zoomWidth = mapa.screenWidth;
    		mapa.zoomHeight = (int)(mapa.zoomWidth / mapa.proporcio);
    		
        	//Centrem el Zoom
    		mapa.centerX = (int) (MAPA_WIDTH * mapa.densitat / 2);
    		mapa.centerY = (int) (MAPA_HEIGHT * mapa.densitat / 2);
    	}
    	
    	// Both bitmaps match the screen, which drawMapa's offset arithmetic relies on.
    	rectScreen = new Rect(0, 0, mapa.screenWidth, mapa.screenHeight);
		bitmapTemp = Bitmap.createBitmap(mapa.screenWidth, mapa.screenHeight, Bitmap.Config.ARGB_8888);
		tempCanvas = new Canvas(bitmapTemp);

		bufferBitmap = Bitmap.createBitmap(mapa.screenWidth, mapa.screenHeight, Bitmap.Config.ARGB_8888);
		bufferCanvas = new Canvas(bufferBitmap);
    	this.refreshBuffer();
	}

	private void initSize(){
		this.resize();
    	needRefresh = true;
    	// canvasCreated is set after resize, so the first resize still does the initial centring.
    	canvasCreated = true;
	}
	
	/**
	 * Releases territories, bitmaps and question state. territoris becomes null, so methods that
	 * walk it must not be called afterwards.
	 */
	public void dispose(){
    	//SPRITES
		if (territoris != null){
			for(int i=0; i<territoris.length; i++){
				Territori territori = territoris[i]; 
				if (territori != null){
					territori.dispose();
				}
				territoris[i] = null;
			}
		}
		// The slots were disposed and cleared one by one above.
		territoris = null;
		
		if (tipusTerritoris != null){
			for(int i=0; i<tipusTerritoris.length; i++){
				this.tipusTerritoris[i] = null;
			}
		}
		tipusTerritoris = null;
    	
    	//BITMAPS
    	if (bitmapMapaPolitic != null && !bitmapMapaPolitic.isRecycled()){
    		bitmapMapaPolitic.recycle();
		}
    	if (bitmapMapaFisic != null && !bitmapMapaFisic.isRecycled()){
    		bitmapMapaFisic.recycle();
		}
    	if (bitmapTemp != null && !bitmapTemp.isRecycled()){
    		bitmapTemp.recycle();
		}
    	if (bufferBitmap != null && !bufferBitmap.isRecycled()){
    		bufferBitmap.recycle();
		}

    	if (bitmapBaseScore != null && !bitmapBaseScore.isRecycled()){
    		bitmapBaseScore.recycle();
		}
		if (bitmapBaseTime != null && !bitmapBaseTime.isRecycled()){
			bitmapBaseTime.recycle();
		}
		if (bitmapBaseTime2 != null && !bitmapBaseTime2.isRecycled()){
			bitmapBaseTime2.recycle();
		}
    	if (bitmapButtonTransparent != null && !bitmapButtonTransparent.isRecycled()){
    		bitmapButtonTransparent.recycle();
		}
    	
    	bitmapMapaPolitic = null;
    	bitmapMapaFisic = null;
    	bitmapTemp = null;
		bufferBitmap = null;
    	bitmapBaseScore = null;
		bitmapBaseTime = null;
		bitmapBaseTime2 = null;
        bitmapButtonTransparent = null;
        
        if (bitmapIcons!=null){
        	for(int i=0; i<bitmapIcons.length; i++){
        		if ((bitmapIcons[i] != null && !bitmapIcons[i].isRecycled())){
        			bitmapIcons[i].recycle();
        			bitmapIcons[i] = null;
        		}
        	}
        }
        
        //Buffers de memoria
		if (territori!=null){
			territori.recycleFlag();
		}
    	territori = null;
        territoriEdit = null;
		territoriBuf = null;
        
    	//Borrem les preguntes
    	if (focusedTerritoris != null){
    		focusedTerritoris.clear();
    	}
    	if (preguntes != null){
    		preguntes.clear();
    	}
    	if (territorisPreguntats != null){
    		territorisPreguntats.clear();
    	}
    }

	/**
	 * Salva la llista de territoris a l'sdcard en format texte
	 */
	public void saveTerritoris(){
		// Writes the whole territoris array, null slots included, as JSON to territoris.json in
		// FILES_FOLDER; the loader reads this file before the bundled asset.
		String sFolder = MainActivity.FILES_FOLDER;

		//Creem el directori si no hi es... ignorem la resposta, ho aprofitem directament a l'hora de rotlar el fitxer
		FileUtils.createFolder(sFolder, true, false, new ErrorEx());

		ErrorEx errorEx = new ErrorEx();
		TextFile file = new TextFile();
		String sTerritoris = null;
		try{
			// A serialization failure sets errorEx, which then makes the errorEx check after
			// rewrite skip the write.
			sTerritoris = activity.getJson().toJson(this.territoris);
		}catch (Exception ex){
			errorEx.setError(
				"JSON_ERROR", 
				"DESCRIPTION: Error al serializar el resultado con JSon"
			);
		}
		
		//Obrim l'arxiu, el rotllem, el tanquem
		file.rewrite(FileUtils.concatFolder(sFolder, "territoris.json"), errorEx);
		// rewrite reports failure through errorEx; only a clean open is written and closed.
		if (errorEx.getError() == null){
			file.write(sTerritoris);
			file.close(errorEx);
		}
	}
	   
	/**
	 * Rebuilds the question pool for a level, reusing the vectors, then shuffles it and resets
	 * indexPregunta to 0.
	 */
	private void initPreguntes(int nivell){
    	//Creem el array si no existeix
    	if (territorisPreguntats == null){
    		territorisPreguntats = new Vector<String>();
    	}
    	
    	if (preguntes == null){
    		preguntes = new Vector<Territori>();
    	}else{
        	//Borrem la variable
        	preguntes.clear();
    	}
    	
    	// tipusDificultat 0 selects by each territory's own dificultat, up to the level, so lower
    	// levels stay included. Value 1 selects by type through TIPUS_TERRITORIS_PER_DIFICULTAT.
    	// Any other value leaves the pool empty.
    	if (tipusDificultat == 0){
			for(int i=0; i<territoris.length; i++){
				Territori territori = territoris[i];
		    	if (territori!=null){
					boolean nivellCorrecte = (territori.getDificultat() <= nivell && territori.getDificultat() < 5);
					// Codes asked earlier in this game are skipped.
					boolean preguntat = !territorisPreguntats.contains(territori.getCode());
					//En el modo flags se supone que todos tienen flag... pero vamos!!!
					//En el mapa de dificultad que no lo meta
					if (gameMode != MODE_FLAGS || territori.haveFlag()){
				    	// In flags mode a territory also needs a flag to be asked.
				    	if (nivellCorrecte && preguntat){
							preguntes.add(territori);
				    	}
					}
		    	}
		    }
    	}else if (tipusDificultat == 1){
    		// The level indexes the type table directly, so it must be within that table's range.
    		int[] tipus = Territori.TIPUS_TERRITORIS_PER_DIFICULTAT[nivell];
    		for(int i=0; i<territoris.length; i++){
				Territori territori = territoris[i];
		    	if (territori!=null && 
		    		SetUtils.intInArray(territori.getTipus(), tipus) && 
		    		territori.getDificultat() < 5){
					boolean nivellCorrecte = true;
					boolean preguntat = !territorisPreguntats.contains(territori.getCode());
					
					//En el modo flags se supone que todos tienen flag... pero vamos!!!
					//En el mapa de dificultad que no lo meta
					if (gameMode != MODE_FLAGS || territori.haveFlag()){
						if (nivellCorrecte && preguntat){
							preguntes.add(territori);
						}
			    	}
		    	}
		    }
    	}
		
    	//Les barregem...
    	SortUtils.shuffle(this.preguntes);
    	// Reset here, so each caller starts at the beginning of the new pool.
    	indexPregunta = 0;
	}

	/**
	 * Score on a 0–10 scale: score × 10 / (SCORE[gameMode][0] × 5 × NUM_PREGUNTES[gameMode]).
	 * Example: with NUM_PREGUNTES 10 and SCORE value S, a score of 25S gives 250S/50S = 5. A NaN
	 * result, such as 0/0 when a mode has 0 questions, and negative results both become 0.
	 */
	public double getNota(){
		double nota = 0;
		nota = ((double)score*10) / (Pregunta.SCORE[gameMode][0]*5*NUM_PREGUNTES[gameMode]);
		if (Double.isNaN(nota)){
			nota = 0;
		}
		if (nota < 0){
			nota = 0;
		}

		return nota;
	}

	public int getNumTotalPreguntes(){
		return NUM_PREGUNTES[gameMode] * 5;
	}

	public int getNumPreguntesNivell(){
		return NUM_PREGUNTES[gameMode];
	}

	public int getStartTime(){
		return START_TIME[gameMode];
	}

	public int getMinNota(){
    	return MIN_NOTA[gameMode];
    }
    
    /**
     * Example: the initial 128 gives 12800/255 = 50.
     */
    public int getTransparenciaPercent(){
        return editTransparencia * 100 / 255;
    }
    
    /**
     * Starts a new game: it resets the mode, level, time, counters, score and question state, and
     * sets newGame so the next onDraw asks the first question.
     */
    public void setGameMode(int gameModeParam, int tipusDificultatParam, int dificultatParam){
    	gameMode = gameModeParam; 
    	dificultat = dificultatParam;
    	tipusDificultat = tipusDificultatParam;
    	time = START_TIME[gameMode];
    	numRespostesOk = 0;
    	numPreguntes = 0;
    	
    	//Borrem les preguntes actuals i les respostes correctes
    	
    	if (preguntes != null){
    		preguntes.clear();
    	}
    	if (territorisPreguntats != null){
    		territorisPreguntats.clear();
    	}
		if (territori!=null){
			territori.recycleFlag();
		}
		// territorisPreguntats is set to null here, and initPreguntes creates it again.
		preguntes = null;
    	territori = null;
    	territorisPreguntats = null;
    	if (focusedTerritoris != null){
    		focusedTerritoris.clear();
    	}
		
    	//Marquem que cal començar una partida nova
    	newGame = true;
    	score = 0;
    	maxPossibleScore = 0;
    	
    	// Only the quiz modes build a pool; learning mode has none.
    	if (gameModeParam == MODE_TRIAL || 
    		gameModeParam == MODE_CHAMPIONSHIP ||
    		gameModeParam == MODE_FLAGS ||
    		gameModeParam == MODE_MONUMENTS){
    		initPreguntes(dificultatParam);
    	}
    }

    private void setPercent(float percentParam){
    	this.percent = percentParam;
    	//Informem a l'usuari
		activity.onHandle(
			null, 
			"REFRESH", 
			null//pairs
		);
    }
    
    /**
     * Reports to the activity only when the integer part changes. With 1000 slots, steps of 0.04
     * notify about every 25 slots.
     */
    private void addPercent(float percentParam){
    	int p = (int) percent;
    	percent = percent + percentParam;
    	if (p!=(int) percent){
    		//Informem a l'usuari
    		activity.onHandle(
    			null, 
    			"REFRESH", 
    			null//pairs
    		);
    	}
    }
    
    /**
     * First-try answers raise numRespostesOk and others lower it. The score adds pregunta.getScore
     * for the mode and is clamped at 0, while the maximum always grows by SCORE[gameMode][0].
     */
    public void addScore(Pregunta pregunta){
		if (pregunta.isPrimerIntent()){
			numRespostesOk++;
		}else{
			numRespostesOk--;
		}
		maxPossibleScore = maxPossibleScore + Pregunta.SCORE[gameMode][0];
		score = score + pregunta.getScore(gameMode);
		if (score<0){
			score = 0;
		}
    }

	/**
	 * Each layer and visibility setter is ignored while a territory is being created, its centre
	 * edited or its shape edited, and it only requests a refresh on an actual change.
	 */
	public void setMapaProvincies(){
		if (!isCreatingTerritori() && 
			!isEditingCenter() && 
			!isEditingTerritori() && 
			tipusMapa != 0){
			tipusMapa = 0;
	   		needRefresh = true;
		}
	}
	
	public void setMapaPolitic(){
		if (!isCreatingTerritori() && 
			!isEditingCenter() && 
			!isEditingTerritori() && 
			tipusMapa != 1){
			tipusMapa = 1;
	   		needRefresh = true;
		}
	}
	
	public void setMapaFisic(){
		if (!isCreatingTerritori() && 
			!isEditingCenter() && 
			!isEditingTerritori() && 
			tipusMapa != 2){
			tipusMapa = 2;
	   		needRefresh = true;
		}
	}
	
	public void setTipusMapa(int tipus){
		if (!isCreatingTerritori() && 
			!isEditingCenter() && 
			!isEditingTerritori() && 
			tipusMapa != tipus){
			tipusMapa = tipus;
	   		needRefresh = true;
		}
	}
	
	public void setTipusColor(int tipus){
		if (!isCreatingTerritori() && 
			!isEditingCenter() && 
			!isEditingTerritori() && 
			tipusColor != tipus){
			tipusColor = tipus;
	   		needRefresh = true;
		}
	}
	
	public void setShowCiutats(boolean ciutats){
		if (!isCreatingTerritori() && 
			!isEditingCenter() && 
			!isEditingTerritori() && 
			showCiutats != ciutats){
			showCiutats = ciutats;
	   		needRefresh = true;
		}
	}
    
	public void setShowCims(boolean cims){
		if (!isCreatingTerritori() && 
			!isEditingCenter() && 
			!isEditingTerritori() && 
			this.showCims != cims){
			this.showCims = cims;
	   		this.needRefresh = true;
		}
    }
   
	public void setShowRius(boolean rius){
		if (!isCreatingTerritori() && 
			!isEditingCenter() && 
			!isEditingTerritori() && 
			showRius != rius){
			showRius = rius;
	   		needRefresh = true;
		}
    }

	public void focus(){
		this.focus(territori, false);
    }
	
	/**
	 * Resets manualCoords, builds the highlighted set, and outside edit mode sets up an 8-step
	 * animation toward the territory's centre and zoom; in edit mode the view does not move.
	 */
	public void focus(Territori territoriTemp, boolean focalitzarTots){
		//Indiquem que hem posar el mapa en centre ja sigui manualmente o per territori
		this.manualCoords = false;
		
		if (territoriTemp != null){
			focusedTerritoris = this.getSubTerritoris(territoriTemp, focalitzarTots);
			
			if (!editMode){
		    	//Iniciem el centrat a l'element
		    	numSteps = 8;
		    	// The deltas are truncated to int, so after 8 steps the view can stop a few pixels
		    	// short; the trial and championship re-focus in onDraw closes that gap.
		    	incrX = 0;
		    	incrY = 0;
		    	incrZoom = 0;

		    	//Centrarem i farem zoom al territori
			   	Point territoriCenter = territoriTemp.getTerritoriCenter(); 
		    	// The target width is twice the territory's width, with MIN_ZOOM as the floor.
		    	int territoriWidth = territoriTemp.getTerritoriWidth() * 2;
		    	
				//Compte amb el zoom minim
				if (territoriWidth < MIN_ZOOM){
					territoriWidth = MIN_ZOOM; 
				}
				//Els territoris de tipus 7 i 8 sempre amb el mateix zoom
				if (territoriTemp.getTipus()==7 ||
					territoriTemp.getTipus()==8 ){
					// Types 7 and 8 always use a fixed target width of 100.
					territoriWidth = 100;
				}
			    
		    	//Centre i zoom diferencial entre la pos actual i la que ha de ser al final del moviment
				incrZoom = (int)((territoriWidth * mapa.densitat - mapa.zoomWidth) / numSteps);
			   	// Example: density 2, a width of 60 (target 120, so 240 scaled) and a current
			   	// zoomWidth of 800 give incrZoom = (240-800)/8 = -70. The centre deltas are the
			   	// scaled centre minus the current centre, divided by 8.
			   	double x = territoriCenter.getX() * mapa.densitat - mapa.centerX;
			   	incrX = (int)( x / numSteps);
			   	double y = territoriCenter.getY() * mapa.densitat - mapa.centerY;
			   	incrY = (int)( y / numSteps);
			}
		}
    }
	
	/**
	 * Selects by index; indices out of range are ignored, and a null slot clears the selection
	 * without focusing.
	 */
	private void focus(int territoriIndex, boolean focalitzarPais){
		if (territoriIndex >= 0 && territoriIndex < territoris.length){
			if (territori!=null){
				territori.recycleFlag();
			}
			territori = territoris[territoriIndex];
			if (territori!=null){
				this.focus(territori, focalitzarPais);
			}
		}
	}
	
	private void focus(Territori territoriTemp){
		this.focus(territoriTemp, true);
	}
	
	/**
	 * Selects the first territory whose name contains the phrase, switches to its layer and
	 * animates to it; no match leaves the selection null.
	 */
	public Territori searchAndFocus(String phrase){
		territori = this.searchTerritoriByPhrase(phrase);
		if (territori!=null){
			this.setTipusMapa(Territori.TIPUS_MAPA_PER_TERRITORIS[territori.getTipus()]);
			this.focus();
		}
   		needRefresh = true;
    	
    	return territori;
	}
	
	private void drawGrid(Canvas c){
		c.drawColor(Color.LTGRAY);
	}
	
	/**
	 * Dibuixa el mapa quan ha canviat algo o simplement quan toca pintar-lo...
	 */
   public synchronized void refresh() {
       // lockCanvas can return null when the surface is not ready; the post in finally only
       // happens for a canvas that was actually locked. The method is synchronized because the
       // render thread and the surface callbacks both call it.
       if (working==false){
           holder = getHolder();
           if (holder != null){
        	   try {
        		   canvas = holder.lockCanvas();
        		   if (canvas != null){
        			   synchronized (holder) {
                           onDraw(canvas);
        			   }
        		   }
        	   } finally {
        		   //Finalment desbloquejem el canvas ja que el tenim guardat a un buffer.
        		   if (canvas != null){
        			   holder.unlockCanvasAndPost(canvas);
        		   }
        	   }
           }
       }
   }

   /**
    * Draws the difficulty badge at the bottom centre, sized like bitmapBaseScore scaled to 40% of
    * the width, with text at 70% of that height.
    */
   private void drawDificultat2(Canvas c, String dificultat, String text, int color){
	    //Components de la capçalera
       double scale = 0.4;
	   int width = (int)(getWidth() * scale);
	   int height = width * bitmapBaseScore.getHeight() / bitmapBaseScore.getWidth();
	   
	   //Grandaria del text
	   int textSize = (int) (height * 0.7);
	   
	   //Coses del text
	   Paint paint = new Paint();
       paint.setTextSize(textSize);
       paint.setAntiAlias(true);
       paint.setStyle(Paint.Style.FILL);
       paint.setColor(Color.WHITE);
       paint.setDither(true); 
       
       // While the flash counter runs, the badge reads "<next level text> <level name>".
       if (dificultatFlashCounter != 0){
    	   dificultat = text+" "+dificultat; 
       }
       
       //Calculem on pintar
	   int centerX = getWidth() / 2;
	   int strSize = (int)paint.measureText(dificultat); 
       int margin = (int)(strSize * 0.05);
       int fullSize = strSize + margin + margin;
	   int x = centerX - fullSize/2;
	   int x2 = centerX + fullSize/2;
	   // The two halves add up to height minus textSize, so the top sits about one badge height
	   // above the bottom edge, which is 4 dp above the screen bottom.
	   int y = getHeight() - ((height - textSize) / 2) - ((height - textSize) / 2) - textSize - this.getPixels(4); 
	   int y2 = getHeight() - this.getPixels(4);
       
	   //Rectangle
	   RectF rect = new RectF(x, y, x2, y2);
	   Paint paintBk = new Paint();
	   paintBk.setColor(color);
	   paintBk.setStyle(Paint.Style.FILL);
	   // Filled rounded rectangle, then the same shape stroked in white as a border.
	   c.drawRoundRect(rect, textSize/4, textSize/4, paintBk);

	   //vora del rectangle
	   paintBk.setColor(Color.WHITE);
	   paintBk.setStyle(Paint.Style.STROKE);
	   c.drawRoundRect(rect, textSize/4, textSize/4, paintBk);
       
	   //Pintem el text
	   c.drawText(dificultat, centerX - strSize/2, getHeight() - textSize/2, paint);
   }
   
   
   
   /**
    * Shrinks the text size one unit at a time from textSize until the string fits in width,
    * leaving paint at that size.
    */
   private void adjustTextSize(Paint paint, int width, int textSize, String str){
       paint.setTextSize(textSize);
	   float strSize = paint.measureText(str);
       
       //Ajustem el text per que entre a la pantalla
       while ((int)strSize > width){
    	   textSize--;
           paint.setTextSize(textSize);
    	   strSize = paint.measureText(str);
       }
   }
   
   /**
    * Draws the two-row score panel at the top left: bitmapBase with s1 and bitmapSplit with s2
    * below it, both 40% of the screen width with their aspect ratios kept, and an optional icon
    * spanning both rows.
    */
   private void drawScore2(Canvas c, Bitmap bitmap, Bitmap bitmapBase, Bitmap bitmapSplit, String s1, String s2, boolean borderLine){
	   double scale = 0.4;
	   int width = (int)(getWidth() * scale);
	   int xs1 = (int)(0.08 * width);
	   // Right margins are 8% of the panel for s1, and 12% for s2 unless borderLine; in that case
	   // both use 8%.
	   int xs2 = borderLine ? xs1 : (int)(width * 0.12);
	   int x = getPixels(8);
	   int y = getPixels(8);
	   int y2 = getPixels(2);
	   // Row heights come from each bitmap's aspect ratio at the panel width.
	   int height = bitmapBase.getHeight() * width / bitmapBase.getWidth();
	   int heightSplit = bitmapSplit.getHeight() * width / bitmapSplit.getWidth();
	   
	   //Grandaria del text
	   int textSize = (int) (height * 0.7);
	   int textOffset = textSize / 4;
	   
	   //Fons de la puntuació i del temps
	   Paint paint = new Paint();
	   paint.setAlpha(0xdd);
	   int xEnd = x + width;
	   int ySplit = y + height + y2;
	   c.drawBitmap(bitmapBase, new Rect(0, 0, bitmapBase.getWidth(), bitmapBase.getHeight()), new Rect(x, y, xEnd, y + height), paint);
	   c.drawBitmap(bitmapSplit, new Rect(0, 0, bitmapSplit.getWidth(), bitmapSplit.getHeight()), new Rect(x, ySplit, xEnd, ySplit + heightSplit), paint);

	   //Icona del mode de joc
	   if (bitmap!=null){
		   int iconHeight = height + heightSplit - y2;
		   int iconWidth = bitmap.getWidth() * iconHeight / bitmap.getHeight();
		   int xIcon = x + y2;
		   int yIcon = y + y2;
		   c.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(xIcon, yIcon, xIcon + iconWidth, yIcon + iconHeight), null);
	   }
	   
	   //Coses del text
	   Paint paint2 = new Paint();
       paint2.setTextSize(textSize);
       paint2.setAlpha(0xff);
       paint2.setTypeface(Typeface.DEFAULT);
       paint2.setColor(Color.rgb(255, 255, 255));
       paint2.setDither(true);
       
       // With borderLine, used for learning-mode names, long strings are shrunk to fit instead of
       // running off the panel.
       if (borderLine){
           adjustTextSize(paint2, width - xs1 - x, textSize, s1);
       }
	   // Text is right-aligned against the panel's right edge and centred vertically with a
	   // quarter-size offset.
	   c.drawText(s1, xEnd - (int)paint2.measureText(s1) - xs1, y + height/2 + textOffset, paint2);
       
       if (borderLine){
           adjustTextSize(paint2, width - xs2 - x, textSize, s2);
       }
	   c.drawText(s2, xEnd - (int)paint2.measureText(s2) - xs2, ySplit + heightSplit/2 + textOffset, paint2);
   }

   /**
    * Draws the edit-mode header: a translucent button bitmap holding two lines of text, 50 dp
    * high. A width of -1 means full width minus margins, and align positions both the panel and
    * the text.
    */
   private void drawScore(Canvas c, Bitmap bitmap, String s1, String s2, int widthParam, Paint.Align align){
	   int y = getPixels(2);
	   int x = getPixels(2);
	   int margin = getPixels(2);
	   int textMargin = getPixels(5);
	   int height = getPixels(50); 
	   
	   //Components de la capçalera
	   int canvasWidth = c.getWidth();
	   int textSize = (height - margin * 4) / 2;
	   int textSize2 = (int)(textSize * 0.8);
	   int width = 0;
	   
	   //Calculem l'amplada del rectangle
	   if (widthParam == -1){
		   width = canvasWidth - getPixels(2) * 2;
	   }else{
		   width = widthParam;
	   }

	   //Calculem la x
	   if (align == Paint.Align.LEFT){
		   x = this.getPixels(2);
	   }else if (align == Paint.Align.RIGHT){
		   x = canvasWidth - this.getPixels(2) - width;
	   }else if (align == Paint.Align.CENTER){
		   x = canvasWidth/2 - width/2;
	   }

	   Rect rect = new Rect(x, y, x + width, y + height);

	   Paint paint = new Paint();
	   paint.setAlpha(0xee);
	   c.drawBitmap(bitmapButtonTransparent, new Rect(0, 0, bitmapButtonTransparent.getWidth(), bitmapButtonTransparent.getHeight()), rect, paint);

	   //Coses del text
	   Paint paint2 = new Paint();
       paint2.setTextSize(textSize);
       paint2.setAlpha(0xff);
       paint2.setTypeface(Typeface.DEFAULT);
       paint2.setColor(Color.rgb(0, 0, 191));
       paint2.setDither(true);
       
	   Paint paint3 = new Paint();
       paint3.setTextSize(textSize2);
       paint3.setAlpha(0xff);
       paint3.setColor(Color.rgb(0, 0, 0));
       paint3.setTypeface(Typeface.DEFAULT);
       paint3.setDither(true);
       
       //Calculem la posició de textos
       float xText1 = 0; 
       float xText2 = 0; 
       
       float strLen1 = paint2.measureText(s1); 
       float strLen2 = paint3.measureText(s2);
       if (align == Paint.Align.LEFT){
    	   xText1 = textMargin; 
       }else if (align == Paint.Align.RIGHT){
    	   xText1 = width - strLen1 - textMargin;
       }else if (align == Paint.Align.CENTER){
    	   xText1 = (width - strLen1) / 2;
       }
       
       if (align == Paint.Align.LEFT){
    	   xText2 = textMargin; 
       }else if (align == Paint.Align.RIGHT){
    	   xText2 = width - strLen2 - textMargin;
       }else if (align == Paint.Align.CENTER){
    	   xText2 = (width - strLen2) / 2;
       }
       
	   float xt1 = x + xText1;
	   int yt1 = y + margin;
	   float xt2 = x + xText2;

	   //Treim les font
	   c.drawText(s1, xt1, yt1 + textSize, paint2);
	   c.drawText(s2, xt2, y + margin * 2 + textSize + textSize2, paint3);
	   
	   //Icona a l'esquerra del text
	   int icoSize = textSize + textSize2;
	   if (bitmap!=null){
		   int xIco = (int)(xt1 - icoSize - icoSize/2);
		   // When the second line starts close to the panel edge, the icon is placed relative to
		   // it instead.
		   if (xText2 < textSize){
			   xIco = (int)(xt2 - icoSize - icoSize/2);
		   }
		   int yIco = yt1 + margin + margin;

		   Paint paintIco = new Paint();
		   paintIco.setColor(Color.rgb(0, 0, 0));
		   c.drawRect(new Rect(xIco, yIco, xIco + icoSize, yIco + icoSize), paintIco);
		   c.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(xIco + 2, yIco + 2, xIco + icoSize -2, yIco + icoSize -2), null);
	   }
   }
	   
   /**
    * Paints the grey background, then the last rendered frame, then the overlay for the mode:
    * score and difficulty in quiz modes, name and capitals in learning mode, and the header in
    * edit mode.
    */
   private void drawMapa(Canvas c){
	   //Pintem el grid
	   drawGrid(c);

	   //En els modes amb mapa pintem el buffer desplaçat
	   if (gameMode != MODE_FLAGS && gameMode != MODE_MONUMENTS){
		   // The frame was rendered at tempCenter, but the live centre may have moved since.
		   // Example: rendered centre 1000, live centre 1040, zoomWidth 800 and screenWidth 400
		   // give (1000-1040)×400/800 = -20 px, so a pan shows at once, before the next render.
		   int tempX = (mapa.tempCenterX - mapa.centerX) * mapa.screenWidth / mapa.zoomWidth;
		   int tempY = (mapa.tempCenterY - mapa.centerY) * mapa.screenHeight / mapa.zoomHeight;
		   c.drawBitmap(bitmapTemp, tempX, tempY, null);
	   }
	   
	   if (!editMode){
		   //Escollim entre un mode i un altre
		   switch (gameMode){
		   	case MODE_TRIAL:
		   		drawScore2(
		   				c, 
		   				bitmapIcons[0],
		   				bitmapBaseScore, 
		   				bitmapBaseTime, 
		   				NumberToString.toNumber(score)+" ptos", 
		   				NumberToString.toNumber(time)+" s", 
		   				false
		   		);
		   		drawDificultat2(
		   				c, 
		   				activity.getResources().getString(DIFICULTAT_RESOURCE[dificultat]), 
		   				activity.getResources().getString(R.string.nextLevel), 
		   				COLOR[dificultat]
		   		);
		   		break;
		   		
		       case MODE_CHAMPIONSHIP:
		           drawScore2(
		        	       c, 
		        	       bitmapIcons[1],
		        	       bitmapBaseScore, 
		        	       bitmapBaseTime, 
		        	       NumberToString.toNumber( this.getNota(), 2), 
		        	       NumberToString.toNumber(time)+" s", 
		        	       false
		           );
		           drawDificultat2(
		        	       c, 
		        	       activity.getResources().getString(DIFICULTAT_RESOURCE[dificultat]), 
		        	       activity.getResources().getString(R.string.nextLevel), 
		        	       COLOR[dificultat]
		            );
		           break;
		           
		       case MODE_FLAGS:
		           if (territori!=null){
		        	   // Flags mode shows the asked territory's flag, loaded on demand, centred
		        	   // across the screen width with its aspect ratio kept and a black 2 dp
		        	   // frame.
		        	   territori.loadFlag(activity.getResources());
		        	   Bitmap bitmapFlag = territori.getFlagBitmap();
		        	   if (bitmapFlag!=null){
		        		   int sep = this.getPixels(5);
		        		   
		        		   // Width is the screen minus two 5 dp margins; height follows the flag's
		        		   // aspect ratio.
		        		   int x = this.getWidth()-sep-sep;
		        		   int y = bitmapFlag.getHeight() * x / bitmapFlag.getWidth();
				   
		        		   int xflag = (this.getWidth() - x) / 2;
		        		   int yflag = (this.getHeight() - y) / 2;
				   
				   	//Dibuixar la bandera al centro de la pantalla
					   	Paint paint = new Paint();
					   	paint.setColor(Color.rgb(0, 0, 0));
					   	paint.setStrokeWidth(this.getPixels(2));
					   	paint.setStyle(Paint.Style.STROKE);
						   
		        		   c.drawBitmap(bitmapFlag, new Rect(0, 0, bitmapFlag.getWidth(), bitmapFlag.getHeight()), new Rect(xflag + sep, yflag + sep, xflag + x - sep , yflag + y - sep), null);
		        		   c.drawRect(new Rect(xflag + sep - 1, yflag + sep - 1, xflag + x - sep + 1, yflag + y - sep + 1), paint);
		        	   }
		           }
		           drawScore2(
		        	       c, 
		        	       bitmapIcons[2],
		        	       bitmapBaseScore,
		        	       bitmapBaseTime,
		        	       NumberToString.toNumber( this.getNota(), 2), 
		        	       NumberToString.toNumber(time)+" s",
		        	       false
		           );
		           drawDificultat2(
		        	       c, 
		        	       activity.getResources().getString(DIFICULTAT_RESOURCE[dificultat]),
		        	       activity.getResources().getString(R.string.nextLevel),
		        	       COLOR[dificultat]
		            );
		           break;

		       case MODE_MONUMENTS:
		           drawScore2(
		        	       c,
		        	       bitmapIcons[3],
		        	       bitmapBaseScore,
		        	       bitmapBaseTime,
		        	       NumberToString.toNumber( this.getNota(), 2),
		        	       NumberToString.toNumber(time)+" s",
		        	       false
		           );
		           drawDificultat2(
		        	       c, 
		        	       activity.getResources().getString(DIFICULTAT_RESOURCE[dificultat]), 
		        	       activity.getResources().getString(R.string.nextLevel), 
		        	       COLOR[dificultat]
		            );
		           break;

		       case MODE_LEARNING:
		    	   String enum_pregunta = null;
		    	   // Learning mode shows the selection's full name and capitals, and loads its
		    	   // flag for the activity to use.
		    	   if (territori!=null){
		    		   enum_pregunta = territori.getNomComplet();
		    		   String nomCapitals = getNomCapitals(territori);
		    			territori.loadFlag(activity.getResources());
		    		   drawScore2(c, null, bitmapBaseScore, bitmapBaseTime2, enum_pregunta, nomCapitals, true);
		           }
		           break;
		   }
	   }else{
		   //LOG
		   if (territori!=null){
			   // The header shows free slots out of total slots.
			   drawScore(c, null, activity.getResources().getString(R.string.app_name)+" ("+numTerritorisDisponibles+"/"+territoris.length+")", territori.getNomComplet(), this.getPixels(300), Paint.Align.CENTER);
		   }else{
			   drawScore(c, null, activity.getResources().getString(R.string.app_name)+" ("+numTerritorisDisponibles+"/"+territoris.length+")", "EditMode", this.getPixels(320), Paint.Align.CENTER);
		   }
	   }
   }
      
   /**
    * One TipusTerritori per type name, labelled with the localized string, and indexed like
    * Territori.TIPUS_NAMES.
    */
   private void initTipusTerritoris(){
		tipusTerritoris = new TipusTerritori[Territori.TIPUS_NAMES.length];
		for(int i=0; i<Territori.TIPUS_NAMES.length; i++){
			String sTipus = getResources().getString(Territori.TIPUS_NAMES[i]);
			tipusTerritoris[i] = new TipusTerritori(sTipus);
		}
   }
   
   /**
    * Gives every territory whose countryCode differs from its own code the colour of its country,
    * looked up among territories with a dificultat other than 5. It returns true if any colour
    * changed, so the loader then saves the cache file.
    */
   private boolean initColorTerritoris(){
	   boolean saveTerritoris = false;
	   
	   //Els territoris d'un pais prenen el color del pais
		for(int i=0; i<territoris.length; i++){
			Territori territori = territoris[i];
			if (territori!=null){
				String country = territori.getCountryCode();
				// A country's own entry has countryCode equal to its code and is skipped.
				if (StringUtils.isNotEmpty(country) && !country.equalsIgnoreCase(territori.getCode())){
					Territori territoriOrigin = this.searchTerritoriPreguntableByCode(country); 
					if (territoriOrigin != null && territori.getColor() != territoriOrigin.getColor()){
						territori.setColor(territoriOrigin.getColor());
						saveTerritoris = true;
					}
				}
			}
	    }
	   
	   return saveTerritoris;
   }
   
   
   /**
    * Loads territories on a worker thread. The cache file written by saveTerritoris is tried
    * first, then the bundled asset, also when the cache does not parse. If neither yields text,
    * the map starts as MAX_TERRITORIS (1000) empty slots. Progress goes to 5 after reading, 10 after parsing, plus 40 spread over
    * the slots; names then take it from 50 to 100.
    */
   private void initTerritoris(){
       Thread thread = new Thread(new Runnable() {
    	 // The enclosing view is captured so each loaded territory can be given its owner.
    	 GameView owner = GameView.this;
    	 @Override
            public void run() {
    		 boolean saveTerritoris = false;
    		 
    			 // Keeps refreshBuffer from rendering while the array is being replaced.
    			 initialitzed = false;
    			 
    		   ErrorEx errorEx = new ErrorEx();
    		   TextFile file = new TextFile();
    		   String sTerritoris = null;
    		   
        	 
    		    //Accedim a l'sdcard, obrim l'arxiu, el llegim i el tanquem
    			file.reset(
    					FileUtils.concatFolder(
    							MainActivity.FILES_FOLDER, 
    							"territoris.json"
    					),
    					errorEx
    			);
    			// The cache is only read when it opened without error.
    			if (errorEx.getError() == null){
    				sTerritoris = file.read(errorEx);
    				file.close(errorEx);
    			}
    		   
    			setPercent(5);
    			// Any read error falls back to the bundled asset; an IOException there leaves
    			// sTerritoris null.
    			if (errorEx.getError() != null){
        			//NOT Exist in /sdcard directory... load from $ASSETS
    				errorEx.clearErrors();
    				
        			AssetManager assetManager = activity.getAssets();
					try {
	           			sTerritoris = StreamUtils.inputStreamToString(assetManager.open("territoris.json"), "utf-8", errorEx);
					} catch (IOException e) {
					} 
    			}

    			// Every parse failure only records an error, which the next check turns into a
    			// second read of the asset.
    			if (sTerritoris != null){
                    try {
    				  territoris = activity.getJson().fromJson(sTerritoris, Territori[].class);
                   	  setPercent(10);
                   } catch (JsonSyntaxException ex) {
                	   errorEx.setError(
                		"JSON_ERROR", 
                		"DESCRIPTION: Error de serialització", 
                		"CODE: SYNTAX_ERROR", 
                		"EXCEPTION: "+ex.getMessage()
                	);
        		   } catch (JsonIOException ex) {
        	    	   errorEx.setError(
	                	"JSON_ERROR", 
	                	"DESCRIPTION: Error de serialització", 
	                	"CODE: SYNTAX_ERROR", 
	                	"EXCEPTION: "+ex.getMessage()
	                );
                   } catch (IllegalArgumentException ex) {
        	    	   errorEx.setError(
	                	"JSON_ERROR", 
	                	"DESCRIPTION: Error de serialització", 
	                	"CODE: SYNTAX_ERROR", 
	                	"EXCEPTION: "+ex.getMessage()
        	    	);
                   } catch (RuntimeException ex) {
        	    	   errorEx.setError(
	                	"JSON_ERROR", 
	                	"DESCRIPTION: Error de serialització", 
	                	"CODE: SYNTAX_ERROR", 
	                	"EXCEPTION: "+ex.getMessage()
        	    	);
                   } catch (Exception ex) {
        	    	   errorEx.setError(
	                	"JSON_ERROR", 
	                	"DESCRIPTION: Error de serialització", 
	                	"CODE: SYNTAX_ERROR", 
	                	"EXCEPTION: "+ex.getMessage()
        	    	);
                   }
                }
    			// Covers a cache that exists but does not parse. A failure here leaves territoris
    			// as it was, possibly null.
    			if (errorEx.getError() != null){
    				//L'arxiu no es pot llegir... carreguem el de $ASSETS
    				errorEx.clearErrors();
					try {
						territoris = activity.getJson().fromJson(StreamUtils.inputStreamToString(activity.getAssets().open("territoris.json"), "utf-8", errorEx), Territori[].class);
					} catch (Exception e) {
					}
    			}

    			//Resetejem el numero de territoris disponibles
    			numTerritorisDisponibles = 0;
    			
                // Loaded entries are normalized: the code is cleared when it equals countryCode at
                // dificultat 5, a missing or out-of-range colour gets a random one, a type of -1
                // becomes 0, and a dificultat of -1 becomes 5, which keeps the territory out of
                // questions.
                if (territoris != null){
        			// Example: 1000 slots give 0.04 per slot, so this phase adds 40 percent.
        			float addPercenteTerritori = (float)40/territoris.length; 

                	for(int i=0; i<territoris.length; i++){
                		Territori territori = territoris[i];

                		if (territori!=null){
	                		// Points are rebuilt from their stored string form after parsing.
	                		territori.setOwner(owner);
	                		territori.setPointsFromString();
	                		
	            	    	//Tools per poder identificar territoris malament sintetisats
	                		if (territori.getCode().equalsIgnoreCase(territori.getCountryCode()) && territori.getDificultat() == 5){
	                			territori.setCode(null);
	                		}
	                		
	                		if (territori.getColor() == -1 || territori.getColor() >= Territori.COLORS.length){
		                		territori.setColor(random.nextInt(Territori.COLORS.length));
	                		}
	                		if (territori.getTipus() == -1){
		                		territori.setTipus(0);
	                		}
	                		if (territori.getDificultat() == -1){
		                		territori.setDificultat(5);
	                		}
	            		
	            	    	//Inicialitzem l'array de territoris tipus
	        				if (territori.getTipus() >= 0 &&
	        					territori.getTipus() < tipusTerritoris.length &&
	        					territori.getDificultat() != 5){
	                       			// Only territories that can be asked are registered with their
	                       			// type.
	                       			tipusTerritoris[territori.getTipus()].addTerritori(territori);
	            	    	}

	            	    	// The flag resource is looked up by the name "flag_" + code; Android
	            	    	// returns 0 when no such drawable exists.
	            	    	int flagId = activity.getResources().getIdentifier("flag_" + territori.getCode(), "drawable", activity.getPackageName());
	                		territori.setFlagId(flagId);
                		}else{
                			//Comptem quants territoris ens queden
                			numTerritorisDisponibles++;
                		}
                		//Informem a l'usuari
                		addPercent(addPercenteTerritori);
                	}

                	//Apliquem els colors dels paisos als seus territoris
                	saveTerritoris = initColorTerritoris();
                }else{
                	//Creem un array buit
                	territoris = new Territori[MAX_TERRITORIS];
        			// No data at all: every slot stays null and counts as free, so the editor can
        			// start from an empty map.
        			float addPercenteTerritori = (float)40/territoris.length; 

                	for(int i=0; i<territoris.length; i++){
                		territoris[i] = null;
                		//Informem a l'usuari
                		addPercent(addPercenteTerritori);
            			numTerritorisDisponibles++;
                	}
                }
                
                //Informem a l'usuari
            	setPercent(50);
            	
            	//Carreguem i definim l'idioma
                initNomTerritorisByLang();
                
                //Marquem com a inicialitzat
                initialitzed = true;
                
                // The cache is written only after names are set and only when country colours
                // changed something.
                if (saveTerritoris){
                	saveTerritoris();
                }

                //Informem a l'usuari
            	setPercent(100);
    		}
    	});
    	thread.start();
   }
	   
   public void initNomTerritorisByLang(){
	   // The second half of the progress, 50 percent spread over the slots.
	   float addPercenteTerritori = (float)50/territoris.length; 

       setPercent(50);
       //Definim el poble de tots abans dels noms, que hi llegeixen quines ciutats son capitals
       for(int i=0; i<territoris.length; i++){
           // Population runs for every territory before any name, because the name pass reads
           // isCapital on the other type-8 territories.
           if (territoris[i]!=null){
        	   initPoblacio(territoris[i]);
           }
       }
       for(int i=0; i<territoris.length; i++){
           if (territoris[i]!=null){
               //Carreguem el territori adient
        	   initNomTerritoriByLang(territoris[i]);
               
               //Informem a l'usuari
          	   addPercent(addPercenteTerritori);
           }
       }
   }
   
	/**
	 * Reads population, area, rainfall, temperature and capital flag from string resources keyed
	 * by code plus suffix, stores them on the territory and updates the view-wide extremes.
	 */
	public void initPoblacio(Territori territori){
       //Buscamos informaciones
	   int poblacio = StringToNumber.intValue(activity.getStringResource(territori.getCode()+"_poblacio"));
	   int superficie = StringToNumber.intValue(activity.getStringResource(territori.getCode()+"_superficie"));
	   double pluviometria = StringToNumber.doubleValue(activity.getStringResource(territori.getCode()+"_pluviometria"));
	   double temperatura = StringToNumber.doubleValue(activity.getStringResource(territori.getCode()+"_temperatura"));
	   boolean isCapital = StringToNumber.booleanValue(activity.getStringResource(territori.getCode()+"_iscapital"));
       
	   //Guardamos informaciones
       territori.setPoblacioSuperficie(poblacio, superficie);
       // Area is passed with population, so the density used below comes from this call.
       territori.setIsCapital(isCapital);
       territori.setPluviometria(pluviometria);
       territori.setTemperatura(temperatura);
       
       //Ignorem els que tenen 0 ja que deu voler dir que no existeix la variable.
       //Per als minims comparem només els que son més enllà de 0.
       if (poblacio > maxPoblacio)
       maxPoblacio = poblacio;
       // A missing value reads as 0, which never raises a maximum and is skipped for the minima.
       if (pluviometria > maxPluviometria)
       maxPluviometria = pluviometria;
       if (temperatura > maxTemperatura)
       maxTemperatura = temperatura;
       if (territori.getDensitat() > maxDensitat)
    	   maxDensitat = territori.getDensitat();

       // Example: populations 0, 500 and 200 give a minimum of 200, while 0 is ignored.
       if (poblacio > 0 && poblacio < minPoblacio)
       minPoblacio = poblacio;
       if (pluviometria > 0 && pluviometria < minPluviometria)
       minPluviometria = pluviometria;
       if (temperatura > 0 && temperatura < minTemperatura)
       minTemperatura = temperatura;
       if (territori.getDensitat() > 0 && territori.getDensitat() < minDensitat)
    	   minDensitat = territori.getDensitat();
	}
   
	/**
	 * Sets the localized name and, for territories that are not their own country, the localized
	 * country name. It also registers each type-8 territory belonging to this code as a capital or
	 * a city.
	 */
	public void initNomTerritoriByLang(Territori territori){
	   if (territori!=null){
		   String nom = activity.getStringResource(territori.getCode());
		   String pais = null;
		   // Compared through StringUtils.equals with the third argument false.
		   if (!StringUtils.equals(territori.getCode(), territori.getCountryCode(), false)){
			   pais = activity.getStringResource(territori.getCountryCode());
		   }
	   
		   for(int i=0; i<territoris.length; i++){
			   if (territoris[i]!=null){
				   // Membership is an exact equals on codes, and the territory itself is excluded.
				   if (territoris[i].getTipus() == 8 && 
						   	territoris[i].getCountryCode().equals(territori.getCode()) &&
						   	territoris[i].getCode().equals(territori.getCode())==false){
					   if (territoris[i].isCapital()){
						   territori.addCapital(territoris[i].getCode());
					   }else{
						   territori.addCiutat(territoris[i].getCode());
					   }
				   }
			   }
		   }
		   
		   territori.setNom(nom);
		   territori.setPais(pais);
	   }
   }
	   
	/**
	 * Outside learning mode nothing is hidden, and the selection is always shown. Otherwise types
	 * 7, 1 and 22 follow showCims, type 8 follows showCiutats, and types 21, 4, 3, 6 and 23 follow
	 * showRius.
	 */
	private boolean notHide(Territori territori){
		boolean noOcultar = true;
		
		int tipus = territori.getTipus();
		if (gameMode == MODE_LEARNING && territori != null && !territori.equals(this.territori)){
			switch (tipus){
				case 7:
				case 1:
				case 22:
					if (!showCims){
						noOcultar = false;
					}
					break;
					
				case 8:
					if (!showCiutats){
						noOcultar = false;
					}
					break;
	        case 21:
	        case 4:
	        case 3:
	        case 6:
		        case 23:
		            if (!showRius){
		                noOcultar = false;
		            }
		        break;
			}
		}
		
		return noOcultar;
	}
	
	/**
	 * Same rule for labels, except that types 9 to 15 also follow showCims.
	 */
	private boolean notHideLabel(Territori territori){
		boolean noOcultar = true;
		
		int tipus = territori.getTipus();
		if (gameMode == MODE_LEARNING && territori!=null && !territori.equals(this.territori)){
			switch (tipus){
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 7:
				case 1:
				case 22:
					if (!showCims){
						noOcultar = false;
					}
					break;
					
				case 8:
					if (!showCiutats){
						noOcultar = false;
					}
					break;
	        case 21:
	        case 4:
	        case 3:
	        case 6:
		        case 23:
		            if (!showRius){
		                noOcultar = false;
		            }
		        break;
			}
		}
		
		return noOcultar;
	}

	/**
	 * Ús: Refrescar el buffer amb nous canvis
	 */
	private void refreshBuffer(){
		// At most one render thread runs at a time, and nothing renders before loading finishes or
		// before resize created the buffer.
		if (numThreads == 0 && initialitzed && bufferCanvas!=null){
			numThreads++;

			GameView owner = this;
            Thread thread = new Thread(new Runnable() {
	            @Override
	            public void run() {
            		long fromMilis = System.currentTimeMillis();

	        		// Flags and monuments render no map, but the thread still clears needRefresh
	        		// and calls refresh.
	        		if (gameMode != MODE_FLAGS && gameMode != MODE_MONUMENTS){
						
		                //Agafem el valor del mapa per dibuixar sense modificar el territori original
		                Mapa mapaClone = owner.mapa.clone();
		                
		                // The frame uses a clone of mapa, so touches that move the live centre
		                // mid-render do not change this frame's coordinates.
		                numFrames ++;
    			
		                // Source rectangle of the background: the viewport in bitmap coordinates.
		                Rect rectMap = new Rect(mapaClone.centerX - mapaClone.zoomWidth / 2, mapaClone.centerY - mapaClone.zoomHeight / 2, mapaClone.centerX + mapaClone.zoomWidth / 2, mapaClone.centerY + mapaClone.zoomHeight / 2);
		                
		                // Only edit mode draws the background bitmap, cropped to the viewport and
		                // scaled to the screen. Layers 0 and 1 share the politic bitmap and layer
		                // 2 uses the fisic one; the other bitmap is recycled, so only one stays in
		                // memory.
		                if (editMode){
			                //Netejem el mapa
					   		if (tipusMapa==1 || tipusMapa==0){
					   			//Netejem el anterio
					   			if (bitmapMapaFisic != null && !bitmapMapaFisic.isRecycled()){
					        		// Falls back to the sea colour when decoding fails.
					        		bitmapMapaFisic.recycle();
					        		bitmapMapaFisic = null;
					   			}
					   			//Carreguem el realment desitjat
					        	if (bitmapMapaPolitic == null){
							        bitmapMapaPolitic = BitmapFactory.decodeResource(activity.getResources(), R.drawable.mapa_politic);
					        	}
					        	if (bitmapMapaPolitic != null){
									bufferCanvas.drawBitmap(bitmapMapaPolitic, rectMap, rectScreen, null);
							   	}else{
							   		bufferCanvas.drawColor(Territori.COLOR_MAR);
							   	}
		                    }else if (tipusMapa==2){
					   			//Netejem el anterio
					   			if (bitmapMapaPolitic != null && !bitmapMapaPolitic.isRecycled()){
					        		bitmapMapaPolitic.recycle();
					   				bitmapMapaPolitic = null;
					   			}
					   			//Carreguem el realment desitjat
					        	if (bitmapMapaFisic == null){
							        bitmapMapaFisic = BitmapFactory.decodeResource(activity.getResources(), R.drawable.mapa_fisic);
							   	}
					        	if (bitmapMapaFisic != null){
									bufferCanvas.drawBitmap(bitmapMapaFisic, rectMap, rectScreen, null);
							   	}else{
							   		bufferCanvas.drawColor(Territori.COLOR_MAR);
							   	}
		                    }
		                }else{
			                // Outside edit mode the territories are drawn over plain grey.
			                bufferCanvas.drawColor(Color.LTGRAY);
		                }
		                
		                // Virtual Map
		                for(int i=0; i<territoris.length; i++){
		                	Territori territoricanviar = territoris[i];
		    		       	if (territoricanviar!=null){
			    		       	// Each territory works out its screen placement for this frame
			    		       	// before drawing.
			    		       	territoricanviar.calcInScreen(mapaClone);
			    		       	
				    		   	// Highlighting uses the focus set, not only the selection.
				    		   	boolean dibuixarFocus = focusedTerritoris != null && focusedTerritoris.contains(territoricanviar);
				    		   	int tipus = territoricanviar.getTipus();
			    		       	if (Territori.TIPUS_TERRITORIS_MAPA[tipusMapa][tipus] && GameView.this.notHide(territoricanviar)){
				    				territoricanviar.drawTerritori(bufferCanvas, mapaClone, gameMode, editMode, dibuixarFocus, tipusColor);
			    		       	}
		    		       	}
		    	   		}

		    		   	//Dibuixem si estem creant un territori
		    		   	if (editMode && territoriEdit!=null){
		    			   // The territory being created is drawn after the others so it stays
		    			   // visible on top.
		    			   territoriEdit.drawTerritori(bufferCanvas, mapaClone, gameMode, editMode, true, 0);
		    		   	}
		    		   	
	                // Labels
	                for(int i=0; i<territoris.length; i++){
		                // Labels run in a second pass so no later territory shape covers them.
		                Territori territoricanviar = territoris[i];
		                boolean dibuixarFocus = territori == territoricanviar;
	                	if (territoricanviar!=null){
				    		int tipus = territoricanviar.getTipus();
				    		// In quiz modes only the asked territory's label is shown, and only
				    		// when the question allows it; name questions turn this off.
				    		boolean mostrarTerritori = pregunta != null && pregunta.showNomTerritori() && territoricanviar.equals(pregunta.getTerritori());
	    		           	if ((editMode || gameMode==MODE_LEARNING || mostrarTerritori) && Territori.TIPUS_TERRITORIS_MAPA[tipusMapa][tipus] && GameView.this.notHideLabel(territoricanviar)){
	    		           		territoricanviar.drawNomTerritori(bufferCanvas, mapaClone, territoricanviar.getNomComplet(), dibuixarFocus, tipusColor, !mostrarTerritori);
	    		           	}
	    		    	}
	    	  		}
		    		   	
	                //Refresh Real Map
	                Paint paint = new Paint();
					paint.setColor(Color.BLACK);
					paint.setTextSize(30);
					
			        //Indiquem que estem procesan per que no es pugi repintar el buffer de memoria que farem tot seguit
			        owner.mapa.working = true;
	
			        //Guardem les coordenades del mapa que hem dibuixat per calcular els pintes a pintar.
			        owner.mapa.tempCenterX = mapaClone.centerX;
			        owner.mapa.tempCenterY = mapaClone.centerY;
		        		
	    		    // The finished frame is copied in one step, so drawMapa never sees a partly
	    		    // rendered buffer; tempCenter records where it was rendered.
	    		    tempCanvas.drawBitmap(bufferBitmap, 0, 0, null);
				    
			        //Indiquem que hem acabat de processar
				    owner.mapa.working = false;
    		    }

	            // Render time feeds the min/max statistics in log.
	            long temps = System.currentTimeMillis() - fromMilis;
	            if (temps < minRefreshTime){
		        	minRefreshTime = temps;
	            }
	            if (temps > maxRefreshTime){
		        	maxRefreshTime = temps;
	            }
	            
	            log = "Time: "+minRefreshTime+":"+maxRefreshTime+" --> Threads: "+GameView.this.numThreads;
	            
	            //Pintem el bufer
    		    needRefresh = false;
				// needRefresh is cleared before painting, so changes made during this render set
				// it again and cause another pass.
				refresh();
				
				// Decremented last, so no second render starts until this one has posted.
				numThreads--;
	          }
	       });
	       thread.start();
		}
	}
	
    public void stop(){
		// Stopping both timers halts animation, game time and penalties.
		timer.stop();
		timerSegons.stop();
    }

	public void start(){
		// 10 ms for animation and input, 1000 ms for game time.
		timer.start(this, TIMER_SPEED);
		timerSegons.start(this, 1000);
    }

    
	   /**
	    * Cycles the edit transparency in steps of 32. From 128 it goes 160, 192, 224, then 256
	    * becomes 255, then 287 wraps to 0, then 32 and so on.
	    */
	   public void changeTransparencia(){
	   	editTransparencia += 32;
	   	if (editTransparencia == 256){
	   		editTransparencia = 255;
	   	}else if (editTransparencia > 256){
	   		editTransparencia = 0;
	   	}
	   }


	public int getAlfa() {
		return alfa;
	}
	
	public int getGameMode() {
		return gameMode;
	}
	
	public double getMaxDensitat() {
		return maxDensitat;
	}

	public double getMaxPluviometria() {
		return maxPluviometria;
	}

	public int getMaxPoblacio() {
		return maxPoblacio;
	}

	public int getMaxPossibleScore() {
		return maxPossibleScore;
	}

	public double getMaxTemperatura() {
		return maxTemperatura;
	}

	public double getMinDensitat() {
		return minDensitat;
	}

	public double getMinPluviometria() {
		return minPluviometria;
	}

	public int getMinPoblacio() {
		return minPoblacio;
	}

	public double getMinTemperatura() {
		return minTemperatura;
	}

	public float getPercent() {
		return percent;
	}
	
	public Pregunta getPregunta() {
		return pregunta;
	}
	
	public int getScore() {
		return score;
	}

	public Territori getTerritori() {
		return territori;
	}
	
	public Territori[] getTerritoris() {
		return territoris;
	}

	/**
	 * @return the time
	 */
	public int getTime() {
		return time;
	}

	public int getTipusColor() {
		return tipusColor;
	}
	
	public int getTipusMapa() {
		return tipusMapa;
	}

	public int getTransparencia() {
		return editTransparencia;
	}
	
	/**
	 * Only the position deltas count; a pending zoom delta does not make the view off-centre.
	 */
	public boolean isCentered() {
		return incrX == 0 && 
			incrY == 0;
	}

	public boolean isChampionshipGameMode() {
		return gameMode == MODE_CHAMPIONSHIP;
	}
	
	public boolean isCreatingTerritori() {
		return territoriEdit != null;
	}
	
	public boolean isEditMode() {
		return editMode;
	}
	
	public boolean isEditingCenter(){
		//true si estem editant el centre d'un territori
		return centerBuf!=null;
	}
	
	public boolean isFlagsGameMode() {
		return gameMode == MODE_FLAGS;
	}

	public boolean isFocusedTerritori(){
		return territori!=null;
    }
	
	public boolean isInitialitzated() {
		return initialitzed;
	}

	public boolean isLearningGameMode() {
		return gameMode == MODE_LEARNING;
	}
	
	public boolean isMapaFisic(){
		return tipusMapa == 2;
    }
	
	public boolean isMapaPolitic(){
		return tipusMapa == 1;
    }

	public boolean isMapaProvincies(){
		return tipusMapa == 0;
    }
	
	public boolean isMonumentsGameMode() {
		return gameMode == MODE_MONUMENTS;
	}

	public boolean isTrialGameMode() {
		return gameMode == MODE_TRIAL;
	}

	public void needRefresh(){
		needRefresh = true;
	}
	
	public void setEditMode(boolean editModeParam){
		this.editMode = editModeParam;
	}

	public boolean showCims() {
		return showCims;
	}
	
	public boolean showCiutats() {
		return showCiutats;
	}
	
	public boolean showRius() {
		return showRius;
	}

	public void startGame() {
		playing = true;
	}
	
	public void stopGame() {
		playing = false;
	}
}
