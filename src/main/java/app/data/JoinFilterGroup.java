/*
 * Collects joins parsed from JOINFILTERITEM children of an XML node, in parse order, for access by
 * index through getCount and getItem. It also reports whether every joined table, looked up by
 * name through SqlManager, exists and is unchanged since a given load time.
 */
package app.data;

import com.quaberix.flexcoder2.managers.SqlManager;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JoinFilterGroup {

	private Vector items;
	
	public JoinFilterGroup( int idVal ) {
		items = new Vector();
	}
	
	public int getCount() {
		return items != null ? items.size() : 0;
	}
	
	public JoinFilterItem getItem( int i ) {
		// An index outside 0 to getCount()-1 makes Vector throw rather than return null.
		return items != null ? (JoinFilterItem) items.elementAt(i) : null;
	}
	
	public void addItem( JoinFilterItem item ) {
		
		if( items == null )
			items = new Vector();
		
		items.add(item);
	}
	
	public void readXml( Node inxml ) {
		NodeList children;
		
		children = inxml.getChildNodes();
		for( int i = 0; i < children.getLength(); i++ ) {
			
			Node n = children.item(i);
			
			if( n.getNodeName().compareTo("JOINFILTERITEM") == 0 ) {
				JoinFilterItem temp = new JoinFilterItem();
				temp.readXml(n);
				addItem(temp);
			}
		}
	}

	/**
	 * Returns true if every joined table exists and has no newer revision than
	 * {@code lastLoadTime}.
	 */
	public boolean areTablesFresh(long lastLoadTime) {
		// Check the revisions of all joined tables.
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				JoinFilterItem item = (JoinFilterItem) items.elementAt(i);
				if (item != null) {
					DataTable table = SqlManager.getInstance().getTable(item.getJoinTableName());
					// A missing table counts as stale. A revision equal to lastLoadTime still
					// counts as fresh: with load time 100, revision 100 passes and 101 fails.
					if (table == null || table.revision > lastLoadTime)
						return false;
				}
			}
		}

		return true;
	}
}
