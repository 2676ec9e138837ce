/*
 * Checks that every page of MainActivity has the view ids its code looks up, and so does each
 * other activity when opened directly with the extras it reads. Also checks that the start pages
 * chosen by saved settings and by publi.* system properties appear and lead where expected. Those
 * properties and the save file are cleared before and after each test.
 */
package com.selnolor.catalunyaquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Cada pàgina i cada activitat s'obre amb les vistes que el seu codi busca. */
@RunWith(RobolectricTestRunner.class)
public class PantallesTest {

	@Before
	@After
	public void neteja() {
		JocsTest.CACHE.delete();
		System.clearProperty("publi.needUpgrade");
		System.clearProperty("publi.needNewPackage");
	}

	static void teVistes(View arrel, String... noms) {
		for (String nom : noms) {
			// Ids are resolved by name in the app package. A name with no view of that id in the
			// tree fails, with the name as the message.
			int id = arrel.getResources().getIdentifier(nom, "id", "com.selnolor.catalunyaquiz");
			assertNotNull(nom, arrel.findViewById(id));
		}
	}

	@Test
	public void paginesDInici() {
		// La pàgina de votar surt a la partida 3 (de cada 10)
		RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit()
			.putInt(MainActivity.SETTING_CONTADOR_PARTIDES, 3).putBoolean(MainActivity.SETTING_POLICIES, false).commit();
		// With the game counter at 3 and the policies flag false in saved settings, the launch is
		// expected to reach the vote page.
		Pantalla p = new Pantalla();
		p.fins(() -> p.pagina() == MainActivity.PAGE_VOTE, 60000);
		// Going to the store opens the app's market page and moves on to the menu.
		p.toca("btnGotoGoogle");
		assertEquals("market://details?id=com.selnolor.catalunyaquiz", p.externs.get(0).getDataString());
		assertEquals(MainActivity.PAGE_MAIN_MENU, p.pagina());

		// Each property is set before its Pantalla is built, because the launch is what acts on
		// it.
		System.setProperty("publi.needUpgrade", "true");
		Pantalla p2 = new Pantalla();
		p2.fins(() -> p2.pagina() == MainActivity.PAGE_NEED_UPGRADE, 60000);
		teVistes(p2.dalt().getWindow().getDecorView(), "btnAccept", "btnCancel");
		p2.toca("btnCancel");
		assertEquals(MainActivity.PAGE_MAIN_MENU, p2.pagina());

		// needUpgrade is set false, because it is still set from above and neteja clears it only
		// after the test.
		System.setProperty("publi.needUpgrade", "false");
		System.setProperty("publi.needNewPackage", "true");
		System.setProperty("publi.newPackage", "com.exemple.nou");
		Pantalla p3 = new Pantalla();
		p3.fins(() -> p3.pagina() == MainActivity.PAGE_NEW_PACKAGE, 60000);
		p3.toca("btnAccept");
		assertEquals("market://details?id=com.exemple.nou", p3.externs.get(0).getDataString());
		// Accepting the new package opens that package's store page and finishes the app.
		assertTrue(p3.main.isFinishing());
	}

	@Test
	public void paginesDelMenu() throws Exception {
		Pantalla p = Pantalla.menu();
		View arrel = p.main.getWindow().getDecorView();
		teVistes(arrel, "tvVersion", "user_name", "mainSurface", "imgAtles", "imgTrial", "imgChampionship",
			"btnRecords", "btnShare", "btnFacebook", "btnApps", "btnLanguage", "editModeLayout", "btnEditMode",
			"publiInfoLayout", "btnPubliInfo");
		for (String mode : new String[]{"imgAtles", "imgTrial", "imgChampionship"}) {
			// The three mode images must be laid out wider than 50 pixels, not just present.
			assertTrue(p.vista(mode).getWidth() > 50);
		}
		// Writes a PNG of the menu to menu.png, relative to the working directory.
		p.captura(new File("menu.png"));

		p.toca("imgTrial");
		// MainActivity switches pages inside one window, so the same root taken above is searched
		// after each tap.
		teVistes(arrel, "eTitle", "eText1", "eText2", "eStart", "icon", "checkBoxLayout", "chkHideAgain", "btnStart");
		p.toca("btnStart");
		teVistes(arrel, "headSurface", "respostesSurface", "searchLayout", "searchEdit", "searchEdit2", "btnSearch",
			"editButtons", "btnInfo", "btnNew", "btnDelete", "btnOk", "btnCancel", "btnChange", "btnAdd", "btnSub",
			"btnBreak", "btnToBack", "btnToFront", "btnCenter", "btnAlign", "btnColor", "btnTransparencia",
			"gameSurface", "btnPregunta", "tvPregunta", "btnResposta1", "btnResposta2", "btnResposta3",
			"btnResposta4", "tvResposta1", "tvResposta2", "tvResposta3", "tvResposta4");
		p.enrere();
		p.toca("btnRecords");
		teVistes(arrel, "recordsTitle", "btnTrial", "btnChampionship", "btnFlags", "btnMonuments", "imgTrial",
			"imgChampionship", "imgFlags", "imgMonuments", "recordSurface", "progressSurface");
		p.enrere();
		p.toca("btnLanguage");
		teVistes(arrel, "eTitle", "comboSurface");
	}

