package lib.engine.core.actions;

import android.content.Context;

import com.quaberix.flexcoder2.items.Action;

public class TrimStringAction extends Action {

	private static String stringKey = "String";

	public TrimStringAction(Context context, int id) {
		super(context, id, Action.TRIM_STRING);
	}

	/**
	 * Returns the String input trimmed. A missing input or value throws inside the try, so the
	 * result is null rather than an exception.
	 */
	@Override
	public String execute() {
		try {
			return getProperty(stringKey).getValue().trim();
		} catch (Exception e) {
		}
		return null;
	}
}
