package com.qualatra.funwalk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.qualatra.funwalk.R;
import com.qualatra.funwalk.util.GlobalCache;

public class SettingActivity extends Activity {

	private Button btnBack = null;
	private TextView tvFeedback = null;
	private TextView tvProduct = null;
	private TextView tvUpdate = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 意见反馈
		tvFeedback = (TextView) findViewById(R.id.id_tv_feedback);
		tvFeedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent().setClass(SettingActivity.this, FeedbackActivity.class));
			}
		});

		// 产品主页
		tvProduct = (TextView) findViewById(R.id.id_tv_product);
		tvProduct.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent().setClass(SettingActivity.this, HomePageActivity.class));
			}
		});

		// 当前版本
		tvUpdate = (TextView) findViewById(R.id.id_tv_update);
		tvUpdate.setText(getResources().getString(R.string.tv_setting_ver)
				+ (GlobalCache.g_appVerName != null ? GlobalCache.g_appVerName : ""));
	}
}
