/*
 * Closes the station detail page by finishing the TextDisplay it holds when the back button is
 * tapped.
 */
package com.melvitix.core.map;

import android.view.View;

/**
 * 关闭当前页面响应事件
 */
final class CloseActivityListener implements View.OnClickListener {

	final TextDisplay activity;

	CloseActivityListener(TextDisplay textDisplay) {
		activity = textDisplay;
	}

	public final void onClick(View view) {
		activity.finish();
	}

}
