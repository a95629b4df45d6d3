/*
 * Keeps a table as two public vectors, one of rows and one of column names; newRow builds a
 * DataRow bound to this table, and addRow is the method here that appends to rows.
 */
package com.quaberix.flexcoder2.items;

import java.util.Vector;

public class RecordTable {
    public Vector<DataRow> rows;

    public Vector<String> columns;

    public RecordTable() {
        rows = new Vector<DataRow>();
        columns = new Vector<String>();
    }

    public DataRow newRow() {

        if (rows == null) {
            rows = new Vector<DataRow>();
        }
        return new DataRow(this);
    }

    public void addRow(DataRow row) {
        if (rows == null) {
            rows = new Vector<DataRow>();
        }
        rows.addElement(row);
    }

    public void addColumn(String colName) {
        // If columns was set to null, the name is silently dropped rather than the vector being
        // recreated as rows is.
        if (columns != null) {
            columns.addElement(colName);
        }
    }

    public int rowCount() {
        if (rows != null) {
            return rows.size();
        }
        return 0;
    }


    /**
     * Returns the argument itself when it is present and null when it is not, so this is a
     * presence check.
     */
    public String findColumn(String columnName) {
        if (columns != null) {
            if (columns.contains(columnName)) {
                return columnName;
            }
        }
        return null;
    }

}
