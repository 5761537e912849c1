/*
 * Loads an indoor map from a SQLite file, opened directly or unpacked from a .nim file (gzip of
 * Base64 text), and serves building metadata, floor outlines, background areas, POIs and routing
 * rows. init must run first: it opens the database, sets isOpen and reads metadata into bi, and
 * every read method returns an empty list while isOpen is false. initSpatialIndex builds STR-tree
 * indexes of one floor's backs and POIs, which the intersect, nearby and cached query methods
 * search. switchFloorID only sets the floor used for cache keys and current-floor lookups. All WKB
 * blobs go through one shared reader.
 */
package com.qualatra.indoormap.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qualatra.common.MappedCache;
import com.qualatra.indoormap.common.Base64;
import com.qualatra.indoormap.map.MapInfo;
import com.qualatra.indoormap.render.BackComparator;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.impl.CoordinateArraySequence;
import com.vividsolutions.jts.index.SpatialIndex;
import com.vividsolutions.jts.index.strtree.STRtree;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * 负责地图数据加载.
 */
public class MapDataDAO {

	/**
	 * Set by init only when a database was opened; cleared by close.
	 */
	private boolean isOpen = false;
	/**
	 * Keyed by key(e); the floor in the key comes from switchFloorID, not from initSpatialIndex,
	 * so the two must be kept on the same floor or a list from another floor's index can be
	 * returned.
	 */
	private MappedCache<String, List<Back>> backCache = new MappedCache<String, List<Back>>(4);
	private MappedCache<String, List<POI>> poiCache = new MappedCache<String, List<POI>>(4);

	private String floorID;
	/**
	 * Null until initSpatialIndex runs; intersectBack and queryNearbyPOI use it without a null
	 * check.
	 */
	private SpatialIndex backIndex;
	private SpatialIndex poiIndex;

	private SQLiteDatabase db;

	private BackComparator bc = new BackComparator();
	private GeometryFactory gf = new GeometryFactory();
	private WKBReader wkbReader = new WKBReader() { // 读取器带状态，各线程（加载、寻路、搜索）轮流使用
		@Override
		public synchronized Geometry read(byte[] bytes) throws ParseException {
			return super.read(bytes);
		}
	};

	private BuildingInfo bi = new BuildingInfo();

