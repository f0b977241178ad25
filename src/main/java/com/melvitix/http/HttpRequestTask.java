/*
 * Runs one HTTP request as an Android AsyncTask and delivers the parsed JSON to a ResponseCallback
 * on the main thread. onPreExecute checks connectivity, fills in a default callback and prefixes
 * the recipient to the url. doInBackground calls executeRequest, which sends a form POST, JSON
 * POST or GET. onPostExecute parses the body, calls onResponse or onError, then release clears
 * references. The JSESSIONID cookie is kept in a static field, so an id set by one task is also
 * sent by later tasks that were given an empty id.
 */
package com.melvitix.http;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class HttpRequestTask extends AsyncTask
{
	private Context context;
	private String url;
	private Map params;
	private ProgressDialog progressDialog;
	/**
	 * -10000 means no HTTP status has been read yet. It reaches onError unchanged when the network
	 * check fails or no response arrives.
	 */
	private int statusCode = -10000;
	private String progressMessage;
	private ResponseCallback callback;
	private int requestType;
	private JSONObject jsonBody;
	private String logTag;
	private boolean debug = false;
	private static String sessionCookie = "";
	private boolean showProgress = false;
	private String recipient ="";
	private String sessionId ="";
	private String resultMessage;
	
	//构造方法
	public HttpRequestTask(String sessionId,Context context, String url, Map params, String recipient,ResponseCallback callback)
	{
		this.context = context;
		this.url = url;
		this.params = params;
		this.requestType = 0;
		this.callback = callback;
		this.showProgress = false;
		this.recipient = recipient;
		this.sessionId = sessionId;
	}

	/**
	 * Runs on the background thread. requestType 0, which the constructor always sets, posts
	 * either a form or jsonBody, and 1 sends a GET. Any other value leaves the result null, which
	 * onPostExecute reports as an error.
	 */
	private String executeRequest() 
	{
		String response = null;
		
		this.logTag = this.context.getClass().getSimpleName();
		try 
		{
			//根据请求类型判断执行POST还是GET操作
			switch (this.requestType) 
			{			
				case 0:
					if (this.jsonBody == null) 
					{
						response = postForm(this.context, this.url, this.params);
					} 
					else 
					{
						response = postJson(this.context, this.url,this.jsonBody);
					}					
					break;
				
				case 1:
					response = getWithParams(this.context, this.url, this.params);
					break;
					
				default:
					break;
			}
		} 
		catch (Exception e) 
		{
			// Any exception leaves response null and stores its message in resultMessage.
			e.printStackTrace();
			this.resultMessage = e.getMessage();
		} 
		finally 
		{
			//调试打印返回数据
			if (this.debug) 
			{
				Log.d(this.logTag, "Status code : " + this.statusCode + "\n"+ "Msg : " + this.resultMessage + "\n"
								+ "Result  : \t" + response);
			}
		}
		return response;
	}

	private String postForm(Context context, String url, Map params) throws IOException
	{
		HttpPost mPost = new HttpPost(url);
		try 
		{
			if(!"".equals(this.sessionId))
			{
				// Only a non-empty id replaces the shared cookie; an empty id keeps whatever
				// cookie an earlier task stored.
				HttpRequestTask.sessionCookie = "JSESSIONID="+this.sessionId;
			} 
			mPost.setHeader("Cookie", HttpRequestTask.sessionCookie);
			mPost.setHeader("Accept", "application/json, text/plain, */*");
			
			// 设置參数
			mPost.setEntity(new UrlEncodedFormEntity(
					NameValueConverter.toNameValuePairs(params), HTTP.UTF_8));
			HttpResponse httpResponse = HttpUtil.executePost(context, mPost);
			return readResponse(httpResponse);
		} 
		catch (Exception e) 
		{
			mPost.abort();
			// Rethrowing the general Exception compiles because the try body throws only
			// IOException and unchecked exceptions, so the declared throws clause still holds.
			throw e;			
		} 
		finally 
		{
			// Abort also runs on success, after readResponse has copied the body into a string, so
			// the connection is released on every path.
			mPost.abort();
		}
	}

	private String postJson(Context context, String url, JSONObject jsonBody) throws IOException
	{
		HttpPost mPost = new HttpPost(url);
		try 
		{
			mPost.setHeader("Cookie", HttpRequestTask.sessionCookie);
			mPost.setHeader("Content-Type", "application/json;charset=UTF-8");
			mPost.setHeader("Accept", "application/json, text/plain, */*");
			mPost.setEntity(new StringEntity(jsonBody.toString(),HTTP.UTF_8));
			HttpResponse httpResponse = HttpUtil.executePost(context, mPost);
			return readResponse(httpResponse);
		}
		catch (Exception e) 
		{
			mPost.abort();
			throw e;
		} 
		finally 
		{
			mPost.abort();
		}
	}

	private String readResponse(HttpResponse response) throws IOException
	{
		String result = "";

		// A null response and any status other than 200 both throw, so executeRequest catches the
		// exception and returns null. For example, a 404 gives a message ending in 404.
		if (response == null) 
		{
			throw new NullPointerException("HttpStatusCode is  "+ this.statusCode);
		} 
		else 
		{
			this.statusCode = response.getStatusLine().getStatusCode();
			if (this.statusCode == HttpStatus.SC_OK) 
			{
				HttpEntity entity = response.getEntity();
				result = EntityUtils.toString(entity == null ? null: new BufferedHttpEntity(entity), HTTP.UTF_8);
			} 
			else 
			{
				throw new NullPointerException("HttpStatusCode is  "+ this.statusCode);
			}
		}

		return result;
	}

	private String getWithParams(Context context, final String url, final Map params) throws IOException
	{
		String fullUrl = url;
		ArrayList nvps = NameValueConverter.toNameValuePairs(params);
		// With params {BankId=7} the address becomes url?BankId=7. The pairs follow the map's
		// iteration order.
		if (nvps != null) 
		{
			String convertParams = URLEncodedUtils.format(nvps, HTTP.UTF_8);
			fullUrl = fullUrl + "?" + convertParams;
		}
		HttpGet mGet = new HttpGet(fullUrl);
		 
		try 
		{
			if(!"".equals(this.sessionId))
			{
				HttpRequestTask.sessionCookie = "JSESSIONID="+this.sessionId;
			}
			mGet.setHeader("Cookie", HttpRequestTask.sessionCookie);
			mGet.setHeader("Accept", "application/json, text/plain, */*");
			HttpResponse httpResponse = HttpUtil.executeGet(context, mGet);
			return readResponse(httpResponse);
		} 
		catch (Exception e) 
		{
			mGet.abort();
			throw e;			
		} 
		finally 
		{
			mGet.abort();
		}
	}

	/**
	 * Dismisses any dialog and drops the callback, params and context, so the finished task keeps
	 * none of them.
	 */
	private void release() 
	{
		if (this.progressDialog != null)
		{
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}
		
		this.callback = null;
		this.params = null;
		this.context = null;
		
		Runtime.getRuntime().gc();
	}

	@Override
	protected final Object doInBackground(Object... arg0) 
	{
		return executeRequest();
	}

	@Override
	protected final void onPostExecute(final Object result) 
	{
		super.onPostExecute(result);
		
		// A null context or a finishing Activity leaves no one to receive the result, so the task
		// only cleans up and never calls the callback.
		if (this.context == null) 
		{
			release();
		} 
		else if (this.context instanceof Activity && ((Activity) this.context).isFinishing()) 
		{
			release();
		} 
		else 
		{
			//服务端连接不上
			if (result == null) 
			{
				// A null result covers timeouts, IO errors and non-200 statuses alike; statusCode
				// tells them apart only when a response was read.
				this.callback.onError(this.statusCode, "连接超时,请稍后再试");
				release();
			} 
			else 
			{
				try 
				{
					JSONObject json = new JSONObject((String) result);
				
					this.callback.onResponse(json);
				} 
				catch (JSONException e) 
				{
					// A body that is not valid JSON is dropped without calling either callback
					// method.
					release();
					return;
				}
				release();
			}
		}
	}

	/*判断服务上连接与否，判断是否要进度对话框显示*/
	@Override
	protected final void onPreExecute() 
	{
		super.onPreExecute();
		
		// Runs on the main thread before the request. A missing callback is replaced by the
		// default ResponseCallback, whose onError shows a toast, and the context is attached in
		// either case.
		this.callback = this.callback == null ? new ResponseCallback().setContext(this.context) : this.callback.setContext(this.context);
		
		NetworkInfo networkInfo = ((ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		
		// No active network, or one that is not available, ends the task here. cancel(true) makes
		// AsyncTask call onCancelled instead of onPostExecute, so this onError is the only report.
		if (networkInfo != null? !networkInfo.isAvailable(): true) 
		{
			System.out.println("无网络，请检查网络连接");
			this.callback.onError(this.statusCode, "无网络，请检查网络连接");
			cancel(true);
			release();
		} 
		else 
		{
			this.resultMessage = (url + " was sent to "+ this.recipient + " successfully!");
			// Recipient "base/" and page "login" give "base/login", so recipient must carry its
			// own trailing separator.
			this.url = (this.recipient + this.url);
			// A progress dialog appears only when a message is set, showProgress is true and the
			// context is an Activity that is not finishing.
			if (this.progressMessage != null
					&& this.context instanceof Activity
					&& !((Activity) this.context).isFinishing()
					&& this.showProgress) 
			{
				this.progressDialog = new ProgressDialog(this.context);
				this.progressDialog.setMessage(this.progressMessage);
				this.progressDialog.setCancelable(false);
				this.progressDialog.show();
			}
		}
	}
}
