/*
 * Draws a vertical index of "#" and A–Z in equal rows and turns touches into letter picks.
 * onTouchEvent maps the touch's y to a row, stores it in choose, shades the background and tells
 * the listener, and onDraw highlights that row. Lifting or cancelling the touch clears the pick.
 */
package com.melvitix.core.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A–Z side index bar ("#" first); the letter touched or dragged onto goes to the letter-changed
 * callback.
 */
public class MyLetterListView extends View
{
	StringCallback letterChangedListener;
	String[] letters = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
	// 当前选中的字母，-1 表示没有
	int choose = -1;
	Paint paint = new Paint();

	public MyLetterListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		paint.setAntiAlias(true);
	}

	public void setOnLetterChangedListener(StringCallback listener)
	{
		letterChangedListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// Each of the 27 letters gets an equal row, with text at 80% of it; 540 px gives 20 px
		// rows and 16 px text.
		float singleHeight = (float) getHeight() / letters.length;
		paint.setTextSize(singleHeight * 0.8f);
		for (int i = 0; i < letters.length; i++)
		{
			paint.setColor(i == choose ? Color.rgb(0x33, 0x99, 0xFF) : Color.GRAY);
			float x = getWidth() / 2 - paint.measureText(letters[i]) / 2;
			canvas.drawText(letters[i], x, singleHeight * (i + 1) - singleHeight * 0.2f, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getAction();
		// 触摸点所在的字母
		int c = (int) (event.getY() / getHeight() * letters.length);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
		{
			choose = -1;
			setBackgroundColor(Color.TRANSPARENT);
		}
		else if (c != choose && c >= 0 && c < letters.length)
		{
			choose = c;
			setBackgroundColor(0x40808080);
			if (letterChangedListener != null)
			{
				letterChangedListener.onMessage(letters[c]);
			}
		}
		invalidate();
		return true;
	}
}
