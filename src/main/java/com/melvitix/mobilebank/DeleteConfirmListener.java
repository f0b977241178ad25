/*
 * Confirms a grid deletion by storing 0 under the bank's bankId. It then reloads the grid data and
 * refreshes the adapter. MenuAddConfirmListener writes a new value only when it finds 0, so 0
 * means the bank is off the grid.
 */
package com.melvitix.mobilebank;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.melvitix.core.model.BankInformation;

final class DeleteConfirmListener implements android.content.DialogInterface.OnClickListener
{

    final GridItemLongClickListener tempListener;
    private final int currentItem;

    DeleteConfirmListener(GridItemLongClickListener griditemlongclicklistener, int i)
    {
        tempListener = griditemlongclicklistener;
        currentItem = i;
    }

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        SharedPreferences.Editor editor = tempListener.activity.preferences.edit();
        // currentItem is the long-pressed position, fixed when the dialog was built.
        editor.putInt(((BankInformation)tempListener.activity.gridItems.get(currentItem)).bankId, 0);
        editor.commit();
        // The reload follows commit(), so any read of preferences during it sees the 0.
        tempListener.activity.getGridViewData();
        tempListener.activity.adapter.notifyDataSetChanged();
    }
}
