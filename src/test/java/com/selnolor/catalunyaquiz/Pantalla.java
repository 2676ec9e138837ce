/*
 * Runs MainActivity under Robolectric and plays the device around it. Activities that the app
 * starts are kept on a stack, together with their request codes and intents, and are popped with
 * results handed back when they finish. GameView draws on a surface backed by a bitmap, and user
 * gestures are sent as touch and key events. Every action ends with pas, which drains the main
 * looper, opens and closes activities and fits the surface to GameView's size. The clock moves
 * only through espera, fins and looper idling; reposa and the sleeps give real time to the app's
 * other threads.
 */
package com.selnolor.catalunyaquiz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/**
 * L'amfitrió de l'app sota Robolectric, la part del dispositiu i prou: engega MainActivity, fa de
 * pantalla per a la SurfaceView de GameView, obre les activitats que l'app demana i li torna els
 * resultats, avança el rellotge i fa les accions d'un usuari (tocar, arrossegar, escriure, enrere).
 */
public class Pantalla {

	/** La pantalla de GameView: un SurfaceHolder que pinta sobre un bitmap. */
	@Implements(SurfaceView.class)
	public static class Superficie extends ShadowSurfaceView {
		private final Holder holder = new Holder();

		/**
		 * Every SurfaceView under this shadow returns its own Holder; sincronitzarSuperficie and
		 * captura cast to Holder, so they depend on this shadow.
		 */
		@Implementation
		@Override
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	public static class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
		/**
		 * Null until GameView first has a nonzero size, and replaced under the holder's lock
		 * whenever that size changes.
		 */
		Bitmap bitmap = null;
		boolean creada = false;

		@Override
		public synchronized Canvas lockCanvas() {
			// Gives no canvas until a bitmap is set, and is synchronized on the same monitor that
			// is held while the bitmap is swapped. Before any bitmap, getSurfaceFrame is 0 by 0.
			return (bitmap == null) ? null : new Canvas(bitmap);
		}

		@Override
		public Rect getSurfaceFrame() {
			return (bitmap == null) ? new Rect() : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		}
	}

	public final MainActivity main;
	/**
	 * Intents aimed outside the app's package, in start order; tests read them by index.
	 */
	public final List<Intent> externs = new ArrayList<>();
	public final List<String> log = new ArrayList<>();
	/**
	 * pila, peticions and intents are parallel lists: index i holds an activity, the request code
	 * it was started with and its intent, and the three grow and shrink together.
	 */
	private final List<Activity> pila = new ArrayList<>();
	private final List<Integer> peticions = new ArrayList<>();
	private final List<Intent> intents = new ArrayList<>();
	/**
	 * Text of the last toast that textos reported, so that the same toast is not listed twice.
	 */
	private String ultimToast = null;

	public Pantalla() {
		// setup runs create, start and resume. main sits at the bottom with request -1 and no
		// intent, so it never receives a result and is never popped.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		pila.add(main);
		peticions.add(-1);
		intents.add(null);
		vigilaFocus(main);
		pas();
	}

	/** Com una finestra amb el focus: l'activitat sap quina vista el té (getCurrentFocus). */
	private static void vigilaFocus(Activity a) {
		// Each focus change in the window's tree is copied into the shadow, so getCurrentFocus
		// follows it; the current focus is also set once now.
		a.getWindow().getDecorView().getViewTreeObserver()
			.addOnGlobalFocusChangeListener((abans, ara) -> shadowOf(a).setCurrentFocus(ara));
		shadowOf(a).setCurrentFocus(a.getWindow().getCurrentFocus());
	}

	public Activity dalt() {
		return pila.get(pila.size() - 1);
	}

