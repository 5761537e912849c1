/*
 * Lets the user choose a navigation start and end point by typed search, and passes them on
 * through GlobalCache. Typing in either field runs poiSearch, which fills the result list. Tapping
 * a row turns the chosen POI into a Marker, stores it with its name in GlobalCache and marks that
 * side confirmed. The route button closes the screen only when both sides are confirmed, non-blank
 * and set in the cache. The dropdown buttons open NavPopActivity, and if that popup sets
 * g_nav_mapclick_flag, this screen finishes on its next onResume.
 */
package com.qualatra.funwalk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.qualatra.funwalk.R;
import com.qualatra.funwalk.util.GlobalCache;
import com.qualatra.funwalk.util.GlobalMethod;
import com.qualatra.funwalk.util.LogPrint;
import com.qualatra.funwalk.util.widget.CustomEditText;
import com.qualatra.indoormap.dao.FloorInfo;
import com.qualatra.indoormap.dao.POI;
import com.qualatra.indoormap.search.SearchEngine;
import com.qualatra.indoormap.view.markerlayer.Marker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NavActivity extends Activity {

	private Button btnBack = null;
	private Button btnRoute = null;
	
	private RadioButton rbtnStair = null;
	private RadioButton rbtnElevator = null;
	private RadioButton rbtnStaircase = null;
	private RadioGroup rgNavStrategy = null;
	
	private ImageButton ibtnDropStart = null;
	private ImageButton ibtnDropEnd = null;
	private ImageButton ibtnSwap = null;
	
	private CustomEditText etStart = null;
	private CustomEditText etEnd = null;
	private ListView lvSearchResult = null;
	
	/**
	 * Rows for the result list, one per entry of lPoi and in the same order, so a clicked position
	 * also indexes lPoi.
	 */
	private ArrayList<Map<String, Object>> alResult = null;	// 结果数据集
	private SimpleAdapter saItems = null;					// POI适配器
	
	/**
	 * Latest search hits, replaced on every search and read by resultListItemListener.
	 */
	private List<POI> lPoi = null;
	
	/**
	 * Chooses which field a tapped result fills: the start watcher sets it true and the end
	 * watcher sets it false whenever either runs a search.
	 */
	private boolean bFlagStart = true;  			// 是否当前编辑的地点为起点
	/**
	 * True once the start text matches a marker chosen from the list or restored from the cache;
	 * any other edit of the start field sets it back to false.
	 */
	private boolean bFlagStartOK = false;  			// 起点是否没有更改
	private boolean bFlagEndOK = false;  			// 终点是否没有更改
	/**
	 * Sent to NavPopActivity as the nav_drop extra so the popup knows which side it is for.
	 */
	private boolean bFlagDropStart = true;  		// 是否点击了起点的下拉
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);        
        setContentView(R.layout.activity_nav);  
        
        btnBack = (Button) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
        
        rbtnStair = (RadioButton) findViewById(R.id.rbtn_stair);
        rbtnElevator = (RadioButton) findViewById(R.id.rbtn_elevator);
        rbtnStaircase = (RadioButton) findViewById(R.id.rbtn_staircase);
        // Runs before the group listener is attached, so restoring the saved strategy does not
        // write back into GlobalCache.
        setStrategy();
        
        rgNavStrategy = (RadioGroup) findViewById(R.id.group_nav_strategy);
        rgNavStrategy.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Ids not listed leave g_NavStrategy unchanged.
				switch (checkedId)
				{
					case R.id.rbtn_elevator:
					{
						GlobalCache.g_NavStrategy = GlobalCache.NAV_STRATEGY_ELEVATOR;
						break;
					}
					case R.id.rbtn_staircase:
					{
						GlobalCache.g_NavStrategy = GlobalCache.NAV_STRATEGY_STAIRCASE;
						break;
					}
					case R.id.rbtn_stair:
					{
						GlobalCache.g_NavStrategy = GlobalCache.NAV_STRATEGY_STAIR;
						break;
					}
				}
			}
		});

        btnRoute = (Button) findViewById(R.id.btn_route);
        btnRoute.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			
				// Each side needs a confirmed selection, non-blank text and a cached marker. The
				// start side is checked first, so only one toast shows and focus moves to the
				// field that failed.
				if(bFlagStartOK && !"".equals(etStart.getText().toString().trim()) && GlobalCache.g_NavStart != null){
					
					if(bFlagEndOK && !"".equals(etEnd.getText().toString().trim()) && GlobalCache.g_NavEnd != null){
						// 记录用点行为
						GlobalMethod.addPoint(GlobalCache.POINT_NAV);
						// No result intent is set; the request type, like both markers, is passed
						// only through GlobalCache.
						GlobalCache.INTENT_PARAM_TYPE = GlobalCache.INTENT_TYPE_NAV;
						finish();
					}
					else {
						Toast.makeText(NavActivity.this, getResources().getString(R.string.toast_nav_invalid_end), Toast.LENGTH_SHORT).show();
						etEnd.requestFocus();	
					}
				}
				else {
					Toast.makeText(NavActivity.this, getResources().getString(R.string.toast_nav_invalid_start), Toast.LENGTH_SHORT).show();
					etStart.requestFocus();
				}	
			}
		});
        
        ibtnDropStart = (ImageButton) findViewById(R.id.img_btn_start_dropdown);
        ibtnDropStart.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				bFlagDropStart = true;
				showSelTypeDlg();
			}
		});
        
        ibtnDropEnd = (ImageButton) findViewById(R.id.img_btn_end_dropdown);
        ibtnDropEnd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				bFlagDropStart = false;
				showSelTypeDlg();
			}
		});
        
        ibtnSwap = (ImageButton) findViewById(R.id.img_btn_swap);
        ibtnSwap.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The cached markers and names are swapped before the texts. Each setText below
				// then fires its watcher with text that already matches the new cached label, so a
				// confirmed side starts no new search.
				Marker markerTemp = GlobalCache.g_NavStart;
				GlobalCache.g_NavStart = GlobalCache.g_NavEnd;
				GlobalCache.g_NavEnd = markerTemp;
				
				String nameTemp = GlobalCache.g_NavStartName;
				GlobalCache.g_NavStartName = GlobalCache.g_NavEndName;
				GlobalCache.g_NavEndName = nameTemp;
				
				// The flags are saved before setText and restored crosswise after it, because a
				// watcher that does search during setText resets the flag of its field.
				boolean bFlagStartTemp = bFlagStartOK;
				boolean bFlagEndTemp = bFlagEndOK;
				String strTemp = etStart.getText().toString();
				etStart.setText(etEnd.getText().toString());
				etEnd.setText(strTemp);
				bFlagStartOK = bFlagEndTemp;
				bFlagEndOK = bFlagStartTemp;
			}
		});
        
        etStart = (CustomEditText) findViewById(R.id.et_start);
        etStart.addTextChangedListener(textWatcherStart);
                
        etEnd = (CustomEditText) findViewById(R.id.et_end);
        etEnd.addTextChangedListener(textWatcherEnd);
       
        lvSearchResult = (ListView) findViewById(R.id.lv_result_list);
        
        alResult = new ArrayList<Map<String,Object>>();
                
        saItems = new SimpleAdapter(this, alResult, R.layout.poiresult_list_item,
                                    new String[] { "name", "pos" }, 
                                    new int[] { R.id.id_tv_name, R.id.id_tv_pos });
        
        lvSearchResult.setAdapter(saItems);
        lvSearchResult.setOnItemClickListener(resultListItemListener);
        
        // Cleared here so that a flag left from an earlier popup does not close this screen on its
        // first onResume.
        GlobalCache.g_nav_mapclick_flag = false;
	}
	
	/**
	 * 设置策略图标显示
	 */
	private void setStrategy() {
	    // A value that matches none of the cases leaves every button unchecked.
	    switch (GlobalCache.g_NavStrategy) {
        case GlobalCache.NAV_STRATEGY_ELEVATOR:
            rbtnElevator.setChecked(true);
            break;
        case GlobalCache.NAV_STRATEGY_STAIRCASE:
            rbtnStaircase.setChecked(true);
            break;
        case GlobalCache.NAV_STRATEGY_STAIR:
            rbtnStair.setChecked(true);
            break;
        }
    }

    @Override
	protected void onResume() {

    	// finish() does not return early, so the fields below are still refilled and
    	// super.onResume() still runs.
    	if(GlobalCache.g_nav_mapclick_flag)
    		finish();
    	
    	// Refills the start field with the same name (floor) label the watcher compares against;
    	// for example, name Gate on floor F1 gives Gate (F1). If no floor id matches, the label
    	// holds the text null. setText fires the watcher, which then sees no change and keeps the
    	// side confirmed.
    	if(GlobalCache.g_NavStart != null && GlobalCache.g_NavStartName != null){
    		
    		String floorNameTemp = null;
    		for(FloorInfo infoTemp : GlobalCache.g_lAllFloors){
    			if(infoTemp.floorID.equals(GlobalCache.g_NavStart.floorID)){
    				floorNameTemp = infoTemp.floorName;
    				break;
    			}	    			
    		}
    		
			String strOld = GlobalCache.g_NavStartName + " (" + floorNameTemp + ")";
    		etStart.setText(strOld);
			bFlagStartOK = true;
		}
    	
    	// Same refill for the end side.
    	if(GlobalCache.g_NavEnd != null && GlobalCache.g_NavEndName != null){

    		String floorNameTemp = null;
    		for(FloorInfo infoTemp : GlobalCache.g_lAllFloors){
    			if(infoTemp.floorID.equals(GlobalCache.g_NavEnd.floorID)){
    				floorNameTemp = infoTemp.floorName;
    				break;
    			}	    			
    		}
    		
			String strOld = GlobalCache.g_NavEndName + " (" + floorNameTemp + ")";
    		etEnd.setText(strOld);
			bFlagEndOK = true;
		}
		
		super.onResume();		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}   
	
	private void showSelTypeDlg() {
		      
    	// Starts the popup without asking for a result; its choice comes back only through
    	// GlobalCache.g_nav_mapclick_flag, which onResume reads.
    	Intent intent = new Intent();
        intent.setClass(NavActivity.this, NavPopActivity.class);
        
    	Bundle bdl = new Bundle();
		bdl.putBoolean("nav_drop", bFlagDropStart);
		intent.putExtras(bdl);
        
        startActivity(intent);
    }
	 
	/**
	 * Searches with the map view's engine and rebuilds alResult from the hits. Nothing happens
	 * when no map view is cached, and any exception is logged, leaving the rows built so far.
	 */
	private void poiSearch(String strKey) {
		if (GlobalCache.g_mapView != null) {
			SearchEngine searchEngine = GlobalCache.g_mapView.getSearchEngine();
			try {
				if (searchEngine != null) {
					if(lPoi != null){
						lPoi.clear();
						lPoi = null;
					}
					lPoi = GlobalCache.g_mapView.getSearchEngine().searchChinese(strKey);
					alResult.clear();
					
					for(POI poi : lPoi){
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("name", poi.name);
						// pos shows the floor name, or empty text when the POI has no floor id or
						// no floor in g_lAllFloors matches it.
						if(poi.floorID != null){
							String floorNameTemp = "";
							for(FloorInfo infoTemp : GlobalCache.g_lAllFloors){
								if(poi.floorID.equals(infoTemp.floorID)){
									floorNameTemp = infoTemp.floorName;
									break;
								}	    			
							}
							
							map.put("pos", floorNameTemp);
						}
						else
							map.put("pos", "");
						alResult.add(map);
					}
					saItems.notifyDataSetChanged();
				}
			} catch (Exception e) {
				LogPrint.print(e);
			}
		}
	}
	
	private TextWatcher textWatcherStart = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
			// Reads the field itself rather than s. Whitespace-only text counts as empty, starts
			// no search and leaves the flags as they were.
			String strContent = etStart.getText().toString().trim();
			
			if(!"".equals(strContent)){
				if(GlobalCache.g_NavStart != null && GlobalCache.g_NavStartName != null){
					
					String floorNameTemp = null;
		    		for(FloorInfo infoTemp : GlobalCache.g_lAllFloors){
		    			if(infoTemp.floorID.equals(GlobalCache.g_NavStart.floorID)){
		    				floorNameTemp = infoTemp.floorName;
		    				break;
		    			}	    			
		    		}
		    		
					String strOld = GlobalCache.g_NavStartName + " (" + floorNameTemp + ")";
					// Only text that differs from the label of the cached start counts as an edit.
					// Text set from the cache or from a result row matches that label, so the side
					// stays confirmed.
					if(!strContent.equals(strOld)){
						poiSearch(strContent);
						bFlagStart = true;
						bFlagStartOK = false;
					}
				}	
				else{
					poiSearch(strContent);
					bFlagStart = true;
					bFlagStartOK = false;
				}
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	private	TextWatcher textWatcherEnd = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
			String strContent = etEnd.getText().toString().trim();
			
			// Mirrors the start watcher for the end field, except that it points bFlagStart at the
			// end side.
			if(!"".equals(strContent)){
				if(GlobalCache.g_NavEnd != null && GlobalCache.g_NavEndName != null){

					String floorNameTemp = null;
		    		for(FloorInfo infoTemp : GlobalCache.g_lAllFloors){
		    			if(infoTemp.floorID.equals(GlobalCache.g_NavEnd.floorID)){
		    				floorNameTemp = infoTemp.floorName;
		    				break;
		    			}	    			
		    		}
		    		
					String strOld = GlobalCache.g_NavEndName + " (" + floorNameTemp + ")";
					if(!strContent.equals(strOld)){
						poiSearch(strContent);
						bFlagStart = false;
						bFlagEndOK = false;
					}
				}
				else{
					poiSearch(strContent);
					bFlagStart = false;
					bFlagEndOK = false;
				}
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	private AdapterView.OnItemClickListener resultListItemListener = new AdapterView.OnItemClickListener() { 
	    
		@Override 
	    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) 
	    {  
	        // The size check guards against a position from a list that no longer matches lPoi.
	        if(lPoi != null && lPoi.size() > position){
	        	
	        	// 记录用点行为
	  			GlobalMethod.addPoint(GlobalCache.POINT_SEARCH);
	        	
				POI poi = lPoi.get(position);
				
				String floorNameTemp = null;
	    		for(FloorInfo infoTemp : GlobalCache.g_lAllFloors){
	    			if(infoTemp.floorID.equals(poi.floorID)){
	    				floorNameTemp = infoTemp.floorName;
	    				break;
	    			}	    			
	    		}

				// setText fires the watcher while the cache still holds the previous marker, so
				// the watcher may search again and clear the OK flag. The cache update, the flag
				// set to true and the clearing of alResult that follow undo both effects, so this
				// order must stay.
				String strContent = poi.name + " (" + floorNameTemp + ")";
	    		if(bFlagStart){
			 		etStart.setText(strContent);
			 		Marker marker = new Marker((float) poi.point.getY(), 
			 				(float) poi.point.getX(), poi.floorID);
			 		marker.initMercator();
			 		GlobalCache.g_NavStartName = poi.name;
			 		GlobalCache.g_NavStart = marker;
			 		
			 		bFlagStartOK = true;
		 		}
				else{
			 		etEnd.setText(strContent);
			 		Marker marker = new Marker((float) poi.point.getY(), 
			 				(float) poi.point.getX(), poi.floorID);
			 		marker.initMercator();
			 		GlobalCache.g_NavEndName = poi.name;
			 		GlobalCache.g_NavEnd = marker;
			 		
			 		bFlagEndOK = true; 
				}
				
				// 清除搜索结果
				alResult.clear();
				saItems.notifyDataSetChanged();
			}
	    }
	};
	
	
}
