/*
 * Opens the text of the "Source" property in a viewer app through an ACTION_VIEW intent started
 * from the shared activity.
 */
package app.actions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.ItemInput;

public class OpenUrlAction extends Action {
	
	private static String sourceKey = "Source";
	
	public OpenUrlAction(Context context, int d) {
		super(context, d,OPEN_URL);
	}
	
	@Override
	public String execute() {
		try{
			ItemInput itemInput = getProperty(sourceKey);
			if (itemInput != null){
				String urlStr = itemInput.getValue();
				if (!urlStr.startsWith("http://") && !urlStr.startsWith("https://"))
					urlStr = "http://" + urlStr;
				Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
				DynamicActivity.instance.startActivity(webIntent);
			}
		}catch (Exception e){	
		}
		return null;
	}
	
}
