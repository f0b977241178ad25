package com.melvitix.mobilebank;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds a grid cell's name and icon views.
 */
final class GridItemHolder
{
    final GridViewActivity activity;

    GridItemHolder(GridViewActivity activity1)
    {
        activity = activity1;
    }

    TextView name;
    ImageView icon;
}
