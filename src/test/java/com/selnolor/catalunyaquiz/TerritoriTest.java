/*
 * Tests the Territori rules that the atlas, the game and the editor rely on, under Robolectric.
 * Each territory is built by Gson from a small JSON object with a point text of the form
 * "x,y;x,y", then parsed with setPointsFromString. The tests check touch hits on a map where one
 * map unit is one pixel, the inclusive limits of the population and density bands, point editing
 * and splitting, and duplicate capitals and cities. The last test checks that AppHandler hands the
 * message's Bundle to refresh.
 */
package com.selnolor.catalunyaquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import cat.lib.geometry.Point;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.selnolor.catalunyaquiz.classes.Mapa;
import com.selnolor.catalunyaquiz.classes.Territori;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Les regles de Territori en què descansen l'atles, el joc i l'editor, i l'AppHandler. */
@RunWith(RobolectricTestRunner.class)
public class TerritoriTest {

	/**
	 * Only fields marked with Expose are read and written, so the JSON checks see only the exposed
	 * fields, such as points.
	 */
	private final Gson json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

	/**
	 * Gson fills the fields, and setPointsFromString then turns the points text into the points
	 * the tests use.
	 */
	private Territori territori(int tipus, String punts) {
		Territori t = json.fromJson("{\"code\":\"t\",\"tipus\":" + tipus + ",\"points\":\"" + punts + "\"}", Territori.class);
		t.setPointsFromString();
		return t;
	}

	// Un mapa on una unitat de mapa és un píxel de pantalla
	private static Mapa mapa() {
		Mapa m = new Mapa();
		m.screenWidth = m.screenHeight = m.zoomWidth = m.zoomHeight = 1600;
		m.centerX = m.centerY = 800;
		m.densitat = 1;
		return m;
	}

	@Test
	public void elTocEsDinsDeLAreaAPropDeLaLiniaIDelPunt() {
		// The square spans 100 to 300: (200,200) lies inside it, and (320,200) lies 20 px outside
		// its right edge.
		Territori area = territori(25, "100,100;300,100;300,300;100,300");
		assertTrue(area.onTouch(mapa(), new Point(200, 200)));
		assertFalse(area.onTouch(mapa(), new Point(320, 200)));

		// This is an open line: (200,105) is 5 px from the top segment and (296,200) is 4 px from
		// the right one, but (200,200) is a miss even though it sits inside the bend.
		Territori riu = territori(21, "100,100;300,100;300,300");
		assertTrue(riu.onTouch(mapa(), new Point(200, 105)));
		assertTrue(riu.onTouch(mapa(), new Point(296, 200)));
		assertFalse(riu.onTouch(mapa(), new Point(200, 200)));

		// (505,503) is about 5.8 px from the point and is a hit, while (530,500) is 30 px away and
		// is not.
		Territori ciutat = territori(8, "500,500");
		assertTrue(ciutat.onTouch(mapa(), new Point(505, 503)));
		assertFalse(ciutat.onTouch(mapa(), new Point(530, 500)));
	}

	@Test
	public void lesFranjesDePoblacioIDensitatTenenElsLimitsInclosos() {
		Territori t = territori(25, "0,0;10,0;10,10");
		// 10000 inhabitants over 200 gives a density of 50, which lies on the lower limit of both
		// bands.
		t.setPoblacioSuperficie(10000, 200);
		assertFalse(t.populationIsLess(10000));
		assertTrue(t.populationIsInclusiveBetween(10000, 49999));
		assertEquals(50.0, t.getDensitat(), 1e-9);
		assertTrue(t.densityIsInclusiveBetween(50, 499));
		assertFalse(t.densityIsLess(50));
		// A surface of 0 gives a density of 0 and no density at all, with no division.
		t.setPoblacioSuperficie(49999, 0);
		assertTrue(t.populationIsInclusiveBetween(10000, 49999));
		assertFalse(t.populationIsEqualOrBigger(50000));
		assertEquals(0.0, t.getDensitat(), 0);
		assertFalse(t.haveDensitat());

		// En un cim la xifra és l'altura, no la població
		Territori cim = territori(7, "5,5");
		// Type 7 keeps the figure as a height, yet the population comparisons still use it, so
		// 2913 >= 2500 holds.
		cim.setPoblacioSuperficie(2913, 0);
		assertTrue(cim.haveAlturaProfunditat());
		assertFalse(cim.havePoblacio());
		assertTrue(cim.populationIsEqualOrBigger(2500));
	}

