package com.melvitix.mobilebank;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

public class HeaderClipView extends ClipView {

    public HeaderClipView(Context context) {
        super(context);
    }

    public HeaderClipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderClipView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Four rectangles at alpha 170 darken everything but a centred square of side height/3 in the
     * middle third, the same region the header crop cuts. For 1080x1500, the clear area is x
     * 290..790, y 500..1000.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // 获取宽度
        int width = getWidth();
        // 获取高度
        int height = getHeight();
        // 黑色画笔
        Paint paint = new Paint();
        paint.setColor(Color.argb(170, 0, 0, 0));
        // 上方矩形
        canvas.drawRect(0, 0, width, height / 3, paint);
        // 左方矩形
        canvas.drawRect(0, height/3, (width-height/3)/2, height*2/3, paint);
        // 右方矩形
        canvas.drawRect((height/3+width)/2, height/3, width, height*2/3, paint);
        // 下方矩形
        canvas.drawRect(0, height*2/3, width, height, paint);
    }
}