	@Test
	public void elBotoDInfoDelServeiNomesSurtADemouser() {
		// Two runs, one for the user name demouser and one for another name; the name is the
		// assertion message.
		for (String nom : new String[]{"demouser", "Anna"}) {
			RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit()
				.putString(MainActivity.SETTING_USER_NAME, nom).commit();
			Pantalla p = Pantalla.menu();
			assertEquals(nom, nom.equals("demouser"), p.main.findViewById(R.id.btnPubliInfo).isShown());
			if (nom.equals("demouser")) {
				p.toca("btnPubliInfo");
				// The button's toast starts with the app's package line.
				assertTrue(ShadowToast.getTextOfLatestToast().startsWith("package: com.selnolor.catalunyaquiz"));
			}
		}
	}

	static Activity obre(Class<? extends Activity> classe, Intent intent) {
		// setup runs create, start and resume, so the layout is in place before its views are
		// checked.
		return Robolectric.buildActivity(classe, intent).setup().get();
	}

	@Test
	public void lesAltresActivitats() {
		android.content.Context c = RuntimeEnvironment.getApplication();
		// Each activity gets the extras the test supplies, such as the caption and messages here,
		// and its root view is then searched for the ids.
		Activity a = obre(QueryActivity.class, new Intent(c, QueryActivity.class)
			.putExtra("CAPTION", "Títol").putExtra("MESSAGE", "Missatge").putExtra("SUBMESSAGE", "Més"));
		teVistes(a.getWindow().getDecorView(), "comboCaption", "comboSurface", "btnAccept", "btnCancel");
		a = obre(GameScoreActivity.class, new Intent(c, GameScoreActivity.class).putExtra("SCORE", 250).putExtra("GAME_MODE", 2));
		teVistes(a.getWindow().getDecorView(), "scoreText", "eNewName", "btnAccept", "btnCancel");
		a = obre(DisplayPropertiesActivity.class, new Intent(c, DisplayPropertiesActivity.class).putExtra("TIPUS_MAPA", 1));
		teVistes(a.getWindow().getDecorView(), "btnDisplayProvincies", "btnDisplayComarques", "btnDisplayMapaFisic",
			"btnDisplayColorProvincies", "btnDisplayColorPoblacio", "btnDisplayColorDensitat", "btnDisplayColorTemperatura",
			"btnDisplayColorPluviometria", "btnDisplayShowCiutats", "btnDisplayShowCims", "btnDisplayShowRius",
			"checkDisplayShowRius", "textDisplayShowRius");
		a = obre(TerritoriInfoActivity.class, new Intent(c, TerritoriInfoActivity.class).putExtra("CODE", "bg").putExtra("TIPUS", 25));
		teVistes(a.getWindow().getDecorView(), "eCode", "eCountryCode", "eNom", "eNomPais", "eNomCapital", "eNomCiutats",
			"ePoblacio", "eSuperficie", "eDensitat", "eTemperatura", "ePluviometria", "cbContinent", "cbTipus",
			"cbDificultat", "cbColor", "textColor", "btnAccept", "btnCancel");
		a = obre(ComboActivity.class, new Intent(c, ComboActivity.class).putExtra("CAPTION", "Tria")
			.putExtra("STRINGS", new String[]{"u", "dos"}).putExtra("SHOW_CANCEL_BUTTON", true));
		teVistes(a.getWindow().getDecorView(), "comboCaption", "eText1", "comboSurface", "btnCancel");
	}
}
