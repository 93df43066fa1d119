// Stand-in for the customer-service server the SDK talks to (XMPP + workgroup/robot/FAQ/menu/tag/validate services + HTTP uploads and REST).
/*
 * KefuServer, loopback only. Classes: KefuServer (services, Java API), XmppLink (one client stream), KefuHttp, KefuData.
 *
 * RUN IT ALONE
 *   X=~/.m2/repository/xpp3/xpp3/1.1.4c/xpp3-1.1.4c.jar
 *   javac -d /tmp/kefu -cp $X stubs/com/zaltetro/standin/*.java && cp stubs/kefu-server-data.txt /tmp/kefu/
 *   java -cp /tmp/kefu:$X com.zaltetro.standin.KefuServer --domain localhost --xmpp-port 5222 --http-port 8080 [--data file]
 *   Port 0 = any free port. Prints "KefuServer domain=.. xmpp-port=.. http-port=..", runs until killed.
 *   -Dkefu.trace=true prints every stanza in and out. In tests: KefuServer.start("localhost", 0, 0, null) ... stop().
 *
 * DATA: stubs/kefu-server-data.txt (class path resource "kefu-server-data.txt" = the default); its header explains the
 *   lines (appkey, workgroup, agent, question, faq, faqitem, menu). Agents are ordinary accounts created at start.
 *
 * XMPP: plain stream (no STARTTLS, no compression), SASL PLAIN, user names case-insensitive (kept lower-case),
 *   jabber:iq:register before login (name and password 6+ characters, name without @ / < > & ' " or spaces),
 *   bind + session, ping, presence. The sender is always the authenticated JID. Messages for an account without an
 *   available resource wait for its next available presence. The server answers every IQ itself, whatever its 'to'
 *   (IQs are not routed between users); an unknown IQ get/set gets error 501.
 *
 * VISITOR SIDE. join-chat-session queues the visitor; the least busy available agent with
 *   a free slot takes the head of the queue, a session id is minted and the visitor gets queue-status(0,0), then
 *   join-chat-session-response(agent, sessionid), then accept-chat-session (response first, so the id is stored before
 *   the client acts on the accept). While all agents are full: queue-status(people ahead, estimated seconds) on each
 *   change. No available agent: no-agent-available. Joining again with an open session repeats the three messages.
 *   Chat messages to {wg}@workgroup.{domain} are recorded, passed to the agent and answered with message-ack(agent,
 *   msgpacketid = the <msgid> text), also without a session (agent empty). leave-/close-chat-session end the session.
 *
 * WHAT AN AGENT (a Smack client logged in with an agent account) RECEIVES, all from {wg}@workgroup.{domain} unless said:
 *   <message><body>text</body><new-visitor xmlns="http://jabber.org/protocol/workgroup"><visitor>{v}@{domain}</visitor>
 *     <username>{v}</username><nickname>..</nickname><sessionid>..</sessionid><workgroup>{wg}</workgroup>
 *     <transferfrom>{agent or empty}</transferfrom></new-visitor></message>
 *   <session-ended> (same children + <reason>leave-chat-session|close-chat-session</reason>) when the visitor ends it,
 *   <msgpreknowback> (same children + <content>) when the visitor answers a msgpreknow,
 *   visitor messages: <message type="chat" from="{v}@{domain}" id="{sessionid}"><subject>{nickname}</subject><body>..</body>
 *     <visitor-message xmlns="http://jabber.org/protocol/workgroup"><visitor/><username/><workgroup/><sessionid/><msgid/>
 *     <type>txt|img|voice</type><nickname/></visitor-message></message>
 *   (Smack: message.getExtension(name, "http://jabber.org/protocol/workgroup") -> DefaultPacketExtension.getValue(child).)
 *
 * WHAT AN AGENT SENDS
 *   <message type="chat" to="{v}@{domain}"><body>..</body></message> -> the visitor gets <message type="chat"
 *     from="{wg}@workgroup.{domain}/{agent}" id="{sessionid}"><subject>{agent}</subject><body>..</body>[<thread>]</message>
 *     (session: the one the message id names, else their open one, else their last; with none it is routed unchanged).
 *   <iq type="set" to="{wg}@workgroup.{domain}"><EVENT xmlns="http://jabber.org/protocol/workgroup" [visitor="{v}"]
 *     [sessionid=".."]/></iq>: session by sessionid, else visitor, else the agent's only open session in {wg}.
 *     Answer: result, or error 403 (not an agent of {wg}), 404 (no such open session / agent), 503 (target offline).
 *     request-rate -> visitor gets request-rate(agent); close-session / agent-quit -> the same-named message, session ends;
 *     msgpreknow -> visitor gets <iq type="set" from="{wg}@workgroup.{domain}"><msgpreknow xmlns=".." agentjid="{agent}@{domain}"/></iq>;
 *     transfer-accept-chat2 agentname="{b}" [workgroupname="{wg2}"] -> session (same id) moves to available agent b, visitor gets
 *     transfer-accept-chat2(agentname, agentnickname, agentavatarurl, workgroupname), b gets new-visitor with transferfrom.
 *   An agent losing its last available resource: its visitors get agent-offline(agent), their sessions end, and a
 *   workgroup left without agents sends no-agent-available to its queue.
 *
 * OTHER SERVICES: robot.{domain}: robot-join-chat2 (all questions), robot-query-answer (related = questions sharing a
 *   word with its label; unknown id: error 404), robot-query-answer-bymsg2 (labels containing the text, then questions
 *   sharing words: ASCII words of 3+ characters or adjacent CJK pairs), robot-rate-answer. faq.{domain}: faq -> one
 *   message per section; faq-items -> one per item, <id> = section id, <itemid> = item id. menu.{domain}: up to 3, or
 *   one with none=true. validate.{domain}: true if the app key is in the data file. Tags (IQ without 'to', ns .../tag):
 *   set <update-user-tag name=".." value=".."/>; get <query-user-tag2/> -> <item nickname sex language city province
 *   country other/>; every update (IQ or REST) also pushes query-user-tag to the user's connections. HTTP: see KefuHttp.
 */
