// Substitut de la llibreria pròpia cat.lib: utilitats de cadenes (null-safe).
package cat.lib.utils;

import java.text.Normalizer;
import java.util.Locale;

public class StringUtils {

	public static String notNull(String s) {
		return s == null ? "" : s;
	}
	// Buida: null o només espais
	public static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}
	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}
	public static boolean equals(String a, String b, boolean ignoreCase) {
		if (a == null || b == null) return a == b;
		return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
	}
	public static String toLowerCase(String s) {
		return s == null ? null : s.toLowerCase(Locale.ROOT);
	}
	public static String toUpperCase(String s) {
		return s == null ? null : s.toUpperCase(Locale.ROOT);
	}
	public static String firstCharToUpperCase(String s) {
		if (s == null || s.isEmpty()) return s;
		return s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1);
	}
	// a + sep + b; el separador només quan a no és buida
	public static String concat(String a, String sep, String b) {
		return isEmpty(a) ? notNull(b) : a + notNull(sep) + notNull(b);
	}
	// Com a molt maxLen caràcters
	public static String copy(String s, int maxLen) {
		return (s == null || s.length() <= maxLen) ? s : s.substring(0, maxLen);
	}
	// Treu els accents (à -> a, ç -> c...)
	public static String senseAccents(String s) {
		if (s == null) return null;
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}
	// Posició de find dins text a partir de from, o -1
	public static int stringPos(String text, String find, int from, boolean caseSensitive) {
		if (text == null || find == null) return -1;
		for (int i = Math.max(from, 0); i + find.length() <= text.length(); i++) {
			if (text.regionMatches(!caseSensitive, i, find, 0, find.length())) return i;
		}
		return -1;
	}
	public static String substString(String text, String find, String replace) {
		return substString(text, find, replace, (byte) 1, 0, false);
	}
	public static String substString(String text, String find, String replace, byte mode) {
		return substString(text, find, replace, mode, 0, false);
	}
	public static String substString(String text, String find, String replace, byte mode, int from) {
		return substString(text, find, replace, mode, from, false);
	}
	// Substitueix find per replace a partir de from: mode 1 totes les aparicions, altrament només la primera
	public static String substString(String text, String find, String replace, byte mode, int from, boolean ignoreCase) {
		if (text == null || find == null || find.isEmpty()) return text;
		StringBuilder sb = new StringBuilder();
		int ini = 0;
		int pos = stringPos(text, find, from, !ignoreCase);
		while (pos != -1) {
			sb.append(text, ini, pos).append(notNull(replace));
			ini = pos + find.length();
			pos = (mode == 1) ? stringPos(text, find, ini, !ignoreCase) : -1;
		}
		return sb.append(text.substring(ini)).toString();
	}
}
