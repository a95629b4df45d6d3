/*
 * Drop-down selector built on a text input. The text field is made non-focusable, and a tap opens
 * a context menu that lists the choices; the chosen menu id becomes the selected index. Choices
 * come either from a JSON array in header (parsed by loadChoices) or from the rows of a bound data
 * source (loadFromTable), and setHeader picks between the two depending on whether a data source
 * is set. selectedPosition is the shared state: setSelectedItem clamps and writes it, and the
 * property getters, getValue and getDataJson read it. The displayed text is updated on the UI
 * thread through DynamicActivity.instance.
 */
package com.quaberix.flexcoder2.items;

import android.content.Context;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import app.data.DataTable;
import app.data.Row;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.interfaces.MenuItemHandler;
import com.quaberix.flexcoder2.managers.SystemHelper;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DropdownItem extends TextInputItem implements MenuItemHandler {

    /**
     * Raw choices text; loadChoices expects a JSON array of objects, each with a required Text and
     * an optional Value.
     */
    public String header = "";
    /**
     * Holds OptionItem elements; it may be null until loadChoices, clearChoices or addChoice
     * creates it.
     */
    public Vector choices;
    /**
     * Column names read from each data row for the choice text and value in loadFromTable.
     */
    public String itemTextName = "";
    public String itemValueName = "";

    /**
     * Index into choices; only setSelectedItem changes it, and only after clamping.
     */
    private int selectedPosition = 0;

    public DropdownItem(Context context, Page parentPage, int id) {
        super(context, parentPage, id);
        type = keyComboboxType;
    }

    /**
     * Parses header with Gson; a result that is not an array yields no choices. The inner catch
     * skips any element that is not an object or lacks Text. For example,
     * [{"Text":"A","Value":"1"},{"Text":"B"}] gives two choices, the second keeping whatever value
     * OptionItem(text) gives it. The selection is reset to the first entry afterwards.
     */
    public void loadChoices() {
        choices = new Vector();

        try {
            com.google.gson.Gson gb = new com.google.gson.Gson();
            com.google.gson.JsonElement rowElement = gb.fromJson(header, com.google.gson.JsonElement.class);

            if (rowElement != null) {
                if (rowElement instanceof com.google.gson.JsonArray) {
                    com.google.gson.JsonArray rowArray = (com.google.gson.JsonArray) rowElement;
                    for (Object rowElementO : rowArray) {
                        try {
                            com.google.gson.JsonObject row = (com.google.gson.JsonObject) rowElementO;
                            OptionItem ec;

                            String text = row.get("Text").getAsString();

                            ec = new OptionItem(text);
                            if (row.get("Value") != null) {
                                ec.value = row.get("Value").getAsString();
                            }

                            addChoice(ec);
                        } catch (Exception exception) {
                        }

                    }
                }
            }

        } catch (Exception exception) {
        }

        setSelectedItem(0);
    }

    public void clearChoices() {
        choices = new Vector();
    }

    public void initContextMenu() {
        // Apply ContextMenu
        editText.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {

                // Rebuilds the menu on every open so it reflects the current choices; each item's
                // id is its index, which onMenuItemSelected passes to setSelectedItem.
                menu.clear();

                menu.setHeaderTitle("");

                if (choices != null) {
                    for (int i = 0; i < choices.size(); i++) {
                        menu.add(0, i, i, ((OptionItem) choices.elementAt(i)).text);
                    }
                }
            }
        });

        editText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                requestDefaultFocus();
                hideKeyboard();
                // Registers this item to receive the menu selection before the menu is opened.
                DynamicActivity.instance.setMenuCallback(DropdownItem.this);
                DynamicActivity.instance.openContextMenu(v);
            }
        });
    }

    public void initFocusListener() {

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasfocus) {
                hideKeyboard();
            }
        });
    }

    /**
     * Replaces the choices with one per row, taking text and value from the itemTextName and
     * itemValueName columns; each choice keeps its row as binding. The selection resets to 0 only
     * when the table's first row differs by reference from the old first choice's row, so
     * reloading the same table keeps the current index. With an empty or null old list, the catch
     * leaves oldBinding null and the selection resets.
     */
    public void loadFromTable(DataTable dt) {
        if (dt == null) return;

        int rowCount = dt.rowCount();

        Row oldBinding = null;
        try {
            oldBinding = ((OptionItem) choices.elementAt(0)).binding;
        } catch (Exception ex) {
        }

        clearChoices();

        int rowIndex;

        for (rowIndex = 0; rowIndex < rowCount; rowIndex++) {

            Row tr = dt.getRow(rowIndex);

            if (tr != null) {
                createChoice(tr.getValue(itemTextName), tr.getValue(itemValueName)).binding = tr;
            }
        }

        if (oldBinding == null || oldBinding != dt.getRow(0)) {
            setSelectedItem(0);
        }

    }

    public void addChoice(OptionItem choice) {
        if (choices == null) {
            choices = new Vector();
        }

        choices.addElement(choice);
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        // The menu item id equals the choice index assigned when the menu was built.
        setSelectedItem(item.getItemId());
        fireEvent(EventBinding.ON_SELECTED_CHANGE);
        return true;
    }

    @Override
    public boolean setProperty(String key, String value) {

        // Keys the base class handles take precedence; only unhandled keys reach the selection
        // setters below, and each successful one fires ON_SELECTED_CHANGE.
        if (!super.setProperty(key, value)) {

            if (key.compareTo(keySelectedText) == 0) {
                setSelectedItemWithText(value);
                fireEvent(EventBinding.ON_SELECTED_CHANGE);
                return true;
            }

            if (key.compareTo(keySelectedValue) == 0) {
                setSelectedItemWithValue(value);
                fireEvent(EventBinding.ON_SELECTED_CHANGE);
                return true;
            }

            if (key.compareTo(keySelectedIndex) == 0) {
                // Integer.parseInt throws on non-numeric text; an out-of-range number is clamped
                // by setSelectedItem.
                setSelectedItem(Integer.parseInt(value));
                fireEvent(EventBinding.ON_SELECTED_CHANGE);
                return true;
            }

            // The key is split on '|' into two parts, the second naming a column. The first choice
            // whose bound row holds a value equal to the given value in that column is selected;
            // for example, a column Id with value "7" picks the first row whose Id is "7". If
            // nothing matches, false is returned and the selection is unchanged.
            if (key.startsWith(keySelectedTableRow)) {
                String[] keyParts = SystemHelper.splitOn(key, '|');
                if (keyParts.length == 2) {
                    // Search for row:
                    for (int index = 0; choices != null && index < choices.size(); index++) {
                        if (choices != null) {
                            OptionItem item = (OptionItem) choices.elementAt(index);

                            if (item != null) {
                                if (item.binding != null) {
                                    String colValue = item.binding.getValue(keyParts[1]);
                                    if (colValue != null) {
                                        if (colValue.compareTo(value) == 0) {
                                            setSelectedItem(index);
                                            fireEvent(EventBinding.ON_SELECTED_CHANGE);
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Reached for unknown keys and for a row search that found no match.
            return false;
        } else {
            return true;
        }
    }

    public OptionItem createChoice(String text, String value) {
        OptionItem ec = new OptionItem(text, value);
        addChoice(ec);
        return ec;
    }

    @Override
    public String getProperty(String key) {

        // Calls setDataSourceSeek with the selected index on every property read, before any
        // lookup.
        setDataSourceSeek(getSelectedItemPosition());

        String keyValue = super.getProperty(key);
        if (keyValue == null) {
            OptionItem selectedItem = null;

            // elementAt throws when choices is null or the index is out of range; selectedItem
            // then stays null, and the text and value keys return null.
            try {
                selectedItem = ((OptionItem) choices.elementAt(getSelectedItemPosition()));
            } catch (Exception exception) {
            }

            if (key.compareTo(keySelectedText) == 0) {
                if (selectedItem != null) {
                    return selectedItem.text;
                } else {
                    return keyValue;
                }
            }

            if (key.compareTo(keySelectedValue) == 0) {
                if (selectedItem != null) {
                    return selectedItem.value;
                } else {
                    return keyValue;
                }
            }
            // Returned as a decimal string, for example "2" for the third choice.
            if (key.compareTo(keySelectedIndex) == 0) {
                return getSelectedItemPosition() + "";
            }

            if (key.startsWith(keySelectedTableRow)) {
                Row selectedRow = getSelectedTableRow();
                if (selectedRow != null) {
                    String[] keyParts = SystemHelper.splitOn(key, '|');
                    if (keyParts.length == 2) {
                        // Returns the bound row's value in the column named after the '|'.
                        return selectedRow.getValue(keyParts[1]);
                    }
                }

            }

        }
        return keyValue;
    }

    @Override
    public void refreshData() {

        fireEvent(EventBinding.ON_LOAD_BEGIN);

        if (getDataSource() != null) {
            DataTable dt = getDataSource().getTable();
            loadFromTable(dt);
        }

        applyBackground();
        super.refreshLayout();

        fireEvent(EventBinding.ON_LOAD);
    }

    @Override
    public void readPropertiesXml(Node propertyNode) {
        // read properties here:

        NodeList nodeChildren = propertyNode.getChildNodes();

        // Reads only PROPERTY children. The three drop-down keys are handled here, and every other
        // key is passed to the base class one node at a time.
        for (int childIndex = 0; childIndex < nodeChildren.getLength(); childIndex++) {
            Node nodeChild = nodeChildren.item(childIndex);
            if (nodeChild.getNodeName().compareTo("PROPERTY") == 0) {
                String key = ((Node) nodeChild.getAttributes().getNamedItem("Name")).getNodeValue();
                String value = ((Node) nodeChild.getAttributes().getNamedItem("Value")).getNodeValue();

                if (key.compareTo("Item Text") == 0) {
                    itemTextName = value;
                } else if (key.compareTo("Item Value") == 0) {
                    itemValueName = value;
                } else if (key.compareTo(keyData) == 0) {
                    // setHeader loads choices immediately, and a table load uses itemTextName and
                    // itemValueName as they are at that moment, so their order in the XML matters.
                    setHeader(value);
                    header = value;
                } else {
                    super.readPropertiesXml(nodeChild);
                }
            }
        }

        // Padding is applied once, after all properties are read.
        applyPaddingFromFields();
    }


    @Override
    public com.google.gson.JsonObject getDataJson() {
        // Adds the selected row (if any), the position and every choice serialized through
        // OptionItem.toJson to the base JSON; choices whose toJson returns null are left out.
        com.google.gson.JsonObject obj = super.getDataJson();

        Row selectedRow = getSelectedTableRow();
        if (selectedRow != null) {
            obj.add(FlexItem.keySelectedTableRow, selectedRow.toJson());
        }
        obj.add("Position", getDataJsonPosition());

        com.google.gson.JsonArray children = new com.google.gson.JsonArray();

        if (choices != null) {
            int rowCount = choices.size();
            for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {

                com.google.gson.JsonObject row = ((OptionItem) choices.elementAt(rowIndex)).toJson();
                if (row != null) {
                    children.add(row);
                }
            }
        }

        obj.add("Choices", children);
        return obj;
    }

    public String getHeader() {
        return header;
    }

    public int getSelectedItemPosition() {
        return selectedPosition;
    }

    /**
     * Returns the row bound to the selected choice, or null when choices is null or the index is
     * past the end.
     */
    public Row getSelectedTableRow() {
        if (choices != null) {
            if (choices.size() > getSelectedItemPosition()) {
                return ((OptionItem) choices.elementAt(getSelectedItemPosition())).binding;
            }
        }
        return null;
    }

    /**
     * Returns "" instead of null when there is no selected choice.
     */
    public String getSelectedText() {
        OptionItem item = null;
        try {
            item = ((OptionItem) choices.elementAt(getSelectedItemPosition()));
        } catch (Exception exception) {
        }

        if (item != null) {
            return item.text;
        }

        return "";
    }

    public String getSelectedValue() {
        OptionItem item = null;
        try {
            item = ((OptionItem) choices.elementAt(getSelectedItemPosition()));
        } catch (Exception exception) {
        }

        if (item != null) {
            return item.value;
        }

        return "";
    }

    @Override
    public Row getTableRow() {
        try {
            return getSelectedTableRow();
        } catch (Exception exception) {
        }
        return null;
    }

    /**
     * The item's value is the selected choice's value, not the displayed text.
     */
    @Override
    public String getValue() {
        return getSelectedValue();
    }

    @Override
    public void setValue(String value) {
        // When choices is null, the call is ignored and the selection stays as it was.
        if (choices != null) setSelectedItemWithValue(value);
    }


    /**
     * Linear search for the first exact match; it returns -1 when none matches, which
     * setSelectedItem then clamps to the first choice.
     */
    public int indexOfText(String text) {
        for (int index = 0; choices != null && index < choices.size(); index++) {
            if (choices != null) {
                OptionItem item = (OptionItem) choices.elementAt(index);

                if (item != null) {
                    if (item.text.compareTo(text) == 0) {
                        return index;
                    }
                }
            }
        }
        return -1;
    }

    public int indexOfValue(String value) {
        for (int index = 0; choices != null && index < choices.size(); index++) {
            if (choices != null) {
                OptionItem item = (OptionItem) choices.elementAt(index);

                if (item != null) {
                    if (item.value.compareTo(value) == 0) {
                        return index;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Without a data source, only the selection is reset to the first choice; the choices
     * themselves are left as they are.
     */
    @Override
    public void loadDataSourceItem() {
        if (getDataSource() != null) {
            loadFromTable(getDataSource().getTable());
        } else {
            setSelectedItem(0);
        }
    }

    @Override
    public void setDataJson(com.google.gson.JsonObject obj) {
        super.setDataJson(obj);

        if (obj.get("Item Text") != null) {
            itemTextName = obj.get("Item Text").getAsString();
        }

        if (obj.get(keyData) != null) {
            setHeader(obj.get(keyData).getAsString());
        }

        // A Choices array is re-serialized to text and fed through setHeader, so it replaces any
        // choices set from the data key just above.
        if (obj.get("Choices") != null) {
            setHeader(obj.get("Choices").toString());
        }

        applyPaddingFromFields();
    }

    /**
     * header is stored in both cases but parsed only when no data source is bound; when one is
     * bound, the table's rows are used instead.
     */
    public void setHeader(String header) {
        this.header = header;
        if (getDataSource() == null) {
            loadChoices();
        } else {
            loadFromTable(getDataSource().getTable());
        }
    }

    /**
     * Clamps to the list range first: with 3 choices, -1 becomes 0 and 5 becomes 2. With no
     * choices (null or empty), selectedPosition is left unchanged and the text field is cleared
     * instead.
     */
    public void setSelectedItem(int position) {

        if (choices != null) {
            if (position < 0) {
                position = 0;
            } else if (position >= choices.size()) {
                position = choices.size() - 1;
            }
        }

        if (choices != null && position >= 0 && position < choices.size()) {
            selectedPosition = position;

            // The Runnable reads selectedPosition and choices when it runs, not when it is posted,
            // so any change made before it runs is what gets shown.
            DynamicActivity.instance.runOnUiThread(new Runnable() {
                public void run() {
                    OptionItem item = (OptionItem) choices.elementAt(selectedPosition);

                    if (item != null) {
                        if (editText != null) {
                            editText.setText(item.text);
                        }
                    }
                }
            });
        } else {
            DynamicActivity.instance.runOnUiThread(new Runnable() {
                public void run() {
                    if (editText != null) {
                        editText.setText("");
                    }
                }
            });
        }
    }

    public void setSelectedItemWithText(String text) {
        setSelectedItem(indexOfText(text));
    }

    public void setSelectedItemWithValue(String value) {
        setSelectedItem(indexOfValue(value));
    }

    /**
     * Makes the field non-focusable so no keyboard appears, and installs the tap-to-menu and focus
     * handlers; nothing is installed if editText is null.
     */
    @Override
    public void onCustomize() {
        // Disable keyboard
        if (editText != null) {

            editText.setFocusable(false);
            editText.setFocusableInTouchMode(false);

            initContextMenu();
            initFocusListener();
            editText.setSingleLine(true);
        }
    }

}
