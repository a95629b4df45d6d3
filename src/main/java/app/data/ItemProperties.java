package app.data;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.items.ImageSource;
import com.quaberix.flexcoder2.managers.IdMapper;
import com.quaberix.flexcoder2.managers.StyleRegistry;
import com.quaberix.flexcoder2.tools.Utilities;

import java.util.Vector;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ItemProperties {

    private class Property
    {
        public String name;
        public String value;

        Property(String Name, String Value)
        {
            assign(Name,Value);
        }

        void assign(String Name, String Value)
        {
            name = Name;
            value = Value;
        }
    }

    public String         leftValue;
    public String         topValue;
    public String         widthValue;
    public String         alignment;
    public Vector<Property> properties;
    public ImageSource ownerItem;
    public ImageSource linkedItem;
    public String objectType;
    public int objectId;

    public ItemProperties(int providedId) {
        properties = new Vector<>();
        leftValue = "0";
        topValue  = "0";
        widthValue = "0";
        alignment = "Right";
        objectType = "ALL";
        if (providedId == -1)
            providedId = IdMapper.getInstance().nextId(IdMapper.styleIds);
        else
            IdMapper.getInstance().recordId(IdMapper.styleIds,providedId);
        objectId = providedId;
    }

    public Property findProperty(String aName)
    {
        if (properties != null) {
            for (int i = 0; i < properties.size(); i++) {
                Property property = properties.elementAt(i);
                if (property.name.compareTo(aName) == 0)
                    return property;
            }
        }
        return  null;
    }

    public ImageSource getOwnerItem()
    {
        if (Utilities.isNotNull(ownerItem)) {
            ownerItem.reloadCache();
        }
        return ownerItem;
    }

    public void readPropertyList(Node node)
    {
        NodeList prps = node.getChildNodes();
        for (int index = 0;index<prps.getLength();index++) {
            Node prp = prps.item(index);
            if (prp.getNodeName().compareTo("PROPERTY") == 0) {
                NamedNodeMap attribs = prp.getAttributes();
                String pname = attribs.getNamedItem("Name").getNodeValue();
                String pval = attribs.getNamedItem("Value").getNodeValue();
                if (pname.compareTo("OwnerObjectType")== 0)
                    setObjectType(pval);
                else
                    setProperty(pname, pval);
            }
        }
    }

    public int getTopPixels()
    { return DynamicActivity.instance.parseDimension(topValue);}

    public String getPropertyValue(String aPropName)
    {
        Property prp = findProperty(aPropName);
        if (prp != null)
            return prp.value;
        else
            return  null;
    }

    public void readPropertiesRoot(Node node) {
        NodeList childrens = node.getChildNodes();
        for (int ci = 0; ci < childrens.getLength(); ci++) {
            Node child = childrens.item(ci);
            if (child.getNodeName().compareTo("PROPERTIES")==0)
            {
                readPropertyList(child);
            }
        }
    }

    public int getWidthPixels()
    { return DynamicActivity.instance.parseDimension(widthValue);}

    public void setOwnerItem(String aValue)
    {
        if (Utilities.isNull(aValue))
            return;
        ownerItem = new ImageSource(aValue);
    }

    public ImageSource getLinkedItem()
    {
        if (Utilities.isNotNull(linkedItem)) {
            linkedItem.reloadCache();
        }
        return linkedItem;
    }

    public void setLinkedItem(String aValue)
    {
        if (Utilities.isNull(aValue))
            return;
        linkedItem = new ImageSource(aValue);
    }

    public int getLeftPixels()
    { return DynamicActivity.instance.parseDimension(leftValue);}

    public void setObjectType(String type){ objectType = type;}

    public boolean isRightAligned(){return Utilities.isNotNull(alignment) && alignment.equalsIgnoreCase("Right");}

    public void setProperty(String aName, String aValue)
    {
        if (properties == null)
            properties = new Vector<>();
        else {
            try{
                properties.remove(findProperty(aName));
            }catch (Exception ex){}
        }
        properties.add(new Property(aName, aValue));
        // predefined properties also update their fields
        if (aName.compareTo(StyleRegistry.bgResourceKey) == 0)
            setOwnerItem(aValue);
        else if (aName.compareTo(StyleRegistry.iconResourceKey) == 0)
            setLinkedItem(aValue);
        else if (aName.compareTo(StyleRegistry.iconMarginKey) == 0)
            widthValue = aValue;
        else if (aName.compareTo(StyleRegistry.iconAlignmentKey) == 0)
            alignment = aValue;
        else if (aName.compareTo(StyleRegistry.iconWidthKey) == 0)
            leftValue = aValue;
        else if (aName.compareTo(StyleRegistry.iconHeightKey) == 0)
            topValue = aValue;
    }
}
