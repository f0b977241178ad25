/*
 * Shows a searchable list of bank branches with a side A–Z index and a floating letter overlay.
 * onCreate wires the search box, list click handler and letter index listener, then fills allBanks
 * and filteredBanks from an XML file bundled in assets. It signals completion with handler message
 * 0. getBankInfo downloads branch XML over HTTP to external storage, stores the saved path in
 * shared preferences, and then runs the same asset parse. The overlay TextView is added to the
 * window manager in onCreate and removed in onStop.
 */
package com.melvitix.mobilebank;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvitix.config.ConfigReader;
import com.melvitix.core.model.BankInformation;
import com.melvitix.core.model.DeviceInfo2;
import com.melvitix.core.parser.BankInfoParser;
import com.melvitix.core.view.MyLetterListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.xml.sax.InputSource;

/**
 * 作为BankInformationActivity.java 银行服务网点类
 *
 */
public class BankInformationActivity extends Activity {

    // 存储键值对取值
    SharedPreferences preferences;

    // 键值对的文件名
    private String prefsName = "";
    private WindowManager windowManager;
    TextView overlayView;
    private MyLetterListView letterListView;
    EditText searchEditText;

    // 所有银行网点信息
    List allBanks;
    // 支持搜索的银行网点信息
    List filteredBanks;
    // 银行网点列表
    ListView bankListView;
    // 银行信息适配器
    BankInfoAdapter bankAdapter;

    // 显示定义的索引表
    String[] sectionLetters;
    // 显示定义的A~Z字典
    HashMap indexMap;

    // 句柄
    final Handler messageHandler = new BankInfoHandler(this);

    private Context appContext;

    /**
     * Read from the starting Intent's "displayItem" extra in onCreate; it is 0 when the extra is
     * missing but the bundle exists.
     */
    int displayItem;// 显示标识

    // 获取字符串的首字母（大写），非字母时返回"#"
    static String getFirstLetter(String str) {
        // Null or blank input and a first character that is not an ASCII letter all give "#". For
        // example, "bank" gives "B", "  china" gives "C" after trimming, and "9th" gives "#".
        if (str != null && str.trim().length() != 0) {
            char c = str.trim().substring(0, 1).charAt(0);
            // 判断首字符是否为英文字母
            Pattern pattern = Pattern.compile("^[A-Za-z]+$");
            // The pattern is tested against a one-character string, so it reduces to a single
            // ASCII-letter check; non-ASCII letters return "#".
            if (pattern.matcher(c + "").matches()) {
                return (c + "").toUpperCase();
            }
        }
        return "#";
    }

