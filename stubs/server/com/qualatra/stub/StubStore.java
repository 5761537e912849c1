// Stand-in for the servers Funwalk calls (not the real service): the file store behind StubServer.
// Seed data lives in stubs/data/; at the first start in a JVM it is copied to target/stub-store/,
// where the stand-in reads and writes, so the git tree stays clean.
package com.qualatra.stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubStore {

	public static final String FEEDBACK = "feedback.txt";
	public static final String ACCOUNTS = "accounts.json";
	public static final String VERSION = "version.json";

	/** 项目根目录：stubs/hosts 的上两级，否则当前目录 */
	public static File baseDir() {
		String hosts = System.getProperty("jdk.net.hosts.file");
		if (hosts != null) {
			File stubs = new File(hosts).getAbsoluteFile().getParentFile();
			if (stubs != null && new File(stubs, "data").isDirectory() && stubs.getParentFile() != null) {
				return stubs.getParentFile();
			}
		}
		return new File(System.getProperty("user.dir"));
	}

	public static File storeDir() {
		return new File(baseDir(), "target/stub-store");
	}

	/** 地图数据（.nim）目录，由 NimBuilder 在构建时写入 */
	public static File nimFile(String buildingId) {
		return new File(baseDir(), "target/stub-data/" + buildingId + ".nim");
	}

	/** 清空运行时存储并复制种子数据 */
	static void reset() throws IOException {
		File store = storeDir();
		delete(store);
		store.mkdirs();
		File[] seeds = new File(baseDir(), "stubs/data").listFiles();
		if (seeds != null) {
			for (File f : seeds) {
				if (f.isFile()) Files.copy(f.toPath(), new File(store, f.getName()).toPath());
			}
		}
		File fb = new File(store, FEEDBACK);
		if (!fb.exists()) fb.createNewFile();
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) delete(c);
		}
		f.delete();
	}

	static String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(storeDir(), name).toPath()), StandardCharsets.UTF_8);
	}

	/** 先写临时文件再原子替换：不加锁的读者看到的总是完整的旧文件或新文件（写者在 StubServer.LOCK 下） */
	static void write(String name, String text) throws IOException {
		File tmp = new File(storeDir(), name + ".tmp");
		Files.write(tmp.toPath(), text.getBytes(StandardCharsets.UTF_8));
		Files.move(tmp.toPath(), new File(storeDir(), name).toPath(), StandardCopyOption.ATOMIC_MOVE,
				StandardCopyOption.REPLACE_EXISTING);
	}

	static JSONArray array(String name) throws Exception {
		return new JSONArray(read(name));
	}

	static JSONObject object(String name) throws Exception {
		return new JSONObject(read(name));
	}

	// ---------- 只读视图，供测试使用 ----------

	/** 已收到的反馈记录（按到达顺序） */
	public static List<JSONObject> feedbackRecords() {
		List<JSONObject> list = new ArrayList<JSONObject>();
		try {
			for (String line : read(FEEDBACK).split("\n")) {
				if (line.trim().length() > 0) list.add(new JSONObject(line));
			}
		} catch (Exception e) {
			// 尚无存储
		}
		return list;
	}

	/** 账号记录 {name, password(md5), tel, point}，不存在时为 null */
	public static JSONObject account(String name) {
		try {
			return object(ACCOUNTS).optJSONObject(name);
		} catch (Exception e) {
			return null;
		}
	}

	// ---------- 生成的小文件 ----------

	/** w x h 单色 PNG */
	static byte[] png(int w, int h, int rgb) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				raw.write(rgb >> 16 & 0xff);
				raw.write(rgb >> 8 & 0xff);
				raw.write(rgb & 0xff);
			}
		}
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		DeflaterOutputStream dos = new DeflaterOutputStream(idat);
		dos.write(raw.toByteArray());
		dos.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", new byte[] { 0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0 });
		chunk(out, "IDAT", idat.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		writeInt(out, data.length);
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		writeInt(out, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16 & 0xff);
		out.write(v >>> 8 & 0xff);
		out.write(v & 0xff);
	}

	/** 占位 APK：store/apk/ 下的小 zip，首次请求时生成 */
	static File apk(String fileName, String versionName) throws IOException {
		File f = new File(storeDir(), "apk/" + fileName);
		if (!f.exists()) {
			f.getParentFile().mkdirs();
			ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(f.toPath()));
			zos.putNextEntry(new ZipEntry("README.txt"));
			zos.write(("Funwalk " + versionName + " placeholder package from the stand-in server.\n").getBytes(StandardCharsets.UTF_8));
			zos.closeEntry();
			zos.close();
		}
		return f;
	}
}
