// Substitut del servidor de rècords del joc: respon <records.url>/apis (getRecords, addRecord) en local,
// amb els rècords en memòria. Ús: java records.RecordsServer [port] i -Drecords.url=<URL que escriu>.
package records;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.google.gson.Gson;
import com.selnolor.catalunyaquiz.classes.ApiTransport;
import com.selnolor.catalunyaquiz.classes.Record;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cat.lib.cript.CriptUtils;
import cat.lib.errors.ErrorEx;
import cat.lib.utils.StringToNumber;

public class RecordsServer {
	private static final String GALETA = "SESSIO";

	// Per joc, el millor rècord de cada usuari
	private final Map<String, Map<String, Record>> jocs = new HashMap<String, Map<String, Record>>();
	private final Gson gson = new Gson();
	private int ultimId = 0;

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		RecordsServer records = new RecordsServer();
		server.createContext("/", records::atendre);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("records.url=http://127.0.0.1:" + server.getAddress().getPort() + "/recordsweb2");
	}

	private void atendre(HttpExchange ex) throws IOException {
		try (ex) {
			if (!ex.getRequestURI().getPath().endsWith("/apis")) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			Map<String, String> params = llegirParams(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String galetes = ex.getRequestHeaders().getFirst("Cookie");
			if (galetes == null || !galetes.contains(GALETA + "=")) {
				ex.getResponseHeaders().add("Set-Cookie", GALETA + "=" + UUID.randomUUID() + "; Path=/");
			}
			byte[] resposta = respondre(params).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			ex.sendResponseHeaders(200, resposta.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(resposta);
			}
		}
	}

	private static Map<String, String> llegirParams(String cos) {
		Map<String, String> params = new HashMap<String, String>();
		for (String parell : cos.split("&")) {
			int igual = parell.indexOf('=');
			if (igual > 0) {
				params.put(URLDecoder.decode(parell.substring(0, igual), StandardCharsets.UTF_8),
					URLDecoder.decode(parell.substring(igual + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private synchronized String respondre(Map<String, String> params) {
		String accio = params.get("action");
		Map<String, Record> joc = jocs.computeIfAbsent(String.valueOf(params.get("game")), k -> new HashMap<String, Record>());
		ApiTransport transport = new ApiTransport();
		transport.setApi(accio);
		transport.setResult("OK");
		if ("addRecord".equals(accio)) {
			transport.setRecord(afegir(joc, params));
			if (transport.getRecord() == null) transport.setResult("ERROR");
		} else if (!"getRecords".equals(accio)) {
			transport.setResult("ERROR");
		}
		// Classificació: punts de més a menys, a igualtat el més antic primer
		List<Record> llista = new ArrayList<Record>(joc.values());
		llista.sort((a, b) -> a.getPunts() != b.getPunts() ? Integer.compare(b.getPunts(), a.getPunts()) : Integer.compare(a.getId(), b.getId()));
		for (int i = 0; i < llista.size(); i++) {
			llista.get(i).setPosicio(i + 1);
		}
		int files = Math.max(0, StringToNumber.intValue(params.get("rows"), 20));
		transport.setRecords(llista.subList(0, Math.min(files, llista.size())).toArray(new Record[0]));
		return gson.toJson(transport);
	}

	// El rècord de l'usuari (el millor que tingui) o null si la puntuació no quadra amb el crc
	private Record afegir(Map<String, Record> joc, Map<String, String> params) {
		ErrorEx err = new ErrorEx();
		String sco = CriptUtils.bookDecript(params.get("sco"), err);
		if (sco == null || !CriptUtils.md5Cript(sco).equals(params.get("crc"))) {
			System.err.println("RecordsServer: puntuació refusada, " + (sco == null ? err : "el crc no quadra"));
			return null;
		}
		int punts = StringToNumber.intValue(sco, -1);
		if (punts < 0) return null;
		String usuari = String.valueOf(params.get("idUser"));
		Record record = joc.get(usuari);
		if (record == null || punts > record.getPunts()) {
			record = new Record();
			record.setId(++ultimId);
			record.setIdGame(params.get("game"));
			record.setIdUser(usuari);
			record.setNom(params.get("name"));
			record.setPunts(punts);
			record.setData(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			joc.put(usuari, record);
		}
		return record;
	}
}
