/*
 * Socket factory for https that takes its TLS sockets from an SSLContext using the platform's
 * default key and trust managers. It applies the factory's hostname verifier to each layered
 * socket.
 */
package com.melvitix.http;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

final class TlsSocketFactory extends SSLSocketFactory 
{
	SSLContext sslContext = SSLContext.getInstance("TLS");

	public TlsSocketFactory(KeyStore truststore)
			throws KeyManagementException, KeyStoreException,
			NoSuchAlgorithmException, UnrecoverableKeyException 
	{
		super(truststore);
				
		// 使用系统默认的证书校验
	    this.sslContext.init(null, null, null);
	}

	@Override
	public final Socket createSocket() throws IOException 
	{
		return sslContext.getSocketFactory().createSocket();
	}

	@Override
	public final Socket createSocket(Socket socket, String host, int port,boolean autoClose) throws IOException 
	{
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port,  autoClose);
		// verify throws IOException when the certificate does not match the host, so a socket for
		// the wrong host is never returned.
		getHostnameVerifier().verify(host, sslSocket);
		return sslSocket;
	}
}
