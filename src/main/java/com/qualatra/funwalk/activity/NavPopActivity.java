/*
 * Shows a popup whose title names the start or end side, as chosen by the nav_drop extra that
 * NavActivity sends. The map-click button sets GlobalCache.g_nav_mapclick_flag before closing,
 * which makes NavActivity finish when it resumes. Cancel, or a touch that no child view handles,
 * closes the popup without setting the flag.
 */
package com.qualatra.funwalk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.qualatra.funwalk.R;
import com.qualatra.funwalk.util.GlobalCache;

public class NavPopActivity extends Activity{
	
	
	private TextView tvTitle = null;
	
	private Button btnMapClick = null;
	private Button btnCancel = null;
	
	private Bundle m_bundle = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);        
		setContentView(R.layout.activity_nav_pop);  
		
		//首先得到Intent对象  
		Intent intent = getIntent();  
		//取出附加信息  
		
		m_bundle = intent.getExtras();  
		
		tvTitle = (TextView) findViewById(R.id.tv_title);
        
        // Without extras the title keeps its layout text; a missing nav_drop key reads as false
        // and picks the end title.
        if (m_bundle != null)
        {
            boolean bFlagDropStart = m_bundle.getBoolean("nav_drop");
            if (bFlagDropStart)
            {
                tvTitle.setText(getResources().getString(R.string.nav_click_pop_start));
            }
            else
            {
                tvTitle.setText(getResources().getString(R.string.nav_click_pop_end));
            }
        }
        
		
		btnMapClick = (Button) findViewById(R.id.btn_mapclick);
		btnMapClick.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				GlobalCache.g_nav_mapclick_flag = true;
				finish();				
			}
		});
		
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();			
			}
		});
	}
	
	@Override  
	public boolean onTouchEvent(MotionEvent event) {  
		
		finish();
		return true;  
	}  
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