    // 从服务器下载银行网点信息
    public void getBankInfo() {

        // Makes a blocking network call, so it has to run off the main thread. Any failure is
        // printed and swallowed, leaving the lists as they were.
        try {

            // 获取手机银行银行网点URL
            String address = ConfigReader.getBankInfoUrl();

            URL httpUrl;// http
            HttpURLConnection http;// 打开一个链接，向服务器请求发送网络请求

            // 创建网络连接，并进行打开
            httpUrl = new URL(address);
            // Only a connect timeout of 10 seconds is set, so a slow server can still stall the
            // read for longer.
            http = (HttpURLConnection) httpUrl.openConnection();
            // 读取方式
            http.setRequestMethod("GET");
            // 设置连接超时时间
            http.setConnectTimeout(10000);

            // 创建银行信息存储路径
            if (http.getResponseCode() == 200) {
                // Runs only for HTTP 200; any other status writes nothing and skips
                // getBankInfoData.
                try {
                    InputStream inStream = http.getInputStream();

                    // 获取sd卡根目录
                    File root = Environment.getExternalStorageDirectory();
                    // 在sd卡根目录下创建应用目录
                    File sdDir = new File(root + "/"
                            + ConfigReader.getSDSourcePathName());
                    // mkdir creates a single level, so this relies on the storage root already
                    // existing.
                    if (!sdDir.exists()) {
                        // 创建目录
                        sdDir.mkdir();
                    }

                    // 在应用目录下创建文件夹bankInfo
                    File filels = new File(sdDir.getPath() + "/bankInfo");
                    if (!filels.exists()) {
                        filels.mkdir();
                    }

                    // 在"bankInfo"文件夹下创建"BankInformation.xml"文件
                    File saveFilsInfo = new File(filels.getPath() + "/"
                            + "BankInformation" + ".xml");
                    if (!saveFilsInfo.exists()) {
                        saveFilsInfo.createNewFile();
                    }

                    // 保存银行信息文件的sd卡路径
                    SharedPreferences.Editor editor = preferences.edit();
                    // The path is saved before the body is written. If the download then fails,
                    // the preference points at an empty or partial file.
                    editor.putString("BankInfoFileName",
                            saveFilsInfo.getPath());
                    editor.commit();

                    // 将下载的数据写入"bankInfo"文件夹下的"BankInformation.xml"文件
                    FileOutputStream outStream = new FileOutputStream(
                            saveFilsInfo);
                    // Reads the whole response into memory and writes it in one call, replacing
                    // whatever the file held before.
                    byte[] buffer = DeviceInfo2.readStream(inStream);
                    outStream.write(buffer);
                    outStream.close();

                    // This re-parses the bundled asset file, not the file just written.
                    getBankInfoData();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (MalformedURLException e1) { // 统一资源定位器->指向互联网”资源”的指针

            e1.printStackTrace();
        } catch (IOException e2) {

            e2.printStackTrace();
        } catch (Exception e3) {

            e3.printStackTrace();
        }
    }

    // 将银行信息进行解析
    public void getBankInfoData() {

        // Every branch with a non-null bankUrl is appended to both allBanks and filteredBanks.
        // Entries already in the lists stay, so a second call adds duplicates.
        try {

            // 从assets目录下读取文件
            InputStream inputStream = getSourceInputStream("bankinfo/bankinfo.xml");

            // 将字节流转换为字符流
            InputStreamReader inputStreamReader = new InputStreamReader(
                    inputStream, "utf-8");

            // 创建xml解析对象
            InputSource inSource = new InputSource(inputStreamReader);

            // 使用BankInfoParser解析
            BankInfoParser xmlParser = new BankInfoParser();
            // If the asset is missing, getSourceInputStream returns null, the reader constructor
            // throws, and the generic catch below handles it.
            List bankInfo = xmlParser.parseBankInfo(inSource);

            for (int i = 0; i < bankInfo.size(); i++) {

                // Entries without bankUrl are dropped from both lists, so they can never appear in
                // the list or in search results.
                if (((BankInformation) bankInfo.get(i)).bankUrl != null) {

                    allBanks.add((BankInformation) bankInfo.get(i));
                    filteredBanks.add((BankInformation) bankInfo.get(i));
                }
            }

        } catch (UnsupportedEncodingException e1) {

            e1.printStackTrace();
        } catch (Exception e) {

            e.printStackTrace();
        }

        // Sent after the try block, so the handler gets message 0 even when parsing failed and the
        // lists are still empty.
        messageHandler.sendEmptyMessage(0);
    }

    // 从本地assets下读取文件为字节流
    public InputStream getSourceInputStream(String paramString) {

        AssetManager am;
        InputStream is = null;// 字节流
        // Returns null instead of throwing when the asset cannot be opened, so callers must expect
        // null.
        try {
            // 从本地获取管理资源文件的实例
            am = appContext.getResources().getAssets();
            is = am.open(paramString);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return is;
    }

    // 所有银行网点的活动定义
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 关联活动
        super.onCreate(savedInstanceState);
        // 获取上下文
        appContext = this.getApplicationContext();
        setContentView(R.layout.bank_info);

        // 获取配置文件
        prefsName = ConfigReader.getSharedPreferencesName();

        // 获取传入的显示标识
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Requires the starting Intent to carry extras; if getExtras returns null, this line
        // throws and the activity fails to start.
        displayItem = bundle.getInt("displayItem");

        // The lists must exist before getBankInfoData runs below, since it appends to them
        // directly.
        allBanks = new ArrayList();
        filteredBanks = new ArrayList();

        // 打开存储键值对的文件
        preferences = getSharedPreferences(prefsName, MODE_APPEND);

        // 与编辑银行信息视图相关联
        searchEditText = (EditText) findViewById(R.id.search_et);
        searchEditText.addTextChangedListener(new SearchTextWatcher(this));

        // 与银行网点列表相关联
        bankListView = (ListView) findViewById(R.id.bankinfo_lv);
        bankListView.setOnItemClickListener(new MenuAddClickListener(this));

        // 与字典列表相关联
        letterListView = (MyLetterListView) findViewById(R.id.MyLetterListView01);
        letterListView
                .setOnLetterChangedListener(new AlphaScrollListener(this));
        // indexMap starts empty here; this class does not fill it in the code shown.
        indexMap = new HashMap();
        // 获取银行网点信息
        getBankInfoData();

        // 滚动实现
        overlayHider = new AlphaHideRunnable(
                this);
        // 字母提示视图
        overlayView = (TextView) LayoutInflater.from(this).inflate(
                R.layout.overlay, null);
        overlayView.setBackgroundColor(Color.TRANSPARENT);
        overlayView.setVisibility(View.INVISIBLE);
        // With these flags the overlay neither takes focus nor receives touches, so the list and
        // index underneath keep getting input.
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION, flags,
                PixelFormat.TRANSLUCENT);
        windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        // The overlay is added once per onCreate, and onStop removes it.
        windowManager.addView(overlayView, lp);

    }

    // 移除字母提示视图
    @Override
    protected void onStop() {
        super.onStop();
        // Checking getParent avoids removing a view that is not attached, which would make
        // removeView throw.
        if (windowManager != null && overlayView.getParent() != null) {
            windowManager.removeView(overlayView);
        }
    }

    /**
     * Created in onCreate and used to hide the letter overlay after index scrolling.
     */
    AlphaHideRunnable overlayHider;

}
