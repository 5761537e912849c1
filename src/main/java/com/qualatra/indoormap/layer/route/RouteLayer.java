/*
 * Draws an indoor route on the map: start and end markers, route lines for the current floor,
 * numbered POIs along the route and up/down stair icons. updateRouteResult starts a background
 * thread that reads the current markers and strategy and asks the map view's route engine for a
 * result. It stores the result in a static field, then posts the visitor callback and a redraw to
 * the UI thread. onDraw rebuilds floor-tagged segment paths from that shared result on every frame
 * and strokes only those on the current floor. onInit must run before the setters or routing,
 * because it stores the map view and loads the icons.
 */
package com.qualatra.indoormap.layer.route;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathEffect;

import com.qualatra.indoormap.dao.FloorInfo;
import com.qualatra.indoormap.dao.MapDataDAO;
import com.qualatra.indoormap.dao.POI;
import com.qualatra.indoormap.map.MapInfo;
import com.qualatra.indoormap.route.Direction;
import com.qualatra.indoormap.route.Location;
import com.qualatra.indoormap.route.Node;
import com.qualatra.indoormap.route.RouteEngine;
import com.qualatra.indoormap.route.RouteResult;
import com.qualatra.indoormap.view.Layer;
import com.qualatra.indoormap.view.MapView;
import com.qualatra.indoormap.view.markerlayer.Marker;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

public class RouteLayer extends Layer {
	/**
	 * Callback for a finished route; it is run on the UI thread through mapView.post.
	 */
	public interface IRouteResultVisitor {
		public void visit(RouteResult result);
	}

	/**
	 * One drawable polyline segment and the floor it belongs to, so onDraw can filter segments by
	 * the current floor.
	 */
	class Data {
		String floorID;
		Path path = new Path();
	}

	/**
	 * Static, so it is shared by every RouteLayer instance; the routing thread writes it and
	 * onDraw reads it through a local copy.
	 */
	private static RouteResult rr = null;
	/**
	 * The four line paints share the same dash effect and width and differ only in colour; onDraw
	 * strokes the route with plinePaint2.
	 */
	public static Paint plinePaint1 = new Paint(), plinePaint2 = new Paint(),
			plinePaint3 = new Paint(), plinePaint4 = new Paint(),
			blue = new Paint(), paint = new Paint();
	private Marker sp = null;//起点
	private Marker ep = null;//终点
	private MapView mapView;//所属的地图
	private ProgressDialog pd;
	/**
	 * Passed unchanged as the third argument of routeEngine.route on the next update.
	 */
	private int strategy = 0;//策略
	private static float phase = 0;
	/**
	 * Stamps the makePathDash shape every 12 px along a stroked path, rotated to follow the path's
	 * direction.
	 */
	public static PathEffect pe = new PathDashPathEffect(makePathDash(), 12,
			phase, PathDashPathEffect.Style.ROTATE);
	private Bitmap ic_sp, ic_ep;
	private Bitmap upstair;
	private Bitmap downstair;
	//设置画笔的属性 
	static {
		paint.setAntiAlias(true);
		paint.setAlpha(128);

		blue.setStyle(Paint.Style.FILL);
		blue.setColor(Color.BLUE);
		blue.setAntiAlias(true);
		blue.setAlpha(128);

		plinePaint1.setStyle(Paint.Style.STROKE);
		plinePaint1.setAntiAlias(true);
		plinePaint1.setStrokeWidth(8);
		plinePaint1.setColor(Color.GRAY);
		plinePaint1.setPathEffect(pe);

		plinePaint2.setStyle(Paint.Style.STROKE);
		plinePaint2.setAntiAlias(true);
		plinePaint2.setStrokeWidth(8);
		plinePaint2.setColor(Color.RED);
		plinePaint2.setPathEffect(pe);

		plinePaint3.setStyle(Paint.Style.STROKE);
		plinePaint3.setAntiAlias(true);
		plinePaint3.setStrokeWidth(8);
		plinePaint3.setColor(Color.GREEN);
		plinePaint3.setPathEffect(pe);

		plinePaint4.setStyle(Paint.Style.STROKE);
		plinePaint4.setAntiAlias(true);
		plinePaint4.setStrokeWidth(8);
		plinePaint4.setColor(Color.BLUE);
		plinePaint4.setPathEffect(pe);		
	}