	@Test
	public void editarPuntsIDesarLosAlJson() {
		Territori t = territori(0, "0,0;100,0;100,100;0,100");
		t.edit();
		// (95,4) is closest to (100,0), which is index 1; it moves to (120,0), and inserting after
		// it adds the midpoint (110,50) of (120,0) and (100,100).
		t.setFocusedPoint(t.detectPuntMesProper(new Point(95, 4)));
		assertEquals(1, t.getFocusedPointIndex());
		t.movePoint(new Point(120, 0));
		t.insertPoint(t.getFocusedPointIndex());
		assertEquals(5, t.getNumPoints());
		// Removing index 0 drops (0,0), which leaves the four points checked below.
		t.deletePoint(0);
		assertEquals(4, t.getNumPoints());
		assertTrue(json.toJson(t).contains("\"points\":\"120,0;110,50;100,100;0,100\""));
	}

	@Test
	public void trencarPelsDosPuntsRepartElContorn() {
		// Com GameView.breakTerritori: la còpia es queda un costat i l'original l'altre
		Territori t = territori(0, "0,0;100,0;100,100;0,100;-50,50");
		t.setFocusedPoint(1);
		t.setFocusedPoint(3);
		int focus = t.getFocusedPointIndex();
		// After focusing 1 and then 3, the focus is 3 and the next focused index is 1.
		int abans = t.getNextFocusedPointIndex();
		Territori copia = t.clone();
		// The copy drops 4 and 0, wrapping from 3 round to 1, and keeps 1..3; the original drops
		// only 2, between 1 and 3. Both halves keep the cut points (100,0) and (0,100).
		copia.deletePoints(focus, abans);
		t.deletePoints(abans, focus);
		// The regular expression cuts the points field out of the JSON text.
		assertEquals("\"points\":\"0,0;100,0;0,100;-50,50\"", json.toJson(t).replaceAll(".*(\"points\":\"[^\"]*\").*", "$1"));
		assertEquals("\"points\":\"100,0;100,100;0,100\"", json.toJson(copia).replaceAll(".*(\"points\":\"[^\"]*\").*", "$1"));
	}

	@Test
	public void lesCapitalsNoEsRepeteixen() {
		Territori t = territori(25, "0,0;1,0;1,1");
		// A second add with the same code leaves one entry, and a single city is printed with no
		// separator.
		t.addCapital("ac_valls");
		t.addCapital("ac_valls");
		t.addCiutat("ac_alcover");
		t.addCiutat("ac_alcover");
		assertEquals(1, t.getCapitals().size());
		assertEquals("ac_alcover", t.getCiutatsAsString());
	}

	@Test
	public void lAppHandlerPassaElBundleARefresh() {
		// An array holds the Bundle, because the anonymous class can only write through an
		// effectively final variable.
		final Bundle[] rebut = new Bundle[1];
		AppHandler handler = new AppHandler(new AppActivity() {
			public void onGameOver() {
			}
			public void refresh(Bundle bundle) {
				rebut[0] = bundle;
			}
		});
		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putString("action", "REFRESH");
		msg.setData(b);
		handler.sendMessage(msg);
		// The message is only handled once the main looper runs its queue.
		shadowOf(Looper.getMainLooper()).idle();
		// The same instance proves that the handler passes the Bundle on without building a new
		// one.
		assertSame(b, rebut[0]);
	}
}
