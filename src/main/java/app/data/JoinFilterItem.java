/*
 * Stores one join as a four-slot Vector of strings, holding table, column, join table and join
 * column at indexes 0 to 3, which the typed getters read. Values come from XML attributes or from
 * setValues, and getJoinTable resolves the join table name through SqlManager.
 */
package app.data;

import com.quaberix.flexcoder2.managers.SqlManager;

import java.util.Vector;

import org.w3c.dom.Node;

public class JoinFilterItem extends Vector{


	public JoinFilterItem() {
		// Seeding four empty strings keeps get(0) to get(3) valid before any values are set.
		super.add(""); // tablename
		super.add("");	// column to join
		super.add("");
		super.add("");
	}

	public String getColumnName() {
		return (String) get(1);
	}

	public void readXml( Node inxml ) {

		try {
			// All four attributes are read before setValues runs. If any is missing, the exception
			// is swallowed and the previous values stay as they were.
			setValues( inxml.getAttributes().getNamedItem("TableName").getNodeValue(),
					inxml.getAttributes().getNamedItem("ColumnName").getNodeValue(),
					inxml.getAttributes().getNamedItem("JoinTableName").getNodeValue(),
					inxml.getAttributes().getNamedItem("JoinColumnName").getNodeValue() );
		}
		catch( Exception e ) { }
	}

	public void setValues( String tableName, String columnName, String jointableName, String joinColumnName ) {

		super.removeAllElements();
		super.add( tableName );
		super.add( columnName );
		super.add( jointableName );
		super.add( joinColumnName );
	}

	public String getJoinColumnName() {
		return (String) get(3);
	}

	public DataTable getJoinTable() {
		String tableName = getJoinTableName();

		return SqlManager.getInstance().getTable(tableName);
	}

	public String getJoinTableName() {
		return (String) get(2);
	}

	public String getTableName() {
		return (String) get(0);
	}

	public String toString() {
		return getColumnName();
	}
}
