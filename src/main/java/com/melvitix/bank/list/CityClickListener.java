/*
 * Click handler for a province icon: it hides both hot areas and shows the province title. It then
 * writes the province name into the email field of every shared UserInfoBean and swaps the list to
 * a BankListAdapter over those beans. It works like BankClickListener but passes a name where that
 * one passes a bank code.
 */
package com.melvitix.bank.list;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.melvitix.model.UserInfoBean;
import com.melvitix.mobilebank.R;

/**
 * @项目： 手机银行
 *
 * @功能： 点击省份图片的监听器
 */
final class CityClickListener implements OnClickListener {
	String name;
	final CityAdapter owner;

	/**
	 * 有参数的构造方法
	 * 
	 * @param owner 城市适配器
	 * @param name 省份名称
	 */
	public CityClickListener(CityAdapter owner, String name) {
		this.owner = owner;
		this.name = name;
	}

	@Override
	public final void onClick(View v) {
		owner.rootView.findViewById(R.id.hotfirst).setVisibility(View.GONE);
		owner.rootView.findViewById(R.id.hotlast).setVisibility(View.GONE);
		/** 使“收款行省份”显示 */
		TextView titleName = (TextView)owner.rootView.findViewById(R.id.titlename);
		titleName.setVisibility(View.VISIBLE);
		titleName.setText("收款行省份");
		/** 收款行的城市列表 */
		ListView bankList = (ListView)owner.rootView.findViewById(R.id.banklist);
		// A null cities array throws NullPointerException here, before the adapter is swapped.
		for(UserInfoBean x:owner.cities) {
			x.setEmail(name);
		}
		bankList.setAdapter(
				new BankListAdapter(owner.cities,owner.context,owner.rootView));
	}
	
}
