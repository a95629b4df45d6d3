/*
 * Describes a table column as a four-slot Vector holding name, type, default value and an
 * auto-increment Boolean, in that order. setAll rebuilds the slots, the typed getters read them by
 * position, and appendXml and readXml map them to and from the attributes of a COLUMN element.
 */
package app.data;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Column extends Vector {

	// creates
	public Column() {
		this("");
	}
	
	// creates
	public Column(String name) {
		this(name, "", "", false);
	}
	
	// creates
	public Column(String name, String type, String def, boolean isAuto) {
		setAll(name, type, def, isAuto);
	}
	
	// props
	public String getDefault() {
		return (String)super.get(2);
	}
	/**
	 * Clearing first keeps indexes 0 to 3 fixed for the getters, and the boolean is autoboxed into
	 * slot 3.
	 */
	public void setAll(String name, String type, String defVal, boolean isAuto) {
		super.removeAllElements();
		super.add(name);		
		super.add(type);		
		super.add(defVal);		
		super.add(isAuto);		
	}
	
	// write itself
	public void appendXml(Document document, Element columns) {
		// document
		Element column = document.createElement("COLUMN");
		columns.appendChild(column);
		column.setAttribute("Name", getName());
		column.setAttribute("Type", getType());
		column.setAttribute("Default", getDefault());
		// readXml parses this with Boolean.parseBoolean, which takes "true" in any case as true
		// and any other text as false.
		column.setAttribute("IsAutoInc", Boolean.toString(isAutoIncrement()));
	}
	
	// read
	public void readXml(Node columnNode) {
		// Nodes with any other name are ignored and leave the slots as they were. A missing
		// attribute becomes an empty string, or false for IsAutoInc.
		if (columnNode.getNodeName().compareTo("COLUMN") == 0) {
			setAll(
					columnNode.getAttributes().getNamedItem("Name") != null ?
							columnNode.getAttributes().getNamedItem("Name").getNodeValue() : "",
					columnNode.getAttributes().getNamedItem("Type") != null ?
							columnNode.getAttributes().getNamedItem("Type").getNodeValue() : "",
					columnNode.getAttributes().getNamedItem("Default") != null ?
							columnNode.getAttributes().getNamedItem("Default").getNodeValue() : "",
					columnNode.getAttributes().getNamedItem("IsAutoInc") != null ?
							Boolean.parseBoolean(columnNode.getAttributes().getNamedItem("IsAutoInc").getNodeValue()) : false
							);
		}
	}
	
	/**
	 * Slot 3 holds a Boolean after setAll, because setAll takes a primitive boolean.
	 */
	public boolean isAutoIncrement() {
		return (Boolean)super.get(3);
	}
	public String getName() {
		return (String)super.get(0);
	}	
	public String getType() {
		return (String)super.get(1);
	}	
	
	
	public String toString() {
		return getName();
	}	
}
