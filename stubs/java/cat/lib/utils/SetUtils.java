// Substitut de la llibreria pròpia cat.lib: utilitats de conjunts.
package cat.lib.utils;

public class SetUtils {

	public static boolean intInArray(int value, int[] array) {
		if (array != null) {
			for (int v : array) {
				if (v == value) return true;
			}
		}
		return false;
	}
}
