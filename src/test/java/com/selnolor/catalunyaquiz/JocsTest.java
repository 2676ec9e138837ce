/*
 * End-to-end tests that start the app through Pantalla and use each feature as a user would: first
 * launch, atlas, map settings, the two timed modes, sharing and the territory editor with its save
 * file. The static helpers read private fields by reflection, so a test can find the right answer,
 * a territory's position on screen or the map state. neteja runs both before and after each test,
 * so no test sees the save file or the debug property that another test left.
 */
package com.selnolor.catalunyaquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cat.lib.geometry.Point;

import com.selnolor.catalunyaquiz.classes.Mapa;
import com.selnolor.catalunyaquiz.classes.Pregunta;
import com.selnolor.catalunyaquiz.classes.Territori;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Una prova curta per feina, de l'inici de l'app com ho faria un usuari. */
@RunWith(RobolectricTestRunner.class)
public class JocsTest {

	/**
	 * The editor's save file. editorDeTerritoris shows that a later launch reads it back, so the
	 * tests in this class and in the others delete it first.
	 */
	static final File CACHE = new File("sdcard/Android/data/com.selnolor.catalunyaquiz/cache/territoris.json");

	@Before
	@After
	public void neteja() {
		CACHE.delete();
		System.clearProperty("publi.debug");
	}

