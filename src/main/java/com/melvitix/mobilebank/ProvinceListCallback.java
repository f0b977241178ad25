/*
 * Last step of the bank-then-province request chain. It parses the SList array into UserInfoBean
 * entries, with the province code as nick name and the province name as user name. It then builds
 * and shows the bank picker from the activity's hotbankids, the bnames filled by BankListCallback,
 * and these areas.
 */
package com.melvitix.mobilebank;

import com.melvitix.bank.BankListBuilder;
import com.melvitix.model.UserInfoBean;
import com.melvitix.http.ResponseCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ProvinceListCallback extends ResponseCallback {
  final BankListCallback owner;

  ProvinceListCallback(BankListCallback owner) {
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
      // areas stays null for an empty SList, and the dialog is still built with it; a missing
      // SList throws instead, so no dialog appears.
      UserInfoBean[] areas = null;
      JSONArray provinceList;
      int j;
      int k;
      if ((provinceList = response.getJSONArray("SList")) != null && (k = provinceList.length()) > 0) {
        areas = new UserInfoBean[k];
        for (j = 0; j < k; j++) {
          UserInfoBean province = new UserInfoBean();
          province.setNickName(provinceList.getJSONObject(j).optString("ProvinceCode", ""));
          province.setUserName(provinceList.getJSONObject(j).optString("ProvinceName", ""));
          areas[j] = province;
        }
      }

      BankListBuilder bankListBuilder = new BankListBuilder(this.owner.owner.activity);
      bankListBuilder.createDialog(this.owner.owner.activity.hotbankids, this.owner.owner.activity.bnames, areas).show();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
