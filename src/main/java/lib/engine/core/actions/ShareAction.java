package lib.engine.core.actions;

import android.content.Context;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.items.Action;

public class ShareAction extends Action {

	private static String messageKey = "Message";

	public ShareAction(Context context, int id) {
		super(context, id, Action.SHARE);
	}

	@Override
	public String execute() {
		try {
			// The first argument is empty. Errors such as a missing Message are ignored.
			DynamicActivity.instance.shareText("", getProperty(messageKey).getValue());
		} catch (Exception e) {
		}
		return null;
	}
}
