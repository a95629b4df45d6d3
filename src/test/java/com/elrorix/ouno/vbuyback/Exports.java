package com.elrorix.ouno.vbuyback;

/** Writes small exported projects in the compact form the app reads (no whitespace between elements). */
public class Exports {

	/** A whole export: PAGES, TABLES, DATASOURCES ... sections inside APPLICATION. */
	public static String export(String... sections) {
		// Sections are joined with no separators, and SYSTEM always comes first inside
		// APPLICATION. Attribute values here and below are inserted as written, with no XML
		// escaping, so callers write entities such as &quot; themselves.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><FLEXCODER Id=\"1\" Name=\"test\" Version=\"1\"><APPLICATION><SYSTEM Id=\"1\" Name=\"test\"/>"
				+ String.join("", sections) + "</APPLICATION></FLEXCODER>";
	}

	public static String pages(String... pages) {
		return "<PAGES>" + String.join("", pages) + "</PAGES>";
	}

	/** A page whose root RELATIVELAYOUT has id = page id * 100 and fills the 320x470 screen. */
	public static String page(int id, String layouts, String data, String... pageProperties) {
		// The root layout's id is the page id times 100 (page 2 gives 200), which is why items on
		// page 2 name 200 as their parent. The root itself has parent -1.
		return "<PAGE Id=\"" + id + "\" Type=\"PAGE\"><LAYOUTS>" + obj(id * 100, "RELATIVELAYOUT", -1, 0, 0, 320, 470) + layouts
				+ "</LAYOUTS><DATA>" + data + "</DATA><PROPERTIES>" + String.join("", pageProperties) + "</PROPERTIES></PAGE>";
	}

	/** A layout OBJ placed with custom constraints inside the layout item `parent`. */
	public static String obj(int id, String type, int parent, int x, int y, int w, int h) {
		// ItemsTest.tree rewrites this output by matching the exact texts `Id="<id>` and
		// `SubObjectMode=""`, so changing their form breaks those replaces.
		return "<OBJ Id=\"" + id + "\" Name=\"Item" + id + "\" SubObjectMode=\"\" Type=\"" + type + "\" RelativeLayoutId=\"" + parent
				+ "\"><POSITION>" + constraint("POSITIONX", x) + constraint("POSITIONY", y) + constraint("WIDTH", w)
				+ constraint("HEIGHT", h) + "</POSITION></OBJ>";
	}

	/**
	 * ItemsTest.tree matches a HEIGHT constraint by this exact text, down to the attribute order
	 * and Margin="40".
	 */
	static String constraint(String tag, int margin) {
		return "<" + tag + " Type=\"custom\" ObjectId=\"-1\" Margin=\"" + margin + "\"/>";
	}

	/** A DATA OBJ: the item's PROPERTY and EVENT elements. */
	public static String data(int id, String properties, String... events) {
		// The EVENTS element is left out entirely when there are no events. The result holds
		// exactly one `</OBJ>`, which ItemsTest.treeData relies on when it replaces it.
		return "<OBJ Id=\"" + id + "\"><PROPERTIES>" + properties + "</PROPERTIES>"
				+ (events.length > 0 ? "<EVENTS>" + String.join("", events) + "</EVENTS>" : "") + "</OBJ>";
	}

	public static String prop(String name, String value) {
		return "<PROPERTY Name=\"" + name + "\" Value=\"" + value + "\"/>";
	}

	public static String event(String type, String... actions) {
		return "<EVENT Type=\"" + type + "\">" + String.join("", actions) + "</EVENT>";
	}

	/** An ACTION: its inputs (text/ref/nested) and its own events, in any order. */
	public static String action(String type, String... parts) {
		StringBuilder inputs = new StringBuilder(), events = new StringBuilder();
		// Parts are sorted by prefix: anything starting with `<EVENT` goes into EVENTS, and text,
		// ref and nested inputs (all `<PROPERTY`) go into PROPERTIES. Order within each group is
		// kept.
		for (String p : parts)
			(p.startsWith("<EVENT") ? events : inputs).append(p);
		return "<ACTION Type=\"" + type + "\"><PROPERTIES>" + inputs + "</PROPERTIES>"
				+ (events.length() > 0 ? "<EVENTS>" + events + "</EVENTS>" : "") + "</ACTION>";
	}

