package com.qualatra.funwalk.positioning;

import com.qualatra.funwalk.util.QueueBasedCache;

import java.util.List;

public class WifiScanResultManager {
	private QueueBasedCache resultCache = new QueueBasedCache();
	
	public void addResult(WifiScanResult result){
		resultCache.addLast(result, result);
	}
	
	public List getAllResult(){
		if(resultCache != null){
			return resultCache.getAll();
		}else{
			return null;
		}
	}
	
	public WifiScanResult getLastResult() {
		if (resultCache != null) {
			return (WifiScanResult) resultCache.getLast();
		} else {
			return null;
		}
	}
	
	public void setMaxCacheSize(int cacheSize){
		resultCache.setMaxQueueSize(cacheSize);
	}
}
