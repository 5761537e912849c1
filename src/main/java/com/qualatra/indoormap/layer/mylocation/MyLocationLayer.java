/*
 * Map layer that draws the user's position icon on the current floor, rotated by heading and
 * blinking between a normal and a light bitmap. updateMyLocation supplies the fix, and onInit
 * loads the default icons and keeps the MapView. While the layer is visible, a self-reposting
 * Runnable invalidates the view every freq ms, so onDraw runs and can flip the blink state.
 */
package com.qualatra.indoormap.layer.mylocation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.qualatra.indoormap.dao.MapDataDAO;
import com.qualatra.indoormap.map.MapInfo;
import com.qualatra.indoormap.view.Layer;
import com.qualatra.indoormap.view.MapView;
import com.vividsolutions.jts.geom.LineSegment;

import java.io.InputStream;

public class MyLocationLayer extends Layer {
	/**
	 * Default icons: the locr pair is used when the heading is zero or negative, the loc pair
	 * otherwise.
	 */
	private Bitmap loc_normal ;
	private Bitmap loc_light ;
	private Bitmap locr_normal ;
	private Bitmap locr_light ;
	
	/**
	 * Static, so these paints are shared by every instance of this layer.
	 */
	private static Paint iconPaint = new Paint() ;
	private static Paint circlePaint = new Paint();
	private static Paint red = new Paint();
	private static Paint green = new Paint();
	private static Paint blue = new Paint();
	private static Paint yello = new Paint();
	private static Paint black = new Paint();
	static{
		red.setColor(Color.RED) ;
		green.setColor(Color.GREEN) ;
		blue.setColor(Color.BLUE) ;
		yello.setColor(Color.YELLOW) ;
		black.setColor(Color.BLACK) ;
		black.setTextSize(32) ;
		
		circlePaint.setStrokeWidth(2f);
		circlePaint.setAntiAlias(true);
		circlePaint.setColor(Color.BLUE);
		circlePaint.setAlpha(32);		

		iconPaint.setAntiAlias(true);

	}
	public MyLocationLayer() {
		System.out.println("do nothing here") ;
	}
	
	/**
	 * Time of the last blink flip, compared against freq in onDraw.
	 */
	private long lasttime = System.currentTimeMillis() ; 
	private int freq = 3000 ; //아이콘 깜빡임 및 다시 그리기 간격(ms)
	public void setFreq(int freq) {
		this.freq = freq ;
	}
	private MyLocation location = null ;
	private boolean flag = true ;
	/**
	 * Re-posts itself after each invalidate while visible, forming a redraw loop that
	 * setVisible(false) stops by removing it.
	 */
	private Runnable callback = new Runnable() {
		public void run() {
			mapView.invalidate() ;
			if(visible) mapView.postDelayed(this, freq) ;
		}
	} ;
	
	public MyLocation getMyLocation() {
		return location ;
	}
	/**
	 * Computes the Mercator point before publishing the fix, so onDraw finds mp already set.
	 */
	public void updateMyLocation(MyLocation location) {
		location.initMercator(); //메르카토르 좌표를 계산한다.
		this.location = location ;
	}
	private boolean visible = true ;
	@Override
	public void setVisible(boolean visible) {
		this.visible = visible ;
		if(visible) mapView.postDelayed(callback, freq) ;
		else mapView.removeCallbacks(callback) ;
	}

	private MapView mapView ;
	//가운데 중점 자체회전
	private void drawICON(Canvas canvas , Bitmap bi , int x , int y , int degrees) {
		canvas.save() ;
		int w = bi.getWidth() ;
		int h = bi.getHeight() ; 
		canvas.translate(x, y);
		canvas.rotate(degrees) ; 	
		canvas.drawBitmap(bi,-w / 2 , -h / 2,iconPaint);
		canvas.restore() ;
	}
	@Override
	public void onInit(MapView mapView) {
		// An exception while loading is printed, and it leaves the current icon and all later ones
		// null.
		try {
			this.mapView = mapView ;
			InputStream is = null ;
			is = MyLocationLayer.class.getResourceAsStream("/icon2/icon_loc_normal.png");
			loc_normal = BitmapFactory.decodeStream(is);
			is.close();
			is = MyLocationLayer.class.getResourceAsStream("/icon2/icon_loc_light.png");
			loc_light = BitmapFactory.decodeStream(is);
			is.close();
			is = MyLocationLayer.class.getResourceAsStream("/icon2/icon_locr_normal.png");
			locr_normal = BitmapFactory.decodeStream(is);
			is.close();
			is = MyLocationLayer.class.getResourceAsStream("/icon2/icon_locr_light.png");
			locr_light = BitmapFactory.decodeStream(is);
			is.close() ;
						
		} catch (Exception e) {			
			e.printStackTrace();			
		}		
	}

