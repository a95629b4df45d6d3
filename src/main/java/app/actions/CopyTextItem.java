/*
 * Copies the text of the Source property to the system clipboard as plain text; a missing property
 * or null text leaves the clipboard unchanged.
 */
package app.actions;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.ItemInput;

public class CopyTextItem extends Action {
	//Cut Properties//
	private static String sourceKey = "Source";
	//End Cut Properties//
	public CopyTextItem(Context context , int id) {
		super(context, id , COPY_TO_CLIPBOARD);
	}

	@Override
	public String execute(){
		try{
			//Get Source
			ItemInput propertySource = getProperty(sourceKey);
			if(propertySource != null){
				String text = propertySource.getValue();
				if (text != null) {
					ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
					// "Copied Text" is only the clip's label; the content is the text itself.
					ClipData clip = ClipData.newPlainText("Copied Text", text);
					clipboard.setPrimaryClip(clip);
				}
			}
		}catch(Exception e){

		}
		return null;	
	}
}
