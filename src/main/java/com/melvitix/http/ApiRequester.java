/*
 * Builds the form parameters for three kinds of server request and starts one HttpRequestTask per
 * call, passing the current session id, the context and the caller's callback. Every call puts
 * BankId, _locale and CientType into a fresh map, and the image and province variants add imgType
 * or ProvinceCode. The task joins recipient and page into the final address before sending, so
 * recipient is the base and page is what follows it.
 */
package com.melvitix.http;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

public final class ApiRequester 
{
	/**
	 * Each call fills a new map and hands it to its task, so a later call leaves the values of a
	 * pending task alone.
	 */
	private ConcurrentHashMap params;
	private Context context;
	private String sessionId;
	
	public ApiRequester(Context context)
	{
		this.params = new ConcurrentHashMap();
		this.context = context;
	}
	
	/**
	 * The id is copied into each task when the task is built, so it must be set before the send
	 * call it should apply to.
	 */
	public final void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public final void sendRequest(String recipient,String page,String bankId,String locale,String clientType,ResponseCallback callback)
	{
		this.params = new ConcurrentHashMap();
		// ConcurrentHashMap rejects null keys and values, so a null bankId, locale or clientType
		// makes put throw NullPointerException before any task starts.
		this.params.put("BankId", bankId);
		this.params.put("_locale", locale);
		this.params.put("CientType", clientType);
		System.out.println("paramas:"+this.params.toString());
		// AsyncTask.execute must be called on the main thread, and a task instance can be executed
		// only once, hence a new task per call.
		new HttpRequestTask(sessionId, this.context,page, this.params, recipient, callback).execute(new Void[0]);
	}

	//图片下载专用方法
	public final void sendImageRequest(String recipient,String page,String bankId,String imgType,String locale,String clientType,ResponseCallback callback)
	{
		this.params = new ConcurrentHashMap();
		this.params.put("BankId", bankId);
		this.params.put("imgType", imgType);
		this.params.put("_locale", locale);
		this.params.put("CientType", clientType);
		System.out.println("paramas:"+this.params.toString());
		System.out.println("url:"+page);
		System.out.println("bankurl:"+recipient);

		new HttpRequestTask(sessionId, this.context,page, this.params, recipient, callback).execute(new Void[0]);
	}
	// 省级目录下载专用方法
	public final void sendProvinceRequest(String provinceCode,String recipient,String page,String bankId,String locale,String clientType,ResponseCallback callback)
	{
		this.params = new ConcurrentHashMap();
		this.params.put("ProvinceCode", provinceCode);
		this.params.put("BankId", bankId);
		this.params.put("_locale", locale);
		this.params.put("CientType", clientType);
		System.out.println("paramas:"+this.params.toString());
		new HttpRequestTask(sessionId, this.context,page, this.params, recipient, callback).execute(new Void[0]);
	}
}
