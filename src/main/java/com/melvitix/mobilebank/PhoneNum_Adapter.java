/*
 * List adapter that shows each element of its list as text in a phone-number row.
 */
package com.melvitix.mobilebank;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class PhoneNum_Adapter extends BaseAdapter{
	
	private ArrayList phoneNums;
	private LayoutInflater inflater;
	private Context context;
	
	/**
	 * A null list becomes an empty one; otherwise the caller's list object is kept, so changes
	 * made through either side are shared.
	 */
	public PhoneNum_Adapter(Context context	, ArrayList phoneNums){
		if(phoneNums == null){
			this.phoneNums = new ArrayList();
		}else{
			this.phoneNums = phoneNums;
		}
		this.context = context;
		inflater = LayoutInflater.from(context);
	}
	
	/**
	 * 对listview进行数据修改
	 * @param phones
	 */
	public void changed(ArrayList phones){
		// Appends rather than replaces, so repeated calls accumulate numbers; null is ignored and
		// triggers no refresh.
		if(phones != null){
			this.phoneNums.addAll(phones);
			this.notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
	    return phoneNums.size();
    }

	@Override
    public Object getItem(int position) {
	    return phoneNums.get(position);
    }

	@Override
    public long getItemId(int position) {
	    return position;
    }

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a new row on every call, ignoring convertView; elements must be Strings or the
		// cast throws.
		View item = inflater.inflate(R.layout.phonenum_listitem, null);
		TextView phoneNum = (TextView) item.findViewById(R.id.tvphonenum_list);
		phoneNum.setText((String) phoneNums.get(position));
	    return item;
    }

}
