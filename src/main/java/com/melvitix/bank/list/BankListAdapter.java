/*
 * List adapter over the UserInfoBean array: each row shows the bean's user name and an icon. A tap
 * builds a BankItemClickListener from the bean's nick name and email. The ApiRequester is made
 * once per adapter, and that listener uses it to send the follow-up query. BankQueryCallback then
 * reads rootView and context from here to show the result.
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
import com.melvitix.http.ApiRequester;
import com.melvitix.mobilebank.R;

/**
 * @项目： 手机银行
 *
 * @功能： 银行列表适配器
 */
public final class BankListAdapter extends BaseAdapter {
	UserInfoBean[] cities;
	private LayoutInflater inflater;
	Context context;
	/** 对话框的根视图 */
	View rootView;
	/** 发送请求 */
	public ApiRequester bankHelper;

	/**
	 * 带参数的构造方法
	 * 
	 * @param cities 城市数组
	 * @param context 上下文
	 * @param rootView 父视图
	 */
	public BankListAdapter(UserInfoBean[] cities,
			Context context, View rootView) {
		this.cities = cities;
		this.context = context;
		this.rootView = rootView;
		bankHelper = new ApiRequester(context);
	}
	
	@Override
	public int getCount() {
		return cities != null ? cities.length : 0;
	}

	@Override
	public Object getItem(int position) {
		return cities[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BankListViewHolder holder;
		// A row is inflated and given a BankListViewHolder tag only when nothing is recycled;
		// otherwise the tagged holder is reused and refilled below.
		if (convertView == null) {
			/** 填充器 */
			if (inflater == null) {
				inflater = LayoutInflater.from(context);
			}
			convertView = inflater.inflate(R.layout.bank_listitem, null);
			holder = new BankListViewHolder(this);
			holder.nameText = (TextView) convertView
					.findViewById(R.id.banktext);
			holder.arrowText = (TextView) convertView
					.findViewById(R.id.arrow2);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.hotbankpic);
			convertView.setTag(holder);
		} else {
			holder = (BankListViewHolder) convertView.getTag();
		}
			holder.icon.setVisibility(View.VISIBLE);
			holder.nameText.setVisibility(View.VISIBLE);
			holder.nameText.setText(cities[position].getUserName());
			holder.arrowText.setVisibility(View.VISIBLE);
			int temp = context.getResources().getIdentifier("pb"+cities[position], "drawable", "com.melvitix.mobilebank");
			holder.icon.setImageResource(temp);
			// A new listener is set on every bind, so a recycled row reports the bean at its
			// current position. The email passed here is the value that BankClickListener or
			// CityClickListener wrote into every bean.
			convertView.setOnClickListener(new BankItemClickListener(this,cities[position].getNickName(),cities[position].getEmail()));
		return convertView;
	}

}
