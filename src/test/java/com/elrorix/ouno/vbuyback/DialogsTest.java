/*
 * Drives the export's dialog actions through `AppDriver` and checks both the shown dialog text and
 * the label it writes. Each test builds a page-2 export with a label 201 and buttons, taps them,
 * and reads the open dialog with `dialog()` as "dialog:" followed by title, message and button
 * lines. Pressing a button by its text must close the dialog and run that button's event.
 */
package com.elrorix.ouno.vbuyback;

import static com.elrorix.ouno.vbuyback.Exports.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Open Dialog Ok / Yes No, Start / Stop Progress and the export's MESSAGE dialog, as the user sees and answers them. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	/**
	 * Assigns a value to label 201's Text, the target of each button event here.
	 */
	static String set(String value) {
		return Exports.set(201, "Text", value);
	}

	@Test
	public void dialogsShowTheirTextsAndRunTheClickedButtonsEvent() {
		AppDriver app = AppDriver.start(export(pages(page(2,
				obj(201, "LABEL", 200, 10, 10, 300, 40) + obj(202, "BUTTON", 200, 10, 60, 300, 40) + obj(203, "BUTTON", 200, 10, 110, 300, 40),
				data(201, prop("Text", "-"))
						+ button(202, "Ok dialog", action("Open Dialog Ok", text("Title", "Info"), text("Message", "Saved it"), text("ButtonName", "Fine"),
								event("On Positive Click", set("ok pressed"))))
						+ button(203, "Yes no", action("Open Dialog Yes No", text("Title", "Question"), ref("Message", 2, 201, "Text"),
								text("Positive ButtonName", "Yes"), text("Negative ButtonName", "No"),
								event("On Positive Click", set("yes pressed")), event("On Negative Click", set("no pressed"))))))));
		app.tap(202);
		// The label stays "-" until a button is pressed, so the dialog alone runs no event.
		assertEquals("dialog:\nInfo\nSaved it\nFine\n", app.dialog());
		assertEquals("-", app.property(201, "Text"));
		app.pressDialog("Fine");
		assertEquals("", app.dialog());
		assertEquals("ok pressed", app.property(201, "Text"));

		app.tap(203);
		// The Message reference is read at tap time, so it shows the label's current "ok pressed";
		// the negative button is listed before the positive one.
		assertEquals("dialog:\nQuestion\nok pressed\nNo\nYes\n", app.dialog());
		app.pressDialog("No");
		assertEquals("no pressed", app.property(201, "Text"));
		app.tap(203);
		app.pressDialog("Yes");
		assertEquals("yes pressed", app.property(201, "Text"));
		assertEquals("", app.dialog());
	}

	@Test
	public void progressShowsItsTextUntilStopProgress() {
		AppDriver app = AppDriver.start(export(pages(page(2,
				obj(201, "LABEL", 200, 10, 10, 300, 40) + obj(202, "BUTTON", 200, 10, 60, 300, 40) + obj(203, "BUTTON", 200, 10, 110, 300, 40),
				data(201, prop("Text", "Loading...")) + button(202, "Start", action("Start Progress", ref("Source", 2, 201, "Text")))
						+ button(203, "Stop", action("Stop Progress"))))));
		app.tap(202);
		ProgressDialog first = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("dialog:\nLoading...\n", app.dialog());
		app.tap(202);
		// A second Start Progress replaces the first dialog, so only the newer one is showing.
		assertFalse(first.isShowing());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		app.tap(203);
		assertEquals("", app.dialog());
	}

	@Test
	public void messageNodeShowsItsDialogAtStartAndLeavesNoThreadBehind() {
		AppDriver app = AppDriver.start(export(pages(page(2, obj(201, "LABEL", 200, 10, 10, 300, 40), data(201, prop("Text", "Home")))))
				.replace("</APPLICATION>", "</APPLICATION><MESSAGE HEADER=\"Welcome\" TEXT=\"Hello from the export\"/>"));
		assertEquals("dialog:\nWelcome\nHello from the export\nTamam\n", app.dialog());
		assertTrue(app.texts().contains("Home"));
		// The loading thread must have ended while the start dialog is still open.
		assertFalse(AppDriver.loadingThreadAlive());
		app.pressDialog("Tamam");
		assertEquals("", app.dialog());
	}
}
