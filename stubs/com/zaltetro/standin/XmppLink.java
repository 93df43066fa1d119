// Stand-in for the customer-service server the SDK talks to: one client's XMPP stream (stream header, SASL PLAIN, bind, session).
package com.zaltetro.standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads one client's stream on its own thread and writes through a queue on a second thread, so the
 * server never blocks on a slow reader. Stream restarts (after SASL) are read as a nested stream element
 * on the same parser. Everything past authentication goes to {@link KefuServer#onStanza}.
 */
final class XmppLink {

	static final String STREAMS = "http://etherx.jabber.org/streams";
	static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
	static final String BIND = "urn:ietf:params:xml:ns:xmpp-bind";
	static final String SESSION = "urn:ietf:params:xml:ns:xmpp-session";
	static final int PRE_AUTH_TIMEOUT_MS = 60 * 1000;
	static final int IDLE_TIMEOUT_MS = 15 * 60 * 1000;
	private static final String CLOSE = new String("close"); // identity-compared sentinel
	private static final boolean TRACE = Boolean.getBoolean("kefu.trace"); // -Dkefu.trace=true prints the traffic

	final KefuServer server;
	final Socket socket;
	final String streamId = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
	private final LinkedBlockingQueue<String> out = new LinkedBlockingQueue<>();
	volatile String user; // lower-case account name once SASL succeeded
	volatile String resource;
	volatile boolean available; // sent available presence (guarded by the server's lock)
	volatile boolean closed;
	volatile long lastWrite = System.currentTimeMillis();

	XmppLink(KefuServer server, Socket socket) {
		this.server = server;
		this.socket = socket;
	}

	String jid() {
		return user + "@" + server.domain() + "/" + resource;
	}

	void start() {
		Thread reader = new Thread(this::readLoop, "kefu-xmpp-read-" + streamId);
		Thread writer = new Thread(this::writeLoop, "kefu-xmpp-write-" + streamId);
		reader.setDaemon(true);
		writer.setDaemon(true);
		writer.start();
		reader.start();
	}

	/** Queues raw XML for this client; never blocks. */
	void send(String xml) {
		if (TRACE && !xml.trim().isEmpty()) System.out.println("kefu -> " + user + ": " + xml);
		if (!closed) out.offer(xml);
	}

	/** Closes the socket at once (no stream end), as a dropped network link would. */
	void drop() {
		closed = true;
		out.offer(CLOSE);
		try {
			socket.close();
		} catch (IOException ignored) {
		}
	}

	private void writeLoop() {
		try (Writer w = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)) {
			for (String s = out.take(); s != CLOSE; s = out.take()) {
				w.write(s);
				if (out.isEmpty()) w.flush();
				lastWrite = System.currentTimeMillis();
			}
			w.flush();
		} catch (IOException | InterruptedException ignored) {
		} finally {
			drop();
		}
	}

	private void readLoop() {
		try {
			socket.setSoTimeout(PRE_AUTH_TIMEOUT_MS);
			XmlPullParser p = new MXParser();
			p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			p.setInput(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			int streamDepth = -1;
			for (int ev = p.next(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
				if (ev == XmlPullParser.START_TAG) {
					if ("stream".equals(p.getName()) && STREAMS.equals(p.getNamespace())) {
						streamDepth = p.getDepth(); // first header, or the restart after SASL (nested)
						openStream();
					} else if (streamDepth < 0) {
						break; // not an XMPP stream
					} else if (p.getDepth() == streamDepth + 1) {
						El el = El.read(p);
						if (TRACE) System.out.println("kefu <- " + user + ": " + el.xml("jabber:client"));
						if (el.name.equals("presence") && "unavailable".equals(el.attr("type")) && el.attr("to") == null)
							server.unblockDisconnect(this);
						try {
							if (user == null) preAuth(el);
							else server.onStanza(this, el);
						} catch (RuntimeException e) {
							e.printStackTrace(); // one bad stanza does not end the stream
						}
					}
				} else if (ev == XmlPullParser.END_TAG && p.getDepth() == streamDepth
						&& "stream".equals(p.getName())) {
					send("</stream:stream>");
					break;
				}
			}
		} catch (IOException | XmlPullParserException | RuntimeException e) {
			if (e instanceof RuntimeException && !closed) e.printStackTrace();
		} finally {
			closed = true;
			out.offer(CLOSE);
			server.linkClosed(this);
		}
	}

	private void openStream() {
		StringBuilder b = new StringBuilder("<stream:stream xmlns=\"jabber:client\" xmlns:stream=\"" + STREAMS
				+ "\" id=\"" + streamId + "\" from=\"" + El.esc(server.domain()) + "\" version=\"1.0\"><stream:features>");
		if (user == null) {
			b.append("<mechanisms xmlns=\"" + SASL + "\"><mechanism>PLAIN</mechanism></mechanisms>");
			b.append("<register xmlns=\"http://jabber.org/features/iq-register\"/>");
		} else {
			b.append("<bind xmlns=\"" + BIND + "\"/><session xmlns=\"" + SESSION + "\"/>");
		}
		send(b.append("</stream:features>").toString());
	}

	private void preAuth(El el) throws IOException {
		if ("auth".equals(el.name) && SASL.equals(el.ns)) {
			if (!"PLAIN".equals(el.attr("mechanism"))) {
				send("<failure xmlns=\"" + SASL + "\"><invalid-mechanism/></failure>");
			} else if (el.text().trim().isEmpty() || "=".equals(el.text().trim())) {
				send("<challenge xmlns=\"" + SASL + "\"/>"); // no initial response: ask for it
			} else {
				plain(el.text().trim());
			}
		} else if ("response".equals(el.name) && SASL.equals(el.ns)) {
			plain(el.text().trim());
		} else if ("abort".equals(el.name) && SASL.equals(el.ns)) {
			send("<failure xmlns=\"" + SASL + "\"><aborted/></failure>");
		} else if ("iq".equals(el.name)) {
			server.onStanza(this, el); // register and ping work before authentication
		}
		// Presence and messages before authentication are dropped.
	}

	/** SASL PLAIN: authzid \0 authcid \0 password; the authzid may be empty or name the same user. */
	private void plain(String base64) throws IOException {
		String user = null;
		try {
			String[] parts = new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8).split("\0", -1);
			if (parts.length == 3) {
				String authz = parts[0].trim().toLowerCase(Locale.ROOT);
				String authc = parts[1].trim().toLowerCase(Locale.ROOT);
				if (authz.contains("@")) authz = authz.substring(0, authz.indexOf('@'));
				if ((authz.isEmpty() || authz.equals(authc)) && server.checkPassword(authc, parts[2])) user = authc;
			}
		} catch (IllegalArgumentException badBase64) {
			send("<failure xmlns=\"" + SASL + "\"><incorrect-encoding/></failure>");
			return;
		}
		if (user == null) { send("<failure xmlns=\"" + SASL + "\"><not-authorized/></failure>"); return; }
		this.resource = "kefu" + streamId.substring(0, 6);
		this.user = user;
		socket.setSoTimeout(IDLE_TIMEOUT_MS);
		send("<success xmlns=\"" + SASL + "\"/>");
	}

	/** A parsed stanza: name, namespace, attributes (local names), children and text. */
	static final class El {
		final String name, ns;
		final Map<String, String> attrs = new LinkedHashMap<>();
		final List<El> kids = new ArrayList<>();
		private final StringBuilder text = new StringBuilder();

		El(String name, String ns) {
			this.name = name;
			this.ns = ns == null ? "" : ns;
		}

		static El read(XmlPullParser p) throws XmlPullParserException, IOException {
			El e = new El(p.getName(), p.getNamespace());
			for (int i = 0; i < p.getAttributeCount(); i++) e.attrs.put(p.getAttributeName(i), p.getAttributeValue(i));
			while (true) {
				int ev = p.next();
				if (ev == XmlPullParser.START_TAG) e.kids.add(read(p));
				else if (ev == XmlPullParser.TEXT) e.text.append(p.getText());
				else if (ev == XmlPullParser.END_TAG) return e;
				else if (ev == XmlPullParser.END_DOCUMENT) throw new IOException("stream ended inside a stanza");
			}
		}

		String attr(String n) {
			return attrs.get(n);
		}

		String text() {
			return text.toString();
		}

		El child(String n) {
			for (El k : kids)
				if (k.name.equals(n)) return k;
			return null;
		}

		/** Text of the first child named n, or null when there is none. */
		String childText(String n) {
			El k = child(n);
			return k == null ? null : k.text();
		}

		El first() {
			return kids.isEmpty() ? null : kids.get(0);
		}

		/** Writes this element back out; xmlns is written only where it differs from the parent's. */
		String xml(String parentNs) {
			StringBuilder b = new StringBuilder("<").append(name);
			if (!ns.equals(parentNs)) b.append(" xmlns=\"").append(esc(ns)).append('"');
			for (Map.Entry<String, String> a : attrs.entrySet()) {
				b.append(' ').append(a.getKey().equals("lang") ? "xml:lang" : a.getKey()).append("=\"").append(esc(a.getValue())).append('"');
			}
			if (kids.isEmpty() && text.length() == 0) return b.append("/>").toString();
			b.append('>').append(esc(text.toString()));
			for (El k : kids) b.append(k.xml(ns));
			return b.append("</").append(name).append('>').toString();
		}

		/** Escapes for element text and attribute values alike (line breaks survive in attributes). */
		static String esc(String s) {
			if (s == null) return "";
			StringBuilder b = new StringBuilder(s.length() + 16);
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				switch (c) {
					case '&': b.append("&amp;"); break;
					case '<': b.append("&lt;"); break;
					case '>': b.append("&gt;"); break;
					case '"': b.append("&quot;"); break;
					case '\'': b.append("&apos;"); break;
					case '\n': b.append("&#10;"); break;
					case '\r': b.append("&#13;"); break;
					case '\t': b.append("&#9;"); break;
					default:
						if (c >= 0x20 || c == '\t') b.append(c); // other control characters are not allowed in XML
				}
			}
			return b.toString();
		}
	}
}
