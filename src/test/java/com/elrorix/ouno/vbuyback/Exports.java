package com.elrorix.ouno.vbuyback;

/** Writes small exported projects in the compact form the app reads (no whitespace between elements). */
public class Exports {

	/** A whole export: PAGES, TABLES, DATASOURCES ... sections inside APPLICATION. */
	public static String export(String... sections) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><FLEXCODER Id=\"1\" Name=\"test\" Version=\"1\"><APPLICATION><SYSTEM Id=\"1\" Name=\"test\"/>"
				+ String.join("", sections) + "</APPLICATION></FLEXCODER>";
	}

	public static String pages(String... pages) {
		return "<PAGES>" + String.join("", pages) + "</PAGES>";
	}

	/** A page whose root RELATIVELAYOUT has id = page id * 100 and fills the 320x470 screen. */
	public static String page(int id, String layouts, String data, String... pageProperties) {
		return "<PAGE Id=\"" + id + "\" Type=\"PAGE\"><LAYOUTS>" + obj(id * 100, "RELATIVELAYOUT", -1, 0, 0, 320, 470) + layouts
				+ "</LAYOUTS><DATA>" + data + "</DATA><PROPERTIES>" + String.join("", pageProperties) + "</PROPERTIES></PAGE>";
	}

	/** A layout OBJ placed with custom constraints inside the layout item `parent`. */
	public static String obj(int id, String type, int parent, int x, int y, int w, int h) {
		return "<OBJ Id=\"" + id + "\" Name=\"Item" + id + "\" SubObjectMode=\"\" Type=\"" + type + "\" RelativeLayoutId=\"" + parent
				+ "\"><POSITION>" + constraint("POSITIONX", x) + constraint("POSITIONY", y) + constraint("WIDTH", w)
				+ constraint("HEIGHT", h) + "</POSITION></OBJ>";
	}

	static String constraint(String tag, int margin) {
		return "<" + tag + " Type=\"custom\" ObjectId=\"-1\" Margin=\"" + margin + "\"/>";
	}

	/** A DATA OBJ: the item's PROPERTY and EVENT elements. */
	public static String data(int id, String properties, String... events) {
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
		for (String p : parts)
			(p.startsWith("<EVENT") ? events : inputs).append(p);
		return "<ACTION Type=\"" + type + "\"><PROPERTIES>" + inputs + "</PROPERTIES>"
				+ (events.length() > 0 ? "<EVENTS>" + events + "</EVENTS>" : "") + "</ACTION>";
	}

	/** An action input holding text. */
	public static String text(String name, String text) {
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
}
