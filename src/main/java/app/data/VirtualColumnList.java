/*
 * Keeps an ordered list of VirtualColumn objects, filled by addItem or by readXml; getCount and
 * getItem read it by position, and getItems hands out the backing Vector itself.
 */
package app.data;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VirtualColumnList
{

    private Vector items = new Vector();

    public VirtualColumnList()
    {

    }

    public int getCount()
    {
        if (items != null)
            return items.size();
        return 0;
    }

    public VirtualColumn getItem(int index)
    {
        if (items != null)
            return  (VirtualColumn)items.elementAt(index);
        return null;
    }

    public void addItem(VirtualColumn item)
    {
        if (items == null)
            items = new Vector();
        items.add(item);
    }

    /**
     * The parameter shadows the field, so addItem must be used to reach the list.
     */
    public void readXml(Node items)
    {
        NodeList nl = items.getChildNodes();

        for(int i=0;i<nl.getLength();i++)
        {
            Node item = nl.item(i);

            // Only direct children named XML_VIRTUALCOLUMNITEM become columns; whitespace text
            // nodes and other elements are skipped.
            if (item.getNodeName().compareTo("XML_VIRTUALCOLUMNITEM") == 0)
            {
                VirtualColumn vc = new VirtualColumn();
                vc.readXml(item);
                addItem(vc);
            }
        }


    }

    public Vector getItems() {
        return items;
    }
}
