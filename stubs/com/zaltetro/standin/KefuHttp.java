// Stand-in for the customer-service server the SDK talks to: its HTTP side (uploads, stored files, REST endpoints).
package com.zaltetro.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * POST .../uploadAndroidImage.php and .../uploadAndroidVoice.php (multipart, part "file"): stores the file
 * under its own base name and answers http://{Host}/files/{name}. GET /files/{name} returns it.
 * POST .../{endpoint}.php (form-urlencoded) for the REST endpoints: records the fields, stores tags,
 * answers {"result":"success"}.
 */
final class KefuHttp {

	static final List<String> REST = Arrays.asList("updateAndroidDeviceInfo", "updateLoginTime", "updateTagNickname",
			"updateTagSex", "updateTagCity", "updateTagLanguage", "updateTagProvince", "updateTagCountry", "updateTagOther");
	private static final Pattern NAME = Pattern.compile("(?i)content-disposition:[^\\r\\n]*?;\\s*name=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("(?i)content-disposition:[^\\r\\n]*?;\\s*filename=\"([^\"]*)\"");

	private final KefuServer server;
	private final HttpServer http;
	private final ExecutorService pool;
	final Path uploadDir;

	KefuHttp(KefuServer server, int port) throws IOException {
		this.server = server;
		this.uploadDir = Files.createTempDirectory("kefu-uploads");
		this.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
		this.pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "kefu-http");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
	}

	int port() {
		return http.getAddress().getPort();
	}

	void stop() {
		http.stop(0);
		pool.shutdownNow();
		try (java.util.stream.Stream<Path> files = Files.list(uploadDir)) {
			for (Path p : (Iterable<Path>) files::iterator) Files.deleteIfExists(p);
			Files.deleteIfExists(uploadDir);
		} catch (IOException ignored) {
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String method = ex.getRequestMethod();
			if (path.startsWith("/files/") && method.equals("GET")) {
				getFile(ex, path.substring("/files/".length()));
			} else if (path.endsWith("/uploadAndroidImage.php") || path.endsWith("/uploadAndroidVoice.php")) {
				if (!method.equals("POST")) reply(ex, 405, "text/plain", "POST only");
				else upload(ex, path.endsWith("Image.php") ? "image" : "voice");
			} else if (path.endsWith(".php") && REST.contains(path.substring(path.lastIndexOf('/') + 1, path.length() - 4))) {
				if (!method.equals("POST")) reply(ex, 405, "text/plain", "POST only");
				else rest(ex, path.substring(path.lastIndexOf('/') + 1, path.length() - 4));
			} else {
				reply(ex, 404, "text/plain", "not found: " + path);
			}
		} catch (RuntimeException e) {
			reply(ex, 500, "text/plain", String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	private void getFile(HttpExchange ex, String name) throws IOException {
		Path f = name.contains("/") || name.contains("\\") || name.startsWith(".") ? null : uploadDir.resolve(name);
		if (f == null || !Files.isRegularFile(f)) { reply(ex, 404, "text/plain", "no such file: " + name); return; }
		String n = name.toLowerCase(Locale.ROOT);
		reply(ex, 200, n.endsWith(".amr") ? "audio/amr" : n.endsWith(".wav") ? "audio/wav" : n.endsWith(".png") ? "image/png"
				: n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream", Files.readAllBytes(f));
	}

	private void upload(HttpExchange ex, String kind) throws IOException {
		String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		Matcher bm = Pattern.compile("boundary=(\"?)([^\";]+)\\1").matcher(ct);
		if (!ct.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") || !bm.find()) { reply(ex, 400, "text/plain", "expected multipart/form-data with a boundary"); return; }
		Map<String, String> fields = new LinkedHashMap<>();
		String fileName = null;
		byte[] fileBytes = null;
		// ISO-8859-1 keeps every byte as one char, so the parts can be cut as text and turned back into bytes.
		String all = new String(readBody(ex), StandardCharsets.ISO_8859_1);
		for (String part : all.split("\r\n--" + Pattern.quote(bm.group(2)))) {
			int blank = part.indexOf("\r\n\r\n");
			if (blank < 0) continue;
			String headers = new String(part.substring(0, blank).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			byte[] body = part.substring(blank + 4).getBytes(StandardCharsets.ISO_8859_1);
			Matcher nm = NAME.matcher(headers);
			Matcher fm = FILENAME.matcher(headers);
			if (!nm.find()) continue;
			if (nm.group(1).equals("file") && fm.find()) {
				fileName = fm.group(1);
				fileBytes = body;
			} else {
				fields.put(nm.group(1), new String(body, StandardCharsets.UTF_8));
			}
		}
		if (fileName != null) fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1).trim();
		if (fileBytes == null || fileName.isEmpty() || fileName.startsWith(".")) { reply(ex, 400, "text/plain", "missing part \"file\" with a filename"); return; }
		Path f = uploadDir.resolve(fileName);
		Files.write(f, fileBytes);
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host == null || host.isEmpty()) host = "localhost:" + port();
		String url = "http://" + host + "/files/" + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
		server.record("upload", "name", fileName, "size", String.valueOf(fileBytes.length), "path", f.toString(), "url", url,
				"kind", kind, "username", fields.get("username"), "workgroupname", fields.get("workgroupname"));
		reply(ex, 200, "text/plain; charset=utf-8", url);
	}

	private void rest(HttpExchange ex, String endpoint) throws IOException {
		Map<String, String> fields = new LinkedHashMap<>();
		parseForm(ex.getRequestURI().getRawQuery(), fields);
		parseForm(new String(readBody(ex), StandardCharsets.UTF_8), fields);
		String user = fields.get("username");
		if (user == null || user.trim().isEmpty()) {
			reply(ex, 400, "application/json; charset=utf-8", "{\"result\":\"failure\",\"reason\":\"username is required\"}");
			return;
		}
		List<String> kv = new ArrayList<>();
		for (Map.Entry<String, String> e : fields.entrySet()) {
			kv.add(e.getKey());
			kv.add(e.getValue());
		}
		server.record("rest:" + endpoint, kv.toArray(new String[0]));
		if (endpoint.startsWith("updateTag")) {
			String key = endpoint.substring("updateTag".length()).toLowerCase(Locale.ROOT);
			server.updateTag(user, key, fields.containsKey(key) ? fields.get(key) : "");
		}
		reply(ex, 200, "application/json; charset=utf-8", "{\"result\":\"success\"}");
	}

	private static void parseForm(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	private static byte[] readBody(HttpExchange ex) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			return in.readAllBytes();
		}
	}

	private static void reply(HttpExchange ex, int code, String type, String text) throws IOException {
		reply(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(b);
		}
	}
}
