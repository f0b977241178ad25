/*
 * Shades everything except a central clip window by drawing four translucent black rectangles on
 * top of what ClipView draws.
 */
package com.melvitix.mobilebank;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

public class BGClipView extends ClipView {

    public BGClipView(Context context) {
        super(context);
    }

    public BGClipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BGClipView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The parent is drawn first so the shading sits on top of it.
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        Paint p = new Paint();
        // The colour has alpha 0xAA and black RGB, so the content under the bands stays partly
        // visible.
        p.setColor(0xAA000000);
        //上
        canvas.drawRect(0, 0, width, height / 6, p);
        //左
        canvas.drawRect(0, height / 6, (width - height / 3) / 2, height * 5 / 6,
                p);
        //右
        canvas.drawRect((width + height / 3) / 2, height / 6, width,
                height * 5 / 6, p);
        //下
        canvas.drawRect(0, height * 5 / 6, width, height, p);
    }
}
