/*
 * Listener for the confirm button of the map's alert dialog. Its onClick has no body, so the tap
 * only closes the dialog.
 */
package com.melvitix.core.map;

import android.content.DialogInterface;

/**
 * 操作提示框确认按钮点击监听事件
 */
final class DialogDismissListener
  implements android.content.DialogInterface.OnClickListener
{

  final BankMapActivity activity;

  DialogDismissListener(BankMapActivity mapActivity)
  {
    activity = mapActivity;
  }

  public final void onClick(DialogInterface dialoginterface, int i)
  {
  }

}
