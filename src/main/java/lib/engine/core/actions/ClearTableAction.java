package lib.engine.core.actions;

import android.content.Context;

import app.data.DataTable;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.ItemInput;

public class ClearTableAction extends Action {

	private static String sourceKey = "Source";

	public ClearTableAction(Context context, int id) {
		super(context, id, Action.CLEAR_TABLE);
	}

	@Override
	public String execute() {
		try {
			// A table bound to the action wins; the Source item's table is used only when none is
			// bound.
			DataTable table = dataTable;
			ItemInput input = getProperty(sourceKey);
			if (table == null && input != null)
				table = input.getObject().getDataSource().getTable();
			table.clearRows();
			// Rows are cleared in memory first, then saved asynchronously.
			table.saveToDbAsync();
		} catch (Exception e) {
		}
		return null;
	}
}
