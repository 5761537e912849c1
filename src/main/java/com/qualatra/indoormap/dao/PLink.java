package com.qualatra.indoormap.dao;

import com.vividsolutions.jts.geom.LineString;

import java.util.HashMap;
import java.util.Map;

/**
 * 路网巷线信息(link表的一行)
 */
public class PLink {

	public Map<String, String> map = new HashMap<String, String>();
	public LineString ls;

	public String get(String key) {
		return map.get(key);
	}
}
