/*
 * Provides the shared base for items that are themselves RelativeLayout views placed on a page.
 * Each item keeps an id, a value, a background, a CSS style, a data-source cursor, event bindings
 * and four Constraint objects for left, top, width and height. Items are built from XML in two
 * passes, or from JSON through setDataJson, and changed at run time through setProperty and
 * getProperty using the string keys at the end of the class. createXml and readLayoutXml carry
 * identity and POSITION, while appendXml and readXml carry PROPERTIES, EVENTS and SUBOBJECTS.
 * refreshLayout asks the constraints for position and size, getCustomLayoutParam turns those into
 * margins relative to the containing ScrollItem, and addToLayout inserts the view; a DataSource
 * row feeds tableRow, which resolveTemplate uses to fill bracketed placeholders before formatting
 * actions run.
 */
package com.quaberix.flexcoder2.items;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.data.DataSource;
import app.data.ItemProperties;
import app.data.Row;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.managers.IdMapper;
import com.quaberix.flexcoder2.managers.ImageManager;
import com.quaberix.flexcoder2.managers.StyleRegistry;
import com.quaberix.flexcoder2.managers.SystemHelper;
import com.quaberix.flexcoder2.managers.TableRegistry;
import com.quaberix.flexcoder2.tools.Logger;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Abstract, so only subclasses are instantiated; because it extends RelativeLayout, each item is a
 * view that can also hold children.
 */
public abstract class FlexItem extends RelativeLayout {

    /**
     * Static and overwritten by every constructor, so it holds the context of the most recently
     * built item; getOrCreateEvent passes it to each new EventBinding.
     */
    public static Context appContext = null;

    /**
     * Item id kept in this field rather than in the View id; the three-argument constructor either
     * draws a fresh one from IdMapper or records a supplied one there.
     */
    public int id;
    public String name;
    public Drawable background;
    public String textColor;
    public String fontFamily;
    /**
     * Owning page; it supplies the default relativeLayout, the lookup for relativeLayoutId, the
     * position offset in setPosition and the layout refresh in setVisible.
     */
    public Page parentItem;

    public DataSource dataSource;

    public int dataSourceOffset;
    /**
     * Zero-based row index into the data source; changeDataSource and resetDataSourceSeek set it
     * to 0, and the seek methods clamp it against the query's row count.
     */
    public int dataSourceSeek = 0;
    /**
     * Current data row read by resolveTemplate and by the TableRow|column property; setTableRow
     * ignores null, so a failed lookup keeps the previous row.
     */
    public Row tableRow;

    /**
     * Containing ScrollItem; getRelativeLayout refreshes it from relativeLayoutId and keeps the
     * old value when that lookup fails.
     */
    public ScrollItem relativeLayout;
    /**
     * Id of the containing ScrollItem inside parentItem; -1 means none has been set, and createXml
     * writes -1 when no container resolves.
     */
    public int relativeLayoutId = -1;

    /**
     * Absolute position, including the parent page offset after setPosition; refreshLayout
     * replaces it with the constraint results.
     */
    public int positionX;
    public int positionY;
    /**
     * Computed width and height passed to LayoutParams, which takes pixels; a wrap-content height
     * constraint swaps the height for WRAP_CONTENT there.
     */
    public int wrapContentWidth;
    public int wrapContentHeight;
    /**
     * Position used for the left and top margins in getCustomLayoutParam; setPosition sets it to
     * the raw coordinates without the page offset, while refreshLayout copies positionX and
     * positionY into it.
     */
    public int layoutX;
    public int layoutY;

    /**
     * Raw Vector of EventBinding, created lazily by addEvent; each type appears once because
     * getOrCreateEvent reuses a binding whose type matches.
     */
    public Vector events;
    public boolean focused;

    /**
     * Item's own background; applyBackground prefers it over the CSS background when it has a
     * positive cacheKey or is a color.
     */
    public ImageSource bgNormalResource;
    /**
     * Style entry from StyleRegistry; set by setCssId, which falls back to a lookup by type name,
     * and re-read by getCssItem.
     */
    public ItemProperties cssItem;
    /**
     * Private, so it changes only through setCssId, which also resolves cssItem; it stays -1 until
     * a CSS id is given.
     */
    private int cssId = -1;
    /**
     * Written as the SubObjectMode attribute by createXml; nothing in this class reads it.
     */
    public String subObjectMode = "";
    /**
     * Last resolved text color string with a leading #; setCssId seeds it from the style, but
     * getTextColor resets it to null and rebuilds it on every call.
     */
    public String textColorValue = "#ffffff";
    /**
     * Margins kept as strings; appendPropertiesXml writes each one only when it differs from "0",
     * whereas getDataJson always writes all four.
     */
    public String marginTopValue = "0";
    public String marginBottomValue = "0";
    public String marginLeftValue = "0";
    public String marginRightValue = "0";
    public boolean enable = true;
    public boolean visible = true;
    /**
     * When false, a visibility change makes setVisible refresh the parent page's layouts; getGone
     * is true only for an item that is both invisible and not an occupier.
     */
    public boolean occupier = true;
    /**
     * Percent scale as used by setOpacity, which divides by 100 to get the view alpha.
     */
    public int opacity = 100;
    public String type = "";
    public String value = "";
    public int dataSourceId = -1;
    /**
     * Right and bottom margins passed straight to LayoutParams.setMargins in getCustomLayoutParam.
     */
    public int marginRight;
    public int marginBottom;
    /**
     * Built by the three-argument constructor; the getPaint methods turn the X and Y constraints
     * into positionX/positionY and the width and height constraints into
     * wrapContentWidth/wrapContentHeight.
     */
    private Constraint positionXItem;
    private Constraint positionYItem;
    private Constraint widthItem;
    public Constraint heightItem;
    /**
     * Optional callback run by requestDefaultFocus before the ON_TOUCH event fires.
     */
    public com.quaberix.flexcoder2.interfaces.TouchListener touchListener;

    /**
     * Records only the context, leaving id, parentItem and the four Constraint fields unset; only
     * the three-argument constructor builds the constraints.
     */
    public FlexItem(Context context) {
        super(context);
        appContext = context;
    }

    /**
     * An id of -1 asks IdMapper for the next free item id; any other value is used as given and
     * recorded with IdMapper under itemIds.
     */
    public FlexItem(Context context, Page p, int id) {
        super(context);
        appContext = context;
        parentItem = p;
        if (id == -1)
            this.id = IdMapper.getInstance().nextId(IdMapper.itemIds);
        else {
            this.id = id;
            IdMapper.getInstance().recordId(IdMapper.itemIds, id);
        }
        // The flag is false for the horizontal pair (X and width) and true for the vertical pair
        // (Y and height), matching bindLeft/bindWidth against bindTop/bindHeight.
        positionXItem = new Constraint(this, false);
        positionYItem = new Constraint(this, true);
        widthItem = new Constraint(this, false);
        heightItem = new Constraint(this, true);
        // The item starts inside the page's container; setRelativeLayoutId or a later
        // getRelativeLayout call can replace it.
        if (p != null) {
            relativeLayout = p.relativeLayout;
        }

    }


    /**
     * Adds an entry with id, name and value to list only when the item has a non-empty name;
     * otherwise the returned object is empty and is not added.
     */
    public JsonObject toJsonEntry(JsonArray list){
        JsonObject jsonObject = new JsonObject();
        if (name != null && name.compareTo("") != 0) {
            jsonObject.addProperty(keyId, getId());
            jsonObject.addProperty(FlexItem.keyName, name);
            jsonObject.addProperty(FlexItem.keyValue, getValue());
            list.add(jsonObject);
        }
        return jsonObject;
    }

    /**
     * Searches events linearly for a binding whose type equals event, and if none exists creates
     * one with the shared appContext and appends it. The method therefore always returns a
     * binding, and every new name looked up here or fired leaves a binding that appendEvents later
     * writes.
     */
    public EventBinding getOrCreateEvent(String event) {
        EventBinding eventBinding;
        if (events != null)
            for (int i = 0; i < events.size(); i++) {
                eventBinding = (EventBinding) events.elementAt(i);
                if (eventBinding != null && eventBinding.getType().compareTo(event) == 0)
                    return eventBinding;
            }
        eventBinding = new EventBinding(FlexItem.appContext, event);
        addEvent(eventBinding);
        return eventBinding;
    }

