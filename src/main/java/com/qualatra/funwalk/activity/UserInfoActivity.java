package com.qualatra.funwalk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.qualatra.funwalk.R;
import com.qualatra.funwalk.util.GlobalCache;
import com.qualatra.funwalk.util.SharedPreferencesHelper;

public class UserInfoActivity extends Activity {

	private Button btnBack = null;
	private TextView tvAccount = null;
	private TextView tvPoint = null;
	private TextView tvRank = null;
	private SharedPreferencesHelper sp = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userinfo);

		sp = new SharedPreferencesHelper(this, GlobalCache.CONFIG_FILE_NAME);

		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		String strAccount = sp.getValue(GlobalCache.CONFIG_ITEM_ACCOUNTNAME);
		tvAccount = (TextView) findViewById(R.id.tv_account);
		tvAccount.setText(getResources().getString(R.string.tv_account) + (strAccount != null ? strAccount : ""));

		// 积分未知时按0显示
		long lPoint = GlobalCache.g_pointTotal > 0 ? GlobalCache.g_pointTotal : 0;
		tvPoint = (TextView) findViewById(R.id.tv_point);
		tvPoint.setText(getResources().getString(R.string.tv_point) + lPoint);

		// 按积分划分等级
		int iRank;
		if (lPoint <= 10) {
			iRank = R.string.user_rank_10;
		} else if (lPoint <= 100) {
			iRank = R.string.user_rank_100;
		} else if (lPoint <= 1000) {
			iRank = R.string.user_rank_1000;
		} else {
			iRank = R.string.user_rank_1000_beyond;
		}
		GlobalCache.g_userRank = getResources().getString(iRank);
		tvRank = (TextView) findViewById(R.id.tv_rank);
		tvRank.setText(getResources().getString(R.string.tv_rank) + GlobalCache.g_userRank);
	}
}
