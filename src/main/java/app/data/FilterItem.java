/*
 * Stores a filter as a three-slot Vector with the name, type and input data at indexes 0, 1 and 2,
 * and reads and writes that triple as a FILTERITEM element with an optional DATA child.
 */
package app.data;

import com.quaberix.flexcoder2.items.ItemInput;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FilterItem extends Vector
{
	/**
	 * The argument is ignored, and the item stays empty until setValues fills its slots; the
	 * getters throw before then.
	 */
	public FilterItem( int i ) {}

	public String getName() {
		return (String)get(0);
	}

	public void setValues( String name, String type, ItemInput data ) {
		super.removeAllElements();
		super.add(name);
		super.add(type);
		super.add(data);
	}

	public void writeXml( Document doc, Element info ) {
		Element cmpt = doc.createElement("FILTERITEM");
		cmpt.setAttribute( "Name", getName() );
		cmpt.setAttribute( "Type", getType() );
		ItemInput temp = getData();
		if( temp != null ) {

			Element info2 = doc.createElement("DATA");
			cmpt.appendChild(info2);
			temp.writeXml(doc, info2);
		}
		info.appendChild(cmpt);
	}

	public void readXml( Node inxml ) {

		NodeList children;
		ItemInput temp;

		String name, type;

		name = inxml.getAttributes().getNamedItem("Name").getNodeValue();
		type = inxml.getAttributes().getNamedItem("Type").getNodeValue();

		// A blank ItemInput is stored first so that an element without a DATA child still fills
		// all three slots; a DATA child replaces it, and the last one wins.
		setValues( name, type, new ItemInput("") );
		children = inxml.getChildNodes();
		for( int i = 0; i < children.getLength(); i++ ) {

			Node n = children.item(i);

			if( n.getNodeName().compareTo("DATA") == 0 ) {
				temp = new ItemInput();
				temp.readXml(n);

				setValues( name, type, temp );
			}
		}
	}

	public ItemInput getData() {

		Object result = get(2);

		// A plain string in the data slot is wrapped in a new ItemInput on each call.
		if( result instanceof String )
			return new ItemInput( (String) result );

		return (ItemInput) result;
	}

	public String getType() {
		return (String)get(1);
	}

	public String toString() {
		return getName();
	}
}
