/*
 * Launches MainActivity through AppLauncher under Robolectric and checks that its WebView reaches
 * the bank's pages through the app's local web server at LOCAL. That server serves some files
 * itself and forwards other paths to BankServer. BankServer.start returns at once when the port is
 * already served, so one BankServer carries through all the tests, while the local web server is
 * stopped after each. launchToPage is the shared path to a loaded page; get and body fetch from
 * LOCAL directly.
 */
package com.melvitix.mobilebank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.melvitix.config.ConfigReader;
import com.melvitix.core.webserver.WebService;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.BankServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Read once when the class loads; every URL the tests compare or fetch starts with it.
	 */
	private static final String LOCAL = "http://127.0.0.1:" + ConfigReader.getNativeWebServerPort();

	@Before
	public void startBankServer() throws Exception {
		BankServer.start();
	}

	@After
	public void stopLocalWebServer() throws Exception {
		AppLauncher.stopWebServer();
	}

	/** Launches the app and lets it run through the welcome view until its page is asked for. */
	private static MainActivity launchToPage() throws Exception {
		// The first-start test shows that 3000 ms is enough for the welcome view to hide and for
		// WebService to be asked to start; runStartedServices then runs that service.
		MainActivity activity = (MainActivity) AppLauncher.launch();
		AppLauncher.idleFor(3000);
		AppLauncher.runStartedServices();
		assertNotNull(AppLauncher.awaitLoadedUrl(activity));
		return activity;
	}

	/**
	 * Fails the test on any status but 200, which is why the 404 check below opens its own
	 * connection.
	 */
	private static HttpURLConnection get(String path) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(LOCAL + path).openConnection();
		assertEquals(200, connection.getResponseCode());
		return connection;
	}

	private static String body(HttpURLConnection connection) throws Exception {
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	@Test
	public void launcherStartsMainActivityWhoseWebViewLoadsTheStartPageThroughTheLocalWebServer() throws Exception {
		MainActivity activity = launchToPage();

		String url = shadowOf(activity.webView).getLastLoadedUrl();
		assertEquals(LOCAL + "/pmbweb1/index.html", url);
		assertNotNull(shadowOf(activity.webView).getJavascriptInterface("CSII"));
		assertTrue(shadowOf(activity.webView).getWebViewClient() instanceof MainWebViewClient);
		assertTrue(body(get("/pmbweb1/index.html")).contains("<title>"));
	}

	@Test
	public void aSecondStartInOneProcessLoadsItsPageThroughTheServerAlreadyRunning() throws Exception {
		// The first activity is finished before the second launch. The per-test stop has not run
		// yet, so the second launch must load the same start page while the first launch's local
		// web server stays up.
		launchToPage().finishMain();
		assertEquals(LOCAL + "/pmbweb1/index.html", shadowOf(launchToPage().webView).getLastLoadedUrl());
	}

	@Test
	public void firstStartShowsTheWelcomeViewThenHidesItAndStoresIsFirstStartFalse() throws Exception {
		MainActivity activity = (MainActivity) AppLauncher.launch();
		assertEquals(View.VISIBLE, activity.welcomeView.getVisibility());
		assertFalse(activity.preferences.contains("isFirstStart"));
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

		// getBoolean defaults to true here, so false proves the key was written during the idle.
		AppLauncher.idleFor(3000);
		assertEquals(View.GONE, activity.welcomeView.getVisibility());
		assertFalse(activity.preferences.getBoolean("isFirstStart", true));
		assertEquals(WebService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

		// a later start shows no welcome and starts the local web server at once
		MainActivity again = (MainActivity) AppLauncher.start(activity.getIntent());
		assertEquals(View.GONE, again.welcomeView.getVisibility());
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void localWebServerAnswersFromAssetsOrProxiesToTheBankWithRewrittenHeaders() throws Exception {
		launchToPage();

		// The two query strings differ, yet both must be answered as text/css.
		HttpURLConnection asset = get("/pmbweb/css/main.css?v=2");
		assertEquals("text/css", asset.getContentType());
		assertTrue(body(asset).startsWith("body {"));
		assertEquals("text/css", get("/pmbweb/css/main.css?v=2.1").getContentType());

		HttpURLConnection proxied = get("/pmbweb1/index.html");
		// BankServer's start page sends this cookie with both Secure and HttpOnly; after it passes
		// through the plain-http local server, only HttpOnly may remain.
		String cookie = proxied.getHeaderField("Set-Cookie");
		assertTrue(cookie, cookie.startsWith("JSESSIONID=") && cookie.contains("HttpOnly"));
		assertFalse(cookie, cookie.contains("Secure"));
		assertTrue(body(proxied).contains("/pmbweb/css/main.css"));

		HttpURLConnection missing = (HttpURLConnection) new URL(LOCAL + "/pmbweb1/nothing.do").openConnection();
		assertEquals(404, missing.getResponseCode());
	}

	@Test
	public void pageThatNeverFinishesBringsTheCommunicationFailureDialog() throws Exception {
		// ApplicationTimeOut is lowered to 200 through ConfigReader's static properties and put
		// back in finally. The loop then waits up to 100 rounds of 50 ms, about 5 s, idling the
		// main looper each round until the failure dialog appears.
		Field field = ConfigReader.class.getDeclaredField("properties");
		field.setAccessible(true);
		Properties config = (Properties) field.get(null);
		String timeout = config.getProperty("ApplicationTimeOut");
		config.setProperty("ApplicationTimeOut", "200");
		try {
			launchToPage();
			assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
			for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
				Thread.sleep(50);
				AppLauncher.idleFor(0);
			}
		} finally {
			config.setProperty("ApplicationTimeOut", timeout);
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		assertEquals("通讯失败，请检查网络连接！", shadowOf(dialog).getMessage().toString());
	}
}
