package lib.engine.core.actions;

import android.content.Context;

import com.quaberix.flexcoder2.items.Action;

public class IndexOfStringAction extends Action {

	private static String stringKey = "String";
	private static String searchStringKey = "SearchString";

	public IndexOfStringAction(Context context, int id) {
		super(context, id, Action.INDEX_OF_STRING);
	}

	@Override
	public String execute() {
		try {
			String value = getProperty(stringKey).getValue();
			// Returns the zero-based index as text: "-1" when absent, "0" for an empty search
			// string.
			return "" + value.indexOf(getProperty(searchStringKey).getValue());
		} catch (Exception e) {
		}
		return null;
	}
}
