/*
 * Robolectric tests of how the app talks to web services. Exports declare services, WSTABLE tables
 * and data sources, Load Data actions run them, and local HttpServers record each request as one
 * line of text or answer with chosen replies. Some tests go through taps and events, using await
 * to wait until a label shows the expected text. Others call WebServiceHelper, ServiceManager,
 * SqlManager or HttpSender directly. sign and pct compute an OAuth 1.0 HMAC-SHA1 signature
 * separately from the app, so it can be compared with the one the app sent.
 */
package com.elrorix.ouno.vbuyback;

import static com.elrorix.ouno.vbuyback.AppDriver.*;
import static com.elrorix.ouno.vbuyback.Exports.*;
import static com.elrorix.ouno.vbuyback.NetworkTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;
import com.quaberix.flexcoder2.interfaces.HttpCallback;
import com.quaberix.flexcoder2.managers.ServiceManager;
import com.quaberix.flexcoder2.managers.SqlManager;
import com.quaberix.flexcoder2.managers.WebServiceHelper;
import com.sun.net.httpserver.HttpServer;

import app.data.DataTable;
import app.data.HttpSender;
import app.data.WebServiceParam;

import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The network rules: REST requests as the service sees them, OAuth 1.0 signing, reply parsing, the length
 * prefix, decodeText, and failures reaching On Error. */
@RunWith(RobolectricTestRunner.class)
public class NetworkRulesTest {

	static String table(int id, String... params) {
		// Method id 10+id matches the method ids the services declare, so table n belongs to
		// service n.
		return wsTable(id, "T" + id, 10 + id, params);
	}

