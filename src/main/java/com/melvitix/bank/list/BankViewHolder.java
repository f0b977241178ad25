package com.melvitix.bank.list;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * @项目： 手机银行
 *
 * @功能： 银行列表项的视图管理者
 */
final class BankViewHolder {
	/**
	 * Adapter that created this holder.
	 */
	final BankAdapter owner;
	/** 图标 */
	public ImageView icon;
	/** 名称 */
	public TextView nameText;
	/** 箭头 */
	public TextView arrowText;
	
	/**
	 * 有参数的构造方法
	 * 
	 * @param owner 银行适配器
	 */
	BankViewHolder(BankAdapter owner) {
		this.owner = owner;
	}
}
