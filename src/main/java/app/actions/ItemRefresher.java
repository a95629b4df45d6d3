/*
 * Connects the chat view named by the Source property. Other item types do nothing, errors are
 * swallowed, and the result is always null. toString adds the source in parentheses when one
 * exists.
 */
package app.actions;

import android.content.Context;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.ChatView;
import com.quaberix.flexcoder2.items.FlexItem;
import com.quaberix.flexcoder2.items.ItemInput;

public class ItemRefresher extends Action 
{
	/*** properties ***/
	private static String sourceKey = "Source";
	
	public ItemRefresher(Context context, int actionCode)
	{
		super(context,actionCode,START_CHAT);
	}
	
	// this action raises no events
	@Override
	public void init()
	{
	}
	
	@Override
	public String execute()
	{		
		try
		{
			ItemInput sourceInput = getProperty(sourceKey);
			if (sourceInput != null)
			{
				FlexItem target = sourceInput.getObject();
				if (target != null)
				{
					// This type test guards the cast to ChatView on the next step.
					if (target.type.compareTo(FlexItem.keyChat) != 0)
						return null;
					
					ChatView chatItem = (ChatView)target;					
					chatItem.connect();												
				}
			}
		}
		catch (Exception ex)
		{
		}
		
		return null;
	}
	
	@Override 
	public String toString()
	{
		String text = actionType;
		// An empty actionType falls back to the superclass text.
		if (text.compareTo("") != 0)
		{
			ItemInput sourceInput = getProperty(sourceKey);
			if (sourceInput != null)
				return text + " (" + sourceInput.toString() + ")";
			else
				return text;
		}
		else
			return super.toString();
	}
}
