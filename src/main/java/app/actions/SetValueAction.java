/*
 * Shows the activity's progress display with the text of the "Source" property as its message.
 */
package app.actions;

import android.content.Context;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.ItemInput;

public class SetValueAction extends Action {
	
	private static String sourceKey = "Source";
	
	public SetValueAction(Context context, int d) {
		super(context, d,START_PROGRESS);
	}
	
	/**
	 * Requires that the base constructor has already created the "Source" property, because
	 * setText is called on it without a null check.
	 */
	public SetValueAction(Context context, int d, String bottomText) {
		super(context, d,START_PROGRESS);
		getProperty(sourceKey).setText(bottomText);
	}
	
	@Override
	public String execute() {
		try{
			ItemInput itemInput = getProperty(sourceKey);
			if (itemInput != null){
				String newText = itemInput.getValue();
				DynamicActivity.instance.showProgress(newText);
			}
		}catch (Exception e){	
		}
		return null;
	}
	
}
