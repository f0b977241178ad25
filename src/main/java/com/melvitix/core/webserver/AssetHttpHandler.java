package com.melvitix.core.webserver;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

import com.melvitix.config.ConfigReader;

public final class AssetHttpHandler implements HttpRequestHandler
{
	private Context context;

	public AssetHttpHandler(Context context)
	{
		this.context = context;
	}

	public static byte[] readBytes(InputStream inputStream)
	{
		if (inputStream == null)
			return null;

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int b = 0; // byte.
		byte[] data = null;

		try
		{
			while (true)
			{
				b = inputStream.read();

				if (b == -1)
					break;

				bos.write(b);
			}

			data = bos.toByteArray();
			bos.close();
			inputStream.close();
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return data;
	}

	public final InputStream openAsset(String path)
	{
		String fileName = path.substring(1, path.length());
		if (fileName.contains("?v="))
		{
			fileName = fileName.substring(0, fileName.indexOf("?"));
		}

		InputStream istream = null;
		try
		{
			istream = context.getResources().getAssets().open(fileName);
		} catch (Exception e)
		{

		}

		return istream;
	}

	public final void handle(HttpRequest request, final HttpResponse httpResponse, HttpContext context) throws IOException
	{
		String type = null;
		String uri = URLDecoder.decode(request.getRequestLine().getUri(), "UTF-8");
		int pos = uri.contains("?v=") ? uri.lastIndexOf(".", uri.indexOf("?")) : uri.lastIndexOf(".");
		String extend = null;
		if (pos != -1)
			extend = uri.substring(pos);
		if (extend != null && extend.contains("?v="))
			extend = extend.substring(0, extend.indexOf("?"));

		InputStream asset = this.openAsset(uri);
		// 如果本地不存在该文件
		if (asset == null)
		{
			try
			{
				ConfigReader.getBankName();
				String ip = ConfigReader.getUrlServerIp();
				String serverUrl = ip + uri;
				String hosturl = ConfigReader.getUrlServerIp();
				if (request.getRequestLine().getMethod().equals("POST"))
				{
					DefaultHttpClient httpclient = new DefaultHttpClient();
					HttpPost post = new HttpPost(serverUrl);
					if (request.getAllHeaders().length > 0)
					{
						String host = hosturl.substring(hosturl.lastIndexOf("/") + 1, hosturl.length());
						int i = 0;
						while (i < request.getAllHeaders().length)
						{
							String name = request.getAllHeaders()[i].getName();
							if (name.equals("Host"))
								post.addHeader(name, host);
							else if (name.equals("Referer"))
								post.addHeader(name, serverUrl);
							else if (name.equals("Origin"))
								post.addHeader(name, hosturl);
							else if (!name.equals("Content-Length"))
								post.addHeader(name, request.getAllHeaders()[i].getValue());
							i++;
						}
					}

					if (request instanceof HttpEntityEnclosingRequest)
					{
						HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
						if (entity != null)
							post.setEntity(entity);
					}
					HttpResponse response = httpclient.execute(post);
					HttpEntity resEntity = response.getEntity();
					httpResponse.setStatusCode(response.getStatusLine().getStatusCode());
					if (response.getAllHeaders().length > 0)
					{
						for (int i = 0; i < response.getAllHeaders().length; i++)
						{
							String name = response.getAllHeaders()[i].getName();
							String value = response.getAllHeaders()[i].getValue();
							if (!(name.equals("Content-Length") || name.equals("Content-Type") || name.equals("Transfer-Encoding")))
							{
								if (name.equals("Set-Cookie"))
								{
									if (value.contains("Secure"))
										httpResponse.addHeader(name, value.replace("Secure", ""));
									else
										httpResponse.addHeader(name, value);
								} else
									httpResponse.addHeader(name, value);
							}
						}
						httpResponse.setEntity(resEntity);
					}

				} else
				{
					DefaultHttpClient httpclient = new DefaultHttpClient();
					HttpGet get = new HttpGet(serverUrl);
					if (request.getAllHeaders().length > 0)
					{
						String host = hosturl.substring(hosturl.lastIndexOf("/") + 1, hosturl.length());
						for (int i = 0; i < request.getAllHeaders().length; i++)
						{
							String name = request.getAllHeaders()[i].getName();
							if (name.equals("Host"))
								get.addHeader(name, host);
							else if (name.equals("Referer"))
								get.addHeader(name, serverUrl);
							else if (name.equals("Origin"))
								get.addHeader(name, hosturl);
							else if (!name.equals("Content-Length"))
								get.addHeader(name, request.getAllHeaders()[i].getValue());
						}
					}
					if (get.getAllHeaders().length > 0)
					{
						for (int i = 0; i < get.getAllHeaders().length; i++)
						{
						}
					}
					HttpResponse response = httpclient.execute(get);
					HttpEntity resEntity = response.getEntity();
					httpResponse.setStatusCode(response.getStatusLine().getStatusCode());
					if (response.getAllHeaders().length > 0)
					{
						for (int i = 0; i < response.getAllHeaders().length; i++)
						{
							String name = response.getAllHeaders()[i].getName();
							String value = response.getAllHeaders()[i].getValue();
							if (!(name.equals("Content-Length") || name.equals("Content-Type") || name.equals("Transfer-Encoding")))
							{
								if (name.equals("Set-Cookie"))
								{
									if (value.contains("Secure"))
									{
										httpResponse.addHeader(name, value.replace("Secure", ""));
									} else
										httpResponse.addHeader(name, value);
								} else
									httpResponse.addHeader(name, value);
							}
						}
					}
					httpResponse.setEntity(resEntity);
					
				}
			} catch (IOException ex)
			{
				httpResponse.setStatusCode(500);
				ex.printStackTrace();
			}
		} else
		{
			asset.close();
			EntityTemplate body = new EntityTemplate(new ContentWriter(this, uri));
			if (extend.equals(".html"))
			{
				type = "text/html";
			} else if (extend.equals(".js"))
			{
				type = "application/x-javascript";
			} else if (extend.equals(".css"))
			{
				type = "text/css";
			} else if (extend.equals(".ttf"))
			{
				type = "application/octet-stream";
			} else if (extend.equals(".json"))
			{
				type = "text/json";
			} else if (extend.equals(".zip"))
			{
				type = "application/zip";
			} else if (extend.equals(".jar"))
			{
				type = "application/java-archive";
			} else if (extend.equals(".exe"))
			{
				type = "application/octet-stream";
			} else if (extend.equals(".ico"))
			{
				type = "application/octet-stream";
			} else if (extend.equals(".xml"))
			{
				type = "text/xml";
			} else if (extend.equals(".png"))
			{
				type = "image/png";
			} else if (extend.equals(".jpg"))
			{
				type = "image/jpg";
			} else if (extend.equals(".jif"))
			{
				type = "image/jig";
			} else if (extend.equals(".pdf"))
			{
				type = "image/pdf";
			} else if (extend.equals(".jpeg"))
			{
				type = "image/jpeg";
			} else if (extend.equals(".mp3"))
			{
				type = "audio/mpeg";
			} else if (extend.equals(".wav"))
			{
				type = "audio/x-wav";
			} else if (extend.equals(".rpm"))
			{
				type = "audio/x-pn-realaudio-plugin";
			} else if (extend.equals(".ram"))
			{
				type = "audio/x-pn-realaudio";
			} else if (extend.equals(".avi"))
			{
				type = "video/x-msvideo";
			} else if (extend.equals(".mov"))
			{
				type = "video/quicktime";
			} else if (extend.equals(".asf"))
			{
				type = "video/x-ms-asf";
			} else if (extend.equals(".movie"))
			{
				type = "video/x-sgi-movie";
			} else if (extend.equals(".mpg"))
			{
				type = "video/mpeg";
			} else if (extend.equals(".mpeg"))
			{
				type = "video/mpeg";
			} else if (extend.equals(".mp4"))
			{
				type = "video/mp4";
			}

			httpResponse.setHeader("Content-Type", type);
			httpResponse.setEntity(body);
		}

	}
}
