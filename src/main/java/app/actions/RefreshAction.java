/*
 * Moves the object bound to "Source" to its previous position and then reloads its data; a missing
 * property does nothing, and exceptions are swallowed.
 */
package app.actions;

import android.content.Context;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.ItemInput;

public class RefreshAction extends Action {
	
	private static String sourceKey = "Source";
	
	public RefreshAction(Context context, int d) {
		super(context, d,MOVE_PREVIOUS);
	}
	
	@Override
	public String execute() {
		try{
			ItemInput itemInput = getProperty(sourceKey);
			if (itemInput != null){
				// The refresh follows the seek so the reloaded data matches the new position.
				itemInput.getObject().seekToPrevious();
				itemInput.getObject().refreshData();
			}
		}catch (Exception e){	
		}
		return null;
	}
	
}
