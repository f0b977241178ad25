package com.melvitix.core.map;

import android.os.Looper;

import com.melvitix.core.model.DeviceInfo2;

/**
 * 获取网点信息
 */
final class BankInfoFetcher implements Runnable
{

    final BankMapActivity activity;

    BankInfoFetcher(BankMapActivity mapActivity)
    {
        activity = mapActivity;
    }

    // 线程跑的时候的动作
    public final void run()
    {
        // Gives this worker thread a looper. It is told to quit before Looper.loop at the end, so
        // the loop runs what loading posted to it and returns, and the thread ends.
        Looper.prepare();

        System.out.println((new StringBuilder("开始获取网点信息！-----")).append(
                activity.keyPressed).toString());
        // 获取网点信息
        activity.stationList = BankMapActivity.loadBankList();
        // The same list is shared with DeviceInfo2 and the static bankList.
        DeviceInfo2.cachedList = activity.stationList;
        BankMapActivity.bankList = activity.stationList;

        System.out
                .println((new StringBuilder("获取网点信息结束！----feed==")).append(
                        activity.stationList).append("-----").append(
                        activity.keyPressed).toString());
        
        // Message 0 is sent only when keyPressed is set.
        if (activity.keyPressed)
        {
            activity.handler.sendEmptyMessage(0);
        }
        Looper.myLooper().quitSafely();
        Looper.loop();
    }

}
