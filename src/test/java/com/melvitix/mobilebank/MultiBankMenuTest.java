/*
 * Tests GridViewActivity and BankInformationActivity through the shared preferences they read. A
 * bank-id key such as "0105" holds that bank's slot on the grid, with 0 meaning removed; "AddIp"
 * holds the server address and "NewVersion" a flag. Each test writes preferences before building
 * the activity, then drives taps, long presses, the letter bar and dialogs. It checks tile names,
 * started intents and the stored values. Views reflect an action only after idle() runs the main
 * thread's pending messages.
 */
package com.melvitix.mobilebank;

import static com.melvitix.mobilebank.AppLauncher.idle;
import static com.melvitix.mobilebank.AppLauncher.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.melvitix.config.ConfigReader;
import com.melvitix.core.view.MyLetterListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The multi-bank menu: GridViewActivity and BankInformationActivity over assets/bankinfo/bankinfo.xml. */
@RunWith(RobolectricTestRunner.class)
public class MultiBankMenuTest {

    /**
     * The same preferences file the activities read, so values written here decide what they show.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences(ConfigReader.getSharedPreferencesName(), Context.MODE_PRIVATE);
    }

    /**
     * Idles first, so pending grid updates are laid out before the children are read.
     */
    private static GridView grid(ActivityController<GridViewActivity> c) {
        idle();
        return (GridView) c.get().findViewById(R.id.gridview);
    }

