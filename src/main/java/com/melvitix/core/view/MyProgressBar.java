package com.melvitix.core.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ProgressBar;

public class MyProgressBar extends ProgressBar
{
	Paint paint;
	String text;
	Context context;

	public MyProgressBar(Context context)
	{
		super(context);
		this.context = context;
		initPaint();
	}

	public MyProgressBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		initPaint();
	}

	public MyProgressBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
		initPaint();
	}

	private void initPaint()
	{
		DisplayMetrics dm = new DisplayMetrics();
		// 获取屏幕信息
		dm = context.getResources().getDisplayMetrics();
		float scaleRate = dm.widthPixels / 320f;
		paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setTextSize((int) (16 * scaleRate));
	}

	@Override
	protected synchronized void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		Rect rect = new Rect();
		paint.getTextBounds(this.text, 0, this.text.length(), rect);
		int x = (getWidth() / 2) - rect.centerX();
		int y = (getHeight() / 2) - rect.centerY();
		canvas.drawText(this.text, x, y, this.paint);
	}

	@Override
	public synchronized void setProgress(int progress)
	{
		this.text = progress * 100 / getMax() + "%";
		super.setProgress(progress);
	}
}
