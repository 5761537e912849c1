/*
 * Sends blocking HTTP GET and POST requests through Apache HttpClient and returns the response
 * body as bytes. Each request builds a new client with 5-second connect and read timeouts and
 * shuts it down afterwards; a body is returned only for status 200, otherwise null. combineUrl
 * turns the values cached in GlobalCache plus the caller's entries into one JSON object and
 * appends it, URL-encoded, as a single "param" value. getRequest with a map uses combineUrl,
 * getRequest_Pos encodes a caller-built JSON object the same way, and the other two methods send
 * the URL unchanged.
 */
package com.qualatra.funwalk.util.http;

import com.qualatra.funwalk.util.GlobalCache;

import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class SyncHttp {

	/**
	 * Both timeouts are in milliseconds (5000 ms): the first limits connection setup, the second
	 * limits waiting for data on an open socket.
	 */
	private static final int REQUEST_TIMEOUT = 5 * 1000;
	private static final int SO_TIMEOUT = 5 * 1000;


	/**
	 * Every standard key is always present, with an empty string standing in for a null cached
	 * value, so the server sees a fixed set of fields. Caller entries are put last and replace
	 * standard keys of the same name; for example, passing {"ts":"1"} sends "1" instead of the
	 * timestamp.
	 */
	public static String combineUrl(String url,Map<String,String> mapParams) throws Exception{
		StringBuffer sbUrl = new StringBuffer(url);
		JSONObject param = new JSONObject(); // param=
		// The timestamp is taken at each call, in milliseconds since the epoch.
		param.put("ts", System.currentTimeMillis());
		// 获取软件版本
		if(GlobalCache.g_appVerName != null){
			param.put("version", GlobalCache.g_appVerName);
		}else{
			param.put("version", "");
		}
		
		// 获取基站信息
		if(GlobalCache.g_cellInfo != null){
			// The cell info goes in as whatever its toJSON call returns, nested inside the param
			// object.
			param.put("scell", GlobalCache.g_cellInfo.toJSON());
		}else{
			param.put("scell", "");
		}
		
		// 获取设备ID
		if(GlobalCache.g_deviceID != null){
			param.put("device_id",GlobalCache.g_deviceID);
		}else{
			param.put("device_id","");
		}
		
		// 获取sim卡序列号
		if(GlobalCache.g_simSerialNumber != null){
			param.put("sim", GlobalCache.g_simSerialNumber);
		}else{
			param.put("sim","");
		}
		
		// 获取手机型号
		if(GlobalCache.g_phoneModel != null){
			param.put("phone_model", GlobalCache.g_phoneModel);
		}else{
			param.put("phone_model","");
		}
		
		// 获取Android版本
		if(GlobalCache.g_androidVersion != null){
			param.put("android_version", GlobalCache.g_androidVersion);
		}else{
			param.put("android_version","");
		}
		
		if(GlobalCache.g_subscriberId != null){
			param.put("subscriberId", GlobalCache.g_subscriberId);
		}else{
			param.put("subscriberId","");
		}
		
		// mac地址
		if(GlobalCache.g_mac != null){
			param.put("mac", GlobalCache.g_mac);
		}else{
			param.put("mac","");
		}
		
		// 获取当前建筑的建筑id
		if(GlobalCache.g_selectedBuildingID != null){
			// building_name is empty in both branches; only building_id depends on the cached
			// selection.
			param.put("building_id", GlobalCache.g_selectedBuildingID );
			param.put("building_name", "");
		}else{
			param.put("building_id","");
			param.put("building_name", "");
		}
		
		if(mapParams != null){
			Set<String> setKey = mapParams.keySet();
			for (String string : setKey) {
				String strValue = mapParams.get(string);
				param.put(string,strValue);
			}
		}
		sbUrl.append("param=");
		sbUrl.append(URLEncoder.encode(param.toString(), HTTP.UTF_8));
		return sbUrl.toString();
	}
	

	// get请求
	public static byte[] getRequest(String url,Map<String,String> mapParams) throws Exception {
		// Stays null unless the status is 200, so callers must treat null as a failed request.
		byte[] response = null;

		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, REQUEST_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
		HttpClient httpclient = new DefaultHttpClient(httpParams);
		HttpGet httpRequest = new HttpGet(combineUrl(url,mapParams));


		// A timeout or connection error throws here and reaches the caller through the throws
		// clause.
		HttpResponse httpResponse = httpclient.execute(httpRequest);
		if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
			response = EntityUtils.toByteArray(httpResponse.getEntity());
		}
		// The body has already been copied into a byte array, so closing the client's connections
		// here does not lose data.
		httpclient.getConnectionManager().shutdown();
		return response;
	}
	
	// 不把标准参数加入param
	public static byte[] getRequest(String url) throws Exception {
		byte[] response = null;

		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, REQUEST_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
		HttpClient httpclient = new DefaultHttpClient(httpParams);
		// The URL is sent exactly as given; no param value is appended.
		HttpGet httpRequest = new HttpGet(url);


		HttpResponse httpResponse = httpclient.execute(httpRequest);
		if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
			response = EntityUtils.toByteArray(httpResponse.getEntity());
		}
		httpclient.getConnectionManager().shutdown();
		return response;
	}


	// get请求
	public static byte[] getRequest_Pos(String url,JSONObject jsonParam) throws Exception {
		// Same flow as the map-based getRequest, but the param value is only the given JSON
		// object, with no GlobalCache fields; jsonParam must not be null.
		byte[] response = null;

		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, REQUEST_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
		HttpClient httpclient = new DefaultHttpClient(httpParams);
		StringBuffer sbUrl = new StringBuffer(url);
		// As in combineUrl, the URL must already end with its own query separator.
		sbUrl.append("param=");
		sbUrl.append(URLEncoder.encode(jsonParam.toString(), HTTP.UTF_8));
		HttpGet httpRequest = new HttpGet(sbUrl.toString());

		HttpResponse httpResponse = httpclient.execute(httpRequest);
		if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
			response = EntityUtils.toByteArray(httpResponse.getEntity());
		}
		httpclient.getConnectionManager().shutdown();
		return response;
	}

	// post请求
	public static byte[] postRequest(String url,byte[] data) throws Exception {
		// The body is attached only when data is non-null and non-empty; otherwise the POST goes
		// out with no entity.
		byte[] result = null;
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, REQUEST_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
		HttpClient httpclient = new DefaultHttpClient(httpParams);
		HttpPost request = new HttpPost(url);
		if(data != null && data.length > 0){
            request.setEntity(new ByteArrayEntity(data));
		}
		HttpResponse httpResponse = httpclient.execute(request);
		if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
			result = EntityUtils.toByteArray(httpResponse.getEntity());
		} 
		httpclient.getConnectionManager().shutdown();
		return result;
	}
}
