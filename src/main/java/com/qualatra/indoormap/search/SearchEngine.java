/*
 * Wraps the full-text POI index taken from a MapDataDAO for keyword search; loadData must be
 * called before searching.
 */
package com.qualatra.indoormap.search;

import com.qualatra.indoormap.dao.MapDataDAO;
import com.qualatra.indoormap.dao.POI;
import com.qualatra.indoormap.dao.POIFTIndex;

import java.util.List;

public class SearchEngine {
	private MapDataDAO dao=null;
	private POIFTIndex index=null;
	
	public void loadData(MapDataDAO dao){
		this.dao=dao;
		index=dao.instancePOIFullTextIndex();
	}
	
	public List<POI> searchChinese(String keyword){
		// Returns null rather than an empty list until loadData has built the index.
		return index==null?null:index.searchChinese(keyword);
	}
}
