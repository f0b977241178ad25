/*
 * Shows a delete confirmation for a long-pressed grid cell. The cancel and confirm handlers both
 * hold this listener, and the confirm handler also holds the pressed position.
 */
package com.melvitix.mobilebank;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

final class GridItemLongClickListener implements android.widget.AdapterView.OnItemLongClickListener
{
    final GridViewActivity activity;

    GridItemLongClickListener(GridViewActivity activity1)
    {
        activity = activity1;
    }

    public final boolean onItemLongClick(AdapterView adapterview, View view, int i, long l)
    {
        // The last cell is skipped because GridItemClickListener treats it as the entry for adding
        // a bank, not a bank.
        if(i != activity.gridItems.size() - 1)
        	new AlertDialog.Builder(activity).setTitle("").setMessage("\u662F\u5426\u5220\u9664\uFF1F").setNegativeButton("\u53D6\u6D88", new DeleteCancelListener(this)).setPositiveButton("\u786E\u5B9A", new DeleteConfirmListener(this, i)).show();
        // True consumes the long press, so the item click handler does not also run.
        return true;
    }
}
