/*
 * Stores building records in a single SQLite table named "building", which is created when the
 * database is first opened and is dropped and rebuilt whenever the schema version changes. Callers
 * insert BuildingInfoVO objects either one at a time or as a batch inside one transaction. They
 * read rows back as Cursors over every column, and they delete rows or update the download flag by
 * building id. The download flag is kept as an integer, 1 or 0, because the table stores no
 * boolean type.
 */
package com.qualatra.funwalk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.qualatra.funwalk.vo.BuildingInfoVO;

import java.util.List;

/**显示信息数据库*/
public class MyDBHelper extends SQLiteOpenHelper {
	/**
	 * Database file name passed to SQLiteOpenHelper; Android keeps the file in the app's database
	 * directory.
	 */
	private static final String DB_NAME = "funwalk.sqlite";

	/**
	 * Schema version; raising it makes onUpgrade drop the building table and create it again,
	 * which discards every stored row.
	 */
	private static final int VERSION = 1;

	public static final String TABLE_BUILDING = "building";

	/**
	 * Autoincrement primary key; "_id" is the column name Android's cursor adapters expect.
	 */
	public static final String BUILDING_COLUMN_ROW_ID = "_id";

	/**
	 * The schema declares no unique constraint on this column, so several rows can share one
	 * building id, and the query, delete and update methods act on all of them.
	 */
	public static final String BUILDING_COLUMN_BUILDING_ID = "building_id";

	public static final String BUILDING_COLUMN_BUILDING_NAME_ZH = "building_name_zh";

	public static final String BUILDING_COLUMN_BUILDING_NAME_EN = "building_name_en";

	public static final String BUILDING_COLUMN_BUILDING_NAME_PINYIN = "building_name_pinyin";

	public static final String BUILDING_COLUMN_ADDRESS_ZH = "address_zh";

	public static final String BUILDING_COLUMN_ADDRESS_EN = "address_en";

	public static final String BUILDING_COLUMN_ADDRESS_PINYIN = "address_pinyin";

	public static final String BUILDING_COLUMN_CITY_NAME_ZH = "city_name_zh";

	public static final String BUILDING_COLUMN_CITY_NAME_EN = "city_name_en";

	public static final String BUILDING_COLUMN_ADMIN_CODE = "admin_code";

	public static final String BUILDING_COLUMN_ADMIN_NAME_ZH = "admin_name_zh";

	public static final String BUILDING_COLUMN_ADMIN_NAME_EN = "admin_name_en";

	public static final String BUILDING_COLUMN_FILE_SIZE = "file_size";

	public static final String BUILDING_COLUMN_LON = "lon";

	public static final String BUILDING_COLUMN_LAT = "lat";

	public static final String BUILDING_COLUMN_KIND = "kind";

	public static final String BUILDING_COLUMN_VERSION = "version";

	public static final String BUILDING_COLUMN_DISTANCE = "dist";

	/**
	 * Written only as 0 or 1 from a boolean by this class; readers reach it through the Cursor
	 * column name "download".
	 */
	private static final String BUILDING_COLUMN_DOWNLOAD = "download";

