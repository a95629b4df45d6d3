/*
 * Closes the app by calling finish on the shared DynamicActivity instance, ignoring any exception,
 * and returns null; toString gives the action type unless it is empty.
 */
package app.actions;

import android.content.Context;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.items.Action;

public class ExitItem extends Action {

	public ExitItem(Context context, int id) {
		super(context, id, Action.CLOSE_APPLICATION);
	}

	@Override
	public String execute() {
		try {
			DynamicActivity.instance.finish();	
		} catch (Exception e) {}
		
		return null;
	}

	@Override
	public String toString() {
		if (this.actionType.compareTo("") != 0)
			return this.actionType;
		
		return super.toString();
	}
}
