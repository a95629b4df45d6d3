/*
 * Returns the row count of the data source behind the "Source" object as a decimal string, or null
 * when the property is missing or the lookup throws.
 */
package app.actions;

import android.content.Context;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.ItemInput;

public class GetDataSourceValueAction extends Action {
	
	private static String sourceKey = "Source";
	
	public GetDataSourceValueAction(Context context, int d) {
		super(context, d,ROW_COUNT);
	}
	
	@Override
	public String execute() {
		try{
			ItemInput itemInput = getProperty(sourceKey);
			if (itemInput != null){
				return ""+itemInput.getObject().getDataSource().getRowCount();
			}
		}catch (Exception e){	
		}
		return null;
	}
	
	@Override
	public String toString(){
		// Display text is the action type followed by the source in parentheses, e.g. type "Rows"
		// with a source printing as "Grid" gives "Rows (Grid)"; an empty type uses the base class
		// text.
		String str = actionType;
		if (actionType.compareTo("") != 0){
			ItemInput itemInput = getProperty(sourceKey);
			if (itemInput != null){
				str += " ("+itemInput.toString()+")";
			}
		}else
			return super.toString();
		
		return str;
	}
}
