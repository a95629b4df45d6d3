/*
 * Runs value, date, text and logic actions directly rather than through taps, checking the strings
 * they return and the events they fire. act builds an action from alternating name and value text
 * inputs, and run executes it. count appends a counting action to one of its events, and ref
 * points an input at an item's Text on the shown page. start runs before each test so ref has a
 * shown page and items to read from.
 */
package com.elrorix.ouno.vbuyback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.EventBinding;
import com.quaberix.flexcoder2.items.ItemInput;
import com.quaberix.flexcoder2.managers.SystemHelper;
import com.quaberix.flexcoder2.tools.Utilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** The rules the value, date and logic actions rest on: number and date parsing, comparisons, and what an empty or wrong input gives. */
@RunWith(RobolectricTestRunner.class)
public class ActionRulesTest {

	AppDriver app;

	@Before
	public void start() {
		app = AppDriver.start();
	}

	/** An action as an export gives it: its type and text inputs "name", "value", ... */
	static Action act(String type, String... inputs) {
		// The action gets a null context and id 0. Inputs must come in name and value pairs, since
		// an odd count makes inputs[i + 1] run past the array.
		Action a = Action.create(null, 0, type);
		for (int i = 0; i < inputs.length; i += 2) {
			// Each pair becomes one text input: "Source", "1" gives an input named Source holding
			// 1.
			ItemInput in = new ItemInput(inputs[i + 1]);
			in.propertyName = inputs[i];
			a.addProperty(in);
		}
		return a;
	}

	static String run(String type, String... inputs) {
		return act(type, inputs).execute();
	}

	/** An input pointing at the Text of an item on the shown page. */
	void ref(Action a, String name, int id) {
		// The input is bound to the page and to item 201's Text rather than to fixed text, so the
		// action reads and writes the item itself.
		ItemInput in = new ItemInput(app.page(), app.item(id), "Text");
		in.propertyName = name;
		a.addProperty(in);
	}

	/** Counts how often the action fires the event. */
	static int[] count(Action a, String event) {
		// A one-element array lets the anonymous action, which may only capture effectively final
		// locals, raise a count that the caller reads after execute.
		final int[] n = { 0 };
		a.getEvent(event).addAction(new Action(null, 0, "Count") {
			@Override
			public String execute() {
				n[0]++;
				return null;
			}
		});
		return n;
	}

	static String arith(String a, String op, String b) {
		return run("Arithmetic", "FirstParam", a, "Operator", op, "SecondParam", b);
	}

	@Test
	public void numbersParseWithCommaOrDotAndRoundToTwoDecimals() {
		// Both separators are read. In "1.234,5" the dot groups thousands and the comma marks
		// decimals, so 1234.5 + 0.5 gives 1235 with no decimals. The fraction 0.1 + 0.2 shows two
		// decimals, 0.30.
		assertEquals("1235", arith("1.234,5", "+", "0,5"));
		assertEquals("0.30", arith("0,1", "+", "0,2"));
		assertEquals("0.33", arith("1", "/", "3"));
		// The remainder keeps the dividend's sign, so -7 % 3 gives -1.
		assertEquals("-1", arith("-7", "%", "3"));
		// Unreadable or empty text counts as 0, an unknown operator such as ^ gives 0, and
		// division by zero gives null.
		assertEquals("1", arith("abc", "+", "1"));
		assertEquals("0", arith("", "*", "5"));
		assertEquals("0", arith("2", "^", "3"));
		assertNull(arith("1", "/", "0"));
		// Locale tr writes the decimal with a comma, while a Source that is not a number comes
		// back unchanged.
		assertEquals("1234,5", run("String Format", "Source", "1234.5", "Format", "%.1f", "Locale", "tr"));
		assertEquals("abc", run("String Format", "Source", "abc", "Format", "%.2f"));
		// A Random with Source 1 can only yield 0, so the check is repeatable.
		assertEquals("0", run("Random", "Source", "1"));
		assertEquals("true", run("CheckTCNo", "Source", "12345678950"));
		// Dropping a digit or adding a letter fails the check.
		assertEquals("false", run("CheckTCNo", "Source", "1234567895"));
		assertEquals("false", run("CheckTCNo", "Source", "1234567895a"));
	}

	static String add(String date, String value, String unit) {
		return run("Date Add", "Source", date, "Value", value, "Unit", unit, "Output Format", "dd.mm.yyyy");
	}

	static String diff(String a, String b, String unit) {
		return run("Date Diff", "First Param", a, "Second Param", b, "Result Type", unit);
	}

