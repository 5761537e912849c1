// Stand-in for the servers Funwalk calls (not the real service).
// One JDK HTTP server on 127.0.0.1:8080 and :8088 that answers by path; stubs/hosts points every host
// the app calls here. Data: stubs/data/ (seed), copied to target/stub-store/ at the first start in a JVM.
package com.qualatra.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer implements HttpHandler {

	private static final String STARTED = "com.qualatra.stub.started";
	private static final String HOST = "http://indoorguide.example";
	private static final Object LOCK = new Object();

	/** 每个 JVM 只启动一次（标志放在 System 属性里，沙箱类加载器之间共享） */
	public static synchronized void start() {
		if (System.getProperty(STARTED) != null) {
			return;
		}
		System.setProperty(STARTED, "true");
		HttpServer[] servers = new HttpServer[2];
		try {
			StubServer handler = new StubServer();
			int[] ports = { 8080, 8088 };
			for (int i = 0; i < 2; i++) {
				servers[i] = HttpServer.create(new InetSocketAddress("127.0.0.1", ports[i]), 0);
				servers[i].createContext("/", handler);
				servers[i].setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "stub-server");
					t.setDaemon(true);
					return t;
				}));
			}
			StubStore.reset();
			// 在守护线程里启动，分发线程随之成为守护线程，不会拖住测试 JVM 的退出
			Thread starter = new Thread(() -> {
				for (HttpServer s : servers) s.start();
			});
			starter.setDaemon(true);
			starter.start();
			starter.join();
		} catch (BindException e) {
			for (HttpServer s : servers) if (s != null) s.stop(0);
			System.err.println("StubServer: ports 8080/8088 already bound, using the running stand-in");
		} catch (IOException | InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("StubServer on 127.0.0.1:8080 and :8088, store " + storeDir());
		new CountDownLatch(1).await();
	}

	// ---------- 只读视图，供测试使用 ----------

	public static File storeDir() {
		return StubStore.storeDir();
	}

	public static List<JSONObject> feedbackRecords() {
		return StubStore.feedbackRecords();
	}

	public static JSONObject account(String name) {
		return StubStore.account(name);
	}

	// ---------- 请求分发 ----------

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			// MainActivity 写的 "//IndoorMapServerV5/..."：HttpClient 发送前已合并斜杠，这里再兜底合并一次
			String path = (uri.getRawAuthority() != null ? "/" + uri.getRawAuthority() : "") + uri.getRawPath();
			path = path.replaceAll("/+", "/");
			Map<String, String> q = query(uri.getRawQuery());
			byte[] body = readAll(ex.getRequestBody());
			Object answer = route(path, q, body);
			if (answer == null) {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			} else if (answer instanceof JSONObject) {
				send(ex, 200, "application/json;charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
			} else {
				Object[] typed = (Object[]) answer;
				send(ex, 200, (String) typed[0], (byte[]) typed[1]);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** 返回 JSONObject，或 {contentType, bytes}，或 null（404） */
	private Object route(String path, Map<String, String> q, byte[] body) throws Exception {
		JSONObject param = q.containsKey("param") ? new JSONObject(q.get("param")) : new JSONObject();
		switch (path) {
			case "/IndoorMapServerV5/metadata.jsp":
				if ("true".equals(q.get("get_city_list"))) return ok().put("city_list", StubStore.array("cities.json"));
				if ("true".equals(q.get("get_building_list"))) return buildingList(q.get("admin_code"));
				return failed();
			case "/IndoorMapServerV4/MetadataServlet": {
				File nim = StubStore.nimFile(q.get("bid"));
				return q.get("bid") != null && nim.isFile() ? typed("application/octet-stream", Files.readAllBytes(nim.toPath())) : null;
			}
			case "/IndoorMapServer/rs": return register(param);
			case "/IndoorMapServer/ls": return login(param);
			case "/IndoorMapServer/gps": return getPoint(param);
			case "/IndoorMapServer/ups": return setPoint(param);
			case "/IndoorMapServer/fbs": return feedback(body);
			case "/ApplicationVersionManager/avms": return version(q.get("name"));
			case "/DealServer/metadata": return dealCounts();
			case "/DealServer/detail": return dealDetail(param.optString("building_id"));
			case "/LocateServerV3/LocateServlet": return locate(body);
		}
		if (path.startsWith("/ApplicationVersionManager/apk/")) return apk(path.substring(path.lastIndexOf('/') + 1));
		if (path.startsWith("/DealServer/image/") && path.endsWith(".png")) return dealImage(path);
		if (path.startsWith("/DealServer/page/") && path.endsWith(".html")) return dealPage(path);
		return null;
	}

	// ---------- 楼宇 ----------

	private JSONObject buildingList(String cityCode) throws Exception {
		// 区县代码 -> {城市, 区县}
		Map<String, JSONObject[]> districts = new HashMap<String, JSONObject[]>();
		JSONArray cities = StubStore.array("cities.json");
		for (int i = 0; i < cities.length(); i++) {
			JSONObject city = cities.getJSONObject(i);
			JSONArray dl = city.getJSONArray("district_list");
			for (int j = 0; j < dl.length(); j++) {
				districts.put(dl.getJSONObject(j).getString("admincode"), new JSONObject[] { city, dl.getJSONObject(j) });
			}
		}
		JSONObject list = new JSONObject();
		JSONArray buildings = StubStore.array("buildings.json");
		for (int i = 0; i < buildings.length(); i++) {
			JSONObject b = buildings.getJSONObject(i);
			JSONObject[] cd = districts.get(b.getString("admincode"));
			if (cd == null || !cd[0].getString("admincode").equals(cityCode)) continue;
			JSONObject o = new JSONObject(b.toString());
			o.put("city", cd[0].getString("name"));
			o.put("englishcity", cd[0].getString("englishname"));
			o.put("adminname", cd[1].getString("name"));
			File nim = StubStore.nimFile(b.getString("buildingid"));
			o.put("nim_size", nim.isFile() ? (int) nim.length() : b.optInt("nim_size", 0));
			if (!list.has(b.getString("admincode"))) list.put(b.getString("admincode"), new JSONArray());
			list.getJSONArray(b.getString("admincode")).put(o);
		}
		return ok().put("building_list", list);
	}

	// ---------- 账号与积分 ----------

	private JSONObject register(JSONObject p) throws Exception {
		String name = p.optString("name").trim();
		String md5 = p.optString("password").toLowerCase();
		synchronized (LOCK) {
			JSONObject accounts = StubStore.object(StubStore.ACCOUNTS);
			if (name.isEmpty() || !md5.matches("[0-9a-f]{32}") || accounts.has(name)) return failed();
			accounts.put(name, new JSONObject().put("name", name).put("password", md5).put("tel", p.optString("tel")).put("point", 0));
			StubStore.write(StubStore.ACCOUNTS, accounts.toString(1));
		}
		return ok();
	}

	private JSONObject login(JSONObject p) throws Exception {
		JSONObject a = StubStore.account(p.optString("name"));
		return a != null && a.getString("password").equalsIgnoreCase(p.optString("password")) ? ok() : failed();
	}

	private JSONObject getPoint(JSONObject p) throws Exception {
		JSONObject a = StubStore.account(p.optString("name"));
		return a == null ? failed() : ok().put("point", a.getLong("point"));
	}

	private JSONObject setPoint(JSONObject p) throws Exception {
		String name = p.optString("name");
		long point;
		try {
			point = Long.parseLong(p.optString("point").trim()); // 数字或数字字符串
		} catch (NumberFormatException e) {
			return failed();
		}
		synchronized (LOCK) {
			JSONObject accounts = StubStore.object(StubStore.ACCOUNTS);
			if (!accounts.has(name)) return failed();
			accounts.getJSONObject(name).put("point", point);
			StubStore.write(StubStore.ACCOUNTS, accounts.toString(1));
		}
		return ok();
	}

	// ---------- 反馈（gzip 压缩的 JSON） ----------

	private JSONObject feedback(byte[] body) throws Exception {
		JSONObject record;
		try {
			record = new JSONObject(new String(readAll(new GZIPInputStream(new ByteArrayInputStream(body))), StandardCharsets.UTF_8));
		} catch (Exception e) {
			return failed();
		}
		synchronized (LOCK) {
			Files.write(new File(StubStore.storeDir(), StubStore.FEEDBACK).toPath(),
					(record.toString() + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		}
		return ok();
	}

	// ---------- 版本与 APK ----------

	private JSONObject version(String name) throws Exception {
		if (!"funwalk".equals(name)) return failed();
		JSONObject v = StubStore.object(StubStore.VERSION);
		String url = v.optString("apk_url", HOST + ":8080/ApplicationVersionManager/apk/funwalk-" + v.getString("version_name") + ".apk");
		return new JSONObject().put("version_name", v.getString("version_name"))
				.put("version_code", v.getString("version_code")).put("apk_url", url);
	}

	private Object apk(String fileName) throws Exception {
		String versionName = StubStore.object(StubStore.VERSION).getString("version_name");
		if (!fileName.equals("funwalk-" + versionName + ".apk")) return null;
		return typed("application/vnd.android.package-archive", Files.readAllBytes(StubStore.apk(fileName, versionName).toPath()));
	}

	// ---------- 优惠 ----------

	private JSONObject dealCounts() throws Exception {
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		JSONArray deals = StubStore.array("deals.json");
		for (int i = 0; i < deals.length(); i++) {
			String id = deals.getJSONObject(i).getString("building_id");
			counts.put(id, counts.containsKey(id) ? counts.get(id) + 1 : 1);
		}
		JSONArray list = new JSONArray();
		for (Map.Entry<String, Integer> e : counts.entrySet()) {
			list.put(new JSONObject().put("building_id", e.getKey()).put("deals_num", e.getValue().intValue()));
		}
		return ok().put("building_list", list);
	}

	private JSONObject dealDetail(String buildingId) throws Exception {
		JSONArray result = new JSONArray();
		JSONArray deals = StubStore.array("deals.json");
		for (int i = 0; i < deals.length(); i++) {
			JSONObject d = deals.getJSONObject(i);
			if (!d.getString("building_id").equals(buildingId)) continue;
			String id = d.getString("id");
			result.put(new JSONObject().put("poi_info", d.getJSONObject("poi_info")).put("website", d.getString("website"))
					.put("loc", HOST + ":8088/DealServer/page/" + id + ".html")
					.put("image", HOST + ":8088/DealServer/image/" + id + ".png").put("title", d.getString("title")));
		}
		return ok().put("result", result);
	}

	private JSONObject deal(String path) throws Exception {
		String id = path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.'));
		JSONArray deals = StubStore.array("deals.json");
		for (int i = 0; i < deals.length(); i++) {
			if (deals.getJSONObject(i).getString("id").equals(id)) return deals.getJSONObject(i);
		}
		return null;
	}

	private Object dealImage(String path) throws Exception {
		JSONObject d = deal(path);
		if (d == null) return null;
		int rgb = Integer.parseInt(d.optString("color", "#888888").substring(1), 16);
		return typed("image/png", StubStore.png(4, 4, rgb));
	}

	private Object dealPage(String path) throws Exception {
		JSONObject d = deal(path);
		if (d == null) return null;
		JSONObject poi = d.getJSONObject("poi_info");
		String html = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + esc(d.getString("title")) + "</title></head><body>"
				+ "<h1>" + esc(d.getString("title")) + "</h1><p>" + esc(poi.getString("poi_name")) + " [" + esc(poi.getString("poi_floor")) + "]</p>"
				+ "<p>" + esc(d.getString("website")) + "</p></body></html>";
		return typed("text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
	}

	// ---------- Wi-Fi 定位 ----------

	private JSONObject locate(byte[] body) throws Exception {
		JSONObject req;
		try {
			req = new JSONObject(new String(body, StandardCharsets.UTF_8));
		} catch (Exception e) {
			return failed();
		}
		// 已知 AP：mac -> [building_id, floor_id, floor_name, lon, lat]
		Map<String, String[]> known = new HashMap<String, String[]>();
		for (String line : StubStore.read("aps.txt").split("\n")) {
			String[] f = line.trim().split("\\s+");
			if (f.length == 6 && !f[0].startsWith("#")) known.put(f[0].toLowerCase(), f);
		}
		// 每个楼层的权重和与加权坐标和
		Map<String, double[]> floors = new HashMap<String, double[]>();
		Map<String, String[]> floorInfo = new HashMap<String, String[]>();
		JSONArray aps = req.optJSONArray("ap_list");
		for (int i = 0; aps != null && i < aps.length(); i++) {
			JSONObject ap = aps.getJSONObject(i);
			String[] f = known.get(ap.optString("mac").toLowerCase());
			if (f == null) continue;
			double w = Math.pow(10, ap.getDouble("rssi") / 20.0);
			String key = f[1] + "|" + f[2];
			double[] s = floors.containsKey(key) ? floors.get(key) : new double[3];
			s[0] += w;
			s[1] += w * Double.parseDouble(f[4]);
			s[2] += w * Double.parseDouble(f[5]);
			floors.put(key, s);
			floorInfo.put(key, f);
		}
		String best = null;
		for (String key : floors.keySet()) {
			if (best == null || floors.get(key)[0] > floors.get(best)[0]) best = key;
		}
		if (best == null) return failed();
		double[] s = floors.get(best);
		String[] f = floorInfo.get(best);
		return ok().put("suggest_result", new JSONObject().put("building_id", f[1]).put("floor_id", f[2]).put("floor_name", f[3])
				.put("lon", Math.round(s[1] / s[0] * 1e7) / 1e7).put("lat", Math.round(s[2] / s[0] * 1e7) / 1e7));
	}

	// ---------- 工具 ----------

	private static JSONObject ok() throws Exception {
		return new JSONObject().put("state", "success");
	}

	private static JSONObject failed() throws Exception {
		return new JSONObject().put("state", "failed");
	}

	private static Object[] typed(String contentType, byte[] bytes) {
		return new Object[] { contentType, bytes };
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Map<String, String> query(String raw) throws Exception {
		Map<String, String> q = new HashMap<String, String>();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			else if (!pair.isEmpty()) q.put(URLDecoder.decode(pair, "UTF-8"), "");
		}
		return q;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		OutputStream os = ex.getResponseBody();
		os.write(data);
		os.close();
	}
}