    /**
     * Fills [key] placeholders from row. With no row, any bracket empties the value unless it
     * starts with http. With a row, each found key is replaced by its column value; a missing key
     * is removed, except in values starting with http, where the brackets are skipped and kept.
     * Example: "Hi [name]!" with name=Bob becomes "Hi Bob!".
     */
    public String resolveTemplate(Row row, String value) {
        if (value == null)
            return "";
        if (row == null) {
            if (value.indexOf("[") != -1) {
                if (value.startsWith("http")) {
                    return value;
                }
                return "";
            }
            return value;
        }
        // openIndex is one past the latest '['; starting it at 1 makes the first search begin at
        // index 0.
        int openIndex = 1;
        while (openIndex > 0) {
            // For "Hi [name]!", indexOf returns 3, so openIndex becomes 4; the closing bracket is
            // found at 8 and the key is "name".
            openIndex = value.indexOf("[", openIndex - 1) + 1;
            if (openIndex > 0) {
                int closeIndex = value.indexOf("]", openIndex);
                if (closeIndex == -1)
                    break;
                String key = value.substring(openIndex, closeIndex);
                String data = row.getValue(key);
                if (data != null) {
                    if (closeIndex == value.length()) {
                        return data;
                    }
                    // String.replace swaps every occurrence, so a key used twice is filled in one
                    // step. openIndex then jumps by the inserted length: in "Hi Bob!" it moves
                    // from 4 to 7, the next search from index 6 finds no '[', openIndex drops to 0
                    // and the loop ends.
                    value = value.replace("[" + key + "]", data);
                    openIndex += data.length();
                } else if (value.startsWith("http")) {
                    // Steps past the unmatched '[' so the next search begins after it; without
                    // this the search would restart on the same bracket and never advance.
                    openIndex++;
                } else
                    value = value.replace("[" + key + "]", "");
            }
        }
        // Formatting actions run only on this path; the null-row returns above bypass applyEvents.
        return applyEvents(value);
    }


    /**
     * Writes the runtime part of the item as an OBJ element with Id and Value attributes followed
     * by PROPERTIES and EVENTS children; position data comes from createXml instead.
     */
    public Element appendXml(Document doc, Element element) {
        Element objElem = doc.createElement("OBJ");
        objElem.setAttribute("Id", "" + getId());

        objElem.setAttribute(keyValue, "" + getValue());
        element.appendChild(objElem);
        appendPropertiesXml(doc, objElem);
        appendEvents(doc, objElem);
        return objElem;
    }

    /**
     * Raw coordinates go to layoutX/layoutY and the page-relative sum to positionX/positionY: with
     * x=10 and a page at 50, layoutX is 10 and positionX is 60.
     */
    public void setPosition(int x, int y) {
        positionX = x;
        positionY = y;
        layoutX = x;
        layoutY = y;

        if (parentItem != null) {
            positionX = x + parentItem.getPositionX();
            positionY += parentItem.getPositionY();
        }
    }

    /**
     * The size is stored before setPosition and is not offset by the parent page.
     */
    public void setBounds(int x, int y, int width, int height) {
        wrapContentWidth = width;
        wrapContentHeight = height;
        setPosition(x, y);
    }

    /**
     * Adds the item to its ScrollItem when one resolves and is not the item itself, otherwise to
     * container. Any exception from addView, such as a child that already has a parent, is
     * swallowed, and the item stays where it was.
     */
    public void addToLayout(RelativeLayout container) {
        ScrollItem layout = getRelativeLayout();

        try {
            if (layout != null && layout != this)
                layout.addView(this, getCustomLayoutParam());
            else {
                container.addView(this, getCustomLayoutParam());
            }
        } catch (Exception e) {
        }


    }

    /**
     * Null rows are ignored, so the previous row stays; an accepted row reapplies the background
     * but does not recompute the layout.
     */
    public void setTableRow(Row row) {
        if (row == null)
            return;
        tableRow = row;
        applyBackground();

    }


    /**
     * Creates the Vector on first use and appends without checking for a duplicate type;
     * getOrCreateEvent avoids duplicates by searching before it calls this.
     */
    public void addEvent(EventBinding e) {
        if (events == null)
            events = new Vector();

        events.add(e);
    }

    /**
     * Forwards to the height constraint's vertical binding; bindLeft, bindTop and bindWidth do the
     * same for their own constraints, choosing applyHorizontal or applyVertical by axis.
     */
    public void bindHeight(String mode, FlexItem owner, String comb, int margin, String wrapApp) {
        heightItem.applyVertical(mode, owner, comb, margin, wrapApp);
    }

    /**
     * Reads the runtime sections that appendXml writes. refreshLayout runs before each PROPERTIES
     * section, so positions from constraints already read are computed before properties such as
     * the background are applied.
     */
    public void readXml(Node node) {
        NodeList nodes = node.getChildNodes();


        for (int i = 0; i < nodes.getLength(); i++) {
            Node newNode = nodes.item(i);
            if (newNode.getNodeName().compareTo("PROPERTIES") == 0) {
                refreshLayout();
                readPropertiesXml(newNode);

            } else if (newNode.getNodeName().compareTo("EVENTS") == 0) {
                readEvents(newNode);

            } else if (newNode.getNodeName().compareTo("SUBOBJECTS") == 0) {
                readSubObjectsXml(newNode);

            }
        }

        Logger.debug(FlexItem.class.getName(), "readDataXML", "", 0);
    }

    /**
     * Returns true and rewinds to row 0 only when id differs from the current one; the same id
     * leaves the seek untouched.
     */
    public boolean changeDataSource(int id) {
        if (dataSourceId != id) {
            setDataSourceId(id);
            dataSourceSeek = 0;

            return true;
        }
        return false;
    }

    /**
     * Applies a runtime property by key and returns true when the key is handled here, false
     * otherwise. Numeric keys go through Integer.parseInt, which throws NumberFormatException on
     * non-numeric text.
     */
    public boolean setProperty(String propertyName, String propertyValue) {

        if (propertyName.compareTo(FlexItem.keyId) == 0) {

            // Assigns the field directly without IdMapper.recordId, unlike the constructor.
            id = Integer.parseInt(propertyValue);
            return true;

        } else if (propertyName.compareTo(FlexItem.keyValue) == 0) {

            setValue(propertyValue);
            return true;

        } else if (propertyName.compareTo(FlexItem.keyEnable) == 0) {

            setEnable(Boolean.parseBoolean(propertyValue));
            return true;

        } else if (propertyName.compareTo(FlexItem.keyVisible) == 0) {

            setVisible(Boolean.parseBoolean(propertyValue));
            return true;

        } else if (propertyName.compareTo(FlexItem.keyOpacity) == 0) {

            setOpacity(Integer.parseInt(propertyValue));
            return true;

        } else if (propertyName.compareTo(FlexItem.keyBgResource) == 0) {

            // An ImageSource with cacheKey 0 is created when none exists, so parseSource always
            // has a target; the background is then applied and the layout recomputed.
            if (bgNormalResource == null)
                setBgNormalResourceId(0);

            bgNormalResource.parseSource(propertyValue);
            applyBackground();
            refreshLayout();
            return true;

        } else if (propertyName.compareTo(FlexItem.keyCss) == 0) {

            setCssId(Integer.parseInt(propertyValue));
            return true;

        } else if (propertyName.compareTo(FlexItem.keyDataSourceId) == 0) {

            // A data source id equal to the current one does nothing; a new one rewinds to row 0
            // and reloads.
            boolean changed = changeDataSource(Integer.parseInt(propertyValue));
            if (changed)
                refreshData();

            return true;

        } else if (propertyName.compareTo(FlexItem.keyDataSourceSeek) == 0) {

            // Unlike the id branch, this reloads even when the seek is unchanged, and the value is
            // not clamped to the row count.
            setDataSourceSeek(Integer.parseInt(propertyValue));
            refreshData();
            return true;
        }
        return false;
    }

