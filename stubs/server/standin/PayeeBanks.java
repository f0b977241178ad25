/*
 * Stand-in data of the bank's server for the payee bank picker: banks, provinces and cities read
 * from stubs/data/pmbweb1/payeebanks.txt, one entry a line, fields separated by tabs:
 * "bank BankID BankName", "province ProvinceCode ProvinceName",
 * "city ProvinceCode CityCode CityName"; a line starting with "#" is a comment. The system property
 * standin.payeebanks names another such file (tests write their own). Answered as the JSON lists
 * the app reads (BankServer's ClientBankListQry.do and doClientProvinceListQry.do).
 */
package standin;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

final class PayeeBanks {

	private PayeeBanks() {
	}

	/** The request's form fields: the url-encoded body and the query. */
	static Map<String, String> form(BankServer.Request request) {
		Map<String, String> fields = new HashMap<>();
		String body = new String(request.body, StandardCharsets.UTF_8);
		for (String pair : (body + "&" + (request.query == null ? "" : request.query)).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	/**
	 * {"list":[{"key":..,"nameKey":..},..]} of the entries of a kind, in the file's order; with an
	 * owner, only the entries under that owner (a city's province).
	 */
	static BankServer.Response list(String list, String kind, String owner, String key, String nameKey)
			throws IOException {
		StringBuilder json = new StringBuilder("{\"").append(list).append("\":[");
		String sep = "";
		String file = System.getProperty("standin.payeebanks");
		byte[] data = file == null ? BankServer.data("pmbweb1/payeebanks.txt") : Files.readAllBytes(Paths.get(file));
		for (String line : new String(data, StandardCharsets.UTF_8).split("\r?\n")) {
			String[] f = line.split("\t");
			int at = owner == null ? 1 : 2;
			if (f[0].equals(kind) && f.length == at + 2 && (owner == null || f[1].equals(owner))) {
				json.append(sep).append('{').append(quote(key)).append(':').append(quote(f[at]))
						.append(',').append(quote(nameKey)).append(':').append(quote(f[at + 1])).append('}');
				sep = ",";
			}
		}
		return new BankServer.Response(200, "application/json; charset=UTF-8",
				json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
