/*
 * Carries a route's endpoints, its path nodes from start to end, and the POIs and floor-change
 * directions found along it.
 */
package com.qualatra.indoormap.route;

import com.qualatra.indoormap.dao.PNode;
import com.qualatra.indoormap.dao.POI;

import java.util.ArrayList;
import java.util.List;

public class RouteResult {
	public Location start;
	public Location end;
	
	public List<PNode> pointlist = new ArrayList<PNode>();
	public List<POI> poilist = new ArrayList<POI>();
	public List<Direction> directionlist = new ArrayList<Direction>();
}
