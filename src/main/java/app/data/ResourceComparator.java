/*
 * Compares two rows through one column, reading both cells as decimals and falling back to text
 * order if either fails to parse; a descending sort negates the result.
 */
package app.data;

import java.util.Comparator;

// orders rows by the value of one column (numeric when both values are numbers)
public class ResourceComparator implements Comparator<Row> {

	private int columnIndex;
	private boolean ascending;

	public ResourceComparator(int columnIndex, boolean ascending) {
		this.columnIndex = columnIndex;
		this.ascending = ascending;
	}

	@Override
	public int compare(Row left, Row right) {
		String a = left.getValueAt(columnIndex);
		String b = right.getValueAt(columnIndex);
		if (a == null) a = "";
		if (b == null) b = "";

		int result;
		try {
			// A comma counts as the decimal point, so "2,5" sorts below "10". A null cell becomes
			// "", which fails to parse and forces text order.
			result = Double.compare(Double.parseDouble(a.replace(',', '.')), Double.parseDouble(b.replace(',', '.')));
		} catch (NumberFormatException e) {
			result = a.compareTo(b);
		}
		return ascending ? result : -result;
	}
}
