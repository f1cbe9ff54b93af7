/*
 * Stands in for the app's own cloud server (accounts, captchas, SMS codes, feedback, the version
 * record with its download, and each user's backed-up contacts and messages), which cannot be had.
 * The start runner and the tests run it in the same JVM on 127.0.0.1 and point the app's
 * server_address setting at it. It speaks what the pages send and read: form or JSON posts to
 * /api/..., replies {"code":..,"msg":"..","data":{..,"list":[..]}} in UTF-8, the session in a
 * cookie with Path=/. An SMS code it "sends" is kept for the caller instead of reaching a phone.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs a small HTTP server on the loopback address at a free port, built by start(), whose single
 * root handler passes every exchange to serve(), which is synchronized like the test-facing
 * getters and setters, so users, sessions, captchas, SMS codes, feedback and the version record
 * all share one lock. serve() collapses repeated slashes in the path and reads the body. It finds
 * or creates the session named by the sid cookie, and answers a path set through setFailing with
 * status 500. It serves /download/ and /api/vcode directly. Otherwise it merges query and
 * form-body parameters, applies the same 500 check to cmd, and dispatches by path to a handler
 * that builds a {code,msg,data} JSON reply. A login or registration needs an /api/vcode captcha
 * fetched earlier in the same session, and each captcha is removed when checked. A password reset
 * needs /api/sms first.
 */
public class CloudServer {
	/** A feedback entry as the server received it. */
	public static final class Feedback {
		public final String content;
		public final String tel;
		/** The logged-in account that sent it, or "". */
		public final String account;

		Feedback(String content, String tel, String account) {
			this.content = content;
			this.tel = tel;
			this.account = account;
		}
	}

	private static final class User {
		String psdHash;		// upper-case hex MD5 of phone + password, as PageLogin hashes it
		final List<JSONObject> contacts = new ArrayList<JSONObject>();
		final List<String> contactDays = new ArrayList<String>();	// the day each contact arrived
		final List<JSONObject> messages = new ArrayList<JSONObject>();
		final List<JSONObject> calllogs = new ArrayList<JSONObject>();
	}

	private static final class Session {
		final Map<String, String> captcha = new HashMap<String, String>();	// type -> code
		String user;			// logged-in phone
		String smsPhone;		// phone an SMS code was sent to (forgotten password)
		String smsCode;
	}

	private static final String COOKIE = "sid";
	private static final String APK_TYPE = "application/vnd.android.package-archive";
	private static final String[] DIGITS = {
		"01110100011001110101110011000101110", "00100011000010000100001000010001110",
		"01110100010000100010001000100011111", "11111000100010000010000011000101110",
		"00010001100101010010111110001000010", "11111100001111000001000011000101110",
		"00110010001000011110100011000101110", "11111000010001000100010000100001000",
		"01110100011000101110100011000101110", "01110100011000101111000010001001100" };

	private final HttpServer mServer;
	private final SecureRandom mRandom = new SecureRandom();
	private final Map<String, User> mUsers = new HashMap<String, User>();
	private final Map<String, Session> mSessions = new HashMap<String, Session>();
	private final Map<String, String> mLastCaptcha = new HashMap<String, String>();
	private final Map<String, String> mLastSmsCode = new HashMap<String, String>();
	private final List<Feedback> mFeedback = new ArrayList<Feedback>();
	private String mVersionNum;
	private String mVersionTime;
	private String mVersionCoerce;
	private String mVersionFile;
	private byte[] mVersionBytes;
	private int mDownloads;
	private int mVersionChecks;
	private String mFailing;		// a path or cmd answered with status 500, or null
	private int mFailures;

