/*
 * Keeps one record of a DataTable as a Vector with one CellValue per column, in column order.
 * Cells are filled from column defaults or from a name-to-text map, then read and written by index
 * or by column name, which the table resolves to an index. The same cells are written out as
 * positional ContentValues, as a ROW element of P children, or as JSON keyed by column name, and
 * can be tested against a FilterItem.
 */
package app.data;

import android.content.ContentValues;

import com.google.gson.JsonObject;
import com.quaberix.flexcoder2.managers.SystemHelper;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Row extends Vector
{
    public boolean active = true;
    public DataTable table;
    public int position;

    public Row(DataTable table) {
        this.table = table;
        Vector columns = table.getColumns();
        if (columns != null){

            String keyFieldName = table.primaryKeyName();

            for (Column c : (Vector<Column>) columns) {
                // Only the column whose name exactly equals the primary key name gets a fresh
                // table.nextKey() value, and every other cell starts from its column default.
                if (keyFieldName.compareTo(c.getName()) == 0)
                    super.add(new CellValue(table.nextKey()));
                else
                    super.add(new CellValue(c.getDefault()));
            }
        }
    }

    public Row(DataTable table, Hashtable<String, String> data)
    {
        this.table = table;
        Vector columns = table.getColumns();
        if (columns != null)
            for(Column c: (Vector<Column>)columns)
            {
                // Columns absent from the map get an empty-string cell, so the row still holds one
                // cell per column and stays aligned with the table.
                String val = data.get(c.getName());
                if (val != null)
                    super.add(new CellValue(val));
                else
                    super.add(new CellValue(""));

            }
    }

    public ContentValues toContentValues()
    {
        ContentValues v = new ContentValues();
        for(int i=0;i<size();i++)
        {
            CellValue cv =  (CellValue)get(i);

            // Keys are positional rather than column names, so the third cell goes under "field2".
            v.put("field" + i,cv.toString());
        }
        return v;
    }

    public String getValueAt(int columnIndex)
    {
        // Any exception, such as an index outside the row, is swallowed, so a bad index yields
        // null instead of throwing.
        try {
            CellValue v = ((CellValue) get(columnIndex));
            if (v != null)
                return v.toString();
        }
        catch (Exception err)
        {

        }
        return null;
    }
    /**
     * An existing cell is updated in place and returned. Otherwise a new cell is inserted at
     * columnIndex and later cells shift right: an index equal to size() appends, and -1 or
     * anything past size() makes Vector.add throw.
     */
    public CellValue setValueAt(int columnIndex, String valueStr)
    {
        if (columnIndex >= 0 && columnIndex < size()) {
            CellValue value = (CellValue) get(columnIndex);

            if (value != null) {
                value.setValue(valueStr);
                return value;
            }
        }
        {
            CellValue value =new CellValue(valueStr);
            super.add(columnIndex, value);
            return value;
        }
    }

    public CellValue setValue(String elementName, String valueStr)
    {
        return setValueAt(table.columnIndex(elementName),valueStr);
    }

    /**
     * Lookup tries the exact column name, then the table name joined to it with
     * DataTable.SEPARATOR, then table.findColumnIndex. With no table, or no match, the result is
     * null.
     */
    public String getValue(String elementName) {
        String v = null;
        if (table != null)
        {
            int colIdx = table.columnIndex(elementName);
            if (colIdx == -1)
                colIdx = table.columnIndex(table.getName() + DataTable.SEPARATOR+ elementName);
            if (colIdx != -1)
                v = getValueAt(colIdx);
            else{
                colIdx = table.findColumnIndex(elementName);
                if (colIdx != -1)
                    v = getValueAt(colIdx);
            }
        }
        return v;
    }

    public void toXml(Document doc, Element root, boolean writeAll)
    {
        Element row = doc.createElement("ROW");
        root.appendChild(row);
        
        for(int i=0; i< size(); i++)
        {              
            CellValue cellValue = (CellValue)get(i);
            cellValue.appendXml(doc, row, writeAll);
        }
    }

    /**
     * c counts only P children, so whitespace text nodes between them don't shift which cell each
     * P fills.
     */
    public void readXml(Node row) {
        NodeList nl = row.getChildNodes();
        for(int i=0, c=0;i<nl.getLength();i++)
        {
            Node p = nl.item(i);

            if (p.getNodeName().compareTo("P") == 0)
            {
                CellValue value = setValueAt(c++ , "");
                value.readXml(p);
            }
        }
    }
    public boolean matches(FilterItem filter, boolean isNumber)
    {
        // An unknown filter name makes getValue return null, which never matches.
        return matchesCondition(getValue(filter.getName()), filter.getType(), filter.getData().getValue(), isNumber);
    }

    public boolean matchesCondition(String value, String operator, String condition, boolean isNumber) {
        if (value == null || operator == null || condition == null)
            return false;

        // A condition containing "1=1" anywhere matches any non-null value.
        if (condition!= null && condition.contains("1=1"))
            return true;

        // like, beginWith and endWith lower-case both sides in the Turkish locale, where 'I'
        // becomes dotless 'ı'. For example, "Ankara" with beginWith "ANK" is true. Other operators
        // go to SystemHelper.evaluateCondition.
        if (operator.compareTo("like") == 0)
        {
            if (value.toLowerCase(new Locale("tr")).indexOf(condition.toLowerCase(new Locale("tr"))) != -1)
                return true;
            else
                return false;
        }
        if (operator.compareTo("beginWith") == 0)
        {
            if (value.toLowerCase(new Locale("tr")).startsWith(condition.toLowerCase(new Locale("tr"))))
                return true;
            else
                return false;
        }
        if (operator.compareTo("endWith") == 0)
        {
            if (value.toLowerCase(new Locale("tr")).endsWith(condition.toLowerCase(new Locale("tr"))))
                return true;
            else
                return false;
        }

        return SystemHelper.evaluateCondition(value, operator, condition, isNumber);
    }

    /**
     * Goes through setValueAt, so the existing CellValue is updated rather than replaced, and a
     * non-String value throws ClassCastException.
     */
    @Override
    public void setElementAt(Object value, int index) {
        setValueAt(index,(String)value);
    }

    public JsonObject toJson()
    {
        JsonObject json = new JsonObject();
        for(int i=0;i<size();i++)
        {
            CellValue cellValue = (CellValue)get(i);
            // Each cell persists its large value before its text is read. Two columns with the
            // same name leave only the later value in the object.
            cellValue.persistLargeValue();
            json.addProperty(table.columnName(i), cellValue.toString());
        }
        return json;
    }
}
