/*
 * Locks the screen through the shared activity instance when executed, and labels itself with its
 * action type name.
 */
package app.actions;

import android.content.Context;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.items.Action;

public class RefreshScreenItem extends Action {

	public RefreshScreenItem(Context context, int id) {
		super(context, id, Action.LOCK_SCREEN);
	}
	
	@Override
	public String execute(){
		try{
			DynamicActivity.instance.lockScreen();
		}catch(Exception ex){ ex.printStackTrace();}
		return null;
	}
	@Override
	public String toString(){
		
		// Falls back to the superclass text only when the action type is an empty string.
		String text = actionType;
		if(text.compareTo("") != 0){
			
			
			return text;
		}else{
			return super.toString();
		}
	}
}
