/*
 * Drives the JavaScript bridge of MainActivity under Robolectric. sendMessage takes a message
 * code, an index into the page's csii__data and a callback id. The activity answers by loading a
 * javascript: URL that asks the page to call a native method, and the test plays the page by
 * calling that method on the bridge and reading the callback URL. QR codes are made with the ZXing
 * writer, as bitmap pictures for the gallery path or as NV21 frames for the camera path, and read
 * back with the ZXing reader. Payloads pass through TripleDesCipher; an encrypted TRANSFER payload
 * is expected to reach the page, while a plain or other-typed one raises the invalid-code alert.
 */
package com.google.zxing.activity;

import static com.melvitix.mobilebank.AppLauncher.await;
import static com.melvitix.mobilebank.AppLauncher.idle;
import static com.melvitix.mobilebank.AppLauncher.lastUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.camera.CameraManager;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.melvitix.mobilebank.AppLauncher;
import com.melvitix.mobilebank.MainActivity;
import com.melvitix.mobilebank.R;
import com.melvitix.util.TripleDesCipher;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** QR codes from the page's CSII calls: generate, save, show a payee's code, scan a transfer code, flash. */
@RunWith(RobolectricTestRunner.class)
public class QRCodeTest {
    /**
     * Colon-separated fields: type, account number, name, a digit, branch; the tests expect the
     * account number to name saved files and the payee screen to show fields two, three and five.
     */
    private static final String PAYEE = "TRANSFER:6222020200112233:张三:1:营业部";
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private MainActivity.MyJavaScriptInterface csii;
    /**
     * The request intent the main activity started, kept so the scanner's result can be handed
     * back with it.
     */
    private Intent scanIntent;

