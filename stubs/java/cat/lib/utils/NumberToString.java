// Substitut de la llibreria pròpia cat.lib: nombres a text per mostrar.
package cat.lib.utils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class NumberToString {

	public static String toNumber(double number) {
		return toNumber(number, 0);
	}
	// Milers amb "." i decimals amb ",", sempre igual sigui quin sigui el locale
	public static String toNumber(double number, int decimals) {
		DecimalFormatSymbols simbols = new DecimalFormatSymbols(Locale.ROOT);
		simbols.setGroupingSeparator('.');
		simbols.setDecimalSeparator(',');
		DecimalFormat format = new DecimalFormat(decimals > 0 ? "#,##0." + "0".repeat(decimals) : "#,##0", simbols);
		format.setRoundingMode(RoundingMode.HALF_UP);
		return format.format(number);
	}
	public static String toString(int number) {
		return Integer.toString(number);
	}
}
