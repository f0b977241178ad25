package com.melvitix.mobilebank;

import static com.melvitix.mobilebank.AppLauncher.await;
import static com.melvitix.mobilebank.AppLauncher.field;
import static com.melvitix.mobilebank.AppLauncher.openSecureKeyboard;
import static com.melvitix.mobilebank.AppLauncher.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.melvitix.keyevent.KeyInjector;
import com.sa.isecurity.plugin.SAEditText;
import com.sa.isecurity.plugin.SAKbdActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Native input over the page's fields: msg 9 from the page, the system keyboard, msgs 10-13 and 3, key injection;
 * password fields on the secure keyboard (msgs 9-11, 23) with its native stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PageInputTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MainActivity.MyJavaScriptInterface csii;

    @Before
    public void openThePage() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        csii = AppLauncher.openPage(activity);
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    private String lastPageCall() {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    private boolean keyboardShown() {
        return shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
    }

    /** Asks for input on a field and waits until the field is over the page with the keyboard up (msgs 9, 11). */
    private void ask(String value, int mode, String field) throws InterruptedException {
        csii.showInput(20, 300, 100, value, mode, field);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:csii__inputNull()", lastPageCall());
        assertTrue(activity.inputEditText.isShown() && activity.inputEditText.isFocused());
        await("keyboard up", () -> activity.inputOverlay.isShown() && keyboardShown());
    }

    private void awaitInputEnded() throws InterruptedException {
        await("input ended", () -> activity.inputFinished && !keyboardShown());
        assertEquals(0, activity.inputMode);
        assertFalse(activity.inputEditText.isShown() || activity.inputOverlay.isShown());
        activity.inputFinished = false;
    }

    @Test
    public void typedValueReachesThePageOnDone() throws Exception {
        ask("Li", 1, "name");
        assertEquals("Li", activity.inputEditText.getText().toString());
        assertEquals(EditorInfo.TYPE_CLASS_TEXT, activity.inputEditText.getInputType());
        activity.inputEditText.append(" Lei's");
        activity.inputEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:csii__InputContent('Li Lei\\'s','name')", lastPageCall());
        awaitInputEnded();

        ask("", 3, "amount");
        assertEquals(8194, activity.inputEditText.getInputType());
    }

    @Test
    public void backAndATouchOutsideEndInputAndTheTapIsReplayed() throws Exception {
        ask("6222", 3, "account");
        activity.inputEditText.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:csii__InputContent('6222','account')", lastPageCall());
        awaitInputEnded();

        List<MotionEvent> pageTouches = new ArrayList<>();
        // the host's web view has no size, so a tap on the page lands on the root behind it
        View.OnTouchListener page = (View v, MotionEvent e) -> pageTouches.add(MotionEvent.obtain(e));
        activity.webView.setOnTouchListener(page);
        activity.rootLayout.setOnTouchListener(page);
        ask("Wang", 1, "payee");
        activity.inputEditText.append("Fang");
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 150, 300, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:csii__InputContent('WangFang','payee')", lastPageCall());
        assertTrue(pageTouches.isEmpty());
        awaitInputEnded();

        // msg 3: the tap again at the point tapped, then one outside the page
        assertEquals(4, pageTouches.size());
        float[][] expected = {{150, 300}, {150, 300}, {-100, -100}, {-100, -100}};
        for (int i = 0; i < 4; i++) {
            assertEquals(i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, pageTouches.get(i).getAction());
            assertEquals(expected[i][0], pageTouches.get(i).getX(), 0.01);
            assertEquals(expected[i][1], pageTouches.get(i).getY(), 0.01);
        }
        assertFalse(activity.pendingClick);
    }

    @Test
    public void anInjectedKeyReachesTheFocusedField() throws Exception {
        ask("12", 1, "code");
        KeyInjector.injectKey("3");
        await("typed 123", () -> "123".equals(activity.inputEditText.getText().toString()));
        // a long press replaces the last character with the key's name (msg 88)
        csii.injectKey("5", 500, 1, 1);
        await("typed 125", () -> "125".equals(activity.inputEditText.getText().toString()));
        // a key still held: a space, then its removal
        csii.injectKey("a", 500, 2, 1);
        await("typed a space", () -> "125 ".equals(activity.inputEditText.getText().toString()));
        await("space removed", () -> "125".equals(activity.inputEditText.getText().toString()));
    }

    private static final String ASK_SERVER_TIME = "javascript:androidGetValue(\"CSII.NativeCall_Android_TimeStamp(csii__timestamp)\")";
    /** The page answers msg 10 with the server's time, an hour ahead of the phone's (msg 23). */
    private long answerWithServerTime() {
        assertEquals(ASK_SERVER_TIME, lastPageCall());
        long serverTime = System.currentTimeMillis() + 3600000;
        csii.NativeCall_Android_TimeStamp(String.valueOf(serverTime));
        shadowOf(Looper.getMainLooper()).idle();
        return serverTime;
    }

    @Test
    public void aPasswordTypedOnTheSecureKeyboardReachesThePageEncryptedForTheServer() throws Exception {
        // a PIN field before it is typed under the certificate device's challenge, which a password field drops
        type(openSecureKeyboard(activity, "pinCode"), "123456\n");
        answerWithServerTime();
        SAKbdActivity kbd = openSecureKeyboard(activity, "password");
        type(kbd, "8025149999999");
        assertEquals("************", activity.safeEditText.getText().toString());
        type(kbd, "\b\b\b\b\b\b");
        assertEquals("******", activity.safeEditText.getText().toString());
        assertEquals("******", ((TextView) field(kbd, "saEditText")).getText().toString());
        type(kbd, "\n");
        assertTrue(kbd.isFinishing());
        long serverTime = answerWithServerTime();

        Matcher sent = Pattern.compile("javascript:csii__InputContent\\('(.+)','password_encrypted'\\)").matcher(lastPageCall());
        assertTrue(lastPageCall(), sent.matches());
        String pem = new String(Files.readAllBytes(Paths.get("stubs/data/security-private-key.pem")), StandardCharsets.US_ASCII);
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("(?s).*-----BEGIN PRIVATE KEY-----|-----END PRIVATE KEY-----.*", ""));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der)));
        String plain = new String(rsa.doFinal(Base64.getDecoder().decode(sent.group(1))), StandardCharsets.UTF_8);
        assertEquals(activity.encryptTimestamp + ":802514", plain);
        assertTrue(Math.abs(Long.parseLong(activity.encryptTimestamp) - serverTime) < 60000);
        assertFalse(activity.safeEditText.isShown());
        assertEquals(0, activity.safeEditText.getLength());
    }

    @Test
    public void theSecureKeyboardClosesByBackAndByTheCloseBroadcast() throws Exception {
        SAKbdActivity kbd = openSecureKeyboard(activity, "password");
        type(kbd, "12345");
        kbd.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(kbd.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        answerWithServerTime();
        // below the minimum length (6) no value leaves the keyboard
        assertEquals("javascript:csii__InputContent('null','password_encrypted')", lastPageCall());

        kbd = openSecureKeyboard(activity, "password");
        type(kbd, "1");
        assertEquals("*", activity.safeEditText.getText().toString());
        activity.safeEditText.closeSAKbd();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(kbd.isFinishing());
        answerWithServerTime();
    }

    @Test
    public void theSecureFieldTellsItsFocusListenerAndItsKeyboardIgnoresAnotherAppsCloseCommand() throws Exception {
        List<Boolean> focus = new ArrayList<>();
        activity.safeEditText.setOnFocusChangeListener((View v, boolean hasFocus) -> focus.add(hasFocus));
        SAKbdActivity kbd = openSecureKeyboard(activity, "password");
        assertEquals(Collections.singletonList(true), focus);

        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(activity.getPackageManager()).installPackage(other);
        int handle = (Integer) field(field(kbd, "sakbd"), "kbd_handle");
        activity.createPackageContext(other.packageName, 0).sendBroadcast(new Intent("SAKBD.ACTION_EDIT.HANDLE_" + handle)
                .putExtra("SAKbdHandle", handle).putExtra("SAKbdCommand", "close"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(kbd.isFinishing());
    }

    @Test
    public void afterARotationATapAboveTheKeyboardsMarginClosesIt() throws Exception {
        SAKbdActivity kbd = openSecureKeyboard(activity, "password");
        RuntimeEnvironment.setQualifiers("+land");
        kbd.onConfigurationChanged(kbd.getResources().getConfiguration());
        // the margin above the keyboard that still counts as inside is a fifth of its height
        int height = ((View) field(kbd, "kbdView")).getLayoutParams().height;
        float y = (Integer) field(kbd, "phoneHeight") - height - height / 5 - 5;
        View root = (View) field(kbd, "rootLayout");
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, y, 0));
        assertTrue(kbd.isFinishing());
    }

    @Test
    public void aSecureFieldNotSetUpCanBeDestroyed() {
        new SAEditText(activity).onDestroy();
    }
}
