package lib.engine.core.actions;

import android.content.Context;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.EventBinding;

public class LoopAction extends Action {

	private static String sourceKey = "Source";

	public LoopAction(Context context, int id) {
		super(context, id, Action.LOOP);
	}

	@Override
	public void init() {
		events.add(new EventBinding(context, EventBinding.ON_LOOP));
	}

	@Override
	public String execute() {
		try {
			// Source must be an integer. Zero or a negative count fires nothing, and events fire
			// synchronously, count times.
			int count = Integer.parseInt(getProperty(sourceKey).getValue().trim());
			for (int i = 0; i < count; i++)
				fireEvent(EventBinding.ON_LOOP);
		} catch (Exception e) {
		}
		return null;
	}
}
