/*
 * Draws an indoor map on a SurfaceView and turns touch gestures into map pans, zooms, rotations
 * and taps. loadMapData opens a MapDataDAO on a background executor thread, builds a MapEngine
 * centred on the default floor and creates the built-in layers. surfaceCreated starts a render
 * thread that repeatedly locks the canvas, queries back shapes for the visible extent, and draws
 * them and then every layer. mapEngine, dao and the layers are shared by the UI thread, the
 * executor and the render thread, and the code reaches them inside renderLock. Listener callbacks
 * are posted to the main thread through handler.
 */
package com.qualatra.indoormap.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.almeros.android.multitouch.gesturedetectors.MoveGestureDetector;
import com.almeros.android.multitouch.gesturedetectors.RotateGestureDetector;
import com.qualatra.indoormap.dao.Back;
import com.qualatra.indoormap.dao.FloorInfo;
import com.qualatra.indoormap.dao.MapDataDAO;
import com.qualatra.indoormap.dao.POI;
import com.qualatra.indoormap.dao.POIData;
import com.qualatra.indoormap.layer.mylocation.MyLocationLayer;
import com.qualatra.indoormap.layer.route.RouteLayer;
import com.qualatra.indoormap.map.MapEngine;
import com.qualatra.indoormap.map.MapInfo;
import com.qualatra.indoormap.render.RenderEngine;
import com.qualatra.indoormap.route.RouteEngine;
import com.qualatra.indoormap.search.SearchEngine;
import com.qualatra.indoormap.view.hllayer.HighlightLayer;
import com.qualatra.indoormap.view.markerlayer.MarkerLayer;
import com.qualatra.indoormap.view.poilayer.POILayer;
import com.vividsolutions.jts.geom.Point;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * <p>
 * 室内地图View
 * </p>
 * <p>
 * 提供对室内地图相关移动、旋转、缩放、单击等基础操作
 * 
 * <br>
 * 使用方法： <br>
 * mapView.requestFocus();<br>
 * mapView.loadMapData(db);<br>
 * mapView.addMapEventAdaptor(new ......); <br>
 * 
 * 
 */
