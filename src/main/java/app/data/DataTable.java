/*
 * Holds one named table of columns and rows in two Vectors and derives other tables from it by
 * filtering, joining, column mapping, sorting and duplicate removal. It converts itself to and
 * from a TABLE or WSTABLE XML element, and saves to SQLite through DatabaseHelper as a TABLES
 * record plus a per-table "Table<id>" table. The mutating actions (delete, update, insert) refresh
 * the item manager of DynamicActivity.instance and then save on a background thread. Copied
 * columns are named table name, SEPARATOR, column name, and columnIndex accepts both plain and
 * prefixed names. filterRows returns a table that shares this table's columns Vector and Row
 * objects, so changes through it reach this table.
 */
package app.data;

import android.content.ContentValues;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.items.DataRow;
import com.quaberix.flexcoder2.items.ItemInput;
import com.quaberix.flexcoder2.items.RecordTable;
import com.quaberix.flexcoder2.managers.DatabaseHelper;
import com.quaberix.flexcoder2.managers.ServiceRegistry;
import com.quaberix.flexcoder2.managers.SystemHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DataTable {

	/**
	 * Joins a table name to a column name, e.g. table "Orders" and column "Id" give "Orders-Id";
	 * columnIndex, findColumnIndex and copyColumnsTo all build or match names with it, and it is
	 * public and non-final, so changing it changes every such lookup.
	 */
	public static String SEPARATOR = "-";
	
	// columns
	private Vector columns;

	// rows
	private Vector rows;

	private int id;
	public String name;
	
	/**
	 * For a WSTABLE, readTableNode sets this to a copy of the registry method, and copyColumnsTo
	 * copies columns for a non-table only while this is set.
	 */
	public WebServiceMethod source; // in case of connected table
	public long lastLoadTime;

	/**
	 * Chooses the element name written by toXml ("TABLE" or "WSTABLE") and the branch
	 * copyColumnsTo takes.
	 */
	public boolean isTable = true;
	/**
	 * May be null; primaryKeyName then falls back to "PrimaryKey".
	 */
	public String primaryKey;
	
	/**
	 * When true, readRows and loadFromItems keep the existing rows and append to them instead of
	 * replacing them.
	 */
	public boolean pagingEnabled = false;
	
	public long revision = 0;
	
	// create
	public DataTable(int id, String name) {
		this(id, name, true);
	}
	public DataTable(int id, String name, boolean isTable) {
		this.id = id;
		this.name = name;
		this.isTable = isTable;
	}
	
	// gets the table including joined tables data
	public DataTable join(JoinFilterGroup joinFilters) {
		// The result has id 0 and is always a plain table, whatever this table is.
		DataTable table = new DataTable(0, name, true);
		table.source = source;
		table.primaryKey = primaryKey;
		table.pagingEnabled = pagingEnabled;
		
		try {

			// load columns
			copyColumnsTo(table);
			
			// loop over joins and copy columns
			if (joinFilters != null)
				for (int i = 0; i < joinFilters.getCount(); i++) {
					JoinFilterItem item = joinFilters.getItem(i);					
					item.getJoinTable().copyColumnsTo(table);
				}
			
			// copy rows
			int rowCount = rowCount();
			// Offset where the first join's columns start in the result: this table's columns come
			// first, then each join table's columns in join order.
			int columnLength = columnNames().size();
			for (int r = 0; r < rowCount; r++) {
				Row row = getRow(r);
				if (row == null) continue;
				// row
				Row tRow = new Row(table);
				for (int i = 0; i < columnLength; i++) {
					String val = row.getValueAt(i);
					// Missing cells become "" so later string compares in appendJoinedRow have a
					// value to read.
					if (val == null) val = "";
					tRow.setValueAt(i, val);
				}
				table.addRow(tRow);
			}					
			
			// loop over joins and copy rows
			if (joinFilters != null)
				for (int i = 0; i < joinFilters.getCount(); i++) {
					JoinFilterItem item = joinFilters.getItem(i);
					DataTable tb = item.getJoinTable();

					// get join values
					int joinColumn = tb.columnIndex(item.getJoinColumnName());
					int joinRowCount = tb.rowCount();
					
											
					// get self values
					int column = columnIndex(item.getColumnName()); 
					// Position in the result of the joined-from column under its prefixed name,
					// used when a join chains off an earlier joined table instead of this one.
					int resDestColumn = table.columnIndex(item.getTableName() + SEPARATOR + item.getColumnName());
										
					// copy for each item
					for (int r = 0; r < rowCount; r++) {
						Row row = getRow(r);
						Row tRow = table.getRow(r);
						// If the join starts from this table, the key comes from the source row;
						// otherwise it is read from the result row, which an earlier join already
						// filled.
						String joinValue = item.getTableName().compareTo(getName()) == 0 ?
								row.getValueAt(column) : tRow.getValueAt(resDestColumn);
						appendJoinedRow(tRow, tb, item, row, columnLength, joinColumn, joinRowCount, joinValue);

					}
											
					// increase column length to continue to next for-iteration
					columnLength += tb.columnNames().size();
				}

			
		} catch (Exception e) {
		}
		
		return table;
	}
	
	public DataTable mapColumns(VirtualColumnList mappingColumns) {
		try {
			
			// init
			int size = mappingColumns.getCount();
			// Maps each mapping entry to its column index; null entries keep 0 here but are
			// skipped again in the row loop.
			int[] indices = new int[size];
			
			// add columns
			for (int i = 0; i < mappingColumns.getCount(); i++) {
				VirtualColumn col  = mappingColumns.getItem(i);
				if (col == null)
					continue;
				
				int index = columnIndex(col.getName());
				// A missing column is created with empty type and default; addColumn fills
				// existing rows with that default before the mapping overwrites them.
				if (index == -1) { // add column
					addColumn(col.getName(), "", "", false);
					index = columnIndex(col.getName());
				}
				indices[i] = index;
			}
			
			// set rows
			for (int i = 0; i < rowCount(); i++) {
				Row row = getRow(i);
				if (row == null) continue;
				for (int t = 0; t < mappingColumns.getCount(); t++) { // map
					VirtualColumn col  = mappingColumns.getItem(t);
					if (col == null)
						continue;
					
					String expression = col.getValue().getValue();
					// The mapping's expression is resolved by Row.getValue against the same row
					// and stored in the mapped column; the table is changed in place and returned.
					row.setValueAt(indices[t], row.getValue(expression));
					
				}				
			}		
			
		} catch (Exception e) {
		}
		return this;
	}
	
	public DataTable sortBy(String columnName, String order) {
		try {
			
			int index = columnIndex(columnName);
			// An unknown column leaves the row order unchanged.
			if (index == -1) return this;
			
			// Sorts the live rows Vector in place; the comparator gets true only when order is
			// exactly "Asc" (case-sensitive), and a null order throws and is swallowed.
			Collections.sort(getRows(), new ResourceComparator(index, order.compareTo("Asc") == 0));
			
			
		} catch (Exception e) {
		}
		return this;
	}
	
	// adds columns
	public Column addColumn(int length) {
		// Creates an unnamed Column; readColumns calls this and then fills the column from XML.
		Column col = new Column();
		addColumn(col);
		return col;
	}	
	public Column addColumn(String name) {
		// add
		Column col = new Column(name);
		addColumn(col);
		return col;
	}
	public Column addColumn(String name, String type, String def, boolean isAuto) {
		// add
		Column col = new Column(name, type, def, isAuto);
		addColumn(col);
		return col;
	}
	
	
	// writes
	public String toXml(boolean writeRows) {
		StringWriter writer = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.newDocument();
			
			// get table XML
			Element tableNode = document.createElement(isTable ? "TABLE" : "WSTABLE");
			tableNode.setAttribute("Id", "" + getId());
			tableNode.setAttribute("Name", name);
			tableNode.setAttribute("PagingEnable", "" + pagingEnabled);
			tableNode.setAttribute("PrimaryKey", primaryKey);
			tableNode.setAttribute("LastLoadTime", "" + lastLoadTime);

			appendColumnsXml(document, tableNode);
			if (writeRows)
				appendRowsXml(document, tableNode, writeRows);			

			document.appendChild(tableNode);

			// convert to string 
			Transformer transformer = TransformerFactory.newInstance()
			.newTransformer();

			DOMSource source = new DOMSource(document);
			writer = new StringWriter();
			StreamResult result = new StreamResult(writer);

			transformer.transform(source, result);					

			// output
			return writer.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the caller gets a string beginning "Exception : " with the message, not
			// XML.
			return "Exception : " + e.getMessage();
		} 
	}
	
	// methods / actions
	public void deleteRows(FilterGroup filters) {
		// A null group deletes nothing and skips the save.
		if (filters == null) return;
		Vector items = filters.getItems();
		for (int t = 0; t < rowCount(); t++)
			if (getRow(t) != null) getRow(t).active = items.size() > 0;
		for (int i = 0; i < items.size(); i++) {
			FilterItem item = (FilterItem)items.elementAt(i);
			// Whether to compare as number or date is decided once per filter from the filter's
			// value, not per row.
			boolean isNumber = SystemHelper.isNumberOrDate(item.getData().getValue());
			for (int t = 0; t < rowCount(); t++) {
				Row row = getRow(t);
				if (row == null) continue;
				// Filters combine with AND: a row stays marked only if it matched every filter so
				// far.
				row.active = row.active && row.matches(item, isNumber);
			}				
		}
		for (int t = 0; t < rowCount(); t++) {
			Row row = getRow(t);
			if (row != null && row.active) {
				removeRow(row);
				// Removal shifts later rows down one place, so the index steps back to recheck the
				// same position; e.g. deleting at 0 leaves t at 0 on the next pass.
				t--;
			}
		}

		// update items
		DynamicActivity.instance.pageController.getItemManager().updateItems(this);

		// update db
		saveToDbAsync();
	}
	
	public void updateRows(FilterGroup values, FilterGroup filters) {
		if (filters == null) return;
		// Rows in the filtered table are this table's own Row objects, so setting values on them
		// updates this table directly.
		DataTable matchingRows = filterRows(filters);
		if (matchingRows != null) {
			int rowCount = matchingRows.rowCount();
			for (int i = 0; i < rowCount; i++) {
				Row row = matchingRows.getRow(i);
				if (row != null) {
					if (values != null) {
						Vector items = values.getItems();
						if (items != null)
							for (int t = 0; t < items.size(); t++) {
								FilterItem item = (FilterItem)items.elementAt(t);	
								// Each value item writes its raw value into the column with the
								// item's name.
								row.setValue(item.getName(), item.getData().getRawValue());
							}
					}
				} // if row
			} // for 
			
			// update items
			DynamicActivity.instance.pageController.getItemManager().updateItems(this);
		}
		
		// update db
		saveToDbAsync();
	}	

	public void copyColumnsTo(DataTable table) {
		// Only names are copied, prefixed with this table's name; types and defaults are not.
		if (isTable) {
			
			// loop over src columns
			if (columns != null)
				for (int i = 0; i < columns.size(); i++) {
					Column col = (Column)columns.elementAt(i);
					if (col == null) continue;

					// copy column
					table.addColumn(new Column(getName() + SEPARATOR + col.getName()));			
				}
			
		} else if (source != null) {
			Vector colNames = columnNames();
			for (int i = 0; i < colNames.size(); i++) {
				String colName = (String)colNames.elementAt(i);
				if (colName == null) continue;

				// copy column
				table.addColumn(new Column(getName() + SEPARATOR + colName));			
			}
		}		
	}
	
	public void loadFromItems(RecordTable source) {
		if (source == null) return;
		
		// Columns are always replaced, rows only when paging is off.
		columns = new Vector();
		if (!pagingEnabled)
			rows = new Vector();

		// load columns
		for (int i = 0; i < source.columns.size(); i++) {
			addColumn(source.columns.elementAt(i));
		}
		
		// load rows
		for (DataRow item : source.rows) {
			// Each DataRow's values become a new Row bound to this table.
			Row row = new Row(this, item.values);
			addRow(row);
		}
	}

	public void appendColumnsXml(Document document, Element table) {
		// TABLE/COLUMNS
		Element columns = document
			.createElement("COLUMNS");
		// COLUMNS is written even when there are no columns.
		table.appendChild(columns);
	
		// columns
		if (this.columns != null)
			for (int i = 0; i < this.columns.size(); i++) {
				Column column = (Column) this.columns
						.elementAt(i);
				column.appendXml(document, columns);
			}
	}
	
	public void appendRowsXml(Document document, Element table, boolean always) {
		Element rowsEl = document
			.createElement("ROWS");
		table.appendChild(rowsEl);
	
		// rows
		if (this.rows != null)
			for (int i = 0; i < this.rows.size(); i++) {
				Row row = (Row) this.rows.elementAt(i);
				// The always flag is passed through to each Row's own XML writer.
				row.toXml(document, rowsEl, always);
			}
	}
	
	
	public void readUsedColumns(Node columnsNode) {
		NodeList columnNodes = columnsNode.getChildNodes();
		for (int i = 0; i < columnNodes.getLength(); i++) {
			Node node = columnNodes.item(i);

			if (node.getNodeName().compareTo("COLUMN") == 0) {
				String name  = node.getAttributes().getNamedItem("Name").getNodeValue();
				
				if (source != null) {
					// Enables the source parameter named by each COLUMN; no columns are added
					// here, and each COLUMN needs a Name attribute.
					WebServiceParam param = source.findParam(name);
					
					if (param != null)
						param.setEnabled(true);
				}
				
			}			
		}
	
	}
	
	public DataTable removeDuplicates(String indices) {
		try {
			// indices is a comma-separated list of column names, each resolved through
			// Row.getValue.
			String[] items = SystemHelper.splitOn(indices, ',');
			Vector usedItems = new Vector();
			for (int i = 0; i < rowCount(); i++) {
				Row row = getRow(i);
				if (row == null) continue;
				String key = "";
				for (int t = 0; t < items.length; t++) {
					// Example: values 1 and "A" give the key "1,A,"; the first row with a key is
					// kept and later rows with the same key are removed.
					key += row.getValue(items[t]) + ",";
				}
				
				if (usedItems.contains(key)) {
					this.removeRow(row);
					// Steps back because removal shifts the next row into this index.
					i--;
				}					
				// The key list is a Vector searched linearly, so the cost grows with the square of
				// the row count.
				usedItems.add(key);
			}
			
		} catch (Exception e) {
		}
		return this;
	}

	public String columnName(int index) {
		if (columns == null) return null;
		// Out-of-range or negative indices give null rather than throwing.
		if (index < 0 || index >= columns.size()) return null;
		Column column = (Column)columns.elementAt(index);
		if (column == null) return null;
		return column.getName();
	}

	// removes all rows
	public void clearRows() {
		// Replaces the Vector without saving to the database.
		rows = new Vector();

		// update items
		DynamicActivity.instance.pageController.getItemManager().updateItems(this);
	}
	
	// inserts a row
	public void insertRowFrom(FilterGroup values) {
		if (values == null) return;

		Vector items = values.getItems();
		if (items != null) {
			// new row
			Row row = new Row(this);

			// items
			for (int i = 0; i < items.size(); i++) {
				FilterItem item = (FilterItem)items.elementAt(i);
				String name = item.getName();
				// The primary key column is skipped, so a key value in the input is never written.
				if (name.compareTo(primaryKeyName()) == 0) continue;
				row.setValue(name, item.getData().getRawValue());
			}

			// add
			addRow(row);

			// update items
			DynamicActivity.instance.pageController.getItemManager().updateItems(this);
		}

		// update db
		saveToDbAsync();				
	}

	public void removeRow(Row row) {
		if (rows == null) return;
		// Removes the first element equal to row.
		rows.remove(row);
	}


	
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
// Table functions
	
	public void readColumns(Node columnsNode) {
		NodeList columnNodes = columnsNode.getChildNodes();
		// Replaces all columns; the child node index passed to addColumn(int) is ignored by it.
		columns = new Vector();
		for (int i = 0; i < columnNodes.getLength(); i++) {
			Node node = columnNodes.item(i);

			if (node.getNodeName().compareTo("COLUMN") == 0) {
				Column col = addColumn(i);
				col.readXml(node);
			}			
		}
	}
	
	/**
	 * Per column the tests run in order: exact name, this table's name plus SEPARATOR plus the
	 * column name, then a column name ending in SEPARATOR plus name; the first column passing any
	 * test wins, -1 if none.
	 */
	public int columnIndex(String name) {
		if (columns != null) {
			for (int i = 0; i < columns.size(); i++) {
				Column col = (Column)columns.elementAt(i);
				if (col == null) continue;
				
				// full compare?
				if (col.getName().compareTo(name) == 0) return i;
				if ((getName() + SEPARATOR + col.getName()).compareTo(name) == 0) return i;
				// Example: in table "Orders", column "Customers-Id" matches lookup "Id" here and
				// "Orders-Customers-Id" in the test above.
				if (col.getName().endsWith(SEPARATOR + name)) return i;
			}
		}
		return -1;
	}	
	
	// find row
	public DataTable filterRows(FilterGroup filters) {
		// Together with the call before returning, times the filtering.
		SystemHelper.markTime();
		
		// self
		DataTable table = new DataTable(0, name, isTable);
		table.primaryKey = primaryKey;
		table.pagingEnabled = pagingEnabled;
		table.source = source;
		// The result shares this Vector, so adding a column to the filtered table adds it here
		// too.
		table.columns = columns;		

		// mark all rows active
		int rowCount = rowCount();
		for (int i = 0; i < rowCount; i++) {
			Row row = getRow(i);
			// The active flag lives on the shared Row objects, so this overwrites any marks left
			// by an earlier call.
			if (row != null) row.active = true;
		}				
		
		// filters
		if (filters != null) {
			Vector items = filters.getItems();
			for (int i = 0; i < items.size(); i++) {
				FilterItem item = (FilterItem)items.elementAt(i);
				
				// get column index
				int columnIndex = columnIndex(item.getName());
				// A filter on an unknown column makes every row inactive, so the result is empty.
				if (columnIndex == -1) {
					for (int r = 0; r < rowCount; r++) {
						getRow(r).active = false;
					}
					continue;
				}
				
				
				// get values
				String type = item.getType();
				String value = item.getData().getValue();
				
				// check if param is number
				boolean isNumberParam = SystemHelper.isNumberOrDate(value);
				
				// loop over rows
				for (int r = 0; r < rowCount; r++) {
					Row row = getRow(r);
					if (!row.active) continue;

					// valid row?
					if (row != null) {
						// get column
						String colValue = row.getValueAt(columnIndex);
						// A row with no value in the filtered column is dropped.
						if (colValue != null)
							row.active = row.active && row.matchesCondition(colValue, type, value, isNumberParam);
						else 
							row.active = false;
						
					}					
				}
				
				
			}
		}
		
		// copy valid rows
		for (int r = 0; r < rowCount; r++) {
			Row row = getRow(r);
			if (row != null && row.active) {
				// Rows are added by reference, not copied.
				table.addRow(row);
			}
		}
		
		SystemHelper.markTime();
		return table;
	}
	
	public Row getRow(int id) {
		if (rows == null) return null;
		// Out-of-range ids give null.
		if (id < 0 || id >= rows.size()) return null;
		return (Row)rows.elementAt(id);
	}	
	
	public Vector columnNames() {
		// A new Vector each call, with null columns skipped, so indices here can differ from
		// columnIndex when a column is null.
		Vector data = new Vector();
		if (columns != null) {
			for (int i = 0; i < columns.size(); i++) {
				Column col = (Column)columns.elementAt(i);
				if (col == null) continue;
				data.add(col.getName());				
			}
		}
		return data;
	}

	public void readInputParams(Node inputParamsNode) {
		NodeList inputNodes = inputParamsNode.getChildNodes();
		if (source == null) return;
		// Needs a source; any earlier input parameters are replaced.
		source.inputParams = new Vector();
		for (int i = 0; i < inputNodes.getLength(); i++) {
			Node node = inputNodes.item(i);

			if (node.getNodeName().compareTo("PARAM") == 0) {
				// add param
				WebServiceParam param = new WebServiceParam();
				// Each PARAM node is read twice: as parameter settings and, below, as the input
				// holding its value.
				param.readXml(node);

				// read value
				ItemInput input = new ItemInput();
				input.readXml(node);
				param.setValueObject(input);
				
				// add
				source.inputParams.add(param);								
			}			
		}	
	}
	
	
	public int findColumnIndex(String label) {
		if (columns == null) return -1;
		for (int i = 0; i < columns.size(); i++) {
			Column col = (Column)columns.elementAt(i);
			if (col == null) continue;
			
			// Example: for label "Id", column "Orders-Id" matches via SEPARATOR, while "OrderId"
			// passes this check but fails the exact and prefixed tests below.
			if (!col.getName().endsWith(label)) continue;
			
			// check
			if (col.getName().contains(SEPARATOR)) {
				if (col.getName().endsWith(SEPARATOR + label)) return i;
			} else {
				if (col.getName().compareTo(label) == 0 || (
						getName() + SEPARATOR + col.getName()).compareTo(label) == 0) return i;
			}
			
		}
		return -1;
	}
	
	
	public Vector getColumns() {
		// Returns the live Vector, not a copy.
		return columns;
	}
	public void readRows(Node rowsNode) {
		NodeList rowNodes = rowsNode.getChildNodes();
		// With paging on, rows read from XML are appended to the current page set.
		if (!pagingEnabled)
			rows = new Vector();
		for (int i = 0; i < rowNodes.getLength(); i++) {
			Node node = rowNodes.item(i);

			if (node.getNodeName().compareTo("ROW") == 0) {
				// The row is added first and filled from XML afterward.
				Row row = addRow();
				row.readXml(node);
			}			
		}
	}
	
	public int getId() {
		return id;
	}
	
	// read
	public void fromXml(String xml) {
		if (xml == null)
			return;
		
		// parse
		DocumentBuilderFactory f  = DocumentBuilderFactory.newInstance();
		try {
			InputStream is = new ByteArrayInputStream(
					xml.getBytes("UTF-8"));
			DocumentBuilder b = f.newDocumentBuilder();
			Document doc = b.parse(is);

			// read tables
			Node rootNode = doc.getChildNodes().item(0);
			readTableNode(rootNode);
		} catch (Throwable ex) {
			// Any parse failure is only printed; the table keeps whatever state it had.
			ex.printStackTrace();
		}
	}
	
	/**
	 * Id and Name are not read here, so the table keeps its own id and name.
	 */
	public void readTableNode(Node tableNode) {
		// read attributes
		if (tableNode.getAttributes().getNamedItem("PrimaryKey") != null)
			primaryKey = tableNode.getAttributes().getNamedItem("PrimaryKey").getNodeValue();
		if (tableNode.getAttributes().getNamedItem("PagingEnable") != null)
			pagingEnabled = Boolean.parseBoolean(tableNode.getAttributes().getNamedItem("PagingEnable").getNodeValue());
		if (tableNode.getAttributes().getNamedItem("LastLoadTime") != null)
			lastLoadTime = Long.parseLong(tableNode.getAttributes().getNamedItem("LastLoadTime").getNodeValue());
		if (tableNode.getNodeName().compareTo("TABLE") == 0)
			isTable = true;
		else if (tableNode.getNodeName().compareTo("WSTABLE") == 0) {
			isTable = false;
			if (tableNode.getAttributes().getNamedItem("WsMethodId") != null) {
				int methodId = Integer.parseInt(tableNode
						.getAttributes().getNamedItem("WsMethodId").getNodeValue());
				// The method id is used both to find the service and then the method inside it.
				WebService service = ServiceRegistry.getInstance()
						.findServiceMatching(methodId);
				if (service != null) {
					WebServiceMethod method = service
							.findMethod(methodId);
					// a loaded reply names only the method: the table keeps the export's INPUTPARAMS for its next loads
					Vector inputParams = source != null ? source.inputParams : null;
					source = method.copy();
					if (inputParams != null) source.inputParams = inputParams;
				}
			}			
		}
		NodeList columnOrRows = tableNode.getChildNodes();
		for (int i = 0; i < columnOrRows.getLength(); i++) {
			Node node = columnOrRows.item(i);

			// Child elements are handled in document order; unknown names are ignored.
			if (node.getNodeName().compareTo("COLUMNS") == 0) {
				readColumns(node);
			} else if (node.getNodeName().compareTo("ROWS") == 0) {
				readRows(node);
			} else if (node.getNodeName().compareTo("USEDCOLUMNS") == 0) {
				readUsedColumns(node);
			} else if (node.getNodeName().compareTo("INPUTPARAMS") == 0) {
				readInputParams(node);
			}		
		}
	}
	
	public long getLastLoadTime() {
		return lastLoadTime;
	}
	
	public String nextKey() {
		int rowCount = rowCount();
		String primaryKeyName = primaryKeyName();
		
		// get max primary key
		int max = -1;
		for (int i = 0; i < rowCount; i++) {
			Row row = getRow(i);
			if (row == null) continue;
			try {
				// Non-numeric keys are skipped.
				int val = Integer.parseInt(row.getValue(primaryKeyName));
				if (val > max)
					max = val;
			} catch (Exception e) {
			}
		}
		
		// increase
		max++;
		
		// Example: keys 3, 7 and "x" give "8"; with no numeric keys the result is "0".
		return "" + max;
	}
	public String getName() {
		return name;
	}

	public String primaryKeyName() {
		if (primaryKey != null) return primaryKey;
		return "PrimaryKey";
	}
	public int rowCount() {
		return rows != null ? rows.size() : 0;
	}
	public Vector getRows() {
		return rows;
	}
	// sqlite integration
	public void saveRowsToDb() {
		// Rows are stored per table under a name built from the id.
		String tableName = "Table" + getId();
		try {
			DatabaseHelper.getInstance().database.beginTransaction();
			// create table from self
			DatabaseHelper.getInstance().createTable(tableName, columns);
			
			// delete old rows
			DatabaseHelper.getInstance().deleteRows(tableName, "1=1");
			
			// rows
			if (rows != null)
				for (int i = 0; i < rows.size(); i++) {
					Row row = (Row)rows.elementAt(i);
					DatabaseHelper.getInstance().insertRow(tableName, row.toContentValues(), null);
				}
			// Without this mark, endTransaction in the finally block rolls back the whole rewrite,
			// including the delete.
			DatabaseHelper.getInstance().database.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			DatabaseHelper.getInstance().database.endTransaction();
		}
	}
	public void reloadFromDb() {
		boolean keptPagingEnabled = pagingEnabled;
		String keptPrimaryKey = primaryKey;
		String xml = DatabaseHelper.getInstance().getTableData(getId());
		// fromXml overwrites paging and primary key from the stored XML, so the values kept above
		// are put back afterward.
		fromXml(xml);
		// Database rows replace rows read from the stored XML, unless the query returns none.
		loadRowsFromDb();
		pagingEnabled = keptPagingEnabled;
		primaryKey = keptPrimaryKey;		
	}

	public void loadRowsFromDb() {
		// load from db
		String tableName = "Table" + getId();
		Vector rows = DatabaseHelper.getInstance().queryTable(this, tableName);
		// An empty or null result keeps the current rows.
		if (rows != null && rows.size() > 0)
			this.rows = rows;
	}

	public void saveToDbAsync() {
		// Every call starts its own thread; the TABLES record is written before the rows table.
		new Thread(new Runnable() {
			public void run() {
				
				// content
				ContentValues values = new ContentValues();
				values.put("ID", getId());
				values.put("NAME", name);
				values.put("DATA", toXml(true));
				
				// update
				String where = "ID=" + getId();
				DatabaseHelper.getInstance().insertRow("TABLES", values, where);
				
				// rows
				saveRowsToDb();				
			}
		}).start();
	
	}
	
	public void addRow(Row row) {
		// Created lazily so tables built without rows can still take rows.
		if (rows == null) rows = new Vector();
		rows.add(row);
	}	
	public Row addRow() {
		Row row = new Row(this);
		addRow(row);
		return row;
	}	
	public void addColumn(Column col) {		
		// add column
		if (columns == null) columns = new Vector();
		columns.add(col);
		
		// adjust rows to add a new cell
		if (rows != null) {
			for (int i = 0; i < rows.size(); i++) {
				Row row = (Row)rows.elementAt(i);
				// The new column's cell index is the last column position; a cell only gets the
				// default when it has no value yet.
				String value = row.getValueAt(columns.size() - 1);
				if (row != null && value == null)
					row.setValueAt(columns.size() - 1, col.getDefault());
			}
		}
	}

	public void appendJoinedRow(Row resultRow, DataTable tb,
			JoinFilterItem item, Row leftRow, int columnLength, int joinColumn,
			int joinRowCount, String joinValue) {
		// loop over join rows
		for (int j = 0; j < joinRowCount; j++) {
			Row joinRow = tb.getRow(j);

			// Rows are scanned in order and only the first matching join row is copied; with no
			// match the result cells stay as they were.
			if (joinValue.compareTo(joinRow.getValueAt(joinColumn)) == 0) {
				
				// found join row

				// read all join columns
				for (int k = 0; k < tb.columns.size(); k++) {
					Column col = (Column)tb.columns.elementAt(k);
					if (col == null) continue;

					// move value
					String val =  joinRow.getValueAt(k);
					if (val == null) val = "";
					// Join values go after the offset, at columnLength plus the join column index.
					resultRow.setValueAt(columnLength + k, val);					
				}
				break;
			}
		}
		
	}
	
	public String toString() {
		// The table's name is its string form.
		return name;
	}
}
