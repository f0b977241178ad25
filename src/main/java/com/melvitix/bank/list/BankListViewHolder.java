package com.melvitix.bank.list;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * @项目： 手机银行
 *
 * @功能： 银行文本视图的管理者
 */
final class BankListViewHolder {
	/**
	 * Adapter that created this holder and whose requester its clicks use.
	 */
	final BankListAdapter owner;
	/** 图标 */
	public ImageView icon;
	/** 名称 */
	public TextView nameText;
	/** 箭头 */
	public TextView arrowText;
	
	/**
	 * 有参数的构造方法
	 * 
	 * @param owner 银行列表适配器
	 */
	BankListViewHolder(BankListAdapter owner) {
		this.owner = owner;
	}
}
