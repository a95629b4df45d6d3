/*
 * Sends a location value to a chat view. execute reads the "Source" property, resolves it to a
 * screen item and, when that item's type is the chat key, passes the "Data" property's value to
 * its sendLocation. Exceptions are swallowed and null is returned.
 */
package app.actions;

import android.content.Context;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.ChatView;
import com.quaberix.flexcoder2.items.FlexItem;
import com.quaberix.flexcoder2.items.ItemInput;

public class SourceDataItem extends Action {

	public SourceDataItem(Context context, int id) {
		super(context, id, Action.SEND_CHAT_COORDINATE);
	}
	private static String sourceKey = "Source";
	private static String dataKey = "Data";
	@Override
	public void init(){
		
	}
	
	@Override
	public String execute(){
		try{
			ItemInput source = getProperty(sourceKey);
			ItemInput data = getProperty(dataKey);
			if(source != null){
				FlexItem item = source.getObject();
				if(item != null){
					if(item.type.compareTo(FlexItem.keyChat) == 0){
						String value = data.getValue();
						((ChatView)item).sendLocation(value);
					}
				}
			}
		}catch(Exception ex){}
		
		return null;
	}
	@Override
	public String toString(){
		
		
		String text = actionType;
		// Appends the source input's text in parentheses only when a source property exists.
		if(text.compareTo("") != 0){
			ItemInput source = getProperty(sourceKey);
			if(source != null)
				text += " (" + source.toString() + ")";
			
			return text;
		}else{
			return super.toString();
		}
	}
}
