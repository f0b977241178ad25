/*
 * Handles the reply to the query sent by BankItemClickListener: each entry of the CList JSON array
 * becomes a ClientParamsBean holding the city name, the city code and the clicked bank name. The
 * title then changes to a city heading, and the beans are shown in a plain one-line list. Both
 * callbacks first run the ResponseCallback versions.
 */
package com.melvitix.bank.list;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvitix.model.ClientParamsBean;
import com.melvitix.http.ResponseCallback;
import com.melvitix.mobilebank.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @项目： 手机银行
 *
 * @功能： 查询银行列表的回调
 */
final class BankQueryCallback extends ResponseCallback {
	final BankItemClickListener owner;
	/**
	 * 有参数的构造方法
	 *
	 * @param owner 发起查询的点击监听器
	 */
	BankQueryCallback(BankItemClickListener owner){
		this.owner  = owner;
	}


	@Override
	public final void onError(int code, String message) {
		super.onError(code, message);
	}


	@Override
	public final void onResponse(JSONObject data) {
		super.onResponse(data);
		try{
			/** JSON数组 */
			JSONArray array = data.getJSONArray("CList");
			ClientParamsBean[] userInfos = new ClientParamsBean[0];
			if(array != null && array.length() > 0) {
				userInfos = new ClientParamsBean[array.length()];
				for(int i=0; i<array.length(); i++) {
					ClientParamsBean userInfoBean = new ClientParamsBean();
					userInfoBean.setToken(array.getJSONObject(i).optString("CityName", ""));
					userInfoBean.setClientId(array.getJSONObject(i).optString("CityCode", ""));
					userInfoBean.setDeviceType(owner.bankName);
					userInfos[i] = userInfoBean;
				}
			}
			/** 使“收款行城市”显示 */
			TextView titleName = (TextView)owner.owner.rootView.findViewById(R.id.titlename);
			titleName.setVisibility(View.VISIBLE);
			titleName.setText("收款行城市");
			/** 银行列表 */
			ListView bankList = (ListView)owner.owner.rootView.findViewById(R.id.banklist);

			/** 收款行的城市列表 */
			bankList.setAdapter(new ArrayAdapter(owner.owner.context,
					android.R.layout.simple_list_item_1, userInfos));

		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	
}
