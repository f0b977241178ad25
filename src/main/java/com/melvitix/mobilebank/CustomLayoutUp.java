/*
 * Mirror of CustomLayoutDown: a grey balloon outline whose box starts 20 pixels down and whose top
 * edge rises into a V that peaks at the top row.
 */
package com.melvitix.mobilebank;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CustomLayoutUp extends LinearLayout {

	public CustomLayoutUp(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public CustomLayoutUp(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Paint paint = new Paint();
		paint.setColor(Color.GRAY);

		paint.setStrokeWidth(1.6f);// 线宽

		canvas.drawLine(0, 20, getWidth() - 40, 20, paint);

		// The V's base runs from 40 to 20 pixels in from the right at y 20, and its tip sits 30 in
		// at y 0.
		canvas.drawLine(getWidth() - 40, 20, getWidth() - 30, 0, paint);
		canvas.drawLine(getWidth() - 30, 0, getWidth() - 20, 20, paint);

		canvas.drawLine(getWidth() - 20, 20, getWidth() - 1, 20, paint);

		canvas.drawLine(0, 20, 0, getHeight() - 1, paint);
		canvas.drawLine(getWidth() - 1, 20, getWidth() - 1, getHeight() - 1,
				paint);

		canvas.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1,
				paint);

	}

}
