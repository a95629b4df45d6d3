/*
 * Checks the data-source rules against two fixed tables, Items and Groups, read through
 * TableRegistry rather than through screen items. start puts the given data sources next to both
 * tables in an export and launches it, and column joins one column of a source's current rows with
 * commas. The tests cover filter operators, join, distinct and ordering, Move bounds on full and
 * empty sources, and Insert, Update and Delete filters. The XML builders come from DataTest and
 * Exports.
 */
package com.elrorix.ouno.vbuyback;

import static com.elrorix.ouno.vbuyback.DataTest.*;
import static com.elrorix.ouno.vbuyback.Exports.*;
import static org.junit.Assert.assertEquals;

import app.data.DataTable;

import com.quaberix.flexcoder2.managers.TableRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The data rules: filter operators, join, distinct, ordering of numbers and text, seek bounds, write filters. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

	/**
	 * Num uses a comma decimal ("2,5"), names differ by case ("apple" and "Apple"), and Grp "c"
	 * has no row in Groups.
	 */
	static final String ITEMS = table(1, "Items", "Id,Name,Num,Grp", "1;apple;10;a", "2;Banana;9;b", "3;cherry;100;a", "4;date;2,5;c", "5;Apple;10;a");
	static final String GROUPS = table(2, "Groups", "Code,Title", "a;Alpha", "b;Beta");

	static AppDriver start(String sources, String layouts, String data) {
		return AppDriver.start(export("<TABLES>" + ITEMS + GROUPS + "</TABLES><DATASOURCES>" + sources + "</DATASOURCES>",
				pages(page(2, layouts, data))));
	}

	/**
	 * Returns "" both for no rows and for a single empty value, so "" alone does not tell them
	 * apart.
	 */
	static String column(int sourceId, String column) {
		DataTable q = TableRegistry.getInstance().findById(sourceId).getQuery();
		String s = "";
		// For three rows apple, Banana, date this gives "apple,Banana,date".
		for (int i = 0; i < q.rowCount(); i++)
			s += (i > 0 ? "," : "") + q.getRow(i).getValue(column);
		return s;
	}

	@Test
	public void filterOperatorsCompareNumbersByValueAndTextAsText() {
		// Each case is column, operator, value and expected names. "like APP" finds both apples,
		// so like ignores case; "Num = 10,0" matches 10, so numbers compare by value; "Name =
		// apple" finds only "apple", so = on text keeps case.
		String[][] cases = { { "Name", "like", "APP", "apple,Apple" }, { "Name", "like", "an", "Banana" }, { "Name", "beginWith", "b", "Banana" },
				{ "Name", "endWith", "E", "apple,date,Apple" }, { "Num", "=", "10,0", "apple,Apple" }, { "Num", ">", "9", "apple,cherry,Apple" },
				{ "Num", "<", "9", "date" }, { "Num", ">=", "10", "apple,cherry,Apple" }, { "Num", "<=", "9", "Banana,date" },
				{ "Num", "!=", "10", "Banana,cherry,date" }, { "Name", "=", "apple", "apple" }, { "Name", ">", "banana", "cherry,date" },
				{ "Name", "=", "1=1", "apple,Banana,cherry,date,Apple" }, { "Name", "=", "", "" }, { "Nope", "=", "x", "" }, { "Name", "unknown", "apple", "" } };
		String sources = "";
		// One source per case, ids 10 to 25, all on table 1.
		for (int i = 0; i < cases.length; i++)
			sources += source(10 + i, 1, "", "", "Asc", filters(filter(cases[i][0], cases[i][1], cases[i][2])));
		// Grp a leaves apple, cherry and Apple; Num > 10 leaves only cherry (100).
		sources += source(40, 1, "", "", "Asc", filters(filter("Grp", "=", "a"), filter("Num", ">", "10"))); // all items must hold
		// Source 41 has a filter without DATA; source 42 names no table.
		sources += source(41, 1, "", "", "Asc", filters("<FILTERITEM Name=\"Name\" Type=\"=\"/>")) + "<DATASOURCE Id=\"42\" Name=\"DS42\"/>";
		start(sources, "", "");
		for (int i = 0; i < cases.length; i++)
			assertEquals(String.join(" ", cases[i]), cases[i][3], column(10 + i, "Name"));
		assertEquals("cherry", column(40, "Name"));
		assertEquals("", column(41, "Name")); // a filter without DATA compares with an empty value
		assertEquals("", column(42, "Name")); // a source without a table has no rows
	}

	@Test
	public void joinKeepsEveryRowAndDistinctAndOrderFollowTheColumnType() {
		// Joins Items.Grp to Groups.Code.
		String join = "<JOINFILTERS Id=\"1\"><JOINFILTERITEM TableName=\"Items\" ColumnName=\"Grp\" JoinTableName=\"Groups\" JoinColumnName=\"Code\"/></JOINFILTERS>";
		start(source(10, 1, "", "", "Asc", join) + source(11, 1, "Grp", "", "Asc") + source(12, 1, "Name,Grp", "", "Asc")
				+ source(13, 1, "", "Num", "Asc") + source(14, 1, "", "Num", "Desc") + source(15, 1, "", "Name", "Asc") + source(16, 1, "Grp", "Num", "Desc"), "", "");
		// The joined column is named table-dash-column; date's Grp "c" has no match, so its Title
		// is empty but the row stays.
		assertEquals("Alpha,Beta,Alpha,,Alpha", column(10, "Groups-Title"));
		assertEquals("apple,Banana,cherry,date,Apple", column(10, "Name"));
		// Distinct on Grp keeps the first row of each group: apple for a, Banana for b, date for
		// c.
		assertEquals("apple,Banana,date", column(11, "Name"));
		// apple/a and Apple/a differ by case, so distinct keeps both.
		assertEquals("apple,Banana,cherry,date,Apple", column(12, "Name"));
		// Numbers order by value: 2,5 then 9, 10, 10, 100; the two 10s keep their table order.
		assertEquals("date,Banana,apple,Apple,cherry", column(13, "Name"));
		assertEquals("cherry,apple,Apple,Banana,date", column(14, "Name"));
		// Text orders by character code: uppercase "Apple" and "Banana" come before lowercase
		// "apple".
		assertEquals("Apple,Banana,apple,cherry,date", column(15, "Name"));
		// Distinct leaves apple 10, Banana 9 and date 2,5, which descending Num keeps in that
		// order.
		assertEquals("apple,Banana,date", column(16, "Name")); // distinct first, then ordered
	}

	@Test
	public void seekStaysWithinTheRowsAndAnEmptySourceShowsNothing() {
		String[] types = { "Move First", "Move Previous", "Move Next", "Move Last" };
		// Label 201 shows source 10 (all items by Id), label 202 source 11 (Grp z, empty at
		// first); edit box 203 holds the Move target "-3".
		String layouts = label(201, 5) + label(202, 35) + obj(203, "EDITBOX", 200, 10, 65, 300, 30);
		String data = data(201, prop("Text", "[Name]") + prop("DataSourceId", "10")) + data(202, prop("Text", "[Name]") + prop("DataSourceId", "11"))
				+ data(203, prop("Text", "-3"));
		// Buttons 210 to 213 move source 10 and 214 to 217 move source 11, in the order First,
		// Previous, Next, Last.
		for (int i = 0; i < 8; i++) {
			layouts += button(210 + i, 100 + 30 * i);
			data += data(210 + i, prop("Text", "b" + i), event("On Touch", i < 4 ? action(types[i], ref("Source", 2, 201, "Text"))
					: action(types[i - 4], ref("Source", 2, 202, "Text"))));
		}
		layouts += button(218, 360) + button(219, 395);
		// 218 moves source 10 to the row in 203; 219 inserts fig with Grp z, the only row source
		// 11 can show.
		data += data(218, prop("Text", "Move"), event("On Touch", action("Move", ref("Source", 2, 203, "Text"), ref("Assign", 2, 201, "Text"))))
				+ data(219, prop("Text", "Insert"), event("On Touch", sqlAction("Insert", sql(1, filter("Name", "=", "fig") + filter("Grp", "=", "z"), ""))));
		AppDriver app = start(source(10, 1, "", "Id", "Asc") + source(11, 1, "", "", "Asc", filters(filter("Grp", "=", "z"))), layouts, data);
		app.tap(213); // at the last row, a negative Move goes to the first
		app.tap(218);
		assertEquals("apple", app.property(201, "Text"));
		app.type(203, "x");
		// Move Next from the first row reaches Banana.
		app.tap(212);
		app.tap(218); // not a number: stays
		assertEquals("Banana", app.property(201, "Text"));
		// First, Previous, Next and Last on the empty source leave it empty.
		for (int i = 214; i < 218; i++)
			app.tap(i);
		app.tap(216);
		assertEquals("", app.property(202, "Text"));
		app.tap(219); // the empty source gets its first row
		assertEquals("fig", app.property(202, "Text"));
		// The single inserted row is at seek 0.
		assertEquals("0", app.property(202, "Datasource Seek"));
		app.settle(300); // the save ends before the next test
	}

	@Test
	public void writeFiltersChangeOnlyTheRowsThatMatchAll() {
		String layouts = label(201, 5);
		String data = data(201, prop("Text", ""));
		// In order: a Delete with no WHERE, an Update whose WHERE matches nothing, an Update
		// setting Num 0 where Grp is a and Num is 10, an Insert of "new", and a Delete where Num <
		// 5 and Grp is c.
		String[] actions = { sqlAction("Delete", sql(1, "", "")), sqlAction("Update", sql(1, filter("Name", "=", "x"), filter("Grp", "=", "zz"))),
				sqlAction("Update", sql(1, filter("Num", "=", "0"), filter("Grp", "=", "a") + filter("Num", "=", "10"))),
				sqlAction("Insert", sql(1, filter("Id", "=", "1") + filter("Name", "=", "new"), "")),
				sqlAction("Delete", sql(1, "", filter("Num", "<", "5") + filter("Grp", "=", "c"))) };
		for (int i = 0; i < actions.length; i++) {
			layouts += button(210 + i, 40 + 35 * i);
			data += data(210 + i, prop("Text", "b" + i), event("On Touch", actions[i]));
		}
		AppDriver app = start(source(10, 1, "", "", "Asc"), layouts, data);
		for (int i = 0; i < actions.length; i++)
			app.tap(210 + i);
		// Only date (2,5, group c) was deleted, so a Delete without WHERE removes nothing.
		assertEquals("apple,Banana,cherry,Apple,new", column(10, "Name"));
		// apple and Apple got Num 0; cherry, with 100, failed the second condition; the new row
		// has no Num.
		assertEquals("0,9,100,0,", column(10, "Num"));
		// The inserted row got Id 6, not the 1 in its SET.
		assertEquals("1,2,3,5,6", column(10, "Id"));
		// 0 + 9 + 100 + 0 = 109.
		assertEquals("109", TableRegistry.getInstance().findById(10).sumColumn("Num")); // the empty cell adds nothing
		app.settle(300);
	}
}
