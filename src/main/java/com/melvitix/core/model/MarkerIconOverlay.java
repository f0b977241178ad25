package com.melvitix.core.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * 新的在地图上显示的图标.
 *
 */
@SuppressWarnings("unchecked")
public class MarkerIconOverlay extends ItemizedIconOverlay {

	protected boolean tapEnabled;

	protected Drawable focusedMarker;

	protected int selectedIndex;

	private Context context;

	/** The Constant defaultColor. */
	protected static final int defaultColor = Color.rgb(255, 255, 255);

	/** The background color. */
	protected final int backgroundColor;

	/** The base paint. */
	protected final Paint basePaint;

	/** The text paint. */
	protected final Paint textPaint;

	/** The bold text paint. */
	protected final Paint boldTextPaint;

	/** The temp point. */
	private final Point tempPoint = new Point();

	/** The temp rect. */
	private final Rect tempRect = new Rect();

	/** The unknown text. */
	private final String unknownText;

	/**
	 * 实例化一个新的marker icon overlay.
	 *
	 * @param context            the context
	 * @param overlayItems            叠加项
	 * @param onItemGestureListener            the on item gesture listener
	 * @param resourceProxy            the resource proxy
	 */
	public MarkerIconOverlay(
			final Context context,
			final List overlayItems,
			final ItemizedIconOverlay.OnItemGestureListener onItemGestureListener,
			final ResourceProxy resourceProxy) {
		// this(...) must be the first statement, so the context can only be stored after
		// delegating. The proxy's default marker becomes the item marker.
		this(
				overlayItems,
				resourceProxy.getDrawable(ResourceProxy.bitmap.marker_default),
				onItemGestureListener,
				resourceProxy);

		this.context = context;
	}

	/**
	 * 实例化一个新的marker icon overlay.
	 *
	 * @param aList            一个列表
	 * @param pDefaultMarker            默认的图标标记
	 * @param pOnItemGestureListener            the on item gesture listener
	 * @param pResourceProxy            the resource proxy
	 */
	private MarkerIconOverlay(final List aList, final Drawable pDefaultMarker,
			final ItemizedIconOverlay.OnItemGestureListener pOnItemGestureListener,
			final ResourceProxy pResourceProxy) {
		super(aList, pDefaultMarker, pOnItemGestureListener, pResourceProxy);
		unknownText = mResourceProxy.getString(ResourceProxy.string.unknown);
		// The focused marker's hotspot is at the bottom centre, so its tip sits on the geo point.
		focusedMarker =
				boundToHotspot(
						mResourceProxy.getDrawable(ResourceProxy.bitmap.marker_default_focused_base),
						OverlayItem.HotspotPlace.BOTTOM_CENTER);
		backgroundColor = defaultColor;

		// 初始化基本画笔
		basePaint = new Paint();

		// 初始化文本画笔
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		// Text sizes are in pixels.
		textPaint.setTextSize(20.0F);

		// 初始化粗体文本画笔
		boldTextPaint = new Paint();
		boldTextPaint.setFakeBoldText(true);
		boldTextPaint.setAntiAlias(true);
		boldTextPaint.setTextSize(25.0F);

		// Integer.MIN_VALUE means nothing is selected; no real item index can take this value.
		selectedIndex = Integer.MIN_VALUE;
	}

	/**
	 * 重置选择项.
	 */
	public final void resetSelection() {
		// Returns to the same "nothing selected" value set in the constructor.
		selectedIndex = Integer.MIN_VALUE;
	}

	/**
	 * 生成叠加项: builds the drawn items from the item list.
	 */
	public final void populateItems() {
		populate();
	}

	/**
	 * 刷新叠加项: a new item list starts with nothing selected or focused.
	 */
	public final void refreshItems() {
		resetSelection();
		setFocus(null);
	}

	/**
	 * Enable tap.
	 */
	public final void enableTap() {
		tapEnabled = true;
	}

	/*
	 * 绘制图标.
	 * 
	 * @see org.osmdroid.views.overlay.ItemizedIconOverlay#draw(android.graphics
	 * .Canvas, org.osmdroid.views.MapView, boolean)
	 */
	@Override
	public void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
		super.draw(canvas, mapView, shadow);
	}

	/* (non-Javadoc)
	 * @see org.osmdroid.views.overlay.ItemizedIconOverlay#onSingleTapUpHelper(int, org.osmdroid.views.overlay.OverlayItem, org.osmdroid.views.MapView)
	 */
	@Override
	protected boolean onSingleTapUpHelper(int i, OverlayItem item, MapView mapView) {
		// The selection only changes once enableTap has run. The listener is called either way,
		// and its result says whether the tap was handled.
		if (tapEnabled) {
			selectedIndex = i;
			// postInvalidate schedules the redraw and can be called from any thread.
			mapView.postInvalidate();
		}
		return mOnItemGestureListener.onItemSingleTapUp(i, item);
	}
}
