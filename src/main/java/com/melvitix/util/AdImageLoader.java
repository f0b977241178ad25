/*
 * Runnable that downloads one image, appends its Base64 text to MainActivity's shared list, then
 * increments that activity's completion counter.
 */
package com.melvitix.util;

import com.melvitix.mobilebank.MainActivity;

public final class AdImageLoader implements Runnable {
  final ImageUtils imageUtils;
  private String imageAddr;

  public AdImageLoader(ImageUtils imageUtils, String imageAddr)
  {
    this.imageUtils = imageUtils;
    this.imageAddr = imageAddr;
  }

  @Override
  public final void run()
  {
    System.out.println("网络下载_imageAddr->" + this.imageAddr);
    MainActivity.adimages.add(ImageUtils.downloadImageToCache(this.imageAddr));
    // The counter also rises when the download failed and an empty string was added.
    MainActivity.isTimeToshowAdImages ++;
    System.out.println("isTimeToshowAdImages->" + MainActivity.isTimeToshowAdImages);
  }
}
