package lib.engine.core.actions;

import android.content.Context;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.FlexItem;
import com.quaberix.flexcoder2.items.ItemInput;

public class RequestFocusAction extends Action {

	private static String sourceKey = "Source";

	public RequestFocusAction(Context context, int id) {
		super(context, id, Action.REQUEST_FOCUS);
	}

	@Override
	public String execute() {
		try {
			// A missing Source or item does nothing.
			ItemInput input = getProperty(sourceKey);
			if (input != null) {
				FlexItem item = input.getObject();
				if (item != null)
					item.focusView();
			}
		} catch (Exception e) {
		}
		return null;
	}
}
