/*
 * Stand-in for the remote servers that the app's code names (the chart feed, the file host's
 * search, pages, previews and REST API, the data collector, the vendor's ad, log, update and app
 * intro feeds, and the crash log). One program on 127.0.0.1, HTTP on port 80 and HTTPS on 443;
 * stubs/hosts maps the host names here. It answers from the data under stubs/data, read on each
 * request, and writes a line for each request to target/standin.log.
 *
 * Run it alone from the project root: java stubs/server/StandInServer.java
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
	private static final File DATA = new File("stubs/data");
	private static final File CATALOGUE = new File(DATA, "mp3");
	private static final File LOG = new File("target/standin.log");
	private static final int PAGE_SIZE = 10;

	public static void main(String[] args) throws Exception {
		LOG.getParentFile().mkdirs();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", StandInServer::handle);
		http.start();

		char[] password = "standin".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/standin.p12")) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", StandInServer::handle);
		https.start();
		System.out.println("stand-in servers on 127.0.0.1:80 and 127.0.0.1:443");
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
			String path = ex.getRequestURI().getRawPath();
			String query = ex.getRequestURI().getRawQuery();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			log(ex.getRequestMethod() + " " + host + " " + path + (query == null ? "" : "?" + query)
					+ (body.isEmpty() ? "" : " " + body));
			route(ex, host, path, params(query));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void route(HttpExchange ex, String host, String path, Map<String, String> q) throws IOException {
		String[] seg = path.split("/");
		switch (host) {
		case "www.music-charts.example":
			if (path.equals("/MusicChart/get_musicchart.php")) {
				chart(ex, q.get("chart_name"), Integer.parseInt(q.getOrDefault("page_index", "0")));
				return;
			}
			break;
		case "search.4shared.com":
			// /q/CCwD/0<start>/music/mp3/<keyword>
			if (seg.length == 7 && seg[1].equals("q")) {
				search(ex, URLDecoder.decode(seg[6], "UTF-8"), Integer.parseInt(seg[3]));
				return;
			}
			break;
		case "www.4shared.com":
			if (seg.length == 4 && seg[1].equals("mp3")) {
				filePage(ex, seg[2]);
				return;
			}
			if (seg.length == 3 && seg[1].equals("preview")) {
				fileBytes(ex, seg[2].replaceFirst("\\.mp3$", ""));
				return;
			}
			break;
		case "api.4shared.com":
			// /v1_2/files/<id>/download, for an OAuth-signed request only
			if (seg.length == 5 && seg[2].equals("files") && seg[4].equals("download")) {
				String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
				// Only the presence of the OAuth fields is checked. A real OAuth 1.0 server also
				// verifies the signature.
				if (auth.startsWith("OAuth ") && auth.contains("oauth_consumer_key=") && auth.contains("oauth_signature=")) {
					fileBytes(ex, seg[3]);
				} else {
					send(ex, 401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8));
				}
				return;
			}
			break;
		case "collector.example":
		case "crashlog.example":
			if ("POST".equals(ex.getRequestMethod())) {
				send(ex, 200, "text/plain", "saved".getBytes(StandardCharsets.UTF_8));
				return;
			}
			break;
		case "www.vendor.example":
			vendor(ex, path, q);
			return;
		}
		notFound(ex);
	}

	private static void chart(HttpExchange ex, String chartName, int page) throws IOException {
		File file = new File(DATA, "charts/" + chartName + ".txt");
		if (chartName == null || !file.isFile()) {
			notFound(ex);
			return;
		}
		List<String> rows = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><chart>");
		for (int i = page * PAGE_SIZE; i < Math.min(rows.size(), (page + 1) * PAGE_SIZE); i++) {
			String[] row = rows.get(i).split("\t");
			xml.append("<item><rank>").append(i + 1).append("</rank><title>").append(URLEncoder.encode(row[0], "UTF-8"))
					.append("</title><artist>").append(URLEncoder.encode(row[1], "UTF-8")).append("</artist></item>");
		}
		sendXml(ex, xml.append("</chart>").toString());
	}

	private static void search(HttpExchange ex, String keyword, int start) throws IOException {
		List<File> found = new ArrayList<File>();
		for (File f : catalogue()) {
			boolean all = true;
			for (String word : keyword.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
				all &= f.getName().toLowerCase(Locale.ROOT).contains(word);
			}
			if (all) {
				found.add(f);
			}
		}
		StringBuilder html = new StringBuilder("<html><body>\n");
		for (int i = start; i < Math.min(found.size(), start + PAGE_SIZE); i++) {
			File f = found.get(i);
			String name = f.getName();
			html.append("<div class=\"mobAccItem\">\n<i></i>\n<a href=\"https://www.4shared.com/mp3/").append(idOf(f))
					.append('/').append(URLEncoder.encode(name.replaceFirst("\\.mp3$", ""), "UTF-8"))
					.append(".html\">\n<b>").append(escape(name)).append("</b>\n<span>\n<span>")
					.append(String.format(Locale.ROOT, "%,d KB", (f.length() + 1023) / 1024)).append("</span>")
					.append(new java.sql.Date(f.lastModified())).append("</span></a></div>\n");
		}
		send(ex, 200, "text/html; charset=utf-8", html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void filePage(HttpExchange ex, String id) throws IOException {
		if (fileOf(id) == null) {
			notFound(ex);
			return;
		}
		String html = "<html><body><input type=\"hidden\" class=\"jsD1PreviewUrl\" value=\"https://www.4shared.com/preview/"
				+ id + ".mp3\"></body></html>";
		send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private static void fileBytes(HttpExchange ex, String id) throws IOException {
		File f = fileOf(id);
		if (f == null) {
			notFound(ex);
			return;
		}
		send(ex, 200, "audio/mpeg", Files.readAllBytes(f.toPath()));
	}

	private static void vendor(HttpExchange ex, String path, Map<String, String> q) throws IOException {
		switch (path) {
		case "/apps/common/ads.php":
			sendXml(ex, new String(Files.readAllBytes(new File(DATA, "ads.xml").toPath()), StandardCharsets.UTF_8));
			return;
		case "/apps/common/visit_log.php":
		case "/apps/common/install_log.php":
			send(ex, 200, "text/plain", "logged".getBytes(StandardCharsets.UTF_8));
			return;
		case "/apps/common/update.php":
			// a line per package: package, version_code, force_update, market_url, apk_url, title, message
			for (String line : Files.readAllLines(new File(DATA, "updates.txt").toPath(), StandardCharsets.UTF_8)) {
				String[] f = line.split("\t", -1);
				if (f[0].equals(q.get("packageName"))) {
					sendXml(ex, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><update version_code=\"" + f[1] + "\" force_update=\""
							+ f[2] + "\" market_url=\"" + escape(f[3]) + "\""
							+ (f[4].isEmpty() ? "" : " apk_url=\"" + escape(f[4]) + "\"") + " title=\"" + escape(f[5])
							+ "\" message=\"" + escape(f[6]) + "\"/>");
					return;
				}
			}
			break;
		case "/apps/common/new_app_intro.php":
			// first line the dialog title, then an app a line: title, content, icon file, marketUrl, showcount
			List<String> lines = Files.readAllLines(new File(DATA, "appintro.txt").toPath(), StandardCharsets.UTF_8);
			// indented, a tag a line
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<appintro>\n  <dialog_title>")
					.append(escape(lines.get(0))).append("</dialog_title>\n");
			for (String line : lines.subList(1, lines.size())) {
				String[] f = line.split("\t");
				String icon = Base64.getEncoder().encodeToString(Files.readAllBytes(new File(DATA, f[2]).toPath()));
				xml.append("  <appinfo>\n    <title>").append(escape(f[0])).append("</title>\n    <content>").append(escape(f[1]))
						.append("</content>\n    <icon>").append(icon).append("</icon>\n    <marketUrl>").append(escape(f[3]))
						.append("</marketUrl>\n    <showcount>").append(f[4]).append("</showcount>\n  </appinfo>\n");
			}
			sendXml(ex, xml.append("</appintro>\n").toString());
			return;
		}
		notFound(ex);
	}

	private static File[] catalogue() {
		File[] files = CATALOGUE.listFiles((dir, name) -> name.endsWith(".mp3"));
		Arrays.sort(files);
		return files;
	}

	/** A file's id: the hex of its name's hash. */
	private static String idOf(File f) {
		return Integer.toHexString(f.getName().hashCode());
	}

	private static File fileOf(String id) {
		for (File f : catalogue()) {
			if (idOf(f).equals(id)) {
				return f;
			}
		}
		return null;
	}

	private static Map<String, String> params(String query) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return map;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void notFound(HttpExchange ex) throws IOException {
		send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	}

	private static void sendXml(HttpExchange ex, String xml) throws IOException {
		send(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static synchronized void log(String line) throws IOException {
		try (FileWriter w = new FileWriter(LOG, true)) {
			w.write(line + "\n");
		}
	}
}