	public GameView gameView() {
		try {
			Field f = MainActivity.class.getDeclaredField("gameView");
			f.setAccessible(true);
			return (GameView) f.get(main);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public int pagina() {
		try {
			Field f = MainActivity.class.getDeclaredField("page");
			f.setAccessible(true);
			return f.getInt(main);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Engega l'app i espera el menú principal, passant l'avís de privacitat si surt. */
	public static Pantalla menu() {
		Pantalla p = new Pantalla();
		// Either page may come first: the privacy notice, or the menu once the notice has been
		// hidden. The wait is 60 s of real time.
		p.fins(() -> p.pagina() == MainActivity.PAGE_POLICIES || p.pagina() == MainActivity.PAGE_MAIN_MENU, 60000);
		if (p.pagina() == MainActivity.PAGE_POLICIES) p.toca("btnStart");
		return p;
	}

	/** El que fa el dispositiu després de cada acció: missatges, activitats i superfície. */
	public void pas() {
		// Three fixed rounds, because work done in one round, such as opening an activity or
		// delivering a result, can queue messages or intents that only a later round handles.
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			obrirIntents();
			tancarAcabades();
			sincronitzarSuperficie();
		}
	}

	private void obrirIntents() {
		// An indexed loop, because pila grows inside it: a child opened in this pass is also
		// scanned for intents of its own in the same pass.
		for (int i = 0; i < pila.size(); i++) {
			ShadowActivity shadow = shadowOf(pila.get(i));
			ShadowActivity.IntentForResult r;
			while ((r = shadow.getNextStartedActivityForResult()) != null) {
				Intent intent = r.intent;
				// Only an explicit intent for this app's package opens a real activity; implicit
				// intents and other packages are recorded in externs.
				if (intent.getComponent() != null
					&& intent.getComponent().getPackageName().equals(main.getPackageName())) {
					try {
						Class<? extends Activity> classe = Class.forName(intent.getComponent().getClassName())
							.asSubclass(Activity.class);
						Activity filla = Robolectric.buildActivity(classe, intent).setup().get();
						vigilaFocus(filla);
						pila.add(filla);
						peticions.add(r.requestCode);
						intents.add(intent);
						log.add("ACTIVITAT: " + classe.getSimpleName());
					} catch (ClassNotFoundException e) {
						throw new IllegalStateException(e);
					}
				} else {
					externs.add(intent);
					log.add("INTENT: " + descriu(intent));
				}
			}
		}
	}

	private static String descriu(Intent intent) {
		// The action comes first, then the data, then every extra as key=value. An Intent extra,
		// such as a chooser's EXTRA_INTENT, is described inside brackets by recursion.
		StringBuilder s = new StringBuilder(String.valueOf(intent.getAction()));
		if (intent.getData() != null) s.append(' ').append(intent.getData());
		Bundle extres = intent.getExtras();
		if (extres != null) {
			for (String k : extres.keySet()) {
				Object v = extres.get(k);
				s.append(' ').append(k).append('=').append(v instanceof Intent ? "[" + descriu((Intent) v) + "]" : v);
			}
		}
		return s.toString();
	}

	private void tancarAcabades() {
		// Pops from the top only while the top activity is finishing, and never main. A finishing
		// activity below a live one stays until the live one is gone.
		while (pila.size() > 1 && dalt().isFinishing()) {
			Activity filla = pila.remove(pila.size() - 1);
			int peticio = peticions.remove(peticions.size() - 1);
			Intent intent = intents.remove(intents.size() - 1);
			if (peticio >= 0) {
				// Given to the activity now on top, with the request intent and the child's result
				// code and data, only when a non-negative request code was recorded.
				shadowOf(dalt()).receiveResult(intent, shadowOf(filla).getResultCode(), shadowOf(filla).getResultIntent());
			}
		}
	}

	private void sincronitzarSuperficie() {
		GameView gv = gameView();
		if (gv == null) return;
		Holder h = (Holder) gv.getHolder();
		boolean visible = gv.isAttachedToWindow() && gv.getWidth() > 0 && gv.getHeight() > 0;
		// A new bitmap is made on the first show or on any size change. surfaceCreated goes out
		// only the first time, and surfaceChanged goes out every time with the new size.
		if (visible && (!h.creada || h.bitmap.getWidth() != gv.getWidth() || h.bitmap.getHeight() != gv.getHeight())) {
			synchronized (h) {
				h.bitmap = Bitmap.createBitmap(gv.getWidth(), gv.getHeight(), Bitmap.Config.ARGB_8888);
			}
			if (!h.creada) {
				h.creada = true;
				// Callbacks are copied first, so that a callback may add or remove callbacks while
				// it is being called.
				for (SurfaceHolder.Callback c : new ArrayList<>(h.getCallbacks())) c.surfaceCreated(h);
			}
			for (SurfaceHolder.Callback c : new ArrayList<>(h.getCallbacks())) {
				c.surfaceChanged(h, PixelFormat.RGBA_8888, gv.getWidth(), gv.getHeight());
			}
		} else if (!visible && h.creada) {
			h.creada = false;
			for (SurfaceHolder.Callback c : new ArrayList<>(h.getCallbacks())) c.surfaceDestroyed(h);
		}
	}

	/** Deixa passar ms de rellotge, i una mica de temps real per als fils de l'app. */
	public void espera(long ms) {
		// Steps of 50 ms, so the time is rounded up: espera(20) advances 50 ms and espera(0) does
		// nothing. Each step also sleeps 2 ms of real time and runs pas.
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			dorm(2);
			pas();
		}
	}

	/** Temps real per als fils de l'app (càrrega, xarxa), sense avançar el rellotge. */
	public void reposa(long ms) {
		for (long t = 0; t < ms; t += 50) {
			dorm(50);
			pas();
		}
	}

	/** Espera (rellotge i temps real) fins que es compleixi la condició; falla passats maxMs reals. */
	public void fins(BooleanSupplier condicio, long maxMs) {
		// The deadline is wall-clock time, not looper time. The condition is checked first, so one
		// that is already true costs nothing.
		long fi = System.currentTimeMillis() + maxMs;
		while (!condicio.getAsBoolean()) {
			if (System.currentTimeMillis() > fi) throw new AssertionError("temps esgotat esperant la pantalla");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			dorm(10);
			pas();
		}
	}

	private static void dorm(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public View vista(String nom) {
		View arrel = dalt().getWindow().getDecorView();
		// Ids are looked up in main's resources even when another activity is on top. An unknown
		// name gives 0 and goes to the text search.
		int id = main.getResources().getIdentifier(nom, "id", main.getPackageName());
		View v = (id != 0) ? arrel.findViewById(id) : null;
		// The text search also runs when the id only matches a hidden view, so a visible label
		// with that text wins.
		if (v == null || !v.isShown()) v = perText(arrel, nom);
		if (v == null) throw new AssertionError("no hi ha cap vista '" + nom + "' a " + dalt().getClass().getSimpleName());
		return v;
	}

	private static View perText(View v, String text) {
		// Depth-first in child order, skipping hidden subtrees; the first TextView whose whole
		// text equals the name is returned.
		if (!v.isShown()) return null;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View t = perText(g.getChildAt(i), text);
				if (t != null) return t;
			}
		}
		return null;
	}

	/** Toca el centre d'una vista, pel camí de la finestra, com un dit. */
	public void toca(String nom) {
		View v = vista(nom);
		// Com qui fa lliscar la llista fins que la veu
		v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
		pas();
		int[] p = new int[2];
		v.getLocationInWindow(p);
		// The centre in window coordinates is sent to the decor view, so normal hit-testing
		// decides which view gets the tap.
		float x = p[0] + v.getWidth() / 2f;
		float y = p[1] + v.getHeight() / 2f;
		View arrel = dalt().getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		envia(arrel, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		envia(arrel, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		pas();
	}

	private static void envia(View v, MotionEvent e) {
		v.dispatchTouchEvent(e);
		// Events from obtain are pooled, so each one is recycled right after dispatch.
		e.recycle();
	}

	private MotionEvent mapa(long t0, int accio, float x, float y) {
		return MotionEvent.obtain(t0, SystemClock.uptimeMillis(), accio, x, y, 0);
	}

	/** Un dit al mapa (coordenades de GameView) a (x, y): s'hi està ms, es mou dx, dy i s'aixeca. */
	private void gest(float x, float y, long ms, float dx, float dy) {
		GameView gv = gameView();
		long t0 = SystemClock.uptimeMillis();
		// Sent straight to GameView, so x and y are in its own coordinates, not the window's.
		envia(gv, mapa(t0, MotionEvent.ACTION_DOWN, x, y));
		espera(ms);
		// Ten moves of a tenth each, 20 ms apart. For a dx of -100 the finger passes x-10, x-20
		// and so on to x-100.
		for (int i = 1; i <= 10 && (dx != 0 || dy != 0); i++) {
			envia(gv, mapa(t0, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10));
			espera(20);
		}
		envia(gv, mapa(t0, MotionEvent.ACTION_UP, x + dx, y + dy));
		pas();
	}

	public void tocaMapa(float x, float y) {
		gest(x, y, 0, 0, 0);
	}

	public void arrossega(float x1, float y1, float x2, float y2) {
		gest(x1, y1, 0, x2 - x1, y2 - y1);
	}

	/** Prem mig segon i més (i, si dx, dy no són zero, arrossega). */
	public void premLlarg(float x, float y, float dx, float dy) {
		gest(x, y, 800, dx, dy);
	}

	/** Dos dits al voltant de (x, y) que passen de la distància d0 a d1. */
	public void pessiga(float x, float y, float d0, float d1) {
		GameView gv = gameView();
		long t0 = SystemClock.uptimeMillis();
		envia(gv, dits(t0, MotionEvent.ACTION_DOWN, 1, x, y, d0));
		envia(gv, dits(t0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, d0));
		for (int i = 0; i <= 10; i++) {
			// Eleven moves, with i from 0 to 10, going from d0 to d1. pessiga(240, 300, 100, 200)
			// starts the fingers at x 190 and 290 and ends them at 140 and 340.
			envia(gv, dits(t0, MotionEvent.ACTION_MOVE, 2, x, y, d0 + (d1 - d0) * i / 10));
			espera(20);
		}
		// The second finger lifts first, then the remaining finger goes up alone at x - d1/2.
		envia(gv, dits(t0, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, d1));
		envia(gv, dits(t0, MotionEvent.ACTION_UP, 1, x, y, d1));
		pas();
	}

	private static MotionEvent dits(long t0, int accio, int n, float x, float y, float d) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = x + (i == 0 ? -d / 2 : d / 2);
			coords[i].y = y;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		return MotionEvent.obtain(t0, SystemClock.uptimeMillis(), accio, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	public void escriu(String nom, String text) {
		EditText e = (EditText) vista(nom);
		// Focus comes first, so the focus listener records this field as the window's current
		// focus.
		e.requestFocus();
		e.setText(text);
		pas();
	}

	public void enrere() {
		Activity a = dalt();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		pas();
	}

	/** Els textos visibles de la pantalla, les plaques del mapa i el darrer avís (toast) nou. */
	public List<String> textos() {
		List<String> out = new ArrayList<>();
		recull(dalt().getWindow().getDecorView(), out);
		GameView gv = gameView();
		// The map plate is built from GameView's state as "[mapa] full name | capitals". It is
		// added only with MainActivity on top, in atlas mode, with a territory selected.
		if (dalt() == main && gv != null && gv.isShown() && gv.getTerritori() != null && gv.isLearningGameMode()) {
			out.add("[mapa] " + gv.getTerritori().getNomComplet() + " | " + gv.getNomCapitals(gv.getTerritori()));
		}
		String toast = ShadowToast.getTextOfLatestToast();
		// A toast is listed once: a later call, or a new toast with the same text, does not list
		// it again.
		if (toast != null && !toast.equals(ultimToast)) {
			out.add("[avís] " + toast);
		}
		ultimToast = toast;
		return out;
	}

	private static void recull(View v, List<String> out) {
		if (!v.isShown()) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) recull(g.getChildAt(i), out);
		}
	}

	/** Desa la pantalla en PNG: les vistes i, a sobre, el que GameView ha pintat a la superfície. */
	public void captura(File fitxer) throws Exception {
		View arrel = dalt().getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(arrel.getWidth(), arrel.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		arrel.draw(c);
		GameView gv = gameView();
		if (dalt() == main && gv != null && gv.isShown()) {
			Holder h = (Holder) gv.getHolder();
			int[] p = new int[2];
			gv.getLocationInWindow(p);
			// Locked on the holder, so the bitmap cannot be swapped while it is copied.
			synchronized (h) {
				if (h.bitmap != null) c.drawBitmap(h.bitmap, p[0], p[1], null);
			}
		}
		File carpeta = fitxer.getAbsoluteFile().getParentFile();
		if (carpeta != null) carpeta.mkdirs();
		try (FileOutputStream out = new FileOutputStream(fitxer)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
