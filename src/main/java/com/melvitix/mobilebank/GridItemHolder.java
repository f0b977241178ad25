package com.melvitix.mobilebank;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds a grid cell's name and icon views. The byte constructor argument is ignored.
 */
final class GridItemHolder
{
    final GridViewActivity activity;

    private GridItemHolder(GridViewActivity activity1)
    {
        activity = activity1;
    }
    
    GridItemHolder(GridViewActivity activity1, byte byte0)
    {
    	this(activity1);
    }

    TextView name;
    ImageView icon;
}
