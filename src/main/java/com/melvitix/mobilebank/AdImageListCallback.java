/*
 * Handles the ad image list response. It reads every imageAddr from the MyList array, then for
 * each address either starts a background AdImageLoader download or reads a cached copy into the
 * shared MainActivity.adimages list as Base64, counting each added entry in
 * MainActivity.isTimeToshowAdImages. It then deletes cached files that no current address refers
 * to. It writes the owner's adImagelistLength, adImageUrl and isCachedImages fields as it goes, so
 * the activity sees its progress through them.
 */
package com.melvitix.mobilebank;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.melvitix.http.ResponseCallback;
import com.melvitix.util.AdImageLoader;
import com.melvitix.util.FileUtils;
import com.melvitix.util.ImageUtils;

final class AdImageListCallback extends ResponseCallback {
    final MainActivity owner;

    AdImageListCallback(MainActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void onError(int code, String message)
    {
        super.onError(code, message);
    }

    @Override
    public final void onResponse(JSONObject response)
    {
        super.onResponse(response);
        // 获得json对象，进行解析
        JSONObject json = response;
        System.out.println(json.toString());
        List<String> imagelist = new ArrayList<>();
        // The cache directory is CACHEPATH joined with CACHEPATHADIMAGE; mkdirs makes it if
        // absent, and its result is not checked.
        StringBuilder cachePathBuilder = new StringBuilder(String.valueOf(MainActivity.CACHEPATH))
                .append(File.separator)
                .append(MainActivity.CACHEPATHADIMAGE);
        String cachepath = cachePathBuilder.toString();
        File cacheDirectory = new File(cachepath);
        cacheDirectory.mkdirs();
        try {
            JSONArray imageArray;
            if ((imageArray = json.getJSONArray("MyList")) != null) {
                // The count is set before any image is read, and entries without imageAddr still
                // count because they become empty strings.
                this.owner.adImagelistLength = imageArray.length();
                for (int j = 0; j < imageArray.length(); j++) {
                    imagelist.add(imageArray.getJSONObject(j).optString("imageAddr", ""));
                }
            }
            new ImageUtils();
            // 读取图像，获得图像数据
            for (int j = 0; j<imagelist.size(); j++) {
                // owner.adImageUrl is overwritten on each pass, so after the loop it holds the
                // last address.
                this.owner.adImageUrl = imagelist.get(j);
                /// 检查图片url是否合法，并完成网络图片的存储和读取
                if ((this.owner.adImageUrl != null) && (!"".equals(this.owner.adImageUrl)) && (FileUtils.isNameAvailable(this.owner.adImageUrl, cacheDirectory))) {
                    // 直接从网络读取
                    new Thread(new AdImageLoader(new ImageUtils(), this.owner.adImageUrl)).start();
                } else if (FileUtils.isUsableDirectory(cacheDirectory)) {
                    System.out.println("----文件读取");
                    // 文件读取路径
                    String imageFile = this.owner.adImageUrl.substring((this.owner.adImageUrl.lastIndexOf("/") + 1));
                    String localimageFile = cachepath + File.separator + imageFile;
                    File file = new File(localimageFile);
                    // A cached file that is missing adds nothing and leaves the counter as it was.
                    if(file.exists() && file.isFile()){
                        MainActivity.adimages.add(ImageUtils.encodeFileToBase64(file));
                        this.owner.isCachedImages = true;
                        MainActivity.isTimeToshowAdImages++;
                    }
                } else {
                    // When neither branch applies, an empty string is still added and counted, so
                    // that entry still takes a slot in adimages.
                    this.owner.isCachedImages = true;
                    MainActivity.adimages.add("");
                    MainActivity.isTimeToshowAdImages++;
                }
            }

            // 清空失效缓存
            if (cacheDirectory.listFiles() != null) {
                File[] listfiles = cacheDirectory.listFiles();
                for (File curfile: listfiles) {
                    boolean existfile = false;
                    for (String image_url: imagelist) {
                        // A file is kept only if its name equals some address's last segment;
                        // directories never match.
                        if(curfile.isFile() && (curfile.getName().equals(image_url.substring((image_url.lastIndexOf("/") + 1))))) {
                            existfile = true;
                            break;
                        }
                    }
                    if (!existfile){
                        curfile.delete();
                    }
                }
            }
        } catch (Exception e) {
            // Any JSON or IO failure stops the remaining steps, including cache cleanup.
            e.printStackTrace();
        }

    }
}
