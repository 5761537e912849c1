/*
 * Opens a fixed start page in an embedded WebView with a back button. Link taps are loaded in the
 * same WebView, so browsing stays inside this screen.
 */
package com.qualatra.funwalk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.qualatra.funwalk.R;

public class HomePageActivity extends Activity {

	private Button btnBack = null;
	private WebView wvPage = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_page);
		
		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		wvPage = (WebView) findViewById(R.id.wv_home);
		wvPage.loadUrl("http://www.indoorguide.example");
		wvPage.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url != null)
					wvPage.loadUrl(url);
				return true;// 拉起自己的webview.不会拉系统的
			}
		});
				
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
