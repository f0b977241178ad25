package com.melvitix.mobilebank;

import static com.melvitix.mobilebank.AppLauncher.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BankServer;

/**
 * The payee bank picker (msg 20141208): from the page's request through the JSON client and the
 * bank server stand-in to the dialog of hot banks, A-Z banks, provinces and cities.
 */
@RunWith(RobolectricTestRunner.class)
public class PayeeBankPickerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private MainActivity main;
	private MainActivity.MyJavaScriptInterface csii;

	@Before
	public void startMain() throws Exception {
		BankServer.start();
		System.setProperty("standin.payeebanks", new File(folder.getRoot(), "payeebanks.txt").getPath());
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		csii = AppLauncher.openPage(main);
	}

	@After
	public void stop() {
		main.timer.cancel();
		System.clearProperty("standin.payeebanks");
	}

	/** Writes the stand-in's banks, provinces and cities (tab-separated lines). */
	private void data() throws Exception {
		Files.write(new File(folder.getRoot(), "payeebanks.txt").toPath(), String.join("\n",
				"bank\t101\tA-Bank", "bank\t102\tB-Bank", "bank\t103\tC-Bank", "bank\t105\tE-Bank", "bank\t107\tG-Bank",
				"province\t21\tLiaoning", "province\t44\tGuangdong",
				"city\t21\t2101\tShenyang", "city\t44\t4401\tGuangzhou", "city\t21\t2102\tDalian")
				.getBytes(StandardCharsets.UTF_8));
	}

	/** The page asks for the picker as it does, through CSII.sendMessage; returns the dialog shown. */
	private Dialog ask() throws Exception {
		csii.sendMessage(20141208, 0, "0");
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private static ListView list(Dialog dialog) {
		return (ListView) dialog.findViewById(R.id.banklist);
	}

	private static View row(Dialog dialog, int position) {
		ListView list = list(dialog);
		return list.getAdapter().getView(position, null, list);
	}

	/** The text of each row of the dialog's list. */
	private static List<String> names(Dialog dialog) {
		ListAdapter adapter = list(dialog).getAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = row(dialog, i);
			TextView text = row instanceof TextView ? (TextView) row : (TextView) row.findViewById(R.id.banktext);
			names.add(text.getText().toString());
		}
		return names;
	}

	/** The drawable resource each row's icon shows (0: none). */
	private static List<Integer> icons(Dialog dialog) {
		List<Integer> icons = new ArrayList<>();
		for (int i = 0; i < list(dialog).getAdapter().getCount(); i++) {
			ImageView icon = (ImageView) row(dialog, i).findViewById(R.id.hotbankpic);
			icons.add(icon.getDrawable() == null ? 0 : shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
		return icons;
	}

	private static String title(Dialog dialog) {
		TextView title = (TextView) dialog.findViewById(R.id.titlename);
		return title.getVisibility() == View.VISIBLE ? title.getText().toString() : null;
	}

	@Test
	public void pageRequestOpensTheDialogWithTheStandInsBanksAndProvinces() throws Exception {
		data();
		Dialog dialog = ask();

		dialog.findViewById(R.id.azsort1).performClick();
		assertEquals(Arrays.asList("A-Bank", "B-Bank", "C-Bank", "E-Bank", "G-Bank"), names(dialog));
		row(dialog, 1).performClick();
		assertEquals("收款行省份", title(dialog));
		assertEquals(Arrays.asList("Liaoning", "Guangdong"), names(dialog));
	}

	@Test
	public void hotBanksShowWithTheirIcons() throws Exception {
		data();
		Dialog dialog = ask();

		assertNull(title(dialog));
		assertEquals(Arrays.asList(R.drawable.pb101, R.drawable.pb103, R.drawable.pb105, R.drawable.pb107), icons(dialog));
		assertEquals(View.GONE, row(dialog, 0).findViewById(R.id.banktext).getVisibility());
	}

	@Test
	public void azListAndHotListSwitch() throws Exception {
		data();
		Dialog dialog = ask();
		View hotFirst = dialog.findViewById(R.id.hotfirst);
		View hotLast = dialog.findViewById(R.id.hotlast);
		assertEquals(View.VISIBLE, hotFirst.getVisibility());
		assertEquals(View.GONE, hotLast.getVisibility());

		dialog.findViewById(R.id.azsort1).performClick();
		assertEquals(View.GONE, hotFirst.getVisibility());
		assertEquals(View.VISIBLE, hotLast.getVisibility());
		assertEquals(5, names(dialog).size());
		// a hot bank keeps its icon in the A-Z list; the others have none
		assertEquals(Arrays.asList(R.drawable.pb101, 0), icons(dialog).subList(0, 2));

		assertTrue(dialog.findViewById(R.id.hotbank2).isShown());
		dialog.findViewById(R.id.hotbank2).performClick();
		assertEquals(View.VISIBLE, hotFirst.getVisibility());
		assertEquals(View.GONE, hotLast.getVisibility());
		assertEquals(4, icons(dialog).size());
	}

	@Test
	public void choosingAProvinceShowsItsCitiesFromTheStandIn() throws Exception {
		data();
		Dialog dialog = ask();

		row(dialog, 1).findViewById(R.id.hotbankpic).performClick();
		assertEquals(View.GONE, dialog.findViewById(R.id.hotfirst).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.hotlast).getVisibility());
		row(dialog, 0).performClick();
		await(() -> "收款行城市".equals(title(dialog)));
		assertEquals(Arrays.asList("Shenyang", "Dalian"), names(dialog));
	}

	@Test
	public void serverErrorShowsTheFailureToastAndNoList() throws Exception {
		// no data file: the stand-in answers 500
		csii.sendMessage(20141208, 0, "0");
		await(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals("与服务器通信失败请重试！", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
	}
}