	/** One Load Data, four services: GET with OAuth 1.0, POST JSON with Basic Auth and a header, PUT form-data, DELETE x-www-form. */
	@Test
	public void restMethodsBodiesHeadersAndAuth() throws Exception {
		// A Vector is used because the server's handler threads add to the list while the test
		// thread reads it.
		List<String> seen = new Vector<>();
		HttpServer rest = server(ex -> {
			// As the assertions below show, each recorded line starts with method and path and
			// ends with the body, its fields joined by " | ".
			seen.add(record(ex));
			reply(ex, 200, "[{\"m\":\"" + ex.getRequestMethod() + "\"}]");
		});
		String services = "", sources = "", data = "";
		for (int i = 1; i <= 4; i++) {
			// Service i posts to path t1 to t4, with method id 10+i, named m1 to m4.
			services += service(i, url(rest) + "t" + i, false, 10 + i, "m" + i);
			sources += dataSource(i, i, 0);
			// Data sources 1 to 4 sit on items 201, 202, 206 and 204, because 203 is the button
			// and 205 the result label.
			data += data(new int[] { 201, 202, 206, 204 }[i - 1], prop("DataSourceId", "" + i));
		}
		// XML entities in the values are unescaped when the export is read, so "a b&amp;c" arrives
		// as "a b&c" and [&quot;x&quot;] as ["x"].
		String tables = table(1, param("Type", "Type", "GET"), param("AuthorizationType", "AuthorizationType", "OAuth 1.0"),
				param("ConsumerKey", "ConsumerKey", "ck"), param("ConsumerSecret", "ConsumerSecret", "c s"), param("q", "System.String", "a b&amp;c"))
				+ table(2, param("Type", "Type", "POST"), param("ContentType", "ContentType", "JSON"), param("X-Token", "Header", "t1"),
						param("AuthorizationType", "AuthorizationType", "Basic Auth"), param("ConsumerKey", "ConsumerKey", "user"),
						param("ConsumerSecret", "ConsumerSecret", "pa:ss"), param("name", "System.String", "Kiwi"),
						param("count", "System.Int32", "2"), param("ok", "System.Boolean", "true"), param("tags", "JsonArray", "[&quot;x&quot;]"),
						param("big", "System.Int64", "5000000000"))
				+ table(3, param("Type", "Type", "PUT"), param("ContentType", "ContentType", "FORM-DATA"), param("a", "System.String", "1"), param("n", "System.Int32", "3"))
				+ table(4, param("Type", "Type", "DELETE"), param("ContentType", "ContentType", "X-WWW-FORM"), param("x", "System.String", "y &amp;=z"),
						param("ok", "System.Boolean", "true"));
		data += touch(203, action("Load Data", ref("S1", 2, 201, "Text"), ref("S2", 2, 202, "Text"), ref("S3", 2, 206, "Text"),
				ref("S4", 2, 204, "Text"), event("On Finish", say("finished", 205)), event("On Error", say("error", 205))));
		AppDriver app = AppDriver.start(app("http://localhost:1/", "1", "<WEBSERVICES>" + services + "</WEBSERVICES>",
				"<TABLES>" + tables + "</TABLES>", "<DATASOURCES>" + sources + "</DATASOURCES>", page2(data)));
		app.tap(203);
		assertEquals("finished", await(app, 205, "finished"));
		// Sorting puts the lines in method order, DELETE, GET, POST, PUT, whichever request
		// arrived first.
		seen.sort(null);
		String delete = seen.get(0), get = seen.get(1), post = seen.get(2), put = seen.get(3);
		// GET: parameters in the query, signed with OAuth 1.0 (HMAC-SHA1 over the RFC 5849 base string)
		String query = get.substring(get.indexOf('?') + 1, get.indexOf(' ', get.indexOf('?')));
		// A TreeMap keeps the decoded parameters sorted by name, the order the base string needs.
		Map<String, String> params = new TreeMap<>();
		for (String pair : query.split("&"))
			params.put(URLDecoder.decode(pair.split("=")[0], "UTF-8"), URLDecoder.decode(pair.split("=")[1], "UTF-8"));
		// The signature is removed because it is not part of what is signed.
		String signature = params.remove("oauth_signature");
		assertEquals("a b&c ck HMAC-SHA1 1.0", params.get("q") + " " + params.get("oauth_consumer_key") + " "
				+ params.get("oauth_signature_method") + " " + params.get("oauth_version"));
		// Only the consumer secret is passed, so the key ends in an empty token secret.
		assertEquals(sign("GET", url(rest) + "t1", params, "c s"), signature);
		// POST: JSON body typed by the parameter types, Basic Auth, the extra header
		assertTrue(post, post.startsWith("POST /t2 | application/json | Basic " + Base64.getEncoder().encodeToString("user:pa:ss".getBytes()) + " | t1 | "));
		// Comparing parsed trees ignores key order and spacing. Each value must still carry its
		// parameter's JSON type, and 5000000000 needs Int64 because it exceeds the int range.
		assertEquals(JsonParser.parseString("{\"name\":\"Kiwi\",\"count\":2,\"ok\":true,\"tags\":[\"x\"],\"big\":5000000000}"),
				JsonParser.parseString(post.substring(post.lastIndexOf(" | ") + 3)));
		// PUT: a multipart body of CRLF lines closed by the last boundary; DELETE: the values url-encoded
		String part = "------WebKitFormBoundary7MA4YWxkTrZu0gW\r\nContent-Disposition: form-data; name=";
		assertEquals("PUT /t3 | multipart/form-data; boundary=----WebKitFormBoundary7MA4YWxkTrZu0gW | null | null | null | "
				+ part + "\"a\"\r\n\r\n1\r\n" + part + "\"n\"\r\n\r\n3\r\n------WebKitFormBoundary7MA4YWxkTrZu0gW--\r\n", put);
		// "y &=z" encodes as y+%26%3Dz: the space becomes plus, and the ampersand and equals sign
		// are percent-escaped. Unset header fields read null.
		assertEquals("DELETE /t4 | application/x-www-form-urlencoded | null | null | null | x=y+%26%3Dz&ok=true", delete);
		rest.stop(0);
	}

