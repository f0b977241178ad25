package com.melvitix.bank.list;

import android.view.View;
import android.view.View.OnClickListener;

import com.melvitix.mobilebank.MainActivity;

/**
 * @项目： 手机银行
 *
 * @功能： 点击银行图片的监听器
 */
final class BankItemClickListener implements OnClickListener {
	/**
	 * Held so that the callback can reach the adapter's rootView, cities and context.
	 */
	final BankListAdapter owner;
	/** 银行代码 */
	String bankCode;
	/** 银行名称 */
	String bankName;

	/**
	 * 有参数的构造方法
	 * 
	 * @param owner 银行列表适配器
	 * @param bankCode 银行代码
	 * @param bankName 银行名称
	 */
	public BankItemClickListener(BankListAdapter owner, String bankCode, String bankName) {
		this.owner = owner;
		this.bankCode = bankCode;
		this.bankName = bankName;
	}


	@Override
	public final void onClick(View v) {
		// Only bankCode varies between calls. The URL, action, id, locale and channel are fixed,
		// and the reply goes to BankQueryCallback.
		owner.bankHelper.sendProvinceRequest(bankCode,MainActivity.WEBBANKURL,"ClientBankListQry.do", MainActivity.WEBBANKID,"zh_CN","Client", new BankQueryCallback(this));
	}
}