	/**
	 * Reads a field declared on the object's own runtime class, ignoring access rules. Fields of
	 * superclasses are not found, and any reflection failure becomes an IllegalStateException.
	 */
	static Object camp(Object o, String nom) {
		try {
			Field f = o.getClass().getDeclaredField(nom);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The zero-based index of the right answer. Answer buttons are numbered from 1, so the right
	 * button is btnResposta plus this plus one.
	 */
	static int correcta(Pregunta pregunta) {
		return (Integer) camp(pregunta, "correcte");
	}

	/** Toca la resposta bona i torna la pregunta que s'ha respost. */
	static Pregunta respon(Pantalla p) {
		Pregunta q = p.gameView().getPregunta();
		p.toca("btnResposta" + (correcta(q) + 1));
		return q;
	}

	static Point aPantalla(Pantalla p, Point mapa) {
		return ((Mapa) camp(p.gameView(), "mapa")).bitmapToScreen(mapa);
	}

	/**
	 * Linear search over the territory array. Null slots, which the editor's delete leaves, are
	 * skipped, and a missing code fails the test.
	 */
	static Territori perCodi(Pantalla p, String codi) {
		for (Territori t : p.gameView().getTerritoris()) {
			if (t != null && codi.equals(t.getCode())) return t;
		}
		throw new AssertionError("no hi ha " + codi);
	}

	static String text(Pantalla p, int id) {
		return p.main.getResources().getString(id);
	}

	@Test
	public void inici() {
		// A bare activity built here is checked right after create, while it still shows the
		// loading text, before Pantalla's own launch waits for loading to end.
		MainActivity logo = Robolectric.buildActivity(MainActivity.class).create().get();
		assertTrue(((TextView) logo.findViewById(R.id.tvPercent)).getText().toString().startsWith("Loading... ("));
		Pantalla p = new Pantalla();
		p.fins(() -> p.pagina() == MainActivity.PAGE_POLICIES, 60000);
		assertTrue(p.gameView().getPercent() >= 100);
		p.toca("chkHidePolicies");
		p.toca("btnStart");
		assertEquals(MainActivity.PAGE_MAIN_MENU, p.pagina());
		assertTrue(p.textos().contains("Catalunya Quiz 1.0"));

		// L'avís ja no torna a sortir
		Pantalla p2 = new Pantalla();
		// With the hide box ticked, a second launch goes straight to the menu; fins fails after 60
		// s of real time if it never does.
		p2.fins(() -> p2.pagina() == MainActivity.PAGE_MAIN_MENU, 60000);
	}

	@Test
	public void atles() {
		Pantalla p = Pantalla.menu();
		p.toca("imgAtles");
		GameView gv = p.gameView();
		assertTrue(gv.isLearningGameMode());
		assertTrue(p.vista("searchLayout").isShown());

		// Tocar Manresa la selecciona i en diu el nom a la placa
		Territori manresa = perCodi(p, "bg_manresa");
		Point on = aPantalla(p, manresa.getTerritoriCenter());
		p.tocaMapa((float) on.getX(), (float) on.getY());
		assertSame(manresa, gv.getTerritori());
		assertTrue(p.textos().contains("[mapa] Manresa (Bages) | "));

		// Arrossegar mou el mapa i dos dits l'amplien
		Mapa mapa = (Mapa) camp(gv, "mapa");
		int x = mapa.centerX;
		// A drag 100 pixels to the left is expected to raise centerX by exactly 100.
		p.arrossega(300, 300, 200, 300);
		assertEquals(x + 100, mapa.centerX);
		int zoom = mapa.zoomWidth;
		// Fingers spreading from 100 to 200 pixels apart around (240, 300) must make zoomWidth
		// smaller.
		p.pessiga(240, 300, 100, 200);
		assertTrue(mapa.zoomWidth < zoom);
		// Una longitud passa a unitats del mapa i torna igual amb qualsevol densitat
		Mapa densa = mapa.clone();
		densa.densitat = 2;
		assertEquals(10, densa.bitmapToScreen(densa.screenToBitmap(10)), 1e-9);

		// Cerca: trobat, no trobat i buit
		p.escriu("searchEdit", "Berguedà");
		p.toca("btnSearch");
		assertEquals("bd", gv.getTerritori().getCode());
		p.escriu("searchEdit", "Atlàntida");
		p.toca("btnSearch");
		// A name that is not found only shows a toast, which textos lists with the [avís] prefix.
		assertTrue(p.textos().contains("[avís] " + text(p, R.string.notFoundText)));
		p.escriu("searchEdit", "");
		p.toca("btnSearch");
		// An empty search puts the searchText string back into the field.
		assertEquals(text(p, R.string.searchText), ((EditText) p.vista("searchEdit")).getText().toString());
	}

	@Test
	public void propietatsDelMapa() {
		Pantalla p = Pantalla.menu();
		p.toca("imgAtles");
		p.toca("btnMenuProperties");
		assertTrue(p.dalt() instanceof DisplayPropertiesActivity);
		p.toca("btnDisplayProvincies");
		// Back closes the properties activity; the map type chosen there is then on GameView.
		p.enrere();
		assertEquals(0, p.gameView().getTipusMapa());

		p.toca("btnMenuProperties");
		p.toca("btnDisplayComarques");
		p.toca("btnDisplayColorPoblacio");
		p.toca("btnDisplayShowCiutats");
		p.enrere();
		// Several changes made in one visit are all kept, and only MainActivity is left on the
		// stack.
		assertSame(p.main, p.dalt());
		assertEquals(1, p.gameView().getTipusMapa());
		assertEquals(1, p.gameView().getTipusColor());
		assertFalse(p.gameView().showCiutats());
	}

	@Test
	public void contrarellotge() {
		Pantalla p = Pantalla.menu();
		p.toca("imgTrial");
		assertEquals(MainActivity.PAGE_GAME_MESSAGE, p.pagina());
		assertTrue(p.textos().contains(text(p, R.string.modeTrial).toUpperCase()));
		p.toca("btnStart");
		GameView gv = p.gameView();
		// The first question is not there at once, so the test waits up to 20 s for it; the clock
		// then reads 180.
		p.fins(() -> gv.getPregunta() != null, 20000);
		assertEquals(180, gv.getTime());

		// Una resposta dolenta es queda en vermell i desactivada; la bona passa a la següent
		Pregunta q = gv.getPregunta();
		// A wrong index one past the right one, wrapping at 4: a right answer of 3 gives 0, which
		// is btnResposta1 with the base_error_a background.
		int mala = (correcta(q) + 1) % 4;
		View boto = p.vista("btnResposta" + (mala + 1));
		p.toca("btnResposta" + (mala + 1));
		assertSame(q, gv.getPregunta());
		assertEquals(shadowOf(boto.getBackground()).getCreatedFromResId(), new int[]{R.drawable.base_error_a,
			R.drawable.base_error_b, R.drawable.base_error_c, R.drawable.base_error_d}[mala]);
		respon(p);
		assertNotEquals(q, gv.getPregunta());
		assertTrue(p.textos().contains(gv.getPregunta().getPregunta()));
		respon(p);
		// After one wrong and two right answers the score is 1.
		assertEquals(1, gv.getScore());

		// El compte enrere acaba la partida amb els punts
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));
		// Idling the looper for 180 s runs the timer out; pas then opens the QueryActivity that
		// the end of the game started.
		p.pas();
		assertTrue(p.dalt() instanceof QueryActivity);
		assertTrue(p.textos().contains("Has aconseguit 1 punts."));
	}

	@Test
	public void contrarellotgeFinsEsgotarElMapa() {
		Pantalla p = Pantalla.menu();
		GameView gv = p.gameView();
		// Sense país, com els territoris nous de l'editor: no es pregunta pel país
		for (Territori t : gv.getTerritoris()) {
			if (t != null) t.setCountryCode("");
		}
		p.toca("imgTrial");
		p.toca("btnStart");
		p.fins(() -> gv.getPregunta() != null, 20000);
		while (gv.getPregunta() != null) {
			Pregunta q = gv.getPregunta();
			// The question text is only the failure message; the value checked is the text of the
			// right answer.
			assertNotNull(q.getPregunta(), q.getResposta(correcta(q)));
			respon(p);
		}
		// Acabades les preguntes el nivell es queda al més alt i la partida acaba
		assertEquals(4, camp(gv, "dificultat"));
		p.pas();
		assertTrue(p.dalt() instanceof QueryActivity);
		assertTrue(p.textos().contains("Has aconseguit " + gv.getScore() + " punts."));
	}

