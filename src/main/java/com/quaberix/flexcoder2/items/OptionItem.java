/*
 * Holds one selectable option: display text, a string value, an optional id and an optional bound
 * data row. The value also serves as a boolean flag stored as "1" or "0". toJson writes only the
 * fields that are not null.
 */
package com.quaberix.flexcoder2.items;

import app.data.Row;

import com.google.gson.JsonObject;

public class OptionItem {
	public String id;

	public String text;
	public String value;
	public Row binding;

	public OptionItem(String text) {
		this.text = text;
	}

	public OptionItem(String text, String value) {
		this.text = text;
		this.value = value;
	}

	public String getFlag() {
		// "1" and "true" in any letter case give "1". Anything else, including null, gives "0":
		// "TRUE" gives "1", while "yes" gives "0".
		return value != null ? (value.compareTo("1") == 0 || value.toLowerCase().compareTo("true") == 0 ? "1" : "0") : "0";
	}

	public void setBinding(Row row) {
		this.binding = row;
	}

	public void setValue(String value) {
		// A null argument leaves the existing value unchanged.
		if (value != null)
			this.value = value;
	}

	public void setFlag(boolean value) {
		this.value = value ? "1" : "0";
	}

	public JsonObject toJson() {
		final JsonObject option = new JsonObject();

		if (id != null) {
			option.addProperty("Id", id);
		}

		if (text != null) {
			option.addProperty("Text", text);
		}

		if (value != null) {
			option.addProperty("Value", value);
		}

		return option;
	}

}