	/** An action input holding text. */
	public static String text(String name, String text) {
		// InputType marks how an input is read: 1 for text here, 2 for a reference in ref, and 3
		// for a nested action in nested.
		return "<PROPERTY InputType=\"1\" PropertyName=\"" + name + "\" Text=\"" + text + "\"/>";
	}

	/** An action input pointing at an item's property. */
	public static String ref(String name, int pageId, int objectId, String property) {
		return "<PROPERTY InputType=\"2\" PropertyName=\"" + name + "\" PageId=\"" + pageId + "\" ObjectId=\"" + objectId
				+ "\" Property=\"" + property + "\"/>";
	}

	/** An action input whose value is a nested action's result. */
	public static String nested(String name, String action) {
		return "<PROPERTY InputType=\"3\" PropertyName=\"" + name + "\">" + action + "</PROPERTY>";
	}

	/** A TABLE with an Id primary key and text columns "A,B,..."; each row "a;b;...". */
	public static String table(int id, String name, String cols, String... rows) {
		// Every table gets "Id" as its primary key, and every column is an untyped System.String
		// with no auto-increment.
		StringBuilder sb = new StringBuilder("<TABLE Id=\"" + id + "\" Name=\"" + name + "\" PrimaryKey=\"Id\"><COLUMNS>");
		for (String c : cols.split(","))
			sb.append("<COLUMN Name=\"" + c + "\" Type=\"System.String\" Default=\"\" IsAutoInc=\"false\"/>");
		sb.append("</COLUMNS><ROWS>");
		for (String r : rows) {
			sb.append("<ROW>");
			// The -1 limit keeps trailing empty values, so "1;" gives two P elements ("1" and ""),
			// not one.
			for (String v : r.split(";", -1))
				sb.append("<P V=\"" + v + "\"/>");
			sb.append("</ROW>");
		}
		return sb.append("</ROWS></TABLE>").toString();
	}

	/** A DATASOURCE on a table; parts are FILTERS / JOINFILTERS / XML_VIRTUALCOLUMNS elements. */
	public static String source(int id, int tableId, String distinct, String order, String orderType, String... parts) {
		// ExpireTime is always 1000. Distinct, OrderValue and OrderType are passed through as
		// given, empty strings included.
		return "<DATASOURCE Id=\"" + id + "\" Name=\"DS" + id + "\" Distinct=\"" + distinct + "\" OrderValue=\"" + order + "\" OrderType=\"" + orderType
				+ "\"><TABLE Id=\"" + tableId + "\" ExpireTime=\"1000\"/>" + String.join("", parts) + "</DATASOURCE>";
	}

	/** Change Value of the property of item `id` (page 2) to the text. */
	public static String set(int id, String property, String value) {
		// Both set and copy address items on page 2 only.
		return action("Change Value", text("Source", value), ref("Assign", 2, id, property));
	}

	/** Change Value of a property of item `to` to a property of item `from` (page 2). */
	public static String copy(int from, String fromProperty, int to, String toProperty) {
		return action("Change Value", ref("Source", 2, from, fromProperty), ref("Assign", 2, to, toProperty));
	}

	/** A DATA OBJ showing the text, whose On Touch runs the actions. */
	public static String button(int id, String text, String... actions) {
		return data(id, prop("Text", text), event("On Touch", actions));
	}

	/** Button `id` showing "b<id>", whose On Touch runs the actions. */
	public static String touch(int id, String... actions) {
		return button(id, "b" + id, actions);
	}

	/** The page with its own EVENTS (On Load, On Back Button Pressed, the system events ...), before its PROPERTIES. */
	public static String withEvents(String page, String... events) {
		// lastIndexOf finds the page's own PROPERTIES, which page() writes last. Each item's DATA
		// OBJ also holds a PROPERTIES element, so indexOf would land inside the first item.
		int at = page.lastIndexOf("<PROPERTIES>");
		return page.substring(0, at) + "<EVENTS>" + String.join("", events) + "</EVENTS>" + page.substring(at);
	}
}
