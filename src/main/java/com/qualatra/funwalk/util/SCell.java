package com.qualatra.funwalk.util;

import org.json.JSONObject;

// 服务基站信息
public class SCell {
	public int mcc;
	public int mnc;
	public int lac;
	public int cid;

	public JSONObject toJSON() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("mcc", mcc);
			obj.put("mnc", mnc);
			obj.put("lac", lac);
			obj.put("cid", cid);
		} catch (Exception e) {
			LogPrint.print(e);
		}
		return obj;
	}
}
