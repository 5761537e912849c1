/*
 * Callbacks a listener implements to hear about map switching, data loading, panning, rotation,
 * zooming and taps; each method receives the MapView that raised the event.
 */
package com.qualatra.indoormap.view;

import com.qualatra.indoormap.dao.Back;
import com.qualatra.indoormap.dao.POIData;

import java.util.List;

public interface IMapEventLisenter {

	/**
	 * 开始切换地图
	 * @param mapView
	 */
	void onStartSwitch(MapView mapView);
	/**
	 * 切换地图完成
	 * @param mapView
	 */
	void onFinishSwitch(MapView mapView);
	
	/**
	 * dx and dy carry the move offset, and dz in onRotate carries the rotation change.
	 */
	void onMove(MapView mapView,float dx,float dy);
	void onRotate(MapView mapView,double dz);
	/**
	 * 缩小
	 */
	void onZoomOut(MapView mapView,float cx,float cy);
	/**
	 * 放大
	 * @param mapView
	 */
	void onZoomIn(MapView mapView,float cx,float cy);
	
	
	/**
	 * Three separate hooks let a listener react as map data loading starts, progresses and
	 * finishes.
	 */
	void onStartLoadMapData(MapView mapView);
	void onLoadMapData(MapView mapView);
	void onFinishLoadMapData(MapView mapView);
	
	/**
	 * 点击事件,传回该位置的数据
	 */
	void onSingleTapConfirmed(MapView mapView,float[] canvasXY,List<Back> backs,List<POIData> pois);
	
	/**
	 * 地图状态改变事件
	 * @param mapView
	 */
	void onSwitch(MapView mapView);
}
