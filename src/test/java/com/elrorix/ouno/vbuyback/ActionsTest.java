/*
 * Drives actions the way a user would. Each test builds an export whose page 2 holds its own items
 * plus one button and one label per action list, starts the app with it, taps buttons and reads
 * what the actions wrote. rows lays out and wires the buttons, and show wraps an action so Change
 * Value puts its result into a label. tapAll taps buttons in order and joins the labels' texts
 * with |. The obj, data, prop, event, action, text, ref, nested and set builders come from
 * Exports.
 */
package com.elrorix.ouno.vbuyback;

import static com.elrorix.ouno.vbuyback.Exports.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Each button's On Touch runs an action and shows its result in the label beside it (button 210+i, label 230+i). */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {

	/** Page 2: the extra items, then one button and one label per On Touch action list. */
	static String rows(String layouts, String data, String... onTouch) {
		// page takes the layout objects and the item data as separate strings, so each gets its
		// own builder.
		StringBuilder l = new StringBuilder(layouts), d = new StringBuilder(data);
		for (int i = 0; i < onTouch.length; i++) {
			// Row i puts button 210+i at x 4 and label 230+i at x 108, both 24 high and 26 apart,
			// so row 3 sits at y 4 + 3 * 26 = 82.
			l.append(obj(210 + i, "BUTTON", 200, 4, 4 + i * 26, 100, 24)).append(obj(230 + i, "LABEL", 200, 108, 4 + i * 26, 208, 24));
			// Buttons read b0, b1 and so on, and labels start at "-", so a label no action wrote
			// still reads "-".
			d.append(data(210 + i, prop("Text", "b" + i), event("On Touch", onTouch[i]))).append(data(230 + i, prop("Text", "-")));
		}
		return export(pages(page(2, l.toString(), d.toString())));
	}

	/**
	 * Edit box 250 sits at y 400, and row i ends at 28 + 26i, so rows 0 to 14 fit above it.
	 */
	static final String EDIT = obj(250, "EDITBOX", 200, 4, 400, 200, 40);

	/** Change Value: the action's result (nested PROPERTY) into the label's Text. */
	static String show(int label, String action) {
		return action("Change Value", nested("Source", action), ref("Assign", 2, label, "Text"));
	}

	/** Taps every button in turn and returns the labels' texts. */
	static String tapAll(AppDriver app, int n) {
		// Taps run in order, so an earlier action's effect is visible to later ones. Each label is
		// read right after its own tap, and the result ends with a trailing |.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			app.tap(210 + i);
			sb.append(app.property(230 + i, "Text")).append('|');
		}
		return sb.toString();
	}

	@Test
	public void changeValueWritesPropertiesAndFiresPropertyChange() {
		// Button 210 writes label 251, whose On Property Change writes label 230. Button 211
		// writes the edit box, whose change event writes label 231, and 212 hides 251.
		AppDriver app = AppDriver.start(rows(EDIT + obj(251, "LABEL", 200, 4, 350, 200, 24),
				data(250, prop("Text", "edit"), event("On Property Change", set(231, "Text", "edit changed")))
						+ data(251, prop("Text", "label"), event("On Property Change", set(230, "Text", "label changed"))),
				set(251, "Text", "new text"), set(250, "Text", "typed by action"), set(251, "Visible", "false")));
		app.tap(210);
		assertEquals("new text", app.property(251, "Text"));
		assertEquals("label changed", app.property(230, "Text"));
		app.tap(211);
		// The text is read from the inner EditText because the item wraps the widget.
		assertEquals("typed by action", AppDriver.find(app.item(250), EditText.class).getText().toString());
		assertEquals("edit changed", app.property(231, "Text"));
		app.tap(212);
		// Visible false must give GONE, not INVISIBLE.
		assertEquals(View.GONE, app.item(251).getVisibility());
	}

	static String arith(String a, String op, String b) {
		return action("Arithmetic", text("FirstParam", a), text("Operator", op), text("SecondParam", b));
	}

	@Test
	public void arithmeticConcatenateRandomCheckTcNo() {
		AppDriver app = AppDriver.start(rows(EDIT, data(250, prop("Text", "1,5")),
				show(230, arith("7", "+", "5")), show(231, arith("7", "-", "10")), show(232, arith("2,5", "*", "4")),
				show(233, arith("10", "/", "4")), show(234, arith("10", "%", "3")),
				show(235, action("Concatenate", text("A", "Hello "), ref("B", 2, 250, "Text"), text("C", "!"))),
				show(236, action("Random", text("Source", "3"))),
				show(237, action("CheckTCNo", text("Source", "10000000146"))), show(238, action("CheckTCNo", text("Source", "10000000147")))));
		// Only rows 0 to 5 go into the expected string: 7 + 5 = 12, 7 - 10 = -3, 2,5 * 4 = 10, 10
		// / 4 = 2.50 and 10 % 3 = 1. Concatenate copies the edit box's "1,5" as text, unchanged.
		assertEquals("12|-3|10|2.50|1|Hello 1,5!|", tapAll(app, 6));
		// Random with Source 3 is tapped 20 times, and every result must be 0, 1 or 2.
		for (int i = 0; i < 20; i++) {
			app.tap(216);
			assertTrue(app.property(236, "Text").matches("[012]"));
		}
		// The first number passes the check and the second, differing only in its last digit,
		// fails.
		app.tap(217);
		app.tap(218);
		assertEquals("true", app.property(237, "Text"));
		assertEquals("false", app.property(238, "Text"));
	}

	@Test
	public void stringActionsAndNotificationValue() {
		// MatchesString writes label 236 through its own On True and On False, so it is not
		// wrapped in show.
		String match = action("MatchesString", ref("Source", 2, 250, "Text"), text("Expression", "[a-z ]+"),
				event("On True", set(236, "Text", "matches")), event("On False", set(236, "Text", "no match")));
		AppDriver app = AppDriver.start(rows(EDIT, data(250, prop("Text", "hello world")),
				show(230, action("Substring", ref("String", 2, 250, "Text"), text("firstIndex", "6"), text("endIndex", "11"))),
				show(231, action("IndexOfString", ref("String", 2, 250, "Text"), text("SearchString", "world"))),
				show(232, action("Replacestring", text("String", "a-b-c"), text("OldString", "-"), text("NewString", "+"))),
				show(233, action("Concatenate", text("A", "["), nested("B", action("Trim String", text("String", "  padded  "))), text("C", "]"))),
				show(234, action("StringLength", ref("Source", 2, 250, "Text"))),
				show(235, action("String Format", text("Source", "2024.03.05"), text("Format", "%1$td/%1$tm/%1$tY"), text("Locale", "en"))),
				match, show(237, action("String Format", text("Source", "3,14159"), text("Format", "%.2f"), text("Locale", "en"))),
				show(238, action("Notification Value", text("Source", "orderId")))));
		// The bundle given to handleIntentExtras makes the "orderId" value readable through
		// Notification Value, which must then show 42.
		Bundle push = new Bundle();
		push.putString("message", "Your order");
		push.putString("param", "p");
		push.putString("orderId", "42");
		app.activity.handleIntentExtras(push, true);
		// "hello world" gives world for indexes 6 to 11, 6 for indexOf and 11 for its length.
		// "2024.03.05" is formatted as a date, and "3,14159" is rounded to 3.14.
		assertEquals("world|6|a+b+c|[padded]|11|05/03/2024|matches|3.14|42|", tapAll(app, 9));
		// After "Hello 2" is typed, the capital and the digit fall outside [a-z ]+, so On False
		// writes "no match".
		app.type(250, "Hello 2");
		app.tap(216);
		assertEquals("no match", app.property(236, "Text"));
	}

	@Test
	public void dateActions() {
		String add = action("Date Add", text("Source", "28.02.2024"), text("Value", "1"), text("Unit", "day"), text("Output Format", "dd.mm.yyyy"));
		AppDriver app = AppDriver.start(rows(EDIT, data(250, prop("Text", "2024-03-05 14:30")),
				show(230, action("Date", text("Date Type", "getDate"))), show(231, add),
				show(232, action("Date Add", text("Source", "2024-01-31"), text("Value", "1"), text("Unit", "month"), text("Output Format", "yyyy-mm-dd"))),
				show(233, action("Date Diff", text("First Param", "01.01.2024"), text("Second Param", "01.03.2024"), text("Result Type", "day"))),
				show(234, action("Date Format", ref("Source", 2, 250, "Text"), text("Input Format", "yyyy-MM-dd HH:mm"),
						text("Output Date Format", "dd MMMM yyyy"), text("Output Time Format", "HH:mm"), text("Locale", "en")))));
		// Row 0 shows today's date, so the expected string is built from the clock when the test
		// runs.
		String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
		// 28 Feb 2024 + 1 day and 31 Jan + 1 month both give 29 Feb. 1 Jan to 1 Mar 2024 is 31 +
		// 29 = 60 days.
		assertEquals(today + "|29.02.2024|2024-02-29|60|5 March 2024 14:30|", tapAll(app, 5));
	}

	@Test
	public void conditionFiresTrueOrFalseAndLoopRepeats() {
		// inc reads label 231 as FirstParam and writes the sum back, so each loop pass adds 1.
		String inc = action("Change Value", nested("Source", action("Arithmetic", ref("FirstParam", 2, 231, "Text"), text("Operator", "+"),
				text("SecondParam", "1"))), ref("Assign", 2, 231, "Text"));
		AppDriver app = AppDriver.start(rows(EDIT, data(250, prop("Text", "21")),
				action("Condition", ref("FirstParam", 2, 250, "Text"), text("Operator", "&gt;="), text("SecondParam", "18"),
						event("On True", set(230, "Text", "adult")), event("On False", set(230, "Text", "minor"))),
				set(231, "Text", "0") + action("Loop", ref("Source", 2, 250, "Text"), event("On Loop", inc))));
		assertEquals("adult|21|", tapAll(app, 2));
		app.type(250, "9");
		assertEquals("minor|9|", tapAll(app, 2));
	}

	@Test
	public void copyToClipboardThenClipboardValue() {
		AppDriver app = AppDriver.start(rows(EDIT, data(250, prop("Text", "copied text")),
				action("Copy To Clipboard", ref("Source", 2, 250, "Text")), show(231, action("Clipboard Value"))));
		// Button 210 must be tapped first so the clipboard holds the text that 211 reads back.
		app.tap(210);
		app.tap(211);
		assertEquals("copied text", app.property(231, "Text"));
	}

	/**
	 * The values fill parts from index 3, after Source, Duration and StartOffset and before the
	 * two events. On Animation Start writes label 230+i and On Animation End writes 240+i.
	 */
	static String anim(String type, int i, String... values) {
		String[] parts = new String[values.length + 5];
		parts[0] = ref("Source", 2, 251, "Text");
		parts[1] = text("Duration", "300");
		parts[2] = text("StartOffset", "0");
		System.arraycopy(values, 0, parts, 3, values.length);
		parts[values.length + 3] = event("On Animation Start", set(230 + i, "Text", "started"));
		parts[values.length + 4] = event("On Animation End", set(240 + i, "Text", "ended"));
		return action(type, parts);
	}

	@Test
	public void animationsRunOnSourceAndFireStartAndEnd() {
		// Labels 240 to 243 sit beside the rows at x 210 and catch the end events, and label 251
		// is the item every animation runs on.
		StringBuilder l = new StringBuilder(obj(251, "LABEL", 200, 4, 400, 200, 40)), d = new StringBuilder(data(251, prop("Text", "animated")));
		for (int i = 0; i < 4; i++) {
			l.append(obj(240 + i, "LABEL", 200, 210, 4 + i * 26, 100, 24));
			d.append(data(240 + i, prop("Text", "-")));
		}
		// The translate animation reuses the FromXScale and ToXScale names for its offsets.
		AppDriver app = AppDriver.start(rows(l.toString(), d.toString(),
				anim("Animation Alpha", 0, text("FromAlpha", "100"), text("ToAlpha", "20")),
				anim("Animation Rotate", 1, text("FromDegree", "0"), text("ToDegree", "90"), text("PivotX", "50"), text("PivotY", "20")),
				anim("Animation Scale", 2, text("FromXScale", "100"), text("ToXScale", "150"), text("FromYScale", "100"),
						text("ToYScale", "50"), text("PivotX", "50"), text("PivotY", "50")),
				anim("Animation Translate", 3, text("FromXScale", "0"), text("ToXScale", "40"), text("FromYScale", "0"), text("ToYScale", "10"))));
		String[] kinds = { "AlphaAnimation", "RotateAnimation", "ScaleAnimation", "TranslateAnimation" };
		for (int i = 0; i < 4; i++) {
			app.tap(210 + i);
			// The animation's class is checked right after the tap. settle(400) then outlasts the
			// 300 ms duration, so the end event has fired by the time the labels are read.
			assertEquals(kinds[i], app.item(251).getAnimation().getClass().getSimpleName());
			app.settle(400);
			assertEquals("started", app.property(230 + i, "Text"));
			assertEquals("ended", app.property(240 + i, "Text"));
		}
	}

	@Test
	public void touchFiresSourceOnTouchAndRequestFocusFocusesEditBox() {
		AppDriver app = AppDriver.start(rows(EDIT + obj(251, "BUTTON", 200, 4, 350, 200, 40),
				data(250, prop("Text", "edit")) + data(251, prop("Text", "target"), event("On Touch", set(230, "Text", "target touched"))),
				action("Touch", ref("Source", 2, 251, "Text")), action("Request Focus", ref("Source", 2, 250, "Text"))));
		// The Touch action fires item 251's own On Touch, which writes label 230.
		app.tap(210);
		assertEquals("target touched", app.property(230, "Text"));
		EditText edit = AppDriver.find(app.item(250), EditText.class);
		// The edit box starts unfocused, so its focus after tapping 211 comes from Request Focus.
		assertFalse(edit.hasFocus());
		app.tap(211);
		assertTrue(edit.hasFocus());
	}
}
