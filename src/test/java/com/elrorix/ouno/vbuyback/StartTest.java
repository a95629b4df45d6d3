package com.elrorix.ouno.vbuyback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher starts the app and the shipped export's first page is shown; its buttons work. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstPageIsShownWithItsTextsAndItsButtonWorks() {
		AppDriver app = AppDriver.start();
		String texts = app.texts();
		// The first page is expected to have id 2.
		assertEquals(2, app.page().getId());
		assertTrue(texts, texts.contains("Hello\n") && texts.contains("Hello, world") && texts.contains("Copy") && texts.contains("Next page"));
		// Tapping 203 must copy the text typed into 202 to 201 and show it.
		app.type(202, "typed text");
		app.tap(203);
		assertEquals("typed text", app.property(201, "Text"));
		assertTrue(app.texts().contains("typed text\n"));
	}
}
