// Stand-in for the customer-service server the SDK talks to (XMPP + workgroup/robot/FAQ/menu/tag/validate services + HTTP uploads and REST).
/*
 * KefuServer: the stand-in customer-service server for tests and for running the SDK by hand. Loopback only.
 *
 * RUN IT ALONE
 *   javac -d /tmp/kefu -cp ~/.m2/repository/xpp3/xpp3/1.1.4c/xpp3-1.1.4c.jar stubs/com/zaltetro/standin/*.java
 *   cp stubs/kefu-server-data.txt /tmp/kefu/
 *   java -cp /tmp/kefu:$HOME/.m2/repository/xpp3/xpp3/1.1.4c/xpp3-1.1.4c.jar com.zaltetro.standin.KefuServer \
 *        --domain localhost --xmpp-port 5222 --http-port 8080 [--data <file or class path resource>]
 *   (or after a Maven build: mvn -q exec:java -Dexec.mainClass=com.zaltetro.standin.KefuServer -Dexec.args="...")
 *   Port 0 = any free port. It prints "KefuServer domain=.. xmpp-port=.. http-port=.." and runs until killed.
 *   In tests: KefuServer s = KefuServer.start("localhost", 0, 0, null); ... s.stop();
 *
 * DATA FILE: stubs/kefu-server-data.txt (class path resource "kefu-server-data.txt", the default), lines
 *   "kind: field | field ..." for appkey, workgroup, agent, question, faq, faqitem, menu; the file's header explains them.
 *   Agents are ordinary accounts created at start with the password in the file.
 *
 * XMPP: plain stream (no STARTTLS, no compression), SASL PLAIN, user names case-insensitive (stored lower-case),
 *   in-band registration before login (name and password at least 6 characters, no @ / < > & ' " or spaces),
 *   bind + session, XEP-0199 ping, presence (available / unavailable / disconnect). Senders are always the
 *   authenticated JID. Messages to an account with no available resource wait and are delivered on its next
 *   available presence. An IQ the server does not know gets error 501.
 *
 * WORKGROUP (visitor side, protocol.md section 2 and 3): join-chat-session puts the visitor in the workgroup's queue;
 *   the least busy available agent with a free slot (max chats per agent from the data file) takes the
 *   head of the queue, a session id is minted and the visitor gets queue-status(position 0), then
 *   join-chat-session-response(agent, sessionid), then accept-chat-session(agent, nickname, avatar)
 *   (the response first, so the session id is stored before the client reacts to the accept).
 *   While every agent is busy the visitor gets queue-status(people ahead, estimated seconds) on every change.
 *   No available agent: no-agent-available. Joining again with an open session repeats the three messages.
 *   Visitor chat messages (to {wg}@workgroup.{domain}) are recorded, passed to the agent and acknowledged with
 *   message-ack(agent, msgpacketid = the <msgid> text), also when there is no session (then agent is empty).
 *   leave-chat-session / close-chat-session end the session (or leave the queue).
 *
 * WHAT THE AGENT (a Smack test client logged in with an agent account) RECEIVES
 *   new visitor (type normal):  <message from="{wg}@workgroup.{domain}"><body>text</body>
 *       <new-visitor xmlns="http://jabber.org/protocol/workgroup"><visitor>{v}@{domain}</visitor><username>{v}</username>
 *       <nickname>..</nickname><sessionid>..</sessionid><workgroup>{wg}</workgroup><transferfrom>{agent or empty}</transferfrom></new-visitor></message>
 *   visitor message (type chat): <message type="chat" from="{v}@{domain}" id="{sessionid}"><subject>{visitor nickname}</subject>
 *       <body>..</body><visitor-message xmlns="http://jabber.org/protocol/workgroup"><visitor>{v}@{domain}</visitor>
 *       <username>{v}</username><workgroup>..</workgroup><sessionid>..</sessionid><msgid>..</msgid><type>txt|img|voice</type>
 *       <nickname>..</nickname></visitor-message></message>
 *   session ended by the visitor: like new-visitor, element <session-ended> with <reason>leave-chat-session|close-chat-session</reason>.
 *   msgpreknowback from the visitor: like new-visitor, element <msgpreknowback> with <content>.
 *   (Read them in Smack with message.getExtension(name, "http://jabber.org/protocol/workgroup") -> DefaultPacketExtension.getValue.)
 *
 * WHAT THE AGENT SENDS
 *   reply:  <message type="chat" to="{v}@{domain}"><body>..</body></message>  -> visitor gets
 *           <message type="chat" from="{wg}@workgroup.{domain}/{agent}" id="{sessionid}"><subject>{agent}</subject><body>..</body>
 *           [<thread> if the agent sent one]</message>. The session is the one whose id the message id names, else the
 *           open one between them, else their last one; with no session at all the message is routed unchanged.
 *   events: <iq type="set" to="{wg}@workgroup.{domain}"><EVENT xmlns="http://jabber.org/protocol/workgroup" [visitor="{v}"] [sessionid=".."] .../></iq>
 *           The session is found by sessionid, else by visitor, else the agent's only open session in {wg}.
 *           Answer: result, or error 403 (not an agent of {wg}), 404 (no such open session / agent), 503 (target offline).
 *     request-rate                           -> visitor gets request-rate(agent)
 *     close-session                          -> close-session(agent), session ends
 *     agent-quit                             -> agent-quit(agent), session ends
 *     transfer-accept-chat2 agentname="{b}" [workgroupname="{wg2}"]  -> the session moves to available agent b
 *                                               (same id), visitor gets transfer-accept-chat2(agentname, agentnickname,
 *                                               agentavatarurl, workgroupname), b gets new-visitor with transferfrom
 *     msgpreknow                             -> visitor gets <iq type="set" from="{wg}@workgroup.{domain}">
 *                                               <msgpreknow xmlns="http://jabber.org/protocol/workgroup" agentjid="{agent}@{domain}"/></iq>
 *   An agent whose last available resource goes away: each visitor with an open session gets agent-offline(agent)
 *   and the session ends; if no agent of a workgroup is left, its queue gets no-agent-available.
 *
 * OTHER SERVICES: robot.{domain} (robot-join-chat2, robot-query-answer [unknown id: error 404],
 *   robot-query-answer-bymsg2 [questions whose label contains the text or that share a word with it: ASCII words
 *   or pairs of adjacent CJK characters], robot-rate-answer), faq.{domain} (faq: one faq message per section;
 *   faq-items: one per item, <id> = the section id, <itemid> = the item id), menu.{domain} (up to 3, or one with
 *   none=true), validate.{domain} (true when the app key is in the data file), tags (IQ with no 'to', see
 *   /tmp/contracts.md; every update also pushes query-user-tag to the user's connections).
 *
 * HTTP: see KefuHttp. The Java API below is for tests in the same JVM; everything is thread-safe.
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
import java.util.Iterator;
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
			this.id = id;
			this.wg = wg;
			this.visitor = visitor;
			this.agent = agent;
			this.nickname = nickname;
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
			this.user = user;
			this.nickname = nickname;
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
	 * What the server stored, oldest first: "rate2", "rate5", "leave-message", "robot-rate-answer", "msgpreknowback",
	 * "message-ack-agent", "leave-chat-session", "close-chat-session", "message" (visitor messages), "agent-message"
	 * (rewritten agent replies), "update-user-tag", "upload", "rest:{endpoint without .php}". Each map holds
	 * "username" (lower-case) and the stanza's or form's own field names; see the handlers.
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
		for (int i = 0; i < args.length; i++) {
			String v = i + 1 < args.length ? args[i + 1] : null;
			switch (args[i]) {
				case "--domain": domain = v; i++; break;
				case "--xmpp-port": xmppPort = Integer.parseInt(v); i++; break;
				case "--http-port": httpPort = Integer.parseInt(v); i++; break;
				case "--data": data = v; i++; break;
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
		for (XmppLink l : links) {
			if (u.equals(l.user)) l.send(msg(domain, l.jid(), b.toString()));
		}
	}

	synchronized void onStanza(XmppLink l, El el) {
		switch (el.name) {
			case "iq": onIq(l, el); break;
			case "message": if (l.user != null) onMessage(l, el); break;
			case "presence": if (l.user != null) onPresence(l, el); break;
			default: break;
		}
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
		for (XmppLink l : links) {
			if (user == null || user.equals(l.user)) out.add(l);
		}
		return out;
	}

	private void keepAlive() {
		long quiet = System.currentTimeMillis() - 4 * 60 * 1000L;
		for (XmppLink l : snapshot(null)) {
			if (l.user != null && l.lastWrite < quiet) l.send(" ");
		}
	}

	private boolean isAvailable(String user) {
		for (XmppLink l : links) {
			if (user.equals(l.user) && l.available && !l.closed) return true;
		}
		return false;
	}

	private void onPresence(XmppLink l, El p) {
		if (p.attr("to") != null) return; // directed presence is not used by this service
		String type = p.attr("type");
		boolean before = isAvailable(l.user);
		if (type == null || type.equals("available")) {
			l.available = true;
			List<String> waiting = offline.remove(l.user);
			if (waiting != null) {
				for (String xml : waiting) l.send(xml);
			}
			if (!before) cameOnline(l.user);
		} else if (type.equals("unavailable")) {
			l.available = false;
			if (!isAvailable(l.user)) wentOffline(l.user);
		}
	}

	private void cameOnline(String user) {
		for (KefuData.Workgroup wg : data.workgroups.values()) {
			if (wg.agent(user) != null) dispatch(wg, null);
		}
	}

	private void wentOffline(String user) {
		for (KefuData.Workgroup wg : data.workgroups.values()) {
			if (queue(wg).removeIf(w -> w.user.equals(user))) dispatch(wg, null);
		}
		for (Session s : new ArrayList<>(sessions)) {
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
		if (l.user != null && to != null && to[0] != null && to[1].equals(domain) && !(to[0].equals(l.user) && to[2] == null)) {
			routeIq(l, iq, to);
			return;
		}
		if ("result".equals(type) || "error".equals(type)) return; // answers to the server's own IQs (msgpreknow)
		El q = iq.first();
		if (q == null || !("get".equals(type) || "set".equals(type))) {
			iqError(l, iq, 400, "modify", "bad-request");
			return;
		}
		if (q.name.equals("ping") && q.ns.equals("urn:xmpp:ping")) {
			iqResult(l, iq, null);
			return;
		}
		if (q.name.equals("query") && q.ns.equals("jabber:iq:register")) {
			register(l, iq, q);
			return;
		}
		if (l.user == null) {
			iqError(l, iq, 401, "auth", "not-authorized");
			return;
		}
		boolean known;
		switch (q.ns) {
			case XmppLink.BIND:
				String r = q.childText("resource");
				if (r != null && !r.trim().isEmpty()) l.resource = r.trim();
				iqResult(l, iq, "<bind xmlns=\"" + XmppLink.BIND + "\"><jid>" + El.esc(l.jid()) + "</jid></bind>");
				return;
			case XmppLink.SESSION:
			case "jabber:iq:roster":
				iqResult(l, iq, q.ns.equals(XmppLink.SESSION) || type.equals("set") ? null : "<query xmlns=\"jabber:iq:roster\"/>");
				return;
			case WG: known = workgroupIq(l, iq, q, to); break;
			case ROB: known = robotIq(l, iq, q); break;
			case FAQNS: known = faqIq(l, iq, q); break;
			case MENUNS: known = menuIq(l, iq, q); break;
			case VALNS: known = validateIq(l, iq, q); break;
			case TAGNS: known = tagIq(l, iq, q); break;
			default: known = false;
		}
		if (!known) iqError(l, iq, 501, "cancel", "feature-not-implemented");
	}

	/** IQs between users: to the named resource, else the newest available one; sender rewritten. */
	private void routeIq(XmppLink l, El iq, String[] to) {
		XmppLink target = null;
		for (XmppLink t : links) {
			if (to[0].equals(t.user) && !t.closed && (to[2] != null ? to[2].equals(t.resource) : t.available)) target = t;
		}
		String type = iq.attr("type");
		if (target == null) {
			if ("get".equals(type) || "set".equals(type)) iqError(l, iq, 503, "cancel", "service-unavailable");
			return;
		}
		iq.attrs.put("from", l.jid());
		target.send(iq.xml("jabber:client"));
	}

	private void register(XmppLink l, El iq, El q) {
		if ("get".equals(iq.attr("type"))) {
			iqResult(l, iq, l.user == null ? "<query xmlns=\"jabber:iq:register\"><username/><password/></query>"
					: "<query xmlns=\"jabber:iq:register\"><registered/>" + tx("username", l.user) + "<password/></query>");
			return;
		}
		String user = q.childText("username");
		String password = q.childText("password");
		if (q.child("remove") != null) {
			iqError(l, iq, 501, "cancel", "feature-not-implemented");
			return;
		}
		if (l.user != null) { // password change for oneself
			if (password == null || password.isEmpty() || (user != null && !user.trim().equalsIgnoreCase(l.user))) {
				iqError(l, iq, 400, "modify", "bad-request");
			} else {
				accounts.put(l.user, password);
				iqResult(l, iq, null);
			}
			return;
		}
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

	private boolean workgroupIq(XmppLink l, El iq, El q, String[] to) {
		String asked = to != null && to[0] != null && to[1].equals("workgroup." + domain) ? to[0] : "";
		KefuData.Workgroup wg = data.workgroup(asked);
		String name = wg != null ? wg.name : asked;
		String u = l.user;
		String id = iq.attr("id");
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
				Session s = visitorSession(u, name, id);
				boolean open = s != null && s.active();
				boolean queued = wg != null && queue(wg).removeIf(w -> w.user.equals(u));
				record(q.name, "username", u, "workgroup", name, "id", id, "subject", q.attr("subject"), "thread", q.attr("thread"),
						"sessionid", s == null ? "" : s.id, "agent", s == null ? "" : s.agent, "ended", String.valueOf(open), "queued", String.valueOf(queued));
				iqResult(l, iq, null);
				if (open) {
					deliver(s.agent, agentNotice(s, "session-ended", "Visitor " + u + " ended session " + s.id, "reason", q.name));
					s.state = q.name;
				}
				if (wg != null && (open || queued)) dispatch(wg, null);
				return true;
			}
			case "message-ack-agent":
				record(q.name, "username", u, "workgroup", name, "id", id, "agentname", q.attr("agentname"), "msgpacketid", q.attr("msgpacketid"));
				iqResult(l, iq, null);
				return true;
			case "rate2":
				record(q.name, "username", u, "workgroup", name, "id", id, "jid", q.attr("jid"), "rate", q.attr("rate"), "comment", q.attr("comment"));
				iqResult(l, iq, null);
				return true;
			case "rate5":
				record(q.name, "username", u, "workgroup", name, "id", id, "sessionid", q.attr("sessionid"), "nickname", q.attr("nickname"),
						"agentname", q.attr("agentname"), "rate", q.attr("rate"), "comment", q.attr("comment"));
				iqResult(l, iq, null);
				return true;
			case "leave-message": {
				String content = q.attr("content");
				if (content == null || content.trim().isEmpty()) {
					iqError(l, iq, 400, "modify", "bad-request");
					return true;
				}
				record(q.name, "username", u, "workgroup", name, "id", id, "mobile", q.attr("mobile"), "content", content, "reply", q.attr("reply"));
				iqResult(l, iq, null);
				return true;
			}
			case "msgpreknowback": {
				String agentJid = q.attr("agentjid");
				record(q.name, "username", u, "workgroup", name, "id", id, "agentjid", agentJid, "content", q.attr("content"));
				iqResult(l, iq, null);
				String[] a = jid(agentJid);
				String agent = a != null && a[0] != null ? a[0] : agentJid == null ? "" : agentJid.toLowerCase(Locale.ROOT);
				if (wg != null && wg.agent(agent) != null) {
					Session s = visitorSession(u, name, id);
					Session forAgent = s != null ? s : new Session(id, name, u, agent, "");
					deliver(agent, agentNotice(forAgent, "msgpreknowback", "Visitor " + u + " is typing: " + q.attr("content"), "content", q.attr("content")));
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
		if (wg == null) {
			l.send(msg(wgJid(name), l.jid(), "<no-agent-available xmlns=\"" + WG + "\"/>"));
			return;
		}
		Session s = activeSession(l.user, wg.name);
		if (s != null) {
			announce(s, l);
			return;
		}
		List<Waiting> q = queue(wg);
		Waiting w = null;
		for (Waiting x : q) {
			if (x.user.equals(l.user)) w = x;
		}
		if (w == null) {
			if (!hasAvailableAgent(wg)) {
				l.send(msg(wgJid(wg.name), l.jid(), "<no-agent-available xmlns=\"" + WG + "\"/>"));
				return;
			}
			q.add(new Waiting(l.user, nickname));
		} else {
			w.nickname = nickname;
			w.shown = -1; // tell the position again
		}
		dispatch(wg, l);
	}

	/** Gives waiting visitors to free agents (least busy first), then sends the new positions to those left. */
	private void dispatch(KefuData.Workgroup wg, XmppLink asking) {
		List<Waiting> q = queue(wg);
		while (!q.isEmpty()) {
			KefuData.Agent best = null;
			int bestLoad = Integer.MAX_VALUE;
			for (KefuData.Agent a : wg.agents) {
				int load = 0;
				for (Session s : sessions) {
					if (s.active() && s.agent.equals(a.name)) load++;
				}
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

	/** queue-status(0), join-chat-session-response, accept-chat-session for a session just given an agent. */
	private void announce(Session s, XmppLink asking) {
		KefuData.Agent a = agent(s.wg, s.agent);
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
		if (wg == null || wg.agent(l.user) == null) {
			iqError(l, iq, 403, "auth", "forbidden");
			return;
		}
		String sid = q.attr("sessionid");
		String visitor = q.attr("visitor");
		String[] v = jid(visitor);
		if (v != null && v[0] != null) visitor = v[0];
		Session s = null;
		int open = 0;
		for (Session x : sessions) {
			if (!x.active() || !x.agent.equals(l.user) || !x.wg.equals(wg.name)) continue;
			open++;
			if (sid != null ? x.id.equals(sid) : visitor != null ? x.visitor.equalsIgnoreCase(visitor) : true) s = x;
		}
		if (s == null || (sid == null && visitor == null && open != 1)) {
			iqError(l, iq, 404, "cancel", "item-not-found");
			return;
		}
		String from = wgJid(s.wg);
		String agentTag = tx("agent", l.user);
		switch (q.name) {
			case "request-rate":
				toUser(s.visitor, from, "<request-rate xmlns=\"" + WG + "\">" + agentTag + "</request-rate>");
				break;
			case "close-session":
			case "agent-quit":
				toUser(s.visitor, from, "<" + q.name + " xmlns=\"" + WG + "\">" + agentTag + "</" + q.name + ">");
				s.state = q.name;
				dispatch(wg, null);
				break;
			case "msgpreknow": {
				boolean sent = false;
				for (XmppLink t : links) {
					if (t.user != null && t.user.equals(s.visitor) && t.available && !t.closed) {
						t.send("<iq type=\"set\" id=\"pk" + seq.incrementAndGet() + "\" from=\"" + El.esc(from) + "\" to=\"" + El.esc(t.jid())
								+ "\"><msgpreknow xmlns=\"" + WG + "\" agentjid=\"" + El.esc(l.user + "@" + domain) + "\"/></iq>");
						sent = true;
					}
				}
				if (!sent) {
					iqError(l, iq, 503, "cancel", "service-unavailable");
					return;
				}
				break;
			}
			case "transfer-accept-chat2": {
				String wgName = q.attr("workgroupname");
				KefuData.Workgroup target = wgName == null || wgName.isEmpty() ? wg : data.workgroup(wgName);
				String name = q.attr("agentname") == null ? "" : q.attr("agentname").trim().toLowerCase(Locale.ROOT);
				KefuData.Agent b = target == null ? null : target.agent(name);
				if (b == null || b.name.equals(l.user)) {
					iqError(l, iq, 404, "cancel", "item-not-found");
					return;
				}
				if (!isAvailable(b.name)) {
					iqError(l, iq, 503, "cancel", "service-unavailable");
					return;
				}
				s.agent = b.name;
				s.wg = target.name;
				toUser(s.visitor, from, "<transfer-accept-chat2 xmlns=\"" + WG + "\">" + tx("agentname", b.name) + tx("agentnickname", b.nickname)
						+ tx("agentavatarurl", b.avatar) + tx("workgroupname", target.name) + "</transfer-accept-chat2>");
				deliver(b.name, agentNotice(s, "new-visitor", "Visitor " + s.visitor + " transferred from " + l.user + ", session " + s.id, "transferfrom", l.user));
				dispatch(wg, null);
				break;
			}
			default:
				break;
		}
		iqResult(l, iq, null);
	}

	private boolean robotIq(XmppLink l, El iq, El q) {
		String asked = q.attr("workgroupname");
		KefuData.Workgroup wg = data.workgroup(asked);
		String wgAttr = " workgroupname=\"" + El.esc(asked) + "\"";
		switch (q.name) {
			case "robot-join-chat2": {
				StringBuilder b = new StringBuilder("<robot-join-chat2 xmlns=\"" + ROB + "\"" + wgAttr + " welcometext=\"" + El.esc(wg == null ? "none" : wg.welcome) + "\">");
				if (wg != null) {
					for (KefuData.Question x : wg.questions) b.append(item(x));
				}
				iqResult(l, iq, b.append("</robot-join-chat2>").toString());
				return true;
			}
			case "robot-query-answer": {
				KefuData.Question x = wg == null ? null : wg.question(q.attr("questionid"));
				if (x == null) {
					iqError(l, iq, 404, "cancel", "item-not-found");
					return true;
				}
				StringBuilder b = new StringBuilder("<robot-query-answer xmlns=\"" + ROB + "\"" + wgAttr + " questionid=\"" + El.esc(x.id)
						+ "\" answertext=\"" + El.esc(x.answer) + "\">");
				for (KefuData.Question r : match(wg, x.label, x, 3)) b.append(item(r)); // related questions
				iqResult(l, iq, b.append("</robot-query-answer>").toString());
				return true;
			}
			case "robot-query-answer-bymsg2": {
				StringBuilder b = new StringBuilder("<robot-query-answer-bymsg2 xmlns=\"" + ROB + "\"" + wgAttr + ">");
				if (wg != null) {
					for (KefuData.Question r : match(wg, q.attr("msg"), null, 5)) b.append(item(r));
				}
				iqResult(l, iq, b.append("</robot-query-answer-bymsg2>").toString());
				return true;
			}
			case "robot-rate-answer":
				record(q.name, "username", l.user, "workgroup", asked, "id", iq.attr("id"), "questionid", q.attr("questionid"), "rate", q.attr("rate"));
				iqResult(l, iq, null);
				return true;
			default:
				return false;
		}
	}

	private static String item(KefuData.Question q) {
		return "<item id=\"" + El.esc(q.id) + "\" question=\"" + El.esc(q.label) + "\"/>";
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
			for (String w : label) {
				if (words.contains(w)) s += 2;
			}
			for (String w : except == null ? words(q.answer) : Collections.<String>emptySet()) {
				if (words.contains(w) && !label.contains(w)) s++;
			}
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
		String from = "faq." + domain;
		if (q.name.equals("faq")) {
			iqResult(l, iq, null);
			KefuData.Workgroup wg = data.workgroup(q.attr("workgroupname"));
			if (wg != null) {
				for (KefuData.Section s : wg.sections) {
					l.send(msg(from, l.jid(), "<faq xmlns=\"" + FAQNS + "\">" + tx("id", s.id) + tx("content", s.title) + "</faq>"));
				}
			}
			return true;
		}
		if (q.name.equals("faq-items")) {
			iqResult(l, iq, null);
			KefuData.Section s = data.sections.get(q.attr("sectionid"));
			if (s != null) {
				for (String[] it : s.items) {
					l.send(msg(from, l.jid(), "<faq-items xmlns=\"" + FAQNS + "\">" + tx("id", s.id) + tx("itemid", it[0])
							+ tx("question", it[1]) + tx("answer", it[2]) + "</faq-items>"));
				}
			}
			return true;
		}
		return false;
	}

	private boolean menuIq(XmppLink l, El iq, El q) {
		if (!q.name.equals("request-menu")) return false;
		iqResult(l, iq, null);
		KefuData.Workgroup wg = data.workgroup(q.attr("workgroupname"));
		String from = "menu." + domain;
		if (wg == null || wg.menu.isEmpty()) {
			l.send(msg(from, l.jid(), "<menu xmlns=\"" + MENUNS + "\"><label/><url/><none>true</none></menu>"));
			return true;
		}
		for (String[] m : wg.menu.subList(0, Math.min(3, wg.menu.size()))) {
			l.send(msg(from, l.jid(), "<menu xmlns=\"" + MENUNS + "\">" + tx("label", m[0]) + tx("url", m[1]) + "<none>false</none></menu>"));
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
			String name = q.attr("name") == null ? "" : q.attr("name").trim().toLowerCase(Locale.ROOT);
			if (!TAG_KEYS.contains(name)) {
				iqError(l, iq, 400, "modify", "bad-request");
				return true;
			}
			record(q.name, "username", l.user, "name", name, "value", q.attr("value"));
			iqResult(l, iq, null);
			updateTag(l.user, name, q.attr("value"));
			return true;
		}
		if (q.name.equals("query-user-tag2")) {
			StringBuilder b = new StringBuilder("<query-user-tag2 xmlns=\"" + TAGNS + "\"><item");
			for (String k : TAG_KEYS.subList(0, 7)) b.append(' ').append(k).append("=\"").append(El.esc(tag(l.user, k))).append('"');
			iqResult(l, iq, b.append("/></query-user-tag2>").toString());
			return true;
		}
		return false;
	}

	private String tag(String user, String key) {
		return tags.getOrDefault(user, Collections.emptyMap()).getOrDefault(key, "");
	}

	// ---------------------------------------------------------------- messages

	private void onMessage(XmppLink l, El m) {
		if ("error".equals(m.attr("type"))) return;
		String[] to = jid(m.attr("to"));
		if (to == null || to[0] == null) return; // to the server itself: nothing to do
		if (to[1].equals("workgroup." + domain)) {
			visitorMessage(l, to[0], m);
		} else if (to[1].equals(domain)) {
			userMessage(l, to[0], m);
		} else {
			bounce(l, m, "503", "service-unavailable");
		}
	}

	private void visitorMessage(XmppLink l, String asked, El m) {
		KefuData.Workgroup wg = data.workgroup(asked);
		String name = wg != null ? wg.name : asked;
		String body = m.childText("body");
		String msgid = m.childText("msgid");
		Session s = visitorSession(l.user, name, m.attr("id"));
		if (s != null && !s.active()) s = null;
		String sid = s != null ? s.id : m.attr("id");
		record("message", "username", l.user, "workgroup", name, "body", body, "msgid", msgid, "type", m.childText("type"), "sessionid", sid,
				"agent", s == null ? "" : s.agent, "nickname", m.childText("subject"), "timestamp", m.childText("timestamp"), "id", m.attr("id"));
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
		if (!accounts.containsKey(target)) {
			bounce(l, m, "404", "item-not-found");
			return;
		}
		String body = m.childText("body");
		Session s = null;
		if (body != null) {
			for (Session x : sessions) {
				if (!x.visitor.equals(target) || !x.agent.equals(l.user)) continue;
				if (x.id.equals(m.attr("id"))) {
					s = x;
					break;
				}
				if (s == null || x.active() || !s.active()) s = x; // newest open one, else the newest
			}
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
		for (KefuData.Agent a : wg.agents) {
			if (isAvailable(a.name)) return true;
		}
		return false;
	}

	private KefuData.Agent agent(String wg, String name) {
		KefuData.Workgroup w = data.workgroup(wg);
		return w == null ? null : w.agent(name);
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
		for (Session s : sessions) {
			if (s.id.equals(id) && s.visitor.equals(visitor) && s.wg.equals(wg)) return s;
		}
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
		j = j.trim();
		int slash = j.indexOf('/');
		String res = slash < 0 ? null : j.substring(slash + 1);
		String bare = slash < 0 ? j : j.substring(0, slash);
		int at = bare.indexOf('@');
		return new String[] {at < 0 ? null : bare.substring(0, at).toLowerCase(Locale.ROOT), bare.substring(at + 1).toLowerCase(Locale.ROOT), res};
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
