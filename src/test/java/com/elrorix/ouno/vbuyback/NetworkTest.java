package com.elrorix.ouno.vbuyback;

import static com.elrorix.ouno.vbuyback.AppDriver.*;
import static com.elrorix.ouno.vbuyback.Exports.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.quaberix.flexcoder2.activities.OfficeFileDownloaderActivity;
import com.quaberix.flexcoder2.activities.VideoPlayerActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.ContentServer;

/** Load Data, the content server, Open/Download/Play urls, through the app's own path against servers on this machine. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

	// ---- export parts (compact XML, as the builder writes it) ----

	static String service(int id, String url, boolean soap, int methodId, String methodName) {
		// One METHOD per service. Its Id is what a WSTABLE's WsMethodId names.
		return "<WEBSERVICE Id=\"" + id + "\" Name=\"ws" + id + "\" Url=\"" + url + "\" IsSoap=\"" + (soap ? 1 : 0) + "\"><METHOD Id=\""
				+ methodId + "\" Name=\"" + methodName + "\"/></WEBSERVICE>";
	}

	static String wsTable(int id, String name, int methodId, String... params) {
		return "<WSTABLE Id=\"" + id + "\" Name=\"" + name + "\" WsMethodId=\"" + methodId + "\"><COLUMNS/><ROWS/><INPUTPARAMS>"
				+ String.join("", params) + "</INPUTPARAMS></WSTABLE>";
	}

	static String param(String name, String type, String value) {
		// The value goes into the attribute unescaped, so callers write &amp; and &quot;
		// themselves.
		return "<PARAM Id=\"1\" Name=\"" + name + "\" Type=\"" + type + "\" InputType=\"1\" Text=\"" + value + "\"/>";
	}

	/** A parameter whose value is the edit box 204's Text. */
	static String editBoxParam(String name) {
		return "<PARAM Id=\"2\" Name=\"" + name + "\" Type=\"System.String\" InputType=\"2\" PageId=\"2\" ObjectId=\"204\" Property=\"Text\"/>";
	}

	/**
	 * Until ExpireTime runs out, a repeat Load Data fires On ExpireTime Active instead of making a
	 * request. loadDataFromRestService uses 60000; the other tests give 0.
	 */
	static String dataSource(int id, int tableId, long expireTime) {
		return "<DATASOURCE Id=\"" + id + "\" Name=\"ds" + id + "\"><TABLE Id=\"" + tableId + "\" ExpireTime=\"" + expireTime + "\"/></DATASOURCE>";
	}

	/** Change Value of item `target`'s Text on page 2. */
	static String say(String text, int target) {
		return set(target, "Text", text);
	}

	/** Page 2 with labels 201, 202, 206, buttons 203, 205, 207, 208 and edit box 204. */
	static String page2(String data) {
		// Items stack in 40-pixel rows down the page, with the edit box last at y 280.
		String layouts = obj(201, "LABEL", 200, 0, 0, 320, 40) + obj(202, "LABEL", 200, 0, 40, 320, 40) + obj(206, "LABEL", 200, 0, 80, 320, 40)
				+ obj(203, "BUTTON", 200, 0, 120, 320, 40) + obj(205, "BUTTON", 200, 0, 160, 320, 40) + obj(207, "BUTTON", 200, 0, 200, 320, 40)
				+ obj(208, "BUTTON", 200, 0, 240, 320, 40) + obj(204, "EDITBOX", 200, 0, 280, 320, 40);
		return pages(page(2, layouts, data));
	}

	/** An export whose content server Url is `url` and whose Version is `version`. */
	static String app(String url, String version, String... sections) {
		// This relies on export writing Version="1" exactly as shown. Otherwise the replace
		// changes nothing and the export has no Url.
		return export(sections).replace("Version=\"1\"", "Version=\"" + version + "\" Url=\"" + url + "\"");
	}

	// ---- servers on this machine ----

	/** One line per request: method, uri, Content-Type, Authorization, X-Token, SOAPAction, body. */
	static String record(HttpExchange ex) throws java.io.IOException {
		// This reads the request body, so call it once per exchange. A missing header prints as
		// "null". The body comes last so a test can take it after the last " | ".
		return ex.getRequestMethod() + " " + ex.getRequestURI() + " | " + ex.getRequestHeaders().getFirst("Content-Type") + " | "
				+ ex.getRequestHeaders().getFirst("Authorization") + " | " + ex.getRequestHeaders().getFirst("X-Token") + " | "
				+ ex.getRequestHeaders().getFirst("SOAPAction") + " | " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	static ContentServer contentServer(String contentFlx) throws Exception {
		File folder = Files.createTempDirectory("content").toFile();
		Files.write(new File(folder, "content.flx").toPath(), contentFlx.getBytes(StandardCharsets.UTF_8));
		return new ContentServer(folder, 0);
	}

	/** The text the item shows. */
	static String shown(AppDriver app, int id) {
		// The first TextView inside the item carries its text.
		return ((TextView) AppDriver.find(app.item(id), TextView.class)).getText().toString();
	}

	/** Lets the network and the main looper run until the item shows `text` (at most 5 s); returns what it shows. */
	static String await(AppDriver app, int id, String text) {
		// This runs at most 100 rounds of 50 ms. It returns the text instead of failing, so
		// assertEquals reports what the item actually showed.
		for (int i = 0; i < 100 && !shown(app, id).equals(text); i++)
			app.settle(50);
		return shown(app, id);
	}

	// ---- tests ----

	/** REST: Load Data GETs the service with the edit box's value; its JSON rows show in the bound label; On Start, On
	 * Finish; a second Load Data within the data source's ExpireTime fires On ExpireTime Active instead of a request. */
	@Test
	public void loadDataFromRestService() throws Exception {
		List<String> seen = new Vector<>();
		HttpServer rest = server(ex -> {
			seen.add(record(ex));
			// The rows are the "items" array; "count" beside it is not a row.
			reply(ex, 200, "{\"count\":2,\"items\":[{\"name\":\"Apple\",\"price\":3},{\"name\":\"Pear\",\"price\":5}]}");
		});
		// "[name]" and "[price]" are filled from the first row, giving "Apple costs 3". Item 206,
		// named by the forced action, has no DataSourceId.
		String data = data(201, prop("Text", "[name] costs [price]") + prop("DataSourceId", "7")) + data(204, prop("Text", "fruit"))
				+ touch(203, action("Load Data", ref("Source", 2, 201, "Text"), event("On Start", say("started", 202)),
						event("On Finish", say("finished", 202)), event("On ExpireTime Active", say("expired", 202))))
				+ touch(205, action("Load Data", ref("Source", 2, 206, "Text"), ref("Source", 2, 201, "Text"), text("IsForced", "true"),
						event("On Finish", say("forced", 202))));
		AppDriver app = AppDriver.start(app("http://localhost:1/", "1",
				"<WEBSERVICES>" + service(1, url(rest) + "items", false, 11, "items") + "</WEBSERVICES>",
				"<TABLES>" + wsTable(5, "Items", 11, param("Type", "Type", "GET"), editBoxParam("q")) + "</TABLES>",
				"<DATASOURCES>" + dataSource(7, 5, 60000) + "</DATASOURCES>", page2(data)));
		app.tap(203);
		assertEquals("finished", await(app, 202, "finished"));
		assertEquals("Apple costs 3", shown(app, 201));
		// One GET, with the edit box's text "fruit" as q.
		assertTrue(seen.toString(), seen.size() == 1 && seen.get(0).startsWith("GET /items?q=fruit "));
		// Within the 60000 ExpireTime there is no request, and the text is set without waiting on
		// the network.
		app.tap(203);
		assertEquals("expired", shown(app, 202));
		app.tap(205); // forced, with a Source that has no data source
		assertEquals("forced", await(app, 202, "forced"));
		// The forced load made a second request even though the data had not expired.
		assertEquals(2, seen.size());
		rest.stop(0);
	}

	/** SOAP: Load Data of a SOAP method goes to the content server's LoadTable, which calls the SOAP service (it answers
	 * with the color it was given); the rows come back as WSTABLE XML and show in the bound label. */
	@Test
	public void loadDataFromSoapServiceThroughContentServer() throws Exception {
		HttpServer soap = server(ex -> {
			// (?s) lets '.' match line breaks, so the whole record reduces to the text between the
			// <color> tags.
			String color = record(ex).replaceAll("(?s).*<color>(.*)</color>.*", "$1");
			reply(ex, 200, "<?xml version=\"1.0\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
					+ "<GetFruitsResponse xmlns=\"http://tempuri.org/\"><GetFruitsResult><Fruit><Name>Cherry</Name><Color>" + color
					+ "</Color></Fruit><Fruit><Name>Plum</Name><Color>blue</Color></Fruit></GetFruitsResult></GetFruitsResponse></soap:Body></soap:Envelope>");
		});
		String sections = "<WEBSERVICES>" + service(2, url(soap) + "fruits.asmx", true, 21, "GetFruits") + "</WEBSERVICES><TABLES>"
				+ wsTable(6, "Fruits", 21, editBoxParam("color")) + "</TABLES><DATASOURCES>" + dataSource(8, 6, 0) + "</DATASOURCES>";
		// The content server holds the same sections, so its LoadTable knows the SOAP service. Its
		// own Url is left empty.
		ContentServer cs = contentServer(app("", "1", sections));
		String data = data(201, prop("Text", "[Name] is [Color]") + prop("DataSourceId", "8")) + data(204, prop("Text", "red"))
				+ touch(203, action("Load Data", ref("Source", 2, 201, "Text"), event("On Finish", say("finished", 202)), event("On Error", say("error", 202))));
		AppDriver app = AppDriver.start(app("http://localhost:" + cs.port() + "/", "1", sections, page2(data)));
		app.tap(203);
		assertEquals("finished", await(app, 202, "finished"));
		assertEquals("Cherry is red", shown(app, 201)); // the edit box's value reached the SOAP method through the content server
		cs.stop();
		soap.stop(0);
	}

	static String updatePage(String title) {
		return page2(data(201, prop("Text", title))
				+ touch(203, action("Is Content Update Available", text("Run Mode", "Always"), event("On True", say("available", 202)),
						event("On False", say("up to date", 202)), event("On Error", say("error", 202))))
				+ touch(205, action("Check Update", event("On Success", say("updated", 206)), event("On Error", say("update error", 206)))));
	}

	/** Is Content Update Available answers On True while the server holds a newer Version, then Check Update loads the
	 * reply's pages into the running app, and the same question answers On False. */
	@Test
	public void contentUpdateCheckAndLoad() throws Exception {
		// The server's Version 2 is above the app's 1.
		ContentServer cs = contentServer("<FLEXCODER Id=\"1\" Version=\"2\">" + updatePage("v2 now") + "</FLEXCODER>");
		AppDriver app = AppDriver.start(app("http://localhost:" + cs.port() + "/", "1", updatePage("v1")));
		app.tap(203);
		assertEquals("available", await(app, 202, "available"));
		app.tap(205);
		assertEquals("updated", await(app, 206, "updated"));
		assertEquals("v2 now", shown(app, 201));
		app.tap(203);
		assertEquals("up to date", await(app, 202, "up to date"));
		cs.stop();
	}

	/** A Check Update reply holding APPLICATION is stored, not shown; the next start shows it instead of the asset. */
	@Test
	public void updatedApplicationUsedAtNextStart() throws Exception {
		// app(...) wraps the pages in a full export, unlike the bare FLEXCODER in
		// contentUpdateCheckAndLoad.
		ContentServer cs = contentServer(app("", "2", updatePage("stored v2")));
		AppDriver app = AppDriver.start(app("http://localhost:" + cs.port() + "/", "1", updatePage("v1")));
		app.tap(205);
		assertEquals("updated", await(app, 206, "updated"));
		// Still v1: the stored application is not shown in the running app.
		assertEquals("v1", shown(app, 201));
		// A start without an export reads the stored application.
		app = AppDriver.start();
		assertEquals("stored v2", shown(app, 201));
		cs.stop();
	}

	/** Open Url and Play Video Url start their intent/activity; Download Url writes the file to Downloads (On Success);
	 * Open File Url starts OfficeFileDownloaderActivity, which downloads the file and opens it with a viewer. */
	@Test
	public void openDownloadAndPlayUrls() throws Exception {
		// Each file's content ends with its own path, so a download proves which url was fetched.
		HttpServer files = server(ex -> reply(ex, 200, "%PDF-1.4 " + ex.getRequestURI().getPath()));
		String f = url(files) + "files/";
		String data = touch(203, action("Open Url", text("Source", f.substring(7) + "index.html")))
				+ touch(205, action("Download Url", text("Source", f + "a.pdf"), event("On Success", say("downloaded", 202)), event("On Error", say("error", 202))))
				+ touch(207, action("Open File Url", text("Source", f + "b.pdf")))
				+ touch(208, action("Play Video Url", text("Source", f + "clip.mp4")));
		AppDriver app = AppDriver.start(app("http://localhost:1/", "1", page2(data)));
		app.tap(203);
		// getNextStartedActivity removes the intent, so each tap's intent is read exactly once.
		Intent view = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " " + f + "index.html", view.getAction() + " " + view.getData());
		app.tap(208);
		Intent video = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName() + " " + f + "clip.mp4", video.getComponent().getClassName() + " " + video.getStringExtra("url"));
		app.tap(205);
		assertEquals("downloaded", await(app, 202, "downloaded"));
		// The file is named after the url's last path segment.
		File downloaded = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "a.pdf");
		assertEquals("%PDF-1.4 /files/a.pdf", new String(Files.readAllBytes(downloaded.toPath())));
		app.tap(207);
		Intent download = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(f + "b.pdf", download.getStringExtra("url"));
		// Robolectric does not run the started activity, so it is built here from the captured
		// intent.
		Robolectric.buildActivity(OfficeFileDownloaderActivity.class, download).setup();
		// The downloader starts the viewer only once its download has finished.
		app.waitFor(() -> shadowOf(app.activity).peekNextStartedActivity() != null);
		Intent open = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " application/pdf", open.getAction() + " " + open.getType());
		assertEquals("%PDF-1.4 /files/b.pdf", new String(Files.readAllBytes(new File(open.getData().getPath()).toPath())));
		files.stop(0);
	}

	/** An Open File Url download that broke off midway is downloaded again the next time, not opened as it was left. */
	@Test
	public void openFileUrlDownloadsAgainAfterABrokenDownload() throws Exception {
		byte[] pdf = "%PDF-1.4 the whole file".getBytes(StandardCharsets.UTF_8);
		List<String> seen = new Vector<>();
		HttpServer files = server(ex -> {
			seen.add(ex.getRequestURI().getPath());
			// A length of 0 makes the exchange send a chunked body.
			ex.sendResponseHeaders(200, 0);
			// The first request gets only 8 bytes, "%PDF-1.4", and then the connection breaks
			// without a final chunk.
			ex.getResponseBody().write(pdf, 0, seen.size() == 1 ? 8 : pdf.length);
			if (seen.size() == 1) {
				ex.getResponseBody().flush();
				throw new IOException("the connection breaks off");
			}
			ex.close();
		});
		AppDriver app = AppDriver.start(app("http://localhost:1/", "1", page2(touch(207, action("Open File Url", text("Source", url(files) + "c.pdf"))))));
		app.tap(207);
		Robolectric.buildActivity(OfficeFileDownloaderActivity.class, shadowOf(app.activity).getNextStartedActivity()).setup();
		// Waits for the dialog that follows the broken download.
		app.waitFor(() -> app.dialog().contains("HATA"));
		app.tap(207);
		Robolectric.buildActivity(OfficeFileDownloaderActivity.class, shadowOf(app.activity).getNextStartedActivity()).setup();
		app.waitFor(() -> shadowOf(app.activity).peekNextStartedActivity() != null);
		Intent open = shadowOf(app.activity).getNextStartedActivity();
		// The opened file is whole, so the 8 bytes left by the first try were not reused.
		assertEquals("%PDF-1.4 the whole file", new String(Files.readAllBytes(new File(open.getData().getPath()).toPath())));
		files.stop(0);
	}
}
