/*
 * Opens the page chosen in the "Source" property through the activity's page controller. The work
 * is posted to the UI thread, so execute returns null before the page opens.
 */
package app.actions;

import android.content.Context;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.ItemInput;

public class SetVisibilityAction extends Action {
	private static String sourceKey = "Source";
	
	/**
	 * Holds this action so the anonymous Runnable can pass it to hasLaterBlockingAction; a bare
	 * this there would refer to the Runnable.
	 */
	private SetVisibilityAction self = this;

	public SetVisibilityAction(Context context, int d) {
		super(context, d, OPEN_PAGE);
	}

	@Override
	public String execute() {
		
		DynamicActivity.instance.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				try{
					ItemInput itemInput = getProperty(sourceKey);

					if (itemInput != null){
						// willInvoke stays false when no event owns this action; otherwise it is
						// true only if no blocking action follows this one in that event.
						boolean willInvoke = false;
						if (event != null){
							willInvoke = !event.hasLaterBlockingAction(self);
						}
						int pageNoToShow = itemInput.getPage().getId();
						DynamicActivity.instance.pageController.openPage(context, pageNoToShow, willInvoke);
					} 
				}catch (Exception e){	
				}
			}
		});

		return null;
	}
	
	@Override
	public String toString(){
		// Display text is "type (source)"; an empty action type falls back to the base class's
		// toString.
		String str = actionType;
		if (actionType.compareTo("") != 0){
			ItemInput itemInput = getProperty(sourceKey);
			if (itemInput != null){
				str += " ("+itemInput.toString()+")";
			}
		}else
			return super.toString();
		
		return str;
	}
}
