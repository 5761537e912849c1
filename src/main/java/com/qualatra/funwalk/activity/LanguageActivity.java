/*
 * Lets the user choose the app language from a two-row list, Simplified Chinese or English. The
 * stored "LangName" value ("zh" or "en") sets which row shows the check mark and
 * GlobalCache.g_selected_lang. A tap saves the choice and clears both cached district values. It
 * then applies the new locale to the app's Resources and restarts MainActivity. The back button
 * and the hardware back key both go to MainActivity instead of plain back navigation.
 */
package com.qualatra.funwalk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualatra.funwalk.R;
import com.qualatra.funwalk.util.GlobalCache;
import com.qualatra.funwalk.util.SharedPreferencesHelper;

import java.util.Locale;

public class LanguageActivity extends Activity {

	private Button btnBack = null;
	private ListView lvLang = null;
	private MyAdapter maItems = null;
	private SharedPreferencesHelper sp = null;
	/**
	 * The row that shows the check mark; getView compares each position to it, so it must change
	 * before the list is redrawn.
	 */
	private int cur_pos = 0;

	/**
	 * Parallel to items_flag and to the switch cases in langListItemListener: index 0 is Chinese,
	 * 1 is English, and getCount takes its size from this array.
	 */
	private String[] items_text = {"简体中文", "English"};
	private int[] items_flag = {R.drawable.lang_zh, R.drawable.lang_en};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_language_list);

		sp = new SharedPreferencesHelper(this, "NavInfoIndoormapConfig");

		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent().setClass(LanguageActivity.this, MainActivity.class));
				finish();
			}
		});
		lvLang = (ListView) findViewById(R.id.lv_lang_list);
		maItems = new MyAdapter(this);
		lvLang.setAdapter(maItems);
		lvLang.setOnItemClickListener(langListItemListener);

		// With no saved language, cur_pos stays 0, so the Chinese row is checked, and
		// g_selected_lang is left as it was.
		if (sp.getValue("LangName") != null && !"".equals(sp.getValue("LangName"))) {
			String strLang = sp.getValue("LangName");
			if (strLang.equalsIgnoreCase("zh")) {
				lvLang.setSelection(0);//设置默认选中项
				GlobalCache.g_selected_lang = "zh";
				cur_pos = 0;
			} else if (strLang.equalsIgnoreCase("en")) { 
				lvLang.setSelection(1);//设置默认选中项 
				GlobalCache.g_selected_lang = "en";
				cur_pos = 1;
			} else {
				// An unknown stored value falls back to Chinese for the global setting, while
				// cur_pos keeps 0 and the list is not scrolled.
				GlobalCache.g_selected_lang = "zh";
			}
			// Redraws visible rows so the check mark moves to the restored cur_pos.
			maItems.notifyDataSetChanged();
		}

	}

    /**
     * 物理键按下时，强制进入主页
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean bReturn = false;
        // Only the key-down of BACK is consumed, and MainActivity is started explicitly instead of
        // going back through the task stack; every other key goes to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) { // 按BACK键，强制进入主页
        	startActivity(new Intent().setClass(LanguageActivity.this, MainActivity.class));
            finish();
            bReturn = true;
        } else {
            bReturn = super.dispatchKeyEvent(event);
        }
        return bReturn;
    }

    @Override
	protected void onDestroy() {
		super.onDestroy();
	}

    private AdapterView.OnItemClickListener langListItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			GlobalCache.g_selectedDistrict_cn = null;
			GlobalCache.g_selectedDistrict_en = null;
			Locale locale = null;
			// Set before the restart, though the activity finishes right after, so the new check
			// mark is not seen on this screen.
			cur_pos = position;
			switch (position) {
				case 0:
					locale = new Locale("zh");
					sp.putValue("LangName", "zh");	
					GlobalCache.g_selected_lang = "zh";
					break;
				case 1:
					locale = new Locale("en");
					sp.putValue("LangName", "en");
					GlobalCache.g_selected_lang = "en";
					break;
				// Unreachable with two rows, but any other position is treated as Chinese.
				default:
					locale = new Locale("zh");
					sp.putValue("LangName", "zh");
					GlobalCache.g_selected_lang = "zh";
					break;
			}

			Resources resources = LanguageActivity.this.getResources();
			Configuration config =resources.getConfiguration();
			DisplayMetrics dm = resources.getDisplayMetrics();
			// Changing the shared Configuration and calling updateConfiguration makes activities
			// created afterwards, here the fresh MainActivity, load strings for the chosen locale.
			config.locale = locale;
			resources.updateConfiguration(config, dm);
			
			startActivity(new Intent().setClass(LanguageActivity.this, MainActivity.class));
			finish();
		}
    };

    /****************
     * Adapter
     ****************/
	private class MyAdapter extends BaseAdapter {

		private LayoutInflater inflater = null;

		public MyAdapter(Context context)  {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return items_text.length;
		}

		@Override
		public Object getItem(int position) {
			// Rows are identified only by their position in the two arrays, so no item object or
			// ID is provided.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;  
			// Recycled rows reuse their ViewHolder from the tag, skipping inflate and
			// findViewById; every field is reset below because a recycled row still shows its old
			// values.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.lang_list_item, null);
				holder.tvLang = (TextView) convertView.findViewById(R.id.id_tv_langname);
				holder.ivFlag = (ImageView) convertView.findViewById(R.id.id_iv_flag);
				holder.ivSelected = (ImageView) convertView.findViewById(R.id.id_iv_selected);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}  
		    holder.ivFlag.setBackgroundResource(items_flag[position]);
		    holder.tvLang.setText(items_text[position]);
		    if (position == cur_pos) {
		    	holder.ivSelected.setVisibility(View.VISIBLE);
		    } else {
		    	// INVISIBLE rather than GONE keeps the mark's space, so row text lines up whether
		    	// or not the row is checked.
		    	holder.ivSelected.setVisibility(View.INVISIBLE);
		    }
			return convertView;  
		}

	}

	private class ViewHolder {
	    public TextView tvLang;  
	    public ImageView ivFlag;
	    public ImageView ivSelected;
	} 

}