	@Override
	public void onDraw(Canvas canvas, MapView mapView, MapInfo mi,MapDataDAO dao) {
		if(!isVisible()) return ; //먼저 자신의 visible이 되는지? 
		String floorID = mapView.getCurrentFloorID() ;
		MyLocation temp = location ;
		if(temp != null && temp.floorID.equalsIgnoreCase(floorID)) { 
			// Finds which way north points on screen by projecting the fix and a point one degree
			// of latitude north to window pixels, then taking the angle of that segment.
			double lat1 = location.latitude ;
			double lat2 = location.latitude + 1 ;
			double lon1 = location.longitude ;
			double lon2 = location.longitude ;
			double[] pix1 = mi.latlon2wxy(lat1,lon1,null) ;
			double[] pix2 = mi.latlon2wxy(lat2,lon2,null) ;
			LineSegment ls = new LineSegment();
			ls.p0.x = pix1[0] ;
			ls.p0.y = pix1[1] ;
			ls.p1.x = pix2[0] ;
			ls.p1.y = pix2[1] ;
			// JTS angle() is atan2(dy, dx) in radians. If north is straight up (same x, smaller
			// y), the angle is -90 degrees, so d is 0 and the heading is applied unrotated.
			double d = Math.toDegrees(ls.angle()) + 90 ;
			double[] pix = mi.mercator2wxy(temp.mp, null);
			long cts = System.currentTimeMillis() ;
			long dt = cts - lasttime ;
			// Flips the blink state at most once per draw, and only after at least freq ms have
			// passed since the last flip.
			if(dt>= freq) {
				if (flag) flag = false ;
				else flag = true ;
				lasttime = cts ;
			}
	
			if(flag){				
				// Custom icons on the fix replace the defaults. The rotation adds the heading and
				// d, each truncated to int first: 45.7 and 10.2 give 55.
				if(location.angle <= 0.0) {
					if(location.normalICON == null)
					drawICON(canvas,locr_normal,(int)pix[0],(int)pix[1],(int)location.angle + (int)d);	
					else drawICON(canvas,location.normalICON,(int)pix[0],(int)pix[1],(int)location.angle + (int)d);
				}else {
					if(location.normalICON == null)
					drawICON(canvas,loc_normal,(int)pix[0],(int)pix[1],(int)location.angle + (int)d);				
					else drawICON(canvas,location.normalICON,(int)pix[0],(int)pix[1],(int)location.angle + (int)d);
				}
				
			}else {
	
				if(location.angle <= 0.0) {
					if(location.lightICON == null)
					drawICON(canvas,locr_light,(int)pix[0],(int)pix[1],(int)location.angle + (int)d);	
					else drawICON(canvas,location.lightICON,(int)pix[0],(int)pix[1],(int)location.angle + (int)d);
				}else {
					if(location.lightICON == null)
					drawICON(canvas,loc_light,(int)pix[0],(int)pix[1],(int)location.angle + (int)d);				
					else drawICON(canvas,location.lightICON,(int)pix[0],(int)pix[1],(int)location.angle + (int)d);
				}
				
			}

			
		}				
	}

	@Override
	public void onDestroy(MapView mapView) {
		// Dropping the fix stops drawing until the next updateMyLocation.
		location = null ;				
	}	
	
	@Override
	public void onSwitch(MapView mapView) {
		
	}

	@Override
	public void clear() {
		location = null ;
	}
}
