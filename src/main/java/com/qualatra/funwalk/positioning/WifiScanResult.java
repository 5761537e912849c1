package com.qualatra.funwalk.positioning;

import android.net.wifi.ScanResult;

import com.qualatra.funwalk.util.LogPrint;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiScanResult {	
	public List srlist;
	public long ts;
	
	public WifiScanResult(){
		ts = System.currentTimeMillis();
	}
	
	public JSONObject toJSONObject() {
        Date locationDate = new Date(ts);
        JSONObject json = new JSONObject();
        try {
            json.put("date", locationDate.toString());
            json.put("ts", ts);
            JSONArray wifiTowersArray = new JSONArray();
            json.put("wifi_towers", wifiTowersArray);

            for (ScanResult sr : (List<ScanResult>)srlist) {
                JSONObject wifiTower = new JSONObject();
                wifiTower.put("bssid", sr.BSSID);
                wifiTower.put("rssi", sr.level);
                wifiTowersArray.put(wifiTower);
            }
        } catch (JSONException e) {
        	LogPrint.print(e);
        }
        return json;
    }
	public final String toString() {
	        return toJSONObject().toString();
	}
}