public class MapView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Every frame is filled with this colour before drawing; the field is static, so one value is
	 * shared by every MapView.
	 */
	public static int backColor = Color.WHITE;

	/**
	 * 引擎渲染的图层集合
	 */
	private MyLocationLayer mllayer;

	/**
	 * The built-in layers are created in loadMapData and are null until the first load runs, so
	 * the render thread checks each one before drawing.
	 */
	private POILayer poilayer;

	/**
	 * Caller-added layers are drawn after the built-in ones, in insertion order, and get onInit on
	 * each load and onSwitch on each floor change.
	 */
	private List<Layer> layerlist = new LinkedList<Layer>();

	private RouteLayer rlayer;

	private MarkerLayer markerlayer;

	private HighlightLayer hllayer;

	/**
	 * 主线程进行UI相关回调
	 */
	private Handler handler = new Handler();

	/** 渲染线程 */
	private Thread worker;

	/**
	 * The field is volatile so the render loop sees the stop flag that surfaceDestroyed sets on
	 * the UI thread.
	 */
	private volatile boolean done;

	/** 当前控制流程使用的地图引擎 */
	private MapEngine mapEngine;

	/**
	 * This field is replaced on every loadMapData, and frames only draw map content while both dao
	 * and mapEngine are non-null.
	 */
	private MapDataDAO dao;

	private RotateGestureDetector rgd = null;

	/**
	 * It is set once a rotate step fires and cleared at rotate end; while it is set, pinch and
	 * scroll are ignored.
	 */
	private boolean isRotating = false;

	/**
	 * 系统地图回调事件
	 */
	private IMapEventLisenter mapEventAdaptor;

	/**
	 * x and y hold the midpoint of the two pointers from the latest two-finger event, which is the
	 * pivot for pinch zoom and rotation.
	 */
	private float x;

	private float y;

	private String filePath;

	private ProgressDialog pd;

	/**
	 * A layer added after a load is drawn from the next frame, but it gets onInit only at the next
	 * loadMapData.
	 */
	public void addLayer(Layer layer) {
		synchronized (renderLock) { // 渲染线程在锁内遍历图层
			layerlist.add(layer);
		}
	}

	/**
	 * Only one adaptor is held, so a second call replaces the first.
	 */
	public void addMapEventAdaptor(IMapEventLisenter adaptor) {
		mapEventAdaptor = adaptor;
	}

	/**
	 * Zooms around screen point (x, y). The listener reads level and scale when the posted
	 * runnable runs on the main thread, so it may see later changes.
	 */
	public void zoomIn(final float x, final float y, final float delta) {
		synchronized (renderLock) {
			if (mapEngine != null) {
				mapEngine.zoomIn(x, y, delta);
				if (mapEventAdaptor != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							mapEventAdaptor.onZoomIn(MapView.this,
									(float) mapEngine.getLevel(),
									(float) mapEngine.getScale());
						}
					});
				}
			}
		}
	}

	/**
	 * Unlike zoomIn and zoomOut, this sends no listener notification.
	 */
	public void zoomTo(final float level) {
		synchronized (renderLock) {
			if (mapEngine != null) {
				mapEngine.zoomTo(level);
			}
		}
	}

	public void zoomOut(final float x, final float y, final float delta) {
		synchronized (renderLock) {
			if (mapEngine != null) {
				mapEngine.zoomOut(x, y, delta);
				if (mapEventAdaptor != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							mapEventAdaptor.onZoomOut(MapView.this,
									(float) mapEngine.getLevel(),
									(float) mapEngine.getScale());
						}
					});
				}
			}
		}
	}

	/**
	 * @return 手机屏幕中可以看到的地图内容中心
	 */
	public float[] getCenterLatlon() {
		// Converts the screen centre to lat/lon. Integer division is used, so a 1081x1921 view
		// samples pixel (540, 960).
		synchronized (renderLock) {
			float[] latlon = mapEngine.wxy2latlonF(this.getWidth() / 2,
					this.getHeight() / 2, null);
			return latlon;
		}
	}

	/**
	 * @return 返回当前地图内容信息
	 */
	public MapInfo getCurrentMapInfo() {
		synchronized (renderLock) {
			// Returns null before any map data has loaded.
			MapInfo mapInfo = null;
			if (mapEngine != null)
				mapInfo = mapEngine.getMapInfo();
			return mapInfo;
		}
	}

	/**
	 * Turns a pinch into fixed 0.05 zoom steps run on the executor, pivoting on the finger
	 * midpoint captured when the gesture begins.
	 */
	private class SimpleOnScaleGestureListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {
		/**
		 * These initialisers copy x and y when the listener is constructed; onScaleBegin
		 * overwrites them with the current midpoint.
		 */
		private float cx = MapView.this.x;
		private float cy = MapView.this.y;

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			cx = MapView.this.x;
			cy = MapView.this.y;
			return super.onScaleBegin(detector);
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			isScaling = false;
			super.onScaleEnd(detector);
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// While a rotation is active, pinch input is ignored so rotation and zoom do not mix.
			if (isRotating) {
				return super.onScale(detector);
			}
			final float f = detector.getScaleFactor();
			// Factors between 0.95 and 1 are ignored as a dead band. For example, f=1.02 zooms in
			// by 0.05, f=0.97 does nothing, and f=0.9 zooms out by 0.05. The step size does not
			// grow with f.
			if (f > 1 || f < 0.95f) {
				// Once a step fires, scroll and rotate are suppressed until onScaleEnd.
				isScaling = true;
				Runnable r = new Runnable() {
					@Override
					public void run() {
						// zoomIn and zoomOut take renderLock again; Java monitors are reentrant,
						// so the nested lock does not block.
						synchronized (renderLock) {
							if (mapEngine != null) {
								if (f > 1)
									zoomIn(cx, cy, 0.05f);
								if (f < 0.95f)
									zoomOut(cx, cy, 0.05f);
							}
						}
					}
				};
				// The executor has one thread, so queued zoom steps apply in the order the pinch
				// produced them.
				executor.execute(r);
			}
			return super.onScale(detector);
		}
	}

	private ScaleGestureDetector sgd = null;

	private MoveGestureDetector mgd = null;

	private boolean isScaling = false;

	private ScaleGestureDetector.SimpleOnScaleGestureListener sgdlistener = new SimpleOnScaleGestureListener();

	private GestureDetector.OnGestureListener gdlistener = new GestureDetector.SimpleOnGestureListener() {

		// A double tap zooms in by a whole unit at the tap point, whereas a pinch step uses 0.05.
		public boolean onDoubleTap(final MotionEvent e) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					zoomIn(e.getX(), e.getY(), 1);
				}
			};
			executor.execute(r);
			return super.onDoubleTap(e);
		}

		// On the executor, converts the tap to lat/lon and looks up the back shapes containing it
		// and the nearby POIs. On the main thread it then updates the highlight and forwards the
		// results to the listener.
		public boolean onSingleTapConfirmed(final MotionEvent e) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					synchronized (renderLock) {
						if (mapEngine != null) {
							final MapInfo mi = mapEngine.getMapInfo();
							final float[] latlon = mapEngine.wxy2latlonF(
									e.getX(), e.getY(), null);
							// dao is read only when mapEngine is non-null; loadMapData assigns dao
							// before it assigns mapEngine.
							final List<Back> backlist = dao
									.intersectBack(latlon);
							final List<POIData> datalist = dao
									.queryNearbyPOI(latlon, mi);
							handler.post(new Runnable() {
								@Override
								public void run() {
									// Only the first intersecting back is highlighted, and an
									// empty result clears the highlight.
									if (backlist.size() > 0) {
										hllayer.setBack(backlist.get(0));
									} else {
										hllayer.setBack(null);
									}
									if (mapEventAdaptor != null) {
										// The listener runs in a later main-thread message, after
										// the highlight has been updated.
										handler.post(new Runnable() {
											public void run() {
												mapEventAdaptor
														.onSingleTapConfirmed(
																MapView.this,
																latlon,
																backlist,
																datalist);
											}
										});
									}
								}
							});
						}
					}
				}
			};
			executor.execute(r);
			return super.onSingleTapConfirmed(e);
		}

		// GestureDetector gives distances as previous minus current position, and they are passed
		// unchanged to mapEngine.move.
		public boolean onScroll(final MotionEvent e1, final MotionEvent e2,
				final float distanceX, final float distanceY) {
			// Scrolling is skipped during a pinch or rotation so that lifting one of two fingers
			// does not pan.
			if (isScaling || isRotating) {
				return super.onScroll(e1, e2, distanceX, distanceY);
			}
			Runnable r = new Runnable() {
				@Override
				public void run() {
					synchronized (renderLock) {
						if (mapEngine != null)
							mapEngine.move(distanceX, distanceY);
						if (mapEventAdaptor != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									mapEventAdaptor.onMove(MapView.this,
											distanceX, distanceY);
								}
							});
						}
					}
				}
			};
			executor.execute(r);
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	};

	private GestureDetector gd = null;

	/**
	 * The executor is static, so all MapView instances share it. Tasks run one at a time in
	 * submission order; for example, a load queued before a zoom finishes first.
	 */
	private static Executor executor = Executors.newFixedThreadPool(1);

	/**
	 * Move events are consumed without effect, because panning is handled by onScroll.
	 */
	private MoveGestureDetector.SimpleOnMoveGestureListener moveistener = new MoveGestureDetector.SimpleOnMoveGestureListener() {
		@Override
		public boolean onMove(MoveGestureDetector detector) {
			return true;
		}
	};

	/**
	 * Turns a two-finger twist into rotation steps on the executor, pivoting on the midpoint
	 * captured at rotate begin.
	 */
	private RotateGestureDetector.SimpleOnRotateGestureListener rglistener = new RotateGestureDetector.SimpleOnRotateGestureListener() {
		private float cx = MapView.this.x;
		private float cy = MapView.this.y;

		@Override
		public boolean onRotateBegin(RotateGestureDetector detector) {
			cx = MapView.this.x;
			cy = MapView.this.y;
			return super.onRotateBegin(detector);
		}

		@Override
		public void onRotateEnd(RotateGestureDetector detector) {
			isRotating = false;
			super.onRotateEnd(detector);
		}

		@Override
		public boolean onRotate(final RotateGestureDetector detector) {
			// During a pinch, rotation input is consumed and ignored.
			if (isScaling)
				return true;
			// The delta goes through Math.toDegrees. Only magnitudes above 45 rotate the map, by
			// delta/30; for example, a delta of 60 passes 2 to updateRotation and a delta of 40
			// does nothing.
			final float delta = (float) Math.toDegrees(detector
					.getRotationDegreesDelta());
			if (Math.abs(delta) > 45) {
				isRotating = true;
				Runnable r = new Runnable() {
					public void run() {
						synchronized (renderLock) {
							if (mapEngine != null) {
								mapEngine.updateRotation(cx, cy, delta / 30f);
								if (mapEventAdaptor != null) {
									final double rotation = mapEngine
											.getRotation();
									handler.post(new Runnable() {
										@Override
										public void run() {
											mapEventAdaptor.onRotate(
													MapView.this, rotation);
										}
									});
								}
							}
						}
					}
				};
				executor.execute(r);
			}
			return true;
		}
	};

	/**
	 * This defaults to false, and the rotate detector receives events only when it is true.
	 */
	private boolean isRotatable = false;

	/** 引擎渲染状态控制同步 */
	private Object renderLock = new Object();

	private SearchEngine searchEngine = new SearchEngine();

	private RouteEngine routeEngine = new RouteEngine();

	private RenderEngine renderEngine = new RenderEngine();
	/**
	 * 引擎要渲染的surface
	 */
	private SurfaceHolder holder;

	/**
	 * Registers this view as the surface callback so that surface creation and destruction start
	 * and stop the render thread. The map stays blank until loadMapData runs.
	 */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		holder = this.getHolder();
		holder.addCallback(this);
		renderEngine.init();
		initTouchListener(context);
		this.requestFocus();
		this.setFocusableInTouchMode(true);
	}

	private void initTouchListener(Context context) {
		gd = new GestureDetector(context, gdlistener);
		sgd = new ScaleGestureDetector(context, sgdlistener);
		rgd = new RotateGestureDetector(context, rglistener);
		mgd = new MoveGestureDetector(context, moveistener);
		this.setClickable(true);
		this.setFocusable(true);
		this.setLongClickable(true);
	}

	public void setRotatable(boolean isRotatable) {
		this.isRotatable = isRotatable;
	}

	/**
	 * Two-finger events update the pivot and go to the scale detector, and to the rotate detector
	 * if it is enabled. One-finger events go to the tap/scroll and move detectors. Events with
	 * three or more pointers, and any event before a load, reach no detector.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		synchronized (renderLock) {
			if (mapEngine != null) {
				int pc = event.getPointerCount();
				if (pc == 2) {
					float x1 = event.getX(0);
					float x2 = event.getX(1);
					// The pivot is the pointer midpoint; for example, pointers at (100,200) and
					// (300,400) give (200,300).
					x = (x1 + x2) / 2;
					float y1 = event.getY(0);
					float y2 = event.getY(1);
					y = (y1 + y2) / 2;
					sgd.onTouchEvent(event);
					if (isRotatable)
						rgd.onTouchEvent(event);
				}
				if (pc == 1) {
					gd.onTouchEvent(event);
					mgd.onTouchEvent(event);
				}
			}
		}
		return super.onTouchEvent(event);
	}

	public HighlightLayer getHighlightLayer() {
		return hllayer;
	}

	public RouteLayer getRouteLayer() {
		return rlayer;
	}

	public MarkerLayer getMarkerLayer() {
		return markerlayer;
	}

	public MyLocationLayer getMyLocationLayer() {
		return mllayer;
	}

	public String getMapDataFilePath() {
		return filePath;
	}

	public SearchEngine getSearchEngine() {
		return searchEngine;
	}

	public RouteEngine getRouteEngine() {
		return routeEngine;
	}

	/**
	 * 重新加载地图数据
	 * 
	 * @param filePath
	 *            新地图数据库
	 */
	public void loadMapData(String filePath) {
		// The path is stored before loading starts, so getMapDataFilePath returns it even if the
		// load fails.
		this.filePath = filePath;
		// Width and height are read on the calling thread and are 0 before layout, which is why
		// the size is applied again after loading.
		final int w = this.getWidth();
		final int h = this.getHeight();
		synchronized (renderLock) {
			Runnable r = new Runnable() {
				public void run() {
					try {
						// The start notification is posted before any loading work begins.
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (mapEventAdaptor != null) {
									mapEventAdaptor.onStartLoadMapData(MapView.this);
								}
							}
						});
						synchronized (renderLock) {
							// The previous dao is closed inside the lock so a frame never queries
							// it mid-close.
							if (dao != null)
								dao.close();

							dao = new MapDataDAO();
							dao.init(getContext(), filePath);

							String floorID = dao.getDefaultFloorID();
							dao.switchFloorID(floorID);
							dao.initSpatialIndex(floorID);

							Point center = dao.getCenter(floorID);

							// The JTS point's y is passed as latitude and x as longitude, with
							// level 18 and the stored rotation negated.
							mapEngine = new MapEngine((float) center.getY(),
									(float) center.getX(), 18, -dao.getRotation());
							// Route and search loading errors are only printed, so the map still
							// displays without them.
							try {
								routeEngine.loadData(dao);
								searchEngine.loadData(dao);
							} catch (Exception e) {
								e.printStackTrace();
							}
							mapEngine.updateSize(w, h);
							mllayer = new MyLocationLayer();
							mllayer.onInit(MapView.this);
							poilayer = new POILayer();
							poilayer.onInit(MapView.this);
							hllayer = new HighlightLayer();
							markerlayer = new MarkerLayer();
							markerlayer.onInit(MapView.this);
							rlayer = new RouteLayer();
							rlayer.onInit(MapView.this);
							
							// Caller layers are re-initialised against the new data on each load.
							for (Layer layer : layerlist) {
								layer.onInit(MapView.this);
							}
						}
						// Reapplies the view's current size on the main thread before reporting
						// onLoadMapData.
						handler.post(new Runnable() {
							@Override
							public void run() {
								int w = MapView.this.getWidth();
								int h = MapView.this.getHeight();
								synchronized (renderLock) {
									if (mapEngine != null)
										mapEngine.updateSize(w, h);
								}
								if (mapEventAdaptor != null) {
									mapEventAdaptor.onLoadMapData(MapView.this);
								}
							}
						});
					} catch (Exception e) {
						// On failure, release closes dao and clears mapEngine, so frames show only
						// the background. onLoadMapData is not sent, but onFinishLoadMapData still
						// is.
						e.printStackTrace();
						release();
					}finally{
						// onFinishLoadMapData is posted in every case; on success it comes after
						// onLoadMapData.
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (mapEventAdaptor != null) {
									mapEventAdaptor.onFinishLoadMapData(MapView.this);
								}
							}
						});
					}
				}
			};
			executor.execute(r); // 在后台线程中加载，不阻塞UI
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Keeps the engine's viewport size in step with the surface; before a load there is no
		// engine to update.
		synchronized (renderLock) {
			if (mapEngine != null)
				mapEngine.updateSize(width, height);
		}
	}

	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
		// done is reset so the render loop can restart after an earlier surfaceDestroyed.
		done = false;
		worker = new Thread() {
			public void run() {
				while (!done) {
					// lockCanvas can return null when the surface is not ready, and the loop then
					// tries again at once.
					Canvas canvas = holder.lockCanvas();
					if (canvas != null) {
						canvas.drawColor(backColor);
						// The whole frame is drawn under the lock so the engine and dao cannot
						// change mid-frame.
						synchronized (renderLock) {
							if (mapEngine != null && dao != null) {
								MapInfo mi = mapEngine.getMapInfo();
								// Only the backs indexed for the current map extent mi.e are
								// fetched.
								List<Back> backlist = dao.queryIndexedBack(mi.e);
								// Draw order is backs, POIs, highlight, markers, route, my
								// location, then caller layers, so later layers paint over earlier
								// ones.
								renderEngine.drawBack(mi, canvas, backlist);
								if (poilayer != null)
									poilayer.onDraw(canvas, MapView.this, mi,
											dao);
								if (hllayer != null)
									hllayer.onDraw(canvas, MapView.this, mi,
											dao);
								if (markerlayer != null)
									markerlayer.onDraw(canvas, MapView.this,
											mi, dao);
								if (rlayer != null)
									rlayer.onDraw(canvas, MapView.this, mi, dao);
								if (mllayer != null)
									mllayer.onDraw(canvas, MapView.this, mi,
											dao);
								for (Layer layer : layerlist) {
									layer.onDraw(canvas, MapView.this, mi, dao);
								}
							}
						}
						// The canvas is posted outside renderLock, so other threads can take the
						// lock while the frame is presented.
						holder.unlockCanvasAndPost(canvas);
					}
				}
			}
		};
		worker.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Sets the stop flag and waits for the render thread, so no frame touches the surface or
		// layers after teardown starts.
		done = true;
		try {
			if (worker != null)
				worker.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (poilayer != null)
			poilayer.onDestroy(MapView.this);
		if (hllayer != null)
			hllayer.onDestroy(MapView.this);
		if (markerlayer != null)
			markerlayer.onDestroy(MapView.this);
		if (mllayer != null)
			mllayer.onDestroy(MapView.this);
		if (layerlist != null) {
			for (Layer layer : layerlist) {
				layer.onDestroy(MapView.this);
			}
		}
	}

	/**
	 * 做好关闭动作 释放所有资源
	 */
	public void release() {
		// Closes dao and clears mapEngine, which stops map drawing and makes the gesture and zoom
		// paths do nothing.
		synchronized (renderLock) {
			if (dao != null)
				dao.close();
			if (mapEngine != null)
				mapEngine = null;
		}
	}

	/**
	 * 重置旋转角
	 */
	public void resetRotation() {
		// Resets the rotation on the executor, then reports the resulting angle to onRotate on the
		// main thread.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				synchronized (renderLock) {
					if (mapEngine != null) {
						mapEngine.resetRotation();
						final double rotation = mapEngine.getRotation();
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (mapEventAdaptor != null)
									mapEventAdaptor.onRotate(MapView.this, rotation);
							}
						});
					}
				}
			}
		};
		executor.execute(r);
	}

	/**
	 * 重置中心点
	 */
	public void resetCenter() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				synchronized (renderLock) {
					if (mapEngine != null) {
						mapEngine.resetCenter();
						// After recentering, the listener is notified through onRotate with the
						// current rotation.
						final double rotation = mapEngine.getRotation();
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (mapEventAdaptor != null)
									mapEventAdaptor.onRotate(MapView.this, rotation);
							}
						});
					}
				}
			}
		};
		executor.execute(r);
	}

	/**
	 * 加载指定floorID的楼层地图数据
	 * 
	 * @param floorID
	 *            楼层ID
	 */
	public void switchFloor(final String floorID) {
		// Before a load this does nothing. Otherwise it swaps the floor data in dao on the
		// executor and sends start, switch and finish notifications; finish is sent even if the
		// swap throws.
		synchronized (renderLock) {
			if (mapEngine != null) {
				Runnable r = new Runnable() {
					public void run() {
						try {
							handler.post(new Runnable() {
								public void run() {
									if (mapEventAdaptor != null) {
										mapEventAdaptor.onStartSwitch(MapView.this);
									}
								}
							});
							synchronized (renderLock) { // 渲染线程在锁内查询楼层数据
								dao.switchFloorID(floorID);
								dao.initSpatialIndex(floorID);
							}
							handler.post(new Runnable() {
								public void run() {
									if (mapEventAdaptor != null) {
										mapEventAdaptor.onSwitch(MapView.this);
									}
									// Only caller-added layers receive onSwitch.
									for (Layer layer : layerlist) {
										layer.onSwitch(MapView.this);
									}
								}
							});
						} finally {
							handler.post(new Runnable() {
								public void run() {
									if (mapEventAdaptor != null) {
										mapEventAdaptor.onFinishSwitch(MapView.this);
									}
								}
							});
						}
					}
				};
				executor.execute(r);
			}
		}
	}

	/**
	 * 居中
	 * 
	 * @param lat
	 *            纬度
	 * @param lon
	 *            经度
	 */
	public void center(float lat, float lon) {
		synchronized (renderLock) {
			if (mapEngine != null)
				mapEngine.center(lat, lon);
		}
	}

	/**
	 * These getters read dao without renderLock and return null before any load.
	 */
	public String getCurrentFloorID() {
		return dao == null ? null : dao.getCurrentFloorID();
	}

	public String getBuildingID() {
		return dao == null ? null : dao.getBuildingID();
	}

	public String getBuildingName() {
		return dao == null ? null : dao.getBuildingName();
	}

	public String getCurrentFloorName() {
		return dao == null ? null : dao.getCurrentFloorName();
	}

	public List<FloorInfo> getFloorList() {
		return dao == null ? null : dao.getFloorList();
	}

	public String getDefaultFloorID() {
		return dao == null ? null : dao.getDefaultFloorID();
	}

	public List<POI> getCurrentPOIList() {
		return dao == null ? null : dao.getCurrentPOIList();
	}

	public double getLevel() {
		synchronized (renderLock) {
			return mapEngine == null ? 0 : mapEngine.getLevel();
		}
	}

	public double getScale() {
		synchronized (renderLock) {
			return mapEngine == null ? 0 : mapEngine.getScale();
		}
	}

	public void setMaxLevel(float max) {
		synchronized (renderLock) {
			if (mapEngine != null)
				mapEngine.setMaxLevel(max);
		}
	}

	public void setMinLevel(float min) {
		synchronized (renderLock) {
			if (mapEngine != null)
				mapEngine.setMinLevel(min);
		}
	}

	/**
	 * Builds one of four queries depending on which filters are non-null, and returns null when no
	 * data is loaded.
	 */
	public List<POI> queryPOIList(String floorID, String kindCode) {
		if (dao == null)
			return null;
		// 转义单引号，避免拼接SQL时被注入
		if (floorID != null)
			floorID = floorID.replace("'", "''");
		// Doubling single quotes keeps a quote inside the value within the literal; for example,
		// a'b becomes a''b.
		if (kindCode != null)
			kindCode = kindCode.replace("'", "''");
		if (floorID != null && kindCode != null) {
			return dao.query("select * from poi where floorid = '" + floorID
					+ "' and kind = '" + kindCode + "'", true);
		} else if (floorID != null && kindCode == null) {
			return dao.query("select * from poi where floorid = '" + floorID
					+ "'", true);
		} else if (floorID == null && kindCode != null) {
			return dao.query("select * from poi where kind = '" + kindCode
					+ "'", true);
		} else if (floorID == null && kindCode == null) {
			// With both filters null, every POI row is returned.
			return dao.query("select * from poi ", true);
		}
		return null;
	}
}
