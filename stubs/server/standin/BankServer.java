/*
 * Stand-in for the bank's server, which can't be had: a small HTTP/1.1 server on 127.0.0.1:8088,
 * where config.properties points the app (UrlServerIp and the other server URLs). It answers the
 * paths the app asks for; any other path gets 404. Header names go out as written (Set-Cookie,
 * Content-Length), as the bank's server sends them.
 *
 * Adding an endpoint: one route(...) line in routes() and one handler method taking a Request and
 * returning a Response; files it serves lie under stubs/data/ (data("name") reads
 * stubs/data/name from the project root; the system property standin.data moves that folder).
 *
 * Tests start it in-process with BankServer.start(); "java standin.BankServer" runs it alone.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BankServer {

	public static final int PORT = 8088;

	private static final Map<String, Endpoint> ROUTES = new HashMap<>();
	private static ServerSocket socket;

	private static void routes() throws IOException {
		route("/pmbweb1/index.html", BankServer::startPage);
		route("/pmbweb1/version.xml", BankServer::clientVersion);
		route("/pmbweb1/timestamp.do", BankServer::serverTime);
		route("/pmbweb1/ClientAdImageListQry.do", BankServer::adImageList);
		for (String image : adImages()) {
			route("/pmbweb1/adimages/" + image, BankServer::adImage);
		}
		route("/pmbweb1/ClientErrorLog.do", BankServer::errorLog);
		route("/pmbweb1/ClientBankListQry.do", BankServer::bankList);
		route("/pmbweb1/doClientProvinceListQry.do", BankServer::provinceList);
		route("/pmbweb1/CertDownload.do", BankServer::certificate);
		route("/pmbweb1/map.xml", BankServer::mapPoints);
		route("/maptiles", BankServer::mapTile);
	}

	/** The certificate the test CA (TestCa) issues for the PKCS#10 request in the body (Base64), in Base64. */
	static Response certificate(Request request) {
		try {
			return new Response(200, "text/plain", TestCa.issue(request.body).getBytes(StandardCharsets.UTF_8));
		} catch (java.security.GeneralSecurityException | IllegalArgumentException e) {
			return new Response(400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The payee banks, or with ProvinceCode the cities of that province (PayeeBanks). */
	static Response bankList(Request request) throws IOException {
		String province = PayeeBanks.form(request).get("ProvinceCode");
		return province == null ? PayeeBanks.list("BankList", "bank", null, "BankID", "BankName")
				: PayeeBanks.list("CList", "city", province, "CityCode", "CityName");
	}

	/** The provinces of the payee banks (PayeeBanks). */
	static Response provinceList(Request request) throws IOException {
		return PayeeBanks.list("SList", "province", null, "ProvinceCode", "ProvinceName");
	}

	/** The map's points (UrlMap): one MapAnnotation per branch, ATM, self-service point or merchant. */
	static Response mapPoints(Request request) throws IOException {
		return new Response(200, "text/xml; charset=UTF-8", data("pmbweb1/map.xml"));
	}

	/**
	 * A map tile (UrlMapTiles): a plain tile in the colour of its layer (road; lyrs=s satellite;
	 * lyrs=h hybrid); no map is drawn on it.
	 */
	static Response mapTile(Request request) throws IOException {
		String query = String.valueOf(request.query);
		String layer = query.contains("lyrs=s") ? "satellite" : query.contains("lyrs=h") ? "hybrid" : "road";
		return new Response(200, "image/png", data("maptiles/" + layer + ".png"));
	}

	/** The start page of the bank's web app; it opens a session as the bank does (a Secure cookie). */
	static Response startPage(Request request) throws IOException {
		String session = UUID.randomUUID().toString().replace("-", "");
		SESSIONS.add(session);
		return new Response(200, "text/html; charset=UTF-8", data("pmbweb1/index.html"))
				.header("Set-Cookie", "JSESSIONID=" + session + "; Path=/pmbweb1; Secure; HttpOnly");
	}

	/** The sessions the start page has opened. */
	private static final Set<String> SESSIONS = ConcurrentHashMap.newKeySet();

	/** The messages of ClientErrorLog.do, as received (the query after "Message=", decoded), oldest first. */
	public static final List<String> ERROR_LOG = new CopyOnWriteArrayList<>();

	private static String session(Request request) {
		for (String cookie : String.valueOf(request.headers.get("cookie")).split(";")) {
			String[] pair = cookie.trim().split("=", 2);
			if (pair.length == 2 && pair[0].equals("JSESSIONID")) {
				return pair[1];
			}
		}
		return null;
	}

	/** The newest Android client (ClientVersionParser's AndroidClient format). */
	static Response clientVersion(Request request) throws IOException {
		return new Response(200, "text/xml; charset=UTF-8", data("pmbweb1/version.xml"));
	}

	/** The bank's clock in milliseconds, as text; the system property standin.clock sets it ahead. */
	static Response serverTime(Request request) {
		long time = System.currentTimeMillis() + Long.getLong("standin.clock", 0L);
		return new Response(200, "text/plain", String.valueOf(time).getBytes(StandardCharsets.UTF_8));
	}

	private static List<String> adImages() throws IOException {
		List<String> names = new ArrayList<>();
		try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get(System.getProperty("standin.data",
				"stubs/data"), "pmbweb1", "adimages"))) {
			for (Path file : files) {
				names.add(file.getFileName().toString());
			}
		}
		Collections.sort(names);
		return names;
	}

	/** The ad images under stubs/data/pmbweb1/adimages, for an open session only (else 403). */
	static Response adImageList(Request request) throws IOException {
		if (session(request) == null || !SESSIONS.contains(session(request))) {
			return new Response(403, "text/plain", "no session".getBytes(StandardCharsets.UTF_8));
		}
		StringBuilder list = new StringBuilder("{\"MyList\":[");
		for (String image : adImages()) {
			list.append(list.charAt(list.length() - 1) == '[' ? "" : ",").append("{\"imageAddr\":\"http://")
					.append(request.headers.get("host")).append("/pmbweb1/adimages/").append(image).append("\"}");
		}
		return new Response(200, "application/json; charset=UTF-8",
				list.append("]}").toString().getBytes(StandardCharsets.UTF_8));
	}

	static Response adImage(Request request) throws IOException {
		return new Response(200, "image/png", data(request.path.substring(1)));
	}

	/** Keeps the app's error report (Message=...;DeviceType-...;Model-...;AndroidSDKVersion-...;Time-...). */
	static Response errorLog(Request request) {
		ERROR_LOG.add(URLDecoder.decode(String.valueOf(request.query).replaceFirst("^Message=", ""), StandardCharsets.UTF_8));
		return new Response(200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
	}

	/** Answers one request. */
	interface Endpoint {
		Response answer(Request request) throws IOException;
	}

	/** A request: method, path, query (or null), headers by lower-case name, body. */
	static final class Request {
		String method;
		String path;
		String query;
		final Map<String, String> headers = new HashMap<>();
		byte[] body = new byte[0];
	}

	static final class Response {
		final int status;
		final String type;
		final byte[] body;
		final List<String[]> headers = new ArrayList<>();

		Response(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		Response header(String name, String value) {
			headers.add(new String[] { name, value });
			return this;
		}
	}

	static void route(String path, Endpoint endpoint) {
		ROUTES.put(path, endpoint);
	}

	/** Reads a data file of the stand-in. */
	static byte[] data(String name) throws IOException {
		return Files.readAllBytes(Paths.get(System.getProperty("standin.data", "stubs/data"), name));
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				line.write(c);
			}
		}
		return c == -1 && line.size() == 0 ? null : line.toString("ISO-8859-1");
	}

	/** Reads one request, answers it and closes the connection. */
	private static void serve(Socket connection) {
		try (Socket s = connection) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			String[] requestLine = String.valueOf(readLine(in)).split(" ");
			if (requestLine.length < 3) {
				return;
			}
			Request request = new Request();
			request.method = requestLine[0];
			int q = requestLine[1].indexOf('?');
			request.path = q < 0 ? requestLine[1] : requestLine[1].substring(0, q);
			request.query = q < 0 ? null : requestLine[1].substring(q + 1);
			String line;
			while ((line = readLine(in)) != null && !line.isEmpty()) {
				int colon = line.indexOf(':');
				request.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
			if (request.headers.containsKey("content-length")) {
				request.body = in.readNBytes(Integer.parseInt(request.headers.get("content-length")));
			}
			Endpoint endpoint = ROUTES.get(request.path);
			Response response;
			try {
				response = endpoint == null ? new Response(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8))
						: endpoint.answer(request);
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
				response = new Response(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
			StringBuilder head = new StringBuilder("HTTP/1.1 " + response.status + " " + (response.status < 400 ? "OK" : "Error") + "\r\n");
			head.append("Content-Type: ").append(response.type).append("\r\n");
			head.append("Content-Length: ").append(response.body.length).append("\r\n");
			head.append("Connection: close\r\n");
			for (String[] header : response.headers) {
				head.append(header[0]).append(": ").append(header[1]).append("\r\n");
			}
			OutputStream out = s.getOutputStream();
			out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
			out.write(response.body);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void daemon(Runnable work, String name) {
		Thread thread = new Thread(work, name);
		thread.setDaemon(true);
		thread.start();
	}

	/** Starts the server, unless this port is already served (by this JVM or another process). */
	public static synchronized void start() throws IOException {
		if (socket != null) {
			return;
		}
		ServerSocket server;
		try {
			server = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
		} catch (BindException e) {
			return;
		}
		routes();
		socket = server;
		daemon(() -> {
			while (!server.isClosed()) {
				try {
					Socket connection = server.accept();
					daemon(() -> serve(connection), "bank-stand-in");
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, "bank-stand-in-accept");
	}

	public static synchronized void stop() throws IOException {
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("bank server stand-in on http://127.0.0.1:" + PORT);
		Thread.currentThread().join();
	}
}