	public MyDBHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// building_id, kind and download are declared not null, so an insert whose values hold
		// null for any of them is rejected and insert returns -1.
		db.execSQL("create table " + TABLE_BUILDING + " ("
				+ BUILDING_COLUMN_ROW_ID + " integer primary key autoincrement, "
				+ BUILDING_COLUMN_BUILDING_ID + " varchar(50) not null, "
				+ BUILDING_COLUMN_BUILDING_NAME_ZH + " varchar(200), "
				+ BUILDING_COLUMN_BUILDING_NAME_EN + " varchar(200), "
				+ BUILDING_COLUMN_BUILDING_NAME_PINYIN + " varchar(200), "
				+ BUILDING_COLUMN_ADDRESS_ZH + " varchar(200), "
				+ BUILDING_COLUMN_ADDRESS_EN + " varchar(200), "
				+ BUILDING_COLUMN_ADDRESS_PINYIN + " varchar(200), "
				+ BUILDING_COLUMN_CITY_NAME_ZH + " varchar(200), "
				+ BUILDING_COLUMN_CITY_NAME_EN + " varchar(200), "
				+ BUILDING_COLUMN_ADMIN_CODE + " varchar(50), "
				+ BUILDING_COLUMN_ADMIN_NAME_ZH + " varchar(200), "
				+ BUILDING_COLUMN_ADMIN_NAME_EN + " varchar(200), "
				+ BUILDING_COLUMN_FILE_SIZE + " integer, " + BUILDING_COLUMN_LON
				+ " real, " + BUILDING_COLUMN_LAT + " real, "
				+ BUILDING_COLUMN_KIND + " integer not null, "
				+ BUILDING_COLUMN_VERSION + " varchar(50), "
				+ BUILDING_COLUMN_DISTANCE + " real, " + BUILDING_COLUMN_DOWNLOAD + " integer not null" + ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Ignores both version numbers: any upgrade recreates the table from scratch rather than
		// migrating rows.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_BUILDING);
		onCreate(db);
	}

	/**
	 * Returns the new row id, or -1 if SQLite rejects the row, exactly as SQLiteDatabase.insert
	 * reports it.
	 */
	public long insertItem(BuildingInfoVO item) {
		long lResult = -1;
		ContentValues cv = new ContentValues();
		cv.put(BUILDING_COLUMN_BUILDING_ID, item.building_id);
		cv.put(BUILDING_COLUMN_BUILDING_NAME_ZH, item.building_name_zh);
		cv.put(BUILDING_COLUMN_BUILDING_NAME_EN, item.building_name_en);
		cv.put(BUILDING_COLUMN_BUILDING_NAME_PINYIN, item.building_name_pinyin);
		cv.put(BUILDING_COLUMN_ADDRESS_ZH, item.address_zh);
		cv.put(BUILDING_COLUMN_ADDRESS_EN, item.address_en);
		cv.put(BUILDING_COLUMN_ADDRESS_PINYIN, item.address_pinyin);
		cv.put(BUILDING_COLUMN_CITY_NAME_ZH, item.city_name_zh);
		cv.put(BUILDING_COLUMN_CITY_NAME_EN, item.city_name_en);
		cv.put(BUILDING_COLUMN_ADMIN_CODE, item.admin_code);
		cv.put(BUILDING_COLUMN_ADMIN_NAME_ZH, item.admin_name_zh);
		cv.put(BUILDING_COLUMN_ADMIN_NAME_EN, item.admin_name_en);
		cv.put(BUILDING_COLUMN_FILE_SIZE, item.file_size);
		cv.put(BUILDING_COLUMN_LON, item.lon);
		cv.put(BUILDING_COLUMN_LAT, item.lat);
		cv.put(BUILDING_COLUMN_KIND, item.kind);
		cv.put(BUILDING_COLUMN_VERSION, item.version);
		cv.put(BUILDING_COLUMN_DISTANCE, item.dist);
		// The flag is mapped to 1 or 0 because SQLite has no boolean column type.
		if (item.downloadFlag) {
			cv.put(BUILDING_COLUMN_DOWNLOAD, 1);
		} else {
			cv.put(BUILDING_COLUMN_DOWNLOAD, 0);
		}
		// The first call to getWritableDatabase may create the database file, which runs onCreate.
		lResult = this.getWritableDatabase().insert(TABLE_BUILDING, null, cv);
		return lResult;
	}
	
