/*
 * Advances the object bound to the "Source" property to its next position and then reloads its
 * data; any exception is swallowed and null is returned on every path.
 */
package app.actions;

import android.content.Context;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.ItemInput;

public class CallDataSourceAction extends Action {
	
	private static String sourceKey = "Source";
	
	public CallDataSourceAction(Context context, int d) {
		super(context, d,MOVE_NEXT);
	}
	
	@Override
	public String execute() {
		try{
			ItemInput itemInput = getProperty(sourceKey);
			if (itemInput != null){
				// The seek runs before the refresh so the reloaded data matches the new position;
				// a null object throws here and ends in the catch.
				itemInput.getObject().seekToNext();
				itemInput.getObject().refreshData();
			}
		}catch (Exception e){	
		}
		return null;
	}
	
}
