/*
 * Holds the building metadata and floor table that MapDataDAO.readMetaData fills. Floors are kept
 * in load order in filist and indexed by ID and by name; the default-floor methods look up a name
 * from ogFloors or ugFloors in name2fi.
 */
package com.qualatra.indoormap.dao;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 室内地图建筑物信息
 */
public class BuildingInfo {

	public String buildingID;
	public String kind;
	public String name_cn;
	public String pinyin;
	public String name_en;
	public String poiid;
	public String[] ogFloors;
	public String[] ugFloors;
	public float rotation;
	public String adminCode;
	public String adminName;
	public String cdate;
	public String udate;

	public List<FloorInfo> filist = new LinkedList<FloorInfo>();
	public Map<String, FloorInfo> id2fi = new HashMap<String, FloorInfo>();
	public Map<String, FloorInfo> name2fi = new HashMap<String, FloorInfo>();

	// 地上一层/地面层||地下一层/地面
	public String getDefaultFloorID() {
		// Splitting an empty overground string gives one empty name, so the isEmpty test sends
		// such buildings to the last underground name, which must be a key of name2fi.
		if (ogFloors != null && ogFloors.length > 0 && !ogFloors[0].isEmpty()) {// 地上
			return name2fi.get(ogFloors[0]).floorID;
		} else {// 地下
			return name2fi.get(ugFloors[ugFloors.length - 1]).floorID;
		}
	}

	public String getDefaultFloorName() {
		if (ogFloors != null && ogFloors.length > 0 && !ogFloors[0].isEmpty()) {// 地上
			return ogFloors[0];
		} else {// 地下
			return ugFloors[ugFloors.length - 1];
		}
	}

	/**
	 * Returns null for an unknown floor ID.
	 */
	public FloorInfo getFloorInfo(String floorID) {
		return id2fi.get(floorID);
	}
}
