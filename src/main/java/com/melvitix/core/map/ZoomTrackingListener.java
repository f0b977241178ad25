/*
 * Copies each new zoom level into activity.zoomLevel and ignores scrolls. Both callbacks return
 * false, so the events are not marked handled.
 */
package com.melvitix.core.map;

import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;

/**
 * 地图缩放跟踪监听事件
 */
final class ZoomTrackingListener
  implements MapListener
{

  final BankMapActivity activity;

  ZoomTrackingListener(BankMapActivity mapActivity)
  {
    activity = mapActivity;
  }

  public final boolean onScroll(ScrollEvent scrollevent)
  {
    return false;
  }

  public final boolean onZoom(ZoomEvent zoomevent)
  {
    System.out.println((new StringBuilder("zoom----------")).append(zoomevent.getZoomLevel()).toString());
    activity.zoomLevel = zoomevent.getZoomLevel();
    return false;
  }

}
