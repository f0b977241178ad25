package com.melvitix.mobilebank;

import android.content.DialogInterface;

final class ServerDialogCancelListener implements android.content.DialogInterface.OnClickListener
{

    final GridViewActivity activity;

    ServerDialogCancelListener(GridViewActivity gridviewactivity)
    {
        activity = gridviewactivity;
    }

    /**
     * Cancelling keeps the stored server address; the dialog button closes the dialog by itself.
     */
    public final void onClick(DialogInterface dialoginterface, int i)
    {
    }
}
