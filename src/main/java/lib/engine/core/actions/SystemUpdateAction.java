package lib.engine.core.actions;

import android.content.Context;
import android.content.Intent;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.items.Action;

public class SystemUpdateAction extends Action {

	public SystemUpdateAction(Context context, int id) {
		super(context, id, Action.SYSTEM_UPDATE);
	}

	@Override
	public String execute() {
		try {
			// Devices without this settings screen throw, and that is ignored.
			DynamicActivity.instance.startActivity(new Intent("android.settings.SYSTEM_UPDATE_SETTINGS"));
		} catch (Exception e) {
		}
		return null;
	}
}
