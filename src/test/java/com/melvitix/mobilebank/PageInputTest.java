package com.melvitix.mobilebank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.melvitix.keyevent.KeyInjector;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Native input over the page's fields: msg 9 from the page, the system keyboard, msgs 10-13 and 3, key injection. */
@RunWith(RobolectricTestRunner.class)
public class PageInputTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MainActivity.MyJavaScriptInterface csii;

    @Before
    public void openThePage() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // the local web server is up: msg 22 loads the page with CSII
        activity.sendBroadcast(new Intent(activity.webServer_action));
        shadowOf(Looper.getMainLooper()).idle();
        csii = (MainActivity.MyJavaScriptInterface) shadowOf(activity.webView).getJavascriptInterface("CSII");
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    private void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(what, condition.getAsBoolean());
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

        // msg 3: the tap again at the point the overlay saw, then one outside the page
        int[] overlay = new int[2];
        int[] root = new int[2];
        activity.inputOverlay.getLocationInWindow(overlay);
        activity.rootLayout.getLocationInWindow(root);
        assertEquals(4, pageTouches.size());
        float[][] expected = {{150, 300 - overlay[1] - root[1]}, {150, 300 - overlay[1] - root[1]}, {-100, -100}, {-100, -100}};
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
}
