// Substitut de la llibreria pròpia cat.lib: peticions HTTP amb HttpURLConnection; els errors van a ErrorEx.
package cat.lib.tcpIP;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import cat.lib.errors.ErrorEx;

public class HttpUtils {
	private static final int POST = 1;

	// Obre la connexió (method 1 = POST amb params al cos, si no GET amb params a la URL) i envia la petició
	public static HttpURLConnection requestUrlConnection(String url, int method, String params, String contentType,
			String sessionId, int timeoutMs, ErrorEx err) {
		HttpURLConnection con = null;
		try {
			boolean post = method == POST;
			String adreca = (!post && params != null && !params.isEmpty()) ? url + "?" + params : url;
			con = (HttpURLConnection) URI.create(adreca).toURL().openConnection();
			con.setConnectTimeout(timeoutMs);
			con.setReadTimeout(timeoutMs);
			con.setRequestMethod(post ? "POST" : "GET");
			if (sessionId != null && !sessionId.isEmpty()) {
				con.setRequestProperty("Cookie", sessionId);
			}
			if (post) {
				byte[] cos = (params == null ? "" : params).getBytes(StandardCharsets.UTF_8);
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type",
					contentType != null ? contentType : "application/x-www-form-urlencoded; charset=UTF-8");
				con.setFixedLengthStreamingMode(cos.length);
				try (OutputStream out = con.getOutputStream()) {
					out.write(cos);
				}
			} else {
				con.connect();
			}
			return con;
		} catch (Exception e) {
			if (con != null) con.disconnect();
			err.setError("HTTP_ERROR", "DESCRIPTION: No s'ha pogut connectar", "URL: " + url, "EXCEPTION: " + e);
			return null;
		}
	}
	// clau=valor&... codificat en UTF-8
	public static String encodeParams(Map<String, Object> params) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> e : params.entrySet()) {
			if (sb.length() > 0) sb.append('&');
			sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
				.append(URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8));
		}
		return sb.toString();
	}
	// Les galetes (nom=valor) dels Set-Cookie de la resposta, per tornar-les com a Cookie; null si no n'hi ha
	public static String getSessionId(HttpURLConnection con) {
		if (con == null) return null;
		String out = null;
		String clau;
		for (int i = 1; (clau = con.getHeaderFieldKey(i)) != null; i++) {
			if (clau.equalsIgnoreCase("Set-Cookie")) {
				String galeta = con.getHeaderField(i).split(";", 2)[0].trim();
				out = (out == null) ? galeta : out + "; " + galeta;
			}
		}
		return out;
	}
	// El cos de la resposta; null i error si no hi ha connexió o la resposta no és 2xx
	public static InputStream getInputStream(HttpURLConnection con, String url, ErrorEx err) {
		if (con == null) {
			if (err.getError() == null) err.setError("HTTP_ERROR", "DESCRIPTION: Sense connexió", "URL: " + url);
			return null;
		}
		try {
			int codi = con.getResponseCode();
			if (codi < 200 || codi >= 300) {
				err.setError("HTTP_ERROR", "DESCRIPTION: Resposta HTTP " + codi, "URL: " + url);
				return null;
			}
			return con.getInputStream();
		} catch (Exception e) {
			err.setError("HTTP_ERROR", "DESCRIPTION: Error de lectura", "URL: " + url, "EXCEPTION: " + e);
			return null;
		}
	}
	public static void disconnect(HttpURLConnection con, ErrorEx err) {
		try {
			if (con != null) con.disconnect();
		} catch (Exception e) {
			err.setError("HTTP_ERROR", "DESCRIPTION: Error en desconnectar", "EXCEPTION: " + e);
		}
	}
}
