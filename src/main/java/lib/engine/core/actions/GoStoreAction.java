package lib.engine.core.actions;

import android.content.Context;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.items.Action;

public class GoStoreAction extends Action {

	public GoStoreAction(Context context, int id) {
		super(context, id, Action.GO_STORE);
	}

	@Override
	public String execute() {
		try {
			// Errors are ignored and the action always yields null.
			DynamicActivity.instance.openOwnMarket();
		} catch (Exception e) {
		}
		return null;
	}
}
