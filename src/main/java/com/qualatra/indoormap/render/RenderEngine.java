/*
 * Loads a fill paint and a stroke paint for each kind from a bundled text table, then draws each
 * Back's rings as filled and outlined paths with its holes cut out. The two maps are shared state
 * keyed by the kind string. init must run before drawing, because drawBack skips any kind that
 * lacks a paint in either map.
 */
package com.qualatra.indoormap.render;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;

import com.qualatra.indoormap.dao.Back;
import com.qualatra.indoormap.dao.MercatorPoint;
import com.qualatra.indoormap.map.MapInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 绘制渲染引擎
 *
 */
public class RenderEngine {
	
	/**
	 * 填充画笔
	 */
	private Map<String, Paint> fpMap = new HashMap<String, Paint>();
	/**
	 * 描边画笔
	 */
	private Map<String, Paint> spMap = new HashMap<String, Paint>();
	
	/**
	 * 执行初使化
	 */
	public void init(){
		try{
			// The resource is looked up from the classpath root. If it is missing, the stream is
			// null and the exception that follows is caught below.
			InputStream is = RenderEngine.class.getResourceAsStream("/config/render_back_kind_color.txt");
			BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf-8"));
			// The first line is a header and is skipped.
			br.readLine();
			while(true){
				String line = br.readLine();
				if(line == null) break;
				// Columns are kind, fill r:g:b, fill alpha, stroke r:g:b and stroke width. For
				// example, "k,255:0:0,128,0:0:0,2" gives a red fill at alpha 128 and a black
				// stroke 2 pixels wide.
				String[] strs = line.split(",");
				
				// 填充画笔
				String[] rgb = strs[1].split(":");
				int color = Color.rgb(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]));
				Paint fillPaint = new Paint();
				fillPaint.setAntiAlias(true);
				fillPaint.setStyle(Paint.Style.FILL);
				fillPaint.setColor(color);
				fillPaint.setAlpha(Integer.parseInt(strs[2])); // setColor会覆盖透明度，需在其后设置
				// If a kind appears on more than one line, the later line replaces the earlier
				// paints.
				fpMap.put(strs[0], fillPaint);
				
				// 描边画笔
				rgb = strs[3].split(":");
				color = Color.rgb(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]));
				int width = Integer.parseInt(strs[4]);
				Paint strokePaint = new Paint();
				strokePaint.setAntiAlias(true);
				strokePaint.setStyle(Paint.Style.STROKE);
				strokePaint.setColor(color);
				strokePaint.setStrokeCap(Paint.Cap.ROUND);
				strokePaint.setStrokeWidth(width);
				spMap.put(strs[0], strokePaint);
			}
			is.close();
		}catch(Exception ex){
			// A malformed line stops loading at that point, and paints from earlier lines stay in
			// the maps.
			ex.printStackTrace();
		}
	}
	
	/**
	 * 执行渲染画面
	 * @param mi
	 * @param canvas
	 * @param backlist
	 */
	public void drawBack(MapInfo mi, Canvas canvas, List<Back> backlist){
		// A null list draws nothing. Backs are drawn in list order, so later ones paint over
		// earlier ones.
		if(backlist == null) return;
		
		for(Back back : backlist){
			drawBack(mi, canvas, back);
		}
	}
	
	/**
	 * 渲染单个面
	 * @param mi
	 * @param canvas
	 * @param back
	 */
	private void drawBack(MapInfo mi, Canvas canvas, Back back){
		// save and restore bracket the hole clips so they do not carry over to the next Back drawn
		// on this canvas.
		canvas.save();
		
		// One buffer is reused for every point; mercator2wxy fills it with the world x and y
		// before each path step.
		double[] wxy = new double[2];
		List<MercatorPoint[]> ringlist = back.ringlist;
		for(MercatorPoint[] ring : ringlist){
			Path path = new Path();
			int i = 0;
			for(MercatorPoint mp : ring){
				mi.mercator2wxy(mp, wxy);
				if(i == 0){
					path.moveTo((float)wxy[0], (float)wxy[1]);
				}else{
					path.lineTo((float)wxy[0], (float)wxy[1]);
				}
				i++;
			}
			// close joins the last point back to the first, so the ring need not repeat its first
			// point.
			path.close();
			Paint fillPaint = fpMap.get(back.kind);
			Paint strokePaint = spMap.get(back.kind);
			
			if(fillPaint != null && strokePaint != null){
				// 孔洞
				if(back.holelist != null){
					for( int j = 0; j < back.holelist.size(); j++){
						MercatorPoint[] mps = back.holelist.get(j);
						Path hole = new Path();
						int k = 0;
						for(MercatorPoint mp : mps){
							mi.mercator2wxy(mp, wxy);
							if(k == 0){
								hole.moveTo((float)wxy[0], (float)wxy[1]);
							}else{
								hole.lineTo((float)wxy[0], (float)wxy[1]);
							}
							k++;
						}
						hole.close();
						// Clips build up until restore, so the holes added for one ring also mask
						// any later rings of the same Back.
						canvas.clipPath(hole, Region.Op.DIFFERENCE);
					}
				}
				
				// The fill is drawn before the stroke, so the outline sits on top of the fill
				// edge.
				canvas.drawPath(path, fillPaint);
				canvas.drawPath(path, strokePaint);
			}
		}
		
		canvas.restore();
	}
}
