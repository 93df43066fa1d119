// Stand-in for the customer-service server the SDK talks to: its HTTP side (uploads, stored files, REST endpoints).
package com.zaltetro.standin;

import java.io.ByteArrayOutputStream;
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
	private static final int MAX_BODY = 32 * 1024 * 1024;
	private static final Pattern NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile(";\\s*filename=\"([^\"]*)\"");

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
			if (path.startsWith("/files/") && (method.equals("GET") || method.equals("HEAD"))) {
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
		if (f == null || !Files.isRegularFile(f)) {
			reply(ex, 404, "text/plain", "no such file: " + name);
			return;
		}
		String n = name.toLowerCase(Locale.ROOT);
		String type = n.endsWith(".amr") ? "audio/amr" : n.endsWith(".wav") ? "audio/wav" : n.endsWith(".png") ? "image/png"
				: n.endsWith(".gif") ? "image/gif" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
		byte[] bytes = Files.readAllBytes(f);
		ex.getResponseHeaders().set("Content-Type", type);
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
			ex.sendResponseHeaders(200, -1);
			return;
		}
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(bytes);
		}
	}

	private void upload(HttpExchange ex, String kind) throws IOException {
		String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		Matcher bm = Pattern.compile("boundary=(\"?)([^\";]+)\\1").matcher(ct);
		if (!ct.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") || !bm.find()) {
			reply(ex, 400, "text/plain", "expected multipart/form-data with a boundary");
			return;
		}
		Map<String, String> fields = new LinkedHashMap<>();
		String fileName = null;
		byte[] fileBytes = null;
		for (Part part : parts(readBody(ex), bm.group(2))) {
			Matcher nm = NAME.matcher(part.disposition);
			if (!nm.find()) continue;
			Matcher fm = FILENAME.matcher(part.disposition);
			if (nm.group(1).equals("file") && fm.find()) {
				fileName = fm.group(1);
				fileBytes = part.body;
			} else {
				fields.put(nm.group(1), new String(part.body, StandardCharsets.UTF_8));
			}
		}
		if (fileName != null) fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1).trim();
		if (fileBytes == null || fileName.isEmpty() || fileName.startsWith(".")) {
			reply(ex, 400, "text/plain", "missing part \"file\" with a filename");
			return;
		}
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
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			byte[] buf = new byte[16384];
			for (int n; (n = in.read(buf)) > 0; ) {
				b.write(buf, 0, n);
				if (b.size() > MAX_BODY) throw new IOException("body too large");
			}
			return b.toByteArray();
		}
	}

	private static final class Part {
		String disposition = "";
		byte[] body;
	}

	/** Splits a multipart body at "--boundary" lines; each part is headers, a blank line, then bytes. */
	private static List<Part> parts(byte[] body, String boundary) {
		List<Part> parts = new ArrayList<>();
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] lineDelim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, delim, 0);
		while (at >= 0) {
			int start = at + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
			int next = indexOf(body, lineDelim, start); // the CRLF before a delimiter belongs to it
			if (next < 0) break;
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headersEnd < 0 || headersEnd > next) break;
			Part p = new Part();
			for (String h : new String(body, start, headersEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
				if (h.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) p.disposition = h.substring(h.indexOf(':') + 1).trim();
			}
			p.body = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next));
			parts.add(p);
			at = next + 2;
		}
		return parts;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	private static void reply(HttpExchange ex, int code, String type, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(b);
		}
	}
}
