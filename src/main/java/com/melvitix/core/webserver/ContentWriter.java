package com.melvitix.core.webserver;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.ContentProducer;

final class ContentWriter implements ContentProducer
{
	private final String path;

	final AssetHttpHandler handler;

	ContentWriter(AssetHttpHandler handler, String path)
	{
		this.handler = handler;
		this.path = path;
	}

	public final void writeTo(OutputStream outputStream) throws IOException
	{
		byte bytes[] = AssetHttpHandler.readBytes(handler.openAsset(path));
		if (bytes != null)
		{
			outputStream.write(bytes);
			outputStream.close();
		}
	}
}
