package com.qualatra.funwalk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.qualatra.funwalk.R;
import com.qualatra.funwalk.util.GlobalCache;
import com.qualatra.funwalk.util.GlobalMethod;
import com.qualatra.funwalk.util.LogPrint;
import com.qualatra.funwalk.util.widget.CustomEditText;
import com.qualatra.indoormap.dao.FloorInfo;
import com.qualatra.indoormap.dao.POI;
import com.qualatra.indoormap.search.SearchEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class POISearchActivity extends Activity {

	private Button btnBack = null;
	private CustomEditText etSearch = null;
	private ListView lvSearchResult = null;

	private ArrayList<Map<String, Object>> alResult = null;	// 结果数据集
	private SimpleAdapter saItems = null;					// POI适配器

	private List<POI> lPoi = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_poisearch);

		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		etSearch = (CustomEditText) findViewById(R.id.et_search);
		etSearch.addTextChangedListener(textWatcher);

		lvSearchResult = (ListView) findViewById(R.id.lv_result_list);

		alResult = new ArrayList<Map<String, Object>>();

		saItems = new SimpleAdapter(this, alResult, R.layout.poiresult_list_item,
				new String[] { "name", "pos" },
				new int[] { R.id.id_tv_name, R.id.id_tv_pos });

		lvSearchResult.setAdapter(saItems);
		lvSearchResult.setOnItemClickListener(resultListItemListener);
	}

	// 同NavActivity.poiSearch：在已加载地图的搜索引擎中查找
	private void poiSearch(String strKey) {
		if (lPoi != null) {
			lPoi.clear();
			lPoi = null;
		}
		alResult.clear();

		if (GlobalCache.g_mapView != null && !"".equals(strKey)) {
			SearchEngine searchEngine = GlobalCache.g_mapView.getSearchEngine();
			try {
				if (searchEngine != null) {
					lPoi = searchEngine.searchChinese(strKey);
					if (lPoi != null) {
						for (POI poi : lPoi) {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("name", poi.name);
							if (poi.floorID != null) {
								String floorNameTemp = "";
								for (FloorInfo infoTemp : GlobalCache.g_lAllFloors) {
									if (poi.floorID.equals(infoTemp.floorID)) {
										floorNameTemp = infoTemp.floorName;
										break;
									}
								}

								map.put("pos", floorNameTemp);
							} else
								map.put("pos", "");
							alResult.add(map);
						}
					}
				}
			} catch (Exception e) {
				LogPrint.print(e);
			}
		}
		saItems.notifyDataSetChanged();
	}

	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			poiSearch(etSearch.getText().toString().trim());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	// 选中结果：交给地图界面显示（MapActivity.onResume 显示POI）
	private AdapterView.OnItemClickListener resultListItemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			if (lPoi != null && lPoi.size() > position) {
				// 记录用点行为
				GlobalMethod.addPoint(GlobalCache.POINT_SEARCH);

				POI poi = lPoi.get(position);

				GlobalCache.INTENT_CACHE_POI_LAT = poi.point.getY();
				GlobalCache.INTENT_CACHE_POI_LON = poi.point.getX();
				GlobalCache.INTENT_CACHE_POI_NAME = poi.name;
				GlobalCache.INTENT_CACHE_POI_FLOOR = poi.floorID;
				GlobalCache.INTENT_CACHE_POI_KIND = poi.kind;
				GlobalCache.INTENT_PARAM_TYPE = GlobalCache.INTENT_TYPE_POI;

				finish();
			}
		}
	};
}
