package com.melvitix.core.map;

import android.os.Handler;
import android.os.Message;
import android.view.View;

/**
 *获取网点信息后，地图进行展示
 *
 */
final class MapMessageHandler extends Handler
{

    final BankMapActivity activity;

    MapMessageHandler(BankMapActivity mapActivity)
    {
        // Built with no Looper argument, so it handles messages on the thread that created it.
        super();
        activity = mapActivity;
    }

    /**
     * what 0 shows the loaded stations with no keyword and the current filter, or an alert when
     * none were loaded. 1 redraws the map, 2 hides the popup, 3 refreshes the stations after the
     * map stopped moving, and other codes are ignored.
     */
    public final void handleMessage(Message message)
    {
        switch (message.what)
        {
        case 0: // 显示网点信息
            
            //判断此网点信息是否已经被获取到
            if(activity.stationList == null || activity.stationList.size() == 0){
            	activity.showAlert("获取不到地图数据, 地图功能不可用，请检查手机网络！");
            	break;
            }
            //判断地图找到的网点信息list是否不为空
            if (activity.stationList != null)
            {
            	System.out.println("执行显示网点信息方法------------------------");
                activity.showStations("", activity.filterType, activity.stationList);
            }
            break;

        case 1: // 重绘
            activity.mapView.invalidate();
            break;
            
        case 2:   // 隐藏弹出信息提示框
        	activity.popupView.setVisibility(View.GONE);
        	break;

        case 3:   // 地图停止移动后刷新网点信息
        	activity.refreshMap(activity.filterType);
        	break;

        default:
            break;
        }
    }
}
