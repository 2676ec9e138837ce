// Substitut de la llibreria pròpia cat.lib: resum MD5 i la codificació reversible de les puntuacions.
package cat.lib.cript;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import cat.lib.errors.ErrorEx;

public class CriptUtils {
	// Clau del xifrat de llibre: cada byte es combina (XOR) amb el de la clau a la mateixa posició
	private static final byte[] LLIBRE = "Tirant lo Blanc".getBytes(StandardCharsets.UTF_8);

	// MD5 en hexadecimal en minúscules
	public static String md5Cript(String text) {
		try {
			byte[] resum = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, resum));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
	// Substitució byte a byte amb la clau i després Base64
	public static String bookCript(String text, ErrorEx err) {
		if (text == null) return null;
		return Base64.getEncoder().encodeToString(xorLlibre(text.getBytes(StandardCharsets.UTF_8)));
	}
	// La inversa de bookCript; null i error si el text no és Base64
	public static String bookDecript(String text, ErrorEx err) {
		if (text == null) return null;
		try {
			return new String(xorLlibre(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			err.setError("CRIPT_ERROR", "DESCRIPTION: Text xifrat no vàlid", "EXCEPTION: " + e.getMessage());
			return null;
		}
	}
	private static byte[] xorLlibre(byte[] dades) {
		byte[] out = new byte[dades.length];
		for (int i = 0; i < dades.length; i++) {
			out[i] = (byte) (dades[i] ^ LLIBRE[i % LLIBRE.length]);
		}
		return out;
	}
}
