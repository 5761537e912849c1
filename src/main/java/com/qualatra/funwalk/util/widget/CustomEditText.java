package com.qualatra.funwalk.util.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

// 布局中使用的输入框（et_search、et_start、et_end）
public class CustomEditText extends EditText {

	public CustomEditText(Context context) {
		super(context);
	}

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
