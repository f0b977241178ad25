package com.melvitix.bank;

import android.app.Dialog;
import android.content.Context;

/**
 * @项目： 手机银行
 *
 * @功能： 对话框
 */
public final class BankDialog extends Dialog {
	/**
	 * 有整型参数的构造方法
	 * 
	 * @param context 上下文
	 * @param theme 样式
	 */
	public BankDialog(Context context, int theme) {
		// Passes the theme resource id straight to the platform dialog.
		super(context, theme);
	}
}
