/*
 * Click handler for a BankAdapter row: it hides both hot areas and shows the title with a fixed
 * province heading. It then writes its bank code into the email field of every shared UserInfoBean
 * and swaps the list to a BankListAdapter over those beans.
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
 * @功能： 点击银行图片的监听器
 */
final class BankClickListener implements OnClickListener {
	final BankAdapter owner;
	/** 银行代码 */
	String bankCode;

	/**
	 * 有参数的构造方法
	 * 
	 * @param owner 银行适配器
	 * @param bankCode 银行代码
	 */
	public BankClickListener(BankAdapter owner, String bankCode) {
		this.owner = owner;
		this.bankCode = bankCode;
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
		// The beans are changed in place, and BankListAdapter later passes each getEmail() to
		// BankItemClickListener as the bank name.
		for(UserInfoBean x:owner.cities) {
			x.setEmail(bankCode);
		}
		bankList.setAdapter(
				new BankListAdapter(owner.cities,owner.context,owner.rootView));
	}
	
}
