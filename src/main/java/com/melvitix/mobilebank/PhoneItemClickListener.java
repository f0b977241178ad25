/*
 * Handles a tap on a phone in the activity's list: stores the chosen number, asks the page's
 * script for the native phone value and closes the phone dialog.
 */
package com.melvitix.mobilebank;

import android.view.View;
import android.widget.AdapterView;

final class PhoneItemClickListener implements AdapterView.OnItemClickListener {
    final MainActivity activity;

    PhoneItemClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int item, long id) {
        activity.selectedPhone = (String) activity.phoneList.get(item);
        // phoneDataIndex chooses which csii__data entry the script passes along.
        activity.webView.loadUrl("javascript:androidGetValue(\"CSII.Native_csGetNativePhone(csii__data[" + activity.phoneDataIndex + "])\")");
        activity.phoneDialog.dismiss();
    }
}
