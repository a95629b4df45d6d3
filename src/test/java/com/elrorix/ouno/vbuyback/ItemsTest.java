/*
 * Builds small exports with the Exports helpers, starts each one through AppDriver under
 * Robolectric with native graphics, then acts on items (taps, long taps, typing, keyboard actions,
 * swipes, pulls, dialog presses, raw touch events) and checks item properties, shown texts,
 * background colours, pixels and image scales. The static helpers add fragments Exports lacks:
 * colour properties, a Names table with data source 10, and TREE items with a template cell. Other
 * helpers read back views: background colour, exact-colour pixel counts, image matrix scale, and
 * multi-finger MotionEvents. Every test starts its own app from its own export. The picture test
 * runs a local HTTP server and stops it in a finally block.
 */
package com.elrorix.ouno.vbuyback;

import static com.elrorix.ouno.vbuyback.Exports.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.quaberix.flexcoder2.items.SketchView;
import com.quaberix.flexcoder2.items.TouchImageView;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The item types as the user sees and uses them; then the rules their values rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ItemsTest {

	/**
	 * The colour goes in the Url attribute as "#hex", with Value "0" and InputType "3". The tests
	 * expect it back as an opaque view background, so "ff0000" reads as Color.RED and "0000ff" as
	 * 0xff0000ff.
	 */
	static String colour(String name, String hex) {
		return "<PROPERTY Name=\"" + name + "\" Value=\"0\" InputType=\"3\" Url=\"#" + hex + "\"/>";
	}

	/** A table with an Id primary key and a Name column, and data source 10 over it. */
	static String names(String... names) {
		// Ids are numbered from 1, so names("Rome", "Oslo", "Lima") gives rows "1;Rome", "2;Oslo",
		// "3;Lima". Lima therefore has Id 3, which the combo box test reads back as its Value.
		String[] rows = new String[names.length];
		for (int i = 0; i < names.length; i++)
			rows[i] = (i + 1) + ";" + names[i];
		// Data source 10 has empty Distinct and OrderValue and an Asc order type. Items bind to it
		// with DataSourceId "10".
		return "<TABLES>" + table(1, "Names", "Id,Name", rows) + "</TABLES><DATASOURCES>" + source(10, 1, "", "", "Asc") + "</DATASOURCES>";
	}

	/** A TREE whose template cell (300 wide, 40 high or wrapping its content) holds LABEL id+2 showing [Name]. */
	static String tree(int id, int y, int h, boolean wrap) {
		// The template cell is layout id+1 at the origin with no parent (-1), for example 211 for
		// tree 210.
		String cell = obj(id + 1, "RELATIVELAYOUT", -1, 0, 0, 300, 40);
		// This copy of the cell is renamed to id*10, for example 2100 for tree 210, and marked
		// NormalPage. Only the Id attribute matches the search text, so Name stays "Item" plus
		// id+1 and RelativeLayoutId stays -1.
		String page = cell.replace("Id=\"" + (id + 1), "Id=\"" + id * 10).replace("SubObjectMode=\"\"", "SubObjectMode=\"NormalPage\"");
		// The search matches the exact HEIGHT text that obj writes for a 40 height. Only the
		// NormalPage copy gets wrapContent; the Normal cell keeps its custom 40.
		if (wrap)
			page = page.replace("<HEIGHT Type=\"custom\" ObjectId=\"-1\" Margin=\"40\"/>", "<HEIGHT Type=\"wrapContent\" ObjectId=\"-1\" Margin=\"0\"/>");
		// The cell and its label both get SubObjectMode Normal. The label's RelativeLayoutId is
		// id+1, so it sits inside the cell at (5,5) with a size of 200x30.
		String sub = "<SUBOBJECTS>" + page + (cell + obj(id + 2, "LABEL", id + 1, 5, 5, 200, 30)).replace("SubObjectMode=\"\"", "SubObjectMode=\"Normal\"")
				+ "</SUBOBJECTS>";
		// The tree sits in page 2's root layout (200 = page id * 100) at x 5, 300 wide. The
		// SUBOBJECTS block is spliced in after POSITION, inside the tree's own OBJ.
		return obj(id, "TREE", 200, 5, y, 300, h).replace("</POSITION></OBJ>", "</POSITION>" + sub + "</OBJ>");
	}

	/**
	 * data() writes exactly one closing OBJ tag, so the nested SUBOBJECTS land inside the tree's
	 * DATA OBJ. They hold the data of label id+2, whose "[Name]" text the tests see filled with
	 * each row's Name.
	 */
	static String treeData(int id, String properties, String... events) {
		return data(id, properties, events).replace("</OBJ>", "<SUBOBJECTS>" + data(id + 2, prop("Text", "[Name]")) + "</SUBOBJECTS></OBJ>");
	}

	/**
	 * The cast throws, failing the test, if the background is not a plain ColorDrawable.
	 */
	static int colourOf(View v) {
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	/**
	 * Makes a single-colour ARGB_8888 bitmap and PNG-compresses it in memory. Tests base64 the
	 * bytes into RESOURCE elements or serve them over HTTP.
	 */
	static byte[] png(int w, int h, int colour) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(colour);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * Only exact ARGB matches count, so anti-aliased or blended edge pixels of a stroke are left
	 * out.
	 */
	static int pixelsOf(Bitmap b, int colour) {
		int n = 0;
		for (int x = 0; x < b.getWidth(); x++)
			for (int y = 0; y < b.getHeight(); y++)
				if (b.getPixel(x, y) == colour)
					n++;
		return n;
	}

	@Test
	public void labelsAndButtonsShowTheirTextsAndFireTouchAndLongClick() {
		// Four items: 201 and 202 are labels, 203 is a button with red normal and green selected
		// colours plus touch and long-click events, and 204 copies 201's text into 203.
		AppDriver app = AppDriver.start(export(pages(page(2,
				obj(201, "LABEL", 200, 10, 10, 300, 40) + obj(202, "LABEL BUTTON", 200, 10, 60, 300, 40) + obj(203, "BUTTON", 200, 10, 110, 300, 40)
						+ obj(204, "BUTTON", 200, 10, 160, 300, 40),
				data(201, prop("Text", "Hello"), event("On Touch", set(202, "Text", "label touched")))
						+ data(202, prop("Text", "Tap me"), event("On Touch", set(201, "Text", "label button tapped")))
						+ data(203, prop("Text", "Btn") + colour("NormalResourceId", "ff0000") + colour("SelectedResourceId", "00ff00"),
								event("On Touch", set(201, "Text", "button touched")), event("On Long Click", set(201, "Text", "long clicked")))
						+ data(204, prop("Text", "Read"), event("On Touch", copy(201, "Text", 203, "Text")))))));
		// Texts appear in layout order; the label text is the only test of the LABEL BUTTON's
		// text.
		assertTrue(app.texts(), app.texts().startsWith("Hello\nTap me\nBtn\nRead\n"));
		// The button's normal colour shows as its ImageView's background before any press.
		assertEquals(Color.RED, colourOf(AppDriver.find(app.item(203), ImageView.class)));

		app.tap(202);
		assertEquals("label button tapped", app.property(201, "Text"));
		app.tap(201);
		assertEquals("label touched", app.property(202, "Text"));
		app.tap(203);
		assertEquals("button touched", app.property(201, "Text"));
		// A long tap on 203 fires On Long Click, which overwrites what the earlier tap on 203
		// wrote.
		app.longTap(203);
		assertEquals("long clicked", app.property(201, "Text"));
		// 204 copies 201's current text, which is "long clicked" by now, into 203's Text.
		app.tap(204);
		assertEquals("long clicked", app.property(203, "Text"));
		// After all the taps, 201 and 203 both read "long clicked", 202 reads "label touched" and
		// 204 is unchanged.
		assertTrue(app.texts(), app.texts().contains("long clicked\nlabel touched\nlong clicked\nRead"));
	}

	@Test
	public void buttonGroupKeepsOneSelected() {
		String normal = colour("NormalResourceId", "cccccc"), selected = colour("SelectedResourceId", "0000ff");
		// 201 and 202 share group G and 201 starts selected. 203 is alone in group H and also
		// selected. 204 has no group, and its touch copies 201's IsSelected into label 205.
		AppDriver app = AppDriver.start(export(pages(page(2,
				obj(201, "BUTTON", 200, 10, 10, 90, 40) + obj(202, "BUTTON", 200, 110, 10, 90, 40) + obj(203, "BUTTON", 200, 210, 10, 90, 40)
						+ obj(204, "BUTTON", 200, 10, 60, 90, 40) + obj(205, "LABEL", 200, 10, 110, 300, 40),
				data(201, prop("Text", "A") + prop("GroupName", "G") + prop("IsSelected", "true") + normal + selected)
						+ data(202, prop("Text", "B") + prop("GroupName", "G") + normal + selected)
						+ data(203, prop("Text", "C") + prop("GroupName", "H") + prop("IsSelected", "true") + normal + selected)
						+ data(204, prop("Text", "D") + normal + selected, event("On Touch", copy(201, "IsSelected", 205, "Text")))))));
		ImageView a = AppDriver.find(app.item(201), ImageView.class), b = AppDriver.find(app.item(202), ImageView.class);
		// The selected button shows the SelectedResourceId colour and the unselected one shows
		// NormalResourceId.
		assertEquals(0xff0000ff, colourOf(a));
		assertEquals(0xffcccccc, colourOf(b));

		// Tapping 202 moves G's selection from 201 to 202 and swaps their colours. 203, in group
		// H, stays selected.
		app.tap(202);
		assertEquals("false", app.property(201, "IsSelected"));
		assertEquals("true", app.property(202, "IsSelected"));
		assertEquals(0xffcccccc, colourOf(a));
		assertEquals(0xff0000ff, colourOf(b));
		assertEquals("true", app.property(203, "IsSelected"));

		// 201 was deselected by the tap on 202, so 205 gets "false". A button with no GroupName
		// does not stay selected after a tap and keeps its normal colour.
		app.tap(204);
		assertEquals("false", app.property(205, "Text"));
		assertEquals("false", app.property(204, "IsSelected"));
		assertEquals(0xffcccccc, colourOf(AppDriver.find(app.item(204), ImageView.class)));
	}

	@Test
	public void editBoxComboBoxDateAndCheckBoxTakeTheUsersInput() {
		// The choices are JSON with quotes written as &quot; because they sit inside an XML
		// attribute: Red with value r, and Blue with value b.
		String colours = "[{&quot;Text&quot;:&quot;Red&quot;,&quot;Value&quot;:&quot;r&quot;},{&quot;Text&quot;:&quot;Blue&quot;,&quot;Value&quot;:&quot;b&quot;}]";
		AppDriver app = AppDriver.start(export(names("Rome", "Oslo", "Lima"), pages(page(2,
				obj(201, "LABEL", 200, 10, 5, 300, 30) + obj(202, "EDITBOX", 200, 10, 40, 300, 40) + obj(203, "COMBOBOX", 200, 10, 85, 300, 40)
						+ obj(204, "COMBOBOX", 200, 10, 130, 300, 40) + obj(205, "DATETIME", 200, 10, 175, 300, 40)
						+ obj(206, "CHECKBOX", 200, 10, 220, 300, 40) + obj(207, "LABEL", 200, 10, 265, 300, 30),
				data(201, prop("Text", "-"))
						+ data(202, prop("Text", "abc"), event("On Text Change", copy(202, "Text", 201, "Text")),
								event("On Done Click", set(207, "Text", "done"), set(202, "Text", "reset")))
						+ data(203, prop("Data", colours), event("On Selected Change", copy(203, "Selected Value", 201, "Text")))
						+ data(204, prop("DataSourceId", "10") + prop("Item Text", "Name") + prop("Item Value", "Id"),
								event("On Selected Change", copy(204, "Selected TableRow|Name", 201, "Text")))
						+ data(205, prop("Format", "yyyy-mm-dd") + prop("Date", "05/03/2024"), event("On Change", copy(205, "Date", 201, "Text")))
						+ data(206, prop("Header", "Agree") + prop("IsCheck", "0") + prop("IconWidth", "30") + prop("IconHeight", "30"),
								event("On Change", copy(206, "Value", 201, "Text")))))));
		// Initially the combo boxes show their first choice and first row. The date "05/03/2024"
		// is read day first and shown as yyyy-mm-dd, giving 2024-03-05.
		assertTrue(app.texts(), app.texts().contains("abc\nRed\nRome\n2024-03-05\nAgree\n"));

		// Typing fires On Text Change, which copies the edit box text into 201.
		app.type(202, "hello");
		assertEquals("hello", app.property(201, "Text"));
		// Done runs its two actions in order. Setting 202 to "reset" fires On Text Change again,
		// so 201 ends at "reset" rather than "hello".
		app.imeAction(202, EditorInfo.IME_ACTION_DONE);
		assertEquals("done", app.property(207, "Text"));
		assertEquals("reset", app.property(201, "Text"));
		assertEquals("reset", AppDriver.find(app.item(202), EditText.class).getText().toString());

		// The dialog lists the choice texts. Picking Blue makes the Selected Value "b" while the
		// box shows the text "Blue".
		app.tap(203);
		assertEquals("dialog:\nRed\nBlue\n", app.dialog());
		app.pressDialog("Blue");
		assertEquals("b", app.property(201, "Text"));
		assertEquals("Blue", AppDriver.find(app.item(203), EditText.class).getText().toString());

		// The bound combo shows Item Text (Name) and keeps Item Value (Id), so Lima gives Name
		// "Lima" and Value "3".
		app.tap(204);
		app.pressDialog("Lima");
		assertEquals("Lima", app.property(201, "Text"));
		assertEquals("3", app.property(204, "Value"));

		// The picked date is returned in the item's Format (yyyy-mm-dd), while Value holds it day
		// first as dd/mm/yyyy.
		app.tap(205);
		app.pressDialog("2025-12-31");
		assertEquals("2025-12-31", app.property(201, "Text"));
		assertEquals("31/12/2025", app.property(205, "Value"));
		assertTrue(app.texts(), app.texts().contains("2025-12-31\nAgree"));

		// Tapping the header text checks the box, and its On Change copies Value "1".
		app.tapText("Agree");
		assertEquals("1", app.property(201, "Text"));
		assertTrue(AppDriver.find(app.item(206), CheckBox.class).isChecked());
	}

	@Test
	public void picturesShowTheResourceAndTheUrlImage() throws Exception {
		// The server answers every request with this 40x20 blue PNG and status 200.
		byte[] blue = png(40, 20, Color.BLUE);
		HttpServer server = AppDriver.server(x -> AppDriver.reply(x, 200, blue));
		try {
			String url = AppDriver.url(server) + "blue.png";
			// 201 shows resource 5, a 30x30 green PNG appended as base64 after APPLICATION. 202
			// loads the server URL. Button 203 copies 201's Resource into 202 and into label 204.
			AppDriver app = AppDriver.start(export(pages(page(2,
					obj(201, "PICTURE", 200, 10, 10, 60, 30) + obj(202, "PICTURE", 200, 80, 10, 60, 30) + obj(203, "BUTTON", 200, 10, 60, 300, 40)
							+ obj(204, "LABEL", 200, 10, 110, 300, 40),
					data(201, prop("ResourceId", "5")) + data(202, prop("Url", url))
							+ data(203, prop("Text", "Swap"), event("On Touch", copy(201, "Resource", 202, "Resource"), copy(201, "Resource", 204, "Text"))))))
					.replace("</APPLICATION>", "</APPLICATION><RESOURCES><RESOURCE Id=\"5\" Name=\"green\" Size=\"1\">"
							+ Base64.getEncoder().encodeToString(png(30, 30, Color.GREEN)) + "</RESOURCE></RESOURCES>"));
			TouchImageView resource = AppDriver.find(app.item(201), TouchImageView.class);
			assertEquals(Color.GREEN, ((BitmapDrawable) resource.getDrawable()).getBitmap().getPixel(5, 5));

			// The URL picture puts its TouchImageView inside a ViewPager. The image arrives
			// asynchronously, so waitFor polls until a drawable is set.
			TouchImageView fromUrl = AppDriver.find(AppDriver.find(app.item(202), ViewPager.class), TouchImageView.class);
			app.waitFor(() -> fromUrl.getDrawable() != null);
			assertEquals(Color.BLUE, ((BitmapDrawable) fromUrl.getDrawable()).getBitmap().getPixel(5, 5));
			assertEquals(url, app.property(202, "Url"));

			app.tap(203);
			// The Resource value read as text is "1;5;"; copying that into 202 is what makes 202
			// show the green resource.
			assertEquals("1;5;", app.property(204, "Text"));
			// The view is looked up again after the swap rather than reusing fromUrl, and it must
			// be visible and green.
			TouchImageView swapped = AppDriver.find(app.item(202), TouchImageView.class);
			assertEquals(View.VISIBLE, swapped.getVisibility());
			assertEquals(Color.GREEN, ((BitmapDrawable) swapped.getDrawable()).getBitmap().getPixel(5, 5));
		} finally {
			// stop(0) runs in finally so the port is released even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void timerLoopsFromStartTimerUntilStopTimer() {
		// The timer's On Loop sets 201's Text to 201's Text + 1 through a nested Arithmetic
		// action. Start and Stop pass the timer through its Id property.
		AppDriver app = AppDriver.start(export(pages(page(2,
				obj(201, "LABEL", 200, 10, 10, 300, 40) + obj(202, "TIMER", 200, 0, 0, 1, 1) + obj(203, "BUTTON", 200, 10, 60, 140, 40)
						+ obj(204, "BUTTON", 200, 160, 60, 140, 40),
				data(201, prop("Text", "0"))
						+ data(202, prop("Delay", "50") + prop("Period", "50"), event("On Loop", action("Change Value",
								nested("Source", action("Arithmetic", ref("FirstParam", 2, 201, "Text"), text("Operator", "+"), text("SecondParam", "1"))),
								ref("Assign", 2, 201, "Text"))))
						+ data(203, prop("Text", "Start"), event("On Touch", action("Start Timer", ref("Source", 2, 202, "Id"))))
						+ data(204, prop("Text", "Stop"), event("On Touch", action("Stop Timer", ref("Source", 2, 202, "Id"))))))));
		// The Delay of 50 has long passed after 200 ms, yet the count stays "0", so the timer does
		// not start until Start Timer runs.
		app.settle(200);
		assertEquals("0", app.property(201, "Text"));
		app.tap(203);
		// 500 ms at a 50 ms period could give about ten loops; the test asks for at least 3 to
		// leave room for scheduling.
		app.settle(500);
		app.tap(204);
		int loops = Integer.parseInt(app.property(201, "Text"));
		assertTrue("loops " + loops, loops >= 3);
		// 300 ms after Stop, the count must not have moved.
		app.settle(300);
		assertEquals(loops + "", app.property(201, "Text"));
		assertEquals("50", app.property(202, "Period"));
	}

	@Test
	public void webViewShowsHtmlTextOrAPageWithItsNavigationBar() {
		// 201's Text is entity-escaped HTML with Bg Color ff00ff00. 202's Text is a URL. Button
		// 203 changes 201's colour and text, then copies 202's Url.
		AppDriver app = AppDriver.start(export(pages(page(2,
				obj(201, "WEBVIEW", 200, 10, 10, 300, 100) + obj(202, "WEBVIEW", 200, 10, 120, 300, 200) + obj(203, "BUTTON", 200, 10, 330, 300, 40),
				data(201, prop("Text", "&lt;b&gt;Hello&lt;/b&gt; web") + prop("Bg Color", "ff00ff00")) + data(202, prop("Text", "http://localhost:1/page.html"))
						+ data(203, prop("Text", "Change"), event("On Touch", set(201, "Bg Color", "0000ff"), set(201, "Text", "Second text"), copy(202, "Url", 203, "Text")))))));
		WebView text = AppDriver.find(app.item(201), WebView.class), page = AppDriver.find(app.item(202), WebView.class);
		// HTML text goes through loadDataWithBaseURL, wrapped up to the closing body tag. The ARGB
		// colour ff00ff00 appears as the CSS colour #00ff00, without its alpha.
		assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("<b>Hello</b> web</body></html>"));
		assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("background-color:#00ff00;"));
		// A URL Text makes the web view load that URL directly.
		assertEquals("http://localhost:1/page.html", shadowOf(page).getLastLoadedUrl());
		// The item's first child view is hidden for the HTML-text web view and shown for the URL
		// one.
		assertEquals(View.GONE, app.item(201).getChildAt(0).getVisibility());
		assertEquals(View.VISIBLE, app.item(202).getChildAt(0).getVisibility());

		app.tap(203);
		// The WebView is looked up again after the tap rather than reusing the earlier reference.
		text = AppDriver.find(app.item(201), WebView.class);
		assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains(">Second text</body>"));
		assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("background-color:#0000ff;"));
		assertEquals("Second text", app.property(201, "Text"));
		// 202's Url property gives back the address that was set as its Text.
		assertEquals("http://localhost:1/page.html", app.property(203, "Text"));
	}

	@Test
	public void blackboardDrawsWithTheFingerGivesItsImageAndClears() throws Exception {
		MediaTest.Provider.register(MediaStore.AUTHORITY);
		// The pen is red at size 6. Save copies the blackboard's Data into label 204. Clear passes
		// the blackboard by its Id.
		AppDriver app = AppDriver.start(export(pages(page(2,
				obj(201, "BLACKBOARD", 200, 10, 10, 300, 100) + obj(202, "BUTTON", 200, 10, 120, 140, 40) + obj(203, "BUTTON", 200, 160, 120, 140, 40)
						+ obj(204, "LABEL", 200, 10, 170, 300, 40),
				data(201, prop("PenSize", "6") + prop("Pen Text Color", "ff0000"))
						+ data(202, prop("Text", "Save"), event("On Touch", copy(201, "Data", 204, "Text")))
						+ data(203, prop("Text", "Clear"), event("On Touch", action("Clear Blackboard", ref("Source", 2, 201, "Id"))))))));
		SketchView sketch = AppDriver.find(app.item(201), SketchView.class);
		// An off-screen bitmap the size of the sketch view; draw() renders the view into it so its
		// pixels can be counted.
		Bitmap drawn = Bitmap.createBitmap(sketch.getWidth(), sketch.getHeight(), Bitmap.Config.ARGB_8888);
		sketch.draw(new Canvas(drawn));
		assertEquals(0, pixelsOf(drawn, Color.RED));

		app.swipe(201);
		sketch.draw(new Canvas(drawn));
		// One swipe with a size 6 pen must leave more than 100 exactly red pixels.
		assertTrue(pixelsOf(drawn, Color.RED) > 100);

		app.tap(202);
		// The Data value is "[*!" followed by a file path, so substring(3) is the path of the
		// saved image.
		String data = app.property(204, "Text");
		assertTrue(data, data.startsWith("[*!"));
		byte[] file = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(data.substring(3)));
		Bitmap saved = BitmapFactory.decodeByteArray(file, 0, file.length);
		// Counts pixels whose red is above 200 and green below 80, rather than exact Color.RED
		// matches, in the decoded file.
		int red = 0;
		for (int x = 0; x < saved.getWidth(); x++)
			for (int y = 0; y < saved.getHeight(); y++)
				if (Color.red(saved.getPixel(x, y)) > 200 && Color.green(saved.getPixel(x, y)) < 80)
					red++;
		assertTrue("red pixels " + red, red > 100);

		app.tap(203);
		// The bitmap still holds the earlier stroke, and drawing over it would keep those pixels,
		// so it is cleared to transparent first.
		drawn.eraseColor(0);
		sketch.draw(new Canvas(drawn));
		assertEquals(0, pixelsOf(drawn, Color.RED));
	}

	@Test
	public void treeListsRowsInItsCellsAndFiresItsEvents() {
		// Tree 210 is 130 high with fixed 40-high cells. Tree 220 is 200 high with wrapping cells
		// and refresh and swipe events. Tree 230 is 50 high, horizontal and paged.
		AppDriver app = AppDriver.start(export(names("Apple", "Banana", "Cherry", "Date", "Elder"), pages(page(2,
				obj(201, "LABEL", 200, 5, 5, 300, 25) + tree(210, 35, 130, false) + tree(220, 170, 200, true) + tree(230, 380, 50, false),
				data(201, prop("Text", "-"))
						+ treeData(210, prop("DataSourceId", "10"), event("On Item Selected", copy(210, "Selected TableRow|Name", 201, "Text")))
						+ treeData(220, prop("DataSourceId", "10"), event("On Item Selected", copy(220, "Selected TableRow|Name", 201, "Text")),
								event("On Refresh", set(201, "Text", "refreshed")), event("On SwipeLeft", set(201, "Text", "swiped left")))
						+ treeData(230, prop("DataSourceId", "10") + prop("Thumb direction", "Horizontal") + prop("Paging", "true"),
								event("On Change", copy(230, "Selected TableRow|Name", 201, "Text")))))));
		assertTrue(app.texts(), app.texts().contains("Apple\nBanana\nCherry\nDate\nElder\n"));
		app.tap(210);
		assertEquals("Cherry", app.property(201, "Text"));
		// Selected Index counts from 0, so "2" is Cherry, the third row.
		assertEquals("2", app.property(210, "Selected Index"));

		app.tapText("Date");
		assertEquals("Date", app.property(201, "Text"));
		// A pull fires 220's On Refresh, and a swipe fires its On SwipeLeft.
		app.pull(220);
		assertEquals("refreshed", app.property(201, "Text"));
		app.swipe(220);
		assertEquals("swiped left", app.property(201, "Text"));

		// Swiping the horizontal paged tree moves it to the second row, and On Change reports that
		// row's Name, Banana.
		app.swipe(230);
		assertEquals("Banana", app.property(201, "Text"));
	}

	@Test
	public void pageWithBarcodeAndAdItemsLoadsAndShows() {
		AppDriver app = AppDriver.start(export(pages(page(2,
				obj(201, "LABEL", 200, 10, 10, 300, 40) + obj(202, "BARCODE", 200, 10, 60, 300, 100) + obj(203, "ADMOB", 200, 10, 170, 300, 50)
						+ obj(204, "BUTTON", 200, 10, 230, 300, 40),
				data(201, prop("Text", "Shop")) + data(202, prop("Visible", "true")) + data(203, prop("Ad Android", "ca-app-pub-1/2"))
						+ data(204, prop("Text", "Hide ad"), event("On Touch", set(203, "Visible", "false"), copy(202, "Id", 201, "Text")))))));
		// Only the label and the button contribute texts; the barcode and ad items add none
		// between them.
		assertTrue(app.texts(), app.texts().contains("Shop\nHide ad\n"));
		assertEquals(View.VISIBLE, app.item(202).getVisibility());
		// The ad item keeps its 300-pixel layout width.
		assertEquals(300, app.item(203).getWidth());
		app.tap(204);
		assertEquals("202", app.property(201, "Text"));
		// Setting Visible to "false" makes the view GONE, not INVISIBLE.
		assertEquals(View.GONE, app.item(203).getVisibility());
	}

	@Test
	public void editBoxKeyboardActionIsTheOneWhoseEventHasActions() {
		AppDriver app = AppDriver.start(export(pages(page(2,
				obj(201, "LABEL", 200, 10, 10, 300, 40) + obj(202, "EDITBOX", 200, 10, 60, 300, 40) + obj(203, "EDITBOX", 200, 10, 110, 300, 40)
						+ obj(204, "EDITBOX", 200, 10, 160, 300, 40) + obj(205, "EDITBOX", 200, 10, 210, 300, 40),
				data(201, prop("Text", "-")) + data(202, prop("Text", ""), event("On Search Click", set(201, "Text", "search")))
						+ data(203, prop("Text", ""), event("On Done Click", set(201, "Text", "done")), event("On Send Click", set(201, "Text", "send")))
						+ data(204, prop("Text", ""), event("On Send Click", set(201, "Text", "send")))
						+ data(205, prop("Text", ""), event("On Search Click"))))));
		// One expected action per box from 202 to 205. Search is 202's only event. Done wins over
		// Send when both have actions. 204 has only Send. 205's Search event has no actions, so it
		// gets IME_NULL.
		int[] expected = { EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_ACTION_DONE, EditorInfo.IME_ACTION_SEND, EditorInfo.IME_NULL };
		for (int i = 0; i < 4; i++)
			assertEquals("edit box " + (202 + i), expected[i], AppDriver.find(app.item(202 + i), EditText.class).getImeOptions() & EditorInfo.IME_MASK_ACTION);
		app.imeAction(202, EditorInfo.IME_ACTION_SEARCH);
		assertEquals("search", app.property(201, "Text"));
		// 203 still answers a Send action even though its keyboard shows Done.
		app.imeAction(203, EditorInfo.IME_ACTION_SEND);
		assertEquals("send", app.property(201, "Text"));
		app.imeAction(203, EditorInfo.IME_ACTION_DONE);
		assertEquals("done", app.property(201, "Text"));
	}

	@Test
	public void dateFieldReadsDayFirstOrYearFirstAndShowsItsFormat() {
		AppDriver app = AppDriver.start(export(pages(page(2,
				obj(201, "DATETIME", 200, 10, 10, 300, 40) + obj(202, "DATETIME", 200, 10, 60, 300, 40) + obj(203, "DATETIME", 200, 10, 110, 300, 40),
				data(201, prop("Date", "5/3/2024")) + data(202, prop("Date", "2024-03-05") + prop("Format", "dd.mm.yyyy"))
						+ data(203, prop("Format", "mm-dd-yyyy") + prop("Date", "31.12.1999"))))));
		// "5/3/2024" with slashes is read day first and padded, showing 05/03/2024 in the default
		// format. "2024-03-05" is read year first and shown as 05.03.2024. "31.12.1999" is read
		// day first and shown as mm-dd-yyyy, giving 12-31-1999.
		assertTrue(app.texts(), app.texts().startsWith("05/03/2024\n05.03.2024\n12-31-1999\n"));
		// Value keeps the day-first unpadded form, while Day and Month are padded to two digits.
		assertEquals("5/3/2024", app.property(202, "Value"));
		assertEquals("05", app.property(202, "Day"));
		assertEquals("03", app.property(202, "Month"));
		assertEquals("2024", app.property(202, "Year"));

		// A year-first Value "2000-1-2" is 2 January 2000, giving 02/01/2000. "7-8-2021" with its
		// year last is read day first as 7 August, giving 07.08.2021. Setting only Day to 9 on 203
		// keeps December 1999, giving 12-09-1999.
		app.item(201).setProperty("Value", "2000-1-2");
		app.item(202).setProperty("Date", "7-8-2021");
		app.item(203).setProperty("Day", "9");
		// Lets the main looper run so the new dates reach the properties and the views before they
		// are read.
		app.idle();
		assertEquals("02/01/2000", app.property(201, "Date"));
		assertEquals("07.08.2021", app.property(202, "Date"));
		assertEquals("12-09-1999", app.property(203, "Date"));
		assertTrue(app.texts(), app.texts().startsWith("02/01/2000\n07.08.2021\n"));
	}

	@Test
	public void checkBoxValueIsItsFlagOrTheCheckedTexts() {
		// Three entries, where only B carries Value "1"; B is the one read back as checked at the
		// start.
		String header = "[{&quot;Text&quot;:&quot;A&quot;},{&quot;Text&quot;:&quot;B&quot;,&quot;Value&quot;:&quot;1&quot;},{&quot;Text&quot;:&quot;C&quot;}]";
		// Every check box here gets 30x30 icons and a Cell Count of 3.
		String icons = prop("IconWidth", "30") + prop("IconHeight", "30") + prop("Cell Count", "3");
		AppDriver app = AppDriver.start(export(names("Rome", "Oslo", "Lima"), pages(page(2,
				obj(201, "LABEL", 200, 10, 10, 300, 30) + obj(202, "CHECKBOX", 200, 10, 50, 300, 40) + obj(203, "CHECKBOX", 200, 10, 100, 300, 40)
						+ obj(204, "CHECKBOX", 200, 10, 150, 300, 40),
				data(201, prop("Text", "-")) + data(202, prop("Header", "Agree") + prop("IsCheck", "true") + icons)
						+ data(203, prop("Header", header) + prop("Multi Select Enable", "true") + icons,
								event("On Change", copy(203, "Value", 201, "Text")))
						+ data(204, prop("DataSourceId", "10") + prop("Header", "[Name]") + prop("Multi Select Enable", "false") + icons,
								event("On Change", copy(204, "Value", 201, "Text")))))));
		// IsCheck "true" reads back as "1" through both Value and Is Check.
		assertEquals("1", app.property(202, "Value"));
		assertEquals("1", app.property(202, "Is Check"));
		// Setting Value "0" unchecks the box itself.
		app.item(202).setProperty("Value", "0");
		assertEquals("0", app.property(202, "Value"));
		assertFalse(AppDriver.find(app.item(202), CheckBox.class).isChecked());

		// With Multi Select Enable, Value is the checked texts joined by commas in entry order, so
		// tapping C gives "B,C" and then tapping B gives "C".
		assertEquals("B", app.property(203, "Value"));
		app.tapText("C");
		assertEquals("B,C", app.property(201, "Text"));
		app.tapText("B");
		assertEquals("C", app.property(201, "Text"));

		// The bound single-select box starts with nothing checked, so its Value is empty.
		assertEquals("", app.property(204, "Value"));
		app.tapText("Oslo");
		// With single select, checking Lima after Oslo leaves only "Lima", and tapping Lima again
		// still leaves Value "Lima".
		app.tapText("Lima");
		assertEquals("Lima", app.property(201, "Text"));
		app.tapText("Lima");
		assertEquals("Lima", app.property(204, "Value"));
	}

	@Test
	public void comboBoxSelectsByTextValueIndexOrRowAndTellsEachChange() {
		String colours = "[{&quot;Text&quot;:&quot;Red&quot;,&quot;Value&quot;:&quot;r&quot;},{&quot;Text&quot;:&quot;Blue&quot;,&quot;Value&quot;:&quot;b&quot;}]";
		AppDriver app = AppDriver.start(export(names("Rome", "Oslo", "Lima"), pages(page(2,
				obj(201, "LABEL", 200, 10, 10, 300, 30) + obj(202, "COMBOBOX", 200, 10, 50, 300, 40) + obj(203, "COMBOBOX", 200, 10, 100, 300, 40),
				data(201, prop("Text", "-")) + data(202, prop("Data", colours), event("On Selected Change", copy(202, "Selected Text", 201, "Text")))
						+ data(203, prop("DataSourceId", "10") + prop("Item Text", "Name") + prop("Item Value", "Id"),
								event("On Selected Change", copy(203, "Selected Value", 201, "Text")))))));
		// Sets a property on combo 202 and idles. It then expects both label 201, which is filled
		// by On Selected Change, and the box text to show the given text, with the property name
		// as the failure message.
		FlexItemCheck combo = (name, value, text) -> {
			app.item(202).setProperty(name, value);
			app.idle();
			assertEquals(name, text, app.property(201, "Text"));
			assertEquals(name, text, AppDriver.find(app.item(202), EditText.class).getText().toString());
		};
		combo.check("Selected Value", "b", "Blue");
		combo.check("Selected Index", "0", "Red");
		combo.check("Selected Text", "Blue", "Blue");
		// Index 7 is past the two choices, so the selection stays on Blue and Selected Index stays
		// "1".
		combo.check("Selected Index", "7", "Blue");
		assertEquals("1", app.property(202, "Selected Index"));
		// Setting Value "r" reads back as "r".
		app.item(202).setProperty("Value", "r");
		app.idle();
		assertEquals("r", app.property(202, "Value"));

		// Selecting 203 by its row's Name fires On Selected Change, which copies that row's Id "2"
		// into the label.
		app.item(203).setProperty("Selected TableRow|Name", "Oslo");
		assertEquals("2", app.property(201, "Text"));
		assertEquals("Oslo", app.property(203, "Selected TableRow|Name"));
		assertEquals("Oslo", app.property(203, "Selected Text"));
	}

	/**
	 * The shape of the check lambda: a property name, the value to set, and the text expected
	 * afterwards.
	 */
	interface FlexItemCheck {
		void check(String name, String value, String text);
	}

	@Test
	public void buttonPressOnAClearPixelOrCancelledFiresNoLongClick() {
		// Resource 7 is a fully transparent 20x20 PNG.
		String clear = "<RESOURCES><RESOURCE Id=\"7\" Name=\"clear\" Size=\"1\">" + Base64.getEncoder().encodeToString(png(20, 20, Color.TRANSPARENT))
				+ "</RESOURCE></RESOURCES>";
		String longClick = event("On Long Click", set(201, "Text", "long clicked"));
		AppDriver app = AppDriver.start(export(pages(page(2,
				obj(201, "LABEL", 200, 10, 10, 300, 40) + obj(203, "BUTTON", 200, 10, 60, 100, 100) + obj(204, "BUTTON", 200, 10, 170, 100, 40),
				data(201, prop("Text", "-")) + data(203, "<PROPERTY Name=\"NormalResourceId\" Value=\"7\" InputType=\"1\" Url=\"\"/>"
						+ prop("MaskEnable", "true"), longClick) + data(204, prop("Text", "b"), longClick)))).replace("</APPLICATION>", "</APPLICATION>" + clear));
		// a finger down and up on the mask's clear pixel, as the page passes it on; then a press that a scroll cancels
		View button = app.item(203), page = (View) button.getParent();
		// The page gets the events, so the point is in the page's coordinates: the button's left
		// and top plus 50, the middle of its 100x100 area.
		float x = button.getLeft() + 50, y = button.getTop() + 50;
		page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		// 204's own coordinates: a press at (50,20) that is then cancelled.
		app.item(204).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 20, 0));
		app.item(204).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 50, 20, 0));
		// 1500 ms is longer than Android's default long-press timeout, so any pending long click
		// would have fired by now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals("-", app.property(201, "Text"));
	}

	@Test
	public void emailAndPasswordEditBoxesGetATextKeyboard() {
		// Type "1" gives an email-address text keyboard, and Type "Password" gives a password text
		// keyboard.
		AppDriver app = AppDriver.start(export(pages(page(2, obj(201, "EDITBOX", 200, 10, 10, 300, 40) + obj(202, "EDITBOX", 200, 10, 60, 300, 40),
				data(201, prop("Text", "") + prop("Type", "1")) + data(202, prop("Text", "") + prop("Type", "Password"))))));
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, AppDriver.find(app.item(201), EditText.class).getInputType());
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, AppDriver.find(app.item(202), EditText.class).getInputType());
	}

	@Test
	public void datePickerAfterARestartBelongsToTheNewScreen() {
		String export = export(pages(page(2, obj(201, "DATETIME", 200, 10, 10, 300, 40), data(201, prop("Date", "5/3/2024")))));
		AppDriver app = AppDriver.start(export);
		app.tap(201);
		app.pressDialog("2024-12-31");
		// A second start from the same export after a first date pick.
		app = AppDriver.start(export);
		app.tap(201);
		// The new date dialog must be built on the new activity, not the first one.
		assertEquals(app.activity, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
		app.pressDialog("2025-01-02");
		// The pick is entered year first and stored day first, giving 02/01/2025.
		assertEquals("02/01/2025", app.property(201, "Date"));
	}

	@Test
	public void zoomedPictureFitsAgainWhenItsImageIsSet() {
		AppDriver app = AppDriver.start(export(pages(page(2, obj(201, "PICTURE", 200, 10, 10, 300, 200) + obj(202, "BUTTON", 200, 10, 220, 300, 40),
				data(201, prop("ResourceId", "5") + prop("Zooming Enable", "true")) + data(202, prop("Text", "Again"), event("On Touch", copy(201, "Resource", 201, "Resource"))))))
				.replace("</APPLICATION>", "</APPLICATION><RESOURCES><RESOURCE Id=\"5\" Name=\"green\" Size=\"1\">"
						+ Base64.getEncoder().encodeToString(png(30, 30, Color.GREEN)) + "</RESOURCE></RESOURCES>"));
		TouchImageView image = AppDriver.find(app.item(201), TouchImageView.class);
		// The scale the picture has once fitted, before any pinch.
		float fitted = scaleOf(image);
		// two fingers spread apart on the picture
		image.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, 140, 100));
		// The second finger goes down with pointer index 1 shifted into the action.
		image.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 140, 100, 160, 100));
		// Each move spreads both fingers 28 pixels further apart. At step 5 they sit at 0 and 300,
		// a span of 300 against the starting 20.
		for (int i = 1; i <= 5; i++)
			image.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 140 - 28 * i, 100, 160 + 28 * i, 100));
		// Finger 1 lifts at the final spread positions, then finger 0 lifts.
		image.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 100, 300, 100));
		image.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, 0, 100));
		// The pinch must raise the scale past 1.5 times the fitted one.
		assertTrue(scaleOf(image) + " after the pinch, fitted " + fitted, scaleOf(image) > fitted * 1.5);
		app.tap(202);
		// Setting the image again brings the scale back to the fitted value, within 0.01.
		assertEquals(fitted, scaleOf(image), 0.01);
	}

	static float scaleOf(ImageView image) {
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		// Only the x scale is read; it is assumed to match y for a uniform zoom.
		return values[Matrix.MSCALE_X];
	}

	/** A touch event of as many fingers as the x, y pairs. */
	static MotionEvent fingers(int action, float... xy) {
		// One pointer per x, y pair; with an odd count the last value is ignored.
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[p.length];
		for (int i = 0; i < p.length; i++) {
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = i;
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = xy[2 * i];
			c[i].y = xy[2 * i + 1];
		}
		// Pointer ids run from 0, the down time is 0, the event time is now, and the x and y
		// precision are 1.
		return MotionEvent.obtain(0, android.os.SystemClock.uptimeMillis(), action, p.length, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void blackboardWithTheDefaultPenAndABlackBackgroundLoads() {
		// A black Background Color on a blackboard with no pen properties must still load, along
		// with the label after it.
		AppDriver app = AppDriver.start(export(pages(page(2, obj(201, "BLACKBOARD", 200, 10, 10, 300, 100) + obj(202, "LABEL", 200, 10, 120, 300, 40),
				data(201, prop("Background Color", "000000")) + data(202, prop("Text", "below"))))));
		// "000000" shows as an opaque black ColorDrawable background.
		assertEquals(Color.BLACK, colourOf(AppDriver.find(app.item(201), SketchView.class)));
		assertEquals("below", app.property(202, "Text"));
	}

	@Test
	public void comboBoxWithoutChoicesTakesASelectedText() {
		// The combo has no properties at all, yet setting Selected Text still fires On Selected
		// Change.
		AppDriver app = AppDriver.start(export(pages(page(2, obj(201, "LABEL", 200, 10, 10, 300, 30) + obj(202, "COMBOBOX", 200, 10, 50, 300, 40),
				data(201, prop("Text", "-")) + data(202, "", event("On Selected Change", set(201, "Text", "changed")))))));
		app.item(202).setProperty("Selected Text", "Red");
		assertEquals("changed", app.property(201, "Text"));
	}

	@Test
	public void checkBoxOverAnEmptyTableIsUnchecked() {
		// The table has columns but no rows.
		AppDriver app = AppDriver.start(export("<TABLES>" + table(1, "Names", "Id,Name") + "</TABLES><DATASOURCES>" + source(10, 1, "", "", "Asc") + "</DATASOURCES>",
				pages(page(2, obj(201, "CHECKBOX", 200, 10, 10, 300, 40), data(201, prop("DataSourceId", "10") + prop("Header", "[Name]"))))));
		// A bound check box with no rows reads Is Check "0".
		assertEquals("0", app.property(201, "Is Check"));
	}

	@Test
	public void treeCellsKeepTheirCheckBoxSettingsAndUnclosedBrackets() {
		String header = "[{&quot;Text&quot;:&quot;A&quot;},{&quot;Text&quot;:&quot;B&quot;}]";
		// The replace on the whole tree string changes only the label object, the one item whose
		// type is LABEL, into a CHECKBOX.
		String tree = tree(210, 5, 200, true).replace("Type=\"LABEL\"", "Type=\"CHECKBOX\"") + tree(220, 210, 200, true);
		String cell = prop("Header", header) + prop("Multi Select Enable", "false") + prop("IconHeight", "30") + prop("Cell Count", "2");
		AppDriver app = AppDriver.start(export(names("Apple", "Banana"), pages(page(2, tree,
				treeData(210, prop("DataSourceId", "10")).replace(prop("Text", "[Name]"), cell) + treeData(220, prop("DataSourceId", "10")).replace("[Name]", "[Name] [x")))));
		com.quaberix.flexcoder2.items.CheckListItem row = AppDriver.find(app.item(210), com.quaberix.flexcoder2.items.CheckListItem.class);
		// The row's check box keeps the settings written in the tree's cell data.
		assertEquals("false 30 2", row.getProperty("Multi Select Enable") + " " + row.getProperty("IconHeight") + " " + row.getProperty("Cell Count"));
		// The unclosed "[x" stays as literal text after each row's Name.
		assertTrue(app.texts(), app.texts().contains("Apple [x\nBanana [x\n"));
	}

	/** A TREE list showing one row at a time, scrolled on by one row, shows that row. */
	@Test
	public void listScrolledByOneRowShowsThatRow() {
		// A 50-high tree with wrapping cells and a Cell Space Height of 20 over three rows.
		AppDriver app = AppDriver.start(export(names("Apple", "Banana", "Cherry"), pages(page(2, tree(220, 40, 50, true),
				treeData(220, prop("DataSourceId", "10") + prop("Cell Space Height", "20"))))));
		// 49 pixels is just under the list's 50-pixel height.
		AppDriver.find(app.item(220), ListView.class).scrollListBy(49);
		app.idle();
		// Only the second row, Banana, remains among the shown texts.
		assertEquals("Banana\n", app.texts());
	}
}
