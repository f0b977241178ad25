/*
 * Drives LaunchActivity under Robolectric and checks what reaches the engine by reading the lines
 * it writes to engine.log in the directory handed to the activity. launch() builds the activity
 * with a scripts directory, module demo and debug on. records reads the log, and awaitRecord polls
 * it for lines that arrive from other threads. The Bluetooth test calls Bluetooth5_'s static
 * methods and reaches its private server socket and reader thread by reflection. The camera tests
 * add a PreviewView to the activity's view container.
 */
package com.talridex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.melvitix.mobilebank.AppLauncher;
import com.talridex.activity.LaunchActivity;
import com.talridex.bluetooth.Bluetooth5_;
import com.talridex.view.PreviewView;
import com.talridex.view.WindowView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** The engine's Android side, with the engine stand-in (stubs/native/talridex.c) recording into dir/engine.log. */
@RunWith(RobolectricTestRunner.class)
public class RuntimeTest {
    /**
     * Passed as dirName, and the place where records looks for engine.log.
     */
    private final File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "scripts");

    /**
     * The directory is made first because the log is written into it. setup() takes the activity
     * through create, start and resume, so its views exist on return.
     */
    private LaunchActivity launch() {
        dir.mkdirs();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LaunchActivity.class)
                .putExtra("dirName", dir.getPath()).putExtra("moduleName", "demo").putExtra("isDebug", true);
        return Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
    }

    /**
     * Files.readAllLines throws when the log is absent, so a read before the engine has written
     * anything fails the test instead of giving an empty list.
     */
    private static List<String> records(File dir) throws Exception {
        return Files.readAllLines(new File(dir, "engine.log").toPath());
    }

    /** Waits for the engine to record the line (some arrive from other threads). */
    private void awaitRecord(String line) throws Exception {
        // Polls up to 500 times at 10 ms, about 5 s; if the line never comes, the final assertion
        // prints the whole log.
        for (int i = 0; i < 500 && !records(dir).contains(line); i++) {
            Thread.sleep(10);
        }
        assertTrue(line + " in " + records(dir), records(dir).contains(line));
    }

    @Test
    public void launchShowsTheWindowViewAndLaunchesTheModule() throws Exception {
        LaunchActivity activity = launch();
        assertSame(activity, LaunchActivity.getInstance());
        WindowView window = (WindowView) activity.getView("WindowView");
        assertSame(activity.getViewContainer(), window.getParent());
        assertTrue(window.isShown());
        assertEquals(Arrays.asList("launcher 0 1 0 demo"), records(dir));

        // Without extras the engine logs into the app's files directory, and its line differs from
        // the one above in the third field and in naming main instead of demo.
        Activity byDefault = AppLauncher.launch("LaunchActivity");
        assertEquals(Arrays.asList("launcher 0 0 0 main"), records(byDefault.getFilesDir()));
    }

    @Test
    public void keyAndTouchOnTheWindowReachTheEngine() throws Exception {
        LaunchActivity activity = launch();
        WindowView window = (WindowView) activity.getView("WindowView");
        // The key down must be consumed, and the down/up pair yields a single key line. The touch
        // is placed 12 and 34 past the window view's origin in the window, and it is logged as pen
        // 0 12 34, in the view's own coordinates.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5)));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5));
        int[] at = new int[2];
        window.getLocationInWindow(at);
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 12, at[1] + 34, 0));
        assertEquals(Arrays.asList("launcher 0 1 0 demo", "key 12", "pen 0 12 34"), records(dir));
    }

    @Test
    public void surfaceChangeFlushesTheEnginesFrame() throws Exception {
        WindowView window = (WindowView) launch().getView("WindowView");
        // The change reports 320x200, yet the awaited frame line carries the view's own width and
        // height, which must be non-zero.
        shadowOf(window).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 320, 200);
        assertTrue(window.getWidth() > 0);
        awaitRecord("frame " + window.getWidth() + " " + window.getHeight());
    }

    @Test
    public void bluetoothEnablesNamesDiscoversConnectsExchangesBytesAndListens() throws Exception {
        LaunchActivity activity = launch();
        // Each bluetooth line carries the number given to setNotify, here 7. The broadcast plus
        // the main-looper idle delivers the state change, which is logged as 7 0 with an empty
        // payload.
        Bluetooth5_.setNotify(7);
        Bluetooth5_.setEnabled(activity, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertTrue(adapter.isEnabled());
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        awaitRecord("bluetooth 7 0 ");

        Bluetooth5_.setLocalName("Engine");
        assertEquals("Engine", adapter.getName());

        Bluetooth5_.discoveryDevices(activity);
        assertTrue(adapter.isDiscovering());
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("Printer");
        // A found device followed by discovery-finished yields one line of XML-like device blocks.
        // Each \\r\\n in the Java text is the two-character sequence the log holds. Class is null
        // because none was set.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        awaitRecord("bluetooth 7 1 <device>\\r\\n<name>Printer</name>\\r\\n<address>00:11:22:33:44:55</address>"
                + "\\r\\n<class>null</class>\\r\\n</device>");
        BluetoothDevice phone = ShadowBluetoothDevice.newInstance("00:AA:BB:CC:DD:EE");
        // Two more rounds, each cancelling and restarting discovery. The first finds phone then
        // printer, listed in that order with the unnamed phone as null. The second finds none and
        // is logged with an empty payload.
        for (BluetoothDevice[] found : new BluetoothDevice[][]{{phone, printer}, {}}) {
            adapter.cancelDiscovery();
            Bluetooth5_.discoveryDevices(activity);
            for (BluetoothDevice device : found) {
                activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            }
            activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            shadowOf(Looper.getMainLooper()).idle();
        }
        awaitRecord("bluetooth 7 1 <device>\\r\\n<name>null</name>\\r\\n<address>00:AA:BB:CC:DD:EE</address>"
                + "\\r\\n<class>null</class>\\r\\n</device><device>\\r\\n<name>Printer</name>\\r\\n"
                + "<address>00:11:22:33:44:55</address>\\r\\n<class>null</class>\\r\\n</device>");
        awaitRecord("bluetooth 7 1 "); // none found the last time

        shadowOf(adapter.getRemoteDevice("66:55:44:33:22:11")).setName("Host");
        // connectToServer returns 0 at once; the connection is reported from another thread as 7 3
        // with the address and the remote name.
        assertEquals(0, Bluetooth5_.connectToServer("66:55:44:33:22:11"));
        awaitRecord("bluetooth 7 3 66:55:44:33:22:11 Host");
        BluetoothSocket socket = connectedSocket();
        assertTrue(socket.isConnected());

        // Bytes written reach the shadow socket's output sink. Bytes fed to its input are read by
        // the reader thread and logged as 7 4 with their text. Once the feeder is closed, read
        // returns null.
        assertEquals(0, Bluetooth5_.write(socket, "ping".getBytes()));
        byte[] sent = new byte[4];
        shadowOf(socket).getOutputStreamSink().read(sent);
        assertEquals("ping", new String(sent));
        shadowOf(socket).getInputStreamFeeder().write("pong".getBytes());
        awaitRecord("bluetooth 7 4 pong");
        shadowOf(socket).getInputStreamFeeder().close();
        assertNull(Bluetooth5_.read(socket, 4)); // the peer closed its end

        // After close, the input stream is parked; the later attempt with the adapter disabled
        // still returns 0 and reports 7 3 with a null name.
        Bluetooth5_.close(socket);
        assertFalse(socket.isConnected());
        park(socket.getInputStream());
        adapter.disable(); // no socket can be made: the attempt ends without one
        assertEquals(0, Bluetooth5_.connectToServer("77:66:55:44:33:22"));
        awaitRecord("bluetooth 7 3 77:66:55:44:33:22 null");

        // The server socket lives in Bluetooth5_'s private serverSocket field. deviceConnected
        // hands it a connection from printer, which is reported as 7 3 with printer's address and
        // name.
        assertEquals(0, Bluetooth5_.listenAsServer());
        BluetoothSocket accepted = shadowOf((BluetoothServerSocket) field("serverSocket")).deviceConnected(printer);
        awaitRecord("bluetooth 7 3 00:11:22:33:44:55 Printer");
        park(accepted.getInputStream());
        assertEquals(0, Bluetooth5_.closeServer());
    }

    private static Object field(String name) throws Exception {
        Field field = Bluetooth5_.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** The connected socket, which Bluetooth5_ hands to the engine only: the one its reader thread holds. */
    private static BluetoothSocket connectedSocket() throws Exception {
        ((Thread) field("mConnectThread")).join(5000); // it starts the reader thread, then ends
        // Scans every live thread for one whose class is declared inside Bluetooth5_ and returns
        // the first BluetoothSocket field it holds. fail throws, so the trailing return null only
        // meets Java's need for a return value.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getEnclosingClass() != Bluetooth5_.class) {
                continue;
            }
            for (Field field : thread.getClass().getDeclaredFields()) {
                if (field.getType() == BluetoothSocket.class) {
                    field.setAccessible(true);
                    return (BluetoothSocket) field.get(thread);
                }
            }
        }
        fail("no reader thread");
        return null;
    }

    /** Robolectric's socket streams never close, so the reader loop would spin on available() to the end of the run. */
    private static void park(final Object stream) {
        // A daemon thread takes the stream's monitor and sleeps forever, going back to sleep on
        // interrupt. Any thread that needs that monitor then blocks, and being a daemon the holder
        // does not keep the JVM alive.
        Thread holder = new Thread() {
            public void run() {
                synchronized (stream) {
                    while (true) {
                        try {
                            Thread.sleep(Long.MAX_VALUE);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
        };
        holder.setDaemon(true);
        holder.start();
    }

    @Test
    public void previewStartsInPreviewViewUnderTheWindowView() throws Exception {
        LaunchActivity activity = launch();
        PreviewView preview = new PreviewView(activity);
        ViewGroup container = activity.getViewContainer();
        container.addView(preview);
        // Set before the surface callbacks run; the preview size checked below is 320x240 rather
        // than the 100x100 surface, so it comes from these static fields.
        PreviewView.videoWidth = 320;
        PreviewView.videoHeight = 240;
        SurfaceHolder holder = preview.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 100, 100);

        Camera camera = preview.getCamera();
        assertTrue(shadowOf(camera).isPreviewing());
        assertSame(holder, shadowOf(camera).getPreviewDisplay());
        Camera.Parameters parameters = camera.getParameters();
        assertEquals(320, parameters.getPreviewSize().width);
        assertEquals(240, parameters.getPreviewSize().height);
        assertEquals(parameters.getSupportedPictureSizes().get(0), parameters.getPictureSize());
        // The preview was added after setup, yet WindowView must stay the container's last child
        // and so draw above it.
        assertSame(activity.getView("WindowView"), container.getChildAt(container.getChildCount() - 1));
    }

    @Test
    public void recordingEndsWithTheVideoPathToTheEngine() throws Exception {
        LaunchActivity activity = launch();
        PreviewView preview = new PreviewView(activity);
        activity.getViewContainer().addView(preview);
        File video = new File(dir, "video/clip.avi");
        // Returns 0 and creates the missing video directory. On stop the engine gets 9 and the
        // path with .avi replaced by .mp4; a path with no ending gets .mp4 appended.
        assertEquals(0, preview.startVideoCapture(9, video.getPath(), 5));
        assertTrue(video.getParentFile().isDirectory());
        preview.stopVideoCapture();
        awaitRecord("camera 9 " + new File(dir, "video/clip.mp4").getPath());

        assertEquals(0, preview.startVideoCapture(9, new File(dir, "take").getPath(), 5));
        preview.stopVideoCapture();
        awaitRecord("camera 9 " + new File(dir, "take.mp4").getPath());
    }
}
