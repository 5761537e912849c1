/*
 * Collects a feedback message and an optional contact and posts them to the feedback server.
 * Submit rejects content that is empty after trimming, then sends from a worker thread. The worker
 * builds JSON from the basic info, the saved account name, a timestamp, the text and type "0",
 * compresses it and posts it. It reports the outcome through the handler, which shows a toast on
 * the main thread.
 */
package com.qualatra.funwalk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.qualatra.funwalk.R;
import com.qualatra.funwalk.util.GlobalCache;
import com.qualatra.funwalk.util.GlobalMethod;
import com.qualatra.funwalk.util.LogPrint;
import com.qualatra.funwalk.util.SharedPreferencesHelper;
import com.qualatra.funwalk.util.http.SyncHttp;

import org.json.JSONObject;

public class FeedbackActivity extends Activity{
	private static final int HANDLER_MSG_FEEDBACK_SUCCESS = 0;
	private static final int HANDLER_MSG_FEEDBACK_FAILED = 1;
	private static final int HANDLER_MSG_FEEDBACK_NETWORK_EXCEPTION = 2;
	
	private Button btnBack = null;
	private Button btnSubmit = null;
	private EditText etContent = null;
	private EditText etContact = null;
	
	private SharedPreferencesHelper sp = null;
	
	/**
	 * Runs on the main thread, so the worker thread only sends one of the three codes and never
	 * touches views itself.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_MSG_FEEDBACK_SUCCESS:
				Toast.makeText(
						FeedbackActivity.this,
						getResources().getString(
								R.string.msg_et_feedback_success), Toast.LENGTH_SHORT)
						.show();
				// Points are awarded only on a successful send.
				GlobalMethod.addPoint(GlobalCache.POINT_FEEDBACK);
				// Only the message is cleared; the contact field keeps its text for the next
				// submission.
				etContent.setText("");
				break;
			case HANDLER_MSG_FEEDBACK_FAILED:
				Toast.makeText(
						FeedbackActivity.this,
						getResources().getString(
								R.string.msg_et_feedback_fail), Toast.LENGTH_SHORT)
						.show();
				break;
			case HANDLER_MSG_FEEDBACK_NETWORK_EXCEPTION:
				Toast.makeText(
						FeedbackActivity.this,
						getResources().getString(
								R.string.toast_msg_no_network), Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		
		// The account name saved in these preferences goes out as user_name, and a missing or
		// empty value is sent as an empty string.
		sp = new SharedPreferencesHelper(this, "NavInfoIndoormapConfig");
		
		//返回
		btnBack = (Button)findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		etContent = (EditText)findViewById(R.id.et_content);
		etContact = (EditText)findViewById(R.id.et_contact);
		
		btnSubmit = (Button)findViewById(R.id.btn_submit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Trimming means input made only of spaces, such as "   ", counts as empty and
				// takes the warning branch below.
				final String strContent = etContent.getText().toString().trim();
				if(strContent.length() > 0){
					final String strContact = etContact.getText().toString().trim();
					Thread t = new Thread(){
						public void run() {
							try{
								if(GlobalMethod.isNetworkAvailable(FeedbackActivity.this)){
									JSONObject param = GlobalMethod.getBasicInfo_Json();
									
									if(sp.getValue("AccountName") != null && !"".equals(sp.getValue("AccountName"))){
										param.put("user_name", sp.getValue("AccountName"));
									}else{
										param.put("user_name", "");
									}
									
									//timestamp
									param.put("ts", System.currentTimeMillis());
									//content
									param.put("content", strContent);
									//contact
									param.put("contact", strContact);
									//type
									param.put("type", "0");
								
									boolean bFlag = false;
									byte[] bReturn = SyncHttp.postRequest("http://www.indoor-app.example:8080/IndoorMapServer/fbs?", GlobalMethod.zip(param.toString().getBytes("UTF-8")));
									// Any non-empty response counts as success; its contents are
									// not inspected.
									if(bReturn != null && bReturn.length > 0){
										bFlag = true;
									}
									if(bFlag){
										handler.sendEmptyMessage(HANDLER_MSG_FEEDBACK_SUCCESS);
									}else{
										handler.sendEmptyMessage(HANDLER_MSG_FEEDBACK_FAILED);
									}
								}else{
									handler.sendEmptyMessage(HANDLER_MSG_FEEDBACK_NETWORK_EXCEPTION);
								}
							}catch(Exception e){
								// An exception posts no message, so the user sees no toast for
								// that attempt.
								LogPrint.print(e);
							}
						};
					};
					t.start();
				}else{
					Toast.makeText(
							FeedbackActivity.this,
							getResources().getString(
									R.string.msg_et_feedback_content_missing), Toast.LENGTH_SHORT)
							.show();
					// Moves focus back to the message field so the user can type right away.
					etContent.requestFocus();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
