/*
 * List adapter over the province name array: each row shows an icon named from the province, with
 * the name text hidden. A tap on the icon starts a CityClickListener for that name. The cities
 * array and rootView are public so that the listener can pass them on to a BankListAdapter.
 */
package com.melvitix.bank.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvitix.model.UserInfoBean;
import com.melvitix.mobilebank.R;

/**
 * @项目： 手机银行
 *
 * @功能： 城市列表适配器(省份名称)
 */
public final class CityAdapter extends BaseAdapter {
	Context context;
	private String[] names;
	public UserInfoBean[] cities;
	private LayoutInflater inflater;
	public View rootView;

	/**
	 * 带参数的构造方法
	 * 
	 * @param names 名称数组
	 * @param cities 城市数组
	 * @param context 上下文
	 * @param rootView 父视图
	 */
	public CityAdapter(String[] names, UserInfoBean[] cities,
			Context context, View rootView) {
		this.names = names;
		this.context = context;
		this.rootView = rootView;
		this.cities = cities;
	}
	
	@Override
	public int getCount() {
		// Row count follows names, not cities; a null names array gives an empty list.
		return names != null ? names.length : 0;
	}

	@Override
	public Object getItem(int position) {
		return names[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CityViewHolder holder;
		if (convertView == null) {
			/** 填充器 */
			if (inflater == null) {
				inflater = LayoutInflater.from(context);
			}
			convertView = inflater.inflate(R.layout.bank_listitem, null);
			holder = new CityViewHolder(this);
			holder.nameText = (TextView) convertView
					.findViewById(R.id.banktext);
			holder.arrowText = (TextView) convertView
					.findViewById(R.id.arrow2);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.hotbankpic);
			convertView.setTag(holder);
		} else {
			holder = (CityViewHolder) convertView.getTag();
		}
		holder.icon.setVisibility(View.VISIBLE);
		holder.nameText.setVisibility(View.GONE);
		holder.arrowText.setVisibility(View.VISIBLE);
		// 定义一个图片的资源ID
		int temp = context.getResources().getIdentifier("pb"+names[position], "drawable", "com.melvitix.mobilebank");
		holder.icon.setImageResource(temp);
		// The listener sits on the icon rather than the row, so only a tap on the image moves on.
		// It is replaced on every bind so that a recycled row matches its new position.
		holder.icon.setOnClickListener(new CityClickListener(this,names[position]));
		return convertView;
	}

}
