// Substitut de la llibreria pròpia cat.lib: fitxer de text (UTF-8) per llegir-lo sencer o reescriure'l.
package cat.lib.files;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import cat.lib.errors.ErrorEx;

public class TextFile {
	private InputStream lector = null;
	private Writer escriptor = null;
	private IOException errorEscriptura = null;

	// Obre per llegir
	public void reset(String path, ErrorEx err) {
		try {
			lector = new FileInputStream(path);
		} catch (IOException e) {
			err.setError("FILE_ERROR", "DESCRIPTION: No es pot obrir el fitxer", "FILE: " + path, "EXCEPTION: " + e.getMessage());
		}
	}
	// Tot el text
	public String read(ErrorEx err) {
		if (lector == null) {
			err.setError("FILE_ERROR", "DESCRIPTION: El fitxer no és obert");
			return null;
		}
		try {
			return new String(lector.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			err.setError("FILE_ERROR", "DESCRIPTION: Error de lectura", "EXCEPTION: " + e.getMessage());
			return null;
		}
	}
	// Obre per escriure, buidant-lo
	public void rewrite(String path, ErrorEx err) {
		try {
			escriptor = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8));
			errorEscriptura = null;
		} catch (IOException e) {
			err.setError("FILE_ERROR", "DESCRIPTION: No es pot escriure el fitxer", "FILE: " + path, "EXCEPTION: " + e.getMessage());
		}
	}
	// Els errors d'escriptura es donen en tancar
	public void write(String text) {
		try {
			if (text != null && escriptor != null) escriptor.write(text);
		} catch (IOException e) {
			errorEscriptura = e;
		}
	}
	public void close(ErrorEx err) {
		try {
			if (lector != null) lector.close();
			if (escriptor != null) escriptor.close();
			if (errorEscriptura != null) throw errorEscriptura;
		} catch (IOException e) {
			err.setError("FILE_ERROR", "DESCRIPTION: Error en tancar el fitxer", "EXCEPTION: " + e.getMessage());
		} finally {
			lector = null;
			escriptor = null;
			errorEscriptura = null;
		}
	}
}
