/*
 * Stand-in for the app's backend (the /eas/... JSON API that com.solverix.util.NetworkUtils calls), which can't be had.
 * JDK HttpServer on 127.0.0.1:8080 (the hosts file's address for the app's host name), state in memory. Written from the app's callers only: every path answers
 * {"resultCode":"0","datas":...} with the fields that the app reads. The hosts file beside it maps the app's host
 * names to this machine. Each area's paths are in a class of its own (DeviceApi, ...), registered in start().
 */
package com.solverix.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class Backend {
	public static final int PORT = 8080;
	private static Backend running;

	/** One request: its path under /eas, its parameters (query, form or multipart) and uploaded files. */
	public static class Req {
		public String path;
		/** The URL's query as sent (null without one). */
		public String query;
		public final Map<String, String> params = new HashMap<String, String>();
		public final Map<String, byte[]> files = new HashMap<String, byte[]>();
		/** Every multipart part in order: its name and, for a file, its bytes (null for a text part). */
		public final List<Map.Entry<String, byte[]>> parts = new ArrayList<Map.Entry<String, byte[]>>();
		public String token;
		public User user;

		public String get(String name) {
			return params.get(name);
		}

		public String get(String name, String def) {
			String v = params.get(name);
			return v == null || v.length() == 0 ? def : v;
		}

		public int getInt(String name, int def) {
			try {
				return Integer.parseInt(params.get(name));
			} catch (Exception e) {
				return def;
			}
		}
	}

	/** A path's work: returns the whole answer (see ok() and code()). */
	public interface Route {
		JSONObject answer(Req req) throws Exception;
	}

	/** A registered user. */
	public static class User {
		public int id;
		public String number, name, phone, email, password, headUrl = "", mood = "";
		public int target = 3000;
		/** Profile fields and settings, by the names that the app sends */
		public final Map<String, String> info = new HashMap<String, String>();
	}

	/** A request to join a group (type "0", to the group's owner) or to be friends (type "1"). */
	public static class Apply {
		public int id, fromUserId, toUserId;
		public String type, groupId, content = "", status = "0";
		public long date = System.currentTimeMillis();
	}

	/** A system message to a user. */
	public static class Notice {
		public int id, userId;
		public String content;
		public long date = System.currentTimeMillis();
	}

	private final Map<String, Route> routes = new HashMap<String, Route>();
	private final Map<String, Boolean> needsLogin = new HashMap<String, Boolean>();
	public final List<User> users = new ArrayList<User>();
	public final Map<String, User> sessions = new HashMap<String, User>();
	public final Map<String, byte[]> uploads = new LinkedHashMap<String, byte[]>();
	public final List<Apply> applies = new ArrayList<Apply>();
	public final List<Notice> notices = new ArrayList<Notice>();
	/** Each path's last query string ("null" for none), as a proxy's log would show it */
	public final Map<String, String> queries = new HashMap<String, String>();
	public final DeviceApi device = new DeviceApi(this);
	public final UserApi user = new UserApi(this);
	public final SportsApi sports = new SportsApi(this);
	public final ProfileApi profile = new ProfileApi(this);
	public final FriendApi friend = new FriendApi(this);
	public final GroupApi group = new GroupApi(this);
	private HttpServer server;

	/** Starts the server once (tests and the start share it) and returns it. */
	public static synchronized Backend start() throws Exception {
		if (running == null) {
			Backend b = new Backend();
			// the address that the hosts file gives the app's host name (127.0.0.1)
			InetAddress host = InetAddress.getByName("api.service.example");
			b.server = HttpServer.create(new InetSocketAddress(host, PORT), 0);
			b.server.createContext("/", b::handle);
			b.server.setExecutor(Executors.newCachedThreadPool());
			b.server.start();
			running = b;
		}
		return running;
	}

	/** Registers a path (without /eas); login true answers resultCode "3" to a request without a session. */
	public void on(String path, boolean login, Route route) {
		routes.put(path, route);
		needsLogin.put(path, login);
	}

	public static JSONObject ok(Object datas) throws Exception {
		return new JSONObject().put("resultCode", "0").put("datas", datas == null ? new JSONObject() : datas);
	}

	public static JSONObject code(String resultCode) throws Exception {
		return new JSONObject().put("resultCode", resultCode).put("datas", new JSONObject());
	}

	public synchronized User findUser(String key) {
		for (User u : users) {
			if (key != null && (key.equals(String.valueOf(u.id)) || key.equals(u.number) || key.equals(u.phone)
					|| key.equals(u.email))) {
				return u;
			}
		}
		return null;
	}

	public synchronized String newSession(User u) {
		String token = UUID.randomUUID().toString().replace("-", "");
		sessions.put(token, u);
		return token;
	}

	public String url(String path) {
		return "http://api.service.example:" + PORT + "/eas/" + path;
	}

	private void handle(HttpExchange ex) {
		try {
			Req req = new Req();
			String path = ex.getRequestURI().getRawPath().replaceAll("/+", "/");
			req.path = path.startsWith("/eas/") ? path.substring(4) : path;
			req.query = ex.getRequestURI().getRawQuery();
			parseQuery(req.query, req.params);
			byte[] body = readAll(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data")) {
				parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).split(";")[0], req);
			} else if (body.length > 0) {
				parseQuery(new String(body, StandardCharsets.UTF_8), req.params);
			}
			String cookie = ex.getRequestHeaders().getFirst("Cookie");
			if (cookie != null && cookie.contains("JSESSIONID=")) {
				req.token = cookie.substring(cookie.indexOf("JSESSIONID=") + 11).split(";")[0].trim();
				synchronized (this) {
					req.user = sessions.get(req.token);
				}
			}
			if (req.path.startsWith("/files/")) {
				byte[] data = uploads.get(req.path.substring(7));
				send(ex, data == null ? 404 : 200, data == null ? new byte[0] : data);
				return;
			}
			Route route = routes.get(req.path);
			JSONObject answer;
			if (route == null) {
				send(ex, 404, new byte[0]);
				return;
			} else if (Boolean.TRUE.equals(needsLogin.get(req.path)) && req.user == null) {
				answer = code("3");
			} else {
				synchronized (this) {
					queries.put(req.path, String.valueOf(req.query));
					answer = route.answer(req);
				}
			}
			send(ex, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, new byte[0]);
			} catch (Exception ignored) {
			}
		}
	}

	private static void send(HttpExchange ex, int status, byte[] data) throws Exception {
		ex.getResponseHeaders().set("Content-Type", (data.length > 0 && data[0] == '<' ? "text/html" : "application/json") + ";charset=utf-8");
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		if (data.length > 0) {
			OutputStream os = ex.getResponseBody();
			os.write(data);
			os.close();
		}
		ex.close();
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static void parseQuery(String query, Map<String, String> into) throws Exception {
		if (query == null || query.length() == 0) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			into.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	/** Splits a multipart body into text parameters and files (a part with a filename). */
	private static void parseMultipart(byte[] body, String boundary, Req req) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--" + boundary.replace("\"", ""))) {
			int head = part.indexOf("\r\n\r\n");
			if (head < 0) {
				continue;
			}
			String headers = part.substring(0, head);
			String value = part.substring(head + 4);
			if (value.endsWith("\r\n")) {
				value = value.substring(0, value.length() - 2);
			}
			String name = attribute(headers, "name");
			byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
			req.parts.add(new java.util.AbstractMap.SimpleEntry<String, byte[]>(name, attribute(headers, "filename") != null ? bytes : null));
			if (attribute(headers, "filename") != null) {
				req.files.put(name, bytes);
			} else if (name != null) {
				req.params.put(name, new String(bytes, StandardCharsets.UTF_8));
			}
		}
	}

	private static String attribute(String headers, String key) {
		int i = headers.indexOf(" " + key + "=\"");
		if (i < 0) {
			i = headers.indexOf(";" + key + "=\"");
		}
		if (i < 0) {
			return null;
		}
		int start = i + key.length() + 3;
		return headers.substring(start, headers.indexOf('"', start));
	}

	public synchronized Apply apply(String type, int fromUserId, int toUserId, String groupId, String content) {
		Apply a = new Apply();
		a.id = applies.size() + 1;
		a.type = type;
		a.fromUserId = fromUserId;
		a.toUserId = toUserId;
		a.groupId = groupId;
		a.content = content == null ? "" : content;
		applies.add(a);
		return a;
	}

	public synchronized void notice(int userId, String content) {
		Notice n = new Notice();
		n.id = notices.size() + 1;
		n.userId = userId;
		n.content = content;
		notices.add(n);
	}

	/** Keeps an uploaded file and gives the URL that serves it back. */
	public synchronized String keepFile(byte[] data, String ext) {
		String name = UUID.randomUUID().toString().replace("-", "") + ext;
		uploads.put(name, data);
		return url("files/" + name);
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("replacement server on port " + PORT);
		Thread.currentThread().join();
	}
}
