/*
 * Looks up a string in the current message data, using the key given in the Source property, and
 * returns it. It returns null when the property is missing or the lookup fails.
 */
package app.actions;

import android.content.Context;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.ItemInput;
import com.quaberix.flexcoder2.items.MessageDataItem;

public class TextTransformer extends Action
{
	/*** property variables ***/
	private static String sourceKey = "Source";
	
	public TextTransformer(Context context, int actionCode)
	{
		super(context, actionCode, NOTIFICATION_VALUE);
	}
	
	@Override
	public String execute()
	{
		String strResult = null;
		
		try
		{
			ItemInput sourceInput = getProperty(sourceKey);			
			if (sourceInput != null)
			{
				String sourceName = sourceInput.getValue();				
				MessageDataItem dt = MessageDataItem.current;
				strResult = dt.getString(sourceName);
			}
		}
		catch (Exception ex)
		{
			// A null MessageDataItem.current lands here, and the method returns null.
			ex.printStackTrace();
		}
		return strResult;
	}
}
