package com.melvitix.bank.list;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * @项目： 手机银行
 *
 * @功能： 省份名称文本视图的管理者
 */
final class CityViewHolder {
	/**
	 * Adapter that created this holder.
	 */
	final CityAdapter owner;
	/** 图标 */
	public ImageView icon;
	/** 文本 */
	public TextView nameText;
	/** 箭头 */
	public TextView arrowText;
	
	/**
	 * 有参数的构造方法
	 * 
	 * @param owner 城市适配器
	 */
	CityViewHolder(CityAdapter owner) {
		this.owner = owner;
	}
}
