/*
 * Drives the language chooser like a user: picking Spanish from the bottom panel changes the menu
 * at once and is still in effect on a fresh launch, and picking Catalan there switches the title
 * back.
 */
package com.selnolor.catalunyaquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** El botó d'idioma del plafó de baix obre la tria i l'idioma triat es queda. */
@RunWith(RobolectricTestRunner.class)
public class IdiomaTest {

	@Before
	public void dispositiuNou() {
		// Each test starts without the territory save file that other tests may leave behind.
		JocsTest.CACHE.delete();
	}

	@Test
	public void triarEspanyolIDespresCatala() {
		Pantalla p = Pantalla.menu();
		p.toca("btnLanguage");
		assertEquals(MainActivity.PAGE_COMBOBOX, p.pagina());
		assertTrue(p.textos().contains("IDIOMA"));
		// The row for the current language, Catalan at this point, is the parent of its label and
		// carries the selected background.
		View catala = (View) p.vista("Català").getParent();
		assertEquals(R.drawable.row_selected_background, shadowOf(catala.getBackground()).getCreatedFromResId());
		p.toca("Español");
		assertEquals(MainActivity.PAGE_MAIN_MENU, p.pagina());
		assertTrue(p.textos().contains("Atlas y cuestionario de Cataluña"));

		Pantalla p2 = Pantalla.menu();
		assertTrue(p2.textos().contains("Atlas y cuestionario de Cataluña"));
		p2.toca("btnLanguage");
		p2.toca("Català");
		assertTrue(p2.textos().contains("Atles i qüestionari de Catalunya"));
	}
}
