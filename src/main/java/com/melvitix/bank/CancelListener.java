package com.melvitix.bank;

import android.view.View;
import android.view.View.OnClickListener;

/**
 * @项目： 手机银行
 *
 * @功能： 取消点击事件的监听器
 */
final class CancelListener implements OnClickListener {
	private final BankDialog dialog;
	final BankListBuilder owner;
	
	/**
	 * 有参数的构造方法
	 * 
	 * @param owner 列表建造者
	 * @param dialog 对话框
	 */
	CancelListener(BankListBuilder owner, BankDialog dialog) {
		this.owner = owner;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		// cancel() notifies any cancel listener and then dismisses the dialog.
		dialog.cancel();
	}
}
