/*
 * Inserts one new row into the data table, built from the setFilter created in the constructor;
 * errors are swallowed and the result is always null.
 */
package app.actions;

import android.content.Context;

import app.data.FilterGroup;

import com.quaberix.flexcoder2.items.Action;

public class ItemRemover extends Action 
{
	public ItemRemover(Context context, int actionCode) 
	{
		super(context,actionCode,INSERT);
		setFilter = new FilterGroup(1);
	}
	
	@Override
	public String execute()
	{
		try
		{
			dataTable.insertRowFrom(setFilter);												
		}
		catch (Exception ex)
		{
		}
		return null;
	}
}
