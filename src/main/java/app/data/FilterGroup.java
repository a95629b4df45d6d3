/*
 * Holds an id and an ordered list of filter items, read from FILTERITEM children of an XML node
 * and written back by having each item write into the one element that carries the group's Id
 * attribute.
 */
package app.data;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FilterGroup
{
	private int id;
	private Vector items;

	public FilterGroup( int idVal ) {

		id = idVal;
		items = new Vector();
	}

	public int getId() {
		return id;
	}

	public void addItem( FilterItem item ) {

		if( items == null )
			items = new Vector();

		items.add(item);
	}

	public void writeXml( Document doc, Element info ) {

		info.setAttribute( "Id", getId()+"" );

		if( items != null ) {

			for( int i = 0; i < items.size(); i++ ) {

				FilterItem temp = (FilterItem) items.elementAt(i);

				if( temp != null )
					temp.writeXml( doc, info );
			}
		}
	}

	public void readXml( Node inxml ) {
		NodeList children;

		children = inxml.getChildNodes();
		for( int i = 0; i < children.getLength(); i++ ) {

			Node n = children.item(i);

			// Names must match exactly, case included. Other children, such as whitespace text
			// nodes, are skipped but still advance i, so the ids handed to items can skip numbers.
			if( n.getNodeName().compareTo("FILTERITEM") == 0 ) {
				FilterItem temp = new FilterItem(i);
				temp.readXml(n);
				addItem(temp);
			}
		}
	}

	public Vector getItems() {
		return items;
	}
}