package com.zaltetro.standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import com.zaltetro.standin.XmppLink.El;

public final class KefuServer {

	static final String WG = "http://jabber.org/protocol/workgroup";
	static final String ROB = "http://jabber.org/protocol/robot";
	static final String FAQNS = "http://jabber.org/protocol/faq";
	static final String MENUNS = "http://jabber.org/protocol/menu";
	static final String TAGNS = "http://jabber.org/protocol/tag";
	static final String VALNS = "http://jabber.org/protocol/validate";
	static final String STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
	/** Tags the server keeps; the first seven are the ones it sends back. */
	static final List<String> TAG_KEYS = List.of("nickname", "sex", "language", "city", "province", "country", "other", "mobile", "qq", "email");

	private static final class Session {
		final String id, visitor, nickname;
		String wg, agent, state = "active";

		Session(String id, String wg, String visitor, String agent, String nickname) {
			this.id = id; this.wg = wg; this.visitor = visitor; this.agent = agent; this.nickname = nickname;
		}

		boolean active() {
			return state.equals("active");
		}
	}

	private static final class Waiting {
		final String user;
		String nickname;
		int shown = -1; // position last sent

		Waiting(String user, String nickname) {
			this.user = user; this.nickname = nickname;
		}
	}

	private final String domain;
	private final KefuData data;
	private final ServerSocket xmpp;
	private final KefuHttp http;
	private final ScheduledExecutorService timer;
	private final AtomicLong seq = new AtomicLong();
	private volatile boolean stopped;
	// All below guarded by this.
	private final Map<String, String> accounts = new HashMap<>(); // lower-case name -> password
	private final List<XmppLink> links = new ArrayList<>();
	private final Map<String, List<String>> offline = new HashMap<>();
	private final List<Session> sessions = new ArrayList<>();
	private final Map<String, List<Waiting>> queues = new HashMap<>();
	private final Map<String, Map<String, String>> tags = new HashMap<>();
	private final Map<String, List<Map<String, String>>> records = new HashMap<>();

