/*
 * Recenters the map on the last known location at zoom 15 when the locate button is tapped.
 */
package com.melvitix.core.map;

import android.view.View;

/**
 * 定位按钮图标的点击事件监听
 */
final class LocateClickListener
  implements android.view.View.OnClickListener
{
	final BankMapActivity activity;

	LocateClickListener(BankMapActivity mapActivity)
	{
	    activity = mapActivity;
	}

	public final void onClick(View view)
	{
	    // A tap acts only while locationReady is true. Clearing it makes further taps do nothing
	    // until it is set again.
	    if (activity.locationReady)
	    {
	        activity.locationReady = false;
	        // Set before showMyLocation runs, so that call sees zoom 15.
	        activity.zoomLevel = 15;
	        activity.showMyLocation(activity.lastLocation);
	        System.out.println("点击定位，进行当前位置定位操作！");
	    }
	}

}
