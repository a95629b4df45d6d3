/*
 * Dismisses the shared activity's progress display, printing any exception instead of rethrowing
 * it.
 */
package app.actions;

import android.content.Context;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.items.Action;

public class RestartAppAction extends Action {
		
		
		public RestartAppAction(Context context, int d) {
			super(context, d,STOP_PROGRESS);
		}
		
		@Override
		public String execute() {
			
			try{
				DynamicActivity.instance.dismissProgress();
			}catch (Exception e){	
			e.printStackTrace();
			}
			return null;
		}
		

		@Override
		public String toString(){
			// Shows only the action type, and uses the base class text when the type is empty.
			String str = actionType;
			if (actionType.compareTo("") == 0){
				return super.toString();
			}
			
			return str;
		}
	}