	private KefuServer(String domain, int xmppPort, int httpPort, KefuData data) throws IOException {
		this.domain = domain.toLowerCase(Locale.ROOT);
		this.data = data;
		this.accounts.putAll(data.agentPasswords);
		this.xmpp = new ServerSocket();
		this.xmpp.setReuseAddress(true);
		this.xmpp.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), xmppPort), 50);
		try {
			this.http = new KefuHttp(this, httpPort);
		} catch (IOException e) {
			xmpp.close();
			throw e;
		}
		this.timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "kefu-keepalive");
			t.setDaemon(true);
			return t;
		});
		// The client drops a link with no inbound bytes for 12 minutes: send a space to links quiet for 4.
		timer.scheduleAtFixedRate(this::keepAlive, 60, 60, TimeUnit.SECONDS);
		Thread accept = new Thread(this::acceptLoop, "kefu-xmpp-accept");
		accept.setDaemon(true);
		accept.start();
	}

	// ---------------------------------------------------------------- public API

	/** Starts both servers on the loopback address; a port of 0 picks a free one; data null = the default resource. */
	public static KefuServer start(String domain, int xmppPort, int httpPort, String dataResourceOrPath) throws IOException {
		return new KefuServer(domain, xmppPort, httpPort, KefuData.load(dataResourceOrPath));
	}

	public int xmppPort() {
		return xmpp.getLocalPort();
	}

	public int httpPort() {
		return http.port();
	}

	public String domain() {
		return domain;
	}

	public void stop() {
		stopped = true;
		try {
			xmpp.close();
		} catch (IOException ignored) {
		}
		for (XmppLink l : snapshot(null)) l.drop();
		http.stop();
		timer.shutdownNow();
	}

	public synchronized boolean accountExists(String user) {
		return user != null && accounts.containsKey(user.trim().toLowerCase(Locale.ROOT));
	}

	/** Closes every socket of that user at once, as a lost network would (no stream end, no unavailable presence). */
	public void dropConnections(String user) {
		for (XmppLink l : snapshot(user == null ? "" : user.toLowerCase(Locale.ROOT))) l.drop();
	}

	/** True while the user has a connection that sent available presence. */
	public synchronized boolean isOnline(String user) {
		return user != null && isAvailable(user.toLowerCase(Locale.ROOT));
	}

	/**
	 * What the server stored, oldest first. Kinds: the visitor IQs "rate2", "rate5", "leave-message", "robot-rate-answer",
	 * "msgpreknowback", "message-ack-agent", "leave-chat-session", "close-chat-session", "update-user-tag" (username,
	 * workgroup, id = packet id, plus the element's own attributes; leave/close add sessionid, agent, ended, queued);
	 * "message" (visitor chat: username, workgroup, body, msgid, type, sessionid, agent, nickname, timestamp, id);
	 * "agent-message" (rewritten agent replies); "upload" (name, size, path, url, kind, username, workgroupname);
	 * "rest:{endpoint without .php}" (the posted fields). Every record also has "time" (ms).
	 */
	public synchronized List<Map<String, String>> records(String kind) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> r : records.getOrDefault(kind, Collections.emptyList())) out.add(Collections.unmodifiableMap(new LinkedHashMap<>(r)));
		return out;
	}

	/** The user's stored tags (only those set). */
	public synchronized Map<String, String> tags(String user) {
		return new LinkedHashMap<>(tags.getOrDefault(user.toLowerCase(Locale.ROOT), Collections.emptyMap()));
	}

	/** Id of the visitor's open session in the workgroup, or null. */
	public synchronized String sessionOf(String visitor, String workgroup) {
		Session s = activeSession(visitor.toLowerCase(Locale.ROOT), canonical(workgroup));
		return s == null ? null : s.id;
	}

	/** Agent of the visitor's open session in the workgroup, or null. */
	public synchronized String agentOf(String visitor, String workgroup) {
		Session s = activeSession(visitor.toLowerCase(Locale.ROOT), canonical(workgroup));
		return s == null ? null : s.agent;
	}

	public static void main(String[] args) throws Exception {
		String domain = "localhost", data = null;
		int xmppPort = 5222, httpPort = 8080;
		for (int i = 0; i < args.length; i += 2) {
			String v = i + 1 < args.length ? args[i + 1] : "";
			switch (args[i]) {
				case "--domain": domain = v; break;
				case "--xmpp-port": xmppPort = Integer.parseInt(v); break;
				case "--http-port": httpPort = Integer.parseInt(v); break;
				case "--data": data = v; break;
				default:
					System.err.println("usage: KefuServer [--domain localhost] [--xmpp-port 5222] [--http-port 8080] [--data file-or-resource]");
					System.exit(2);
			}
		}
		KefuServer s = start(domain, xmppPort, httpPort, data);
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		System.out.println("KefuServer domain=" + s.domain() + " xmpp-port=" + s.xmppPort() + " http-port=" + s.httpPort());
		System.out.flush();
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- called by XmppLink / KefuHttp

	synchronized boolean checkPassword(String user, String password) {
		String p = accounts.get(user);
		return p != null && p.equals(password);
	}

	synchronized void linkClosed(XmppLink l) {
		links.remove(l);
		if (l.user != null && !isAvailable(l.user)) wentOffline(l.user);
	}

	synchronized void record(String kind, String... kv) {
		Map<String, String> r = new LinkedHashMap<>();
		for (int i = 0; i + 1 < kv.length; i += 2) r.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
		r.put("time", String.valueOf(System.currentTimeMillis()));
		records.computeIfAbsent(kind, k -> new ArrayList<>()).add(r);
	}

	synchronized void updateTag(String user, String key, String value) {
		String u = user.trim().toLowerCase(Locale.ROOT);
		tags.computeIfAbsent(u, k -> new LinkedHashMap<>()).put(key, value == null ? "" : value);
		StringBuilder b = new StringBuilder("<query-user-tag xmlns=\"" + TAGNS + "\">");
		for (String k : TAG_KEYS.subList(0, 7)) b.append(tx(k, tag(u, k)));
		b.append("</query-user-tag>");
		for (XmppLink l : links)
			if (u.equals(l.user)) l.send(msg(domain, l.jid(), b.toString()));
	}

	synchronized void onStanza(XmppLink l, El el) {
		if (el.name.equals("iq")) onIq(l, el);
		else if (el.name.equals("message") && l.user != null) onMessage(l, el);
		else if (el.name.equals("presence") && l.user != null) onPresence(l, el);
	}

	// ---------------------------------------------------------------- connections and presence

	private void acceptLoop() {
		while (!stopped) {
			try {
				Socket s = xmpp.accept();
				s.setTcpNoDelay(true);
				XmppLink l = new XmppLink(this, s);
				synchronized (this) {
					links.add(l);
				}
				l.start();
			} catch (IOException e) {
				if (!stopped) e.printStackTrace();
			}
		}
	}

	private synchronized List<XmppLink> snapshot(String user) {
		List<XmppLink> out = new ArrayList<>();
		for (XmppLink l : links)
			if (user == null || user.equals(l.user)) out.add(l);
		return out;
	}

	/**
	 * A broadcast unavailable presence is how Smack 3.2.1's disconnect starts. Its writer can miss the
	 * wake-up and never send the stream end, and it then waits in reader.close() until the socket
	 * closes: a link still open a second after it went unavailable is closed here.
	 */
	void unblockDisconnect(XmppLink l) {
		timer.schedule(() -> { if (!l.closed) l.drop(); }, 1, TimeUnit.SECONDS);
	}

	private void keepAlive() {
		long quiet = System.currentTimeMillis() - 4 * 60 * 1000L;
		for (XmppLink l : snapshot(null))
			if (l.user != null && l.lastWrite < quiet) l.send(" ");
	}

	private boolean isAvailable(String user) {
		for (XmppLink l : links)
			if (user.equals(l.user) && l.available && !l.closed) return true;
		return false;
	}

	private void onPresence(XmppLink l, El p) {
		if (p.attr("to") != null) return; // directed presence is not used by this service
		String type = p.attr("type");
		boolean before = isAvailable(l.user);
		if (type == null || type.equals("available")) {
			l.available = true;
			for (String xml : offline.getOrDefault(l.user, Collections.emptyList())) l.send(xml);
			offline.remove(l.user);
			if (!before) {
				for (KefuData.Workgroup wg : data.workgroups.values()) {
					if (wg.agent(l.user) != null) dispatch(wg, null); // an agent came: serve the queue
				}
			}
		} else if (type.equals("unavailable")) {
			l.available = false;
			if (!isAvailable(l.user)) wentOffline(l.user);
		}
	}

	private void wentOffline(String user) {
		for (KefuData.Workgroup wg : data.workgroups.values())
			if (queue(wg).removeIf(w -> w.user.equals(user))) dispatch(wg, null);
		for (Session s : sessions) {
			if (s.active() && s.agent.equals(user)) {
				toUser(s.visitor, wgJid(s.wg), "<agent-offline xmlns=\"" + WG + "\">" + tx("agent", user) + "</agent-offline>");
				s.state = "agent-offline";
			}
		}
		for (KefuData.Workgroup wg : data.workgroups.values()) {
			if (wg.agent(user) == null) continue;
			if (hasAvailableAgent(wg)) {
				dispatch(wg, null);
			} else {
				for (Waiting w : queue(wg)) toUser(w.user, wgJid(wg.name), "<no-agent-available xmlns=\"" + WG + "\"/>");
				queue(wg).clear();
			}
		}
	}

	/** Sends to every available connection of the user, or keeps it for the next available presence. */
	private void deliver(String user, String xml) {
		boolean sent = false;
		for (XmppLink l : links) {
			if (user.equals(l.user) && l.available && !l.closed) {
				l.send(xml);
				sent = true;
			}
		}
		if (!sent) {
			List<String> q = offline.computeIfAbsent(user, k -> new ArrayList<>());
			if (q.size() >= 1000) q.remove(0);
			q.add(xml);
		}
	}

	/** A normal message from {from} to the user's bare JID (kept while offline). */
	private void toUser(String user, String from, String payload) {
		deliver(user, msg(from, user + "@" + domain, payload));
	}

	/** As toUser, but straight to the asking connection when it is that user's (an answer to its own request). */
	private void toVisitor(String user, XmppLink asking, String from, String payload) {
		if (asking != null && user.equals(asking.user) && !asking.closed) asking.send(msg(from, asking.jid(), payload));
		else toUser(user, from, payload);
	}

	// ---------------------------------------------------------------- IQ

	private void onIq(XmppLink l, El iq) {
		String type = iq.attr("type");
		String[] to = jid(iq.attr("to"));
		if ("result".equals(type) || "error".equals(type)) return; // answers to the server's own IQs (msgpreknow); IQs are not routed
		El q = iq.first();
		if (q == null || !("get".equals(type) || "set".equals(type))) {
			iqError(l, iq, 400, "modify", "bad-request");
		} else if (q.name.equals("ping") && q.ns.equals("urn:xmpp:ping")) {
			iqResult(l, iq, null);
		} else if (q.name.equals("query") && q.ns.equals("jabber:iq:register")) {
			register(l, iq, q);
		} else if (l.user == null) {
			iqError(l, iq, 401, "auth", "not-authorized");
		} else if (q.ns.equals(XmppLink.BIND)) {
			String r = q.childText("resource");
			if (r != null && !r.trim().isEmpty()) l.resource = r.trim();
			iqResult(l, iq, "<bind xmlns=\"" + XmppLink.BIND + "\"><jid>" + El.esc(l.jid()) + "</jid></bind>");
		} else if (q.ns.equals(XmppLink.SESSION) || q.ns.equals("jabber:iq:roster")) {
			iqResult(l, iq, q.ns.equals(XmppLink.SESSION) || type.equals("set") ? null : "<query xmlns=\"jabber:iq:roster\"/>");
		} else if (!(q.ns.equals(WG) ? workgroupIq(l, iq, q, to) : q.ns.equals(ROB) ? robotIq(l, iq, q) : q.ns.equals(FAQNS) ? faqIq(l, iq, q)
				: q.ns.equals(MENUNS) ? menuIq(l, iq, q) : q.ns.equals(VALNS) ? validateIq(l, iq, q) : q.ns.equals(TAGNS) && tagIq(l, iq, q))) {
			iqError(l, iq, 501, "cancel", "feature-not-implemented");
		}
	}

	private void register(XmppLink l, El iq, El q) {
		String user = q.childText("username");
		String password = q.childText("password");
		if ("get".equals(iq.attr("type"))) {
			iqResult(l, iq, l.user == null ? "<query xmlns=\"jabber:iq:register\"><username/><password/></query>"
					: "<query xmlns=\"jabber:iq:register\"><registered/>" + tx("username", l.user) + "<password/></query>");
		} else {
			user = user == null ? "" : user.trim().toLowerCase(Locale.ROOT);
			if (user.length() < 6 || password == null || password.length() < 6 || !user.matches("[^@/<>&'\"\\s\\p{Cntrl}]+")) {
				iqError(l, iq, 400, "modify", "bad-request");
			} else if (accounts.containsKey(user)) {
				iqError(l, iq, 409, "cancel", "conflict");
			} else {
				accounts.put(user, password);
				iqResult(l, iq, null);
			}
		}
	}

	/** Records a visitor IQ: username, workgroup, packet id, the element's attributes, then extras. */
	private void store(XmppLink l, El iq, El q, String workgroup, String... extra) {
		List<String> kv = new ArrayList<>(List.of("username", l.user, "workgroup", String.valueOf(workgroup), "id", String.valueOf(iq.attr("id"))));
		for (Map.Entry<String, String> a : q.attrs.entrySet()) {
			kv.add(a.getKey());
			kv.add(a.getValue());
		}
		kv.addAll(List.of(extra));
		record(q.name, kv.toArray(new String[0]));
	}

	private boolean workgroupIq(XmppLink l, El iq, El q, String[] to) {
		String asked = to != null && to[0] != null && to[1].equals("workgroup." + domain) ? to[0] : "";
		KefuData.Workgroup wg = data.workgroup(asked);
		String name = wg != null ? wg.name : asked;
		String u = l.user;
		switch (q.name) {
			case "online-status":
				iqResult(l, iq, null);
				l.send(msg(wgJid(name), l.jid(), "<online-status xmlns=\"" + WG + "\">"
						+ tx("result", wg != null && hasAvailableAgent(wg) ? "online" : "offline") + "</online-status>"));
				return true;
			case "join-chat-session":
				iqResult(l, iq, null);
				join(l, wg, name, q.attr("subject"));
				return true;
			case "leave-chat-session":
			case "close-chat-session": {
				Session s = visitorSession(u, name, iq.attr("id"));
				boolean open = s != null && s.active();
				boolean queued = wg != null && queue(wg).removeIf(w -> w.user.equals(u));
				store(l, iq, q, name, "sessionid", s == null ? "" : s.id, "agent", s == null ? "" : s.agent, "ended", String.valueOf(open), "queued", String.valueOf(queued));
				iqResult(l, iq, null);
				if (open) {
					deliver(s.agent, agentNotice(s, "session-ended", "Visitor " + u + " ended session " + s.id, "reason", q.name));
					s.state = q.name;
				}
				if (wg != null && (open || queued)) dispatch(wg, null);
				return true;
			}
			case "leave-message":
			case "message-ack-agent":
			case "rate2":
			case "rate5":
				if (q.name.equals("leave-message") && String.valueOf(q.attr("content")).trim().isEmpty()) {
					iqError(l, iq, 400, "modify", "bad-request"); // the client refuses an empty message too
					return true;
				}
				store(l, iq, q, name);
				iqResult(l, iq, null);
				return true;
			case "msgpreknowback": {
				store(l, iq, q, name);
				iqResult(l, iq, null);
				String[] a = jid(q.attr("agentjid"));
				String agent = a == null ? "" : a[0] != null ? a[0] : a[1];
				if (wg != null && wg.agent(agent) != null) {
					Session s = visitorSession(u, name, iq.attr("id"));
					deliver(agent, agentNotice(s != null ? s : new Session(iq.attr("id"), name, u, agent, ""), "msgpreknowback",
							"Visitor " + u + " is typing: " + q.attr("content"), "content", q.attr("content")));
				}
				return true;
			}
			case "request-rate":
			case "close-session":
			case "agent-quit":
			case "transfer-accept-chat2":
			case "msgpreknow":
				agentEvent(l, iq, q, wg);
				return true;
			default:
				return false;
		}
	}

	private void join(XmppLink l, KefuData.Workgroup wg, String name, String nickname) {
		Session s = wg == null ? null : activeSession(l.user, wg.name);
		Waiting w = null;
		for (Waiting x : wg == null ? Collections.<Waiting>emptyList() : queue(wg))
			if (x.user.equals(l.user)) w = x;
		if (s != null) {
			announce(s, l);
		} else if (w != null) {
			w.nickname = nickname;
			w.shown = -1; // tell the position again
			dispatch(wg, l);
		} else if (wg == null || !hasAvailableAgent(wg)) {
			l.send(msg(wgJid(name), l.jid(), "<no-agent-available xmlns=\"" + WG + "\"/>"));
		} else {
			queue(wg).add(new Waiting(l.user, nickname));
			dispatch(wg, l);
		}
	}

	/** Gives waiting visitors to free agents (least busy first), then sends the new positions to those left. */
	private void dispatch(KefuData.Workgroup wg, XmppLink asking) {
		List<Waiting> q = queue(wg);
		while (!q.isEmpty()) {
			KefuData.Agent best = null;
			int bestLoad = Integer.MAX_VALUE;
			for (KefuData.Agent a : wg.agents) {
				int load = 0;
				for (Session s : sessions)
					if (s.active() && s.agent.equals(a.name)) load++;
				if (isAvailable(a.name) && load < wg.maxChats && load < bestLoad) {
					best = a;
					bestLoad = load;
				}
			}
			if (best == null) break;
			Waiting w = q.remove(0);
			String id = "ks" + Long.toString(System.currentTimeMillis(), 36) + "x" + seq.incrementAndGet();
			Session s = new Session(id, wg.name, w.user, best.name, w.nickname == null ? "" : w.nickname);
			sessions.add(s);
			announce(s, asking);
			deliver(best.name, agentNotice(s, "new-visitor", "New visitor " + w.user + " in " + wg.name + ", session " + id, "transferfrom", ""));
		}
		for (int i = 0; i < q.size(); i++) {
			Waiting w = q.get(i);
			if (w.shown != i) {
				w.shown = i;
				toVisitor(w.user, asking, wgJid(wg.name), queueStatus(i, (i + 1) * 60));
			}
		}
	}

	/** queue-status(0), join-chat-session-response, accept-chat-session for a session given an agent. */
	private void announce(Session s, XmppLink asking) {
		KefuData.Workgroup wg = data.workgroup(s.wg);
		KefuData.Agent a = wg == null ? null : wg.agent(s.agent);
		String from = wgJid(s.wg);
		toVisitor(s.visitor, asking, from, queueStatus(0, 0));
		toVisitor(s.visitor, asking, from, "<join-chat-session-response xmlns=\"" + WG + "\">" + tx("agent", s.agent) + tx("sessionid", s.id) + "</join-chat-session-response>");
		toVisitor(s.visitor, asking, from, "<accept-chat-session xmlns=\"" + WG + "\">" + tx("agent", s.agent)
				+ tx("agentnickname", a == null ? s.agent : a.nickname) + tx("agentavatar", a == null ? "" : a.avatar) + "</accept-chat-session>");
	}

	private static String queueStatus(int position, int seconds) {
		return "<queue-status xmlns=\"" + WG + "\">" + tx("position", String.valueOf(position)) + tx("time", String.valueOf(seconds)) + "</queue-status>";
	}

	private void agentEvent(XmppLink l, El iq, El q, KefuData.Workgroup wg) {
		if (wg == null || wg.agent(l.user) == null) { iqError(l, iq, 403, "auth", "forbidden"); return; }
		String sid = q.attr("sessionid");
		String[] v = jid(q.attr("visitor"));
		String visitor = v == null ? null : v[0] != null ? v[0] : v[1];
		Session s = null;
		int open = 0;
		for (Session x : sessions) {
			if (!x.active() || !x.agent.equals(l.user) || !x.wg.equals(wg.name)) continue;
			open++;
			if (sid != null ? x.id.equals(sid) : visitor == null || x.visitor.equals(visitor)) s = x;
		}
		if (s == null || (sid == null && visitor == null && open != 1)) { iqError(l, iq, 404, "cancel", "item-not-found"); return; }
		String from = wgJid(s.wg);
		if (q.name.equals("request-rate") || q.name.equals("close-session") || q.name.equals("agent-quit")) {
			toUser(s.visitor, from, "<" + q.name + " xmlns=\"" + WG + "\">" + tx("agent", l.user) + "</" + q.name + ">");
			if (!q.name.equals("request-rate")) {
				s.state = q.name;
				dispatch(wg, null);
			}
		} else if (q.name.equals("msgpreknow")) {
			boolean sent = false;
			for (XmppLink t : links) {
				if (s.visitor.equals(t.user) && t.available && !t.closed) {
					t.send("<iq type=\"set\" id=\"pk" + seq.incrementAndGet() + "\" from=\"" + El.esc(from) + "\" to=\"" + El.esc(t.jid())
							+ "\"><msgpreknow xmlns=\"" + WG + "\" agentjid=\"" + El.esc(l.user + "@" + domain) + "\"/></iq>");
					sent = true;
				}
			}
			if (!sent) { iqError(l, iq, 503, "cancel", "service-unavailable"); return; }
		} else { // transfer-accept-chat2
			String wgName = q.attr("workgroupname");
			KefuData.Workgroup target = wgName == null || wgName.isEmpty() ? wg : data.workgroup(wgName);
			KefuData.Agent b = target == null ? null : target.agent(String.valueOf(q.attr("agentname")).trim().toLowerCase(Locale.ROOT));
			if (b == null || b.name.equals(l.user) || !isAvailable(b.name)) {
				iqError(l, iq, b == null || b.name.equals(l.user) ? 404 : 503, "cancel", b == null || b.name.equals(l.user) ? "item-not-found" : "service-unavailable");
				return;
			}
			s.agent = b.name;
			s.wg = target.name;
			toUser(s.visitor, from, "<transfer-accept-chat2 xmlns=\"" + WG + "\">" + tx("agentname", b.name) + tx("agentnickname", b.nickname)
					+ tx("agentavatarurl", b.avatar) + tx("workgroupname", target.name) + "</transfer-accept-chat2>");
			deliver(b.name, agentNotice(s, "new-visitor", "Visitor " + s.visitor + " transferred from " + l.user + ", session " + s.id, "transferfrom", l.user));
			dispatch(wg, null);
		}
		iqResult(l, iq, null);
	}

	private boolean robotIq(XmppLink l, El iq, El q) {
		String asked = q.attr("workgroupname");
		KefuData.Workgroup wg = data.workgroup(asked);
		StringBuilder b = new StringBuilder("<" + q.name + " xmlns=\"" + ROB + "\" workgroupname=\"" + El.esc(asked) + "\"");
		List<KefuData.Question> items;
		if (q.name.equals("robot-join-chat2")) {
			b.append(" welcometext=\"").append(El.esc(wg == null ? "none" : wg.welcome)).append("\">");
			items = wg == null ? Collections.emptyList() : wg.questions;
		} else if (q.name.equals("robot-query-answer")) {
			KefuData.Question x = wg == null ? null : wg.question(q.attr("questionid"));
			if (x == null) { iqError(l, iq, 404, "cancel", "item-not-found"); return true; }
			b.append(" questionid=\"").append(El.esc(x.id)).append("\" answertext=\"").append(El.esc(x.answer)).append("\">");
			items = match(wg, x.label, x, 3); // related questions
		} else if (q.name.equals("robot-query-answer-bymsg2")) {
			b.append(">");
			items = wg == null ? Collections.emptyList() : match(wg, q.attr("msg"), null, 5);
		} else if (q.name.equals("robot-rate-answer")) {
			store(l, iq, q, asked);
			iqResult(l, iq, null);
			return true;
		} else {
			return false;
		}
		for (KefuData.Question x : items) b.append("<item id=\"").append(El.esc(x.id)).append("\" question=\"").append(El.esc(x.label)).append("\"/>");
		iqResult(l, iq, b.append("</").append(q.name).append(">").toString());
		return true;
	}

	/** Questions whose label contains the text (100), then by shared words (label 2 each, answer 1 each), best first. */
	private static List<KefuData.Question> match(KefuData.Workgroup wg, String text, KefuData.Question except, int max) {
		String t = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
		List<KefuData.Question> out = new ArrayList<>();
		if (t.isEmpty()) return out;
		Set<String> words = words(t);
		Map<KefuData.Question, Integer> score = new HashMap<>();
		for (KefuData.Question q : wg.questions) {
			if (q == except) continue;
			int s = except == null && q.label.toLowerCase(Locale.ROOT).contains(t) ? 100 : 0;
			Set<String> label = words(q.label);
			for (String w : label)
				if (words.contains(w)) s += 2;
			for (String w : except == null ? words(q.answer) : Collections.<String>emptySet())
				if (words.contains(w) && !label.contains(w)) s++;
			if (s > 0) {
				score.put(q, s);
				out.add(q);
			}
		}
		out.sort((a, b) -> score.get(b) - score.get(a)); // stable: file order among equals
		return out.size() > max ? out.subList(0, max) : out;
	}

	/** ASCII words of 3+ letters/digits, and each pair of adjacent CJK characters. */
	private static Set<String> words(String s) {
		Set<String> out = new LinkedHashSet<>();
		String t = s.toLowerCase(Locale.ROOT);
		StringBuilder w = new StringBuilder();
		for (int i = 0; i <= t.length(); i++) {
			char c = i < t.length() ? t.charAt(i) : ' ';
			if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
				w.append(c);
				continue;
			}
			if (w.length() >= 3) out.add(w.toString());
			w.setLength(0);
			if (cjk(c) && i + 1 < t.length() && cjk(t.charAt(i + 1))) out.add(t.substring(i, i + 2));
		}
		return out;
	}

	private static boolean cjk(char c) {
		return c >= '\u4e00' && c <= '\u9fa5';
	}

	private boolean faqIq(XmppLink l, El iq, El q) {
		List<String> out = new ArrayList<>();
		if (q.name.equals("faq")) {
			KefuData.Workgroup wg = data.workgroup(q.attr("workgroupname"));
			for (KefuData.Section s : wg == null ? Collections.<KefuData.Section>emptyList() : wg.sections) {
				out.add("<faq xmlns=\"" + FAQNS + "\">" + tx("id", s.id) + tx("content", s.title) + "</faq>");
			}
		} else if (q.name.equals("faq-items")) {
			KefuData.Section s = data.sections.get(q.attr("sectionid"));
			for (String[] it : s == null ? Collections.<String[]>emptyList() : s.items) {
				out.add("<faq-items xmlns=\"" + FAQNS + "\">" + tx("id", s.id) + tx("itemid", it[0]) + tx("question", it[1]) + tx("answer", it[2]) + "</faq-items>");
			}
		} else {
			return false;
		}
		iqResult(l, iq, null);
		for (String payload : out) l.send(msg("faq." + domain, l.jid(), payload));
		return true;
	}

	private boolean menuIq(XmppLink l, El iq, El q) {
		if (!q.name.equals("request-menu")) return false;
		iqResult(l, iq, null);
		KefuData.Workgroup wg = data.workgroup(q.attr("workgroupname"));
		if (wg == null || wg.menu.isEmpty()) {
			l.send(msg("menu." + domain, l.jid(), "<menu xmlns=\"" + MENUNS + "\"><label/><url/><none>true</none></menu>"));
		}
		for (String[] m : wg == null ? Collections.<String[]>emptyList() : wg.menu.subList(0, Math.min(3, wg.menu.size()))) {
			l.send(msg("menu." + domain, l.jid(), "<menu xmlns=\"" + MENUNS + "\">" + tx("label", m[0]) + tx("url", m[1]) + "<none>false</none></menu>"));
		}
		return true;
	}

	private boolean validateIq(XmppLink l, El iq, El q) {
		if (!q.name.equals("validate")) return false;
		iqResult(l, iq, null);
		boolean ok = q.attr("appkey") != null && data.appKeys.contains(q.attr("appkey"));
		l.send(msg("validate." + domain, l.jid(), "<validate xmlns=\"" + VALNS + "\">" + tx("result", String.valueOf(ok)) + "</validate>"));
		return true;
	}

	private boolean tagIq(XmppLink l, El iq, El q) {
		if (q.name.equals("update-user-tag")) {
			String name = String.valueOf(q.attr("name")).trim().toLowerCase(Locale.ROOT);
			if (!TAG_KEYS.contains(name)) { iqError(l, iq, 400, "modify", "bad-request"); return true; }
			store(l, iq, q, "");
			iqResult(l, iq, null);
			updateTag(l.user, name, q.attr("value"));
			return true;
		}
		if (!q.name.equals("query-user-tag2")) return false;
		StringBuilder b = new StringBuilder("<query-user-tag2 xmlns=\"" + TAGNS + "\"><item");
		for (String k : TAG_KEYS.subList(0, 7)) b.append(' ').append(k).append("=\"").append(El.esc(tag(l.user, k))).append('"');
		iqResult(l, iq, b.append("/></query-user-tag2>").toString());
		return true;
	}

	private String tag(String user, String key) {
		return tags.getOrDefault(user, Collections.emptyMap()).getOrDefault(key, "");
	}

	// ---------------------------------------------------------------- messages

	private void onMessage(XmppLink l, El m) {
		String[] to = jid(m.attr("to"));
		if ("error".equals(m.attr("type")) || to == null || to[0] == null) return; // nothing to do for the server itself
		if (to[1].equals("workgroup." + domain)) visitorMessage(l, to[0], m);
		else if (to[1].equals(domain) && accounts.containsKey(to[0])) userMessage(l, to[0], m);
		else bounce(l, m, to[1].equals(domain) ? "404" : "503", to[1].equals(domain) ? "item-not-found" : "service-unavailable");
	}

	private void visitorMessage(XmppLink l, String asked, El m) {
		KefuData.Workgroup wg = data.workgroup(asked);
		String name = wg != null ? wg.name : asked;
		String body = m.childText("body");
		String msgid = m.childText("msgid");
		Session s = visitorSession(l.user, name, m.attr("id"));
		if (s != null && !s.active()) s = null;
		record("message", "username", l.user, "workgroup", name, "body", body, "msgid", msgid, "type", m.childText("type"),
				"sessionid", s != null ? s.id : m.attr("id"), "agent", s == null ? "" : s.agent, "nickname", m.childText("subject"),
				"timestamp", m.childText("timestamp"), "id", m.attr("id"));
		if (s != null && body != null) {
			String bare = l.user + "@" + domain;
			deliver(s.agent, "<message type=\"chat\" from=\"" + El.esc(bare) + "\" to=\"" + El.esc(s.agent + "@" + domain) + "\" id=\"" + El.esc(s.id) + "\">"
					+ tx("subject", m.childText("subject")) + tx("body", body) + "<visitor-message xmlns=\"" + WG + "\">" + tx("visitor", bare)
					+ tx("username", l.user) + tx("workgroup", name) + tx("sessionid", s.id) + tx("msgid", msgid) + tx("type", m.childText("type"))
					+ tx("nickname", m.childText("subject")) + "</visitor-message></message>");
		}
		l.send(msg(wgJid(name), l.jid(), "<message-ack xmlns=\"" + WG + "\">" + tx("agent", s == null ? "" : s.agent) + tx("msgpacketid", msgid) + "</message-ack>"));
	}

	/** An agent's reply to a visitor becomes the workgroup chat shape; anything else is routed unchanged. */
	private void userMessage(XmppLink l, String target, El m) {
		String body = m.childText("body");
		Session s = null;
		for (Session x : body == null ? Collections.<Session>emptyList() : sessions) {
			if (!x.visitor.equals(target) || !x.agent.equals(l.user)) continue;
			if (x.id.equals(m.attr("id"))) {
				s = x;
				break;
			}
			if (s == null || x.active() || !s.active()) s = x; // newest open one, else the newest
		}
		if (s == null) {
			m.attrs.put("from", l.jid());
			deliver(target, m.xml("jabber:client"));
			return;
		}
		String thread = m.childText("thread");
		record("agent-message", "username", target, "agent", l.user, "workgroup", s.wg, "sessionid", s.id, "body", body);
		deliver(target, "<message type=\"chat\" from=\"" + El.esc(wgJid(s.wg) + "/" + l.user) + "\" to=\"" + El.esc(target + "@" + domain)
				+ "\" id=\"" + El.esc(s.id) + "\">" + tx("subject", l.user) + tx("body", body) + (thread == null ? "" : tx("thread", thread)) + "</message>");
	}

	/** Returns an undeliverable message to its sender as type error. */
	private static void bounce(XmppLink l, El m, String code, String condition) {
		m.attrs.put("type", "error");
		m.attrs.put("from", m.attr("to"));
		m.attrs.put("to", l.jid());
		El error = new El("error", m.ns);
		error.attrs.put("code", code);
		error.attrs.put("type", "cancel");
		error.kids.add(new El(condition, STANZAS));
		m.kids.add(error);
		l.send(m.xml(m.ns));
	}

	/** A normal message to an agent about a session: <{element}> with visitor, username, nickname, sessionid, workgroup, extras. */
	private String agentNotice(Session s, String element, String body, String... extra) {
		StringBuilder b = new StringBuilder("<message from=\"" + El.esc(wgJid(s.wg)) + "\" to=\"" + El.esc(s.agent + "@" + domain) + "\">" + tx("body", body)
				+ "<" + element + " xmlns=\"" + WG + "\">" + tx("visitor", s.visitor + "@" + domain) + tx("username", s.visitor)
				+ tx("nickname", s.nickname) + tx("sessionid", s.id) + tx("workgroup", s.wg));
		for (int i = 0; i + 1 < extra.length; i += 2) b.append(tx(extra[i], extra[i + 1]));
		return b.append("</").append(element).append("></message>").toString();
	}

	// ---------------------------------------------------------------- helpers

	private List<Waiting> queue(KefuData.Workgroup wg) {
		return queues.computeIfAbsent(wg.name, k -> new ArrayList<>());
	}

	private boolean hasAvailableAgent(KefuData.Workgroup wg) {
		for (KefuData.Agent a : wg.agents)
			if (isAvailable(a.name)) return true;
		return false;
	}

	private String canonical(String workgroup) {
		KefuData.Workgroup wg = data.workgroup(workgroup);
		return wg != null ? wg.name : workgroup;
	}

	private Session activeSession(String visitor, String wg) {
		for (int i = sessions.size() - 1; i >= 0; i--) {
			Session s = sessions.get(i);
			if (s.active() && s.visitor.equals(visitor) && s.wg.equals(wg)) return s;
		}
		return null;
	}

	/** The visitor's session named by id in that workgroup, else the open one. */
	private Session visitorSession(String visitor, String wg, String id) {
		for (Session s : sessions)
			if (s.id.equals(id) && s.visitor.equals(visitor) && s.wg.equals(wg)) return s;
		return activeSession(visitor, wg);
	}

	private String wgJid(String wg) {
		return wg + "@workgroup." + domain;
	}

	private static String msg(String from, String to, String payload) {
		return "<message from=\"" + El.esc(from) + "\" to=\"" + El.esc(to) + "\">" + payload + "</message>";
	}

	/** A text child; empty or null as <name/> so Smack's getValue reads "" rather than null. */
	private static String tx(String name, String value) {
		return value == null || value.isEmpty() ? "<" + name + "/>" : "<" + name + ">" + El.esc(value) + "</" + name + ">";
	}

	/** {local (lower-case) or null, domain (lower-case), resource or null}, or null for a missing address. */
	private static String[] jid(String j) {
		if (j == null || j.trim().isEmpty()) return null;
		String bare = j.trim().split("/", 2)[0];
		int at = bare.indexOf('@');
		return new String[] {at < 0 ? null : bare.substring(0, at).toLowerCase(Locale.ROOT), bare.substring(at + 1).toLowerCase(Locale.ROOT),
				j.contains("/") ? j.trim().split("/", 2)[1] : null};
	}

	private void iqResult(XmppLink l, El iq, String child) {
		l.send(iqHead(l, iq, "result") + (child == null ? "/>" : ">" + child + "</iq>"));
	}

	private void iqError(XmppLink l, El iq, int code, String type, String condition) {
		l.send(iqHead(l, iq, "error") + "><error code=\"" + code + "\" type=\"" + type + "\"><" + condition + " xmlns=\"" + STANZAS + "\"/></error></iq>");
	}

	private static String iqHead(XmppLink l, El iq, String type) {
		String id = iq.attr("id");
		String from = iq.attr("to");
		return "<iq type=\"" + type + "\"" + (id == null ? "" : " id=\"" + El.esc(id) + "\"") + (from == null ? "" : " from=\"" + El.esc(from) + "\"")
				+ (l.user == null ? "" : " to=\"" + El.esc(l.jid()) + "\"");
	}
}