	private CloudServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serve(exchange);
				} finally {
					exchange.close();
				}
			}
		});
		// The released version, the same as the app's own versionName: nothing newer to offer.
		setVersion("1.0", "0", packageFile("1.0"));
	}

	/** Starts a server on 127.0.0.1 on a free port. */
	public static CloudServer start() {
		try {
			CloudServer server = new CloudServer();
			server.mServer.start();
			return server;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/** host:port, the value for the app's server_address setting. */
	public String getAddress() {
		return "127.0.0.1:" + getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	// ---- what a test reads or sets ----

	/** The code in the last captcha image served for type (login, reg, forget). */
	public synchronized String getCaptcha(String type) {
		return mLastCaptcha.get(type);
	}

	/** The last SMS code "sent" to phone. */
	public synchronized String getSmsCode(String phone) {
		return mLastSmsCode.get(phone);
	}

	public synchronized List<Feedback> getFeedback() {
		return new ArrayList<Feedback>(mFeedback);
	}

	public synchronized boolean hasUser(String phone) {
		return mUsers.containsKey(phone);
	}

	/** Creates an account, as a registration would. */
	public synchronized void addUser(String phone, String password) {
		User user = new User();
		user.psdHash = md5(phone + password);
		mUsers.put(phone, user);
	}

	/** Whether password is phone's current password. */
	public synchronized boolean checkPassword(String phone, String password) {
		User user = mUsers.get(phone);
		return user != null && user.psdHash.equals(md5(phone + password));
	}

	/** The contacts stored for phone, as the app sent them. */
	public synchronized List<JSONObject> getContacts(String phone) {
		User user = mUsers.get(phone);
		return user == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(user.contacts);
	}

	/** The messages stored for phone, as the app sent them. */
	public synchronized List<JSONObject> getMessages(String phone) {
		User user = mUsers.get(phone);
		return user == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(user.messages);
	}

	/** Publishes a version: num (compared with the app's versionName), coerce ("0" or "1"), its file. */
	public synchronized void setVersion(String num, String coerce, byte[] file) {
		mVersionNum = num;
		mVersionCoerce = coerce;
		mVersionTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		mVersionFile = "dialer-" + num + ".apk";
		mVersionBytes = file.clone();
	}

	public synchronized byte[] getVersionFile() {
		return mVersionBytes.clone();
	}

	/** Answers each request for a path (e.g. "/api/vcode") or cmd (e.g. "add") with status 500, until null. */
	public synchronized void setFailing(String pathOrCmd) {
		mFailing = pathOrCmd;
	}

	/** How many requests were answered with status 500. */
	public synchronized int getFailures() {
		return mFailures;
	}

	/** How many times the app asked for the newest version. */
	public synchronized int getVersionChecks() {
		return mVersionChecks;
	}

	/** How many times the version file was downloaded. */
	public synchronized int getDownloads() {
		return mDownloads;
	}

	/** A small archive standing for the package of version num. */
	public static byte[] packageFile(String num) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(out);
			zip.putNextEntry(new ZipEntry("version.txt"));
			zip.write(num.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
			zip.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	// ---- serving ----

	private synchronized void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath().replaceAll("/+", "/");
		byte[] body = readAll(exchange.getRequestBody());
		Session session = session(exchange);
		if (fail(exchange, path)) {
			return;
		}

		if (path.startsWith("/download/")) {
			if ("GET".equals(exchange.getRequestMethod()) && path.equals("/download/" + mVersionFile)) {
				mDownloads++;
				send(exchange, 200, APK_TYPE, mVersionBytes);
			} else {
				send(exchange, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
			}
			return;
		}
		if (path.equals("/api/vcode")) {
			Map<String, String> query = new HashMap<String, String>();
			parseForm(exchange.getRequestURI().getRawQuery(), "UTF-8", query);
			String type = value(query, "type");
			String code = randomDigits(4);
			session.captcha.put(type, code);
			mLastCaptcha.put(type, code);
			send(exchange, 200, "image/png", captchaImage(code));
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		parseForm(exchange.getRequestURI().getRawQuery(), "UTF-8", params);
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
			parseForm(new String(body, StandardCharsets.ISO_8859_1), charset(contentType), params);
		}
		String cmd = value(params, "cmd");
		if (fail(exchange, cmd)) {
			return;
		}

		JSONObject reply;
		try {
			if (path.equals("/api/user")) {
				reply = user(session, cmd, params);
			} else if (path.equals("/api/sms")) {
				reply = sms(session, params);
			} else if (path.equals("/api/feedback")) {
				reply = feedback(session, cmd, params);
			} else if (path.equals("/api/version")) {
				reply = version(exchange, cmd);
			} else if (path.equals("/api/contact")) {
				reply = contact(session, cmd, params, body);
			} else if (path.equals("/api/message")) {
				reply = message(session, cmd, params, body);
			} else if (path.equals("/api/calllog")) {
				reply = calllog(session, cmd, params);
			} else {
				send(exchange, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
		} catch (JSONException e) {
			reply = reply(-14, "数据格式错误", null);
		}
		send(exchange, 200, "application/json; charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	private boolean fail(HttpExchange exchange, String pathOrCmd) throws IOException {
		if (!pathOrCmd.equals(mFailing)) {
			return false;
		}
		mFailures++;
		send(exchange, 500, "text/plain; charset=UTF-8", "server error".getBytes(StandardCharsets.UTF_8));
		return true;
	}

	private JSONObject user(Session session, String cmd, Map<String, String> params) throws JSONException {
		String phone = value(params, "pn");
		if ("reg".equals(cmd)) {
			String password = value(params, "p");
			if (!phone.matches("\\d{11}") || password.equals("")) {
				return reply(-1, "参数错误", null);
			}
			if (!checkCaptcha(session, "reg", value(params, "v"))) {
				return reply(-1, "验证码错误", null);
			}
			if (mUsers.containsKey(phone)) {
				return reply(101, "该号码已注册", null);
			}
			addUser(phone, password);
			return reply(0, "注册成功", null);
		} else if ("login".equals(cmd)) {
			String code = value(params, "v");
			if (!checkCaptcha(session, "login", code)) {
				return reply(-1, "验证码错误", null);
			}
			User user = mUsers.get(phone);
			if (user == null || !md5(user.psdHash + code).equals(value(params, "p"))) {
				return reply(-5, "账号或密码错误", null);
			}
			session.user = phone;
			return reply(0, "登录成功", null);
		} else if ("forget".equals(cmd)) {
			String password = value(params, "p");
			if (session.smsCode == null) {
				return reply(-1, "请先获取短信验证码", null);
			}
			if (!session.smsCode.equals(value(params, "m"))) {
				return reply(-1, "短信验证码错误", null);
			}
			if (password.equals("")) {
				return reply(-1, "参数错误", null);
			}
			mUsers.get(session.smsPhone).psdHash = md5(session.smsPhone + password);
			session.smsCode = null;
			return reply(0, "密码修改成功", null);
		}
		return reply(-13, "未知命令", null);
	}

	private JSONObject sms(Session session, Map<String, String> params) throws JSONException {
		String phone = value(params, "pn");
		if (!checkCaptcha(session, "forget", value(params, "v"))) {
			return reply(-1, "验证码错误", null);
		}
		if (!mUsers.containsKey(phone)) {
			return reply(-10, "该号码未注册", null);
		}
		String code = randomDigits(6);
		session.smsPhone = phone;
		session.smsCode = code;
		mLastSmsCode.put(phone, code);
		return reply(0, "短信验证码已发送", null);
	}

	private JSONObject feedback(Session session, String cmd, Map<String, String> params) throws JSONException {
		if (!"add".equals(cmd)) {
			return reply(-13, "未知命令", null);
		}
		String content = value(params, "content");
		String tel = value(params, "tel");
		if (content.equals("") || tel.equals("")) {
			return reply(-1, "参数错误", null);
		}
		mFeedback.add(new Feedback(content, tel, session.user == null ? "" : session.user));
		return reply(0, "反馈成功", null);
	}

	private JSONObject version(HttpExchange exchange, String cmd) throws JSONException {
		if (!"upd".equals(cmd)) {
			return reply(-13, "未知命令", null);
		}
		mVersionChecks++;
		String host = exchange.getRequestHeaders().getFirst("Host");
		JSONObject data = new JSONObject();
		data.put("num", mVersionNum);
		data.put("url", "http://" + (host == null ? getAddress() : host) + "/download/" + mVersionFile);
		data.put("time", mVersionTime);
		data.put("coerce", mVersionCoerce);
		return reply(0, "获取成功", data);
	}

	private JSONObject contact(Session session, String cmd, Map<String, String> params, byte[] body) throws JSONException {
		User user = session.user == null ? null : mUsers.get(session.user);
		if (user == null) {
			return reply(1, "请先登录", null);
		}
		if ("delRange".equals(cmd)) {
			String begin = value(params, "begin");
			String end = value(params, "end");
			int count = 0;
			for (int i = user.contacts.size() - 1; i >= 0; i--) {
				String day = user.contactDays.get(i);
				if (day.compareTo(begin) >= 0 && (end.equals("") || day.compareTo(end) <= 0)) {
					user.contacts.remove(i);
					user.contactDays.remove(i);
					count++;
				}
			}
			return reply(0, "删除成功", new JSONObject().put("count", count));
		} else if ("addRange".equals(cmd)) {
			JSONArray array = new JSONArray(new String(body, StandardCharsets.UTF_8));
			String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				int old = indexOf(user.contacts, "cid", item.optString("cid"));
				if (old >= 0) {
					user.contacts.remove(old);
					user.contactDays.remove(old);
				}
				user.contacts.add(item);
				user.contactDays.add(today);
			}
			return reply(0, "添加成功", new JSONObject().put("count", array.length()));
		} else if ("all".equals(cmd)) {
			return reply(0, "获取成功", page(user.contacts, params, 20));
		}
		return reply(-13, "未知命令", null);
	}

	private JSONObject message(Session session, String cmd, Map<String, String> params, byte[] body) throws JSONException {
		User user = session.user == null ? null : mUsers.get(session.user);
		if (user == null) {
			return reply(1, "请先登录", null);
		}
		if ("del".equals(cmd)) {
			Set<String> mids = new HashSet<String>(Arrays.asList(value(params, "mid").split(",")));
			int count = 0;
			for (int i = user.messages.size() - 1; i >= 0; i--) {
				if (mids.contains(user.messages.get(i).optString("MID"))) {
					user.messages.remove(i);
					count++;
				}
			}
			return reply(0, "删除成功", new JSONObject().put("count", count));
		} else if ("add".equals(cmd)) {
			JSONArray array = new JSONArray(new String(body, StandardCharsets.UTF_8));
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				int old = indexOf(user.messages, "MID", item.optString("MID"));
				if (old >= 0) {
					user.messages.remove(old);
				}
				user.messages.add(item);
			}
			return reply(0, "添加成功", new JSONObject().put("count", array.length()));
		} else if ("all".equals(cmd)) {
			return reply(0, "获取成功", page(user.messages, params, 20));
		}
		return reply(-13, "未知命令", null);
	}

	private JSONObject calllog(Session session, String cmd, Map<String, String> params) throws JSONException {
		User user = session.user == null ? null : mUsers.get(session.user);
		if (user == null) {
			return reply(1, "请先登录", null);
		}
		if ("all".equals(cmd)) {
			return reply(0, "获取成功", page(user.calllogs, params, 20));
		}
		return reply(-13, "未知命令", null);
	}

	/** One page of items: total is the number of pages; an empty or bad page is the first. */
	private static JSONObject page(List<JSONObject> items, Map<String, String> params, int defaultSize) throws JSONException {
		int page = number(value(params, "page"), 1);
		int size = number(value(params, "page_size"), defaultSize);
		JSONArray list = new JSONArray();
		for (int i = (page - 1) * size; i < items.size() && i < page * size; i++) {
			list.put(items.get(i));
		}
		JSONObject data = new JSONObject();
		data.put("total", (items.size() + size - 1) / size);
		data.put("page", page);
		data.put("page_size", size);
		data.put("list", list);
		return data;
	}

	private static JSONObject reply(int code, String msg, JSONObject data) {
		try {
			if (data == null) {
				data = new JSONObject();
			}
			if (!data.has("list")) {
				data.put("list", new JSONArray());
			}
			JSONObject reply = new JSONObject();
			reply.put("code", code);
			reply.put("msg", msg);
			reply.put("data", data);
			return reply;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A captcha serves for one check. */
	private static boolean checkCaptcha(Session session, String type, String code) {
		String expected = session.captcha.remove(type);
		return expected != null && expected.equalsIgnoreCase(code);
	}

	private Session session(HttpExchange exchange) {
		List<String> cookies = exchange.getRequestHeaders().get("Cookie");
		if (cookies != null) {
			for (String header : cookies) {
				for (String cookie : header.split(";")) {
					String[] pair = cookie.trim().split("=", 2);
					if (pair.length == 2 && pair[0].equals(COOKIE) && mSessions.containsKey(pair[1])) {
						return mSessions.get(pair[1]);
					}
				}
			}
		}
		byte[] id = new byte[16];
		mRandom.nextBytes(id);
		String sid = hex(id);
		Session session = new Session();
		mSessions.put(sid, session);
		exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + sid + "; Path=/");
		return session;
	}

	/** The code drawn in dark digits on a light ground, with a few stray dots. */
	private byte[] captchaImage(String code) throws IOException {
		int scale = 4;
		int width = code.length() * 7 * scale + 2 * scale;
		int height = 11 * scale;
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, 0xF2F2E6);
			}
		}
		for (int n = 0; n < code.length(); n++) {
			String glyph = DIGITS[code.charAt(n) - '0'];
			int left = scale + n * 7 * scale + scale;
			int top = 2 * scale + (n % 2 == 0 ? -scale / 2 : scale / 2);
			for (int i = 0; i < glyph.length(); i++) {
				if (glyph.charAt(i) == '1') {
					for (int dy = 0; dy < scale; dy++) {
						for (int dx = 0; dx < scale; dx++) {
							image.setRGB(left + (i % 5) * scale + dx, top + (i / 5) * scale + dy, 0x1A237E);
						}
					}
				}
			}
		}
		for (int i = 0; i < 40; i++) {
			image.setRGB(mRandom.nextInt(width), mRandom.nextInt(height), 0x9E9E9E);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private String randomDigits(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.append((char) ('0' + mRandom.nextInt(10)));
		}
		return sb.toString();
	}

	private static int indexOf(List<JSONObject> items, String key, String value) {
		for (int i = 0; i < items.size(); i++) {
			if (!value.equals("") && value.equals(items.get(i).optString(key))) {
				return i;
			}
		}
		return -1;
	}

	private static int number(String text, int fallback) {
		try {
			int n = Integer.parseInt(text.trim());
			return n > 0 ? n : fallback;
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static String value(Map<String, String> params, String key) {
		String value = params.get(key);
		return value == null ? "" : value;
	}

	private static String charset(String contentType) {
		for (String part : contentType.split(";")) {
			part = part.trim();
			if (part.toLowerCase().startsWith("charset=")) {
				return part.substring("charset=".length()).replace("\"", "");
			}
		}
		return "UTF-8";
	}

	private static void parseForm(String text, String charset, Map<String, String> into) throws IOException {
		if (text == null || text.equals("")) {
			return;
		}
		for (String pair : text.split("&")) {
			if (pair.equals("")) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(key, charset), URLDecoder.decode(value, charset));
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			exchange.getResponseBody().write(bytes);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	static String md5(String text) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}
}
