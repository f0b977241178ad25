/*
 * Detail page for one station. It reads nine string extras set by BankDetailClickListener and
 * shows them in text views. The misc text is reformatted, and the second address row is hidden
 * when it is empty. The back button finishes the page through CloseActivityListener.
 */
package com.melvitix.core.map;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvitix.mobilebank.R;

/**
 * 显示网点文本信息页面
 */
public class TextDisplay extends Activity {

	/* 页面标题信息 */
	private TextView titleView;

	/* 网点地址第一部分 */
	private TextView address1View;

	/* 网点地址第二部分 */
	private TextView address2View;

	/* 网点电话号码 */
	private TextView phoneView;

	/* 网点其他杂项信息 */
	private TextView miscView;

	/* 网点描述信息 */
	private TextView descriptionView;

	/* 网点传真号码 */
	private TextView faxView;

	/* 网点电子邮箱 */
	private TextView emailView;

	/* 网点网站地址 */
	private TextView websiteView;

	/* 关闭当前页面 */
	private Button backButton;

	/**
	 * setContentView runs before any findViewById, because the lookups search the inflated layout.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.text);

		// 获得当前Intent，并从中取出携带的数据
		Intent intent = getIntent();
		// An absent extra yields null. Passing null to setText shows an empty view.
		String title = intent.getStringExtra("title");
		String address1 = intent.getStringExtra("address1");
		String address2 = intent.getStringExtra("address2");
		String phone = intent.getStringExtra("phone");
		String description = intent.getStringExtra("description");
		String fax = intent.getStringExtra("fax");
		String email = intent.getStringExtra("email");
		String website = intent.getStringExtra("website");
		String misc = intent.getStringExtra("misc");
		// A point without misc shows an empty line.
		if (misc == null) {
			misc = "";
		}
		// 格式化处理，将分行符“||”替换为“\n”
		misc = misc.replace("||", "\n");
		// 格式化处理，将分隔符“|”替换为“:”
		misc = misc.replace("|", ":");

		// 网点标题信息
		this.titleView = (TextView) this.findViewById(R.id.title_tv);
		this.titleView.setText(title);
		// 网点地址的第一部分
		this.address1View = (TextView) this.findViewById(R.id.address_tv1);
		this.address1View.setText(address1);
		// 网点地址的第二部分
		this.address2View = (TextView) this.findViewById(R.id.address_tv2);
		// An empty or absent second address line hides its text view together with the lab3 label
		// and the line3 separator, so no blank row is left.
		if (address2 == null || address2.equals("")) {
			// These two views are looked up only when they have to be hidden.
			TextView lab3 = (TextView) findViewById(R.id.lab3);
			ImageView line3 = (ImageView) findViewById(R.id.line3);
			this.address2View.setVisibility(View.GONE);
			lab3.setVisibility(View.GONE);
			line3.setVisibility(View.GONE);
		} else {
			this.address2View.setText(address2);
		}
		// 网点电话号码
		this.phoneView = (TextView) this.findViewById(R.id.phone_tv);
		this.phoneView.setText(phone);
		// 网点描述信息
		this.descriptionView = (TextView) this.findViewById(R.id.description_tv);
		this.descriptionView.setText(description);
		// 网点传真号码
		this.faxView = (TextView) this.findViewById(R.id.fax_tv);
		this.faxView.setText(fax);
		// 网点电子邮件
		this.emailView = (TextView) this.findViewById(R.id.email_tv);
		this.emailView.setText(email);
		// 网点网站地址
		this.websiteView = (TextView) this.findViewById(R.id.website_tv);
		this.websiteView.setText(website);
		// 网点其他（杂项）信息
		this.miscView = (TextView) this.findViewById(R.id.misc_tv);
		// misc was rewritten above, and "||" is replaced before "|" so a double bar becomes a line
		// break, not two colons. For example, "Hours|9-5||Note|x" shows as "Hours:9-5", a new
		// line, then "Note:x".
		this.miscView.setText(misc);

		// The button holds this page and finishes it when tapped.
		this.backButton = (Button) this.findViewById(R.id.back);
		this.backButton.setOnClickListener(new CloseActivityListener(this));
	}
}
