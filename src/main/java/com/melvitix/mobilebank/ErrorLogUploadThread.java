/*
 * Background thread that reports a client error. It builds a semicolon-separated record of the
 * message, device type, model, SDK level and local time, URL-encodes it as UTF-8, and sends it as
 * the Message parameter of a GET to ClientErrorLog.do on the configured server. A 200 response
 * body is only printed, and any failure ends in a printed stack trace.
 */
package com.melvitix.mobilebank;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import com.melvitix.config.ConfigReader;
import com.melvitix.core.model.DeviceInfo2;

final class ErrorLogUploadThread extends Thread {
    final MainActivity activity;
    private final String message;

    ErrorLogUploadThread(MainActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void run() {
        String url;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            Date date = new Date();
            StringBuilder sb = new StringBuilder();
            sb.append("Message=");
            // Spaces and dots are stripped, e.g. "Null ptr.x" becomes "Nullptrx"; a null message
            // throws here and nothing is sent.
            sb.append(this.message.replace(" ", "").replace(".", "")).append(";");
            // A null device type or model is written as "unknow", and spaces are removed
            // otherwise.
            String deviceType = DeviceInfo2.getDeviceType() == null ? "unknow" : DeviceInfo2.getDeviceType().replace(" ", "");
            sb.append("DeviceType-" + deviceType + ";");
            String model = DeviceInfo2.getModel() == null ? "unknow" : DeviceInfo2.getModel().replace(" ", "");
            sb.append("Model-" + model + ";");
            sb.append("AndroidSDKVersion-" + DeviceInfo2.getSdkVersion() + ";").append("Time-" + format.format(date));
            // The "Message=" prefix is cut off so only the record is encoded; it ends with
            // Time-yyyyMMddHHmmss and has no trailing semicolon.
            String path = "/pmbweb1/ClientErrorLog.do?Message=" + URLEncoder.encode(sb.substring("Message=".length()), "UTF-8");
            url = ConfigReader.getUrlServerIp() + path;
            HttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(new HttpGet(url));
            if (response.getStatusLine().getStatusCode() == 200) {
                String result = EntityUtils.toString(response.getEntity());
                System.out.println(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
