package com.elrorix.ouno.vbuyback;

import static com.elrorix.ouno.vbuyback.Exports.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quaberix.flexcoder2.gcm.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pages, back stack, frames, view pager, layout constraints and styles, run through exports loaded by the app. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

	/** A layout OBJ with its four POSITION constraints given as written by c(...). */
	static String at(int id, String type, int parent, String x, String y, String w, String h) {
		// Each c(...) starts with "<C", which is renamed to the axis tag: POSITIONX, POSITIONY,
		// WIDTH, HEIGHT, in that order.
		return "<OBJ Id=\"" + id + "\" Name=\"Item" + id + "\" SubObjectMode=\"\" Type=\"" + type + "\" RelativeLayoutId=\"" + parent
				+ "\"><POSITION>" + x.replace("<C", "<POSITIONX") + y.replace("<C", "<POSITIONY") + w.replace("<C", "<WIDTH")
				+ h.replace("<C", "<HEIGHT") + "</POSITION></OBJ>";
	}

	static String c(String type, String margin) {
		// ObjectId -1 means the constraint names no item.
		return c(type, -1, margin);
	}

	static String c(String type, int objectId, String margin) {
		return "<C Type=\"" + type + "\" ObjectId=\"" + objectId + "\" Margin=\"" + margin + "\"/>";
	}

	static String label(int id, String text) {
		return data(id, prop("Text", text));
	}

	/** Change Value appending s to the Text of the label (page p, item o): shows which events ran, in order. */
	static String append(int p, int o, String s) {
		// Reads the label's Text, appends s and writes it back, so each event adds one letter in
		// the order the events run.
		return action("Change Value", nested("Source", action("Concatenate", ref("A", p, o, "Text"), text("B", s))), ref("Assign", p, o, "Text"));
	}

	static String owner(int pageId, int frameId) {
		// The owner frame is given as a reference to the frame item's Id.
		return "<PROPERTY Name=\"OwnerFrame\" Value=\"\" InputType=\"2\" PageId=\"" + pageId + "\" ObjectId=\"" + frameId + "\" Property=\"Id\"/>";
	}

	static String container(String page) {
		// Pages that hold a FRAME LAYOUT are made PAGE CONTAINERs with this.
		return page.replace("Type=\"PAGE\"", "Type=\"PAGE CONTAINER\"");
	}

	static void assertBounds(AppDriver app, int id, int x, int y, int w, int h) {
		View v = app.item(id);
		// Left and top are relative to the item's parent.
		assertEquals("bounds of " + id, x + "," + y + " " + w + "x" + h, v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight());
	}

	// Open Page, Reload Page, On Back Button Pressed, Back Page, the Back key
	@Test
	public void openReloadBackPageAndBackKey() {
		AppDriver app = AppDriver.start(export(pages(
				page(2, obj(203, "BUTTON", 200, 0, 0, 320, 40), button(203, "Open", action("Open Page", ref("Source", 3, 300, "Id")))),
				withEvents(page(3, obj(301, "LABEL", 300, 0, 0, 320, 40) + obj(303, "BUTTON", 300, 0, 50, 320, 40) + obj(304, "BUTTON", 300, 0, 100, 320, 40),
						label(301, "log:") + button(303, "Reload", action("Reload Page", ref("Source", 3, 300, "Id")))
								+ button(304, "Open4", action("Open Page", ref("Source", 4, 400, "Id")))),
						event("On Load Begin", append(3, 301, "B")), event("On Load", append(3, 301, "L"))),
				withEvents(page(4, obj(401, "LABEL", 400, 0, 0, 320, 40) + obj(402, "BUTTON", 400, 0, 50, 320, 40),
						label(401, "p4:") + button(402, "Back", action("Back Page"))), event("On Back Button Pressed", append(4, 401, "P"))))));
		assertEquals(2, app.page().getId());
		app.tap(203);
		assertEquals(3, app.page().getId());
		// On Load Begin runs before On Load, giving "BL".
		assertTrue(app.texts(), app.texts().startsWith("log:BL\nReload\n"));
		app.tap(303);
		// Reload Page runs both load events again.
		assertTrue(app.texts(), app.texts().startsWith("log:BLBL\n"));
		app.tap(304);
		app.back(); // the page's own back actions run, and nothing goes back
		assertEquals(4, app.page().getId());
		assertTrue(app.texts(), app.texts().startsWith("p4:P\n"));
		// The Back Page action goes back even though page 4 handles the Back key.
		app.tap(402);
		assertEquals(3, app.page().getId());
		app.back();
		assertEquals(2, app.page().getId());
		// Page 2 is the first page, so one more back finishes the activity.
		assertFalse(app.activity.isFinishing());
		app.back();
		assertTrue(app.activity.isFinishing());
	}

	// A FRAME LAYOUT shows its ActivePageId page; Open Frame, Back Frame, Clear Frame and their events; Back key in the frame
	@Test
	public void framesOpenBackClearAndBackKey() {
		String frameEvents = event("On Open Frame", append(2, 201, "O")) + event("On Back Frame", append(2, 201, "K"))
				+ event("On Clear Frame", append(2, 201, "C"));
		AppDriver app = AppDriver.start(export(pages(
				container(page(2, obj(201, "LABEL", 200, 0, 0, 320, 40) + obj(202, "BUTTON", 200, 0, 40, 160, 40) + obj(210, "FRAME LAYOUT", 200, 0, 100, 320, 300),
						label(201, "ev:") + button(202, "Clear", action("Clear Frame", ref("Source", 2, 210, "Id")))
								+ data(210, prop("ActivePageId", "5"), frameEvents))),
				page(5, obj(503, "BUTTON", 500, 0, 0, 320, 40),
						button(503, "To six", action("Open Frame", ref("Page", 6, 600, "Id"), text("DeleteStack", "false"))), owner(2, 210)),
				page(6, obj(603, "BUTTON", 600, 0, 0, 320, 40), button(603, "Frame back", action("Back Frame", ref("Source", 2, 210, "Id"))), owner(2, 210)))));
		// The frame's first page opens without firing On Open Frame.
		assertEquals("ev:\nClear\nTo six\n", app.texts());
		assertEquals(300, app.item(210).getHeight());
		assertFalse(app.item(210).fireEvent("On Back Button Pressed")); // its first page: nothing to go back to in the frame
		assertEquals(null, app.property(210, "View Pager Index"));
		app.tap(503);
		assertEquals("ev:O\nClear\nFrame back\n", app.texts());
		app.tap(603);
		// The Back Frame action is what adds K.
		assertEquals("ev:OK\nClear\nTo six\n", app.texts());
		app.tap(503);
		app.back(); // the frame's stack is 5,6: the Back key goes back in the frame
		// The Back key went back to 5 but did not fire On Back Frame: there is one O from the tap
		// and no K.
		assertEquals("ev:OKO\nClear\nTo six\n", app.texts());
		assertEquals("5", app.property(210, "ActivePageId"));
		app.tap(202);
		// Clear Frame empties the frame, so page 5's button is gone.
		assertEquals("ev:OKOC\nClear\n", app.texts());
		assertFalse(app.activity.isFinishing());
	}

	// Pages with View Pager Index show in a pager; Add View Pager; a swipe selects the next one and fires On Page Selected
	@Test
	public void viewPagerAddAndSwipe() {
		AppDriver app = AppDriver.start(export(pages(
				container(page(2, obj(201, "LABEL", 200, 0, 0, 320, 40) + obj(202, "BUTTON", 200, 0, 40, 160, 40) + obj(210, "FRAME LAYOUT", 200, 0, 100, 320, 300),
						label(201, "ev:") + button(202, "Add", action("Add View Pager", ref("Page", 6, 600, "Id")))
								+ data(210, prop("ActivePageId", "5"), event("On Page Selected", append(2, 201, "S"))))),
				page(5, obj(501, "LABEL", 500, 0, 0, 320, 40), label(501, "five"), owner(2, 210), prop("View Pager Index", "0")),
				page(6, obj(601, "LABEL", 600, 0, 0, 320, 40), label(601, "six"), owner(2, 210), prop("View Pager Index", "1")))));
		// Only page 5, index 0, shows at start; page 6 joins when Add View Pager runs.
		assertEquals("ev:\nAdd\nfive\n", app.texts());
		app.tap(202);
		assertEquals("ev:\nAdd\nfive\nsix\n", app.texts());
		// Adding a page does not select it.
		assertEquals("0", app.property(210, "View Pager Index"));
		app.swipe(210);
		assertEquals("1", app.property(210, "View Pager Index"));
		assertEquals("6", app.property(210, "ActivePageId"));
		assertEquals("ev:S", app.property(201, "Text"));
	}

	// Visible with Occupier false frees its place, Opacity, Enable, OrientationType, a scrolling RELATIVELAYOUT
	@Test
	public void visibilityOpacityOrientationAndScroll() {
		AppDriver app = AppDriver.start(export(pages(
				page(2, obj(201, "BUTTON", 200, 10, 300, 100, 40) + at(202, "LABEL", 200, c("custom", "10"), c("below", 201, "0"), c("custom", "100"), c("custom", "30"))
						+ obj(203, "BUTTON", 200, 200, 300, 100, 40) + obj(204, "BUTTON", 200, 200, 360, 100, 40),
						data(201, prop("Text", "hide") + prop("Occupier", "false"), event("On Touch", set(201, "Visible", "false")))
								+ label(202, "below") + button(203, "fade", set(202, "Opacity", "30"), set(203, "Enable", "false"))
								+ button(204, "landscape", action("Open Page", ref("Source", 3, 300, "Id")))),
				page(3, obj(310, "RELATIVELAYOUT", 300, 0, 50, 320, 200) + obj(311, "LABEL", 310, 0, 400, 200, 40)
						+ at(320, "LABEL", 300, c("alignParentRight", "0"), c("custom", "0"), c("custom", "100"), c("custom", "40")),
						data(310, prop("Scroll Enable", "true")) + label(311, "far down") + label(320, "right"), prop("OrientationType", "Landscape")))));
		// Item 202 is below 201: 300 + 40 + margin 0 = 340.
		assertBounds(app, 202, 10, 340, 100, 30);
		app.tap(201);
		assertEquals(View.GONE, app.item(201).getVisibility());
		// With Occupier false, the hidden 201 gives up its place, so 202 moves to the top.
		assertBounds(app, 202, 10, 0, 100, 30);
		app.tap(203);
		// Opacity is a percentage, so 30 gives alpha 0.3.
		assertEquals(0.3f, app.item(202).getAlpha(), 0.001);
		assertFalse(app.item(203).isEnabled());
		app.tap(204);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.activity.getRequestedOrientation());
		int w = app.activity.getScreenWidth();
		assertTrue(w > app.activity.getScreenHeight());
		// alignParentRight with margin 0 puts the left edge at screen width − 100.
		assertEquals(w - 100, app.item(320).getLeft());
		ScrollView scroll = AppDriver.find(app.item(310), ScrollView.class);
		assertEquals(200, scroll.getHeight());
		// The content reaches y 400 + 40 = 440 inside a view 200 high, so it scrolls.
		assertTrue(scroll.getChildAt(0).getHeight() >= 440);
		assertTrue(scroll.canScrollVertically(1));
		AppConfig.projectDeviceType = "Tablet"; // the same pages in a tablet project
		assertTrue(app.activity.getScreenWidth() > app.activity.getScreenHeight());
		// Page 2 sets no OrientationType; going back to it brings portrait back, for the tablet
		// project too.
		app.back();
		assertTrue(app.activity.getScreenWidth() < app.activity.getScreenHeight());
	}

	// Rule: each constraint type's arithmetic (positions are relative to the page's root layout)
	@Test
	public void constraintTypesPlaceAndSizeItems() {
		String pct = "\" ObjectProperty=\"Width\" PercentValue=\"50";
		String pctH = "\" ObjectProperty=\"Height\" PercentValue=\"10";
		AppDriver app = AppDriver.start(export(pages(page(2,
				obj(201, "LABEL", 200, 100, 100, 60, 40)
						+ at(202, "LABEL", 200, c("toRightOf", 201, "5"), c("alignTop", 201, "0"), c("custom", "20"), c("alignBottom", 201, "0"))
						+ at(203, "LABEL", 200, c("toLeftOf", 201, "5"), c("above", 201, "5"), c("custom", "30"), c("custom", "10"))
						+ at(204, "LABEL", 200, c("alignLeft", 201, "0"), c("below", 201, "10"), c("percent", 200, "0" + pct), c("percent", 200, "0" + pctH))
						+ at(205, "LABEL", 200, c("alignRight", 201, "0"), c("alignBottom", 201, "0"), c("custom", "20"), c("custom", "10"))
						+ at(206, "LABEL", 200, c("alignHorizontalCenter", 201, "0"), c("alignVerticalCenter", 201, "0"), c("custom", "20"), c("custom", "10"))
						+ at(207, "LABEL", 200, c("alignParentRight", "10"), c("alignParentBottom", "10"), c("custom", "60"), c("custom", "30"))
						+ at(208, "LABEL", 200, c("centerHorizontal", "0"), c("centerVertical", "0"), c("custom", "100"), c("custom", "50"))
						+ at(209, "LABEL", 200, c("alignParentLeft", "3"), c("alignParentTop", "4"), c("alignParentRight", "10"), c("wrapContent", "0"))
						+ at(210, "LABEL", 200, c("custom", "360%w"), c("custom", "640%h"), c("custom", "72%dw"), c("custom", "128%dh"))
						+ at(211, "LABEL", 200, c("alignLeft", 201, "5"), c("alignTop", 203, "5"), c("custom", "20"), c("alignTop", 201, "10")),
				label(201, "A") + label(202, "B") + label(203, "C") + label(204, "D") + label(205, "E") + label(206, "F") + label(207, "G")
						+ label(208, "H") + label(209, "wrapped text") + label(210, "I") + label(211, "J")))));
		int sw = app.activity.getScreenWidth(), sh = app.activity.getScreenHeight();
		assertBounds(app, 201, 100, 100, 60, 40);
		// toRightOf 201 with margin 5 gives 100 + 60 + 5 = 165. alignTop and alignBottom span 100
		// to 140, so the height is 40.
		assertBounds(app, 202, 165, 100, 20, 40);
		// toLeftOf 201 with margin 5 gives 100 − 5 − 30 = 65. above with margin 5 gives 100 − 5 −
		// 10 = 85.
		assertBounds(app, 203, 65, 85, 30, 10);
		// below 201 with margin 10 gives 140 + 10 = 150. The size is 50% of item 200's Width and
		// 10% of its Height.
		assertBounds(app, 204, 100, 150, sw / 2, sh / 10);
		// alignRight gives 160 − 20 = 140; alignBottom gives 140 − 10 = 130.
		assertBounds(app, 205, 140, 130, 20, 10);
		// The item centres on 201's centre (130, 120): 130 − 10 = 120 and 120 − 5 = 115.
		assertBounds(app, 206, 120, 115, 20, 10);
		// A margin of 10 from the right and the bottom: sw − 10 − 60 and sh − 10 − 30.
		assertBounds(app, 207, sw - 70, sh - 40, 60, 30);
		assertBounds(app, 208, (sw - 100) / 2, (sh - 50) / 2, 100, 50);
		View wrapped = app.item(209);
		// Left 3 and a right margin of 10 fix the width at sw − 3 − 10.
		assertEquals(3 + "," + 4 + " " + (sw - 13), wrapped.getLeft() + "," + wrapped.getTop() + " " + wrapped.getWidth());
		// wrapContent makes the item exactly as tall as its text view.
		assertEquals(((TextView) AppDriver.find(wrapped, TextView.class)).getHeight(), wrapped.getHeight());
		// N%w, N%h: N pixels of a 720x1280 design scaled to the screen; %dw, %dh by the short and long side
		int shortSide = Math.min(sw, sh), longSide = Math.max(sw, sh);
		// For example, on a 1080-wide screen 360%w gives 360 * 1080 / 720 = 540.
		assertBounds(app, 210, 360 * sw / 720, 640 * sh / 1280, shortSide * 72 / 720, longSide * 128 / 1280);
		// The left edge is 100 + 5 and the top is 85 + 5 = 90. The height runs to 100 + 10 = 110,
		// which makes 20.
		assertBounds(app, 211, 105, 90, 20, 20); // a margin from an item's left or top edge goes inside it
	}

	// Rule: the page history and the frame history
	@Test
	public void backStacksOfPagesAndFrames() {
		// The replace calls below set each page's RelativeLayoutId. For page 3, replacing the
		// "Id=\"29" prefix turns 291 into 391 and leaves references such as ObjectId="200" as they
		// are.
		String nav = obj(291, "BUTTON", 0, 0, 0, 50, 40) + obj(292, "BUTTON", 0, 50, 0, 50, 40) + obj(293, "BUTTON", 0, 100, 0, 50, 40);
		String navData = button(291, "to2", action("Open Page", ref("Source", 2, 200, "Id"))) + button(292, "to3", action("Open Page", ref("Source", 3, 300, "Id")))
				+ button(293, "to4", action("Open Page", ref("Source", 4, 400, "Id")));
		AppDriver app = AppDriver.start(export(pages(
				page(2, nav.replace("RelativeLayoutId=\"0\"", "RelativeLayoutId=\"200\""), navData),
				page(3, nav.replace("RelativeLayoutId=\"0\"", "RelativeLayoutId=\"300\"").replace("Id=\"29", "Id=\"39"),
						navData.replace("Id=\"29", "Id=\"39")),
				container(page(4, obj(410, "FRAME LAYOUT", 400, 0, 0, 320, 300), data(410, prop("ActivePageId", "5")))),
				page(5, obj(501, "BUTTON", 500, 0, 0, 320, 40) + obj(502, "BUTTON", 500, 0, 50, 320, 40),
						button(501, "keep", action("Open Frame", ref("Page", 6, 600, "Id"), text("DeleteStack", "false")))
								+ button(502, "clear", action("Open Frame", ref("Page", 6, 600, "Id"))), owner(4, 410)),
				page(6, obj(601, "BUTTON", 600, 0, 0, 320, 40), button(601, "again", action("Open Frame", ref("Page", 5, 500, "Id"), text("DeleteStack", "false"))),
						owner(4, 410)))));
		// The app starts on page 2.
		app.tap(292); // 2,3
		app.tap(392); // opening the page on top again keeps the stack
		app.tap(393); // 2,3,4
		assertEquals(4, app.page().getId());
		app.tap(501); // frame 5,6
		app.tap(601); // frame 5 again: back to it, the stack is 5
		assertEquals("1", app.property(410, "Stack Size"));
		app.back(); // the frame is at its first page: back in the pages
		assertEquals(3, app.page().getId());
		app.tap(393);
		app.tap(502); // Open Frame without DeleteStack clears the frame's history
		assertEquals("1", app.property(410, "Stack Size"));
		// A frame holding one page lets the Back key go back in the pages.
		app.back();
		assertEquals(3, app.page().getId());
		app.tap(391); // 2 is deeper in the stack: back to it, the pages above it are dropped
		// Only page 2 is left, so a back finishes the activity.
		app.back();
		assertTrue(app.activity.isFinishing());
	}

	// CSSLIST styles by CSS Id and by owner type (text colour, font size, background), colour and cache key backgrounds
	@Test
	public void stylesAndBackgrounds() {
		// Text Font's third field is the size, 24 here. Colours are hex RGB read as opaque, so
		// 0000FF gives 0xFF0000FF. The second entry for style 8 marks it deleted.
		String css = "<CSSLIST>" + style(5, prop("Text Color", "0000FF") + prop("Text Font", "none;Bold;24") + prop("Bg Resource", "3;0;#ffff00"))
				+ style(6, prop("OwnerObjectType", "LABEL") + prop("Text Color", "000000") + prop("Text Font", "none;Normal;10"))
				+ style(7, prop("OwnerObjectType", "EDITBOX") + prop("Text Color", "00FF00")) + style(9, prop("Bg Resource", "3;0;#00ffff"))
				+ style(8, prop("Text Color", "FF0000")) + "<CSS Id=\"8\" IsDeleted=\"1\"/></CSSLIST>";
		String png = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR42mP4z8AARAwQCgAf7gP9Y167WwAAAABJRU5ErkJggg==";
		AppDriver app = AppDriver.start(export(css, pages(page(2,
				obj(201, "LABEL", 200, 0, 0, 320, 40) + obj(202, "LABEL", 200, 0, 50, 320, 40) + obj(203, "LABEL", 200, 0, 100, 320, 40)
						+ obj(204, "LABEL", 200, 0, 150, 320, 40) + obj(205, "EDITBOX", 200, 0, 200, 320, 48) + obj(206, "LABEL", 200, 0, 260, 320, 40)
						+ obj(207, "LABEL", 200, 0, 310, 320, 40) + obj(208, "EDITBOX", 200, 0, 360, 320, 48),
				data(201, prop("CSS Id", "5") + prop("Text", "by id")) + data(202, prop("CSS Id", "-1") + prop("Text", "by type"))
						+ data(203, prop("CSS Id", "9") + prop("Text", "bg only")) + data(204, "<PROPERTY Name=\"Bg Resource Id\" Value=\"7\" InputType=\"1\" Url=\"\"/>")
						+ data(205, prop("Text", "") + prop("Holder Text", "hint") + prop("Holder Css Id", "6"))
						+ data(206, "<PROPERTY Name=\"Bg Resource Id\" Value=\"0\" InputType=\"3\" Url=\"#0000ff\"/>" + prop("Text", "colour"))
						+ data(207, prop("CSS Id", "8") + prop("Text", "no style"))
						+ data(208, prop("Text", "") + prop("Holder Text", "hint") + prop("Holder Css Id", "9"))))).replace("</FLEXCODER>",
				"<RESOURCES><RESOURCE Id=\"7\" Name=\"red.png\" Size=\"0\">" + png + "</RESOURCE></RESOURCES></FLEXCODER>"));
		TextView byId = AppDriver.find(app.item(201), TextView.class), byType = AppDriver.find(app.item(202), TextView.class);
		assertEquals(0xFF0000FF, byId.getCurrentTextColor());
		assertEquals(24f, byId.getTextSize(), 0.01);
		// Style 5's Bg Resource gives a plain colour background.
		assertEquals(0xFFFFFF00, ((ColorDrawable) app.item(201).getBackground()).getColor());
		assertEquals(0xFF000000, byType.getCurrentTextColor());
		assertEquals(10f, byType.getTextSize(), 0.01);
		assertEquals(0xFF00FFFF, ((ColorDrawable) app.item(203).getBackground()).getColor());
		assertEquals("bg only", app.property(203, "Text")); // a style without a text colour: the rest of the page is still read
		assertTrue(app.item(204).getBackground() instanceof BitmapDrawable);
		// The hint takes style 6's black through Holder Css Id. The text takes the EDITBOX type
		// style 7's green.
		assertEquals(0xFF000000, AppDriver.find(app.item(205), EditText.class).getCurrentHintTextColor());
		assertEquals(0xFF00FF00, AppDriver.find(app.item(205), EditText.class).getCurrentTextColor());
		// The colour comes from the property's Url.
		assertEquals(0xFF0000FF, ((ColorDrawable) app.item(206).getBackground()).getColor());
		assertEquals(0xFF000000, AppDriver.find(app.item(207), TextView.class).getCurrentTextColor()); // style 8 was deleted: the LABEL style
		assertEquals(0xFF000000, AppDriver.find(app.item(208), EditText.class).getCurrentHintTextColor()); // a holder style without a text colour
	}

	static String style(int id, String props) {
		return "<CSS Id=\"" + id + "\" Name=\"s" + id + "\" IsDeleted=\"0\"><PROPERTIES>" + props + "</PROPERTIES></CSS>";
	}

	// A CSSLIST written with line breaks between its styles: they and the pages after them are read
	@Test
	public void stylesOnSeparateLinesAreRead() {
		// Line breaks sit between CSSLIST and its CSS element.
		AppDriver app = AppDriver.start(export("<CSSLIST>\n" + style(5, prop("Text Color", "0000FF")) + "\n</CSSLIST>",
				pages(page(2, obj(201, "LABEL", 200, 0, 0, 320, 40), data(201, prop("CSS Id", "5") + prop("Text", "styled"))))));
		assertEquals(0xFF0000FF, AppDriver.find(app.item(201), TextView.class).getCurrentTextColor());
	}
}
