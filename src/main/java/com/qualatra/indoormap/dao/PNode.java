package com.qualatra.indoormap.dao;

import com.vividsolutions.jts.geom.Point;

import java.util.HashMap;
import java.util.Map;

/**
 * 路网节点信息(node表的一行)
 */
public class PNode {

	public Map<String, String> map = new HashMap<String, String>();
	public Point point;

	public String get(String key) {
		return map.get(key);
	}
}
