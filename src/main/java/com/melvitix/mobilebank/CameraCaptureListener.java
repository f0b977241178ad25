/*
 * Dialog button handler. With an SD card mounted it starts the camera, saving the photo as
 * header.png under a package-named folder on external storage; without one it posts message
 * 20150114 with arg1 -1 and a notice text to the activity's handler.
 */
package com.melvitix.mobilebank;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;

import java.io.File;

import com.melvitix.core.model.DeviceInfo2;

final class CameraCaptureListener implements DialogInterface.OnClickListener {
    final MainActivity.MyJavaScriptInterface jsInterface;

    CameraCaptureListener(MainActivity.MyJavaScriptInterface jsInterface) {
        this.jsInterface = jsInterface;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        if (DeviceInfo2.isSdCardMounted()) {
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            File file = new File(Environment.getExternalStorageDirectory() + "/" + jsInterface.activity.getPackageName() + "/headershorcut/");
            file.mkdirs();
            // The camera writes the image to this file, and the result returns to the activity
            // under request code 2014110302.
            intent.putExtra("output", Uri.fromFile(new File(file, "header.png")));
            intent.putExtra("return-data", true);
            jsInterface.activity.startActivityForResult(intent, 2014110302);
            return;
        }
        Message msg = new Message();
        msg.what = 20150114;
        msg.arg1 = -1;
        msg.obj = "使用该功能需要SD卡";
        jsInterface.activity.handler.sendMessage(msg);
    }
}
