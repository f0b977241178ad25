package com.melvitix.core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A–Z side index bar; the touched letter goes to the letter-changed callback.
 */
public class MyLetterListView extends View
{
	StringCallback letterChangedListener;

	public MyLetterListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setOnLetterChangedListener(StringCallback listener)
	{
		letterChangedListener = listener;
	}
}
