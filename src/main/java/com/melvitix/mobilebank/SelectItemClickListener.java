/*
 * List item listener for a selection dialog. It passes the chosen row's item_select_value text, in
 * single quotes, to the page's csii__callback entry at activity.callbackIndex, then cancels the
 * dialog.
 */
package com.melvitix.mobilebank;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

final class SelectItemClickListener implements AdapterView.OnItemClickListener {
    final MainActivity.MyJavaScriptInterface jsInterface;
    private final Dialog modal;

    SelectItemClickListener(MainActivity.MyJavaScriptInterface jsInterface, Dialog dialog) {
        this.jsInterface = jsInterface;
        this.modal = dialog;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        jsInterface.activity.webView.loadUrl("javascript:csii__callback[" + jsInterface.activity.callbackIndex + "]('" + ((TextView) view.findViewById(R.id.item_select_value)).getText().toString() + "')");
        this.modal.cancel();
    }
}