	@Test
	public void datesParseInTheFormatsTheActionsRead() {
		// GregorianCalendar counts months from 0, so 2 is March. The time in "5.3.2024 14:30" must
		// be dropped, because the result has to equal that midnight.
		Calendar march5 = new GregorianCalendar(2024, 2, 5);
		for (String d : new String[] { "05.03.2024", "2024-03-05", "05/03/2024", "5.3.2024 14:30" })
			assertEquals(d, march5, Utilities.getDate(d));
		for (String d : new String[] { "2024-03", "abc", "" })
			assertNull(d, Utilities.getDate(d));
		// Month and year steps clamp to the month's last day: 31 Jan + 1 month is 29 Feb in leap
		// year 2024, and 29 Feb 2024 + 1 year is 28 Feb 2025.
		assertEquals("29.02.2024", add("31.01.2024", "1", "month"));
		assertEquals("28.02.2025", add("29.02.2024", "1", "year"));
		assertEquals("31.12.2023", add("01.01.2024", "-1", "day"));
		assertEquals("15.01.2024", add("01.01.2024", "2", "week"));
		// With no Output Format, the result still comes out as day.month.year.
		assertEquals("11.01.2024", run("Date Add", "Source", "10.01.2024", "Value", "1", "Unit", "day"));
		// Date Diff counts from First Param to Second Param. 1 Mar back to 1 Jan 2024 is -(31 +
		// 29) = -60 days.
		assertEquals("3", diff("01.01.2024", "01.04.2024", "month"));
		assertEquals("-60", diff("01.03.2024", "01.01.2024", "day"));
		assertEquals("1", diff("2023-01-01", "2024-01-01", "year"));
		// Output Date Format None leaves only the time. A Source that does not match Input Format
		// comes back unchanged.
		assertEquals("14:30", run("Date Format", "Source", "05.03.2024 14:30", "Input Format", "dd.MM.yyyy HH:mm",
				"Output Date Format", "None", "Output Time Format", "HH:mm"));
		assertEquals("2024/03/05", run("Date Format", "Source", "2024/03/05", "Input Format", "dd.MM.yyyy",
				"Output Date Format", "dd.MM.yyyy", "Output Time Format", "None"));
		// The expected days are built from today's month, so these checks follow the clock when
		// the test runs.
		Calendar now = Calendar.getInstance();
		String month = SystemHelper.twoDigits(now.get(Calendar.MONTH) + 1) + "." + now.get(Calendar.YEAR);
		assertEquals("01." + month, run("Date", "Date Type", "firstDayOfMonth"));
		assertEquals(now.getActualMaximum(Calendar.DAY_OF_MONTH) + "." + month, run("Date", "Date Type", "lastDayOfMonth"));
	}

	static String cond(String a, String op, String b) {
		Action c = act("Condition", "FirstParam", a, "Operator", op, "SecondParam", b);
		// Besides returning the result, cond asserts that On True fired exactly once for "true"
		// and On False exactly once for "false", and that neither fired otherwise.
		int[] t = count(c, EventBinding.ON_TRUE), f = count(c, EventBinding.ON_FALSE);
		String r = c.execute();
		assertEquals(r, "true".equals(r) ? 1 : 0, t[0]);
		assertEquals(r, "false".equals(r) ? 1 : 0, f[0]);
		return r;
	}

	@Test
	public void conditionComparesNumbersDatesAndTexts() {
		// Each row holds first, operator, second and expected. "10,5" equals "10.5" as numbers,
		// dates compare by day, text comparison is case-sensitive, and the unknown operator ~
		// yields false.
		String[][] cases = { { "10", ">", "9", "true" }, { "10,5", "=", "10.5", "true" }, { "3", "<", "3", "false" },
				{ "3", "<=", "3", "true" }, { "2", ">=", "3", "false" }, { "2", "!=", "3", "true" }, { "2", "<>", "2", "false" },
				{ "31.12.2023", "<", "01.01.2024", "true" }, { "b", ">", "a", "true" }, { "abc", "=", "ABC", "false" },
				{ "10", "~", "10", "false" } };
		for (String[] c : cases)
			assertEquals(c[0] + c[1] + c[2], c[3], cond(c[0], c[1], c[2]));
	}

	@Test
	public void emptyOrWrongInputsGiveNoResultAndNoEvent() {
		// StringLength gives 0 for an empty or missing Source. Out-of-range or missing indexes,
		// search text or replacement give null.
		assertEquals("0", run("StringLength", "Source", ""));
		assertEquals("0", run("StringLength"));
		assertNull(run("Substring", "String", "Hello", "firstIndex", "0", "endIndex", "9"));
		assertNull(run("Substring", "String", "Hello", "firstIndex", "0"));
		assertNull(run("IndexOfString", "String", "Hello"));
		assertNull(run("Replacestring", "String", "Hello", "OldString", "l"));
		assertNull(run("Trim String"));
		assertEquals("0", run("Random", "Source", ""));
		assertEquals("false", run("CheckTCNo", "Source", ""));
		assertNull(run("Date Add", "Source", "", "Value", "1", "Unit", "day"));
		assertNull(diff("abc", "01.01.2024", "day"));
		assertNull(run("Notification Value", "Source", "message"));
		// Without an Operator the Condition returns null and fires neither event.
		Action c = act("Condition", "FirstParam", "1", "SecondParam", "1");
		int[] t = count(c, EventBinding.ON_TRUE), f = count(c, EventBinding.ON_FALSE);
		assertNull(c.execute());
		assertEquals(0, t[0] + f[0]);
		Action m = act("MatchesString", "Source", "abc");
		int[] mt = count(m, EventBinding.ON_TRUE), mf = count(m, EventBinding.ON_FALSE);
		m.execute();
		assertEquals(0, mt[0] + mf[0]);
		// Empty, non-numeric, negative and zero counts all make Loop run no passes.
		for (String n : new String[] { "", "abc", "-2", "0" }) {
			Action loop = act("Loop", "Source", n);
			int[] loops = count(loop, EventBinding.ON_LOOP);
			loop.execute();
			assertEquals(n, 0, loops[0]);
		}
		// Given only from and to values, this animation must leave item 201 with no animation and
		// fire no start event, even after 100 ms.
		Action alpha = act("Animation Alpha", "FromAlpha", "100", "ToAlpha", "0");
		ref(alpha, "Source", 201);
		int[] started = count(alpha, EventBinding.ON_ANIMATION_START);
		alpha.execute();
		app.settle(100);
		assertNull(app.item(201).getAnimation());
		assertEquals(0, started[0]);
		// Change Value with no Source writes an empty string into item 201's Text.
		Action assign = act("Change Value");
		ref(assign, "Assign", 201);
		assign.execute();
		assertEquals("", app.property(201, "Text"));
	}
}
