/*
 * Signs a user in by email and password. Input checks run on the UI thread: network availability,
 * a valid email and a non-empty password. The password is MD5-hashed and sent with the account
 * name as request parameters on a background thread. A JSON reply whose "state" equals "success"
 * counts as a login. On success the account name and hash are stored in the shared preferences.
 * The Handler then returns to the UI thread to add login points and open UserInfoActivity; any
 * failure shows a toast.
 */
package com.qualatra.funwalk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.qualatra.funwalk.R;
import com.qualatra.funwalk.util.GlobalCache;
import com.qualatra.funwalk.util.GlobalMethod;
import com.qualatra.funwalk.util.LogPrint;
import com.qualatra.funwalk.util.SharedPreferencesHelper;
import com.qualatra.funwalk.util.http.SyncHttp;
import com.qualatra.indoormap.common.MD5;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends Activity {

	private TextView tvRegister = null;
	private EditText etAccount = null;
	private EditText etPassword = null;
	private Button btnLogin = null;
	private Button btnBack = null;
	private SharedPreferencesHelper sp = null;
	
	/**
	 * Message codes from the login thread to handler; each must match a case in handleMessage.
	 */
	private final int HANDLER_MSG_LOGON_SUCCESS = 0;
	private final int HANDLER_MSG_LOGON_FAILED = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		etAccount = (EditText) findViewById(R.id.et_account);
		etPassword = (EditText) findViewById(R.id.et_password);
		
		btnLogin = (Button) findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});		

		tvRegister = (TextView) findViewById(R.id.tv_register);
		tvRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent().setClass(LoginActivity.this, RegisterActivity.class));
				finish();
			}
		});
		
		sp = new SharedPreferencesHelper(this, "NavInfoIndoormapConfig");
		// The account is prefilled only when both a name and a password hash are stored; the
		// password field stays empty because only the hash is kept.
		if (sp.getValue("AccountName") != null && !"".equals(sp.getValue("AccountName"))) {
			if (sp.getValue("AccountPassword") != null && !"".equals(sp.getValue("AccountPassword"))) {
				etAccount.setText(sp.getValue("AccountName"));	// 只保存了密码的MD5，密码需重新输入
			}
		}

	}

	/**
	 * 登录
	 */
	private void login() {
		// 检查网络
		if (!GlobalMethod.isNetworkAvailable(this)) {
			Toast.makeText(this, getResources().getString(R.string.toast_msg_no_network), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// 获取账号
		String strAccount = etAccount.getText().toString().trim();
		if (strAccount.length() <= 0 || !GlobalMethod.isEmailAddressValid(strAccount)) {
			Toast.makeText(this, getResources().getString(R.string.msg_et_mail_missing), Toast.LENGTH_SHORT).show();
			etAccount.requestFocus();
			return;
		}
		
		// Trimmed like the account, so spaces at either end are not part of the hashed password.
		String strPassword = etPassword.getText().toString().trim();
		if (strPassword.length() <= 0) {
			Toast.makeText(this, getResources().getString(R.string.msg_et_password_missing), Toast.LENGTH_SHORT).show();
			etPassword.requestFocus();
			return;
		}
		
		try {
			Map<String, String> mapParam = new HashMap<String, String>();		
			mapParam.put("name", strAccount);
			// 密码md5加密编码
			String strPswD5 = MD5.encode(strPassword.getBytes("UTF-8"));
			mapParam.put("password", strPswD5);
			userLogon(mapParam);
		} catch (Exception e) {
			LogPrint.print(e);
			Toast.makeText(this, getResources().getString(R.string.msg_logon_failed), Toast.LENGTH_SHORT).show();
		}
	}
	
	private void userLogon(final Map<String, String> mapParam) {
		// The request blocks, so it runs off the UI thread; results come back only through handler
		// messages.
		new Thread() {
			@Override
			public void run() {
				try {
					byte[] bReturn = SyncHttp.getRequest("http://www.indoorguide.example:8080/IndoorMapServer/ls?", mapParam);
					JSONObject jsonReturn = null;
					boolean bFlag = true;
					if (bReturn != null) {
						jsonReturn = new JSONObject(new String(bReturn, "UTF-8"));
						// getString throws when "state" is missing, which the outer catch turns
						// into a failure message; any state other than "success", in any letter
						// case, fails.
						if (jsonReturn == null || jsonReturn.getString("state") == null || !jsonReturn.getString("state").equalsIgnoreCase("success")) { // 登录失败
							bFlag = false;
						}
					} else {
						bFlag = false;
					}
					if (bFlag) {
						// 记录账号信息（密码只保存MD5），换了账号时获取其积分
						if (!mapParam.get("name").equals(sp.getValue("AccountName"))) {
							sp.putValue("AccountName", mapParam.get("name"));
							GlobalMethod.getPoint(LoginActivity.this);	// 获取积分
						}
						// The hash is saved on every successful login, so the stored hash is the
						// one last accepted for the stored name.
						sp.putValue("AccountPassword", mapParam.get("password"));
						handler.sendEmptyMessage(HANDLER_MSG_LOGON_SUCCESS);						
					} else {
						handler.sendEmptyMessage(HANDLER_MSG_LOGON_FAILED);
					}
				} catch (Exception e) {
					LogPrint.print(e);
					handler.sendEmptyMessage(HANDLER_MSG_LOGON_FAILED);
				}
			}
		}.start();
	}
	
	/**
	 * Created as a field on the UI thread, so handleMessage runs there and may touch views and
	 * start activities.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case HANDLER_MSG_LOGON_SUCCESS: // 登录成功
					// Points are added only after the server accepted the login and before this
					// screen closes.
					GlobalMethod.addPoint(GlobalCache.POINT_LOGON); // 积分+2 
					startActivity(new Intent().setClass(LoginActivity.this, UserInfoActivity.class));
					finish();
					break;
				case HANDLER_MSG_LOGON_FAILED: // 登录失败
					Toast.makeText(LoginActivity.this, getResources().getString(R.string.msg_logon_failed), Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
