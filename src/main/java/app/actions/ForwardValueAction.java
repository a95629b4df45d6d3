/*
 * Reads the text value of the "Source" property and passes it to the activity's openOfficeFile as
 * a URL; a missing property does nothing, exceptions are swallowed, and null is returned.
 */
package app.actions;

import android.content.Context;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.ItemInput;

public class ForwardValueAction extends Action {
	
	private static String sourceKey = "Source"; 
	
	public ForwardValueAction(Context context, int d) {
		super(context, d,OPEN_FILE_URL);
	}
	
	@Override
	public String execute() {
		try{
			ItemInput itemInput = getProperty(sourceKey);
			if (itemInput != null){
				String url = itemInput.getValue();
				DynamicActivity.instance.openOfficeFile(url);
				
			}
		}catch (Exception e){	
		}
		return null;
	}
	
}
