/*
 * Returns the sum of the named column in the data source behind "Source", in the form that
 * sumColumn returns it.
 */
package app.actions;

import android.content.Context;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.ItemInput;

public class ReadColumnAction extends Action {
	
	private static String sourceKey = "Source";
	private static String columnNameKey = "Column Name";
	
	public ReadColumnAction(Context context, int d) {
		super(context, d,ROW_SUM);
	}
	
	@Override
	public String execute() {
		try{
			ItemInput input = getProperty(sourceKey);
			ItemInput columnInput = getProperty(columnNameKey);
			// The column name is read before the source check, so a missing "Column Name" property
			// throws, and the method returns the empty string as for any other failure.
			String colName = columnInput.getValue();
			if (input != null){
				return input.getObject().getDataSource().sumColumn(colName);
			}
		}catch (Exception e){	
		}
		return "";
	}
	
}
