package lib.engine.core.actions;

import android.content.Context;

import com.quaberix.flexcoder2.items.Action;

public class ReplaceStringAction extends Action {

	private static String stringKey = "String";
	private static String oldStringKey = "OldString";
	private static String newStringKey = "NewString";

	public ReplaceStringAction(Context context, int id) {
		super(context, id, Action.REPLACE_STRING);
	}

	@Override
	public String execute() {
		try {
			String value = getProperty(stringKey).getValue();
			// Replaces every literal occurrence, not a pattern. Any missing property makes this
			// return null.
			return value.replace(getProperty(oldStringKey).getValue(), getProperty(newStringKey).getValue());
		} catch (Exception e) {
		}
		return null;
	}
}
