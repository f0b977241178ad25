package com.melvitix.core.webserver;

import java.io.IOException;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.HttpServerConnection;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpService;

public final class ConnectionThread extends Thread {
	private final HttpService service;
	private final HttpServerConnection connection;

	public ConnectionThread(HttpService service, HttpServerConnection connection) {
		this.service = service;
		this.connection = connection;
	}

	@Override
	public final void run() {
		BasicHttpContext context = new BasicHttpContext();
		try {
			while (!Thread.interrupted() && connection.isOpen()) {
				service.handleRequest(connection, context);
			}
		} catch (ConnectionClosedException e) {
		} catch (IOException e) {
		} catch (HttpException e) {
		} finally {
			try {
				connection.shutdown();
			} catch (IOException e) {
			}
		}
	}
}
