package com.melvitix.mobilebank;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.TextView;

import com.melvitix.core.webserver.WebService;
import com.sa.isecurity.plugin.SAKbdActivity;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of starting the app under Robolectric, as Android does it: the manifest's
 * launcher activity, the activity it starts, the services the app starts (each IntentService on
 * its own worker thread), and the main thread's messages; and the page's side of MainActivity
 * (its CSII, the URLs the web view is given, the secure keyboard) for the tests of the app's packages.
 */
public final class AppLauncher {

	/** Starts the app's first launcher entry and returns the activity it went on to. */
	static Activity launch() throws Exception {
		return launch(null);
	}

	/**
	 * Starts the manifest's launcher entry of that class name (null: the first) and returns the activity shown:
	 * the one the entry went on to at once, if it did, else the entry itself.
	 */
	public static Activity launch(String entry) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		for (ResolveInfo launcher : app.getPackageManager().queryIntentActivities(intent, 0)) {
			if (entry == null || launcher.activityInfo.name.endsWith("." + entry)) {
				intent.setClassName(app, launcher.activityInfo.name);
				Activity first = start(intent);
				Intent next = shadowOf(first).getNextStartedActivity();
				return next == null ? first : start(next);
			}
		}
		throw new IllegalArgumentException("no launcher entry " + entry);
	}

	static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Lets the main thread run for the given time of its clock. */
	static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main thread's messages that are due. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The local web server has reported itself up (msg 22 loads the page with CSII): the page's CSII. */
	public static MainActivity.MyJavaScriptInterface openPage(MainActivity activity) {
		activity.sendBroadcast(new Intent(activity.webServer_action));
		idle();
		return (MainActivity.MyJavaScriptInterface) shadowOf(activity.webView).getJavascriptInterface("CSII");
	}

	/** The last URL the web view was given, once the main thread has run. */
	public static String lastUrl(MainActivity activity) {
		idle();
		return shadowOf(activity.webView).getLastLoadedUrl();
	}

	/** The text of each row's or tile's view of that id, in the order shown. */
	static List<String> names(AdapterView<?> view, int textId) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < view.getChildCount(); i++) {
			names.add(((TextView) view.getChildAt(i).findViewById(textId)).getText().toString());
		}
		return names;
	}

	static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** The page asks for a password field (msg 9): the secure keyboard it opens (msg 11). */
	static SAKbdActivity openSecureKeyboard(MainActivity activity, String field) throws Exception {
		((MainActivity.MyJavaScriptInterface) shadowOf(activity.webView).getJavascriptInterface("CSII"))
				.showInput(20, 300, 100, "", 2, field);
		idle();
		assertTrue(activity.safeEditText.isShown());
		Intent[] started = new Intent[1];
		await("keyboard opened", () -> started[0] != null || (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		SAKbdActivity opened = Robolectric.buildActivity(SAKbdActivity.class, started[0]).setup().get();
		// the host runs no GL thread: the renderer gets its surface as that thread would give it
		GLSurfaceView keyboard = (GLSurfaceView) field(opened, "kbdView");
		GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field(opened, "kbdRenderer");
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, keyboard.getWidth(), keyboard.getHeight());
		return opened;
	}

	/** Taps the keys on the secure keyboard stand-in's letters grid (10 columns, 4 rows). */
	static void type(SAKbdActivity opened, String keys) throws Exception {
		GLSurfaceView keyboard = (GLSurfaceView) field(opened, "kbdView");
		String grid = "1234567890qwertyuiopasdfghjkl\bzxcvbnm.@\n";
		for (char key : keys.toCharArray()) {
			int i = grid.indexOf(key);
			float x = (i % 10 + 0.5f) * keyboard.getWidth() / 10;
			float y = (i / 10 + 0.5f) * keyboard.getHeight() / 4;
			keyboard.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
			keyboard.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		}
		idle();
	}

	/** Runs the main thread while the app's other threads work, until the condition holds (10 s at most). */
	public static void await(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(10);
		}
		assertTrue(what, condition.getAsBoolean());
	}

	public static void await(BooleanSupplier condition) throws InterruptedException {
		await(null, condition);
	}

	/** The services of this process that have not stopped themselves, by class. */
	private static final Map<Class<?>, IntentService> running = new HashMap<>();

	/**
	 * Runs the services the app has started: onHandleIntent runs on the service's worker thread. A start for a
	 * service that still runs goes to that instance, whose worker takes it when it is done with the last.
	 */
	static void runStartedServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
			IntentService service = running.get(type);
			if (service == null || shadowOf(service).isStoppedBySelf()) {
				running.put(type, service = Robolectric.buildIntentService(type, intent).create().get());
			}
			service.onStartCommand(intent, 0, 1);
		}
	}

	/** Runs the main thread until the web view has been given a URL; null after 10 s. */
	static String awaitLoadedUrl(MainActivity activity) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			idle();
			String url = shadowOf(activity.webView).getLastLoadedUrl();
			if (url != null) {
				return url;
			}
			Thread.sleep(50);
		}
		return null;
	}

	/** Closes the local web server's socket and waits until its thread has let it go. */
	static void stopWebServer() throws Exception {
		ServerSocket socket = WebService.serverSocket;
		if (socket != null) {
			socket.close();
			for (int i = 0; i < 100 && WebService.serverSocket != null; i++) {
				Thread.sleep(20);
			}
			running.clear();
		}
	}
}