	/**
	 * Returns only the row id of the last insert, or -1 for an empty list because the loop never
	 * runs; for example, three items inserted into a fresh table return 3.
	 */
	public long insertItems(List<BuildingInfoVO> items) {
		long lResult = -1;
		SQLiteDatabase db = this.getWritableDatabase();
		// 开启事务
		db.beginTransaction();
		
		for (BuildingInfoVO item : items) {
			ContentValues cv = new ContentValues();
			cv.put(BUILDING_COLUMN_BUILDING_ID, item.building_id);
			cv.put(BUILDING_COLUMN_BUILDING_NAME_ZH, item.building_name_zh);
			cv.put(BUILDING_COLUMN_BUILDING_NAME_EN, item.building_name_en);
			cv.put(BUILDING_COLUMN_BUILDING_NAME_PINYIN, item.building_name_pinyin);
			cv.put(BUILDING_COLUMN_ADDRESS_ZH, item.address_zh);
			cv.put(BUILDING_COLUMN_ADDRESS_EN, item.address_en);
			cv.put(BUILDING_COLUMN_ADDRESS_PINYIN, item.address_pinyin);
			cv.put(BUILDING_COLUMN_CITY_NAME_ZH, item.city_name_zh);
			cv.put(BUILDING_COLUMN_CITY_NAME_EN, item.city_name_en);
			cv.put(BUILDING_COLUMN_ADMIN_CODE, item.admin_code);
			cv.put(BUILDING_COLUMN_ADMIN_NAME_ZH, item.admin_name_zh);
			cv.put(BUILDING_COLUMN_ADMIN_NAME_EN, item.admin_name_en);
			cv.put(BUILDING_COLUMN_FILE_SIZE, item.file_size);
			cv.put(BUILDING_COLUMN_LON, item.lon);
			cv.put(BUILDING_COLUMN_LAT, item.lat);
			cv.put(BUILDING_COLUMN_KIND, item.kind);
			cv.put(BUILDING_COLUMN_VERSION, item.version);
			cv.put(BUILDING_COLUMN_DISTANCE, item.dist);
			if (item.downloadFlag) {
				cv.put(BUILDING_COLUMN_DOWNLOAD, 1);
			} else {
				cv.put(BUILDING_COLUMN_DOWNLOAD, 0);
			}
			// A rejected row sets lResult to -1 but does not stop the loop, so a later successful
			// insert replaces that value.
			lResult = db.insert(TABLE_BUILDING, null, cv);
		}
		
		// Marking the transaction successful before ending it commits every row at once; without
		// this call, endTransaction rolls the whole batch back.
		db.setTransactionSuccessful();
		db.endTransaction();
		
		return lResult;
	}

	/**
	 * Returns every column of every row in no set order; the caller owns the Cursor and must close
	 * it.
	 */
	public Cursor queryAll() {
		return this.getReadableDatabase().query(TABLE_BUILDING, null, null,
				null, null, null, null);
	}

	/**
	 * Uses a bound "?" argument rather than string concatenation, so the id's text never becomes
	 * part of the SQL.
	 */
	public Cursor queryByBuildingID(String buildingID) {
		return this.getReadableDatabase().query(TABLE_BUILDING, null,
				BUILDING_COLUMN_BUILDING_ID + " = ?", new String[]{String.valueOf(buildingID)},
				null, null, null);
	}

	public boolean deleteByBuildingID(String buildingID) {
		int i = this.getWritableDatabase().delete(
				TABLE_BUILDING,
				BUILDING_COLUMN_BUILDING_ID + " = ?", new String[]{String.valueOf(buildingID)});
		// True when at least one row was removed, including when duplicates of the id are all
		// deleted.
		return (i > 0);
	}

	public boolean updateBuildingDownloadFlag(String buildingID, boolean downloadFlag) {
		ContentValues cv = new ContentValues();
		if (downloadFlag) {
			cv.put(BUILDING_COLUMN_DOWNLOAD, 1);
		} else {
			cv.put(BUILDING_COLUMN_DOWNLOAD, 0);
		}
		int i = this.getWritableDatabase().update(TABLE_BUILDING, cv,  
                BUILDING_COLUMN_BUILDING_ID + "=?", new String[]{buildingID});
		// False means no row carries this building id.
		return (i > 0);
	}
}
