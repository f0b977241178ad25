/*
 * Turns the category spinner position into a filter keyword, stores it on the activity and reloads
 * the map's stations with that filter.
 */
package com.melvitix.core.map;

import android.view.View;
import android.widget.AdapterView;

/**
 * 类型分类的选择监听事件
 */
final class CategorySelectListener
  implements android.widget.AdapterView.OnItemSelectedListener
{

    final BankMapActivity activity;

    CategorySelectListener(BankMapActivity mapActivity)
    {
      activity = mapActivity;
    }

    public final void onItemSelected(AdapterView adapterview, View view, int position, long id)
    {
        // Positions 0 to 4 map to all, atm, selfservice, branch and merchant in that order. Any
        // other position changes nothing.
        switch (position)
        {
        default:
            break;
        case 0:
            // filterType is set before the refresh because later refreshes and station displays
            // read it again.
            activity.filterType = "all";
            activity.refreshMap("all");
            break;

        case 1:
            activity.filterType = "atm";
            activity.refreshMap("atm");
            break;

        case 2:
            activity.filterType = "selfservice";
            activity.refreshMap("selfservice");
            break;

        case 3:
            activity.filterType = "branch";
            activity.refreshMap("branch");
            break;

        case 4:
            activity.filterType = "merchant";
            activity.refreshMap("merchant");
            break;
        }
    }

    public final void onNothingSelected(AdapterView adapterview)
    {
    }

}
