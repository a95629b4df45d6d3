/*
 * Starts another app's activity whose class name comes from the "Source" property, using the text
 * before the last dot as the package. If no such activity exists, it opens the store page for that
 * package instead. execute returns "true" after either attempt and "false" otherwise.
 */
package app.actions;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.ItemInput;

public class ActivityLauncher extends Action
{
	/*** property variables ***/
	private static String sourceKey = "Source";

	public ActivityLauncher(Context context, int actionCode) 
	{
		super(context, actionCode,OPEN_APPLICATION);
	}

	@Override
	public String execute()
	{
		try
		{
			ItemInput sourceInput = getProperty(sourceKey);
			if (sourceInput != null)
			{
				String target = sourceInput.getValue();
				if (target != null)
				{
					String packageName = null;
					try
					{			
						Intent intent = new Intent();
						// the package name is the class name without its last part
						packageName = target.substring(0, target.lastIndexOf("."));
						intent.setClassName(packageName, target);
						DynamicActivity.instance.startActivity(intent);
					} 
					catch (ActivityNotFoundException e) 
					{
						// Only reached after substring succeeded, so packageName is set. A name
						// with no dot makes substring throw first, and the outer catch returns
						// "false".
						if (packageName != null)
							DynamicActivity.instance.openMarketPage(packageName);
					}
					return true + "";
				}
			}
		}
		catch (Exception ex)
		{
			return false + "";
		}
		return false + "";
	}
}
