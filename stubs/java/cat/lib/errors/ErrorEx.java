// Substitut de la llibreria pròpia cat.lib: acumula l'error d'una operació en lloc de llançar excepcions.
package cat.lib.errors;

public class ErrorEx {
	private String error = null;
	private String[] linies = new String[0];

	// Desa el codi d'error i les línies que el descriuen
	public void setError(String code, String... lines) {
		error = code;
		linies = lines;
	}
	// null quan no hi ha error
	public String getError() {
		return error;
	}
	public void clearErrors() {
		error = null;
		linies = new String[0];
	}
	@Override
	public String toString() {
		return error == null ? "OK" : error + ": " + String.join(" | ", linies);
	}
}
