package com.melvitix.core.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * 绘制一个圆.
 *
 */
@SuppressWarnings("unchecked")
public final class CircleItemizedOverlay extends ItemizedOverlay {

	protected Drawable icon;

	private ArrayList items = new ArrayList();

	private Context context;

	private int radius;

	/**
	 * Instantiates a new circle itemized overlay.
	 *
	 * @param defaultMarker
	 *            the default marker
	 * @param mapView
	 *            the map view
	 */
	public CircleItemizedOverlay(final Drawable defaultMarker, final MapView mapView) {
		super(defaultMarker, new DefaultResourceProxyImpl(mapView.getContext()));
		this.radius = 500; // default radius is 500m
		this.icon = defaultMarker;
		this.context = mapView.getContext();
	}

	/*
	 * 在第一项的位置绘制半透明圆，再绘制图标.
	 * 
	 * @see org.osmdroid.views.overlay.ItemizedOverlay#draw(android.graphics.Canvas
	 * , org.osmdroid.views.MapView, boolean)
	 */
	@Override
	public void draw(Canvas canvas, MapView mapview, boolean shadow) {
		// With no items, or a null first item, no circle is drawn.
		if (!items.isEmpty() && null != items.get(0)) {
			MapView.Projection pj = mapview.getProjection();
			OverlayItem ov = (OverlayItem) items.get(0);
			GeoPoint geo = ov.getPoint();
			Point point = new Point();
			pj.toPixels(geo, point);
			double latitude = geo.getLatitudeE6();
			// Dividing by cos(latitude) turns ground metres into equator metres, which
			// metersToEquatorPixels expects. At 60° cos is 0.5, so 500 m becomes 1000.
			double d = Math.cos(Math.toRadians(latitude / 1E6));
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			// Alpha 0x24 is 36 of 255, about 14% opaque, so the map stays visible under the
			// circle.
			paint.setARGB(0x24, 0x2b, 0xd9, 0xff);
			paint.setAntiAlias(true);
			canvas.drawCircle(point.x, point.y, pj.metersToEquatorPixels(Math.round(radius / d)), paint);
		}

		// Drawn after the circle so the markers sit on top of it.
		super.draw(canvas, mapview, shadow);
	}

	@Override
	protected OverlayItem createItem(int i) {
		return (OverlayItem) items.get(i);
	}

	/**
	 * 添加一项.
	 *
	 * @param itemOverlay
	 *            the item overlay
	 */
	public void addItem(OverlayItem itemOverlay) {
		items.add(itemOverlay);
		// populate() must follow every add, or the base overlay keeps its old item count and never
		// calls createItem for the new one.
		populate();
	}

	/**
	 * 更新当前位置: the overlay holds the own position only, so the item replaces the old one.
	 *
	 * @param itemOverlay
	 *            the item overlay
	 */
	public void updateLocationItem(OverlayItem itemOverlay) {
		items.clear();
		addItem(itemOverlay);
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	public boolean onSnapToItem(int x, int y, Point snapPoint, IMapView mapView) {
		// Returning false means taps never snap to an item.
		return false;
	}
}
