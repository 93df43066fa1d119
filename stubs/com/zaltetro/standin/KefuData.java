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

/** The parsed data file (format: see stubs/kefu-server-data.txt). Read once at start, then read-only. */
final class KefuData {

	static final class Agent {
		String workgroup, name, password, nickname, avatar;
	}

	static final class Question {
		String id, label, answer;
	}

	static final class Section {
		String workgroup, id, title;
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
			for (Agent a : agents) {
				if (a.name.equals(user)) return a;
			}
			return null;
		}

		Question question(String id) {
			for (Question q : questions) {
				if (q.id.equals(id)) return q;
			}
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
		String text;
		Path path = Paths.get(name);
		if (Files.isRegularFile(path)) {
			text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
		} else {
			String res = name.startsWith("/") ? name.substring(1) : name;
			ClassLoader cl = KefuData.class.getClassLoader();
			InputStream in = cl == null ? null : cl.getResourceAsStream(res);
			if (in == null) in = ClassLoader.getSystemResourceAsStream(res);
			if (in == null) throw new IOException("data file not found as a file or class path resource: " + name);
			try (InputStream s = in) {
				text = new String(s.readAllBytes(), StandardCharsets.UTF_8);
			}
		}
		return parse(text);
	}

	static KefuData parse(String text) {
		KefuData d = new KefuData();
		String[] lines = text.replace("\uFEFF", "").split("\r?\n");
		for (int n = 0; n < lines.length; n++) {
			String line = lines[n].trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			int colon = line.indexOf(':');
			if (colon < 0) throw bad(n, "expected 'kind: fields'");
			String kind = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
			String[] f = line.substring(colon + 1).split("\\|", -1);
			for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
			switch (kind) {
				case "appkey":
					d.appKeys.add(f[0]);
					break;
				case "workgroup": {
					Workgroup w = new Workgroup();
					w.name = f[0];
					if (f.length > 1 && !f[1].isEmpty()) w.welcome = f[1];
					if (f.length > 2 && !f[2].isEmpty()) w.maxChats = Integer.parseInt(f[2]);
					d.workgroups.put(w.name.toLowerCase(Locale.ROOT), w);
					break;
				}
				case "agent": {
					need(n, f, 3);
					Agent a = new Agent();
					a.workgroup = wg(d, n, f[0]).name;
					a.name = f[1].toLowerCase(Locale.ROOT);
					a.password = f[2];
					a.nickname = f.length > 3 ? f[3] : a.name;
					a.avatar = f.length > 4 ? f[4] : "";
					wg(d, n, f[0]).agents.add(a);
					d.agentPasswords.putIfAbsent(a.name, a.password);
					break;
				}
				case "question": {
					need(n, f, 4);
					if (!f[1].matches("[0-9]+") || f[1].matches("0[123]")) throw bad(n, "question id must be digits and not 01/02/03");
					Question q = new Question();
					q.id = f[1];
					q.label = f[2];
					q.answer = f[3];
					wg(d, n, f[0]).questions.add(q);
					break;
				}
				case "faq": {
					need(n, f, 3);
					Section s = new Section();
					s.workgroup = wg(d, n, f[0]).name;
					s.id = f[1];
					s.title = f[2];
					wg(d, n, f[0]).sections.add(s);
					d.sections.put(s.id, s);
					break;
				}
				case "faqitem": {
					need(n, f, 4);
					Section s = d.sections.get(f[0]);
					if (s == null) throw bad(n, "unknown FAQ section " + f[0]);
					s.items.add(new String[] {f[1], f[2], f[3]});
					break;
				}
				case "menu":
					need(n, f, 3);
					wg(d, n, f[0]).menu.add(new String[] {f[1], f[2]});
					break;
				default:
					throw bad(n, "unknown kind " + kind);
			}
		}
		return d;
	}

	private static Workgroup wg(KefuData d, int n, String name) {
		Workgroup w = d.workgroup(name);
		if (w == null) throw bad(n, "workgroup " + name + " must be declared first");
		return w;
	}

	private static void need(int n, String[] f, int count) {
		if (f.length < count) throw bad(n, "expected " + count + " fields separated by |");
	}

	private static IllegalArgumentException bad(int n, String why) {
		return new IllegalArgumentException("data file line " + (n + 1) + ": " + why);
	}
}
