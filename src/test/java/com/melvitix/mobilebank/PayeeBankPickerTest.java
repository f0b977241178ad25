/*
 * Drives the payee bank picker end to end under Robolectric. Each test starts BankServer, points
 * it at this test's data file through the standin.payeebanks property, opens MainActivity's page,
 * and sends message 20141208 through the page's JavaScript interface. It then reads the dialog's
 * list through its adapter. The helpers names, icons and title build each row from the adapter
 * instead of reading laid-out children. The last two tests call the JSON client directly: one
 * holds back AsyncTask work to start two requests together, and the other runs a one-shot socket
 * as the HTTP proxy to see what the client sends.
 */
package com.melvitix.mobilebank;

import static com.melvitix.mobilebank.AppLauncher.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvitix.http.HttpUtil;
import com.melvitix.http.ResponseCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.BankServer;

/**
 * The payee bank picker (msg 20141208): from the page's request through the JSON client and the
 * bank server stand-in to the dialog of hot banks, A-Z banks, provinces and cities.
 */
@RunWith(RobolectricTestRunner.class)
public class PayeeBankPickerTest {
	/**
	 * A fresh folder per test holds payeebanks.txt. When a test does not call data(), the file
	 * does not exist, and the server-error test depends on that.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private MainActivity main;
	private MainActivity.MyJavaScriptInterface csii;

	@Before
	public void startMain() throws Exception {
		// The server starts before the activity so the page's request has somewhere to go. The
		// property names this test's data file whether or not data() has written it yet.
		BankServer.start();
		System.setProperty("standin.payeebanks", new File(folder.getRoot(), "payeebanks.txt").getPath());
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		csii = AppLauncher.openPage(main);
	}

	@After
	public void stop() {
		// The activity's timer is cancelled and the property cleared so neither carries over into
		// the next test run in the same JVM.
		main.timer.cancel();
		System.clearProperty("standin.payeebanks");
	}

	/** Writes the stand-in's banks, provinces and cities (tab-separated lines). */
	private void data() throws Exception {
		// The file holds five banks in code order and two provinces. The cities of province 21 are
		// not adjacent (2101, then 4401, then 2102), so the city test also checks that filtering
		// by province keeps Shenyang and Dalian in file order.
		Files.write(new File(folder.getRoot(), "payeebanks.txt").toPath(), String.join("\n",
				"bank\t101\tA-Bank", "bank\t102\tB-Bank", "bank\t103\tC-Bank", "bank\t105\tE-Bank", "bank\t107\tG-Bank",
				"province\t21\tLiaoning", "province\t44\tGuangdong",
				"city\t21\t2101\tShenyang", "city\t44\t4401\tGuangzhou", "city\t21\t2102\tDalian")
				.getBytes(StandardCharsets.UTF_8));
	}

