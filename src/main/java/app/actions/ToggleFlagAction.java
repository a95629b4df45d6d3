/*
 * Goes back one page through the activity's page controller, passing true only when this action
 * belongs to an event and no blocking action follows it there.
 */
package app.actions;

import android.content.Context;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.items.Action;

public class ToggleFlagAction extends Action {
	
	
	public ToggleFlagAction(Context context, int d) {
		super(context, d,BACK_PAGE);
	}
	
	@Override
	public String execute() {
		try{
			boolean show = false;
			if (event != null)
				show = !event.hasLaterBlockingAction(this);
			DynamicActivity.instance.pageController.backPage(show);
		}catch (Exception e){	
			// Errors are printed rather than rethrown, so execute still returns null.
			e.printStackTrace();
		}
		return null;
	}
}
