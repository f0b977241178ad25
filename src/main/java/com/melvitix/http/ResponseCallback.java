/*
 * Default receiver of HttpRequestTask results. onResponse ignores the JSON, and onError shows a
 * long toast using the context set through setContext, so subclasses override these methods to act
 * on a result.
 */
package com.melvitix.http;

import android.content.Context;
import android.widget.Toast;

import org.json.JSONObject;

public class ResponseCallback 
{
	private Context context;

	public void onResponse(final JSONObject response) 
	{
		
	}

	public void onError(final int statusCode, final String string) 
	{
		Toast.makeText(context, "与服务器通信失败请重试！", Toast.LENGTH_LONG).show();
	}
	
	public final ResponseCallback setContext(Context context)
	{
		this.context = context;
		return this;
	}
}