    /** The main page once the local web server reported itself (msg 22 adds CSII to the web view). */
    private void startMain() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        csii = AppLauncher.openPage(main);
    }

    @After
    public void stopMain() {
        // Null in tests that never start the main activity, such as the flash test.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private static String decode(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        // Pixels are copied row by row with stride w, the layout RGBLuminanceSource expects.
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // The reader throws when it finds no code, which fails the test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, pixels)))).getText();
    }

    private static BitMatrix code(String text) throws Exception {
        // The writer scales the code to fill 400 by 400 pixels, quiet zone included, which the
        // picture and frame below rely on.
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
    }

    /** A picture of the code, as the gallery would hand it over. */
    private static Intent picture(String text) throws Exception {
        BitMatrix m = code(text);
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
                bitmap.setPixel(x, y, m.get(x, y) ? 0xff000000 : 0xffffffff);
            }
        }
        File file = File.createTempFile("code", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Only the data URI is set, as in the result of a gallery pick.
        return new Intent().setData(Uri.fromFile(file));
    }

    /** A camera preview frame (NV21, 640x480) showing the code. */
    private static byte[] frame(String text) throws Exception {
        BitMatrix m = code(text);
        // NV21 holds a full-size luma plane followed by interleaved chroma at a quarter of the
        // pixels per channel: 640*480 = 307200 plus 153600 gives 460800 bytes.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // 128 leaves the chroma neutral; the luma plane is overwritten next.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                // The 400-pixel code is centred: (640-400)/2 = 120 and (480-400)/2 = 40, so pixel
                // (120, 40) reads module (0, 0) and every pixel outside the code is white.
                boolean dark = x >= 120 && x < 520 && y >= 40 && y < 440 && m.get(x - 120, y - 40);
                frame[y * 640 + x] = (byte) (dark ? 0 : 255);
            }
        }
        return frame;
    }

    /** The scanner the page opens with msg 66. */
    private CaptureActivity scanner() {
        // Message 66 with callback id "3" opens the scanner; its result later goes to
        // csii__callback[3].
        csii.sendMessage(66, 0, "3");
        idle();
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        // The scanner is started for result with request code 2238.
        assertEquals(2238, scan.requestCode);
        scanIntent = scan.intent;
        return Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
    }

    /** The shown dialog telling of an invalid code, or null. */
    /** The scanner's own alert, even where another screen's (a page's load timeout) came later. */
    private static AlertDialog invalidDialog() {
        // Every dialog shown so far is searched, and only one still showing with exactly this
        // message counts, so an alert from another screen is skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && "无效的二维码信息!!!".equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private static void pick(CaptureActivity scanner, Intent picture) {
        scanner.findViewById(R.id.capture_picture).performClick();
        // The picture button must start an ACTION_PICK for result, which the test answers with the
        // picture intent.
        Intent pick = shadowOf(scanner).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(scanner).receiveResult(pick, Activity.RESULT_OK, picture);
    }

    @Test
    public void pageGetsQRCodeOfItsData() throws Exception {
        startMain();
        csii.sendMessage(2015010801, 2, "5");
        assertEquals("javascript:androidGetValue(\"CSII.nativeGenerateQRCode(csii__data[2])\")", lastUrl(main));
        // The test makes the call the page would make with csii__data[2].
        csii.nativeGenerateQRCode(PAYEE);
        String url = lastUrl(main);
        String head = "javascript:csii__callback[5]('0','";
        // Status '0' is followed by the PNG in Base64 inside the quotes.
        assertTrue(url, url.startsWith(head) && url.endsWith("')"));
        // The Base64 text lies between the head and the closing "')", which is two characters.
        byte[] png = Base64.decode(url.substring(head.length(), url.length() - 2), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The code holds ciphertext; decrypting it gives the payee back.
        assertEquals(PAYEE, TripleDesCipher.decrypt(decode(bitmap)));
    }

    @Test
    public void savingWritesTheCodeAndReportsItsPath() throws Exception {
        startMain();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        csii.sendMessage(2015010802, 0, "6");
        assertEquals("javascript:androidGetValue(\"CSII.nativeSaveQRCode()\")", lastUrl(main));
        // Saving before any code was generated reports status -1 with a failure message.
        csii.nativeSaveQRCode();
        assertEquals("javascript:csii__callback[6]('-1','获取二维码失败')", lastUrl(main));

        csii.nativeGenerateQRCode(PAYEE);
        csii.nativeSaveQRCode();
        // The file lands under the package folder, named by the payee's account number.
        File file = new File(Environment.getExternalStorageDirectory(),
                "com.melvitix.mobilebank/QRCode/6222020200112233.png");
        assertEquals("javascript:csii__callback[6]('0','" + file + "')", lastUrl(main));
        assertEquals(PAYEE, TripleDesCipher.decrypt(decode(BitmapFactory.decodeFile(file.getPath()))));
    }

    @Test
    public void payeeScreenShowsFieldsAndCodeAndSavesIt() throws Exception {
        startMain();
        // Message 65 asks the page for csii__data[1] and uses callback id 7.
        csii.sendMessage(65, 1, "7");
        assertEquals("javascript:androidGetValue(\"CSII.getQRCodeDatas(csii__data[1])\")", lastUrl(main));
        csii.getQRCodeDatas(PAYEE);
        // getQRCodeDatas starts the payee screen, which is built here from that started intent.
        SaveQRCodeActivity payee = Robolectric.buildActivity(SaveQRCodeActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("6222020200112233", ((TextView) payee.findViewById(R.id.accountno)).getText().toString());
        assertEquals("张三", ((TextView) payee.findViewById(R.id.accountname)).getText().toString());
        assertEquals("营业部", ((TextView) payee.findViewById(R.id.depat)).getText().toString());
        ImageView image = (ImageView) payee.findViewById(R.id.codeiamge);
        assertEquals(PAYEE, TripleDesCipher.decrypt(decode(((BitmapDrawable) image.getDrawable()).getBitmap())));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        payee.findViewById(R.id.saveimage).performClick();
        // This screen saves under demoapp, not under the package folder that nativeSaveQRCode
        // uses.
        File dir = new File(Environment.getExternalStorageDirectory(), "demoapp");
        File file = new File(dir, "QRCode/6222020200112233.png");
        assertEquals("二维码已保存到" + file, ((TextView) payee.findViewById(R.id.saveplace)).getText().toString());
        assertEquals(PAYEE, TripleDesCipher.decrypt(decode(BitmapFactory.decodeFile(file.getPath()))));

        // the folder cannot be made: the failure is told
        file.delete();
        // File, subfolder and folder are removed in that order, as a directory must be empty to be
        // deleted.
        new File(dir, "QRCode").delete();
        dir.delete();
        // A plain file in the folder's place keeps the folder from being made.
        assertTrue(dir.createNewFile());
        payee.findViewById(R.id.saveimage).performClick();
        assertEquals("二维码保存失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scannedTransferPictureReachesThePage() throws Exception {
        startMain();
        CaptureActivity scanner = scanner();
        pick(scanner, picture(TripleDesCipher.encrypt(PAYEE)));
        // Waits until the scanner finishes itself with a result.
        await(scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // The scanner's result is delivered with the original request intent, as the framework
        // would, so the main activity can match it.
        shadowOf(main).receiveResult(scanIntent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        // The page receives the decrypted payload, not the ciphertext.
        assertEquals("javascript:csii__callback[3]('" + PAYEE + "')", lastUrl(main));
    }

    @Test
    public void invalidCodesShowTheInvalidCodeDialog() throws Exception {
        startMain();
        CaptureActivity scanner = scanner();

        // a picture: a code of another type, then a picture without a code
        pick(scanner, picture(TripleDesCipher.encrypt("PAYMENT:6222020200112233:张三:1:营业部")));
        await(() -> invalidDialog() != null);
        invalidDialog().dismiss();
        // The alert is dismissed and the shadow's record reset, so the next case starts without
        // it.
        ShadowAlertDialog.reset();
        // An empty file is no picture, so decoding fails with a toast rather than the invalid-code
        // alert.
        pick(scanner, new Intent().setData(Uri.fromFile(File.createTempFile("empty", ".png", main.getCacheDir()))));
        await(() -> "解析图片失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(invalidDialog());
        assertFalse(scanner.isFinishing());
    }

    @Test
    public void cameraScansFramesUntilATransferCode() throws Exception {
        startMain();
        CaptureActivity scanner = scanner();
        // the preview starts once the surface is there; a code that is not encrypted is invalid, OK scans on
        SurfaceView preview = (SurfaceView) scanner.findViewById(R.id.preview_view);
        SurfaceHolder holder = preview.getHolder();
        // Calling each registered surfaceCreated by hand is what starts the preview here.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The camera that the CameraManager singleton opened for the preview.
        Camera camera = CameraManager.get().camera;
        // The first frame carries the payload unencrypted.
        shadowOf(camera).invokePreviewCallback(frame(PAYEE));
        await(() -> invalidDialog() != null);
        AlertDialog dialog = invalidDialog();
        // Pressing OK must close the alert and leave the scanner open to scan further frames.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing() || scanner.isFinishing());
        shadowOf(camera).invokePreviewCallback(frame(TripleDesCipher.encrypt(PAYEE)));
        await(scanner::isFinishing);
        // The scanner returns the decrypted payload under the capture_result extra.
        assertEquals(PAYEE, shadowOf(scanner).getResultIntent().getStringExtra("capture_result"));
    }

    @Test
    public void flashButtonTogglesTheTorch() throws Exception {
        FeatureInfo flash = new FeatureInfo();
        flash.name = PackageManager.FEATURE_CAMERA_FLASH;
        // The flash feature is registered before the scanner is built.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(flash);
        // Built without an intent or the main activity, since only the flash button is used.
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        Camera camera = CameraManager.get().camera;
        scanner.findViewById(R.id.capture_flash).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(scanner.isFlashOn);
        scanner.findViewById(R.id.capture_flash).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertFalse(scanner.isFlashOn);
    }
}
