/*
 * Caches the four views of one BankInfoAdapter row so a recycled row skips findViewById.
 */
package com.melvitix.mobilebank;

import android.widget.ImageView;
import android.widget.TextView;

final class ItemViewHolder
{
    final BankInformationActivity activity;

    ItemViewHolder(BankInformationActivity activity1)
    {
        activity = activity1;
    }

    TextView alpha;
    TextView name;
    TextView url;
    ImageView icon;
}
