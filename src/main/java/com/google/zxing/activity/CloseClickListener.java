/*
 * Click listener that finishes the owning CaptureActivity, which closes the scan screen.
 */
package com.google.zxing.activity;

import android.view.View;

/**
 * 返回点击监听，关闭当前页面
 * 
 */
final class CloseClickListener implements View.OnClickListener {
	final CaptureActivity activity;
	CloseClickListener(CaptureActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		activity.finish();
	}
}