    /**
     * Stores the flag at once but posts the view update to the UI thread through
     * DynamicActivity.instance, so it can be called from any thread. Returns whether the flag
     * changed.
     */
    public boolean setVisible(boolean visibility) {
        boolean changed = false;

        if (visible != visibility)
            changed = true;

        visible = visibility;

        DynamicActivity.instance.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The Runnable reads the flags when it runs rather than when it is posted. The
                // item shows only when it and every container up the ScrollItem chain are visible;
                // hiding clears animation and uses GONE, so the view takes no space.
                if (getVisible() && getOwnerVisible()) {

                    setVisibility(View.VISIBLE);
                    applyBackground();
                } else {
                    clearAnimation();
                    setVisibility(View.GONE);
                }
            }


        });
        // Only a real change on a non-occupier item triggers parentItem.refreshLayouts.
        if (changed)
            if (occupier == false)
                if (parentItem != null)
                    parentItem.refreshLayouts();

        return changed;
    }

    /**
     * Reads the third ';'-separated field as an int: "a;b;14" gives 14, while null or any other
     * field count gives 12.
     */
    public int parseFontSize(String font) {
        if (font != null) {
            String[] fontValues = font.split(";");
            if (fontValues.length == 3)
                return Integer.parseInt(fontValues[2]);
        }
        return 12;
    }

    public void bindLeft(String mode, FlexItem owner, String comb, int margin, String wrapApp) {
        positionXItem.applyHorizontal(mode, owner, comb, margin, wrapApp);
    }

    /**
     * Always writes an EVENTS element, which is empty when there are no bindings; each binding
     * writes its own children into it.
     */
    public void appendEvents(Document doc, Element object) {
        Element eventsElement = doc.createElement("EVENTS");
        object.appendChild(eventsElement);

        if (events != null) {
            for (int i = 0; i < events.size(); i++) {
                ((EventBinding) events.elementAt(i)).writeXml(doc, eventsElement);
            }
        }
    }

    /**
     * Each EVENT element's Type attribute selects or creates a binding, so repeated types all feed
     * the same binding's readXml.
     */
    public void readEvents(Node eventsNode) {
        NodeList nodes = eventsNode.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            Node eventNode = nodes.item(i);

            if (eventNode.getNodeName().compareTo("EVENT") == 0) {
                EventBinding e = getOrCreateEvent(eventNode.getAttributes().getNamedItem("Type").getNodeValue());
                if (e != null)
                    e.readXml(eventNode);

            }
        }
    }

    /**
     * Runs the ON_FORMATING actions in order, passing each one the previous action's output
     * through valueToFormat; with two actions, the second formats the first one's result.
     * valueToFormat is cleared after each call, and calling this creates the ON_FORMATING binding
     * if it is absent.
     */
    public String applyEvents(String value) {
        if (value != null)
            if (getOrCreateEvent(EventBinding.ON_FORMATING) != null)
                if (getOrCreateEvent(EventBinding.ON_FORMATING).getActionCount() > 0) {
                    EventBinding e = getOrCreateEvent(EventBinding.ON_FORMATING);
                    Action a;
                    if (e != null) {
                        for (int i = 0; i < e.actions.size(); i++) {
                            a = e.actions.elementAt(i);
                            if (a != null) {
                                a.valueToFormat = value;
                                value = a.execute();
                                a.valueToFormat = null;
                            }
                        }
                    }
                }
        return value;
    }

    /**
     * Writes the layout part of the item: Id, Name taken from toString, SubObjectMode, Type and
     * RelativeLayoutId attributes, plus a POSITION child that readLayoutXml reads back.
     */
    public Element createXml(Document doc, Element rootExpression) {
        Element expressionElem = doc.createElement("OBJ");
        expressionElem.setAttribute("Id", "" + getId());
        expressionElem.setAttribute("Name", "" + toString());
        expressionElem.setAttribute("SubObjectMode", subObjectMode);
        expressionElem.setAttribute("Type", "" + getType());
        ScrollItem layout = getRelativeLayout();
        expressionElem.setAttribute("RelativeLayoutId", layout != null ? "" + layout.id : "-1");

        rootExpression.appendChild(expressionElem);
        appendPositionXml(doc, expressionElem);

        return expressionElem;
    }


    public void bindWidth(String mode, FlexItem owner, String comb, int margin, String wrapApp) {
        widthItem.applyHorizontal(mode, owner, comb, margin, wrapApp);
    }

    /**
     * Reads POSITION into the four constraints and hands SUBOBJECTS to readSubObjectsLayout, which
     * is empty in this class.
     */
    public void readLayoutXml(Node node) {
        NodeList nodes = node.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            Node newNode = nodes.item(i);

            if (newNode.getNodeName().compareTo("POSITION") == 0) {

                readPositionXml(newNode);

            } else if (newNode.getNodeName().compareTo("SUBOBJECTS") == 0) {

                readSubObjectsLayout(newNode);

            }
        }
    }

    /**
     * Returns a property's current value as a string by key, or null when the key is unknown or
     * the object behind it is missing.
     */
    public String getProperty(String name) {

        if (name.compareTo(FlexItem.keyId) == 0)
            return "" + getId();

        else if (name.compareTo(FlexItem.keyValue) == 0)
            return getValue();

        else if (name.compareTo(FlexItem.keyEnable) == 0)
            return "" + getEnable();

        else if (name.compareTo(FlexItem.keyVisible) == 0)
            return "" + getVisible();

        else if (name.compareTo(FlexItem.keyOpacity) == 0)
            return "" + opacity;

        else if (name.compareTo(FlexItem.keyJson) == 0)
            return getData();

        else if (name.compareTo(FlexItem.keyDatasource) == 0) {
            if (dataSource != null)
                return dataSource.toXmlString();

        } else if (name.compareTo(FlexItem.keyDatasourceJson) == 0) {
            if (dataSource != null)
                return dataSource.toJson();

        } else if (name.compareTo(FlexItem.keyBgResource) == 0) {
            if (bgNormalResource != null)
                return bgNormalResource.serialize();

        } else if (name.startsWith(FlexItem.keyTableRow)) {
            if ((tableRow = getTableRow()) != null) {
                String[] arrayVars = SystemHelper.splitOn(name, '|');

                if (arrayVars.length == 2)
                    return tableRow.getValue(arrayVars[1]);
            }

        } else if (name.compareTo(FlexItem.keyDataSourceId) == 0)
            return "" + dataSourceId;
        else if (name.compareTo(FlexItem.keyDataSourceSeek) == 0)
            return "" + dataSourceSeek;
        return null;
    }

    public void bindTop(String mode, FlexItem owner, String comb, int margin, String wrapApp) {
        positionYItem.applyVertical(mode, owner, comb, margin, wrapApp);
    }

    /**
     * Writes POSITIONX, POSITIONY, WIDTH and HEIGHT children, each filled by its constraint;
     * readPositionXml accepts them in any order.
     */
    public void appendPositionXml(Document doc, Element object) {
        Element position = doc.createElement("POSITION");
        object.appendChild(position);

        Element elementX = doc.createElement("POSITIONX");
        positionXItem.writeXml(doc, elementX);
        position.appendChild(elementX);
        Element elementY = doc.createElement("POSITIONY");
        positionYItem.writeXml(doc, elementY);
        position.appendChild(elementY);
        Element elementWidth = doc.createElement("WIDTH");
        widthItem.writeXml(doc, elementWidth);
        position.appendChild(elementWidth);
        Element elementHeight = doc.createElement("HEIGHT");
        heightItem.writeXml(doc, elementHeight);
        position.appendChild(elementHeight);

        Logger.debug(FlexItem.class.getName(), "createPositionXML", "", 0);
    }

    /**
     * Maps each child name to its constraint and skips every other node, such as whitespace text
     * nodes the DOM can return between elements.
     */
    public void readPositionXml(Node node) {
        NodeList nodes = node.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            Node newNode = nodes.item(i);

            Constraint constraint = null;
            String nodeName = newNode.getNodeName();

            if (nodeName.compareTo("POSITIONX") == 0)
                constraint = positionXItem;
            else if (nodeName.compareTo("POSITIONY") == 0)
                constraint = positionYItem;
            else if (nodeName.compareTo("WIDTH") == 0)
                constraint = widthItem;
            else if (nodeName.compareTo("HEIGHT") == 0)
                constraint = heightItem;
            else
                continue;

            constraint.readXml(newNode);
        }
    }

    /**
     * For the background key this returns the image's cache path instead of the serialized source
     * that getProperty gives; every other key falls through to getProperty.
     */
    public String getPropertyValue(String property) {
        if (property.compareTo(FlexItem.keyBgResource) == 0) {
            if (bgNormalResource != null)
                return bgNormalResource.getCachePath();
        }

        return getProperty(property);
    }

    /**
     * Writes one PROPERTY element per setting with Name and Value attributes. Text color is
     * written only when non-empty and each margin only when not "0", so readPropertiesXml keeps
     * the defaults when they are absent.
     */
    public Element appendPropertiesXml(Document doc, Element objectElement) {
        Element propertiesElement = doc.createElement("PROPERTIES");
        objectElement.appendChild(propertiesElement);

        Element property = doc.createElement("PROPERTY");
        property.setAttribute("Name", "Bg Resource Id");
        property.setAttribute("Value", "" + getBgNormalResourceId());
        if (bgNormalResource != null)
            bgNormalResource.writeXml(doc, property);
        propertiesElement.appendChild(property);

        property = doc.createElement("PROPERTY");
        property.setAttribute("Name", "Value");
        // setValue replaces null with the empty string, which keeps this attribute value non-null
        // when value was set through it.
        property.setAttribute("Value", value);
        propertiesElement.appendChild(property);

        property = doc.createElement("PROPERTY");
        property.setAttribute("Name", "Id");
        property.setAttribute("Value", "" + getId());
        propertiesElement.appendChild(property);

        property = doc.createElement("PROPERTY");
        property.setAttribute("Name", "CSS Id");
        property.setAttribute("Value", "" + getCssId());
        propertiesElement.appendChild(property);

        property = doc.createElement("PROPERTY");
        property.setAttribute("Name", "Visible");
        property.setAttribute("Value", "" + getVisible());
        propertiesElement.appendChild(property);

        property = doc.createElement("PROPERTY");
        property.setAttribute("Name", "Occupier");
        property.setAttribute("Value", "" + getOccupier());
        propertiesElement.appendChild(property);

        property = doc.createElement("PROPERTY");
        property.setAttribute("Name", "Enable");
        property.setAttribute("Value", "" + enable);
        propertiesElement.appendChild(property);

        property = doc.createElement("PROPERTY");
        property.setAttribute("Name", "DataSourceId");
        property.setAttribute("Value", "" + dataSourceId);
        propertiesElement.appendChild(property);

        if (textColor != null) {
            if (textColor.compareTo("") != 0) {
                property = doc.createElement("PROPERTY");
                property.setAttribute("Name", "TextColor");
                property.setAttribute("Value", textColor);
                propertiesElement.appendChild(property);
            }
        }

        if (marginTopValue.compareTo("0") != 0) {
            property = doc.createElement("PROPERTY");
            property.setAttribute("Name", FlexItem.keyMarginTop);
            property.setAttribute("Value", marginTopValue);
            propertiesElement.appendChild(property);

        }
        if (marginBottomValue.compareTo("0") != 0) {
            property = doc.createElement("PROPERTY");
            property.setAttribute("Name", FlexItem.keyMarginBottom);
            property.setAttribute("Value", marginBottomValue);
            propertiesElement.appendChild(property);

        }
        if (marginLeftValue.compareTo("0") != 0) {
            property = doc.createElement("PROPERTY");
            property.setAttribute("Name", FlexItem.keyMarginLeft);
            property.setAttribute("Value", marginLeftValue);
            propertiesElement.appendChild(property);

        }
        if (marginRightValue.compareTo("0") != 0) {
            property = doc.createElement("PROPERTY");
            property.setAttribute("Name", FlexItem.keyMarginRight);
            property.setAttribute("Value", marginRightValue);
            propertiesElement.appendChild(property);

        }

        return propertiesElement;
    }

    /**
     * Fires ON_LOAD_BEGIN, loads the row at dataSourceSeek (which also recomputes the layout),
     * reapplies the background and then fires ON_LOAD, so ON_LOAD actions see the new row.
     */
    public void refreshData() {
        fireEvent(EventBinding.ON_LOAD_BEGIN);
        loadDataSourceItem();
        applyBackground();
        fireEvent(EventBinding.ON_LOAD);
    }


    /**
     * Handles one PROPERTY element, matching the names written by appendPropertiesXml; unknown
     * names and non-PROPERTY nodes are ignored.
     */
    public void readPropertiesXml(Node newNode) {
        String propertyName = null;
        String propertyValue = null;

        if (newNode.getNodeName().compareTo("PROPERTY") == 0) {

            propertyName = newNode.getAttributes().getNamedItem("Name").getNodeValue();
            propertyValue = newNode.getAttributes().getNamedItem("Value").getNodeValue();

            if (propertyName.compareTo("Bg Resource Id") == 0) {

                // setBgNormalResourceId ensures bgNormalResource exists before readXml fills it.
                setBgNormalResourceId(Integer.parseInt(propertyValue));
                bgNormalResource.readXml(newNode);

            } else if (propertyName.compareTo("Value") == 0) {

                setValue(propertyValue);

            } else if (propertyName.compareTo("CSS Id") == 0) {

                setCssId(Integer.parseInt(propertyValue));

            } else if (propertyName.compareTo("Visible") == 0) {

                setVisible(Boolean.parseBoolean(propertyValue));

            } else if (propertyName.compareTo("Occupier") == 0) {

                setOccupier(Boolean.parseBoolean(propertyValue));

            } else if (propertyName.compareTo("Enable") == 0) {

                setEnable(Boolean.parseBoolean(propertyValue));

            } else if (propertyName.compareTo("DataSourceId") == 0) {

                setDataSourceId(Integer.parseInt(propertyValue));

            } else if (propertyName.compareTo("TextColor") == 0) {

                textColor = propertyValue;

            } else if (propertyName.compareTo(FlexItem.keyMarginTop) == 0) {

                marginTopValue = propertyValue;

            } else if (propertyName.compareTo(FlexItem.keyMarginBottom) == 0) {

                marginBottomValue = propertyValue;

            } else if (propertyName.compareTo(FlexItem.keyMarginLeft) == 0) {

                marginLeftValue = propertyValue;

            } else if (propertyName.compareTo(FlexItem.keyMarginRight) == 0) {

                marginRightValue = propertyValue;

            } else if (propertyName.compareTo("Opacity") == 0) {

                setOpacity(Integer.parseInt(propertyValue));

            }
        }
    }

    /**
     * The flag is cleared before OFF_FOCUS fires, just as onFocus sets it before ON_FOCUS, so
     * actions see the new focus state.
     */
    public void onBlur() {
        focused = false;
        fireEvent(EventBinding.OFF_FOCUS);
    }


    /**
     * An unparseable seek keeps the current value, and the result is then held within the row
     * count: with 3 rows, "7" becomes 2 and "-2" becomes 0. With zero rows, any seek of 0 or more
     * becomes -1.
     */
    public void clampDataSourceSeek(String seek) {
        try {
            dataSourceSeek = Integer.parseInt(seek);
        } catch (Exception e) {
        }
        int max = getDataSource().getQuery().rowCount();
        if (dataSourceSeek >= max) {
            dataSourceSeek = max - 1;
        } else if (dataSourceSeek < 0)
            dataSourceSeek = 0;
    }

    /**
     * Empty hook for the SUBOBJECTS section in readXml; readSubObjectsLayout is the matching hook
     * for readLayoutXml.
     */
    public void readSubObjectsXml(Node node) {

    }

    public void resetDataSourceSeek() {
        dataSourceSeek = 0;
    }


    public void readSubObjectsLayout(Node node) {

    }

    /**
     * Runs the named binding's actions and returns their result; a name with no binding first gets
     * an empty one created.
     */
    public boolean fireEvent(String eventName) {
        EventBinding eventBinding;
        if ((eventBinding = getOrCreateEvent(eventName)) != null)
            return eventBinding.runActions(this);
        return false;
    }

    /**
     * Returns 0 when the item has no own background image.
     */
    public int getBgNormalResourceId() {
        if (bgNormalResource != null)
            return bgNormalResource.cacheKey;
        else
            return 0;
    }

    public int getCssId() {
        return cssId;
    }

    /**
     * Looks the style up again by cssId on every call and stores it; unlike setCssId, it has no
     * fallback lookup by type name.
     */
    public ItemProperties getCssItem() {
        cssItem = StyleRegistry.getInstance().findById(cssId);
        return cssItem;
    }

    /**
     * Builds LayoutParams from the computed size, switching to WRAP_CONTENT height when the height
     * constraint wraps content. Left and top margins are the layout coordinates shifted by the
     * container offset: layoutX 120 in a container whose page is at 100 gives a left margin of 20.
     */
    public LayoutParams getCustomLayoutParam() {
        LayoutParams layoutParams = new LayoutParams(wrapContentWidth, wrapContentHeight);

        if (heightItem != null)
            if (heightItem.wrapContent)
                layoutParams = new LayoutParams(wrapContentWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        layoutParams.setMargins(layoutX + getRelativeLayoutPositionX(), layoutY + getRelativeLayoutPositionY(), marginRight, marginBottom);
        return layoutParams;
    }

    /**
     * Serialises getDataJson with Gson and falls back to "{}" when that returns null.
     */
    public String getData() {
        JsonObject jsonObject = getDataJson();
        Gson gson = new Gson();
        return jsonObject != null ? gson.toJson(jsonObject) : "{}";
    }

    /**
     * Writes id, type, name, visibility, opacity, CSS id, data source id, the four margin strings
     * and the background when present; setDataJson reads these keys back and also accepts Enable,
     * Occupier, Position and Events.
     */
    public JsonObject getDataJson() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(keyId, getId());
        jsonObject.addProperty(keyType, getType());
        jsonObject.addProperty(keyName, name);
        jsonObject.addProperty(keyVisible, getVisible());
        jsonObject.addProperty(keyOpacity, getOpacity());
        jsonObject.addProperty(keyCssIdName, getCssId());
        jsonObject.addProperty(keyDataSourceId, dataSourceId);
        jsonObject.addProperty(keyMarginLeft, marginLeftValue);
        jsonObject.addProperty(keyMarginTop, marginTopValue);
        jsonObject.addProperty(keyMarginRight, marginRightValue);
        jsonObject.addProperty(keyMarginBottom, marginBottomValue);
        if (bgNormalResource != null) jsonObject.addProperty(keyBgResource, bgNormalResource.serialize());


        return jsonObject;
    }

    /**
     * Left and Top hold the X and Y constraints, while Right and Bottom hold the width and height
     * constraints; setDataJson's Position block reads the same four keys into the same
     * constraints.
     */
    public JsonObject getDataJsonPosition() {

        JsonObject jsonObject = new JsonObject();
        jsonObject.add("Left", positionXItem.toJson());
        jsonObject.add("Top", positionYItem.toJson());
        jsonObject.add("Right", widthItem.toJson());
        jsonObject.add("Bottom", heightItem.toJson());

        return jsonObject;
    }

    /**
     * Re-resolves the data source by dataSourceId on each call and caches it in the field that
     * loadDataSourceItem and seekToNext read.
     */
    public DataSource getDataSource() {
        dataSource = TableRegistry.getInstance().findById(dataSourceId);
        return dataSource;
    }

    public boolean getEnable() {
        return enable;
    }

    public boolean getFocused() {
        return focused;
    }

    /**
     * True only for an item that is hidden and not an occupier, which is the case where setVisible
     * refreshes the page.
     */
    public boolean getGone() {
        return !visible && !occupier;
    }

    @Override
    public int getId() {
        return id;
    }

    public boolean getOccupier() {
        return occupier;
    }

    public int getOpacity() {
        return opacity;
    }

    /**
     * Walks up the container chain: true with no container; otherwise the container and all of its
     * own owners must be visible.
     */
    public boolean getOwnerVisible() {
        if (relativeLayout == null)
            return true;
        return relativeLayout.getVisible() && relativeLayout.getOwnerVisible();
    }

    /**
     * Each getPaint method computes its value from its constraint and also stores the result in
     * the matching field.
     */
    public int getPaintHeight() {
        wrapContentHeight = heightItem.computeHeight();
        return wrapContentHeight;
    }

    public int getPaintPositionX() {
        positionX = positionXItem.computeLeftOffset();
        return positionX;
    }

    public int getPaintPositionY() {
        positionY = positionYItem.computeTopOffset();
        return positionY;
    }

    public int getPaintWidth() {
        wrapContentWidth = widthItem.computeWidth();
        return wrapContentWidth;
    }


    public int getPositionX() {
        return positionX;
    }

    public int getPositionY() {
        return positionY;
    }


    /**
     * Refreshes the container's layout first so its computed height is current, and returns 0 when
     * there is no container; getRelativeWidth does the same for width.
     */
    public int getRelativeHeight() {
        int result = 0;

        relativeLayout = getRelativeLayout();
        if (relativeLayout != null) {
            relativeLayout.refreshLayout();
            result = relativeLayout.wrapContentHeight;
        }
        return result;
    }

    public Constraint getRelativeHeightItem() {
        return heightItem;
    }

    /**
     * Looks relativeLayoutId up in the parent page. A null result keeps the previous container,
     * and a missing parent, a non-ScrollItem result or any other exception is swallowed with the
     * same effect, so the page default from the constructor survives.
     */
    public ScrollItem getRelativeLayout() {

        ScrollItem scr;
        try {

            scr = (ScrollItem) parentItem.findItemById(relativeLayoutId);

            if (scr != null)
                relativeLayout = scr;

        } catch (Exception e) {
        }

        return relativeLayout;
    }

    /**
     * Offset that turns page coordinates into the container's coordinates: the negative of the
     * container's page X, or 0 when there is no container or the item is its own container. With
     * the container's page at 100, the result is -100.
     */
    public int getRelativeLayoutPositionX() {

        int result = 0;

        relativeLayout = getRelativeLayout();
        if (relativeLayout != null)
            if (relativeLayout != this) {
                result = 0;
                result -= relativeLayout.parentItem.positionX;

            }
        return result;
    }

    /**
     * Same as the X offset but using the container's page Y.
     */
    public int getRelativeLayoutPositionY() {

        int result = 0;

        relativeLayout = getRelativeLayout();
        if (relativeLayout != null)
            if (relativeLayout != this) {
                result = 0;
                result -= relativeLayout.parentItem.positionY;

            }
        return result;
    }

    public int getRelativeWidth() {
        int result = 0;

        relativeLayout = getRelativeLayout();
        if (relativeLayout != null) {
            relativeLayout.refreshLayout();
            result = relativeLayout.wrapContentWidth;
        }
        return result;
    }

    public Constraint getRelativeWidthItem() {
        return widthItem;
    }

    public Row getTableRow() {
        return tableRow;
    }

    /**
     * Resolves textColor through resolveTemplate and parses it as hex, falling back to '#' plus
     * the raw text when the hex round trip fails. Example: "ff0000" becomes "#ff0000", but for
     * "00ff00" toHexString drops the leading zeros to "#ff00", which Color.parseColor rejects, so
     * the catch uses "#00ff00".
     */
    public int getTextColor() {
        textColorValue = null;

        if (textColor != null)
            if (textColor.compareTo("") != 0) {

                String color = resolveTemplate(tableRow, textColor);

                try {
                    textColorValue = "#" + Integer.toHexString(Integer.valueOf(color, 16));
                    return Color.parseColor(textColorValue);

                } catch (Exception error) {
                    textColorValue = "#" + color;
                }
            }

        // With no usable own color, the CSS text color is used, and black otherwise.
        if (textColorValue == null || textColorValue.compareTo("") == 0 || textColorValue.compareTo("#") == 0)
            if (cssItem != null && cssItem.getPropertyValue(StyleRegistry.textColorKey) != null)
                textColorValue = "#" + cssItem.getPropertyValue(StyleRegistry.textColorKey);
            else
                textColorValue = "#000000";

        return Color.parseColor(textColorValue);
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        if (value != null)
            return value;
        else
            return "";
    }

    public boolean getVisible() {
        return visible;
    }

    public int getWrapContentHeight() {
        return wrapContentHeight;
    }

    public int getWrapContentWidth() {
        return wrapContentWidth;
    }

    /**
     * Moves to the last row: with 5 rows the seek becomes 4, and with no rows -1 is raised to 0.
     * Unlike seekToNext, the row itself is not loaded.
     */
    public void seekToLast() {
        int max = getDataSource().getQuery().rowCount();
        dataSourceSeek = max - 1;
        if (dataSourceSeek >= max)
            dataSourceSeek = max - 1;
        else if (dataSourceSeek < 0)
            dataSourceSeek = 0;

    }

    /**
     * Advances one row and clamps to 0..max-1, so with no rows -1 becomes 0. It then loads that
     * row into tableRow through the dataSource field that getDataSource just set; a null row or an
     * exception keeps the current row, and no background or layout refresh follows.
     */
    public void seekToNext() {
        dataSourceSeek++;
        int max = getDataSource().getQuery().rowCount();

        if (dataSourceSeek >= max)
            dataSourceSeek = max - 1;
        if (dataSourceSeek < 0)
            dataSourceSeek = 0;

        try {
            Row item = dataSource.getRow(dataSourceSeek);
            if (item != null)
                tableRow = item;

        } catch (Exception e) {
        }
    }

    /**
     * Only lowers the index, with a floor of 0; the row is not loaded, so refreshData or
     * loadDataSourceItem must run before the change shows.
     */
    public void seekToPrevious() {
        dataSourceSeek--;
        if (dataSourceSeek < 0)
            dataSourceSeek = 0;
    }

    /**
     * Empty lifecycle hooks; nothing in this class calls onPrepare, onShow or onHide.
     */
    public void onPrepare() {

    }

    public void onShow() {

    }

    public void onHide() {

    }

    /**
     * Makes this item the page's default focus, calls the touch listener, then fires ON_TOUCH and
     * returns that event's result.
     */
    public boolean requestDefaultFocus() {
        if (parentItem != null)
            parentItem.setDeafultFocus(this);
        if (touchListener != null)
            touchListener.onTouch(this);
        return fireEvent(EventBinding.ON_TOUCH);
    }

    /**
     * Loads the row at dataSourceSeek from the cached dataSource, swallowing lookup exceptions,
     * and always recomputes the layout, even when there is no data source.
     */
    public void loadDataSourceItem() {
        if (dataSource != null) {
            try {
                setTableRow(dataSource.getRow(dataSourceSeek));
            } catch (Exception e) {
            }
        }
        refreshLayout();
    }

    /**
     * Uses the own background when it has a positive cacheKey or is a color, otherwise the CSS
     * background. Nothing is applied while wrapContentHeight is 0, so a call before the first
     * layout has no visible effect. Exceptions are swallowed.
     */
    public void applyBackground() {
        ImageSource imageSource = null;

        try {
            // Normal
            if ((bgNormalResource != null) && (bgNormalResource.cacheKey > 0 || bgNormalResource.getInputType() == ImageSource.TYPE_COLOR))
                imageSource = bgNormalResource;
            else
                imageSource = cssItem != null ? cssItem.getBackgroundImage() : null;

            if (imageSource != null) {
                // The drawable is fetched by cacheKey even for color sources, but only the
                // TYPE_CACHE branch uses it; colors are parsed from imageSource.url instead.
                background = ImageManager.getInstance().getDrawable(imageSource.cacheKey);


                if (wrapContentHeight > 0)
                    if (imageSource.getInputType() == ImageSource.TYPE_CACHE) {
                        if (background != null)
                            setBackgroundDrawable(background);
                    } else if (imageSource.getInputType() == ImageSource.TYPE_COLOR) {

                        setBackgroundColor(Color.parseColor(imageSource.url));
                    }

            }
        } catch (Exception error) {
        }
    }

    /**
     * Calls remapIds on each of the four constraints that is not null.
     */
    public void detachDimensions() {
        if (positionXItem != null)
            positionXItem.remapIds();
        if (positionYItem != null)
            positionYItem.remapIds();
        if (widthItem != null)
            widthItem.remapIds();
        if (heightItem != null)
            heightItem.remapIds();
    }


    /**
     * Computes X, Y, width and height from the constraints in that order, copies the position to
     * layoutX/layoutY for the margins and finally calls onLayoutChanged.
     */
    public void refreshLayout() {
        positionX = getPaintPositionX();
        positionY = getPaintPositionY();
        wrapContentWidth = getPaintWidth();
        wrapContentHeight = getPaintHeight();
        layoutX = positionX;
        layoutY = positionY;
        onLayoutChanged();
    }

    /**
     * Empty hook called at the end of refreshLayout.
     */
    public void onLayoutChanged() {
    }


    public void onUnload() {
        fireEvent(EventBinding.ON_UNLOAD);
    }

    /**
     * Goes through super to call View.requestFocus directly.
     */
    public void focusView() {
        super.requestFocus();
    }


    /**
     * Creates the ImageSource on first use; otherwise it only updates the existing one's cacheKey.
     */
    public void setBgNormalResourceId(int cacheKey) {
        if (bgNormalResource == null)
            bgNormalResource = new ImageSource(cacheKey);
        else
            bgNormalResource.setCacheKey(cacheKey);
    }

    /**
     * Stores the id and finds the style by id or, failing that, by the item's type name. From the
     * style it takes the font, the text color and, when a background is set, reapplies the
     * background. Example: a style color "FF8800" becomes textColorValue "#ff8800".
     */
    public void setCssId(int cssId) {
        this.cssId = cssId;
        cssItem = StyleRegistry.getInstance().findById(cssId);
        if (cssItem == null)
            cssItem = StyleRegistry.getInstance().findByName(type);

        if (cssItem != null) {
            String propertyValue = cssItem.getPropertyValue(StyleRegistry.textFontKey);

            if (propertyValue != null)
                try {
                    fontFamily = propertyValue;
                } catch (Exception e) {
                }

            propertyValue = cssItem.getPropertyValue(StyleRegistry.textColorKey);
            if (propertyValue != null) {
                try {
                    textColorValue = "#" + Integer.toHexString(Integer.valueOf(propertyValue, 16));
                } catch (Exception e) {
                }
            }

            propertyValue = cssItem.getPropertyValue(StyleRegistry.bgResourceKey);
            if (propertyValue != null) {
                applyBackground();
            }
        }

    }

    /**
     * Applies only keys present in jsonObject, so absent keys keep their current values. Opacity
     * and occupier are assigned directly, skipping setOpacity and setOccupier, so alpha and layout
     * are not updated by those two keys.
     */
    public void setDataJson(JsonObject jsonObject) {

        if (jsonObject.get(keyId) != null)
            id = jsonObject.get(keyId).getAsInt();

        if (jsonObject.get(keyName) != null)
            name = jsonObject.get(keyName).getAsString();

        if (jsonObject.get(keyVisible) != null)
            setVisible(jsonObject.get(keyVisible).getAsBoolean());

        if (jsonObject.get(keyEnable) != null)
            setEnable(jsonObject.get(keyEnable).getAsBoolean());

        if (jsonObject.get(keyOccupier) != null)
            occupier = jsonObject.get(keyOccupier).getAsBoolean();

        if (jsonObject.get(keyOpacity) != null)
            opacity = jsonObject.get(keyOpacity).getAsInt();

        if (jsonObject.get(keyDataSourceId) != null)
            setDataSourceId(jsonObject.get(keyDataSourceId).getAsInt());

        // The background is set before the CSS id, so the applyBackground call that setCssId may
        // make sees the new own background.
        if (jsonObject.get(keyBgResource) != null) {
            setBgNormalResourceId(0);
            bgNormalResource.parseSource(jsonObject.get(keyBgResource).getAsString());
        }

        if (jsonObject.get(keyCssIdName) != null)
            setCssId(jsonObject.get(keyCssIdName).getAsInt());

        if (jsonObject.get(keyMarginLeft) != null)
            marginLeftValue = jsonObject.get(keyMarginLeft).getAsString();

        if (jsonObject.get(keyMarginTop) != null)
            marginTopValue = jsonObject.get(keyMarginTop).getAsString();

        if (jsonObject.get(keyMarginRight) != null)
            marginRightValue = jsonObject.get(keyMarginRight).getAsString();

        if (jsonObject.get(keyMarginBottom) != null)
            marginBottomValue = jsonObject.get(keyMarginBottom).getAsString();

        // Position reuses the getDataJsonPosition keys: Left and Top feed the X and Y constraints,
        // and Right and Bottom feed the width and height constraints.
        if (jsonObject.get("Position") != null) {


            JsonElement positionElement = jsonObject.get("Position");

            if (positionElement != null &&
                    positionElement instanceof JsonObject) {

                JsonObject posObject = (JsonObject) positionElement;
                if (posObject.get("Left") != null)
                    positionXItem.fromJson((JsonObject) posObject.get("Left"));

                if (posObject.get("Top") != null)
                    positionYItem.fromJson((JsonObject) posObject.get("Top"));

                if (posObject.get("Right") != null)
                    widthItem.fromJson((JsonObject) posObject.get("Right"));


                if (posObject.get("Bottom") != null)
                    heightItem.fromJson((JsonObject) posObject.get("Bottom"));

            }

        }

        // Each Events entry is read as an object with a Type; its actions are added to the
        // existing binding of that type instead of replacing it.
        if (jsonObject.get("Events") != null) {

            JsonElement eventElement = jsonObject.get("Events");

            if (eventElement != null &&
                    eventElement instanceof JsonArray) {
                JsonObject eventObject;
                EventBinding eventBinding;

                for (JsonElement node : (JsonArray) eventElement) {
                    eventObject = (JsonObject) node;
                    eventBinding = getOrCreateEvent(eventObject.get("Type").getAsString());
                    if (eventBinding != null)
                        eventBinding.addActionsFromJson(eventObject);
                }
            }
        }

    }

    /**
     * Stores the id and resolves it at once, so dataSource matches the new id.
     */
    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
        getDataSource();
    }


    /**
     * Stores the value with no clamping and no reload.
     */
    public void setDataSourceSeek(int dataSourceSeek) {
        this.dataSourceSeek = dataSourceSeek;
    }

    /**
     * Updates the View's enabled state only when the flag actually changes.
     */
    public void setEnable(boolean enable) {
        if (this.enable != enable) {
            this.enable = enable;
            setEnabled(enable);
        }
    }

    /**
     * Overrides View.setId without calling super; getId returns the same field.
     */
    @Override
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Recomputes the layout only on an actual change.
     */
    public void setOccupier(boolean occupier) {
        if (this.occupier != occupier) {
            this.occupier = occupier;
            refreshLayout();
        }
    }

    /**
     * Maps percent to alpha: 50 gives 0.5f and 100 gives 1.0f; values outside 0..100 are passed on
     * unchecked.
     */
    public void setOpacity(int opacity) {
        this.opacity = opacity;
        float alpha = (float) opacity / 100;
        setAlpha(alpha);
    }

    /**
     * Resolves the container right away; an id not found in the page keeps the current container.
     */
    public void setRelativeLayoutId(int relativeLayoutId) {
        this.relativeLayoutId = relativeLayoutId;
        relativeLayout = getRelativeLayout();
    }

    public void setTouchListener(com.quaberix.flexcoder2.interfaces.TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    /**
     * Null becomes the empty string, so getValue and appendPropertiesXml get a non-null value
     * whenever it is set through here.
     */
    public void setValue(String value) {
        this.value = value != null ? value : "";
    }

    public void onFocus() {
        focused = true;
        fireEvent(EventBinding.ON_FOCUS);
    }


    /**
     * Item type names and property keys; this class compares names against these strings, so
     * renaming one changes the names read and written in XML, JSON and property calls.
     */
    public static String keyId = "Id";
    public static String keyName = "Name";
    /**
     * Upper-case item type names; none of them is read in this class.
     */
    public static String keyRelativeLayoutType = "RELATIVELAYOUT";
    public static String keyLabelType = "LABEL";
    public static String keyButtonType = "BUTTON";
    public static String keyTreeType = "TREE";
    public static String keyComboboxType = "COMBOBOX";
    public static String keyEditboxType = "EDITBOX";
    public static String keyPictureType = "PICTURE";
    public static String keySnapshotType = "SNAPSHOT";
    public static String keyMapType = "MAP";
    public static String keyAudioType = "AUDIO";
    public static String keyVideoType = "VIDEO";
    public static String keyTimerType = "TIMER";
    public static String keyDateTimeType = "DATETIME";
    public static String keyBarcodeType = "BARCODE";
    public static String keyWebviewType = "WEBVIEW";
    public static String keyCheckboxType = "CHECKBOX";
    public static String keyAdmobType = "ADMOB";
    public static String keySystemGpsType = "SYSTEM GPS";
    public static String keySystemSmsType = "SYSTEM SMS";
    public static String keySystemPhoneType = "SYSTEM PHONE";
    public static String keySystemCallType = "SYSTEM CALL";
    public static String keySystemPushType = "SYSTEM PUSH NOTIFICATION";
    public static String keySystemTimeType = "SYSTEM TIME";
    public static String keySystemNetworkType = "SYSTEM NETWORK";
    public static String keySystemContactType = "SYSTEM CONTACT";
    public static String keySystemBeaconType = "SYSTEM BEACON";
    public static String keyVideoRecordType = "VIDEO RECORD";
    public static String keyBlackboardType = "BLACKBOARD";
    public static String keyVisible = "Visible";
    public static String keyOpacity = "Opacity";
    public static String keyJson = "Json";
    public static String keyBase64 = "Base64";
    public static String keyCss = "CSS";
    /**
     * keyBgResource is the key for setProperty, getProperty and JSON, while XML uses the separate
     * name "Bg Resource Id".
     */
    public static String keyBgResource = "Bg Resource";
    public static String keyBgColor = "Bg Color";
    public static String keyDatasource = "Datasource";
    public static String keyDatasourceJson = "Datasource Json";
    public static String keyTableRow = "TableRow";
    public static String keyDataSourceId = "Datasource Id";
    public static String keyDataSourceSeek = "Datasource Seek";
    public static String keyPaging = "Paging";
    public static String keyValue = "Value";
    public static String keyMarginTop = "Margin Top";
    public static String keyMarginBottom = "Margin Bottom";
    public static String keyMarginLeft = "Margin Left";
    public static String keyMarginRight = "Margin Right";
    public static String keyAttachmentButtonNormal = "Attachment Button Normal";
    public static String keyAttachmentButtonSelected = "Attachment Button Selected";
    public static String keySendButtonNormal = "Send Button Normal";
    public static String keySendButtonSelected = "Send Button Selected";
    public static String keyViewPagerIndex = "View Pager Index";
    public static String keyPagingSize = "Paging Size";
    public static String keyPagingIndex = "Paging Index";
    public static String keyLabelButtonType = "LABEL BUTTON";
    public static String keyScaleType = "Scale Type";
    public static String keyPageType = "PAGE";
    public static String keyPageContainerType = "PAGE CONTAINER";
    public static String keyFrameLayoutType = "FRAME LAYOUT";
    public static String keySenderBallonColor = "Sender Ballon Color";
    public static String keyReceiverBallonColor = "Receiver Ballon Color";
    public static String keyEnable = "Enable";
    public static String keyScrollEnable = "Scroll Enable";
    public static String keyMaskEnable = "Mask Enable";
    public static String keyZoomingEnable = "Zooming Enable";
    public static String keyMultiSelectEnable = "Multi Select Enable";
    public static String keyHorizontalScrollBarEnable = "Horizontal ScrollBar Enable";
    public static String keyVerticalScrollBarEnable = "Vertical ScrollBar Enable";
    public static String keyScrollBarVisible = "ScrollBar Visible";
    public static String keyIndicatorEnable = "Indicator Enable";
    /**
     * Camel-case alignment and placement names; none of them is read in this class.
     */
    public static String keyCenterHorizontal = "centerHorizontal";
    public static String keyCenterVertical = "centerVertical";
    public static String keyAlignLeft = "alignLeft";
    public static String keyAlignRight = "alignRight";
    public static String keyAlignTop = "alignTop";
    public static String keyAlignBottom = "alignBottom";
    public static String keyAlignVerticalCenter = "alignVerticalCenter";
    public static String keyAlignHorizontalCenter = "alignHorizontalCenter";
    public static String keyAlignParentLeft = "alignParentLeft";
    public static String keyAlignParentRight = "alignParentRight";
    public static String keyAlignParentTop = "alignParentTop";
    public static String keyAlignParentBottom = "alignParentBottom";
    public static String keyToRightOf = "toRightOf";
    public static String keyToLeftOf = "toLeftOf";
    public static String keyPercent = "percent";
    public static String keyAbove = "above";
    public static String keyBelow = "below";
    public static String keyWrapContent = "wrapContent";
    public static String keyCustom = "custom";
    public static String keyHeader = "Header";
    public static String keyResource = "Resource";
    public static String keySelectedResource = "Selected Resource";
    public static String keyNormalResource = "Normal Resource";
    public static String keyLatitude = "Latitude";
    public static String keyLongitude = "Longitude";
    public static String keyProvider = "Provider";
    public static String keyAccuracy = "Accuracy";
    public static String keySecond = "Second";
    public static String keyPeriod = "Period";
    public static String keyPingPeriod = "Ping Period";
    public static String keyCurrentPosition = "Current Position";
    public static String keyMinute = "Minute";
    public static String keyHour = "Hour";
    public static String keyPhone = "Phone";
    public static String keyYear = "Year";
    public static String keyMonth = "Month";
    public static String keyWeek = "Week";
    public static String keyDayOfWeek = "Day Of Week";
    public static String keyDay = "Day";
    public static String keyEmail = "Email";
    public static String keyCameraString = "Camera String";
    public static String keyGalleryString = "Gallery String";
    public static String keyCameraFacing = "Camera Facing";
    public static String keyAllowMultiple = "Allow Multiple";
    public static String keyDurationLimit = "Duration Limit";
    public static String keyAdAndroid = "Ad Android";
    public static String keyScheme = "Scheme";
    public static String keyNetworkType = "NetworkType";
    public static String keyMessage = "Message";
    public static String keyData = "Data";
    public static String keyMapTypeSetting = "Map Type";
    public static String keyText = "Text";
    public static String keyDelay = "Delay";
    public static String keyDate = "Date";
    public static String keyType = "Type";
    public static String keyUrl = "Url";
    public static String keyActivePageId = "ActivePageId";
    public static String keyCoordinate = "Coordinate";
    public static String keyCenterCoordinate = "Center Coordinate";
    public static String keyCenterLatitude = "Center Latitude";
    public static String keyCenterLongitude = "Center Longitude";
    public static String keyKeepSelection = "KeepSelection";
    public static String keyStrikeThrough = "StrikeThrough";
    public static String keyStartDate = "Start Date";
    public static String keyEndDate = "End Date";
    public static String keyProjectId = "Project Id";
    public static String keyCompanyId = "Company Id";
    public static String keyFlexcoderVersion = "Flexcoder Version";
    public static String keyContentVersion = "Content Version";
    public static String keyOsVersion = "Os Version";
    public static String keyOsType = "Os Type";
    public static String keyDeviceToken = "Device Token";
    public static String keyDeviceId = "Device Id";
    public static String keyColorDepth = "Color Depth";
    public static String keyDeviceCapacity = "Device Capacity";
    public static String keyLanguage = "Language";
    public static String keyDeviceModel = "Device Model";
    public static String keyDeviceManufacturer = "Device Manufacturer";
    public static String keyBatteryScale = "Battery Scale";
    public static String keyBatteryTemperature = "Battery Temperature";
    public static String keyBatteryPlugged = "Battery Plugged";
    public static String keyBatteryLevel = "Battery Level";
    public static String keyBatteryStatus = "Battery Status";
    public static String keyBatteryHealth = "Battery Health";
    public static String keyOwnerFrame = "OwnerFrame";
    public static String keyCallState = "Call State";
    public static String keyNetworkStatus = "NetworkStatus";
    public static String keyNetworkExtraInfo = "NetworkExtraInfo";
    public static String keyNetworkOperatorName = "NetworkOperatorName";
    public static String keyNetworkIsConnected = "NetworkIsConnected";
    public static String keyNetworkCountry = "NetworkCountry";
    public static String keyTagId = "Tag Id";
    public static String keyParam = "Param";
    public static String keyOccupier = "Occupier";
    public static String keySelectedText = "Selected Text";
    public static String keySelectedValue = "Selected Value";
    public static String keySelectedIndex = "Selected Index";
    public static String keyTextHorizontalAlignment = "TextHorizontalAlignment";
    public static String keyTextVerticalAlignment = "TextVerticalAlignment";
    public static String keyIsSelected = "IsSelected";
    public static String keySelectedTableRow = "Selected TableRow";
    public static String keyHolderCssId = "Holder Css Id";
    public static String keyEditboxCssId = "Editbox Css Id";
    public static String keyHolderText = "Holder Text";
    public static String keyGroupName = "GroupName";
    public static String keyIsCheck = "Is Check";
    public static String keySelectedDescription = "Selected Description";
    public static String keyIsIncoming = "Is Incoming";
    public static String keyAmplitude = "Amplitude";
    public static String keyPenSize = "PenSize";
    public static String keyPenTextColor = "Pen Text Color";
    public static String keyBackgroundColor = "Background Color";
    public static String keyAutoFit = "AutoFit";
    public static String keyHorizontalAlignment = "Horizontal alignment";
    public static String keyVerticalAlignment = "Vertical alignment";
    public static String keyContentHorizontalAlignment = "Content Horizontal alignment";
    public static String keyContentVerticalAlignment = "Content Vertical alignment";
    public static String keyCellSpaceHeight = "Cell Space Height";
    public static String keyCellSpaceWidth = "Cell Space Width";
    public static String keyCellCount = "Cell Count";
    public static String keyMaxItemSize = "Max Item Size";
    public static String keyDuration = "Duration";
    public static String keyUseGallery = "Use Gallery";
    public static String keyUseCamera = "Use Camera";
    public static String keySelectedCoordinate = "Selected Coordinate";
    public static String keyIconHeight = "IconHeight";
    public static String keyIconMargin = "IconMargin";
    public static String keyIconWidth = "IconWidth";
    public static String keyMode = "Mode";
    public static String keyFontSize = "FontSize";
    public static String keyMaxWidth = "Max Width";
    public static String keyMaxHeight = "Max Height";
    /**
     * keyCssIdName is the JSON key and matches the XML name "CSS Id", while setProperty uses the
     * shorter keyCss.
     */
    public static String keyCssIdName = "CSS Id";
    public static String keyThumbDirection = "Thumb direction";
    public static String keyFingerPrintSupport = "FingerPrint Support";
    public static String keyFingerPrintCount = "FingerPrint Count";
    public static String keyStackSize = "Stack Size";
    public static String keyMcc = "MCC";
    public static String keyMnc = "MNC";
    public static String keyApiKey = "Api Key";
    public static String keyChat = "CHAT";
    public static String keyScreenWidth = "Screen Width";
    public static String keyScreenHeight = "Screen Height";
    public static String keyReceiverId = "Receiver Id";
    public static String keyChatResource = "Chatbox Resource";
    public static String keyMaxCharSize = "MaxCharSize";
    public static String keySpeed = "Speed";
    public static String keyRefreshing = "Refreshing";
}
