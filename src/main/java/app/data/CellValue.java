/*
 * Holds one table cell's text and writes it as a P element whose V attribute carries the text,
 * which readXml restores. Text beginning with the "[*!" marker is also stored in the shared
 * XmlConfigManager.
 */
package app.data;

import com.quaberix.flexcoder2.managers.XmlConfigManager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CellValue {
	private String value;
	
	// creates
	public CellValue() {
	}
	
	// creates
	public CellValue(String value) {
		this.value = value;
	}
	
	// persist
	public void persistLargeValue() {
		// Only text with the three-character "[*!" prefix is stored; the key is the whole prefixed
		// text and the stored value is the remainder, so "[*!abc" stores "abc" under "[*!abc".
		if (value != null && value.startsWith("[*!")) {
			String data = value.substring(3);
			XmlConfigManager.getInstance().putValue(
					"[*!" + data, data);			
		}		
	}

	// modify
	public void setValue(String value) {
		this.value = value;
	}

	// write itself
	public void appendXml(Document document, Element row, boolean writeAll) {
	
		// content
		Element cell = document
			.createElement("P");
		row.appendChild(cell);
		
		String out = value;
		// The config store is updated only when writeAll is set, and the attribute still gets the
		// prefixed form.
		if (writeAll && value != null && value.startsWith("[*!")) {
			String data = value.substring(3);
			XmlConfigManager.getInstance().putValue(
					"[*!" + data, data);			
			out = "[*!" + data;
		}
		
		cell.setAttribute("V", out);

	}
	
	// read
	public void readXml(Node cellNode) {
		// getNamedItem returns null when V is absent, so this call then throws.
		setValue(
				cellNode.getAttributes().getNamedItem("V")
				.getNodeValue());		
	}

	public String toString() {
		return value;
	}
}
