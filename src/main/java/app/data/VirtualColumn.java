/*
 * Holds a named value as a two-slot Vector, with the name at index 0 and an ItemInput at index 1,
 * filled from a node's Name attribute and DATA child.
 */
package app.data;

import com.quaberix.flexcoder2.items.ItemInput;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VirtualColumn extends Vector {

    public VirtualColumn()
    {
        setNameAndValue("",new ItemInput(""));
    }



    public String getName()
    {
        return (String)get(0);
    }

    public void setNameAndValue(String name, ItemInput value) {
        super.removeAllElements();
        super.add(name);
        super.add(value);
    }

    public void readXml(Node item) {
        Node name = item.getAttributes().getNamedItem("Name");
        String columnName = name.getNodeValue();

        NodeList itemVals = item.getChildNodes();
        // Each DATA child replaces both slots, so the last one wins, and with no DATA child the
        // previous name and value stay.
        for (int j = 0; j < itemVals.getLength(); j++)
        {
            Node itemVal = itemVals.item(j);
            if (itemVal.getNodeName().compareTo("DATA") == 0)
            {
                ItemInput value = new ItemInput();
                value.readXml(itemVal);

                setNameAndValue(columnName,value);
            }
        }
    }

    public ItemInput getValue()
    {
        Object o = get(1);
        // A String in slot 1 is wrapped in a new ItemInput on every call.
        if (o instanceof String)
            return new ItemInput((String)o);
        else
            return (ItemInput)o;
    }

    @Override
    public String toString() {
        return getName();
    }
}