	/** RFC 5849 signature, written here independently of the app: percent-encoding of RFC 3986, sorted parameters. */
	static String sign(String method, String baseUri, Map<String, String> sortedParams, String secret) throws Exception {
		StringBuilder normalized = new StringBuilder();
		// Parameters join as key=value with & in the map's iteration order, so callers pass a
		// sorted map.
		for (Map.Entry<String, String> p : sortedParams.entrySet())
			normalized.append(normalized.length() == 0 ? "" : "&").append(pct(p.getKey())).append('=').append(pct(p.getValue()));
		// The base string is the method, the encoded URI and the encoded parameter string joined
		// by &. The parameter string is encoded a second time, so each "=" in it becomes %3D.
		String base = method + "&" + pct(baseUri) + "&" + pct(normalized.toString());
		Mac mac = Mac.getInstance("HmacSHA1");
		// The key is the encoded consumer secret plus &, with an empty token secret: "c s" gives
		// "c%20s&".
		mac.init(new SecretKeySpec((pct(secret) + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
	}

	static String pct(String s) {
		StringBuilder sb = new StringBuilder();
		// Bytes of non-ASCII characters are negative in Java, so b > 0 sends them to the escape
		// branch, giving %XX per UTF-8 byte. Letters, digits and -._~ stay as they are, and a
		// space becomes %20.
		for (byte b : s.getBytes(StandardCharsets.UTF_8))
			if (b > 0 && Character.isLetterOrDigit(b) || "-._~".indexOf(b) >= 0)
				sb.append((char) b);
			else
				sb.append(String.format("%%%02X", b & 0xff));
		return sb.toString();
	}

	/** The base string's URI drops the default port and lowercases scheme and host; the url's query takes part, encoded. */
	@Test
	public void oauthSignatureBaseString() throws Exception {
		// Upper-case scheme and host, the default port 80, a lower-case method and an already
		// encoded query exercise the normalization rules.
		String query = WebServiceHelper.getInstance().buildOAuthQuery("HTTP://Example.COM:80/a/b?z=1%2B1&y=*~", "post", "key", "sec");
		Map<String, String> params = new TreeMap<>();
		// The url's query values enter the expected set decoded, so %2B arrives as "+".
		params.put("z", "1+1");
		params.put("y", "*~");
		String signature = null;
		// Every returned pair except the signature joins the expected set before signing.
		for (String pair : query.split("&"))
			if (pair.startsWith("oauth_signature="))
				signature = URLDecoder.decode(pair.substring(16), "UTF-8");
			else
				params.put(pair.split("=")[0], URLDecoder.decode(pair.split("=")[1], "UTF-8"));
		// The expected base URI is lower-cased and drops :80, and the method is upper-cased.
		assertEquals(sign("POST", "http://example.com/a/b", params, "sec"), signature);
	}

	/** A loaded reply's WSTABLE names only its method: the table keeps the export's INPUTPARAMS, so every later Load Data sends them. */
	@Test
	public void loadedReplyKeepsTheTablesInputParams() {
		// Table 6 is bound to method 21 of a SOAP service and declares input parameter n.
		AppDriver.start(app("http://localhost:1/", "1", "<WEBSERVICES>" + service(2, "http://localhost:1/s.asmx", true, 21, "Squares") + "</WEBSERVICES>",
				"<TABLES>" + wsTable(6, "Squares", 21, param("n", "System.String", "5")) + "</TABLES>", page2("")));
		// The loaded table names only WsMethodId and brings one row.
		ServiceManager.getInstance().loadContent("<FLEXCODER><TABLES><WSTABLE Id=\"6\" WsMethodId=\"21\"><COLUMNS><COLUMN Name=\"N\"/></COLUMNS>"
				+ "<ROWS><ROW><P V=\"1\"/></ROW></ROWS></WSTABLE></TABLES></FLEXCODER>");
		DataTable table = SqlManager.getInstance().getTable(6);
		// One row is loaded, and input parameter n survives the reload.
		assertEquals("1 n", table.rowCount() + " " + ((WebServiceParam) table.source.inputParams.get(0)).getName());
	}

	/** A REST reply's JSON: an array of objects, or an object holding one (else a lone object is one row); values as text. */
	@Test
	public void restReplyParsing() {
		WebServiceHelper h = WebServiceHelper.getInstance();
		// Nulls and missing keys read as empty, numbers as their text, and a nested object as its
		// JSON. Row 0 gives "1,x,," and row 1 gives "2.5,,,{"e":[1]}".
		DataTable t = h.parseResponse("[{\"a\":1,\"b\":\"x\"},{\"a\":2.5,\"c\":null,\"d\":{\"e\":[1]}}]");
		assertEquals("2 rows: 1,x,,; 2.5,,,{\"e\":[1]}", t.rowCount() + " rows: " + t.getRow(0).getValue("a") + "," + t.getRow(0).getValue("b") + ","
				+ t.getRow(0).getValue("c") + "," + t.getRow(0).getValue("d") + "; " + t.getRow(1).getValue("a") + "," + t.getRow(1).getValue("b")
				+ "," + t.getRow(1).getValue("c") + "," + t.getRow(1).getValue("d"));
		// An object holding an array yields the array's rows, and the total field does not become
		// a row.
		t = h.parseResponse("{\"total\":1,\"data\":[{\"id\":\"7\"}]}");
		assertEquals("1 7", t.rowCount() + " " + t.getRow(0).getValue("id"));
		// An object without an array becomes a single row of its fields.
		t = h.parseResponse("{\"id\":\"8\",\"name\":\"n\"}");
		assertEquals("1 8 n", t.rowCount() + " " + t.getRow(0).getValue("id") + " " + t.getRow(0).getValue("name"));
		// Unparseable JSON gives null, not an exception.
		assertNull(h.parseResponse("{oops"));
	}

	/** Server requests carry their length in 8 zero-padded digits (UTF-8 bytes); replies skip 8 bytes and are decoded. */
	@Test
	public void lengthPrefixAndDecodeText() throws Exception {
		// The app starts with no export, and HttpSender is then called directly.
		AppDriver app = AppDriver.start();
		List<String> seen = new Vector<>();
		HttpServer s = server(ex -> {
			seen.add(record(ex));
			// A POST gets a framed reply whose prefix 00000012 is the length of <FLEXCODER/>. The
			// GET reply's first eight bytes are skipped whatever they hold.
			reply(ex, 200, ex.getRequestMethod().equals("POST") ? "00000012<FLEXCODER/>" : "99999999^^^C^s&#8364; ok");
		});
		List<String> returned = new Vector<>();
		// Callbacks add results from the sender's side, and onError adds the word "error", so a
		// failure shows in the list.
		HttpCallback cb = new HttpCallback() {
			public void onReturn(byte[] b) { returned.add(new String(b, StandardCharsets.UTF_8)); }
			public void onHttpConnect(String url) { }
			public void onError(Exception e, boolean dismissed) { returned.add("error"); }
		};
		// "<Q>ç</Q>" is 8 characters but 9 UTF-8 bytes, since ç takes two, so the prefix must read
		// 00000009.
		HttpSender.getInstance().postText(url(s) + "post", "<Q>ç</Q>", cb);
		HttpSender.getInstance().getWithCallback(url(s) + "get", cb);
		// Both requests run asynchronously, and waitFor blocks until both callbacks have added.
		app.waitFor(() -> returned.size() == 2);
		// Sorted, the GET line comes first and the POST line second.
		seen.sort(null);
		assertTrue(seen.get(1), seen.get(1).endsWith(" | 00000009<Q>ç</Q>"));
		// Sorting removes any dependence on which reply returned first.
		returned.sort(null);
		assertEquals("['Çş€ ok, Ok]", returned.toString());
		// One call covers both the caret escapes and the numeric character references.
		assertEquals("'ÇÖŞİĞÜçöşığü-—‘’‚“”•…‰€™", HttpSender.getInstance().decodeText(
				"^^^C^O^S^I^G^U^c^o^s^i^g^u&#8211;&#8212;&#8216;&#8217;&#8218;&#8220;&#8221;&#8226;&#8230;&#8240;&#8364;&#8482;&#65279;"));
		s.stop(0);
	}

	/** An HTTP error status, a server that is down and an unreadable answer give On Error, not a crash; a failed REST reply's
	 * JSON body is still stored in the table before On Error. */
	@Test
	public void failuresReachOnError() throws Exception {
		HttpServer bad = server(ex -> {
			// Only the IsContentUpdateAvailable query gets a framed 200 reply. Every other request
			// gets status 500 with a JSON error body.
			String q = ex.getRequestURI().getQuery();
			if (q != null && q.contains("q=IsContentUpdateAvailable"))
				reply(ex, 200, "00000012<FLEXCODER/>");
			else
				reply(ex, 500, "{\"error\":\"boom\"}");
		});
		int down;
		// Binding port 0 gets a free port, and closing the socket at once leaves nothing listening
		// there, so connections to it are refused.
		try (ServerSocket free = new ServerSocket(0)) {
			down = free.getLocalPort();
		}
		// Label 201 binds [error] of source 1, so the stored error body shows there. Each button's
		// events write to their own label.
		String data = data(201, prop("Text", "[error]") + prop("DataSourceId", "1")) + data(204, prop("DataSourceId", "2"))
				+ touch(203, action("Load Data", ref("S", 2, 201, "Text"), event("On Error", say("error 1", 202)), event("On Finish", say("finish 1", 202))))
				+ touch(205, action("Load Data", ref("S", 2, 204, "Text"), event("On Error", say("error 2", 206)), event("On Finish", say("finish 2", 206))))
				+ touch(207, action("Is Content Update Available", text("Run Mode", "Always"), event("On Error", say("error 3", 207)),
						event("On True", say("true", 207)), event("On False", say("false", 207))))
				+ touch(208, action("Check Update", event("On Error", say("error 4", 208)), event("On Success", say("success", 208))));
		// Service 2 has no scheme and points at the closed port.
		AppDriver app = AppDriver.start(app(url(bad), "1",
				"<WEBSERVICES>" + service(1, url(bad) + "rest", false, 11, "m") + service(2, "localhost:" + down + "/rest", false, 12, "m") + "</WEBSERVICES>",
				"<TABLES>" + table(1) + table(2) + "</TABLES>", "<DATASOURCES>" + dataSource(1, 1, 0) + dataSource(2, 2, 0) + "</DATASOURCES>", page2(data)));
		app.tap(203);
		app.tap(205);
		app.tap(207);
		app.tap(208);
		assertEquals("error 1", await(app, 202, "error 1"));
		// The 500 reply's JSON body was stored in the table, so its error field reaches label 201.
		assertEquals("boom", shown(app, 201));
		assertEquals("error 2", await(app, 206, "error 2"));
		// Each of the four actions reaches its own On Error text.
		assertEquals("error 3", await(app, 207, "error 3"));
		assertEquals("error 4", await(app, 208, "error 4"));
		bad.stop(0);
	}

	/** A web service written with indentation keeps its method: Load Data reaches the service. */
	@Test
	public void indentedWebServiceLoads() throws Exception {
		HttpServer rest = server(ex -> reply(ex, 200, "[{\"n\":\"1\"}]"));
		// Newlines and indentation between the elements must not hide the METHOD from the parser.
		String service = "<WEBSERVICE Id=\"1\" Name=\"ws1\" Url=\"" + url(rest) + "t\" IsSoap=\"0\">\n  <METHOD Id=\"11\" Name=\"m\">\n    <INPUT>\n"
				+ "      <PARAM Id=\"1\" Name=\"q\" Type=\"System.String\"/>\n    </INPUT>\n  </METHOD>\n</WEBSERVICE>";
		String data = data(201, prop("DataSourceId", "1"))
				+ touch(203, action("Load Data", ref("S", 2, 201, "Text"), event("On Finish", say("finished", 205)), event("On Error", say("error", 205))));
		AppDriver app = AppDriver.start(app("http://localhost:1/", "1", "<WEBSERVICES>" + service + "</WEBSERVICES>",
				"<TABLES>" + table(1, param("q", "System.String", "x")) + "</TABLES>", "<DATASOURCES>" + dataSource(1, 1, 0) + "</DATASOURCES>", page2(data)));
		app.tap(203);
		// "finished" shows that Load Data reached method 11 and handled its reply.
		assertEquals("finished", await(app, 205, "finished"));
		rest.stop(0);
	}
}