    /**
     * Returns the dialog so a later check can tell whether a new one was shown.
     */
    private static AlertDialog confirm(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    /**
     * The bar is split into 27 equal rows, and the touch lands in the middle of row letter: letter
     * 3 gives y = height × 3.5 / 27 and shows "C", so row 1 is "A" and row 24 is "X".
     */
    private static void touch(View view, int action, int letter) {
        long now = SystemClock.uptimeMillis();
        float y = view.getHeight() * (letter + 0.5f) / 27;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.getWidth() / 2f, y, 0));
    }

    @Test
    public void gridShowsTheAddedBanksInTheirSlotsThenTheAddTile() throws Exception {
        // Slot values set the order: "0105" in slot 1 comes before "0102" in slot 2, followed by
        // the add tile with an empty name.
        prefs().edit().putInt("0105", 1).putInt("0102", 2).commit();
        Activity menu = AppLauncher.launch("GridViewActivity");
        idle();
        GridView grid = (GridView) menu.findViewById(R.id.gridview);

        assertEquals(Arrays.asList("海湾银行", "安达银行", ""), names(grid, R.id.item_tv));
        ImageView addTile = (ImageView) grid.getChildAt(2).findViewById(R.id.item_img);
        // getCreatedFromResId shows that the tile's image was made from add_icon, not merely that
        // some image is set.
        assertEquals(R.drawable.add_icon, shadowOf(addTile.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void addTileOpensTheSearchableListWhoseChoiceLandsOnTheGrid() {
        // With one bank in slot 1, the add tile is at position 1.
        prefs().edit().putString("AddIp", "http://127.0.0.1:8088").putInt("0102", 1).commit();
        ActivityController<GridViewActivity> controller = Robolectric.buildActivity(GridViewActivity.class).setup();
        GridView grid = grid(controller);
        grid.performItemClick(grid.getChildAt(1), 1, 1);

        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(BankInformationActivity.class.getName(), intent.getComponent().getClassName());
        BankInformationActivity picker = Robolectric.buildActivity(BankInformationActivity.class, intent).setup().get();
        idle();
        ListView list = (ListView) picker.findViewById(R.id.bankinfo_lv);
        EditText search = (EditText) picker.findViewById(R.id.search_et);
        // All six banks of the asset are listed before any filtering.
        assertEquals(6, list.getAdapter().getCount());

        search.setText("海");
        idle();
        assertEquals(Arrays.asList("海湾银行", "星海银行"), names(list, R.id.item_name));
        // Clearing the search brings back the full list.
        search.setText("");
        idle();
        assertEquals(6, list.getAdapter().getCount());

        MyLetterListView bar = (MyLetterListView) picker.findViewById(R.id.MyLetterListView01);
        touch(bar, MotionEvent.ACTION_DOWN, 3);
        assertEquals("C", picker.overlayView.getText().toString());
        // Moving to row 24 updates the overlay and selects list position 5, the row that letter
        // leads to in this data.
        touch(bar, MotionEvent.ACTION_MOVE, 24);
        assertEquals("X", picker.overlayView.getText().toString());
        assertEquals(View.VISIBLE, picker.overlayView.getVisibility());
        assertEquals(5, list.getSelectedItemPosition());
        touch(bar, MotionEvent.ACTION_UP, 24);
        // Releasing the bar hides the overlay within 1.5 s of the main thread's clock.
        AppLauncher.idleFor(1500);
        assertEquals(View.GONE, picker.overlayView.getVisibility());

        search.setText("星海");
        idle();
        list.performItemClick(list.getChildAt(0), 0, 0);
        confirm("确定添加到主菜单?");
        assertTrue(picker.isFinishing());
        // The grid is only reread on resume; the new bank takes the slot after "0102", and the add
        // tile moves to last.
        controller.pause().resume();
        assertEquals(Arrays.asList("安达银行", "星海银行", ""), names(grid(controller), R.id.item_tv));
    }

    @Test
    public void tappingABankAsksForTheServerFirstThenOpensItsAddress() {
        // No "AddIp" is stored, so tapping a bank starts nothing and shows the dialog asking for a
        // server.
        prefs().edit().putInt("0105", 1).putInt("0102", 2).commit();
        ActivityController<GridViewActivity> controller = Robolectric.buildActivity(GridViewActivity.class).setup();
        GridView grid = grid(controller);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // With an address stored, the bank URL is AddIp + "/pmbweb/index.html?BankId=" + the bank
        // id: "0105" gives the URL checked below.
        prefs().edit().putString("AddIp", "http://127.0.0.1:8088").putBoolean("NewVersion", false).commit();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8088/pmbweb/index.html?BankId=0105", intent.getStringExtra("bankUrl"));
        assertEquals("http://127.0.0.1:8088", intent.getStringExtra("bankIp"));

        MainActivity bank = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // initWebView is called directly, and it loads bankUrl and sets WEBBANKURL to AddIp +
        // "/pmbweb1/".
        bank.initWebView();
        assertEquals("http://127.0.0.1:8088/pmbweb/index.html?BankId=0105", shadowOf(bank.webView).getLastLoadedUrl());
        assertEquals("http://127.0.0.1:8088/pmbweb1/", MainActivity.WEBBANKURL);
    }

    /** A finger held on the grid's cell past the long-press time, then lifted. */
    private static void longPress(GridView grid, int position) {
        View cell = grid.getChildAt(position);
        float x = cell.getLeft() + cell.getWidth() / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Waiting past the tap timeout plus the long-press timeout lets the long press fire while
        // the finger is still down; the extra 100 ms is a margin.
        AppLauncher.idleFor(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100);
        // ACTION_UP keeps the same down time, so the grid sees one gesture.
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void longPressAsksThenRemovesThatBankButNotTheAddTileAndOpensNothing() {
        prefs().edit().putString("AddIp", "http://127.0.0.1:8088").putBoolean("NewVersion", false)
                .putInt("0105", 1).putInt("0102", 2).commit();
        ActivityController<GridViewActivity> controller = Robolectric.buildActivity(GridViewActivity.class).setup();
        GridView grid = grid(controller);

        longPress(grid, 0);
        AlertDialog asked = confirm("是否删除？");
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        // Removal writes slot 0 for the bank instead of deleting its key.
        assertEquals(0, prefs().getInt("0105", -1));
        assertEquals(Arrays.asList("安达银行", ""), names(grid(controller), R.id.item_tv));

        // Position 1 is now the add tile, so no new dialog appears and the latest stays the one
        // already confirmed.
        longPress(grid, 1);
        assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void serverDialogRefusesAnEmptyAddressThenStoresAddressAndVersion() {
        ActivityController<GridViewActivity> controller = Robolectric.buildActivity(GridViewActivity.class).setup();
        // Menu item 1 opens the server dialog.
        shadowOf(controller.get()).clickMenuItem(1);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText address = (EditText) dialog.findViewById(R.id.editTextAddr);

        // A scheme with no host counts as empty: a toast is shown, nothing is stored, and the
        // dialog stays attached.
        address.setText("https://");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("服务器参数不能为空！", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("AddIp"));
        assertTrue(dialog.getWindow().getDecorView().isAttachedToWindow());

        address.setText("http://127.0.0.1:8088");
        ((RadioButton) dialog.findViewById(R.id.radio1)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("http://127.0.0.1:8088", prefs().getString("AddIp", "IsNull"));
        assertFalse(prefs().getBoolean("NewVersion", true));
        // A valid address closes the dialog after saving.
        assertFalse(dialog.getWindow().getDecorView().isAttachedToWindow());
    }
}
