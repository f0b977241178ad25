/*
 * Web view client for the main page. It refuses pages with SSL errors and takes no action on load
 * errors. It sends tel: links to the dialer and loads every other link in the same view. When a
 * page finishes, it stops the load timer and hands off to the handler and a CookieThread.
 */
package com.melvitix.mobilebank;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class MainWebViewClient extends WebViewClient {
    final MainActivity activity;

    MainWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // pages with invalid certificates are not loaded
        handler.cancel();
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        // the page has loaded: the load timeout stops and the loading view goes (msg 0)
        if (activity.timer != null) {
            activity.timer.cancel();
        }
        activity.handler.sendEmptyMessage(0);
        // the page's session goes to the JSON requests
        new Thread(new CookieThread(activity)).start();
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A tel: link opens the dialer with the number filled in, without placing the call.
        if (url.startsWith("tel:")) {
            Intent call = new Intent("android.intent.action.DIAL", Uri.parse(url));
            activity.startActivity(call);
        } else {
            view.loadUrl(url);
        }
        // Returning true tells the web view the link is handled, so only the loadUrl above loads
        // it.
        return true;
    }
}
