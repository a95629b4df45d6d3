/*
 * Refreshes the data of every item held by this action's properties, reading each one as an
 * ItemInput object; the result is always null.
 */
package app.actions;

import android.content.Context;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.FlexItem;
import com.quaberix.flexcoder2.items.ItemInput;

public class AllItemsStopper extends Action 
{

	public AllItemsStopper(Context context, int actionCode)
	{
		super(context, actionCode,DATABIND_OBJECT);
	}
	
	@Override
	public String execute()
	{
		try
		{			
			if (properties != null)
			{
				for (int i = 0; i < properties.size(); i++)
				{
					ItemInput input = (ItemInput) properties.elementAt(i);
					FlexItem item = input.getObject();
					// An exception from any item ends the loop, so later items are not refreshed.
					item.refreshData();
				}
			}
		}
		catch (Exception ex)
		{
		}
				
		return null;				
	}
}
