/*
 * Builds a directed graph of path nodes and links from the DAO, then finds routes over it.
 * loadData must run first, because it fills pointlist, plinelist, pMap, map and dao, which every
 * other method reads. route snaps both locations to nearby graph nodes and runs a lowest-cost
 * search weighted by cost() for the chosen strategy. It returns the end Node with a parent chain,
 * which prepareResult turns into a start-to-end RouteResult. The floor-aware prepareResult
 * overload also queries the DAO's POI spatial index at each floor change.
 */
package com.qualatra.indoormap.route;

import com.qualatra.indoormap.common.GeoTools;
import com.qualatra.indoormap.dao.FloorInfo;
import com.qualatra.indoormap.dao.MapDataDAO;
import com.qualatra.indoormap.dao.PConnection;
import com.qualatra.indoormap.dao.PLink;
import com.qualatra.indoormap.dao.PNode;
import com.qualatra.indoormap.dao.POI;
import com.qualatra.indoormap.dao.POISpatialIndex;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.LineSegment;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * 寻路引擎, 寻路算法
 *
 */
public class RouteEngine {
	/**
	 * 最优
	 */
	public static final int STRATEGY_DEFAULT = 0;
	/**
	 * 直梯
	 */
	public static final int STRATEGY_LADDER = 1;
	/**
	 * 手扶电梯
	 */
	public static final int STRATEGY_ESCALATOR = 2;
	/**
	 * 楼梯
	 */
	public static final int STRATEGY_STAIR = 3;
	
	/**
	 * 全部点列表
	 */
	private List<PNode> pointlist = null;
	/**
	 * 全部巷线列表
	 */
	private List<PLink> plinelist = null;
	/**
	 * 全部点MAP
	 */
	private Map<String, PNode> pMap = null;
	/**
	 * 起点ID到巷线列表的MAP
	 */
	private Map<String, List<Link>> map = null;
	
	/**
	 * Kept only so that prepareResult can open the POI spatial index. It is set by the public
	 * loadData.
	 */
	private MapDataDAO dao = null;
	
	/**
	 * Factor used by cost(): the links a strategy prefers are divided by it and the others are
	 * multiplied, so with 10 the two differ by 100 times.
	 */
	private float k = 10;
	
	/**
	 * 加载地图数据
	 * @param dao
	 */
	public void loadData(MapDataDAO dao){
		this.dao = dao;
		
		List<PConnection> connections = dao.readPConnection();
		List<PLink> links = dao.readPLink();
		List<PNode> nodes = dao.readPNode();
		loadData(connections, links, nodes);
	}
	
