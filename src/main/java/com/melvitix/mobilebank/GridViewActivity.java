/*
 * Home grid of banks. onCreate wires the grid, the adapter and the click listeners. onResume loads
 * the bank catalogue from an assets XML file when it is still empty, rebuilds gridItems from
 * positions stored in shared preferences, and refreshes the adapter. Only banks with a stored
 * nonzero position appear, ordered by it and followed by one blank placeholder that the adapter
 * shows as the add tile.
 */
package com.melvitix.mobilebank;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.melvitix.config.ConfigReader;
import com.melvitix.core.model.BankInformation;
import com.melvitix.core.parser.BankInfoParser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.InputSource;

public class GridViewActivity extends Activity {
	private Context context;
	/**
	 * Full catalogue parsed from assets, kept for the activity's lifetime.
	 */
	List bankList;
	private GridView gridView;

	List gridItems;
	GridAdapter adapter;

	private String prefsName = "";
	SharedPreferences preferences;

	final void showServerDialog() {
		LayoutInflater inflater = LayoutInflater.from(GridViewActivity.this);
		LinearLayout dialogView = (LinearLayout) inflater.inflate(
				R.layout.server_addr_dialog, null);
		EditText addrET = (EditText) dialogView.findViewById(R.id.editTextAddr);
		addrET.setText("https://ebank.example");
		RadioGroup radioGroup = (RadioGroup) dialogView
				.findViewById(R.id.radioGroup1);
		new AlertDialog.Builder(GridViewActivity.this)
				.setTitle("请输入服务器参数")
				.setIcon(android.R.drawable.ic_dialog_info).setView(dialogView)
				.setPositiveButton("确定", new AddIpDialogListener(this, addrET, radioGroup))
				.setNegativeButton("取消", new ServerDialogCancelListener(this))
				.show();
	}

	/**
	 * Appends to bankList rather than replacing it, which is why onResume calls it only while the
	 * list is empty. If the asset is missing or parsing fails, the error is printed, the list
	 * stays empty and the next resume tries again.
	 */
	public void getAllBankInfo() {
		try {
			InputStream is = getSourceInputStream("bankinfo/bankinfo.xml");

			if (is != null) {
				InputStreamReader isr = new InputStreamReader(is, "utf-8");

				InputSource ins = new InputSource(isr);
				BankInfoParser parser = new BankInfoParser();

				List beanList = parser.parseBankInfo(ins);

				for (int i = 0; i < beanList.size(); i++) {
					bankList.add((BankInformation) beanList.get(i));
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void getGridViewData() {
		// Removing the list from itself empties it before the rebuild.
		gridItems.removeAll(gridItems);
		if (bankList.size() != 0) {
			// 先到Prefs中读取动态银行列表信息
			List<BankInformation> dynamicBankList = new ArrayList<BankInformation>();

			for (int i = 0; i < bankList.size(); i++) {
				// The int stored under a bank's bankId is its grid position; 0 or no entry means
				// the bank is hidden.
				if (preferences.getInt(((BankInformation) bankList.get(i)).bankId,
						0) != 0) {
					((BankInformation) bankList.get(i)).bankIndex = preferences
							.getInt(((BankInformation) bankList.get(i)).bankId,
									0);
					dynamicBankList.add(((BankInformation) bankList.get(i)));
				}
			}

			// Positions 1 to bankList.size() are scanned in order, adding every selected bank at
			// each one. Stored A=2 and B=1 yield B, A; banks sharing a position both appear in
			// catalogue order; positions outside that range never show.
			int index = 1;
			for (int i = 0; i < bankList.size(); i++, index++) {
				for (int j = 0; j < dynamicBankList.size(); j++) {
					if ((((BankInformation) dynamicBankList.get(j)).bankIndex) == index) {
						gridItems.add(((BankInformation) dynamicBankList.get(j)));
					}
				}
			}

			// The placeholder (bankId "0", empty name) always goes last; GridAdapter relies on
			// that position to draw the add icon.
			BankInformation info = new BankInformation();
			info.bankId = "0";
			info.name = "";
			gridItems.add(info);
		} else {
			BankInformation info = new BankInformation();
			info.bankId = "0";
			info.name = "";
			gridItems.add(info);
		}
	}

	/**
	 * Opens a path relative to the assets root and returns null instead of throwing when it
	 * cannot; it needs context, which onCreate sets.
	 */
	public InputStream getSourceInputStream(String assetfiles) {
		InputStream is = null;
		try {
			is = context.getResources().getAssets().open(assetfiles);
		} catch (IOException e) {
			is = null;
		}
		return is;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.gridview);

		context = getApplicationContext();

		gridItems = new ArrayList();
		bankList = new ArrayList();

		prefsName = ConfigReader.getSharedPreferencesName();
		preferences = GridViewActivity.this.getSharedPreferences(prefsName,
				Context.MODE_APPEND);

		// 初始化GridView对象
		gridView = (GridView) findViewById(R.id.gridview);
		// 生成自定义的Adapter对象，并为GridView绑定Adapter
		adapter = new GridAdapter(GridViewActivity.this);
		gridView.setAdapter(adapter);

		// 设置GridView的Item单击事件
		gridView.setOnItemClickListener(new GridItemClickListener(GridViewActivity.this));

		// 设置GridView的ItemLong单击事件
		gridView.setOnItemLongClickListener(new GridItemLongClickListener(GridViewActivity.this));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 1, R.string.SetIp);
		menu.add(0, 2, 1, R.string.finish_app);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			showServerDialog();
			break;
		case 2:
			finish();
			// Finishing alone leaves the process alive; killing it afterwards ends the app
			// outright.
			android.os.Process.killProcess(android.os.Process.myPid());
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (bankList.size() == 0) {
			getAllBankInfo();
		}
		getGridViewData();
		adapter.notifyDataSetChanged();
	}
}
