/*
 * Launch step that opens MainActivity and finishes itself; the configured bank name is checked,
 * but both branches start MainActivity, so the check does not change where the user goes.
 */
package com.melvitix.mobilebank;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.melvitix.config.ConfigReader;

public class FirstStartActivity extends Activity {
	public ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (ConfigReader.getBankName() != null) {
			// 直接跳转到主页
			Intent intent = new Intent(FirstStartActivity.this,
					MainActivity.class);
			startActivity(intent);
			finish();
		} else {
			FirstStartActivity.this.startActivity(new Intent(
					FirstStartActivity.this, MainActivity.class));
			finish();
		}
	}
}
