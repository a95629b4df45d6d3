package lib.engine.core.actions;

import android.content.Context;
import android.content.Intent;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.items.Action;

public class RestartAction extends Action {

	public RestartAction(Context context, int id) {
		super(context, id, Action.RESTART);
	}

	@Override
	public String execute() {
		try {
			DynamicActivity activity = DynamicActivity.instance;
			Intent intent = activity.getLaunchIntent();
			// CLEAR_TASK with NEW_TASK drops the task's existing activities, so the app restarts
			// on a fresh stack.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			activity.startActivity(intent);
			activity.finish();
		} catch (Exception e) {
		}
		return null;
	}
}
