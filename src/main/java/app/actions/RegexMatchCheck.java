/*
 * Tests whether the Source text fully matches the regular expression in the Expression property
 * and fires ON_TRUE or ON_FALSE; init registers both events.
 */
package app.actions;

import android.content.Context;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.EventBinding;
import com.quaberix.flexcoder2.items.ItemInput;

public class RegexMatchCheck extends Action
{
	/*** property variables ***/
	private static String sourceKey = "Source";
	private static String expressionKey = "Expression";
	
	public RegexMatchCheck(Context context, int actionCode)
	{
		super(context, actionCode,MATCHES_STRING);
	}
	
	@Override
	public void init()
	{
		EventBinding event1 = new EventBinding(context, EventBinding.ON_TRUE);
		events.add(event1);
		EventBinding event2 = new EventBinding(context, EventBinding.ON_FALSE);
		events.add(event2);
	}
	
	@Override
	public String execute()
	{
		try
		{
			ItemInput sourceInput = getProperty(sourceKey);			
			ItemInput expressionInput = getProperty(expressionKey);			
			
			// A missing Expression property or an invalid pattern throws, the catch swallows it,
			// and neither event fires.
			String expression = expressionInput.getValue();
			
			String source = "";
			if (sourceInput != null)
				source = sourceInput.getValue();
			
			// matches needs the whole string to match, so "abc" matches "a.c" but not "b". A
			// missing Source is tested as the empty string.
			if (source.matches(expression))
				fireEvent(EventBinding.ON_TRUE);
			else
				fireEvent(EventBinding.ON_FALSE);				
		}
		catch (Exception ex)
		{
		}
		
		return null;
	}
}
