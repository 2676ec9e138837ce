package com.selnolor.catalunyaquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import records.RecordsServer;

/** Enviar un rècord al servidor (el substitut, en local: records.url del pom) i la pàgina de rècords. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

	private HttpServer servidor;

	@Before
	public void engega() throws Exception {
		JocsTest.CACHE.delete();
		servidor = RecordsServer.start(18080);
	}

	@After
	public void atura() {
		servidor.stop(0);
	}

	/** Una contrarellotge amb tants punts com encerts, fins a acceptar el diàleg de fi de partida. */
	static Pantalla contrarellotgeAcabada(Pantalla p, int encerts) {
		p.toca("imgTrial");
		if (p.pagina() == MainActivity.PAGE_GAME_MESSAGE) p.toca("btnStart");
		p.fins(() -> p.gameView().getPregunta() != null, 20000);
		for (int i = 0; i < encerts; i++) JocsTest.respon(p);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));
		p.pas();
		p.toca("btnAccept");
		return p;
	}

	static boolean llista(Pantalla p, String text) {
		return p.pagina() == MainActivity.PAGE_RECORDS && p.textos().contains(text);
	}

	@Test
	public void unRecordNouSurtRessaltatALaLlista() {
		Pantalla p = contrarellotgeAcabada(Pantalla.menu(), 1);
		assertTrue(p.dalt() instanceof GameScoreActivity);
		p.escriu("eNewName", "Anna");
		p.toca("btnAccept");
		p.fins(() -> llista(p, "Anna"), 20000);
		View linia = (View) p.vista("Anna").getParent();
		assertEquals(Color.argb(0x55, 0x9a, 0xce, 0xbd), ((ColorDrawable) linia.getBackground()).getColor());

		// Les pestanyes demanen la llista de cada joc
		p.toca("btnChampionship");
		p.fins(() -> llista(p, p.main.getString(R.string.recordListEmpty)), 20000);
		p.toca("btnTrial");
		p.fins(() -> llista(p, "Anna"), 20000);

		// Amb el nom ja sabut, un rècord millor s'envia sense preguntar-lo
		p.enrere();
		contrarellotgeAcabada(p, 2);
		assertSame(p.main, p.dalt());
		p.fins(() -> llista(p, "2"), 20000);
		assertTrue(p.textos().contains("Anna"));
	}

	@Test
	public void senseNomSEnviaNoname() {
		Pantalla p = contrarellotgeAcabada(Pantalla.menu(), 1);
		p.toca("btnAccept");
		p.fins(() -> llista(p, "noname"), 20000);
	}

	@Test
	public void senseServidorLaLlistaEsBuida() {
		servidor.stop(0);
		Pantalla p = Pantalla.menu();
		p.toca("btnRecords");
		p.fins(() -> llista(p, p.main.getString(R.string.recordListEmpty)), 20000);
	}
}
