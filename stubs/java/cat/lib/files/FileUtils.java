// Substitut de la llibreria pròpia cat.lib: utilitats de carpetes i camins.
package cat.lib.files;

import java.io.File;

import cat.lib.errors.ErrorEx;

public class FileUtils {

	// Uneix dos trossos de camí (o d'URL) amb una sola "/"
	public static String concatFolder(String a, String b) {
		if (a == null || a.isEmpty()) return b;
		if (b == null || b.isEmpty()) return a;
		return a.replaceAll("/+$", "") + "/" + b.replaceAll("^/+", "");
	}
	// Crea la carpeta (amb les de sobre si recursive); error si ja hi és i failIfExists, o si no s'ha pogut crear
	public static void createFolder(String folder, boolean recursive, boolean failIfExists, ErrorEx err) {
		File dir = new File(folder);
		if (dir.isDirectory()) {
			if (failIfExists) err.setError("FOLDER_EXISTS", "FOLDER: " + folder);
		} else if (!(recursive ? dir.mkdirs() : dir.mkdir())) {
			err.setError("FOLDER_ERROR", "DESCRIPTION: No s'ha pogut crear la carpeta", "FOLDER: " + folder);
		}
	}
}