	/**
	 * 加载为内部MAP结构
	 * @param connections
	 * @param links
	 * @param nodes
	 */
	private void loadData(List<PConnection> connections, List<PLink> links, List<PNode> nodes){
		// Every call builds fresh structures, so reloading replaces the previous graph entirely.
		pointlist = new LinkedList<PNode>();
		plinelist = new LinkedList<PLink>();
		pMap = new HashMap<String, PNode>();
		map = new HashMap<String, List<Link>>();
		
		if(nodes != null)
		for(PNode pnode : nodes){
			pointlist.add(pnode);
			// Nodes are keyed by nodeid. If an id appears twice, the later node wins.
			pMap.put(pnode.get("nodeid"), pnode);
		}
		if(connections != null)
		for(PConnection pc : connections){
			// Connections and links go into one list and become edges in the same way.
			plinelist.add(pc);
		}
		if(links != null)
		for(PLink pl : links){
			plinelist.add(pl);
		}
		for(PLink pline : plinelist){
			String sn = pline.get("snodeid");
			String en = pline.get("enodeid");
			
			int dir, kind;
			try{
				// If either field fails to parse, the link falls back to direction 1 and kind 20,
				// which makes it a two-way edge.
				dir = Integer.parseInt(pline.get("direction"));
				kind = Integer.parseInt(pline.get("linkkind"));
			}catch(Exception ex){
				ex.printStackTrace();
				dir = 1;
				kind = 20;
			}
			
			Link link = new Link();
			// Both values are cast to byte, so numbers above 127 wrap around.
			link.dir = (byte)dir;
			link.kind = (byte)kind;
			// 使用起终点直线距离
			if(pline.ls != null){
				// The weight is the straight-line distance between the first and last vertices.
				// Intermediate vertices of the geometry are ignored.
				Coordinate[] coords = pline.ls.getCoordinates();
				GeoTools.GeoPoint p1 = new GeoTools.GeoPoint();
				p1.x = coords[0].x;
				p1.y = coords[0].y;
				GeoTools.GeoPoint p2 = new GeoTools.GeoPoint();
				p2.x = coords[coords.length-1].x;
				p2.y = coords[coords.length-1].y;
				link.dis = (float)GeoTools.distanceOnEllipsoid(p1, p2);
			}else{
				// A link without geometry gets a fixed weight of 1000.
				link.dis = 1000;
			}
			
			// Direction 2 adds one edge from snodeid to enodeid, and direction 3 adds one edge in
			// reverse. Any other value adds edges both ways. Every stored edge is stored with dir
			// set to 1, except in case 2, where dir stays 2.
			switch(link.dir){
			case 2:
				link.sn = sn;
				link.en = en;
				List<Link> slist = map.get(link.sn);
				if(slist == null){
					slist = new LinkedList<Link>();
					map.put(link.sn, slist);
				}
				slist.add(link);
				break;
			case 3:
				link.sn = en;
				link.en = sn;
				link.dir = 1;
				slist = map.get(link.sn);
				if(slist == null){
					slist = new LinkedList<Link>();
					map.put(link.sn, slist);
				}
				slist.add(link);
				break;
			// Two-way links need two Link objects, one listed under each endpoint, with the same
			// kind and distance.
			default:
				link.sn = sn;
				link.en = en;
				link.dir = 1;
				slist = map.get(link.sn);
				if(slist == null){
					slist = new LinkedList<Link>();
					map.put(link.sn, slist);
				}
				slist.add(link);
				
				Link link1 = new Link();
				link1.sn = en;
				link1.en = sn;
				link1.dir = 1;
				link1.kind = link.kind;
				link1.dis = link.dis;
				slist = map.get(link1.sn);
				if(slist == null){
					slist = new LinkedList<Link>();
					map.put(link1.sn, slist);
				}
				slist.add(link1);
			}
		}
	}
	
	/**
	 * 填充结果
	 * @param node
	 * @param start
	 * @param end
	 * @return
	 */
	public RouteResult prepareResult(Node node, Location start, Location end){
		// Walks from the end node up through its parents, then reverses the list so pointlist runs
		// from start to end. For a chain E→B→A, nodelist is [E,B,A] and pointlist becomes [A,B,E].
		RouteResult ret = new RouteResult();
		ret.start = start;
		ret.end = end;
		List<Node> nodelist = new LinkedList<Node>();
		nodelist.add(node);
		while(node.parent != null){
			Node parent = node.parent;
			node = parent;
			nodelist.add(node);
		}
		for(int i = nodelist.size()-1; i>=0; i--){
			Node node1 = nodelist.get(i);
			PNode point = pMap.get(node1.key);
			ret.pointlist.add(point);
		}
		return ret;
	}
	
