/*
 * Confirms adding the chosen bank from activity.allBanks. If the bank is not yet on the grid, it
 * stores the activity's displayItem under the bank's bankId. It then closes the activity either
 * way.
 */
package com.melvitix.mobilebank;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.melvitix.core.model.BankInformation;

final class MenuAddConfirmListener implements android.content.DialogInterface.OnClickListener
{

    final MenuAddClickListener tempListener;
    private final int currentItem;
    
    MenuAddConfirmListener(MenuAddClickListener tempListener1, int currentItem1)
    {
        tempListener = tempListener1;
        currentItem = currentItem1;
    }

    public final void onClick(DialogInterface dialoginterface, int v)
    {
        // A stored 0, or no entry, means the bank is off the grid, which DeleteConfirmListener
        // also relies on. A bank already added keeps its existing value.
        if(tempListener.activity.preferences.getInt(((BankInformation)tempListener.activity.allBanks.get(currentItem)).bankId, 0) == 0)
        {
            SharedPreferences.Editor editor = tempListener.activity.preferences.edit();
            editor.putInt(((BankInformation)tempListener.activity.allBanks.get(currentItem)).bankId, tempListener.activity.displayItem);
            editor.commit();
        }
        tempListener.activity.finish();
    }
}
