package com.melvitix.core.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.melvitix.mobilebank.MainActivity;

public class InputEditText extends EditText
{
	public Context context;
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
		{
			Intent intent = new Intent();
			intent.setAction(MainActivity.webView_scroll_action);
			context.sendBroadcast(intent);
		}
		return super.onKeyPreIme(keyCode, event);
	}
	
	public InputEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
	}
}