	/**
	 * Each tree is built in a local and assigned only when complete; a row whose insert throws,
	 * such as a back with no envelope, is printed and left out of the index.
	 */
	public synchronized void initSpatialIndex(String floorID) {
		SpatialIndex backIndex = new STRtree();
		List<Back> backlist = readBack(floorID);
		for (Back back : backlist) {
			try {
				backIndex.insert(back.getEnvelopeInternal(), back);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		this.backIndex = backIndex;

		SpatialIndex poiIndex = new STRtree();
		List<POI> poilist = readPOI(floorID, false);
		for (POI poi : poilist) {
			try {
				poiIndex.insert(poi.point.getEnvelopeInternal(), poi);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		this.poiIndex = poiIndex;

	}

	// ** 检索功能
	public void switchFloorID(String floorID) {
		this.floorID = floorID;
	}

	public List<FloorInfo> getFloorList() {
		return bi.filist;
	}

	public float getRotation() {
		return bi.rotation;
	}

	public String getDefaultFloorID() {
		return bi.getDefaultFloorID();
	}

	public String getBuildingID() {
		return bi.buildingID;
	}

	public String getBuildingName() {
		return bi.name_cn;
	}

	public String getCurrentFloorName() {
		return bi.id2fi.get(floorID).floorName;
	}

	public String getCurrentFloorID() {
		return floorID;
	}

	public Point getCenter(String floorID) {
		return bi.getFloorInfo(floorID).getCenter();
	}

	/**
	 * latlon is ordered latitude then longitude, so {39.9, 116.3} becomes the point x=116.3,
	 * y=39.9. The tree returns backs whose envelope covers the point, then an exact contains test
	 * filters them; only single-Polygon backs with a non-null kind other than "0001" can match.
	 */
	public synchronized List<Back> intersectBack(float[] latlon) {
		Envelope e = new Envelope();
		Coordinate c = new Coordinate();
		c.x = latlon[1];
		c.y = latlon[0];
		e.init(c);
		@SuppressWarnings("unchecked")
		List<Back> objlist = backIndex.query(e);
		List<Back> backlist = new LinkedList<Back>();
		CoordinateArraySequence cs = new CoordinateArraySequence(new Coordinate[] { c });
		Point point = new Point(cs, gf);
		for (int i = 0; i < objlist.size(); i++) {
			Back back = objlist.get(i);
			if (back != null && back.kind != null && back.back != null
					&& !back.kind.equals("0001")) {
				if (back.back.contains(point)) {
					backlist.add(back);
				}
			}
		}
		return backlist;
	}

	/**
	 * The search window is mapinfo.e; latlon does not affect which POIs are found and is only
	 * handed to each POIData before the list is sorted by POIData's own ordering.
	 */
	public synchronized List<POIData> queryNearbyPOI(float[] latlon,
			MapInfo mapinfo) {
		@SuppressWarnings("unchecked")
		List<POI> poilist = poiIndex.query(mapinfo.e);
		List<POIData> datalist = new LinkedList<POIData>();
		for (POI poi : poilist) {
			POIData data = new POIData(latlon, poi);
			datalist.add(data);
		}
		Collections.sort(datalist);
		return datalist;
	}

	// ** 绘制功能
	private String key(Envelope e) {
		// String.valueOf turns a null building ID into "null"; envelopes with equal bounds give
		// equal keys, which lets later calls reuse a cached list.
		return new StringBuilder(String.valueOf(bi.buildingID)).append("_").append(floorID).append("_").append(e.toString()).toString();
	}

	/**
	 * Returns the cached list object itself, so callers share it; returns null when there is
	 * neither a cache entry nor an index. Results are ordered by BackComparator, as in readBack.
	 */
	public synchronized List<Back> queryIndexedBack(Envelope e) {
		String key = key(e);
		List<Back> backlist = backCache.get(key);
		if (backlist == null && backIndex != null) {
			@SuppressWarnings("unchecked")
			List<Back> objlist = backIndex.query(e);
			backlist = new LinkedList<Back>();
			backlist.addAll(objlist);
			Collections.sort(backlist, bc);
			backCache.put(key, backlist);
		}
		return backlist;
	}

	/**
	 * Same caching as queryIndexedBack but the list keeps the tree's order.
	 */
	public synchronized List<POI> queryIndexedPOI(Envelope e) {
		String key = key(e);
		List<POI> poilist = poiCache.get(key);
		if (poilist == null && poiIndex != null) {
			@SuppressWarnings("unchecked")
			List<POI> objlist = poiIndex.query(e);
			poilist = new LinkedList<POI>();
			poilist.addAll(objlist);
			poiCache.put(key, poilist);
		}
		return poilist;
	}

	/**
	 * Rows whose WKB cannot be parsed are skipped. A geometry that is neither Polygon nor
	 * MultiPolygon leaves both fields null, yet the back is still added, with a null envelope.
	 */
	private List<Back> readBack(String floorID) {
		List<Back> backlist = new LinkedList<Back>();
		if (isOpen) {
			Cursor cursor = db
					.rawQuery(
							"select backid,floorid,kind,name,buildingid,rendinglevel,geo from back where floorid = ?",
							new String[] { String.valueOf(floorID) });
			if (cursor != null) {
				while (cursor.moveToNext()) {
					Back back = new Back();
					back.backID = cursor.getString(0);
					back.floorID = cursor.getString(1);
					back.kind = cursor.getString(2);
					back.name = cursor.getString(3);
					back.buildingID = cursor.getString(4);
					back.rendingLevel = cursor.getInt(5);

					byte[] data = cursor
							.getBlob(cursor.getColumnIndex("geo"));
					try {
						Geometry geo = wkbReader.read(data);
						if (geo instanceof Polygon) {
							back.back = (Polygon) geo;
						}
						if (geo instanceof MultiPolygon) {
							back.backs = (MultiPolygon) geo;
						}
					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}
					back.initMercator();
					backlist.add(back);
				}
			}
			cursor.close();
			Collections.sort(backlist, bc);
		}
		return backlist;
	}

	public List<POI> getCurrentPOIList() {
		// Reads the current floor from the database on each call rather than from the index.
		return readPOI(floorID, false);
	}

	public POISpatialIndex instancePOISpatialIndex() {
		// A null floor ID drops the floor filter, so the index covers every floor.
		List<POI> poilist = readPOI(null, false);
		POISpatialIndex index = new POISpatialIndex();
		index.init(poilist);
		return index;
	}

	public POIFTIndex instancePOIFullTextIndex() {
		// Loads every column of every POI so the full-text index can search all attributes.
		List<POI> poilist = readPOI(null, true);
		POIFTIndex index = new POIFTIndex();
		index.init(poilist);
		return index;
	}

	/**
	 * Runs the caller's SQL as given. Without allAttributes the first seven columns must be poiid,
	 * kind, allkind, name, floorid, elevation and buildingid, in that order, plus a column named
	 * geo.
	 */
	public List<POI> query(String sql, boolean allAttributes) {
		System.out.println(sql);
		List<POI> poilist = new LinkedList<POI>();
		if (isOpen) {
			if (!allAttributes) {
				Cursor cursor = db.rawQuery(sql, null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						POI poi = new POI();

						poi.poiid = cursor.getString(0);
						poi.kind = cursor.getString(1);
						poi.allkind = cursor.getString(2);
						poi.name = cursor.getString(3);
						poi.floorID = cursor.getString(4);
						poi.elevation = cursor.getString(5);
						poi.buildingID = cursor.getString(6);

						byte[] data = cursor
								.getBlob(cursor.getColumnIndex("geo"));
						try {
							poi.point = (Point) wkbReader.read(data);
						} catch (ParseException e) {
							e.printStackTrace();
							continue;
						}
						poi.initMercator();
						poilist.add(poi);
					}
				}
				cursor.close();
			} else {
				Cursor cursor = db.rawQuery(sql, null);

				if (cursor != null) {
					while (cursor.moveToNext()) {
						POI poi = new POI();
						poi.attributes = new HashMap<String, String>();
						String[] names = cursor.getColumnNames();
						// Stops before the last column, so the geo blob is expected to be last; it
						// is read separately by name below.
						for (int i = 0; i < names.length - 1; i++) {
							String value = cursor.getString(i);
							poi.attributes.put(names[i], value);
						}
						byte[] data = cursor
								.getBlob(cursor.getColumnIndex("geo"));
						try {
							poi.point = (Point) wkbReader.read(data);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						poi.initMercator();
						poi.fillAttributes();
						poilist.add(poi);
					}
				}
				cursor.close();
			}
		}
		return poilist;
	}

	/**
	 * A null floorID reads all floors; allAttributes chooses between the fixed column list and
	 * select *.
	 */
	private List<POI> readPOI(String floorID, boolean allAttributes) {
		List<POI> poilist = new LinkedList<POI>();
		if (isOpen) {
			if (!allAttributes) {
				String sql;
				String[] args;
				if (floorID != null) {
					sql = "select poiid,kind,allkind,name,floorid,elevation,buildingid,geo from poi where floorid = ?";
					args = new String[] { floorID };
				} else {
					sql = "select poiid,kind,allkind,name,floorid,elevation,buildingid,geo from poi ";
					args = null;
				}
				Cursor cursor = db.rawQuery(sql, args);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						POI poi = new POI();

						poi.poiid = cursor.getString(0);
						poi.kind = cursor.getString(1);
						poi.allkind = cursor.getString(2);
						poi.name = cursor.getString(3);
						poi.floorID = cursor.getString(4);
						poi.elevation = cursor.getString(5);
						poi.buildingID = cursor.getString(6);

						byte[] data = cursor
								.getBlob(cursor.getColumnIndex("geo"));
						try {
							poi.point = (Point) wkbReader.read(data);
						} catch (ParseException e) {
							e.printStackTrace();
							continue;
						}
						poi.initMercator();
						poilist.add(poi);
					}
				}
				cursor.close();
			} else {
				String sql;
				String[] args;
				if (floorID != null) {
					sql = "select * from poi where floorid = ?";
					args = new String[] { floorID };
				} else {
					sql = "select * from poi ";
					args = null;
				}
				Cursor cursor = db.rawQuery(sql, args);

				if (cursor != null) {
					while (cursor.moveToNext()) {
						POI poi = new POI();
						poi.attributes = new HashMap<String, String>();
						String[] names = cursor.getColumnNames();
						for (int i = 0; i < names.length - 1; i++) {
							String value = cursor.getString(i);
							poi.attributes.put(names[i], value);
						}
						byte[] data = cursor
								.getBlob(cursor.getColumnIndex("geo"));
						try {
							poi.point = (Point) wkbReader.read(data);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						poi.initMercator();
						poi.fillAttributes();
						poilist.add(poi);
					}
				}
				cursor.close();
			}
		}
		return poilist;
	}

	public void init(Context context, String filePath) {
		// The extension test ignores case. A failure while unpacking is printed and leaves db
		// null, so isOpen stays false and readMetaData does nothing.
		if (filePath.toLowerCase().endsWith(".nim")) {
			try {
				initNIM(context, filePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			db = SQLiteDatabase.openDatabase(filePath, null,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS
							| SQLiteDatabase.OPEN_READONLY);
		}
		isOpen = db != null; // 数据解包失败时不算打开
		readMetaData();
	}

	/**
	 * Empties the app's database-path temp directory, reads the whole file, gunzips it,
	 * Base64-decodes the UTF-8 text and writes the result to temp/<same file name>, which is then
	 * opened read-only.
	 */
	private void initNIM(Context context, String filePath) throws Exception {
		// 构造temp dir
		File tempPath = context.getDatabasePath("temp");
		tempPath.mkdirs();
		File[] files = tempPath.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}

		// 读取并解压gzip
		File file = new File(filePath);
		FileInputStream fis = new FileInputStream(file);
		byte data[] = new byte[(int) file.length()];
		fis.read(data);
		fis.close();

		data = ungzip(data);

		// 提取base64
		data = Base64.decode(new String(data, "utf-8"));

		// 写db
		File outfile = new File(new StringBuilder(String.valueOf(tempPath.getPath())).append("/").append(file.getName()).toString());
		FileOutputStream fos = new FileOutputStream(outfile);
		fos.write(data);
		fos.flush();
		fos.close();

		db = SQLiteDatabase.openDatabase(outfile.getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
	}

	/**
	 * 解压GZip
	 */
	private byte[] ungzip(byte[] data) throws Exception {	
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		GZIPInputStream zis = new GZIPInputStream(bais);

		byte[] buf = new byte[1024];
		while (true) {
			int len = zis.read(buf);
			// read returns -1 at the end of the stream, which ends the loop.
			if (len <= 0) {
				break;
			}
			baos.write(buf, 0, len);
		}
		baos.flush();
		byte[] ret = baos.toByteArray();

		zis.close();
		baos.close();
		return ret;
	}

	/**
	 * Each buildinginformation row overwrites bi, so the last row wins; each floorinformation row
	 * adds one FloorInfo.
	 */
	private void readMetaData() {
		if (isOpen) {
			Cursor cursor = db.rawQuery("select * from buildinginformation",
					null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					bi.buildingID = cursor.getString(cursor
							.getColumnIndex("buildingid"));
					bi.kind = cursor.getString(cursor.getColumnIndex("kind"));
					bi.name_cn = cursor.getString(cursor
							.getColumnIndex("name"));
					bi.pinyin = cursor.getString(cursor
							.getColumnIndex("pinyin"));
					bi.name_en = cursor.getString(cursor
							.getColumnIndex("englishname"));
					bi.poiid = cursor.getString(cursor
							.getColumnIndex("poiid"));
					String ogf = cursor.getString(cursor
							.getColumnIndex("overgroundfloorinfor"));
					// The regex is "[|]" because a bare "|" means alternation; "F1|F2|F3" gives
					// {"F1","F2","F3"}.
					bi.ogFloors = ogf.trim().split("[|]");

					String ugf = cursor.getString(cursor
							.getColumnIndex("undergroundfloorinfor"));
					bi.ugFloors = ugf.trim().split("[|]");

					bi.rotation = cursor.getFloat(cursor
							.getColumnIndex("rotationangle"));

					bi.adminCode = cursor.getString(cursor
							.getColumnIndex("admincode"));
					bi.adminName = cursor.getString(cursor
							.getColumnIndex("adminname"));
					bi.cdate = cursor.getString(cursor
							.getColumnIndex("creatingdate"));
					bi.udate = cursor.getString(cursor
							.getColumnIndex("updatedate"));
				}
			}
			cursor.close();

			cursor = db.rawQuery("select * from floorinformation", null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					FloorInfo fi = new FloorInfo();
					fi.floorID = cursor.getString(cursor
							.getColumnIndex("floorid"));
					fi.floorName = cursor.getString(cursor
							.getColumnIndex("floorname"));
					fi.floorInformation = cursor.getString(cursor
							.getColumnIndex("floorinformation"));

					bi.name2fi.put(fi.floorName, fi);
					bi.id2fi.put(fi.floorID, fi);

					fi.elevation = cursor.getFloat(cursor
							.getColumnIndex("elevation"));
					String str = cursor.getString(cursor
							.getColumnIndex("cornercoodinate")).trim();
					// The value holds "lat,lon" pairs split by '|'; the array has room for four
					// corners plus a closing copy of the first, which a LinearRing needs.
					String[] strs = str.split("[|]");
					Coordinate[] coords = new Coordinate[5];
					int i = 0;
					for (String loc : strs) {
						String[] latlon = loc.split(",");
						double lat = Double.parseDouble(latlon[0]);
						double lon = Double.parseDouble(latlon[1]);
						coords[i] = new Coordinate();
						coords[i].x = lon;
						coords[i].y = lat;
						i++;
					}
					coords[4] = new Coordinate();
					coords[4].x = coords[0].x;
					coords[4].y = coords[0].y;

					// 扩选
					coords[3].x += 0.001;
					coords[1].x -= 0.001;

					CoordinateArraySequence cas = new CoordinateArraySequence(
							coords);
					LinearRing lr = new LinearRing(cas, gf);
					fi.box = new Polygon(lr, null, gf);
					bi.filist.add(fi);
				}
			}
			cursor.close();
		}
	}

	/**
	 * Indexes and cached lists are left in place; only database reads stop.
	 */
	public void close() {
		if (db != null) {
			db.close();
		}
		isOpen = false;
	}
	
	/**
	 * Every column but the last goes into the node's map as text; a blob that fails to parse
	 * leaves point null but keeps the node. Any other exception is printed and the nodes read so
	 * far are returned.
	 */
	public List<PNode> readPNode()
	{
		List<PNode> pdatalist = new LinkedList<PNode>();
		if (isOpen) {
			try {
				Cursor cursor = db.rawQuery("select * from node ", null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						String[] names = cursor.getColumnNames();
						PNode pdata = new PNode();
						for (int i = 0; i < names.length - 1; i++) {
							String value = cursor.getString(i);
							pdata.map.put(names[i], value);
						}
						byte[] data = cursor
								.getBlob(cursor.getColumnIndex("geo"));
						try {
							pdata.point = (Point) wkbReader.read(data);
						} catch (ParseException e) {
							e.printStackTrace();
						}					
						pdatalist.add(pdata);
					}
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return pdatalist;
	}

	public List<PLink> readPLink()
	{
		List<PLink> pdatalist = new LinkedList<PLink>();
		if (isOpen) {
			try {
				Cursor cursor = db.rawQuery("select * from link ", null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						String[] names = cursor.getColumnNames();
						PLink pdata = new PLink();
						for (int i = 0; i < names.length - 1; i++) {
							String value = cursor.getString(i);
							pdata.map.put(names[i], value);
						}
						byte[] data = cursor.getBlob(cursor.getColumnIndex("geo"));
						try {
							// Same as readPNode, but the geometry is read as a LineString.
							pdata.ls = (LineString) wkbReader.read(data);
						} catch (ParseException e) {
							e.printStackTrace();
						}					
						pdatalist.add(pdata);
					}
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return pdatalist;
	}
	
	/**
	 * Connection rows are shaped like links: column 0's value gets a "relation_" prefix and is
	 * stored as "linkid", e.g. 12 becomes "relation_12", and a column named kind in any case is
	 * stored as "linkkind". The last column is left out and no geometry is read.
	 */
	public List<PConnection> readPConnection()
	{
		List<PConnection> pdatalist = new LinkedList<PConnection>();
		if (isOpen) {
			try {
				Cursor cursor = db.rawQuery("select * from connectionrelation ", null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						String[] names = cursor.getColumnNames();
						PConnection pdata = new PConnection();
						for (int i = 0; i < names.length - 1; i++) {
							String value = cursor.getString(i);
							if(i == 0){
								value = "relation_" + value;
								pdata.map.put("linkid", value);
							}
							else{
								if(names[i].toLowerCase().equalsIgnoreCase("kind"))
										names[i] = "linkkind";
								pdata.map.put(names[i], value);
							}
						}				
						pdatalist.add(pdata);
					}
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return pdatalist;
	}
	

}
