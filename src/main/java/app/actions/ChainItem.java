/*
 * Joins the string values of all property inputs, in vector order, into one result string.
 */
package app.actions;

import android.content.Context;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.ItemInput;

public class ChainItem extends Action {

	public ChainItem(Context context, int id) {
		super(context, id, Action.CONCATENATE);
	}
	@Override
	public String execute(){
		try{
			// Starts empty, so no properties gives "", while any thrown exception gives null
			// instead.
			String result = "";
			if(properties != null){	
				for(int i = 0; i < properties.size(); i++){
					result += ((ItemInput)properties.elementAt(i)).getValue();
				}
			}
			return result;
		}catch(Exception ex){}
		
		return null;
	}
}
