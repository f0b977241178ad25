package com.melvitix.core.webserver;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

import com.melvitix.config.ConfigReader;

public class WebService extends IntentService
{
	public static ServerSocket serverSocket = null;
	public static int port;
	private boolean running = false;

	public WebService()
	{
		super("WebServer");
	}

	@Override
	public void onDestroy()
	{
		running = false;
		serverSocket = null;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		port = Integer.parseInt(ConfigReader.getNativeWebServerPort());
		try
		{
			if (serverSocket == null)
			{
				serverSocket = new ServerSocket();
				serverSocket.setReuseAddress(true);
				serverSocket.bind(new InetSocketAddress(port));
			}

			BasicHttpProcessor processor = new BasicHttpProcessor();
			processor.addInterceptor(new ResponseDate());
			processor.addInterceptor(new ResponseServer());
			processor.addInterceptor(new ResponseContent());
			processor.addInterceptor(new ResponseConnControl());

			HttpService service = new HttpService(processor, new
			DefaultConnectionReuseStrategy(), new DefaultHttpResponseFactory());

			HttpParams params = new BasicHttpParams();
			params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 10000)
					.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024)
					.setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
					.setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
					.setParameter(CoreProtocolPNames.ORIGIN_SERVER, "WebServer/1.1")
					.setIntParameter(CoreConnectionPNames.MAX_HEADER_COUNT, 20);

			service.setParams(params);

			HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();

			registry.register("*", new AssetHttpHandler(this));

			service.setHandlerResolver(registry);

			running = true;
			Intent intent1 = new Intent();
			intent1.setAction(ConfigReader.getApplicationPackageName() + ".webserver_action");
			sendBroadcast(intent1);
			while (running && !Thread.interrupted())
			{
				// 接受客户端的响应
				Socket socket = serverSocket.accept();
				String hostAddress = socket.getInetAddress().getHostAddress();
				if (hostAddress.equals("127.0.0.1"))
				{
					DefaultHttpServerConnection serverConnection = new DefaultHttpServerConnection();
					serverConnection.bind(socket, params);
					// 有相应了，就开启线程处理这次请求
					Thread t = new ConnectionThread(service, serverConnection);
					t.setDaemon(true);
					// 线程的运行
					t.start();
				}
			}
		} catch (IOException e)
		{
			running = false;
			e.printStackTrace();
		} finally
		{
			try
			{
				if (serverSocket != null)
				{
					serverSocket.close();
					serverSocket = null;
				}
			} catch (IOException e)
			{
			}
		}
	}
}