	/**
	 * 填充结果
	 * @param node
	 * @param start
	 * @param end
	 * @param floorlist
	 * @return
	 */
	public RouteResult prepareResult(Node node, Location start, Location end, List<FloorInfo> floorlist){
		
		// Maps each floorID to its position in floorlist. Every node floor on the path must be in
		// this list, or the int unboxing below throws.
		Map<String, Integer> map = new HashMap<String, Integer>();
		for(int i = 0; i < floorlist.size(); i++){
			map.put(floorlist.get(i).floorID, i);
		}
		
		RouteResult ret = new RouteResult();
		ret.start = start;
		ret.end = end;
		List<Node> nodelist = new LinkedList<Node>();
		nodelist.add(node);
		while(node.parent != null){
			Node parent = node.parent;
			
			PNode p1 = pMap.get(parent.key);
			PNode p2 = pMap.get(node.key);
			
			String floor1 = p1.get("floorid");
			int index1 = map.get(floor1);
			String floor2 = p2.get("floorid");
			int index2 = map.get(floor2);
			// A floor change is a parent and child on different floors, compared without case.
			if(!floor1.equalsIgnoreCase(floor2)){
				try{
					// Any failure during the POI lookup is printed and that floor change gets no
					// POIs. The point list is still built.
					POISpatialIndex index = dao.instancePOISpatialIndex();
					// The lookup takes latitude first, which is the point's Y value.
					float[] latlon = new float[]{(float)p1.point.getY(), (float)p1.point.getX()};
					List<POISpatialIndex.POIData> poilist1 = index.queryNearbyPOI(latlon, floor1);
					// Uses the first result whose kind is one of the five listed codes, and
					// otherwise the first result. No Direction is recorded when nothing is found
					// near the departure node.
					if(poilist1.size() > 0){
						POI poi1 = poilist1.get(0).getPOI();
						for(POISpatialIndex.POIData data : poilist1){
							if(data.getPOI().kind.equalsIgnoreCase("c011")
									|| data.getPOI().kind.equalsIgnoreCase("c012")
									|| data.getPOI().kind.equalsIgnoreCase("c013")
									|| data.getPOI().kind.equalsIgnoreCase("c014")
									|| data.getPOI().kind.equalsIgnoreCase("c015")){
								poi1 = data.getPOI();
								break;
							}
						}
						ret.poilist.add(poi1);
						
						Direction direction = new Direction();
						// The parent is the earlier step. Moving from floor index 2 to index 0
						// gives KIND_DOWNSTAIR, and an equal or higher index gives KIND_UPSTAIR.
						if(index1 > index2){
							direction.kind = Direction.KIND_DOWNSTAIR;
						}else{
							direction.kind = Direction.KIND_UPSTAIR;
						}
						// The direction carries the departure floor and the position of the
						// departure POI.
						direction.floorID = floor1;
						direction.lat = poi1.point.getY();
						direction.lon = poi1.point.getX();
						ret.directionlist.add(direction);
					}
					
					// The arrival-side POI is added after the departure-side POI, without a
					// Direction of its own.
					latlon = new float[]{(float)p2.point.getY(), (float)p2.point.getX()};
					List<POISpatialIndex.POIData> poilist2 = index.queryNearbyPOI(latlon, floor2);
					if(poilist2.size() > 0){
						POI poi2 = poilist2.get(0).getPOI();
						for(POISpatialIndex.POIData data : poilist2){
							if(data.getPOI().kind.equalsIgnoreCase("c011")
									|| data.getPOI().kind.equalsIgnoreCase("c012")
									|| data.getPOI().kind.equalsIgnoreCase("c013")
									|| data.getPOI().kind.equalsIgnoreCase("c014")
									|| data.getPOI().kind.equalsIgnoreCase("c015")){
								poi2 = data.getPOI();
								break;
							}
						}
						ret.poilist.add(poi2);
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			// The walk runs from the end node toward the start, so poilist and directionlist come
			// out in reverse route order.
			node = parent;
			nodelist.add(node);
		}
		for(int i = nodelist.size()-1; i>=0; i--){
			Node node1 = nodelist.get(i);
			PNode point = pMap.get(node1.key);
			ret.pointlist.add(point);
		}
		return ret;
	}
	
	/**
	 * 计算权重
	 * @param link
	 * @param strategy
	 * @return
	 */
	private float cost(Link link, int strategy){
		// Only kinds 1, 2, 3, 4 and 6 are reweighted. For a link with dis 20 and k of 10,
		// STRATEGY_LADDER gives kind 1 a cost of 2 and kind 2 a cost of 200. Other kinds, and
		// STRATEGY_DEFAULT, use the plain distance.
		switch(strategy){
		case STRATEGY_LADDER:
			if(link.kind == 1 || link.kind == 4){
				return link.dis / k;
			}else if(link.kind == 2 || link.kind == 6){
				return link.dis * k;
			}else if(link.kind == 3){
				return link.dis * k;
			}
			break;
		case STRATEGY_ESCALATOR:
			if(link.kind == 1 || link.kind == 4){
				return link.dis * k;
			}else if(link.kind == 2 || link.kind == 6){
				return link.dis / k;
			}else if(link.kind == 3){
				return link.dis * k;
			}
			break;
		case STRATEGY_STAIR:
			if(link.kind == 1 || link.kind == 4){
				return link.dis * k;
			}else if(link.kind == 2 || link.kind == 6){
				return link.dis * k;
			}else if(link.kind == 3){
				return link.dis / k;
			}
			break;
		default:return link.dis;
		}
		return link.dis;
	}
	
	/**
	 * 执行寻路
	 * @param start
	 * @param end
	 * @param strategy
	 * @return
	 * @throws Exception
	 */
	public Node route(Location start, Location end, int strategy) throws Exception{
		// Both locations are snapped to graph nodes on their own floors. If a floor has no nodes,
		// findNearestPoint throws and the exception leaves this method.
		String sn = findNearestPoint(start).get("nodeid");
		PNode ep = findNearestPoint(end);
		String en = ep.get("nodeid");
		
		PriorityQueue<Node> pQueue = new PriorityQueue<Node>();
		Map<String, Node> openSet = new HashMap<String, Node>();
		Map<String, Node> closeSet = new HashMap<String, Node>();
		
		// The search starts from the start node with cost 0. openSet holds every node discovered
		// so far, and the queue holds those still waiting to be expanded.
		Node fNode = new Node();
		fNode.key = sn;
		fNode.cost = 0;
		openSet.put(fNode.key, fNode);
		pQueue.add(fNode);
		while(pQueue.size() > 0){
			Node popNode = pQueue.poll();
			// A node is closed when it is polled and is never reopened. When the polled node is
			// the end node, it is returned with its parent chain intact.
			closeSet.put(popNode.key, popNode);
			
			// 找到终点
			if(en.equals(popNode.key)){
				return popNode;
			}
			List<Link> linklist = map.get(popNode.key);
			if(linklist != null && linklist.size() != 0){
				for(Link link : linklist){
					String key = link.en;
					// Edges into closed nodes are skipped, so a node's cost and parent are fixed
					// once it is polled.
					if(closeSet.containsKey(key)) continue;
					float pendingCost = popNode.cost + cost(link, strategy);
					if(!openSet.containsKey(key)){
						Node nNode = new Node();
						nNode.key = key;
						// addParent records the predecessor and the link used, and prepareResult
						// later follows that chain back to the start.
						nNode.addParent(popNode, link);
						nNode.cost = pendingCost;
						pQueue.add(nNode);
						openSet.put(nNode.key, nNode);
					}else{
						Node nNode = openSet.get(key);
						if(pendingCost < nNode.cost){
							pQueue.remove(nNode); // 代价变小后重新入队，保持队列顺序
							nNode.addParent(popNode, link);
							nNode.cost = popNode.cost + cost(link, strategy);
							pQueue.add(nNode);
						}
					}
				}
			}
		}
		// The queue emptied without reaching the end node, so the end cannot be reached by
		// following directed edges from the start.
		return null;
	}
	
	/**
	 * 寻找一个点附近的距离最近的点
	 * @param lat
	 * @param lon
	 * @param floorID
	 * @return
	 */
	private PNode findNearestPoint(double lat, double lon, String floorID){
		// Used by the fallback path to snap a link endpoint to the nearest node on the given
		// floor. It throws if that floor has no nodes.
		List<Data<PNode>> datalist = new LinkedList<Data<PNode>>();
		for(PNode point : pointlist){
			String floorID2 = point.get("floorid");
			if(floorID.equalsIgnoreCase(floorID2)){
				Data<PNode> data = new Data<PNode>();
				data.v = point;
				
				GeoTools.GeoPoint p1 = new GeoTools.GeoPoint();
				p1.x = lon;
				p1.y = lat;
				GeoTools.GeoPoint p2 = new GeoTools.GeoPoint();
				p2.x = point.point.getX();
				p2.y = point.point.getY();
				data.distance = GeoTools.distanceOnEllipsoid(p1, p2);
				datalist.add(data);
			}
		}
		Collections.sort(datalist);
		return datalist.get(0).v;
	}
	
	/**
	 * 寻找一个地理位置最近的点
	 * @param location
	 * @return
	 */
	private PNode findNearestPoint(Location location){
		List<Data<PNode>> datalist = new LinkedList<Data<PNode>>();
		for(PNode point : pointlist){
			String floorID2 = point.get("floorid");
			if(location.floorID.equalsIgnoreCase(floorID2)){
				Data<PNode> data = new Data<PNode>();
				data.v = point;
				
				GeoTools.GeoPoint p1 = new GeoTools.GeoPoint();
				p1.x = location.lon;
				p1.y = location.lat;
				GeoTools.GeoPoint p2 = new GeoTools.GeoPoint();
				p2.x = point.point.getX();
				p2.y = point.point.getY();
				data.distance = GeoTools.distanceOnEllipsoid(p1, p2);
				datalist.add(data);
			}
		}
		// Sorted ascending, so index 0 is the nearest node on the location's floor.
		Collections.sort(datalist);
		// If the nearest node is more than 5 away in distanceOnEllipsoid units, the location is
		// first matched to the closest link and then to a node near that link's nearer end.
		if(datalist.get(0).distance > 5){
			List<Data<PLink>> datalist2 = new LinkedList<Data<PLink>>();
			
			Coordinate coord = new Coordinate();
			coord.x = location.lon;
			coord.y = location.lat;
			
			for(PLink pline : plinelist){
				String floorID2 = pline.get("floorid");
				if(location.floorID.equalsIgnoreCase(floorID2) && pline.ls != null){ // 没有几何的巷线不参与
					LineSegment ls = new LineSegment();
					Coordinate[] coords = pline.ls.getCoordinates();
					double x1 = coords[0].x;
					double y1 = coords[0].y;
					double x2 = coords[coords.length-1].x;
					double y2 = coords[coords.length-1].y;
					ls.p0.x = x1;
					ls.p0.y = y1;
					ls.p1.x = x2;
					ls.p1.y = y2;
					Data<PLink> data = new Data<PLink>();
					// This distance is planar, measured on raw longitude and latitude values. It
					// is used only to rank links.
					data.distance = ls.distance(coord);
					data.v = pline;
					datalist2.add(data);
				}
			}
			Collections.sort(datalist2);
			PLink pline = datalist2.get(0).v;
			Coordinate[] coords = pline.ls.getCoordinates();
			double x1 = coords[0].x;
			double y1 = coords[0].y;
			double x2 = coords[coords.length-1].x;
			double y2 = coords[coords.length-1].y;
			GeoTools.GeoPoint p1 = new GeoTools.GeoPoint();
			p1.x = location.lon;
			p1.y = location.lat;
			GeoTools.GeoPoint p2 = new GeoTools.GeoPoint();
			p2.x = x1;
			p2.y = y1;
			double distToStart = GeoTools.distanceOnEllipsoid(p1, p2);
			p2.x = x2;
			p2.y = y2;
			double distToEnd = GeoTools.distanceOnEllipsoid(p1, p2);
			// Picks the link end nearer to the location; a tie goes to the last vertex. It then
			// returns the node nearest that end.
			if(distToStart < distToEnd){
				return findNearestPoint(y1, x1, location.floorID);
			}else{
				return findNearestPoint(y2, x2, location.floorID);
			}
		}
		return datalist.get(0).v;
	}
	
	/**
	 * Pairs a value with a distance so that Collections.sort orders candidates from nearest to
	 * farthest.
	 */
	private class Data<V> implements Comparable<Data<V>>{
		public double distance;
		public V v;
		@Override
		public int compareTo(Data<V> another) {
			return distance < another.distance ? -1 : (distance > another.distance ? 1 : 0);
		}
	}
}
