// Stand-in for the customer-service server the SDK talks to: the data file it serves (workgroups, agents, robot, FAQ, menu, app keys).
package com.zaltetro.standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** The parsed data file (format: the header of stubs/kefu-server-data.txt). Read once at start, then read-only. */
final class KefuData {

	static final class Agent {
		String name, password, nickname, avatar;
	}

	static final class Question {
		String id, label, answer;
	}

	static final class Section {
		String id, title;
		final List<String[]> items = new ArrayList<>(); // {id, question, answer}
	}

	static final class Workgroup {
		String name, welcome = "none";
		int maxChats = 5;
		final List<Agent> agents = new ArrayList<>();
		final List<Question> questions = new ArrayList<>();
		final List<Section> sections = new ArrayList<>();
		final List<String[]> menu = new ArrayList<>(); // {label, url}

		Agent agent(String user) {
			for (Agent a : agents)
				if (a.name.equals(user)) return a;
			return null;
		}

		Question question(String id) {
			for (Question q : questions)
				if (q.id.equals(id)) return q;
			return null;
		}
	}

	final Set<String> appKeys = new LinkedHashSet<>();
	final Map<String, Workgroup> workgroups = new LinkedHashMap<>(); // by lower-case name
	final Map<String, Section> sections = new LinkedHashMap<>();
	final Map<String, String> agentPasswords = new LinkedHashMap<>(); // lower-case user -> password

	Workgroup workgroup(String name) {
		return name == null ? null : workgroups.get(name.toLowerCase(Locale.ROOT));
	}

	/** Reads a file path, else a class path resource (default: kefu-server-data.txt). */
	static KefuData load(String resourceOrPath) throws IOException {
		String name = resourceOrPath == null || resourceOrPath.isEmpty() ? "kefu-server-data.txt" : resourceOrPath;
		Path path = Paths.get(name);
		if (Files.isRegularFile(path)) return parse(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
		String res = name.startsWith("/") ? name.substring(1) : name;
		InputStream in = KefuData.class.getClassLoader() == null ? null : KefuData.class.getClassLoader().getResourceAsStream(res);
		if (in == null) in = ClassLoader.getSystemResourceAsStream(res);
		if (in == null) throw new IOException("data file not found as a file or class path resource: " + name);
		try (InputStream s = in) {
			return parse(new String(s.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	static KefuData parse(String text) {
		KefuData d = new KefuData();
		String[] lines = text.replace("\uFEFF", "").split("\r?\n");
		for (int n = 0; n < lines.length; n++) {
			String line = lines[n].trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			int colon = line.indexOf(':');
			String kind = colon < 0 ? "" : line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
			String[] f = line.substring(colon + 1).split("\\|", -1);
			for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
			if (!List.of("appkey", "workgroup", "agent", "question", "faq", "faqitem", "menu").contains(kind)) throw bad(n, "unknown kind '" + kind + "'");
			int need = kind.equals("appkey") || kind.equals("workgroup") ? 1 : kind.equals("agent") || kind.equals("faq") || kind.equals("menu") ? 3 : 4;
			if (f.length < need || f[0].isEmpty()) throw bad(n, "expected 'kind: field | field ...' with " + need + " fields");
			Workgroup w = d.workgroup(f[0]);
			if (w == null && !kind.equals("appkey") && !kind.equals("workgroup") && !kind.equals("faqitem")) throw bad(n, "declare workgroup " + f[0] + " first");
			switch (kind) {
				case "appkey":
					d.appKeys.add(f[0]);
					break;
				case "workgroup":
					w = new Workgroup();
					w.name = f[0];
					if (f.length > 1 && !f[1].isEmpty()) w.welcome = f[1];
					if (f.length > 2 && !f[2].isEmpty()) w.maxChats = Integer.parseInt(f[2]);
					d.workgroups.put(w.name.toLowerCase(Locale.ROOT), w);
					break;
				case "agent":
					Agent a = new Agent();
					a.name = f[1].toLowerCase(Locale.ROOT);
					a.password = f[2];
					a.nickname = f.length > 3 && !f[3].isEmpty() ? f[3] : a.name;
					a.avatar = f.length > 4 ? f[4] : "";
					w.agents.add(a);
					d.agentPasswords.putIfAbsent(a.name, a.password);
					break;
				case "question":
					if (!f[1].matches("[0-9]+") || f[1].matches("0[123]")) throw bad(n, "question id must be digits and not 01/02/03");
					Question q = new Question();
					q.id = f[1];
					q.label = f[2];
					q.answer = f[3];
					w.questions.add(q);
					break;
				case "faq":
					Section s = new Section();
					s.id = f[1];
					s.title = f[2];
					w.sections.add(s);
					d.sections.put(s.id, s);
					break;
				case "faqitem":
					if (!d.sections.containsKey(f[0])) throw bad(n, "unknown FAQ section " + f[0]);
					d.sections.get(f[0]).items.add(new String[] {f[1], f[2], f[3]});
					break;
				default: // menu
					w.menu.add(new String[] {f[1], f[2]});
			}
		}
		return d;
	}

	private static IllegalArgumentException bad(int n, String why) {
		return new IllegalArgumentException("data file line " + (n + 1) + ": " + why);
	}
}
