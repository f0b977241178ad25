/*
 * Negative-button handler for GridItemLongClickListener's delete dialog. Its click does nothing,
 * so the dialog closes and preferences stay unchanged.
 */
package com.melvitix.mobilebank;

import android.content.DialogInterface;

final class DeleteCancelListener implements android.content.DialogInterface.OnClickListener
{

    final GridItemLongClickListener tempListener;

    DeleteCancelListener(GridItemLongClickListener griditemlongclicklistener)
    {
        tempListener = griditemlongclicklistener;
    }

    public final void onClick(DialogInterface dialoginterface, int i)
    {
    }
}
