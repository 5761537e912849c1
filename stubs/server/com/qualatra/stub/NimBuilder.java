// Stand-in tool for the stand-in server (not the real map production): builds the sample map data.
// Each stubs/data/map/X.sql (CREATE TABLE + INSERT, geometry written as WKT text) is run into an SQLite
// database in a temp file; every string literal of an INSERT that starts with POINT / LINESTRING / POLYGON /
// MULTI... is turned into a WKB blob with JTS. The database bytes are written as X.nim =
// gzip(Base64 text of the SQLite file), which is what MapDataDAO.initNIM reads.
// Run at build time: NimBuilder <folder of *.sql> <output folder>.
package com.qualatra.stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBWriter;
import com.vividsolutions.jts.io.WKTReader;

import org.sqlite.JDBC;

public class NimBuilder {

	/** 以这些词开头的字符串字面量按WKT几何处理 */
	private static final String[] GEOMETRY_TYPES = { "POINT", "LINESTRING", "POLYGON", "MULTIPOINT",
			"MULTILINESTRING", "MULTIPOLYGON", "GEOMETRYCOLLECTION" };

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: NimBuilder <folder of *.sql> <output folder>");
			System.exit(2);
		}
		File in = new File(args[0]);
		File out = new File(args[1]);
		File[] files = in.listFiles();
		if (files == null) {
			throw new IOException("not a folder: " + in);
		}
		Arrays.sort(files);
		out.mkdirs();
		for (File sql : files) {
			String name = sql.getName();
			if (!sql.isFile() || !name.toLowerCase(Locale.ROOT).endsWith(".sql")) {
				continue;
			}
			File nim = new File(out, name.substring(0, name.length() - 4) + ".nim");
			byte[] data = build(sql);
			Files.write(nim.toPath(), data);
			System.out.println("NimBuilder: " + sql + " -> " + nim + " (" + data.length + " bytes)");
		}
	}

	/** X.sql → .nim 的字节：gzip(Base64(SQLite 文件)) */
	public static byte[] build(File sql) throws IOException, SQLException, ParseException {
		String text = new String(Files.readAllBytes(sql.toPath()), StandardCharsets.UTF_8);
		File db = File.createTempFile("nim", ".db");
		try {
			Files.delete(db.toPath());// sqlite 自己建库
			writeDatabase(text, db);
			byte[] base64 = Base64.getEncoder().encode(Files.readAllBytes(db.toPath()));
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			GZIPOutputStream gos = new GZIPOutputStream(baos);
			gos.write(base64);
			gos.close();
			return baos.toByteArray();
		} finally {
			Files.deleteIfExists(db.toPath());
			Files.deleteIfExists(new File(db.getPath() + "-journal").toPath());
		}
	}

	private static void writeDatabase(String text, File db) throws SQLException, ParseException {
		WKTReader wktReader = new WKTReader();
		WKBWriter wkbWriter = new WKBWriter();
		// 直接用驱动类建连接, 不经 DriverManager (exec:java 的类加载器下也可用)
		Connection conn = new JDBC().connect(JDBC.PREFIX + db.getPath(), new Properties());
		try {
			conn.setAutoCommit(false);
			for (String stmt : splitStatements(text)) {
				List<String> literals = new ArrayList<String>();
				String parameterized = parameterize(stmt, literals);
				if (!stmt.regionMatches(true, 0, "INSERT", 0, 6) || literals.isEmpty()) {
					Statement st = conn.createStatement();
					try {
						st.execute(stmt);
					} finally {
						st.close();
					}
					continue;
				}
				PreparedStatement ps = conn.prepareStatement(parameterized);
				try {
					for (int i = 0; i < literals.size(); i++) {
						String value = literals.get(i);
						if (isGeometry(value)) {
							ps.setBytes(i + 1, wkbWriter.write(wktReader.read(value)));
						} else {
							ps.setString(i + 1, value);
						}
					}
					ps.executeUpdate();
				} catch (SQLException e) {
					throw new SQLException(e.getMessage() + " in: " + stmt, e);
				} catch (ParseException e) {
					throw new ParseException(e.getMessage() + " in: " + stmt);
				} finally {
					ps.close();
				}
			}
			conn.commit();
		} finally {
			conn.close();
		}
	}

	private static boolean isGeometry(String value) {
		String v = value.trim().toUpperCase(Locale.ROOT);
		for (String type : GEOMETRY_TYPES) {
			if (v.startsWith(type)) {
				String rest = v.substring(type.length()).trim();
				if (rest.startsWith("(") || rest.startsWith("EMPTY")) {
					return true;
				}
			}
		}
		return false;
	}

	/** 按分号切分语句，跳过 -- 注释，引号内的内容原样保留 */
	static List<String> splitStatements(String text) {
		List<String> list = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		boolean inQuote = false;
		int n = text.length();
		for (int i = 0; i < n; i++) {
			char c = text.charAt(i);
			if (inQuote) {
				sb.append(c);
				if (c == '\'') {
					if (i + 1 < n && text.charAt(i + 1) == '\'') {
						sb.append('\'');
						i++;
					} else {
						inQuote = false;
					}
				}
			} else if (c == '\'') {
				inQuote = true;
				sb.append(c);
			} else if (c == '-' && i + 1 < n && text.charAt(i + 1) == '-') {
				while (i < n && text.charAt(i) != '\n') {
					i++;
				}
				sb.append('\n');
			} else if (c == ';') {
				String s = sb.toString().trim();
				if (s.length() > 0) {
					list.add(s);
				}
				sb.setLength(0);
			} else {
				sb.append(c);
			}
		}
		if (inQuote) {
			throw new IllegalArgumentException("unterminated string literal near: " + sb);
		}
		String s = sb.toString().trim();
		if (s.length() > 0) {
			list.add(s);
		}
		return list;
	}

	/** 把语句里的字符串字面量换成 ?，字面量的值（'' 还原为 '）依次放进 literals */
	static String parameterize(String stmt, List<String> literals) {
		StringBuilder sb = new StringBuilder();
		int n = stmt.length();
		for (int i = 0; i < n; i++) {
			char c = stmt.charAt(i);
			if (c != '\'') {
				sb.append(c);
				continue;
			}
			StringBuilder value = new StringBuilder();
			for (i++; i < n; i++) {
				char d = stmt.charAt(i);
				if (d == '\'') {
					if (i + 1 < n && stmt.charAt(i + 1) == '\'') {
						value.append('\'');
						i++;
					} else {
						break;
					}
				} else {
					value.append(d);
				}
			}
			literals.add(value.toString());
			sb.append('?');
		}
		return sb.toString();
	}
}
