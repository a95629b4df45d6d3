/*
 * Updates rows in dataTable using a set filter group and a where filter group that are created in
 * the constructor; failures are swallowed and null is returned.
 */
package app.actions;

import android.content.Context;

import com.quaberix.flexcoder2.items.Action;

import app.data.FilterGroup;

public class PairUpdateAction extends Action {
	
	public PairUpdateAction(Context context, int d) {
		super(context, d,UPDATE);
		setFilter = new FilterGroup(1);
		whereFilter = new FilterGroup(2);
	}
	
	@Override
	public String execute() {
		try{
			dataTable.updateRows(setFilter, whereFilter);
		}catch (Exception e){	
		}
		return null;
	}
	
}
