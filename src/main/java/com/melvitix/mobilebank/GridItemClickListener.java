/*
 * Routes grid taps. The last cell opens BankInformationActivity so a bank can be chosen. Every
 * other cell opens MainActivity with its bank URL and the saved server address. Both paths first
 * require a saved "AddIp" and otherwise show the server dialog instead.
 */
package com.melvitix.mobilebank;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.melvitix.core.model.BankInformation;

final class GridItemClickListener implements AdapterView.OnItemClickListener
{
    final GridViewActivity activity;

    GridItemClickListener(GridViewActivity activity1)
    {
        activity = activity1;
    }

    public final void onItemClick(AdapterView adapterview, View view, int position, long l)
    {
        if(position == activity.gridItems.size() - 1)
        {
            // "IsNull" is the default returned when no server address has been saved.
            if(activity.preferences.getString("AddIp", "IsNull").equals("IsNull"))
            		activity.showServerDialog();
            else
            {
            	Intent intent1 = new Intent(activity, BankInformationActivity.class);
            	// The current count of grid banks is passed on as the displayItem extra.
            	intent1.putExtra("displayItem", activity.bankList.size());
            	activity.startActivity(intent1);
            }
        } else
        	if(activity.preferences.getString("AddIp", "IsNull").equals("IsNull"))
        		activity.showServerDialog();
        	else
        	{
        		Intent intent = new Intent(activity, MainActivity.class);
        		
        		final String url = ((BankInformation)activity.gridItems.get(position)).bankUrl;
        		// With NewVersion true, both "x/pmbweb/" and "x/pmbweb1/" become "x/pmbweb1/".
        		// With it false, "x/pmbweb1/" becomes "x/pmbweb/". Only the first match is
        		// replaced.
        		final String newUrl = activity.preferences.getBoolean("NewVersion", true)?
        				url.replaceFirst("pmbweb1", "pmbweb").replaceFirst("pmbweb", "pmbweb1"):
        					url.replaceFirst("pmbweb1", "pmbweb");
        		intent.putExtra("bankUrl", newUrl);
        		intent.putExtra("bankIp", activity.preferences.getString("AddIp", "IsNull"));
        		activity.startActivity(intent);
        	}
    }
}
