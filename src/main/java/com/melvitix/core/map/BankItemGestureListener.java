/*
 * Reacts to gestures on station markers. A long press shows the marker title in a toast. A single
 * tap moves the activity's shared popup view above the marker, fills its title and snippet, and
 * shows or hides it by comparing the marker uid with activity.keyword. It then hands the marker
 * and the station list to a new BankDetailClickListener for the detail page.
 */
package com.melvitix.core.map;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvitix.mobilebank.R;

import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * 地图网点事件手势监听
 */
final class BankItemGestureListener implements ItemizedIconOverlay.OnItemGestureListener
{

    final BankMapActivity activity;
    private final List items;

    BankItemGestureListener(BankMapActivity mapActivity, List list)
    {
        activity = mapActivity;
        items = list;
    }

    public final boolean onItemLongPress(int i, Object obj)
    {
        OverlayItem overlayitem = (OverlayItem) obj;
        Toast.makeText(activity, overlayitem.mTitle, Toast.LENGTH_LONG).show();
        // Returning false reports the long press as not handled.
        return false;
    }

    public final boolean onItemSingleTapUp(int i, Object obj)
    {
        // 显示一个自定义的View信息提示框

        OverlayItem overlayitem = (OverlayItem) obj;

        // 根据高度计算弹出窗口相对标注位置的垂直偏移
        int popupOffset = activity.deviceInfo.getScreenHeight() * 2 / 50;
        // popupOffset is 2/50 of the screen height in integer math. The popup sits popupOffset+5
        // pixels above the marker: a height of 800 gives 32 and a y offset of -37.
        System.out.println("onItemSingleTapUp--------");

        // 弹出信息提示框前，先将弹出窗口隐藏，再显示
        activity.popupView.setVisibility(View.GONE);

        // Stored on the activity as the last tapped point.
        activity.lastPoint = overlayitem.getPoint();
        GeoPoint geopoint = new GeoPoint(activity.lastPoint
                .getLatitudeE6(), activity.lastPoint.getLongitudeE6());
        // 将弹出窗口在地图上添加上
        activity.mapView.updateViewLayout(activity.popupView, new MapView.LayoutParams(
                MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, geopoint,
                MapView.LayoutParams.BOTTOM_CENTER, 0, -popupOffset - 5));

        // 获取自定义提示框中的信息
        activity.popupTitleView = (TextView) activity.popupView
                .findViewById(R.id.tv_popup_title);
        // The popup's child views are looked up again on each tap and kept on the activity.
        activity.popupSnippetView = (TextView) activity.popupView
                .findViewById(R.id.tv_popup_description);
        activity.popupLayout = (LinearLayout) activity.popupView
                .findViewById(R.id.bankinfo_dialog);

        activity.popupTitleView.setText(overlayitem.getTitle());
        // 设置网点描述信息
        activity.popupSnippetView.setText(overlayitem.getSnippet());

        // keyword holds the uid of the marker whose popup is open, and the popup was hidden above.
        // Example: tap A shows it and sets keyword=A; tap A again leaves it hidden and clears
        // keyword; a third tap on A shows it again.
        if (!overlayitem.getUid().equals(activity.keyword))
        {
            activity.popupView.setVisibility(View.VISIBLE);
            activity.keyword = overlayitem.getUid();
        }
        else
        {
            activity.keyword = "";
        }

        // Replacing the listener on each tap ties the detail area to the latest tapped marker.
        activity.popupLayout.setOnClickListener(new BankDetailClickListener(this,
                overlayitem, items));
        // Returning true marks the tap as consumed.
        return true;
    }

}
