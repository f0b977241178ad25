/*
 * Holds one shared Apache HttpClient, configured once in the static initializer, and runs GET and
 * POST requests on it for HttpRequestTask. Before each request it checks the system proxy setting:
 * with a proxy host set, it routes through that proxy. Without one, it removes any proxy an
 * earlier request left in the shared parameters. Proxy state lives in the one client's parameters,
 * so each request's route depends on what the previous request applied.
 */
package com.melvitix.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.text.TextUtils;

import java.io.IOException;
import java.security.KeyStore;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * 对HttpClient再一次封装
 * 
 * 处理代理请求问题
 * 
 * 处理https请求问题
 * 
 */
public final class HttpUtil 
{
	private static DefaultHttpClient httpClient;
	
	static 
	{
		HttpParams params = new BasicHttpParams();
		
		// This 1000 ms timeout bounds the wait for a free pooled connection and is separate from
		// the connect and read timeouts below.
		ConnManagerParams.setTimeout(params, 1000);
		
		ConnPerRouteBean connPerRoute = new ConnPerRouteBean(10);
		// At most 10 connections per route and 30 in total; further requests wait for a free
		// connection up to the 1000 ms pool timeout.
		ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
		ConnManagerParams.setMaxTotalConnections(params, 30);
		
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		// Stale checking is off, and with redirects off below, a 3xx status reaches readResponse,
		// which treats any code other than 200 as a failure.
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		// 不redirect    
		HttpClientParams.setRedirecting(params, false);
		HttpProtocolParams.setUserAgent(params, "Android client");

		// 读取数据超时
		HttpConnectionParams.setSoTimeout(params, 120000);
		// 连接超时
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		// 设置是否使用Nagle算法
		HttpConnectionParams.setTcpNoDelay(params, true);
		// 设置Socket缓冲区
		HttpConnectionParams.setSocketBufferSize(params, 10*1024);

		// Plain http uses port 80 by default. https is added below only if building the TLS
		// factory succeeds; otherwise the empty catch leaves http as the only registered scheme.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));

		try 
		{
			KeyStore trustStore = KeyStore.getInstance(KeyStore
					.getDefaultType());
			// Loading with a null stream creates an empty key store. TlsSocketFactory passes it to
			// its superclass but makes its sockets from its own SSLContext.
			trustStore.load(null, null);

			SSLSocketFactory sf = new TlsSocketFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			schemeRegistry.register(new Scheme("https", sf, 443));
		} 
		catch (Exception e) 
		{
		}

		// The thread-safe manager lets tasks running at the same time share the one client.
		ClientConnectionManager ccm = new ThreadSafeClientConnManager(params,
				schemeRegistry);

		httpClient = new DefaultHttpClient(ccm, params);
	}

	public static HttpResponse executeGet(Context context, HttpGet httpGet) throws IOException
	{

		HttpResponse response = null;
		
		// On Wi-Fi with a system proxy, the current proxy is set in the params. Otherwise with a
		// proxy, it is set unless it is already the one in use. With no proxy, any proxy left by an
		// earlier call is removed.
		if (isWifi(context) && hasSystemProxy())
		{
			useSystemProxy();
			response = httpClient.execute(httpGet);
		}
		else if (!isWifi(context) && hasSystemProxy())
		{
			ensureProxy();
			response = httpClient.execute(httpGet);
		} 
		else 
		{
			// 无代理代理设定为空
			if (httpClient.getParams().getParameter(ConnRoutePNames.DEFAULT_PROXY) != null) 
			{
				httpClient.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
			}
			response = httpClient.execute(httpGet);
		}
		
		return response;
	}

	public static HttpResponse executePost(Context context, HttpPost httpPost) throws IOException
	{
		HttpResponse response = null;
		if (isWifi(context) && hasSystemProxy())
		{
			useSystemProxy();
			response = httpClient.execute(httpPost);
		} 
		else if (!isWifi(context) && hasSystemProxy()) 
		{
			ensureProxy();
			response = httpClient.execute(httpPost);
		} 
		else 
		{
			// 无代理
			// 先将原生的去掉
			if (httpClient.getParams().getParameter(ConnRoutePNames.DEFAULT_PROXY) != null) 
			{
				httpClient.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
			}
			response = httpClient.execute(httpPost);
		}
		
		return response;
	}

	/**
	 * Sets the current system proxy in the client's parameters, keeping its other settings.
	 */
	private static void useSystemProxy() 
	{
		if (httpClient.getParams().getParameter(ConnRoutePNames.DEFAULT_PROXY) != null)
		{
			httpClient.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
		}
		
		String proxyHost = Proxy.getDefaultHost();
		int proxyPort = Proxy.getDefaultPort();
		HttpHost proxy = new HttpHost(proxyHost, proxyPort);
		HttpParams params = httpClient.getParams();
		params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		// setParams stores back the same object that was just changed, so the proxy entry is
		// already in place before this call.
		httpClient.setParams(params);
	}

	/**
	 * Returns true only when an active network exists and its type is Wi-Fi; no active network
	 * counts as not Wi-Fi.
	 */
	private static boolean isWifi(Context mContext) 
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) 
		{
			return true;
		}
		
		return false;
	}

	private static boolean hasSystemProxy() {
		// A null or empty default host means no proxy is configured.
		return !TextUtils.isEmpty(android.net.Proxy.getDefaultHost());

	}

	private static void ensureProxy() 
	{
		// An existing proxy is kept only while it is still the system proxy.
		HttpHost httpHostParam = (HttpHost) httpClient.getParams().getParameter(ConnRoutePNames.DEFAULT_PROXY);
		// HttpHost equality compares host, port and scheme, so a stored proxy with a different
		// port is replaced.
		if (!new HttpHost(android.net.Proxy.getDefaultHost(), android.net.Proxy.getDefaultPort()).equals(httpHostParam)) 
		{
			int proxyPort = android.net.Proxy.getDefaultPort();
			String proxyHostUrl = android.net.Proxy.getDefaultHost();
			HttpHost httpHost = new HttpHost(proxyHostUrl, proxyPort);
			httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,httpHost);
		}
	}
}