	/**
	 * 获取起点
	 * @return 起点
	 */
	public Marker getStartPoint() {
		return sp;
	}

	/**
	 * 设置起点
	 * @param sp 起点
	 */
	public void setStartPoint(Marker sp) {
		// A marker that already has an icon keeps it; otherwise the default start icon loaded in
		// onInit is used.
		if (sp.icon == null)
			sp.icon = ic_sp;//设置图标
		this.sp = sp;
		this.mapView.invalidate();
	}

	/**
	 * 获取终点
	 * @return 终点
	 */
	public Marker getEndPoint() {
		return ep;
	}

	/**
	 * 设置终点
	 * @param ep 终点
	 */
	public void setEndPoint(Marker ep) {
		if (ep.icon == null)
			ep.icon = ic_ep;//设置图标
		this.ep = ep;
		this.mapView.invalidate();
	}
	
	/**
	 * 设置策略
	 * @param strategy 策略
	 */
	public void setStrategy(int strategy) {
		this.strategy = strategy;
	}

	/**
	 * 更新路线结果
	 * @param visitor
	 */
	public void updateRouteResult(final IRouteResultVisitor visitor) {
		// Routing runs off the UI thread; every UI change inside is posted back through mapView.
		new Thread() {
			//显示加载框
			private void working() {
				// Any dialog already shown is dismissed first, so repeated updates leave only one
				// progress dialog.
				mapView.post(new Runnable() {
					@Override
					public void run() {
						if (pd != null)
							pd.dismiss();
						//显示进度框
						pd = ProgressDialog.show(mapView.getContext(), "", "",
								true, true);
					}
				});
			}

			//去除加载框
			private void dismiss() {
				mapView.post(new Runnable() {
					@Override
					public void run() {
						if (pd != null)
							pd.dismiss();
					}
				});
			}

			//在后台线程中计算路线
			public void run() {
				try {
					working();//显示进度框
					// Copies the markers into locals so that setters called meanwhile on the UI
					// thread cannot change them mid-computation.
					Marker tsp = sp;//获取起点
					Marker tep = ep;//获取终点
					if (tsp == null || tep == null) {
						dismiss();//起点或终点为空，去除进度框
						return;
					}
					RouteEngine routeEngine = mapView.getRouteEngine();//获得路由引擎
					Location start = new Location();//起点
					start.lat = tsp.lat;//起点纬度
					start.lon = tsp.lon;//起点经度
					start.floorID = tsp.floorID;//起点楼层ID
					// The marker's obj must be a POI or null; any other type throws
					// ClassCastException, which the outer catch logs.
					start.poi = (POI) tsp.obj;
					Location end = new Location();
					end.lat = tep.lat;//终点纬度
					end.lon = tep.lon;//终点经度
					end.floorID = tep.floorID;//终点楼层ID
					end.poi = (POI) tep.obj;
					// 起点终点确定之后，开始创建路线
					Node node = null;
					// A routing exception is only logged and then handled like a null result
					// below.
					try {
						node = routeEngine.route(start, end, strategy);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (node == null) {//创建路线错误
						dismiss();
						return;
					}
					List<FloorInfo> floorlist = mapView.getFloorList();//获取楼层列表
					// The callback reads the static field when it runs, so it sees whatever result
					// is stored at that moment.
					rr = routeEngine.prepareResult(node, start, end, floorlist);//生成路线结果
					mapView.post(new Runnable() {
						//在主线程中回调路线结果
						public void run() {
							if (visitor != null)
								visitor.visit(rr);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Runs after the early returns as well, so the dialog is always removed and
					// the map always redrawn.
					dismiss();
					mapView.postInvalidate();
				}
			}
		}.start();
	}

	/**
	 * Builds an arrow-like chevron 12 px long and 8 px tall that points along +x; with ROTATE it
	 * points along the route.
	 */
	private static Path makePathDash() {
		Path p = new Path();
		p.moveTo(4, 0);
		p.lineTo(0, -4);
		p.lineTo(8, -4);
		p.lineTo(12, 0);
		p.lineTo(8, 4);
		p.lineTo(0, 4);

		return p;
	}

	@Override
	public void clear() {
		// Only resets state; the map is not invalidated here.
		rr = null;
		sp = null;
		ep = null;
	}

	//onInit方法在Layer被初始化时被调用。
	public void onInit(MapView mapView) {
		this.mapView = mapView;
		InputStream is = RouteLayer.class
				.getResourceAsStream("/icon2/ic_maps_indicator_startpoint_route.png");//加载出发图标
		ic_sp = BitmapFactory.decodeStream(is);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		is = RouteLayer.class
				.getResourceAsStream("/icon2/ic_maps_indicator_endpoint_route.png");
		ic_ep = BitmapFactory.decodeStream(is);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		is = RouteLayer.class.getResourceAsStream("/icon2/up.png");
		upstair = BitmapFactory.decodeStream(is);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		is = RouteLayer.class.getResourceAsStream("/icon2/down.png");
		downstair = BitmapFactory.decodeStream(is);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onSwitch(MapView mapView) {

	}

	/**
	 * 绘制当前楼层的路线、途经POI、上下楼提示以及起点和终点
	 */
	public void onDraw(Canvas canvas, MapView mapView, MapInfo mapInfo,
			MapDataDAO dao) {
		if (!isVisible())
			return;//Layer不可见时直接结束
		RouteResult trr = rr;
		double[] wxy = new double[2];
		if (trr != null) {
			List<Data> datalist = new LinkedList<Data>();
			Data data = new Data();
			// The first segment runs from the start location to the first route point and takes
			// that point's floor.
			mapInfo.latlon2wxy(trr.start.lat, trr.start.lon, wxy);//起点经纬度转屏幕坐标
			float px = (float) wxy[0], py = (float) wxy[1];
			data.path.moveTo(px, py);//画笔移动到起点坐标
			data.floorID = trr.start.floorID;
			if(trr.pointlist!=null&&trr.pointlist.size()>0){
				// Route points keep latitude in Y and longitude in X.
				mapInfo.latlon2wxy(trr.pointlist.get(0).point.getY(), trr.pointlist.get(0).point.getX(), wxy);
				px = (float) wxy[0];
				py = (float) wxy[1];
				data.path.lineTo(px, py);
				data.floorID = trr.pointlist.get(0).get("floorid");
				datalist.add(data);
				// Adds one segment per pair of consecutive points on the same floor. Pairs that
				// change floor are skipped, so no line joins two floors. Example: floors F1, F1,
				// F2 give segment 0-1 on F1 and no segment 1-2.
				for (int i = 0; i < trr.pointlist.size() - 1; i++) {

					data = new Data();
					mapInfo.latlon2wxy(trr.pointlist.get(i).point.getY(),
							trr.pointlist.get(i).point.getX(), wxy);
					px = (float) wxy[0];
					py = (float) wxy[1];
					data.path.moveTo(px, py);
					String a;
					String b;
					try {
						a = trr.pointlist.get(i).get("floorid");
						b = trr.pointlist.get(i + 1).get("floorid");
						if (a.equalsIgnoreCase(b)) {
							data.floorID = trr.pointlist.get(i + 1).get(
									"floorid");
						} else {
							continue;
						}
						mapInfo.latlon2wxy(
								trr.pointlist.get(i + 1).point.getY(),
								trr.pointlist.get(i + 1).point.getX(), wxy);
						px = (float) wxy[0];
						py = (float) wxy[1];
						data.path.lineTo(px, py);
						datalist.add(data);
					} catch (Exception e) {
						e.printStackTrace();
						rr = null;
						return;
					}

				}
				// The last segment runs from the final point to the end location. With an empty
				// point list, the single segment goes straight from start to end and keeps the
				// start floor.
				data = new Data();
				mapInfo.latlon2wxy(
						trr.pointlist.get(trr.pointlist.size() - 1).point.getY(),
						trr.pointlist.get(trr.pointlist.size() - 1).point.getX(),
						wxy);
				px = (float) wxy[0];
				py = (float) wxy[1];
				data.path.moveTo(px, py);
				data.floorID = trr.pointlist.get(trr.pointlist.size() - 1).get("floorid");
			}
			mapInfo.latlon2wxy(trr.end.lat, trr.end.lon, wxy);
			px = (float) wxy[0];
			py = (float) wxy[1];

			data.path.lineTo(px, py);
			datalist.add(data);

			String floorID = mapView.getCurrentFloorID();//当前楼层ID
			for (Data tdata : datalist) {
				// Floor IDs are compared case-insensitively.
				if (tdata.floorID.equalsIgnoreCase(floorID)) {//楼层ID相对应，画出路线
					if (tdata.floorID.equalsIgnoreCase(floorID)) {
						canvas.drawPath(tdata.path, plinePaint2);
					}
				}
			}
			// Counts only the POIs on the current floor, so numbering starts again at 0 on each
			// floor.
			int i = 0;
			List<POI> poilist = trr.poilist;//找到楼层对应的POI
			for (POI poi : poilist) {
				if (poi.floorID.equalsIgnoreCase(floorID)) {
					mapInfo.latlon2wxy(poi.point.getY(), poi.point.getX(), wxy);
					px = (float) wxy[0];
					py = (float) wxy[1];
					canvas.drawCircle(px, py, 8, blue);//画出来
					canvas.drawText(i + "", px, py, paint);//显示POI的序号
					i++;
				}
			}
			
			List<Direction> directionlist = trr.directionlist;//当前楼层的方向提示
			for (Direction dir : directionlist) {
				if (dir.floorID.equalsIgnoreCase(floorID)) {
					mapInfo.latlon2wxy(dir.lat, dir.lon, wxy);
					px = (float) wxy[0];
					py = (float) wxy[1];
					// Kind 2 gets the down icon and kind 1 the up icon; any other kind keeps its
					// existing icon.
					if (dir.kind == 2) {//下楼
						dir.icon = downstair;
					}
					if (dir.kind == 1) {//上楼
						dir.icon = upstair;
					}
					int w = dir.icon.getWidth();
					int h = dir.icon.getHeight();
					// Anchors the icon by its bottom centre. Example: a 32x32 icon at (100, 200)
					// is drawn with its top-left corner at (84, 168).
					canvas.drawBitmap(dir.icon, px - w / 2, py - h, paint);
				}
			}

		}
		// Markers are drawn after the route so they appear on top; they are drawn even when there
		// is no route result.
		String floorID = mapView.getCurrentFloorID();
		Marker tsp = sp;
		if (tsp != null && tsp.floorID.equalsIgnoreCase(floorID)) {
			wxy = new double[2];
			mapInfo.latlon2wxy(tsp.lat, tsp.lon, wxy);
			float px = (float) wxy[0], py = (float) wxy[1];
			tsp.onDraw(canvas, px, py);
		}

		Marker tep = ep;
		if (tep != null && tep.floorID.equalsIgnoreCase(floorID)) {
			wxy = new double[2];
			mapInfo.latlon2wxy(tep.lat, tep.lon, wxy);
			float px = (float) wxy[0], py = (float) wxy[1];
			tep.onDraw(canvas, px, py);
		}
	}

	@Override
	public void onDestroy(MapView mapView) {
		// Resets the same state as clear.
		rr = null;
		sp = null;
		ep = null;
	}

}
