// A stand-in of the app's server, not the real one (see the class comment).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A STAND-IN of the app's server, not the real one (which can't be had here). It is a small HTTP
 * server on 127.0.0.1:{@link #PORT}, the address every server.* property in res/raw/server names.
 * It keeps accounts, band bindings, settings and sleep records in memory and answers the app's
 * calls from them with JSON {"result": "0" or a code, "message": "...", "data": ...}.
 *
 * Tests: AppServerStub.start() (a fresh, empty state each start; waits up to 5 minutes while another
 * process holds the port), AppServerStub.stop() after each test, which frees the port.
 * AppServerStub.register(email, password) makes an account and returns its userId;
 * AppServerStub.userData(email) gives the account as the login reply carries it.
 * By hand: java -cp <classes>:<android-all jar> server.AppServerStub (runs until stopped).
 *
 * Result codes: 4001 e-mail already registered, 4003 wrong e-mail or password, 1111 old password
 * wrong, 7794 nickname used by another account, 7789 band not bound, 7782 band bound to another
 * account, 7795 account already has a band of that type, 7784 band not bound to this account,
 * 9999 unknown account or bad request.
 */
public class AppServerStub {

	public static final int PORT = 47123;

	private static AppServerStub sRunning;

	interface Call {
		JSONObject answer(Map<String, String> p) throws JSONException;
	}

	static class Account {
		String userId, email, password;
		JSONObject fields = new JSONObject(); // profile, goals and settings as last sent
		Map<String, String> bands = new LinkedHashMap<String, String>(); // watchId -> watchType
		TreeMap<Long, JSONObject> sleep = new TreeMap<Long, JSONObject>(); // startTime -> record
	}

	private final HttpServer mServer;
	private final Map<String, Account> mAccounts = new HashMap<String, Account>(); // by userId
	private final Map<String, String> mOwners = new HashMap<String, String>(); // watchId -> userId
	private String mNewestFirmware = "";

	private AppServerStub(HttpServer server) {
		mServer = server;
		route("/sport/api/register", p -> {
			String email = p.get("email");
			if (email == null || "".equals(email) || p.get("password") == null) return reply("9999", null);
			if (byEmail(email) != null) return reply("4001", null);
			return reply("0", data(add(email, p.get("password"))));
		});
		route("/sport/api/login", p -> {
			Account a = byEmail(p.get("email"));
			if (a == null || !a.password.equals(p.get("password"))) return reply("4003", null);
			return reply("0", data(a));
		});
		route("/sport/api/modify_password", p -> {
			Account a = mAccounts.get(p.get("accountId"));
			if (a == null) return reply("9999", null);
			if (!a.password.equals(p.get("oldPassword"))) return reply("1111", null);
			a.password = p.get("newPassword");
			return reply("0", null);
		});
		route("/sport/api/set_user_info", p -> {
			JSONObject info = new JSONObject(p.get("userInfo"));
			Account a = mAccounts.get(info.optString("userId"));
			if (a == null) return reply("9999", null);
			String nick = info.optString("nickName");
			for (Account o : mAccounts.values()) {
				if (o != a && !"".equals(nick) && nick.equals(o.fields.optString("nickName"))) return reply("7794", null);
			}
			for (String k : new String[] { "userName", "gender", "height", "heightUnit", "weight", "weightUnit", "birthDay", "nickName", "imgUrl" }) {
				a.fields.put(k, info.optString(k));
			}
			return reply("0", null);
		});
		route("/sport/api/device_check", p -> {
			String owner = mOwners.get(p.get("watchId"));
			if (owner == null) return reply("7789", null);
			return reply("0", new JSONObject().put("email", mAccounts.get(owner).email));
		});
		route("/sport/api/device_bind", p -> {
			Account a = mAccounts.get(p.get("userId"));
			String watchId = p.get("watchId"), type = p.get("watchType");
			if (a == null || watchId == null || "".equals(watchId)) return reply("9999", null);
			String owner = mOwners.get(watchId);
			if (owner != null && !owner.equals(a.userId)) {
				return reply("7782", new JSONObject().put("email", mAccounts.get(owner).email));
			}
			if (owner == null && a.bands.containsValue(type)) return reply("7795", null);
			a.bands.remove(watchId);
			a.bands.put(watchId, type); // the last one bound is the default
			mOwners.put(watchId, a.userId);
			return reply("0", null);
		});
		route("/sport/api/device_unbind", p -> {
			Account a = mAccounts.get(p.get("userId"));
			if (a == null || !a.bands.containsKey(p.get("watchId"))) return reply("7784", null);
			a.bands.remove(p.get("watchId"));
			mOwners.remove(p.get("watchId"));
			return reply("0", null);
		});
		route("/sport/api/upload_firmware_version", p -> {
			String ver = p.get("firmwareVersion");
			if (!mOwners.containsKey(p.get("watchId")) || ver == null) return reply("9999", null);
			if ("".equals(mNewestFirmware) || Double.parseDouble(ver) > Double.parseDouble(mNewestFirmware)) {
				mNewestFirmware = ver;
			}
			return reply("0", null);
		});
		route("/common/api/get_firmware_info", p -> reply("0", new JSONObject().put("version", mNewestFirmware)));
		// Goals and sleep goal: the user id is also the last part of the path.
		route("/api/sport-info/target/set", p -> {
			Account a = mAccounts.get(p.get("personId"));
			if (a == null) return reply("9999", null);
			for (String k : new String[] { "stepsTarget", "distanceTarget", "activeTimeTarget", "caloriesTarget", "sleepTarget" }) {
				a.fields.put(k, p.get(k));
			}
			return reply("0", null);
		});
		route("/api/sport-info/sleep-target/set", p -> {
			Account a = mAccounts.get(p.get("personId"));
			if (a == null) return reply("9999", null);
			a.fields.put("sleepTarget", p.get("target"));
			return reply("0", null);
		});
		route("/api/sport-info/notice/set", p -> setting(p, "notice"));
		route("/api/sport-info/sleep-time/set", p -> setting(p, "sleepTime"));
		route("/api/sport-info/stay-remind/set", p -> setting(p, "stayRemind"));
		route("/sport/api/upload_sleep_data", p -> {
			Account a = mAccounts.get(p.get("userId"));
			if (a == null || p.get("data") == null) return reply("9999", null);
			JSONArray records = new JSONArray(p.get("data"));
			for (int i = 0; i < records.length(); i++) {
				JSONObject r = records.getJSONObject(i);
				long start = r.getLong("startTime");
				if (!a.sleep.containsKey(start)) {
					a.sleep.put(start, new JSONObject().put("id", r.getInt("id")).put("status", r.getInt("status")).put("startTime", start));
				}
			}
			return reply("0", null);
		});
		route("/sport/api/get_sleep_data", p -> {
			Account a = mAccounts.get(p.get("userId"));
			if (a == null) return reply("9999", null);
			JSONArray details = new JSONArray();
			for (JSONObject r : a.sleep.subMap(Long.parseLong(p.get("startTime")), Long.parseLong(p.get("endTime"))).values()) {
				details.put(r);
			}
			JSONArray data = new JSONArray();
			if (details.length() > 0) {
				long first = details.getJSONObject(0).getLong("startTime");
				long last = details.getJSONObject(details.length() - 1).getLong("startTime");
				data.put(new JSONObject().put("totalDuration", (last - first) / 60000.0).put("details", details));
			}
			return reply("0", data);
		});
	}

	/** Starts a fresh server on 127.0.0.1:PORT, stopping a running one first. */
	public static synchronized void start() throws IOException {
		stop();
		HttpServer server = null;
		// Another test process on this machine may hold the port for a while: wait for it.
		for (int i = 0; server == null; i++) {
			try {
				server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
			} catch (BindException e) {
				if (i >= 1500) throw e;
				try {
					Thread.sleep(200);
				} catch (InterruptedException ie) {
					throw e;
				}
			}
		}
		sRunning = new AppServerStub(server);
		server.start();
	}

	public static synchronized void stop() {
		if (sRunning != null) {
			sRunning.mServer.stop(0);
			sRunning = null;
		}
	}

	/** Makes an account as the registration call does and returns its userId. */
	public static synchronized String register(String email, String password) {
		return sRunning.add(email, password).userId;
	}

	/** The account with this e-mail as the login reply carries it, or null. */
	public static synchronized JSONObject userData(String email) throws JSONException {
		Account a = sRunning.byEmail(email);
		return a == null ? null : sRunning.data(a);
	}

	/** The newest band firmware version the app has reported. */
	public static synchronized String newestFirmware() {
		return sRunning.mNewestFirmware;
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("App server stand-in on http://127.0.0.1:" + PORT);
	}

	private void route(String path, Call call) {
		mServer.createContext(path, ex -> {
			String text;
			synchronized (AppServerStub.class) {
				try {
					text = call.answer(form(ex)).toString();
				} catch (Exception e) {
					text = "{\"result\":\"9999\",\"message\":\"" + e.getClass().getSimpleName() + "\",\"data\":\"\"}";
				}
			}
			byte[] out = text.getBytes("UTF-8");
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			ex.sendResponseHeaders(200, out.length);
			OutputStream os = ex.getResponseBody();
			os.write(out);
			os.close();
		});
	}

	/** The form fields of a POST body or a GET query. */
	private static Map<String, String> form(HttpExchange ex) throws IOException {
		String s = ex.getRequestURI().getRawQuery();
		if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0;) buf.write(b, 0, n);
			s = buf.toString("UTF-8");
		}
		Map<String, String> p = new HashMap<String, String>();
		if (s != null) {
			for (String pair : s.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return p;
	}

	private JSONObject setting(Map<String, String> p, String name) throws JSONException {
		Account a = mAccounts.get(p.get("userId"));
		if (a == null) return reply("9999", null);
		JSONObject s = new JSONObject();
		for (Map.Entry<String, String> e : p.entrySet()) {
			if (!"userId".equals(e.getKey())) s.put(e.getKey(), e.getValue());
		}
		a.fields.put(name, s);
		return reply("0", null);
	}

	private Account add(String email, String password) {
		Account a = new Account();
		a.userId = String.valueOf(mAccounts.size() + 1);
		a.email = email;
		a.password = password;
		mAccounts.put(a.userId, a);
		return a;
	}

	private Account byEmail(String email) {
		for (Account a : mAccounts.values()) {
			if (a.email.equalsIgnoreCase(String.valueOf(email))) return a;
		}
		return null;
	}

	private JSONObject data(Account a) throws JSONException {
		JSONObject d = new JSONObject(a.fields.toString());
		d.put("userId", a.userId).put("accountId", a.userId).put("email", a.email);
		String watchId = "", watchType = "";
		for (Map.Entry<String, String> e : a.bands.entrySet()) {
			watchId = e.getKey();
			watchType = e.getValue();
		}
		return d.put("watchId", watchId).put("watchType", watchType);
	}

	private static JSONObject reply(String result, Object data) throws JSONException {
		return new JSONObject().put("result", result).put("message", "0".equals(result) ? "success" : "error")
				.put("data", data == null ? "" : data);
	}
}
