/*
 * Click handler that switches the picker to its second hot area: it hides the first area and shows
 * the second. It then replaces the list's adapter with a new BankAdapter over the bank key/value
 * array and records that adapter in the builder's field.
 */
package com.melvitix.bank;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;

import com.melvitix.bank.list.BankAdapter;
import com.melvitix.model.KeyValueBean;
import com.melvitix.model.UserInfoBean;
import com.melvitix.mobilebank.R;

/**
 * @项目： 手机银行
 *
 * @功能： 热门银行列表的监听器
 */
final class HotBankListener implements OnClickListener {
	final BankListBuilder owner;
	private final View hotFirstView;
	private final View hotLastView;
	private final KeyValueBean[] valueArr;
	private final UserInfoBean[] userInfos;
	private final View rootView;

	/**
	 * 有参数的构造方法
	 * 
	 * @param owner 列表建造者
	 * @param hotFirstView 第一个热门区域
	 * @param hotLastView 第二个热门区域
	 * @param valueArr 热门银行数组
	 * @param userInfos 用户信息数组
	 * @param rootView 父视图
	 */
	HotBankListener(BankListBuilder owner, View hotFirstView,
			View hotLastView, KeyValueBean[] valueArr,
			UserInfoBean[] userInfos, View rootView) {
		this.owner = owner;
		this.hotFirstView = hotFirstView;
		this.hotLastView = hotLastView;
		this.valueArr = valueArr;
		this.userInfos = userInfos;
		this.rootView = rootView;
	}

	@Override
	public final void onClick(View v) {
		hotFirstView.setVisibility(View.GONE);
		hotLastView.setVisibility(View.VISIBLE);
		/** 设置银行的适配器 */
		owner.adapter = new BankAdapter(valueArr, userInfos, owner.context,
				rootView);
		((ListView) rootView.findViewById(R.id.banklist)).setAdapter(owner.adapter);
	}
}
