/*
 * Steps the frame layout bound to "Source" back one level and then fires the back-frame event on
 * it; inputs that are missing or are not frame layouts are ignored.
 */
package app.actions;

import android.content.Context;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.EventBinding;
import com.quaberix.flexcoder2.items.FlexItem;
import com.quaberix.flexcoder2.items.ItemInput;
import com.quaberix.flexcoder2.items.PageFrame;

public class ClearAction extends Action {
	
	private static String sourceKey = "Source";
	
	public ClearAction(Context context, int d) {
		super(context, d,BACK_FRAME);
	}
	
	@Override
	public String execute() {
		try{
			ItemInput itemInput = getProperty(sourceKey);
			if (itemInput != null){
				FlexItem item = itemInput.getObject();
				// The type string is compared before the cast to PageFrame, so a non-frame object
				// is skipped instead of raising a ClassCastException.
				if (item != null && item.type.compareTo(FlexItem.keyFrameLayoutType) == 0){
					PageFrame frame = (PageFrame)item;
					frame.goBack();
					// The event fires only after goBack has returned, so handlers run against the
					// frame's updated state.
					frame.fireEvent(EventBinding.ON_BACK_FRAME);
				}
			}
		}catch (Exception e){	
			e.printStackTrace();
		}
		return null;
	}
	
}
