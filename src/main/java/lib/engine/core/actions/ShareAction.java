package lib.engine.core.actions;

import android.content.Context;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.ItemInput;

public class ShareAction extends Action {

	private static String titleKey = "Title";
	private static String messageKey = "Message";

	public ShareAction(Context context, int id) {
		super(context, id, Action.SHARE);
	}

	@Override
	public String getTitle() {
		try {
			ItemInput title = getProperty(titleKey);
			ItemInput message = getProperty(messageKey);
			DynamicActivity.instance.shareText(title != null ? title.getValue() : "", message.getValue());
		} catch (Exception e) {
		}
		return null;
	}
}
