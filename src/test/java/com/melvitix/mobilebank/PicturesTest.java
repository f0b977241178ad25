/*
 * Exercises MainActivity's picture, contact-number and selection features through the page's
 * JavaScript interface under Robolectric. Each test makes a page call and answers, by hand, the
 * activities the app starts for a result, using shadowOf(main).receiveResult. It then checks the
 * javascript: URL the web view loaded last, read by page(). shoot and crop must run in that order:
 * shoot answers the camera by writing a PNG at the intent's output path, after which MainActivity
 * starts ClipPictureActivity, which crop runs and confirms.
 */
package com.melvitix.mobilebank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;

/** The page's pictures, contact numbers and selection dialog, from the page's CSII call. */
@RunWith(RobolectricTestRunner.class)
public class PicturesTest {
    private MainActivity main;
    private MainActivity.MyJavaScriptInterface csii;

    @Before
    public void startMain() {
        // Storage is mounted before the activity is built, because the header-photo test later
        // removes it to get the SD card refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        csii = AppLauncher.openPage(main);
    }

    private String page() {
        return AppLauncher.lastUrl(main);
    }

    /** Writes a 400x300 red picture, as the camera or gallery would leave it. */
    private static void picture(File file) throws Exception {
        // A 400x300 picture is landscape. The background test expects a portrait result, which
        // shows the crop reshaped the picture rather than copying it. Parent directories are
        // created because the output path may point into folders that do not exist yet.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /** Answers the camera MainActivity started with a picture in its output file. */
    private String shoot(int requestCode) throws Exception {
        page();
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(requestCode, camera.requestCode);
        // The output extra is the Uri MainActivity asked the camera to write to. The picture is
        // placed there before RESULT_OK is delivered with a null data intent.
        String path = ((Uri) camera.intent.getParcelableExtra("output")).getPath();
        picture(new File(path));
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        return path;
    }

    /** Runs the ClipPictureActivity MainActivity started, taps 确定 and hands back its answer. */
    private Intent crop(int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        // The clip screen is built from the exact intent MainActivity started, and clicking
        // R.id.sure must set result code 20141104. That code and the result intent are handed back
        // to main, and the started intent is returned so callers can check its extras.
        ClipPictureActivity clip = Robolectric.buildActivity(ClipPictureActivity.class, started.intent).setup().get();
        clip.findViewById(R.id.sure).performClick();
        assertEquals(20141104, shadowOf(clip).getResultCode());
        shadowOf(main).receiveResult(started.intent, 20141104, shadowOf(clip).getResultIntent());
        return started.intent;
    }

    @Test
    public void ownBackgroundIsPhotographedOrPickedCroppedToldToThePageAndKept() throws Exception {
        // Message 20150324 with "4" opens a choice dialog. Item 0 takes a photo (request
        // 2015032501), item 1 opens the gallery (2015032502), and the callback index 4 comes from
        // the message's argument.
        csii.sendMessage(20150324, 0, "4");
        page();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        String photo = shoot(2015032501);
        Intent clip = crop(2015032501);
        assertEquals(photo, clip.getStringExtra("photoPath"));
        assertTrue(clip.getIntExtra("width", 0) > 0 && clip.getIntExtra("height", 0) > 0);
        String path = Environment.getExternalStorageDirectory() + "/com.melvitix.mobilebank/selfbg/selfbg.png";
        assertEquals("javascript:csii__callback[4]('select','" + path + "')", page());
        Bitmap background = BitmapFactory.decodeFile(path);
        assertTrue(background.getHeight() > background.getWidth());

        // startMain() builds a new activity, so reading the same path and flag back shows they
        // were kept beyond the first instance.
        startMain();
        assertEquals(path, main.selfBgStore.load().getValue());
        assertEquals("true", main.selfBgStore.load().getFlag());

        // from the gallery: the picture's file goes to the background crop
        csii.sendMessage(20150324, 0, "4");
        page();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2015032502, gallery.requestCode);
        // Inserting into MediaStore gives a content Uri whose DATA column names a file path. The
        // picture is written at that path, and the crop must receive the file path, not the Uri.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri uri = main.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Cursor media = main.getContentResolver().query(uri, null, null, null, null);
        media.moveToFirst();
        File picked = new File(media.getString(media.getColumnIndex(MediaStore.Images.Media.DATA)));
        picture(picked);
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(uri));
        ShadowActivity.IntentForResult cropPicked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2015032502, cropPicked.requestCode);
        assertEquals(picked.getPath(), cropPicked.intent.getStringExtra("photoPath"));
        assertTrue(cropPicked.intent.getIntExtra("width", 0) > 0);
    }

    @Test
    public void aCameraAnswerWithoutAPictureEndsTheClipScreenWithoutAResult() throws Exception {
        csii.takeHeaderPhoto("2");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        page();
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        new File(((Uri) camera.intent.getParcelableExtra("output")).getPath()).delete(); // the camera saved none
        // With the output file deleted and invalid image data refused, decoding yields nothing,
        // and ClipPictureActivity finishes at once with RESULT_CANCELED.
        ShadowBitmapFactory.setAllowInvalidImageData(false); // no file decodes to null, as on a device
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        ClipPictureActivity clip = Robolectric.buildActivity(ClipPictureActivity.class, started.intent).setup().get();
        assertTrue(clip.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(clip).getResultCode());
    }

    @Test
    public void ownBackgroundIsDeleted() {
        // Item 2 of the same dialog deletes the background. The callback gets an empty path, the
        // stored value becomes empty and the flag "false".
        main.selfBgStore.save("/mnt/selfbg.png", "true");
        csii.sendMessage(20150324, 0, "6");
        page();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("javascript:csii__callback[6]('delete','')", page());
        assertEquals("", main.selfBgStore.load().getValue());
        assertEquals("false", main.selfBgStore.load().getFlag());
    }

    @Test
    public void headerPhotoComesBackCroppedOrTheSdCardIsAskedFor() throws Exception {
        csii.takeHeaderPhoto("2");
        // takeHeaderPhoto asks first through an alert, and the positive button goes on to the
        // camera. The header crop carries no width extra (0). Its result reaches callback 2 as
        // Base64 PNG text, and the substring drops the closing quote and parenthesis before
        // decoding. Equal width and height show the header came back square.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String photo = shoot(2014110302);
        Intent clip = crop(2014110302);
        assertEquals(photo, clip.getStringExtra("photoPath"));
        assertEquals(0, clip.getIntExtra("width", 0));
        String url = page();
        String prefix = "javascript:csii__callback[2]('0','";
        assertTrue(url, url.startsWith(prefix));
        byte[] png = Base64.decode(url.substring(prefix.length(), url.length() - 2), Base64.DEFAULT);
        Bitmap header = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(header.getWidth(), header.getHeight());

        // With storage removed, the same call answers callback 3 with '-1' and a message instead
        // of starting the camera.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        csii.takeHeaderPhoto("3");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("javascript:csii__callback[3]('-1','使用该功能需要SD卡')", page());
    }

    @Test
    public void theChosenNumberOfAContactReachesThePage() {
        // The index "5" set here is the csii__data slot named in the later androidGetValue URL,
        // and request code 2 is the contact pick.
        csii.setPhoneDataIndex("5");
        csii.sendMessage(34, 0, "1");
        page();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        RoboCursor phones = new RoboCursor();
        phones.setColumnNames(Arrays.asList(Phone.NUMBER));
        phones.setResults(new Object[][] {{"13800000001"}, {"13800000002"}});
        shadowOf(main.getContentResolver()).setCursor(Phone.CONTENT_URI, phones);
        Uri contact = Uri.parse("content://com.android.contacts/contacts/lookup/0r42/42");
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(contact));
        // The contact Uri's last segment, 42, must be the first selection argument of the phone
        // query. Both numbers then fill the dialog.
        assertEquals("42", phones.selectionArgs[0]);

        ListView list = (ListView) shadowOf((AlertDialog) main.phoneDialog).getView();
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("13800000002", ((TextView) row.findViewById(R.id.tvphonenum_list)).getText().toString());
        // Clicking row 1 sends the second number. Native_csGetNativePhone returns that number for
        // the argument "x", and the dialog closes.
        list.performItemClick(row, 1, 1);
        assertEquals("javascript:androidGetValue(\"CSII.Native_csGetNativePhone(csii__data[5])\")", page());
        assertEquals("13800000002", csii.Native_csGetNativePhone("x"));
        assertFalse(main.phoneDialog.isShowing());
    }

    @Test
    public void theSelectionDialogSendsTheChosenText() {
        // The comma-separated options become rows in order. Clicking position 1 sends its text to
        // callback 3 and dismisses the dialog.
        csii.showSelectDialog("活期,定期,理财", "3");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = (ListView) shadowOf(dialog).getView();
        View row = list.getAdapter().getView(1, null, list);
        list.performItemClick(row, 1, 1);
        assertEquals("javascript:csii__callback[3]('定期')", page());
        assertFalse(dialog.isShowing());
    }
}
