package com.melvitix.mobilebank;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

final class MenuAddClickListener implements AdapterView.OnItemClickListener
{
    final BankInformationActivity activity;

    MenuAddClickListener(BankInformationActivity activity1)
    {
        activity = activity1;
    }

    /**
     * Asks for confirmation before adding. The clicked position is passed to the confirm handler
     * so it knows which bank to add.
     */
    public final void onItemClick(AdapterView adapterview, View view1, int position, long l)
    {
        new AlertDialog.Builder(activity).setTitle("").setMessage("\u786E\u5B9A\u6DFB\u52A0\u5230\u4E3B\u83DC\u5355?").setNegativeButton("\u53D6\u6D88", new MenuAddCancelListener(this)).setPositiveButton("\u786E\u5B9A", new MenuAddConfirmListener(this, position)).show();
    }

}
