/*
 * Builds and caches a filtered, joined and sorted view of a backing DataTable, configured from
 * XML, and serves rows, column sums, JSON and XML from that view. Every reader goes through
 * getQuery, which rebuilds the cached query only when isUpToDate finds that the table revision,
 * the joined tables, the filter values or the virtual column values changed since the last build.
 * A rebuild runs join, filter, virtual columns, distinct and order in that sequence. It then
 * snapshots the current filter and virtual values so the next freshness check can compare against
 * them.
 */
package app.data;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quaberix.flexcoder2.managers.IdMapper;
import com.quaberix.flexcoder2.managers.SqlManager;
import com.quaberix.flexcoder2.managers.SystemHelper;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DataSource {
	private DataTable	table;
	private JoinFilterGroup	joinFilters;
	private FilterGroup	filters;
	private VirtualColumnList virtualColumns;
	/**
	 * Cached result of the last rebuild; it stays null until getQuery first runs, which forces the
	 * first call to build.
	 */
	private DataTable	query;

	/**
	 * Filter values captured at the last rebuild, in the same order as the filter group's items;
	 * isUpToDate compares them index by index.
	 */
	private String[] filterValues;
	private String[] virtualValues;

	private String distinct = "";

	private String orderValue = "";
	private String orderType = "Asc";
	
	/**
	 * Maximum age, in the units of SystemHelper.currentTimeMillisNow, before isExpired reports the
	 * table stale; a TABLE element's ExpireTime attribute overwrites it.
	 */
	private long expireTime = 1000;
	/**
	 * Time stamp of the last completed rebuild, compared with the table revision and with the join
	 * tables' freshness.
	 */
	private long lastLoadTime = 0;

	public int id;
	private String label; // A custom label for the DataSource.

	public DataSource( int idVal, String info ) {

		// An id of -1 asks IdMapper for the next data source id; any other value is kept as given.
		if( idVal == -1 )
			id = IdMapper.getInstance().nextId( IdMapper.dataSourceIds );
		else
			id = idVal;

		label = info;
	}

	/**
	 * Each apply method changes the given table in place and returns that same table; a null or
	 * empty setting leaves it untouched.
	 */
	public DataTable applyVirtualColumns(DataTable input, VirtualColumnList virtualColumnList) {
		if( virtualColumnList != null && virtualColumnList.getCount() != 0 )
			input.mapColumns(virtualColumnList);
		return input;
	}

	public DataTable applyDistinct( DataTable input, String columnNames ) {

		if( columnNames != null && columnNames.compareTo("") != 0 )
			input.removeDuplicates(columnNames);

		return input;
	}

	public DataTable applyOrder( DataTable input, String columnName, String orderType ) {

		if( columnName != null && columnName.compareTo("") != 0 )
			input.sortBy(columnName, orderType);

		return input;
	}

	public void setFilters( FilterGroup filters ) {
		this.filters = filters;
	}

	public void setJoinFilters( JoinFilterGroup joinFilters ) {
		this.joinFilters = joinFilters;
	}

	public void setTable( DataTable table ){
		this.table = table;
	}

	public void setVirtualColumns( VirtualColumnList virtualColumns ) {
		this.virtualColumns = virtualColumns;
	}

	public void writeXml( Document doc, Element info ) {

		if(table != null && table.source != null)
			table.source.toXml(doc, info, table.getId());

	}

	public void readXml( Node inxml ) {
		NodeList children;
		FilterGroup filterGroup;
		JoinFilterGroup joinFilterGroup;

		// Missing attributes keep the defaults: no distinct columns, no ordering and an ascending
		// order type.
		if( inxml.getAttributes().getNamedItem("Distinct") != null )
			distinct = inxml.getAttributes().getNamedItem("Distinct").getNodeValue();

		if( inxml.getAttributes().getNamedItem("OrderValue") != null )
			orderValue = inxml.getAttributes().getNamedItem("OrderValue").getNodeValue();

		if( inxml.getAttributes().getNamedItem("OrderType") != null )
			orderType = inxml.getAttributes().getNamedItem("OrderType").getNodeValue();

		children = inxml.getChildNodes();
		for( int i = 0; i < children.getLength(); i++ ) {

			Node n = children.item(i);

			if( n.getNodeName().compareTo("TABLE") == 0 ) {

				// TABLE, FILTERS and JOINFILTERS elements must carry a numeric Id attribute, else
				// parsing throws and reading stops. If one kind of element appears more than once,
				// the last one wins.
				int tempId = Integer.parseInt( n.getAttributes().getNamedItem("Id").getNodeValue() );

				if (n.getAttributes().getNamedItem("ExpireTime") != null)
					expireTime = Long.parseLong( n.getAttributes().getNamedItem("ExpireTime").getNodeValue() );

				// The table is looked up by id in SqlManager rather than built from the XML, so it
				// must already be registered there.
				setTable(SqlManager.getInstance().getTable(tempId));
			}
			else if( n.getNodeName().compareTo("FILTERS") == 0 ) {

				int tempId = Integer.parseInt( n.getAttributes().getNamedItem("Id").getNodeValue() );
				filterGroup = new FilterGroup(tempId);
				filterGroup.readXml(n);

				setFilters(filterGroup);
			}
			else if( n.getNodeName().compareTo("JOINFILTERS") == 0 ) {

				int tempId = Integer.parseInt( n.getAttributes().getNamedItem("Id").getNodeValue() );
				joinFilterGroup = new JoinFilterGroup(tempId);
				joinFilterGroup.readXml(n);

				setJoinFilters(joinFilterGroup);
			}
			else if(n.getNodeName().compareTo("XML_VIRTUALCOLUMNS") == 0) {

				VirtualColumnList virtualColumnList = new VirtualColumnList();
				virtualColumnList.readXml(n);
				setVirtualColumns(virtualColumnList);
			}
		}
	}

	public boolean isUpToDate() {
		if (query == null)
			return false;

		// A table revision later than the last rebuild forces a new build.
		if (table == null || table.revision > lastLoadTime)
			return false;

		// Check if joined tables are changed.
		JoinFilterGroup joinFilters = this.joinFilters;

		try {
			if (joinFilters != null && !joinFilters.areTablesFresh(lastLoadTime))
				return false;

			FilterGroup filters = this.filters;
			if (filters != null) {
				Vector items = filters.getItems();

				// If filters were added since the snapshot, filterValues is null or too short and
				// the indexing throws; the catch below turns that into a stale result, which
				// forces a rebuild.
				for (int i = 0; i < items.size(); i++) {
					String filterValue = ((FilterItem) items.elementAt(i)).getData().getValue();
					if (filterValues[i].compareTo(filterValue) != 0)
						return false;
				}
			}

			VirtualColumnList virtualColumns = this.virtualColumns;
			if (virtualColumns != null) {
				Vector items = virtualColumns.getItems();

				for (int i = 0; i < items.size(); i++) {
					String virtualValue = ((VirtualColumn) items.elementAt(i)).getValue().getValue();
					if (virtualValues[i].compareTo(virtualValue) != 0)
						return false;
				}
			}
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	public void clearCache() {
		if (table != null)
			table.clearRows();
	}

	public DataTable getQuery() {
		if (!isUpToDate()) {
			// With no table, an empty DataTable stands in, so the query comes out empty rather
			// than null.
			DataTable base = this.table != null ? this.table : new DataTable(0, "");

			if(joinFilters != null && joinFilters.getCount() > 0)
				base = base.filterRows(filters).join(joinFilters);

			// Assigning query here updates the cache before distinct and order run, so both of
			// those steps act on the cached table.
			applyVirtualColumns(query = base.filterRows(filters), virtualColumns);
			applyDistinct(query, distinct);
			applyOrder(query, orderValue, orderType);

			try {
				String filterValue;
				if (filters != null) {
					Vector items = filters.getItems();
					filterValues = new String[items.size()];

					for (int i = 0; i < items.size(); i++) {
						filterValue = ((FilterItem) items.elementAt(i)).getData().getValue();
						filterValues[i] = filterValue;
					}
				}

				if (virtualColumns != null) {
					Vector items = virtualColumns.getItems();
					virtualValues = new String[items.size()];

					for (int i = 0; i < items.size(); i++) {
						filterValue = ((VirtualColumn) items.elementAt(i)).getValue().getValue();
						virtualValues[i] = filterValue;
					}
				}

				// Set only after both snapshots succeed; an exception while reading values leaves
				// the previous stamp in place.
				lastLoadTime = SystemHelper.currentTimeMillisNow();
			} catch (Exception e) {
			}
		}
		return query;
	}

	public Row getRow( int index ) {
		DataTable query = getQuery();

		return query.getRow(index);
	}

	/**
	 * Sums a column of the current query and returns it as text. Example: "1.234,50" has both
	 * separators, so the dots are dropped to give "1234,50", then the comma becomes a point,
	 * giving "1234.50" and adding 1234.5; "2,5" adds 2.5. Values that still fail to parse are
	 * skipped. Any other exception, such as a null cell, abandons the sum and returns "0".
	 */
	public String sumColumn( String columnName ) {
		DataTable query = getQuery();

		double result = 0.0;

		try{
			Vector rows = query.getRows();

			int colIndex = query.columnIndex(columnName);

			if( rows != null ) {

				double total = 0.0;

				for( int i = 0; i < rows.size(); i++ ) {

					Row current = (Row) rows.elementAt(i);

					if( current != null ) {
						String tempValue = current.getValueAt(colIndex);

						// Thousands separators are dropped when both separators appear.
						if(tempValue.contains(".") && tempValue.contains(","))
						{
							tempValue = tempValue.replace(".", "");
						}
						tempValue = tempValue.replaceAll(",",".");

						try { total += Double.parseDouble(tempValue); } catch( NumberFormatException e ) { }
					}
				}

				result = total;

			}
		}
		catch( Exception e ) { }


		// A whole total is returned without decimals, so 12.0 gives "12"; otherwise it has two
		// decimals in the default locale, so 3.456 gives "3.46". Totals outside int range never
		// equal their cast and take the formatted path.
		int intValue = (int) result;

		if (result == intValue)
			return intValue + "";

		return String.format("%.2f", result);
	}

	/**
	 * Serialises each non-null row's JSON object into one array. Rows whose toJson returns null
	 * are left out, and any exception makes the method return null.
	 */
	public String toJson(){
		DataTable query = getQuery();

		try{

			JsonArray output = new JsonArray();
			Vector rows = query.getRows();

			if( rows != null ) {

				for( int i = 0; i < rows.size(); i++ ) {

					Row current = (Row) rows.elementAt(i);

					if( current != null ){

						JsonObject temp = current.toJson();

						if( temp != null )
							output.add(temp);

					}
				}

			}

			return new Gson().toJson(output);

		}
		catch( Exception e ) { }

		return null;
	}

	public String toXmlString(){
		DataTable query = getQuery();
		return query.toXml(true);
	}

	public DataTable getTable(){
		return table;
	}

	public int getRowCount(){
		DataTable query = getQuery();
		return query.rowCount();
	}

	/**
	 * Judged from the table's own last load time, not from this source's lastLoadTime; having no
	 * table counts as expired.
	 */
	public boolean isExpired() {
		return table == null || SystemHelper.currentTimeMillisNow() - table.getLastLoadTime() > expireTime;
	}

	public boolean isPagingEnabled(){
		try{
			// A null table throws here, and the catch reports paging as off.
			return table.pagingEnabled;
		}
		catch( Exception e ) { }
		return false;
	}

	public String toString() {
		// Without a label the text falls back to the id, for example "DataSource - 7".
		return label == null ? "DataSource - " + id : label;
	}
}
