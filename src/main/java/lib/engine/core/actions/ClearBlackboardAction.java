package lib.engine.core.actions;

import android.content.Context;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.CanvasItem;
import com.quaberix.flexcoder2.items.FlexItem;
import com.quaberix.flexcoder2.items.ItemInput;

public class ClearBlackboardAction extends Action {

	private static String sourceKey = "Source";

	public ClearBlackboardAction(Context context, int id) {
		super(context, id, Action.CLEAR_BLACKBOARD);
	}

	@Override
	public String execute() {
		try {
			ItemInput input = getProperty(sourceKey);
			if (input != null) {
				FlexItem item = input.getObject();
				// Only an item of the blackboard type is cast and cleared. Any failure is
				// swallowed.
				if (item != null && item.type.compareTo(FlexItem.keyBlackboardType) == 0)
					((CanvasItem)item).clearCanvas();
			}
		} catch (Exception e) {
		}
		return null;
	}
}
