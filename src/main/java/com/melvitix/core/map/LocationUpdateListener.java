/*
 * Keeps the activity's last location fix. It stores the Location object and its latitude and
 * longitude narrowed to float. When a provider is disabled it calls showMyLocation with null.
 */
package com.melvitix.core.map;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * 定位信息更新监听事件
 * 
 */
final class LocationUpdateListener implements LocationListener {

	final BankMapActivity activity;

	LocationUpdateListener(BankMapActivity mapactivity) {
		this.activity = mapactivity;
	}

	// 当定位信息发生变化事，会触发此方法
	public final void onLocationChanged(Location location) {
		activity.lastLocation = location;
		// The float cast keeps about seven significant digits. The log below multiplies by 1E6 to
		// print micro-degrees.
		activity.latitude = (float) activity.lastLocation.getLatitude();
		activity.longitude = (float) activity.lastLocation.getLongitude();
		System.out.println("当前坐标onLocationChanged--------" + activity.latitude * 1E6
				+ "------" + activity.longitude * 1E6);

	}

	// 定位设备（GPS,Wifi,基站定位）状态不可用时会触发此方法
	public final void onProviderDisabled(String s) {
		activity.showMyLocation(null);
	}

	/**
	 * Provider-enabled and status events are ignored.
	 */
	public final void onProviderEnabled(String s) {
	}

	public final void onStatusChanged(String s, int i, Bundle bundle) {
	}

}
