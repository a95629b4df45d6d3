/*
 * Holds a style's named string properties, which are read from an XML DOM PROPERTIES/PROPERTY tree
 * or set directly. A few known keys are also mirrored into typed fields: icon size, margin,
 * alignment, and the background and icon images. readPropertiesRoot finds PROPERTIES children and
 * passes each to readPropertyList, which sends every PROPERTY through setProperty, so values from
 * XML and from code update the same fields. Each instance takes a style id from IdMapper when it
 * is constructed.
 */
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

    /**
     * One name/value pair. findProperty matches names exactly and case-sensitively.
     */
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

    public String         iconWidth;
    public String         iconHeight;
    public String         iconMargin;
    public String         alignment;
    public Vector<Property> properties;
    public ImageSource backgroundImage;
    public ImageSource iconImage;
    public String objectType;
    public int objectId;

    /**
     * The defaults give icons a size of "0" and right alignment. An id of -1 asks IdMapper for the
     * next style id; any other id is recorded with IdMapper as given.
     */
    public ItemProperties(int providedId) {
        properties = new Vector<>();
        iconWidth = "0";
        iconHeight  = "0";
        iconMargin = "0";
        alignment = "Right";
        objectType = "ALL";
        if (providedId == -1)
            providedId = IdMapper.getInstance().nextId(IdMapper.styleIds);
        else
            IdMapper.getInstance().recordId(IdMapper.styleIds,providedId);
        objectId = providedId;
    }

    /**
     * A linear scan that returns the first entry whose name equals aName exactly, or null if there
     * is none. setProperty removes any earlier entry with a name before adding the new one.
     */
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

    /**
     * Reloads the image cache on every call before returning it. Returns null when no background
     * has been set.
     */
    public ImageSource getBackgroundImage()
    {
        if (Utilities.isNotNull(backgroundImage)) {
            backgroundImage.reloadCache();
        }
        return backgroundImage;
    }

    public void readPropertyList(Node node)
    {
        NodeList prps = node.getChildNodes();
        for (int index = 0;index<prps.getLength();index++) {
            Node prp = prps.item(index);
            if (prp.getNodeName().compareTo("PROPERTY") == 0) {
                NamedNodeMap attribs = prp.getAttributes();
                // Each PROPERTY element needs both a Name and a Value attribute. OwnerObjectType
                // is stored in objectType and is not kept in the property list.
                String pname = attribs.getNamedItem("Name").getNodeValue();
                String pval = attribs.getNamedItem("Value").getNodeValue();
                if (pname.compareTo("OwnerObjectType")== 0)
                    setObjectType(pval);
                else
                    setProperty(pname, pval);
            }
        }
    }

    /**
     * The dimension strings are converted by DynamicActivity.instance, which must be set before
     * any of these pixel getters runs.
     */
    public int getIconHeightPixels()
    { return DynamicActivity.instance.parseDimension(iconHeight);}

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

    public int getIconMarginPixels()
    { return DynamicActivity.instance.parseDimension(iconMargin);}

    public void setBackgroundImage(String aValue)
    {
        if (Utilities.isNull(aValue))
            return;
        backgroundImage = new ImageSource(aValue);
    }

    public ImageSource getIconImage()
    {
        if (Utilities.isNotNull(iconImage)) {
            iconImage.reloadCache();
        }
        return iconImage;
    }

    public void setIconImage(String aValue)
    {
        if (Utilities.isNull(aValue))
            return;
        iconImage = new ImageSource(aValue);
    }

    public int getIconWidthPixels()
    { return DynamicActivity.instance.parseDimension(iconWidth);}

    public void setObjectType(String type){ objectType = type;}

    /**
     * True for "Right" in any letter case, so a newly built instance reports right alignment.
     */
    public boolean isRightAligned(){return Utilities.isNotNull(alignment) && alignment.equalsIgnoreCase("Right");}

    public void setProperty(String aName, String aValue)
    {
        // For a new name, findProperty returns null, and Vector.remove then removes nothing. Any
        // exception here is ignored.
        if (properties == null)
            properties = new Vector<>();
        else {
            try{
                properties.remove(findProperty(aName));
            }catch (Exception ex){}
        }
        // The new entry is appended, so setting a name again moves it to the end of the list.
        // Image keys create an ImageSource through the setters; the other known keys keep the raw
        // string, which the pixel getters parse later.
        properties.add(new Property(aName, aValue));
        // predefined properties also update their fields
        if (aName.compareTo(StyleRegistry.bgResourceKey) == 0)
            setBackgroundImage(aValue);
        else if (aName.compareTo(StyleRegistry.iconResourceKey) == 0)
            setIconImage(aValue);
        else if (aName.compareTo(StyleRegistry.iconMarginKey) == 0)
            iconMargin = aValue;
        else if (aName.compareTo(StyleRegistry.iconAlignmentKey) == 0)
            alignment = aValue;
        else if (aName.compareTo(StyleRegistry.iconWidthKey) == 0)
            iconWidth = aValue;
        else if (aName.compareTo(StyleRegistry.iconHeightKey) == 0)
            iconHeight = aValue;
    }
}
