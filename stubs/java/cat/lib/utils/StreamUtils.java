// Substitut de la llibreria pròpia cat.lib: lectura de streams.
package cat.lib.utils;

import java.io.IOException;
import java.io.InputStream;

import cat.lib.errors.ErrorEx;

public class StreamUtils {

	// Llegeix tot el stream (i el tanca); null i error si falla
	public static String inputStreamToString(InputStream in, String charset, ErrorEx err) {
		try (InputStream is = in) {
			return new String(is.readAllBytes(), charset);
		} catch (IOException e) {
			err.setError("STREAM_ERROR", "DESCRIPTION: Error de lectura", "EXCEPTION: " + e.getMessage());
			return null;
		}
	}
}
