/*
 * Converts bitmaps to PNG bytes and Base64 text, and back from bytes. It also loads scaled-down
 * bitmaps with a two-pass decode that reads the image bounds first and picks a sample size.
 */
package com.melvitix.mobilebank;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BitmapUtils {
    /*
     * 将图片转换成字节数组
     */
    public static byte[] Bitmap2Bytes(Bitmap bm) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 is ignored by the encoder.
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);

        return baos.toByteArray();
    }

    /*
     * 将字节数组转换成图片
     */
    public static Bitmap Bytes2Bimap(byte[] b) {

        // An empty array gives null without decoding, while a null array throws on b.length.
        return b.length != 0 ? BitmapFactory.decodeByteArray(b, 0, b.length)
                : null;
    }

    /**
     * 将bitmap转换成base64编码
     */
    public static String bitmapToBase64(Bitmap bitmap) {

        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

                // ByteArrayOutputStream keeps its bytes after close, so toByteArray still works
                // here. The finally block closing it a second time has no effect.
                baos.flush();
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight) {
        // 源图片的高度和宽度
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // The sample size is the smaller of the two rounded ratios, so at least one side stays
        // near or above its target. For example, with 1920x2560 and a 480x800 target, the ratios
        // are round(4.0)=4 and round(3.2)=3, which gives 3.
        if (height > reqHeight || width > reqWidth) {

            // 计算出实际宽高和目标宽高的比率
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            // 一定都会大于等于目标的宽和高。
            inSampleSize = heightRatio <= widthRatio ? heightRatio : widthRatio;
        }
        // Returns 1 when the image already fits both limits; a zero reqWidth or reqHeight yields a
        // division by zero in float, which Math.round caps at Integer.MAX_VALUE.
        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources res,
                                                         int resId, int reqWidth, int reqHeight) {

        // 第一次解析将inJustDecodeBounds设置为true，来获取图片大小
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, the first decode only fills outWidth and outHeight and
        // allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        // 调用上面定义的方法计算inSampleSize值
        options.inSampleSize = calculateInSampleSize(options, reqWidth,
                reqHeight);
        // 使用获取到的inSampleSize值再次解析图片
        options.inJustDecodeBounds = false;
        // Returns null if the resource cannot be decoded.
        Bitmap bitmap = BitmapFactory.decodeResource(res, resId, options);

        return bitmap;
    }

    public static Bitmap getCompressedBitmap(String picturePath) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picturePath, options);
        // Targets at most about 480 wide and 800 tall; a missing or unreadable file makes both
        // decodes return null.
        options.inSampleSize = calculateInSampleSize(options, 480, 800);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(picturePath, options);
    }
}
