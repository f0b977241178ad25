/*
 * Builds the bank picker dialog, which cannot be cancelled: it inflates the dialog layout, shows
 * the first hot area, hides the second and starts the list with a CityAdapter over the name array.
 * The close, azsort1 and hotbank2 views get listeners that hold this builder. HotBankListener and
 * HotBackListener replace both the adapter field and the list's adapter, so the two hot areas
 * switch by swapping adapters on the same ListView.
 */
package com.melvitix.bank;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.melvitix.bank.list.CityAdapter;
import com.melvitix.model.KeyValueBean;
import com.melvitix.model.UserInfoBean;
import com.melvitix.mobilebank.R;

/**
 * @项目： 手机银行
 *
 * @功能： 银行的列表建造者
 */
public final class BankListBuilder {
	/**
	 * 列表适配器
	 */
	BaseAdapter adapter;
	/**
	 * 上下文
	 */
	Context context;

	/**
	 * 有参数的构造方法
	 * 
	 * @param context 上下文
	 */
	public BankListBuilder(Context context){
		this.context = context;
	}

	/**
	 * 创建对话框
	 * 
	 * @param nameArr 热门银行名称数组
	 * @param valueArr 热门银行代码数组
	 * @param userInfos 银行信息
	 * @return BankDialog 自定义的对话框
	 */
	public final BankDialog createDialog(String[] nameArr, KeyValueBean[] valueArr,
			UserInfoBean[] userInfos) {
		/** 填充器 */
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		/** 对话框 */
		BankDialog dialog = new BankDialog(context, R.style.Dialog2);
		/** 填充后的布局 */
		View rootView = inflater.inflate(R.layout.bankdialog, null);
		dialog.addContentView(rootView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		/** 第一个热门区域，默认显示 */
		View hotFirstView = rootView.findViewById(R.id.hotfirst);
		hotFirstView.setVisibility(View.VISIBLE);
		/** 第二个热门区域，默认隐藏 */
		View hotLastView = rootView.findViewById(R.id.hotlast);
		hotLastView.setVisibility(View.GONE);
		/** 定位收款行列表 */
		ListView bankList = (ListView) rootView.findViewById(R.id.banklist);
		/** 点击关闭对话框 */
		View closeBtn = rootView.findViewById(R.id.closebtn);
		closeBtn.setOnClickListener(new CancelListener(this, dialog));
		/** 设置省份的适配器 */
		adapter = new CityAdapter(nameArr, userInfos, context, rootView);
		/** 点击选择银行 */
		View azsort1 = rootView.findViewById(R.id.azsort1);
		// This listener gets the key/value array instead of the name array, so tapping azsort1
		// refills the list with BankAdapter rows.
		azsort1.setOnClickListener(new HotBankListener(this, hotFirstView,
				 hotLastView, valueArr, userInfos, rootView));
		/** 点击返回到热门列表 */
		View hotbank2 = rootView.findViewById(R.id.hotbank2);
		hotbank2.setOnClickListener(new HotBackListener(this, hotFirstView,
				 hotLastView, nameArr, userInfos, rootView));
		bankList.setAdapter(adapter);
		dialog.setContentView(rootView);
		// Back presses do not dismiss the dialog; of the handlers wired here, the close button's
		// cancel() is the way out.
		dialog.setCancelable(false);
		return dialog;
	}
}
