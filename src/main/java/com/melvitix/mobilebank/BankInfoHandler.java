package com.melvitix.mobilebank;

import android.os.Handler;
import android.os.Message;

/**
 * BankInformationActivity的句柄: message 0 comes once the bank list is read, and shows it.
 */
final class BankInfoHandler extends Handler
{

    final BankInformationActivity activity;

    BankInfoHandler(BankInformationActivity activity1)
    {
        activity = activity1;
    }

    public final void handleMessage(Message message)
    {
        if (message.what == 0)
        {
            activity.bankAdapter = new BankInfoAdapter(activity, activity.allBanks);
            activity.bankListView.setAdapter(activity.bankAdapter);
        }
    }
}
