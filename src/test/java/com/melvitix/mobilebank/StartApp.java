package com.melvitix.mobilebank;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.GridView;

import com.talridex.activity.LaunchActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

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
 * the launcher entry named by the system property start.entry (a class of the manifest's launcher
 * intents; none: the first, FirstStartActivity) as Android starts it; prints what that entry shows
 * (the activity; the URL its web view loaded, the menu's tiles or the engine's first log line) and
 * saves a screenshot to target/start-screen.png (target/start-<entry>.png for a named entry). It
 * does the host's part only; it is no test.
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
			String entry = System.getProperty("start.entry");
			Activity activity = AppLauncher.launch(entry);
			System.out.println("activity shown: " + activity.getClass().getName());
			if (activity instanceof MainActivity) {
				showPage((MainActivity) activity);
			} else if (activity instanceof GridViewActivity) {
				AppLauncher.idle();
				List<String> tiles = AppLauncher.names((GridView) activity.findViewById(R.id.gridview), R.id.item_tv);
				tiles.replaceAll(name -> name.isEmpty() ? "(add)" : name);
				System.out.println("tiles: " + tiles);
			} else if (activity instanceof LaunchActivity) {
				File log = new File(activity.getFilesDir(), "engine.log");
				System.out.println("engine: " + Files.readAllLines(log.toPath()).get(0));
			}

			View screen = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			File png = new File(entry == null ? "target/start-screen.png" : "target/start-" + entry + ".png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot: " + png.getPath());
			AppLauncher.stopWebServer();
		}

		/** The start page, asked for through the local web server. */
		private static void showPage(MainActivity main) throws Exception {
			AppLauncher.idleFor(3000);
			AppLauncher.runStartedServices();
			String url = AppLauncher.awaitLoadedUrl(main);
			System.out.println("web view loaded: " + url);

			// the host's web view fetches the page and reports it finished
			HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
			System.out.println("page: HTTP " + page.getResponseCode() + " " + page.getContentType());
			if (page.getResponseCode() == 200) {
				CookieManager.getInstance().setCookie(url, page.getHeaderField("Set-Cookie"));
				shadowOf(main.webView).getWebViewClient().onPageFinished(main.webView, url);
			}
			AppLauncher.idleFor(0);
		}
	}
}
