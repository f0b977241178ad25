/*
 * Negative-button handler of the confirmation dialog built in MenuAddClickListener; its click does
 * nothing, so the dialog just closes.
 */
package com.melvitix.mobilebank;

import android.content.DialogInterface;

final class MenuAddCancelListener implements android.content.DialogInterface.OnClickListener
{

    final MenuAddClickListener tempListener;

    MenuAddCancelListener(MenuAddClickListener menuaddclicklistener)
    {
        tempListener = menuaddclicklistener;
    }

    public final void onClick(DialogInterface dialoginterface, int v)
    {
    }
}
