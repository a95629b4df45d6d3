/*
 * Checks tables and data sources through items bound to them: filtered, joined, distinct and
 * ordered rows, the Move and row actions, Insert/Update/Delete/Clear Table kept in SQLite across
 * starts, and Create Component. Each test builds its export with Exports plus the XML builders
 * defined here, which DataRulesTest also imports, then drives it with AppDriver taps and typing.
 * Tests that write tables call settle at the end so the SQLite save finishes first.
 */
package com.elrorix.ouno.vbuyback;

import static com.elrorix.ouno.vbuyback.Exports.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tables and data sources shown by bound items, the Move/Row/Prepare actions, Insert/Update/Delete/Clear Table kept in SQLite, Create Component. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

	/** A FILTERITEM; data is a text, or "#obj" for the Text of that item on page 2. */
	static String filter(String column, String op, String data) {
		// "<" becomes "&lt;" so "<" and "<=" stay valid XML. "#202" refers to item 202's Text on
		// page 2 (InputType 2); anything else is a literal (InputType 1) put in without escaping,
		// so it must hold no quote, "&" or "<".
		return "<FILTERITEM Name=\"" + column + "\" Type=\"" + op.replace("<", "&lt;") + "\">" + (data.startsWith("#")
				? "<DATA InputType=\"2\" PageId=\"2\" ObjectId=\"" + data.substring(1) + "\" Property=\"Text\"/>"
				: "<DATA InputType=\"1\" Text=\"" + data + "\"/>") + "</FILTERITEM>";
	}

	static String filters(String... items) {
		return "<FILTERS Id=\"1\">" + String.join("", items) + "</FILTERS>";
	}

	static String sql(int tableId, String set, String where) {
		// Empty parts are left out: sql(1, "", "") gives an SQL element with no SET or WHERE.
		return "<SQL Id=\"" + tableId + "\">" + (set.isEmpty() ? "" : "<SET Id=\"1\">" + filters(set) + "</SET>")
				+ (where.isEmpty() ? "" : "<WHERE Id=\"2\">" + filters(where) + "</WHERE>") + "</SQL>";
	}

	/** An action with an SQL part. */
	static String sqlAction(String type, String sql) {
		// The SQL goes just before the action's closing tag.
		return action(type).replace("</ACTION>", sql + "</ACTION>");
	}

	static String label(int id, int y) {
		return obj(id, "LABEL", 200, 10, y, 300, 26);
	}

	static String button(int id, int y) {
		return obj(id, "BUTTON", 200, 10, y, 300, 30);
	}

	/**
	 * Puts the Row Count of the source bound to sourceItem into intoItem's Text.
	 */
	static String count(int sourceItem, int intoItem) {
		return action("Change Value", nested("Source", action("Row Count", ref("Source", 2, sourceItem, "Text"))), ref("Assign", 2, intoItem, "Text"));
	}

	/**
	 * Apple appears twice (Ids 1 and 5) with the same data, for distinct to merge.
	 */
	static final String PRODUCTS = table(1, "Products", "Id,Name,Category,Price", "1;Apple;Fruit;5", "2;Banana;Fruit;12", "3;Carrot;Veg;2",
			"4;Date;Fruit;30", "5;Apple;Fruit;5", "6;Fig;Fruit;9");

	@Test
	public void e1_sourceRowsAreFilteredJoinedDistinctAndOrdered() {
		// Distinct by Name, ordered by Price descending, filtered by Category against edit box
		// 202, joined to Categories, with a virtual column Kind taken from Categories-Title.
		String ds = source(10, 1, "Name", "Price", "Desc", filters(filter("Category", "=", "#202")),
				"<JOINFILTERS Id=\"1\"><JOINFILTERITEM TableName=\"Products\" ColumnName=\"Category\" JoinTableName=\"Categories\" JoinColumnName=\"Code\"/></JOINFILTERS>",
				"<XML_VIRTUALCOLUMNS><XML_VIRTUALCOLUMNITEM Name=\"Kind\"><DATA InputType=\"1\" Text=\"Categories-Title\"/></XML_VIRTUALCOLUMNITEM></XML_VIRTUALCOLUMNS>");
		String layouts = label(201, 5) + obj(202, "EDITBOX", 200, 10, 40, 300, 36) + button(203, 80) + label(204, 120);
		String data = data(201, prop("Text", "[Name] [Price] [Kind]") + prop("DataSourceId", "10")) + data(202, prop("Text", "Fruit"))
				+ data(203, prop("Text", "Refresh"), event("On Touch", action("Databind Object", ref("Source", 2, 201, "Text")), count(201, 204)))
				+ data(204, prop("Text", ""));
		AppDriver app = AppDriver.start(export("<TABLES>" + PRODUCTS + table(2, "Categories", "Code,Title", "Fruit;Fresh fruit", "Veg;Vegetables")
				+ "</TABLES><DATASOURCES>" + ds + "</DATASOURCES>", pages(page(2, layouts, data))));
		// Date (30) is the most expensive fruit, so its line comes first.
		assertTrue(app.texts(), app.texts().contains("Date 30 Fresh fruit\n"));
		app.tap(203);
		assertEquals("4", app.property(204, "Text")); // Apple once, Banana, Date, Fig
		app.type(202, "Veg");
		app.tap(203);
		// Veg leaves only Carrot, shown with its joined title.
		assertEquals("Carrot 2 Vegetables", app.property(201, "Text"));
		assertEquals("1", app.property(204, "Text"));
		// Both an unknown category and an empty one give no rows and a count of 0.
		for (String none : new String[] { "Nothing", "" }) {
			app.type(202, none);
			app.tap(203);
			assertEquals("", app.property(201, "Text"));
			assertEquals("0", app.property(204, "Text"));
		}
	}

	/** The loading thread (or any other) reads an edit box's text as soon as it is set, before the UI thread shows it. */
	@Test
	public void e1_editBoxTextIsReadAsSetBeforeItIsShown() throws Exception {
		AppDriver app = AppDriver.start(export(pages(page(2, obj(202, "EDITBOX", 200, 10, 5, 300, 36), data(202, prop("Text", "Fruit"))))));
		// A one-element array so the lambda can hand back the value it read.
		String[] read = new String[1];
		Thread loader = new Thread(() -> {
			app.item(202).setProperty("Text", "Veg");
			read[0] = app.property(202, "Text");
		});
		loader.start();
		// Joined before the check, so read[0] is set.
		loader.join();
		assertEquals("Veg", read[0]);
	}

	@Test
	public void e2_moveActionsStepWithinTheRowsAndRowActionsReadThem() {
		String s = ref("Source", 2, 201, "Text");
		String layouts = label(201, 5) + obj(202, "EDITBOX", 200, 10, 35, 300, 30);
		String data = data(201, prop("Text", "[Name] [Price]") + prop("DataSourceId", "10")) + data(202, prop("Text", "0"));
		String[] actions = { action("Move First", s), action("Move Previous", s), action("Move Next", s), action("Move Last", s),
				action("Move", ref("Source", 2, 202, "Text"), ref("Assign", 2, 201, "Text")),
				action("Change Value", nested("Source", action("Row Sum", s, text("Column Name", "Price"))), ref("Assign", 2, 230, "Text")),
				action("Change Value", nested("Source", action("Prepare Content", ref("TableRowObject", 2, 201, "Text"), text("string", "#[Id]: [Name]"))),
						ref("Assign", 2, 230, "Text")) };
		for (int i = 0; i < actions.length; i++) {
			layouts += button(210 + i, 70 + 32 * i);
			data += data(210 + i, prop("Text", "b" + i), event("On Touch", actions[i]));
		}
		layouts += label(230, 330);
		data += data(230, prop("Text", ""));
		// Price "2,5" again uses a comma decimal and orders by value.
		AppDriver app = AppDriver.start(export("<TABLES>" + table(1, "Products", "Id,Name,Price", "1;Apple;5", "2;Banana;12", "3;Carrot;2,5", "4;Date;30")
				+ "</TABLES><DATASOURCES>" + source(10, 1, "", "Price", "Asc") + "</DATASOURCES>", pages(page(2, layouts, data))));
		// Ascending by Price gives Carrot 2,5, Apple 5, Banana 12, Date 30; a bound item starts on
		// the first row.
		assertEquals("Carrot 2,5", app.property(201, "Text"));
		app.tap(212);
		assertEquals("Apple 5", app.property(201, "Text"));
		// Next at the last row stays there.
		for (int i = 0; i < 4; i++)
			app.tap(212);
		assertEquals("Date 30", app.property(201, "Text"));
		app.tap(211);
		assertEquals("Banana 12", app.property(201, "Text"));
		app.tap(210);
		// Previous at the first row stays there.
		app.tap(211);
		assertEquals("Carrot 2,5", app.property(201, "Text"));
		app.tap(213);
		assertEquals("Date 30", app.property(201, "Text"));
		app.type(202, "1");
		// Move takes a row index from 0: 1 is Apple, the second row.
		app.tap(214);
		assertEquals("Apple 5", app.property(201, "Text"));
		app.type(202, "9");
		app.tap(214);
		// 9 is past the last index 3, so Move stops at the last row.
		assertEquals("Date 30", app.property(201, "Text"));
		app.tap(215);
		// Row Sum of Price is 5 + 12 + 2,5 + 30 = 49.5, expected in the same %.2f form.
		assertEquals(String.format("%.2f", 49.5), app.property(230, "Text"));
		app.tap(216);
		// Prepare Content fills [Id] and [Name] from the current row, Date with Id 4.
		assertEquals("#4: Date", app.property(230, "Text"));
	}

	static String notesApp() {
		// The Insert SET takes Title from edit box 202 and Qty from 203.
		String set = filter("Title", "=", "#202") + filter("Qty", "=", "#203");
		String layouts = label(201, 5) + obj(202, "EDITBOX", 200, 10, 35, 145, 36) + obj(203, "EDITBOX", 200, 165, 35, 145, 36) + button(204, 80)
				+ button(205, 115) + button(206, 150) + button(207, 185) + label(210, 220) + label(211, 250);
		// 205 sets Qty where Title matches, 206 deletes where both Title and Qty match, 207 clears
		// the table; each then counts source 10's rows into 210. Label 211 shows the first row of
		// source 11, with Qty above 5 ordered by Qty.
		String data = data(201, prop("Text", "[Title] x[Qty]") + prop("DataSourceId", "10")) + data(202, prop("Text", "Bread")) + data(203, prop("Text", "7"))
				+ data(204, prop("Text", "Insert"), event("On Touch", sqlAction("Insert", sql(1, set, "")), count(201, 210)))
				+ data(205, prop("Text", "Update"), event("On Touch", sqlAction("Update", sql(1, filter("Qty", "=", "#203"), filter("Title", "=", "#202"))), count(201, 210)))
				+ data(206, prop("Text", "Delete"), event("On Touch", sqlAction("Delete", sql(1, "", set)), count(201, 210)))
				+ data(207, prop("Text", "Clear"), event("On Touch", sqlAction("Clear Table", sql(1, "", "")), count(201, 210)))
				+ data(210, prop("Text", "")) + data(211, prop("Text", "[Title] [Qty]") + prop("DataSourceId", "11"));
		return export("<TABLES>" + table(1, "Notes", "Id,Title,Qty", "1;Milk;2", "2;Eggs;12") + "</TABLES><DATASOURCES>" + source(10, 1, "", "", "Asc")
				+ source(11, 1, "", "Qty", "Asc", filters(filter("Qty", ">", "5"))) + "</DATASOURCES>", pages(page(2, layouts, data)));
	}

	@Test
	public void e3_insertUpdateDeleteAndClearChangeTheTableAndItsItems() {
		AppDriver app = AppDriver.start(notesApp());
		// Only Eggs has Qty above 5.
		assertEquals("Eggs 12", app.property(211, "Text"));
		app.tap(204); // insert Bread 7: the other source's item shows it without a rebind
		assertEquals("3", app.property(210, "Text"));
		// Bread's 7 sorts before Eggs' 12.
		assertEquals("Bread 7", app.property(211, "Text"));
		app.type(203, "1");
		// Bread's Qty becomes 1 and leaves source 11.
		app.tap(205); // Bread -> 1
		assertEquals("Eggs 12", app.property(211, "Text"));
		app.type(202, "Eggs");
		app.type(203, "99");
		app.tap(206); // both WHERE conditions must hold: nothing deleted
		assertEquals("3", app.property(210, "Text"));
		app.type(203, "12");
		app.tap(206);
		// Eggs 12 is gone, leaving Milk and Bread.
		assertEquals("2", app.property(210, "Text"));
		// Milk 2 and Bread 1 are both 5 or below.
		assertEquals("", app.property(211, "Text"));
		app.tap(207);
		assertEquals("0", app.property(210, "Text"));
		assertEquals("", app.property(201, "Text"));
		app.settle(300); // the last save ends before the next test
	}

	@Test
	public void e3_rowsAreKeptInSqliteForTheNextStart() {
		String xml = notesApp();
		AppDriver app = AppDriver.start(xml);
		app.tap(204);
		// The save runs after the tap; waiting lets it reach SQLite before the next start.
		app.settle(500);
		app = AppDriver.start(xml);
		// The new start reads the saved rows instead of the export's.
		assertEquals("Bread 7", app.property(211, "Text"));
		app.tap(207);
		app.settle(500);
		app = AppDriver.start(xml);
		// The cleared table stays empty on the next start.
		assertEquals("", app.property(201, "Text"));
		app.tap(204);
		assertEquals("1", app.property(210, "Text"));
		app.settle(300);
	}

	static String json(String s) {
		// Turns ' into &quot; so JSON can sit inside an XML attribute value.
		return s.replace("'", "&quot;");
	}

	@Test
	public void e4_createComponentBuildsTheJsonItemsIntoTheContainer() {
		// Only Top varies (%d), stacking the built items.
		String pos = "'Position':{'Left':{'Type':'custom','Margin':0},'Top':{'Type':'custom','Margin':%d},'Right':{'Type':'custom','Margin':280},'Bottom':{'Type':'custom','Margin':30}}";
		// Label 501 and button 502; 502's On Touch writes "clicked" into 501.
		String items = "[{'Id':501,'Type':'LABEL','Text':'Made','Vertical alignment':'Center','Horizontal alignment':'Left'," + String.format(pos, 0) + "},"
				+ "{'Id':502,'Type':'BUTTON','Text':'Go','Vertical alignment':'Center','Horizontal alignment':'Center','Mask Enable':false,'GroupName':'',"
				+ String.format(pos, 40) + ",'Events':[{'Type':'On Touch','Actions':[{'Type':'Change Value','Properties':[{'InputType':1,'PropertyName':'Source','Text':'clicked'},"
				+ "{'InputType':2,'PropertyName':'Assign','PageId':2,'ObjectId':501,'Property':'Text'}]}]}]}]";
		// Container 220 already has child 221.
		String layouts = button(203, 5) + obj(220, "RELATIVELAYOUT", 200, 10, 50, 300, 300) + obj(221, "LABEL", 220, 0, 0, 280, 30);
		String data = data(203, prop("Text", "Build"), event("On Touch", action("Create Component", ref("Container", 2, 220, "Text"), text("Data", json(items)))))
				+ data(221, prop("Text", "old child"));
		AppDriver app = AppDriver.start(export(pages(page(2, layouts, data))));
		app.tap(203);
		String screen = app.screen();
		// The built label appears as an AutoResizeTextView, and the old child is gone.
		assertTrue(screen, screen.contains("AutoResizeTextView \"Made\"") && screen.contains("\"Go\"") && !screen.contains("old child"));
		// The built button runs the event from its JSON.
		app.tap(502);
		assertEquals("clicked", app.property(501, "Text"));
	}

	@Test
	public void createComponentRebuildsATextlessButtonAndAStruckLabelFromTheirJson() {
		String layouts = label(201, 5) + button(203, 40) + button(204, 80) + obj(220, "RELATIVELAYOUT", 200, 10, 120, 300, 40)
				+ obj(221, "BUTTON", 220, 0, 0, 100, 30) + obj(230, "RELATIVELAYOUT", 200, 10, 170, 300, 40) + obj(231, "LABEL", 230, 0, 0, 100, 30);
		// 221 is a button with no Text; 231 is a struck label. Each Create Component takes its
		// Data from the item's Json property.
		String data = data(201, prop("Text", "-")) + data(221, "") + data(231, prop("Text", "struck") + prop("StrikeThrough", "true"))
				+ data(203, prop("Text", "b"), event("On Touch", action("Create Component", ref("Container", 2, 220, "Text"), ref("Data", 2, 221, "Json"))))
				+ data(204, prop("Text", "l"), event("On Touch", action("Create Component", ref("Container", 2, 230, "Text"), ref("Data", 2, 231, "Json")),
						copy(231, "StrikeThrough", 201, "Text")));
		AppDriver app = AppDriver.start(export(pages(page(2, layouts, data))));
		app.tap(203);
		// The textless button is rebuilt and keeps its id.
		assertTrue(app.screen(), app.screen().contains("ImageButtonItem #221"));
		app.tap(204);
		// The copy step runs after the rebuild and puts 231's StrikeThrough into 201.
		assertEquals("true", app.property(201, "Text"));
	}

	/** A save that fails (a table without columns) ends its transaction: the next table's save still reaches the next start. */
	@Test
	public void e3_aFailedSaveLeavesLaterSavesWorking() {
		String layouts = button(203, 5) + button(204, 40) + label(201, 80);
		String data = data(203, prop("Text", "Clear"), event("On Touch", sqlAction("Clear Table", sql(3, "", ""))))
				+ data(204, prop("Text", "Insert"), event("On Touch", sqlAction("Insert", sql(1, filter("Title", "=", "Bread"), ""))))
				+ data(201, prop("Text", "[Title]") + prop("DataSourceId", "10"));
		// Table 3 has no columns, so its save fails.
		String xml = export("<TABLES>" + table(1, "Notes", "Id,Title", "1;Milk") + "<TABLE Id=\"3\" Name=\"Empty\"><COLUMNS/><ROWS/></TABLE></TABLES>"
				+ "<DATASOURCES>" + source(10, 1, "", "Title", "Asc") + "</DATASOURCES>", pages(page(2, layouts, data)));
		AppDriver app = AppDriver.start(xml);
		app.tap(203);
		app.settle(300);
		app.tap(204);
		app.settle(500);
		// Ordered by Title, Bread comes before Milk, so the insert after the failed save was
		// stored.
		assertEquals("Bread", AppDriver.start(xml).property(201, "Text"));
	}

	/** Create Component answers On Success once it built its Data (here one object), and On Error when the Data is no JSON. */
	@Test
	public void e4_createComponentAnswersOnSuccessOrOnError() {
		String one = json("{'Id':501,'Type':'LABEL','Text':'Made','Vertical alignment':'Center','Horizontal alignment':'Left',"
				+ "'Position':{'Left':{'Type':'custom','Margin':0},'Top':{'Type':'custom','Margin':0},'Right':{'Type':'custom','Margin':200},"
				+ "'Bottom':{'Type':'custom','Margin':30}}}");
		String layouts = button(203, 5) + button(204, 40) + label(201, 80) + obj(220, "RELATIVELAYOUT", 200, 10, 120, 300, 100);
		String data = data(203, prop("Text", "One"), event("On Touch", action("Create Component", ref("Container", 2, 220, "Text"), text("Data", one),
				event("On Success", set(201, "Text", "built")), event("On Error", set(201, "Text", "error")))))
				+ data(204, prop("Text", "Bad"), event("On Touch", action("Create Component", ref("Container", 2, 220, "Text"), text("Data", "{oops"),
						event("On Success", set(201, "Text", "built")), event("On Error", set(201, "Text", "error")))))
				+ data(201, prop("Text", ""));
		AppDriver app = AppDriver.start(export(pages(page(2, layouts, data))));
		app.tap(203);
		// A single JSON object is built too, and On Success fires.
		assertEquals("Made built", app.property(501, "Text") + " " + app.property(201, "Text"));
		app.tap(204);
		// "{oops" is not JSON, so On Error fires.
		assertEquals("error", app.property(201, "Text"));
	}

	/** An export written with line breaks between its data sources: they and the pages after them are read. */
	@Test
	public void e1_dataSourcesOnSeparateLinesAreRead() {
		// Line breaks surround the data source inside DATASOURCES.
		AppDriver app = AppDriver.start(export("<TABLES>" + PRODUCTS + "</TABLES><DATASOURCES>\n" + source(10, 1, "", "", "Asc") + "\n</DATASOURCES>",
				pages(page(2, label(201, 5), data(201, prop("Text", "[Name]") + prop("DataSourceId", "10"))))));
		assertEquals("Apple", app.property(201, "Text"));
	}
}
