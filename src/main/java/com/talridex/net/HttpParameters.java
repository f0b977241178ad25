package com.talridex.net;

import java.util.HashMap;

/**
 * A class for storing  all parameters used in making a request.
 */
public final class HttpParameters {
    private String urlStr;
    private HashMap headers;
    private byte[] postData;
    private int sessionHandle;
    private int httpMethod;
    private int notifyCallBack;
    public static final int GET = 0;
    public static final int POST = 1;

    /**
     * Create the httpParameter class
     * @param httpMethod The Httprequest method,it may be GET or POST
     * @param urlStr A String representing the URL
     * @param headers The headers to be used in this request
     * @param postData Post data in this request
     * @param sessionHandle httpconnection handle in this request
     * @param notifyCallBack Notification of these parameters
     */
    public HttpParameters(int httpMethod, String urlStr, HashMap headers,
            byte[] postData, int sessionHandle, int notifyCallBack) {
        this.httpMethod = httpMethod;
        this.urlStr = urlStr;
        this.headers = headers;
        this.postData = postData;
        this.sessionHandle = sessionHandle;
        this.notifyCallBack = notifyCallBack;
    }

    /**
     * Get the Httprequest method,it may be GET or POST
     * @return The Httprequest method, it may be GET or POST
     */
    public final int getHttpMethod() {
        return httpMethod;
    }

    /**
     * Set the URL
     * @param urlStr A String represent a URL
     */
    public final void setUrlStr(String urlStr) {
        this.urlStr = urlStr;
    }

    /**
     * Get the URL
     * @return A String represents a URL
     */
    public final String getUrlStr() {
        return urlStr;
    }

    /**
     * Get the HashMap used in this request
     * @return The object of HashMap used in this request
     */
    public final HashMap getHeaders() {
        return headers;
    }

    /**
     * Get the Post data in this request
     * @return The Post data being sent in this request
     */
    public final byte[] getPostData() {
        return postData;
    }

    /**
     * Get the http connection handle in this resquet
     * @return The http connection handle in this request
     */
    public final int getSessionHandle() {
        return sessionHandle;
    }

    /**
     * Get the Notification parameter of this request
     * @return The Notification parameter of this request
     */
    public final int getNotifyCallBack() {
        return notifyCallBack;
    }
}
