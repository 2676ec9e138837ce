/*
 * Robolectric tests that load the territory data and texts through GameView, starting from the
 * menu screen, and check them as the game uses them: province, capital and density of each
 * comarca, the density answer bands, touch selection on the atlas map, and how far question
 * generation goes in trial and championship modes.
 */
package com.selnolor.catalunyaquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cat.lib.geometry.Point;

import com.selnolor.catalunyaquiz.classes.Pregunta;
import com.selnolor.catalunyaquiz.classes.Territori;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** territoris.json i els textos dels territoris, tal com GameView els carrega. */
@RunWith(RobolectricTestRunner.class)
public class DadesTest {

	/**
	 * Deletes the JocsTest cache before each test so no test sees data left by an earlier one.
	 */
	@Before
	public void dispositiuNou() {
		JocsTest.CACHE.delete();
	}

	@Test
	public void cadaComarcaTeProvinciaCapitalIDensitat() {
		Pantalla p = Pantalla.menu();
		GameView gv = p.gameView();
		// The territory list is only checked once GameView reports loading at 100 percent or more.
		assertTrue(gv.getPercent() >= 100);
		int comarques = 0;
		for (Territori t : gv.getTerritoris()) {
			if (t == null) continue;
			// Les franges d'altura del mapa físic no es seleccionen ni es pregunten
			if (Territori.TERRITORIS_SELECCIONABLES[t.getTipus()]) {
				assertTrue(t.getCode(), t.getNom().length() > 0);
			}
			if (t.getTipus() == 25) {
				comarques++;
				assertEquals(t.getCode(), 24, JocsTest.perCodi(p, t.getCountryCode()).getTipus());
				// The -1 for vc means that comarca must list exactly two capitals; every other
				// comarca exactly one.
				assertEquals(t.getCode(), 1, t.getCapitals().size() + (t.getCode().equals("vc") ? -1 : 0));
				assertTrue(t.getCode(), t.haveDensitat());
			}
		}
		assertEquals(42, comarques);

		// Un canvi d'idioma torna a llegir els noms sense repetir capitals
		gv.initNomTerritorisByLang();
		// addCapital skips codes already present, so rereading the texts leaves bg with a single
		// capital.
		assertEquals("[bg_manresa]", JocsTest.perCodi(p, "bg").getCapitals().toString());
	}

	@Test
	public void lesRespostesDeDensitatSonFrangesDeDensitat() throws Exception {
		Pantalla p = Pantalla.menu();
		GameView gv = p.gameView();
		Pregunta q = new Pregunta();
		q.setTipusPregunta(Pregunta.DENSITAT_TERRITORI);
		// Sets the private question field through reflection so generaRespostes can run without
		// starting a game.
		Field f = GameView.class.getDeclaredField("pregunta");
		f.setAccessible(true);
		f.set(gv, q);
		// El Barcelonès passa de 1.000 hab./km2
		gv.generaRespostes(JocsTest.perCodi(p, "br"));
		assertEquals(p.main.getString(R.string.respostaDensitat1), q.getResposta(0));
		assertEquals(p.main.getString(R.string.respostaDensitat4), q.getResposta(3));
		// Index 3 is the fourth band, respostaDensitat4, the one the Barcelonès falls in.
		assertEquals(3, JocsTest.correcta(q));
	}

	@Test
	public void tocarLaCapitalSeleccionaLaSevaComarca() {
		Pantalla p = Pantalla.menu();
		p.toca("imgAtles");
		GameView gv = p.gameView();
		for (Territori comarca : gv.getTerritoris()) {
			if (comarca == null || comarca.getTipus() != 25) continue;
			gv.focus(comarca, false);
			p.espera(600);
			Territori capital = JocsTest.perCodi(p, comarca.getCapitals().get(0));
			Point on = JocsTest.aPantalla(p, capital.getTerritoriCenter());
			p.tocaMapa((float) on.getX(), (float) on.getY());
			Territori tocat = gv.getTerritori();
			// The touch may select the comarca itself or a territory whose country code is that
			// comarca.
			assertTrue(comarca.getCode(), tocat == comarca || tocat.getCountryCode().equals(comarca.getCode()));
		}
	}

	@Test
	public void lesPreguntesNoS_acabenAbansDHora() {
		Pantalla p = Pantalla.menu();
		GameView gv = p.gameView();
		gv.setGameMode(GameView.MODE_TRIAL, 1, 0);
		gv.startGame();
		for (int i = 0; i < 100; i++) {
			gv.nextPregunta();
			assertNotNull(gv.getPregunta());
		}
		// After 100 questions in trial mode the difficulty field has reached 4 and the main
		// activity is still on top.
		assertEquals(4, JocsTest.camp(gv, "dificultat"));
		p.pas();
		assertSame(p.main, p.dalt());

		gv.setGameMode(GameView.MODE_CHAMPIONSHIP, 1, 0);
		for (int i = 0; i < 50; i++) {
			gv.nextPregunta();
			Pregunta q = gv.getPregunta();
			q.isCorrecte(JocsTest.correcta(q));
			gv.addScore(q);
		}
		p.pas();
		assertSame(p.main, p.dalt());
		assertEquals(4, JocsTest.camp(gv, "dificultat"));
		gv.nextPregunta();
		p.pas();
		// In championship mode, after 50 questions answered with the correct index, one more
		// question brings QueryActivity to the top.
		assertTrue(p.dalt() instanceof QueryActivity);
	}
}
