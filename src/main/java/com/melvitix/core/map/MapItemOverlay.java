/*
 * Marker overlay built on MarkerIconOverlay. Its constructor passes the items, the gesture
 * listener and the resource proxy to the parent. draw and onTouchEvent only forward to the parent,
 * so drawing, hit testing and dispatch to the gesture listener all happen there.
 */
package com.melvitix.core.map;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;

import com.melvitix.core.model.MarkerIconOverlay;

/**
 * 地图图钉覆盖类
 */
final class MapItemOverlay extends MarkerIconOverlay
{

    final BankMapActivity activity;

	/* 构造函数
	 * @see MarkerIconOverlay#MarkerIconOverlay(Context, List, ItemizedIconOverlay.OnItemGestureListener, ResourceProxy)
	 */
    MapItemOverlay(BankMapActivity activity, Context context, List items, ItemizedIconOverlay.OnItemGestureListener listener, ResourceProxy resourceproxy)
    {
        // The listener passed here receives the marker taps and long presses.
        super(context, items, listener, resourceproxy);
        this.activity = activity;
    }

	/* 绘制地图图钉
	 * @see MarkerIconOverlay#draw(Canvas, MapView, boolean)
	 */
    public final void draw(Canvas canvas, MapView mapview, boolean flag)
    {
        super.draw(canvas, mapview, flag);
    }

	/* 处理屏幕的各种触摸事件
	 * @see MarkerIconOverlay#onTouchEvent(MotionEvent, MapView)
	 */
    public final boolean onTouchEvent(MotionEvent motionevent, MapView mapview)
    {
        // The parent's return value tells the map whether this overlay consumed the touch.
        return super.onTouchEvent(motionevent, mapview);
    }
}
