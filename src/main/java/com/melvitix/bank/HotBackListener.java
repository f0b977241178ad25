/*
 * Click handler that returns the picker to its first hot area: it shows that area, hides the
 * second and builds a new CityAdapter from the names and user infos captured at construction. It
 * stores the adapter in the builder's field and then attaches it to the banklist ListView in
 * rootView.
 */
package com.melvitix.bank;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;

import com.melvitix.bank.list.CityAdapter;
import com.melvitix.model.UserInfoBean;
import com.melvitix.mobilebank.R;

/**
 * @项目： 手机银行
 *
 * @功能： 返回热门列表的监听器
 */
final class HotBackListener implements OnClickListener {
	final BankListBuilder owner;
	private final View hotFirstView;
	private final View hotLastView;
	private final String[] nameArr;
	private final UserInfoBean[] userInfos;
	private final View rootView;

	/**
	 * 有参数的构造方法
	 * 
	 * @param owner 列表建造者
	 * @param hotFirstView 第一个热门区域
	 * @param hotLastView 第二个热门区域
	 * @param nameArr 热门名称数组
	 * @param userInfos 用户信息数组
	 * @param rootView 父视图
	 */
	HotBackListener(BankListBuilder owner, View hotFirstView,
			View hotLastView, String[] nameArr,
			UserInfoBean[] userInfos, View rootView) {
		this.owner = owner;
		this.hotFirstView = hotFirstView;
		this.hotLastView = hotLastView;
		this.nameArr = nameArr;
		this.userInfos = userInfos;
		this.rootView = rootView;
	}

	@Override
	public final void onClick(View v) {
		// hotFirstView was itself found by the hotfirst id, and View.findViewById matches the
		// view's own id first, so this shows that same view.
		hotFirstView.findViewById(R.id.hotfirst).setVisibility(View.VISIBLE);
		hotLastView.setVisibility(View.GONE);
		/** 设置省份的适配器 */
		owner.adapter = new CityAdapter(nameArr, userInfos, owner.context,
				rootView);
		((ListView) rootView.findViewById(R.id.banklist)).setAdapter(owner.adapter);
	}
}
