package com.qualatra.funwalk.vo;

import com.qualatra.funwalk.util.LogPrint;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigInfo {
	public String strMapDataVer;
	public Map mapBuildingDataInfo;
	
	public static final String CONFIG_DOWNLOAD_FLAG_YES = "1";
	public static final String CONFIG_DOWNLOAD_FLAG_NO = "0";
	
	public ConfigInfo(){
		mapBuildingDataInfo = new HashMap();
	}
	
	public final String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("map_data_ver", strMapDataVer);
            Set set = mapBuildingDataInfo.keySet();
            JSONArray jsonArray = new JSONArray();   
            Iterator iter = set.iterator();
            String strKey;
            BuildingDataInfo buildingDataInfo;
            while(iter.hasNext()){
            	strKey = (String)iter.next();
            	buildingDataInfo = (BuildingDataInfo) mapBuildingDataInfo.get(strKey);
            	JSONObject jsonItem = new JSONObject();
            	jsonItem.put("building_id", buildingDataInfo.strBuildingID);
            	jsonItem.put("download_flag", buildingDataInfo.strDownloadFlag);
            	if(buildingDataInfo.strVersion != null){
            		jsonItem.put("version", buildingDataInfo.strVersion);
            	}else{
            		jsonItem.put("version", "");
            	}
            	jsonArray.put(jsonItem);
            }
            json.put("map_info_arr", jsonArray);
        } catch (JSONException e) {
            LogPrint.print(e);
        }
        return json.toString();
    }
	
	public static class BuildingDataInfo {
		public String strBuildingID;
		public String strVersion;
		public String strDownloadFlag;
	}
}
