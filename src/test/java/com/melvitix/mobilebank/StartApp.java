package com.melvitix.mobilebank;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.BankServer;

/**
 * The start command (README): starts the bank server stand-in, then the app in Robolectric from
 * its launcher as Android starts it; prints the activity shown and the URL its web view loaded,
 * and saves a screenshot to target/start-screen.png. It does the host's part only; it is no test.
 */
public final class StartApp {

	public static void main(String[] args) throws Exception {
		BankServer.start();
		Result result = JUnitCore.runClasses(Launch.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		BankServer.stop();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Launch {

		@Test
		public void launch() throws Exception {
			Activity activity = AppLauncher.launch();
			AppLauncher.idleFor(3000);
			AppLauncher.runStartedServices();
			MainActivity main = (MainActivity) activity;
			String url = AppLauncher.awaitLoadedUrl(main);
			System.out.println("activity shown: " + activity.getClass().getName());
			System.out.println("web view loaded: " + url);

			// the host's web view fetches the page and reports it finished
			HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
			System.out.println("page: HTTP " + page.getResponseCode() + " " + page.getContentType());
			if (page.getResponseCode() == 200) {
				shadowOf(main.webView).getWebViewClient().onPageFinished(main.webView, url);
			}
			AppLauncher.idleFor(0);

			View screen = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			File png = new File("target/start-screen.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot: " + png.getPath());
			AppLauncher.stopWebServer();
		}
	}
}
