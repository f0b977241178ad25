/*
 * Linear layout that outlines itself in grey like a speech balloon with its pointer below: the box
 * takes all but the bottom 20 pixels, and near the right its bottom edge breaks into a V that dips
 * to the last row.
 */
package com.melvitix.mobilebank;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CustomLayoutDown extends LinearLayout {

	public CustomLayoutDown(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public CustomLayoutDown(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Paint paint = new Paint();
		paint.setColor(Color.GRAY);

		paint.setStrokeWidth(1.6f);// 线宽

		canvas.drawLine(0, 0, getWidth() - 1, 0, paint);

		canvas.drawLine(0, 0, 0, getHeight() - 20, paint);
		canvas.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight() - 20,
				paint);

		canvas.drawLine(0, getHeight() - 20, getWidth() - 40, getHeight() - 20,
				paint);

		// The V spans from 40 to 20 pixels in from the right edge, with its tip 30 in, so the
		// layout must be wider than 40 pixels for the shape to hold.
		canvas.drawLine(getWidth() - 40, getHeight() - 20, getWidth() - 30,
				getHeight() - 1, paint);
		canvas.drawLine(getWidth() - 30, getHeight() - 1, getWidth() - 20,
				getHeight() - 20, paint);

		canvas.drawLine(getWidth() - 20, getHeight() - 20, getWidth() - 1,
				getHeight() - 20, paint);
	}

}
