/*
 * Holds one web service parameter as a four-slot Vector, with an id kept outside it. setFields
 * rebuilds every slot, readXml fills them from a node's attributes and CDATA, and toXml writes
 * them back as a PARAM element with the value in CDATA.
 */
package app.data;

import com.quaberix.flexcoder2.items.ItemInput;
import com.quaberix.flexcoder2.managers.XmlConfigManager;

import java.util.Vector;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

// Elements: 0 = name, 1 = type, 2 = value, 3 = flag
public class WebServiceParam extends Vector {

    private int id;


    public WebServiceParam()
    {
        setFields(-1, "", "","",false);
    }

    /**
     * The enabled flag is copied, and the value slot is replaced by a new ItemInput built from the
     * other's value.
     */
    public WebServiceParam(WebServiceParam other)
    {
        setFields(other.getId(), other.getName(), other.getType(),"",other.isEnabled());
        if (other.getValueObject() != null)
            setValueObject(new ItemInput(other.getValueObject()));
    }

    public int getId() {
        return id;
    }




    public Element toXml(Document doc, Element root)
    {
        Element param = doc.createElement("PARAM");
        param.setAttribute("Id", "" + getId());
        param.setAttribute("Name", getName());
        param.setAttribute("Type", getType());

        try {
            String data = getValueText();
            // A value with this three-character prefix is registered in XmlConfigManager with the
            // full text as key and the rest as value, so "[*!abc" stores "abc". Exceptions are
            // swallowed, and the PARAM is still appended without CDATA.
            if (data != null && data.startsWith("[*!"))
            {
                String tmp = data.substring(3);
                XmlConfigManager.getInstance().putValue("[*!" + tmp, tmp);
            }

            param.appendChild(doc.createCDATASection(""+data));
        }
        catch (Exception e1) {
        }
        root.appendChild(param);
        return param;
    }

    public void setFields(int id, String showName, String type, String defaultValue, boolean enabled)
    {
        this.id = id;
        removeAllElements();
        add(showName);
        add(type);
        add(new ItemInput(defaultValue));
        add(enabled);
    }

    public void setValueObject(ItemInput s)
    {
        // Removing and then inserting at index 2 keeps the enabled flag at index 3. It needs at
        // least three elements.
        remove(2);
        add(2, s);
    }

    public void readXml(Node n) {
        // Id is required and must be numeric, while Name, Value and Type default to empty strings.
        id = Integer.parseInt(n.getAttributes().getNamedItem("Id").getNodeValue());
        String name = "";
        if (n.getAttributes().getNamedItem("Name") != null)
            name = n.getAttributes().getNamedItem("Name").getNodeValue();

        String value = "";
        if (n.getAttributes().getNamedItem("Value") != null)
            value = n.getAttributes().getNamedItem("Value").getNodeValue();

        String type = "";
        if (n.getAttributes().getNamedItem("Type") != null)
            type = n.getAttributes().getNamedItem("Type").getNodeValue();


        try {
            Node fc = n.getChildNodes().item(0);
            // A CDATA first child overrides the Value attribute, but if a text node comes first,
            // the attribute value is kept.
            if (fc instanceof CDATASection) {
                value = ((CDATASection) fc).getData();
            }
        }catch (Exception err)
        {
            err.printStackTrace();
        }

        // Parameters read from XML always start disabled.
        setFields(id, name, type, value, false);
    }

    public void setEnabled(boolean b)
    {
        remove(3);
        add(3,b);
    }
    public boolean isEnabled()
    {
        return (Boolean)get(3);
    }

    public ItemInput getValueObject()
    {
        if(get(2) instanceof String)
            return new ItemInput((String)get(2));
        else
            return (ItemInput)get(2);
    }
    public String getName()
    {
        return (String)get(0);
    }
    public String getType()
    {
        return (String)get(1);
    }
    public String getValueText()
    {

        return getValueObject().getValue();

    }

}