	/** The page asks for the picker as it does, through CSII.sendMessage; returns the dialog shown. */
	private Dialog ask() throws Exception {
		csii.sendMessage(20141208, 0, "0");
		// The bank list comes back from the server asynchronously, so this polls until the latest
		// dialog both exists and is showing.
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private static ListView list(Dialog dialog) {
		return (ListView) dialog.findViewById(R.id.banklist);
	}

	private static View row(Dialog dialog, int position) {
		ListView list = list(dialog);
		// Passing null as convertView makes the adapter build a new row for that position. Lookups
		// and clicks therefore act on the adapter's own view, even for rows that were never laid
		// out on screen.
		return list.getAdapter().getView(position, null, list);
	}

	/** The text of each row of the dialog's list. */
	private static List<String> names(Dialog dialog) {
		ListAdapter adapter = list(dialog).getAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = row(dialog, i);
			// Plain rows, such as provinces, are TextViews themselves. Bank rows wrap their text
			// in R.id.banktext next to an icon, so both kinds are read here.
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
			// Robolectric's drawable shadow records the resource id the drawable was created from,
			// which lets icons be compared with R.drawable ids.
			icons.add(icon.getDrawable() == null ? 0 : shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
		return icons;
	}

	private static String title(Dialog dialog) {
		TextView title = (TextView) dialog.findViewById(R.id.titlename);
		// A hidden title reads as null, so the untitled hot-bank screen can be told apart from a
		// titled list.
		return title.getVisibility() == View.VISIBLE ? title.getText().toString() : null;
	}

	@Test
	public void pageRequestOpensTheDialogWithTheStandInsBanksAndProvinces() throws Exception {
		data();
		Dialog dialog = ask();

		// azsort1 switches to the A-Z list of all five banks in file order. Clicking row 1
		// (B-Bank) then refills the same list with provinces and shows a title.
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
		// Only 101, 103, 105 and 107 have hot icons, so the hot list has four rows for five banks.
		// Hot rows hide their text and show only the picture.
		assertEquals(Arrays.asList(R.drawable.pb101, R.drawable.pb103, R.drawable.pb105, R.drawable.pb107), icons(dialog));
		assertEquals(View.GONE, row(dialog, 0).findViewById(R.id.banktext).getVisibility());
	}

	@Test
	public void azListAndHotListSwitch() throws Exception {
		data();
		Dialog dialog = ask();
		// hotfirst and hotlast are swapped between views. The hot view shows hotfirst only, the
		// A-Z view shows hotlast only, and hotbank2 inside the A-Z view switches back to the four
		// hot rows.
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

		// isShown also requires every ancestor to be visible, so the click goes to a control that
		// is reachable on screen.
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

		// Clicking the icon of hot row 1 (C-Bank) picks that bank directly, and both headers are
		// hidden for the province list. Province row 0 (Liaoning, 21) sends a second server
		// request, hence the await on the city title.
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
		// Without a data file no dialog appears, so this waits for the toast instead.
		await(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals("与服务器通信失败请重试！", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void twoRequestsSentAtOnceEachSendTheirOwnFields() throws Exception {
		data();
		List<Runnable> pending = new ArrayList<>();
		// AsyncTasks are queued instead of run, so both requests are started before either
		// executes. The queue then runs on a separate thread, and idle() delivers the callbacks on
		// the main looper. The expected names show the province request got the CList answer and
		// the plain one the BankList answer, in send order.
		ShadowPausedAsyncTask.overrideExecutor(pending::add);
		List<String> answers = new ArrayList<>();
		ResponseCallback callback = new ResponseCallback() {
			public void onResponse(JSONObject response) {
				answers.add(String.valueOf(response.names()));
			}
		};
		main.jsonRequest.sendProvinceRequest("21", MainActivity.WEBBANKURL, "ClientBankListQry.do",
				MainActivity.WEBBANKID, "zh_CN", "Client", callback);
		main.jsonRequest.sendRequest(MainActivity.WEBBANKURL, "ClientBankListQry.do", MainActivity.WEBBANKID,
				"zh_CN", "Client", callback);
		Thread background = new Thread(() -> pending.forEach(Runnable::run));
		background.start();
		background.join();
		AppLauncher.idle();
		assertEquals(Arrays.asList("[\"CList\"]", "[\"BankList\"]"), answers);
	}

	/** Answers one request on this socket with {}; gives back its request line and headers. */
	private static FutureTask<String> answerOnce(ServerSocket proxy) {
		// The socket's backlog is 1 and accept is called once, so each answerOnce serves one
		// connection. ISO-8859-1 maps bytes to chars one to one, and reading stops at the blank
		// line that ends the headers. The reply's Content-Length of 2 covers the body {}, and
		// Connection: close ends the exchange.
		FutureTask<String> head = new FutureTask<>(() -> {
			try (Socket connection = proxy.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.ISO_8859_1));
				StringBuilder lines = new StringBuilder();
				for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
					lines.append(line).append('\n');
				}
				connection.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\n{}"
						.getBytes(StandardCharsets.ISO_8859_1));
				return lines.toString();
			}
		});
		new Thread(head).start();
		return head;
	}

	/** A GET of the JSON client on that network with that system proxy: what the proxy received. */
	private String getThrough(ServerSocket proxy, int network) throws Exception {
		// The active network type is set first so the client picks its settings for that network.
		// Reading the whole entity completes the exchange before the captured head is collected,
		// and that wait is capped at 10 seconds.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, network, 0, true, NetworkInfo.State.CONNECTED));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
		FutureTask<String> head = answerOnce(proxy);
		EntityUtils.toString(HttpUtil.executeGet(main, new HttpGet(MainActivity.WEBBANKURL + "timestamp.do")).getEntity());
		return head.get(10, TimeUnit.SECONDS);
	}

	@Test
	public void jsonClientGoesThroughTheCurrentSystemProxyWithItsOwnSettings() throws Exception {
		// Port 0 picks free loopback ports. Closing the Wi-Fi proxy before the mobile request
		// means a client still using the first proxy would fail to connect. The absolute URL in
		// the request line shows the request went through a proxy. The finally block clears both
		// properties.
		try (ServerSocket wifiProxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				ServerSocket mobileProxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			String head = getThrough(wifiProxy, ConnectivityManager.TYPE_WIFI);
			assertTrue(head, head.startsWith("GET " + MainActivity.WEBBANKURL + "timestamp.do HTTP/1.1\n"));
			assertTrue(head, head.contains("User-Agent: Android client\n"));

			wifiProxy.close();
			head = getThrough(mobileProxy, ConnectivityManager.TYPE_MOBILE);
			assertTrue(head, head.contains("User-Agent: Android client\n"));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}
}
