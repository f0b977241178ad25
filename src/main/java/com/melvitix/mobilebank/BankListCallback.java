/*
 * Parses the BankList array into the activity's bnames array of name and BankID pairs. It then
 * sends the province list request, whose ProvinceListCallback shows the bank picker built from
 * both results.
 */
package com.melvitix.mobilebank;

import com.melvitix.model.KeyValueBean;
import com.melvitix.http.ResponseCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BankListCallback extends ResponseCallback {
  final MainActivityHandler owner;

  BankListCallback(MainActivityHandler owner) {
    this.owner = owner;
  }

  @Override
  public final void onError(int code, String message) {
    super.onError(code, message);
  }

  @Override
  public final void onResponse(JSONObject response) {
    super.onResponse(response);
    try {
      JSONArray bankList;
      int j;
      int k;
      if ((bankList = response.getJSONArray("BankList")) != null) {
        if ((k = bankList.length()) > 0) {
          // bnames is replaced only for a non-empty list; otherwise the earlier array stays in
          // place.
          this.owner.activity.bnames = new KeyValueBean[k];
          for (j = 0; j < k; j++) {
            KeyValueBean bank = new KeyValueBean();
            bank.setName(bankList.getJSONObject(j).optString("BankName", ""));
            bank.setValue(bankList.getJSONObject(j).optString("BankID", ""));
            this.owner.activity.bnames[j] = bank;
          }
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // This runs even after a parse error, so the province request and its dialog still follow.
    this.owner.activity.jsonRequest.sendRequest(MainActivity.WEBBANKURL, "doClientProvinceListQry.do", MainActivity.WEBBANKID, "zh_CN", "Client", new ProvinceListCallback(this));
  }
}
