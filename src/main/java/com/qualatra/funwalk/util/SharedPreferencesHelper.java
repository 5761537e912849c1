package com.qualatra.funwalk.util;

import android.content.Context;
import android.content.SharedPreferences;

// 配置文件读写
public class SharedPreferencesHelper {

	private SharedPreferences m_sp = null;

	public SharedPreferencesHelper(Context ctx, String name) {
		m_sp = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	// 未设置时返回null
	public String getValue(String key) {
		return m_sp.getString(key, null);
	}

	public void putValue(String key, String value) {
		m_sp.edit().putString(key, value).commit();
	}
}
