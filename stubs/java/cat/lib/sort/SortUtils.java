// Substitut de la llibreria pròpia cat.lib: ordenacions.
package cat.lib.sort;

import java.util.Collections;
import java.util.Vector;

public class SortUtils {

	// Barreja a l'atzar
	public static <T> void shuffle(Vector<T> vector) {
		Collections.shuffle(vector);
	}
}
