package com.selnolor.catalunyaquiz;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Engega l'app i fa les accions d'un guió (-Dscript=fitxer), una per línia:
 * wait MS | tap ID-o-TEXT | touch X Y | drag X1 Y1 X2 Y2 | longpress X Y [DX DY] | pinch X Y D0 D1 |
 * type ID TEXT | check ID | back | texts | shot FITXER.png   (# comenta)
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void executa() throws Exception {
		File guio = fitxer(System.getProperty("script", "examples/atles.txt"));
		Pantalla p = new Pantalla();
		int vistos = 0;
		for (String linia : Files.readAllLines(guio.toPath())) {
			String[] a = linia.trim().split("\\s+", 3);
			if (a[0].isEmpty() || a[0].startsWith("#")) continue;
			System.out.println("> " + linia.trim());
			switch (a[0]) {
				case "wait":
					p.espera(Long.parseLong(a[1]));
					p.reposa(Math.min(Long.parseLong(a[1]) / 2, 3000));
					break;
				case "tap": case "check": p.toca(linia.trim().split("\\s+", 2)[1]); break;
				case "touch": p.tocaMapa(f(a, 1), f(a, 2)); break;
				case "drag": p.arrossega(f(a, 1), f(a, 2), f(a, 3), f(a, 4)); break;
				case "longpress": p.premLlarg(f(a, 1), f(a, 2), f(a, 3), f(a, 4)); break;
				case "pinch": p.pessiga(f(a, 1), f(a, 2), f(a, 3), f(a, 4)); break;
				case "type": p.escriu(a[1], a.length > 2 ? a[2] : ""); break;
				case "back": p.enrere(); break;
				case "texts": p.textos().forEach(t -> System.out.println("  " + t)); break;
				case "shot": p.captura(fitxer(a[1])); System.out.println("  desat " + fitxer(a[1])); break;
				default: throw new IllegalArgumentException("acció desconeguda: " + linia);
			}
			List<String> log = p.log;
			for (; vistos < log.size(); vistos++) System.out.println("  " + log.get(vistos));
			if (p.main.isFinishing()) {
				System.out.println("  l'app s'ha tancat");
				break;
			}
		}
	}

	private static float f(String[] a, int i) {
		String[] tots = String.join(" ", a).split("\\s+");
		return i < tots.length ? Float.parseFloat(tots[i]) : 0;
	}

	private static File fitxer(String nom) {
		File f = new File(nom);
		return f.isAbsolute() ? f : new File(System.getProperty("basedir", "."), nom);
	}
}
