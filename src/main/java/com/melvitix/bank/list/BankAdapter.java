/*
 * List adapter with one row per KeyValueBean: a row shows the bean's name and an icon looked up by
 * resource name, and a tap passes the bean's value to a BankClickListener. The cities array and
 * rootView are kept only for that listener. It reads them through package access to fill the
 * dialog with a BankListAdapter.
 */
package com.melvitix.bank.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvitix.model.KeyValueBean;
import com.melvitix.model.UserInfoBean;
import com.melvitix.mobilebank.R;

/**
 * @项目： 手机银行
 *
 * @功能： 银行的列表适配器
 */
public final class BankAdapter extends BaseAdapter {
	Context context;
	private KeyValueBean[] banks;
	UserInfoBean[] cities;
	private LayoutInflater inflater;
	/** 对话框的根视图 */
	View rootView;

	/**
	 * 带参数的构造方法
	 * 
	 * @param banks 银行数组
	 * @param cities 城市数组
	 * @param context 上下文
	 * @param rootView 父视图
	 */
	public BankAdapter(KeyValueBean[] banks, UserInfoBean[] cities,
			Context context, View rootView) {
		this.banks = banks;
		this.context = context;
		this.rootView = rootView;
		this.cities = cities;
	}

	@Override
	public int getCount() {
		// A null banks array gives an empty list instead of an exception.
		return banks != null ? banks.length : 0;
	}

	@Override
	public Object getItem(int position) {
		return banks[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BankViewHolder holder;
		// Rows are recycled: a row is inflated and its views are cached in a BankViewHolder tag
		// only when convertView is null. Otherwise the cached holder is reused, so every view
		// below is reset for the current position.
		if (convertView == null) {
			/** 填充器 */
			if (inflater == null) {
				inflater = LayoutInflater.from(context);
			}
			convertView = inflater.inflate(R.layout.bank_listitem, null);
			holder = new BankViewHolder(this);
			holder.nameText = (TextView) convertView
					.findViewById(R.id.banktext);
			holder.arrowText = (TextView) convertView
					.findViewById(R.id.arrow2);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.hotbankpic);
			convertView.setTag(holder);
		} else {
			holder = (BankViewHolder) convertView.getTag();
		}
		holder.icon.setVisibility(View.VISIBLE);
		holder.nameText.setVisibility(View.VISIBLE);
		holder.nameText.setText(banks[position].getName());
		holder.arrowText.setVisibility(View.VISIBLE);
		// 定义一个图片的资源ID
		int temp = context.getResources().getIdentifier("pb" + banks[position].getValue(),"drawable", "com.melvitix.mobilebank");
		holder.icon.setImageResource(temp);
		// 点击银行进行银行代码选择
		convertView.setOnClickListener(new BankClickListener(this,banks[position].getValue()));
		return convertView;
	}

}
