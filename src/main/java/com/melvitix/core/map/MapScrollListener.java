/*
 * Watches the map for movement. On a scroll it starts a LocationPollTask timer if none is running.
 * The task refreshes the stations once the centre stops moving and then nulls activity.timer, so
 * the next scroll starts a new timer. On a zoom it closes a visible popup.
 */
package com.melvitix.core.map;

import android.view.View;

import java.util.Timer;

import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;

/**
 * 地图滚动监听
 * 
 */
final class MapScrollListener implements MapListener {

	final BankMapActivity activity;

	MapScrollListener(BankMapActivity mapActivity) {
		activity = mapActivity;
	}

	public final boolean onScroll(ScrollEvent scrollevent) {

		System.out
				.println((new StringBuilder("---")).append(
						activity.getScreenCenter().getLatitudeE6() / 1E6)
						.append("-----").append(
								activity.getScreenCenter().getLongitudeE6() / 1E6)
						.toString());
		// 此处进行订阅，地图选择离开动作时获取本次离开的经纬度坐标
		// 用于刷新此区域的网点信息数据
		// 订阅定时器，每300毫秒执行一次任务
		// 判断此时是否已经有存在旧的定时器和任务
		if (activity.timer == null) {
			System.out.println("开启定时器================================");
			activity.timer = new Timer();
			activity.timerTask = new LocationPollTask(this);
			// First run after 1 ms, then every 300 ms.
			activity.timer.schedule(activity.timerTask, 1, 300);
		}

		return false;
	}

	public final boolean onZoom(ZoomEvent zoomevent) {

		if (activity.popupView.getVisibility() == View.VISIBLE) {
			activity.popupView.setVisibility(View.GONE);
			// Clearing keyword means the next tap on the same marker shows its popup again.
			activity.keyword = "";
		}
		return false;
	}

}
