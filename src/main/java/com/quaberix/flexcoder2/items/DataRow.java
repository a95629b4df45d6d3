/*
 * Holds one record's values keyed by column name and is tied to its parent table; put stores a
 * value only when that table knows the column.
 */
package com.quaberix.flexcoder2.items;

import java.util.Hashtable;

public class DataRow {
    public Hashtable<String, String> values;

    public RecordTable table;

    public DataRow(RecordTable parent) {
        this.table = parent;
        values = new Hashtable<>();
    }

    public String get(String columnName) {
        if (values != null) {
            if (values.containsKey(columnName)) {
                return values.get(columnName);
            }
        }
        return null;
    }


    /**
     * Always returns true, even when nothing was stored because the name or value was null, the
     * table was null, or findColumn found no such column.
     */
    public boolean put(String columnName, String columnValue) {
        if ((columnName != null) && (columnValue != null)) {
            if (values == null) {
                values = new Hashtable<String, String>();
            }
            if (table != null) {
                if (table.findColumn(columnName) != null) {
                    values.put(columnName, columnValue);
                }
            }
        }

        return true;
    }

}