	@Test
	public void campionat() {
		Pantalla p = Pantalla.menu();
		p.toca("imgChampionship");
		p.toca("btnStart");
		GameView gv = p.gameView();
		p.fins(() -> gv.getPregunta() != null, 20000);
		respon(p);
		// One right answer is worth 5 points in this mode.
		assertEquals(5, gv.getScore());
		// Cada 10 s sense respondre resta un punt
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(4, gv.getScore());
		// 49 more right answers make 50 in all. Before each one the game must still be on
		// MainActivity, and after the last one the result query is on top.
		for (int i = 1; i < 50; i++) {
			assertSame(p.main, p.dalt());
			respon(p);
		}
		assertTrue(p.dalt() instanceof QueryActivity);
		assertTrue(p.textos().contains("Excel·lent! La teva nota és 9,96."));
	}

	@Test
	public void compartirFacebookIMesApps() {
		Pantalla p = Pantalla.menu();
		p.toca("btnShare");
		// externs holds outside intents in the order they were started, so the three taps fill
		// indexes 0, 1 and 2.
		Intent chooser = p.externs.get(0);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent envia = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, envia.getAction());
		assertTrue(envia.getStringExtra(Intent.EXTRA_TEXT).contains(MainActivity.GOOGLE_PLAY));
		assertTrue(envia.getStringExtra(Intent.EXTRA_TEXT).contains("Catalunya Quiz"));

		p.toca("btnFacebook");
		assertEquals(MainActivity.NOTYX_FACEBOOK, p.externs.get(1).getDataString());
		p.toca("btnApps");
		assertEquals(Intent.ACTION_VIEW, p.externs.get(2).getAction());
		assertTrue(p.externs.get(2).getDataString().startsWith("market://"));
	}

	@Test
	public void editorDeTerritoris() throws Exception {
		// Without the publi.debug property, the edit mode button stays hidden on the menu.
		assertFalse(Pantalla.menu().main.findViewById(R.id.btnEditMode).isShown());
		System.setProperty("publi.debug", "true");
		Pantalla p = Pantalla.menu();
		p.toca("btnEditMode");
		GameView gv = p.gameView();
		assertTrue(gv.isEditMode());

		// Territori nou amb tres tocs, i OK
		p.toca("btnNew");
		p.tocaMapa(100, 100);
		p.tocaMapa(200, 100);
		p.tocaMapa(150, 200);
		p.toca("btnOk");
		Territori nou = gv.getTerritori();
		assertEquals(3, nou.getNumPoints());
		int index = gv.searchTerritoriIndex(nou);
		assertTrue(index >= 0);

		// Info: codi i tipus triat al desplegable
		p.toca("btnInfo");
		assertTrue(p.dalt() instanceof TerritoriInfoActivity);
		p.escriu("eCode", "xx_nou");
		p.toca("cbTipus");
		assertTrue(p.dalt() instanceof ComboActivity);
		// Picks the comarca type by its label in ComboActivity, which closes back to the info
		// screen; the test expects type 25 from that choice.
		p.toca(text(p, R.string.tipusComarca));
		assertTrue(p.dalt() instanceof TerritoriInfoActivity);
		p.toca("btnAccept");
		assertSame(p.main, p.dalt());
		assertEquals("xx_nou", nou.getCode());
		assertEquals(25, nou.getTipus());

		// Esborrar, i un altre que es desa en sortir i es torna a llegir en engegar
		p.toca("btnDelete");
		assertNull(gv.getTerritoris()[index]);
		p.toca("btnNew");
		p.tocaMapa(300, 300);
		p.toca("btnOk");
		gv.getTerritori().setCode("xx_desat");
		// Back from the editor returns to the menu after the save file is written. The next launch
		// reads it, with type 8 for the one-tap territory.
		p.enrere();
		assertEquals(MainActivity.PAGE_MAIN_MENU, p.pagina());
		assertTrue(CACHE.exists());
		Pantalla p2 = Pantalla.menu();
		assertEquals(8, perCodi(p2, "xx_desat").getTipus());

		// Un desat malmès no deixa el mapa buit: es llegeix el de l'app
		Files.writeString(CACHE.toPath(), "[{\"code\":\"xx_desat\",\"poi");
		perCodi(Pantalla.menu(), "bg_manresa");
	}

	@Test
	public void enrereACadaPaginaISortir() {
		Pantalla p = Pantalla.menu();
		p.toca("imgAtles");
		p.toca("btnMenuProperties");
		p.enrere();
		p.enrere();
		assertEquals(MainActivity.PAGE_MAIN_MENU, p.pagina());
		p.toca("imgTrial");
		p.enrere();
		assertEquals(MainActivity.PAGE_MAIN_MENU, p.pagina());
		p.toca("btnRecords");
		p.enrere();
		assertEquals(MainActivity.PAGE_MAIN_MENU, p.pagina());
		p.toca("btnLanguage");
		p.enrere();
		assertEquals(MainActivity.PAGE_MAIN_MENU, p.pagina());
		// Back on the main menu finishes MainActivity, which none of the earlier backs did.
		assertFalse(p.main.isFinishing());
		p.enrere();
		assertTrue(p.main.isFinishing());
	}
}
