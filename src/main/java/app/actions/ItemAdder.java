/*
 * Deletes rows from the data table, using whereFilter when it is set and otherwise the setFilter
 * the constructor creates; errors are swallowed and the result is always null.
 */
package app.actions;

import android.content.Context;

import app.data.FilterGroup;

import com.quaberix.flexcoder2.items.Action;

public class ItemAdder extends Action
{
	public ItemAdder(Context context, int actionCode) 
	{
		super(context,actionCode,DELETE);
		setFilter = new FilterGroup(1);
	}
	
	@Override
	public String execute()
	{
		try
		{
			dataTable.deleteRows(whereFilter != null ? whereFilter : setFilter);												
		}
		catch (Exception ex)
		{
		}
		
		return null;
	}	
}
