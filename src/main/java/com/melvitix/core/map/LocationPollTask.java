package com.melvitix.core.map;

import java.util.TimerTask;

/**
 * 地图中心位置停止变化后刷新网点信息
 */
final class LocationPollTask extends TimerTask
{

	final MapScrollListener listener;

	LocationPollTask(MapScrollListener mapScrollListener)
	{
		listener = mapScrollListener;
	}

	/**
	 * Refreshes once the map centre stays still between two ticks. A zero pair means no sample
	 * yet, so that tick only records. A match refreshes with the current filter (on the main
	 * thread, through the activity's handler), resets the pair and stops the timer. Example: the
	 * same centre on ticks 2 and 3 refreshes on tick 3.
	 */
	public final void run()
	{

		if (listener.activity.pendingLatitude == 0
				&& listener.activity.pendingLongitude == 0)
		{

			System.out.println("第一次给经纬度全局变量赋值--------------------");
			listener.activity.pendingLatitude = listener.activity
					.getScreenCenter().getLatitudeE6() / 1E6;
			listener.activity.pendingLongitude = listener.activity
					.getScreenCenter().getLongitudeE6() / 1E6;

		}
		else if (listener.activity.pendingLatitude == listener.activity
				.getScreenCenter().getLatitudeE6() / 1E6
				&& listener.activity.pendingLongitude == listener.activity
						.getScreenCenter().getLongitudeE6() / 1E6)
		{
			System.out.println("执行刷新操作----------------------");
			listener.activity.pendingLatitude = 0;
			listener.activity.pendingLongitude = 0;
			listener.activity.handler.sendEmptyMessage(3);
			if (listener.activity.timer != null)
			{
				listener.activity.timer.cancel();
				listener.activity.timer.purge();
				listener.activity.timer = null;
				System.out.println("关闭定时器！");
			}
		}
		else
		{
			System.out.println("给全局变量经纬度赋值-------------------");
			listener.activity.pendingLatitude = listener.activity
					.getScreenCenter().getLatitudeE6() / 1E6;
			listener.activity.pendingLongitude = listener.activity
					.getScreenCenter().getLongitudeE6() / 1E6;
		}

	}

}
