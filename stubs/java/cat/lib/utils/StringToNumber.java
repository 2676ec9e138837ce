// Substitut de la llibreria pròpia cat.lib: text a nombres, amb valor per defecte.
package cat.lib.utils;

public class StringToNumber {

	public static int intValue(String s) {
		return intValue(s, 0);
	}
	public static int intValue(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}
	public static double doubleValue(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}
	// "true" o "1"
	public static boolean booleanValue(String s) {
		return s != null && (s.trim().equalsIgnoreCase("true") || s.trim().equals("1"));
	}
}
