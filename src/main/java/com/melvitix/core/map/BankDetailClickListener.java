/*
 * Handles a tap on the popup's detail area for one marker. It hides the popup and finds the
 * station in the shared list whose id equals the marker's uid. It then copies that station's
 * fields into Intent extras and opens TextDisplay. A new instance is made on each single tap by
 * BankItemGestureListener, and it reaches the activity through that listener.
 */
package com.melvitix.core.map;

import android.content.Intent;
import android.view.View;

import java.util.List;

import org.osmdroid.views.overlay.OverlayItem;

import com.melvitix.core.model.BankInfo;

/**
 * 网点弹出窗口的点击事件监听
 */
final class BankDetailClickListener implements View.OnClickListener {

	final BankItemGestureListener listener;

	private final OverlayItem item;

	/**
	 * Raw list of stations; each element is cast to BankInfo when read.
	 */
	private final List items;

	BankDetailClickListener(BankItemGestureListener bankItemGestureListener,
			OverlayItem overlayitem, List list) {
		listener = bankItemGestureListener;
		item = overlayitem;
		items = list;
	}

	public final void onClick(View view) {
		// The popup is hidden before the detail page opens, so it is already gone when the user
		// comes back to the map.
		listener.activity.popupView.setVisibility(View.GONE);

		// 点击详情按钮时，显示网点详细信息页面
		String bankId = item.getUid();
		System.out.println("bankId-------" + bankId);
		// 生成一个Intent对象;
		Intent intent = new Intent(listener.activity, TextDisplay.class);
		// 循环遍历网点集合，从而获取选中的网点的详细信息
		for (int i = 0; i < items.size(); i++) {
			// Each station is checked, so if several share the id the last one's values overwrite
			// the earlier extras. If none matches, the page still opens with no extras.
			if (bankId.equals(((BankInfo) items.get(i)).id)) {
				intent.putExtra("title", ((BankInfo) items.get(i)).title);
				intent.putExtra("address1", ((BankInfo) items.get(i)).address1);
				intent.putExtra("address2", ((BankInfo) items.get(i)).address2);
				intent.putExtra("phone", ((BankInfo) items.get(i)).phone);
				intent.putExtra("description",
						((BankInfo) items.get(i)).description);
				intent.putExtra("fax", ((BankInfo) items.get(i)).fax);
				intent.putExtra("email", ((BankInfo) items.get(i)).email);
				intent.putExtra("website", ((BankInfo) items.get(i)).website);
				intent.putExtra("misc", ((BankInfo) items.get(i)).misc);
			}
		}
		listener.activity.startActivity(intent);
	}

}
