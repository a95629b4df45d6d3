package lib.engine.core.actions;

import android.content.Context;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.EventBinding;
import com.quaberix.flexcoder2.items.FlexItem;
import com.quaberix.flexcoder2.items.ItemInput;
import com.quaberix.flexcoder2.items.PageFrame;

public class ClearFrameAction extends Action {

	private static String sourceKey = "Source";

	public ClearFrameAction(Context context, int id) {
		super(context, id, Action.CLEAR_FRAME);
	}

	@Override
	public String execute() {
		// Clearing touches views, so it is posted to the UI thread and execute returns before it
		// runs.
		DynamicActivity.instance.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				try{
					ItemInput itemInput = getProperty(sourceKey);
					if (itemInput != null){
						FlexItem item = itemInput.getObject();
						if (item != null && item.type.compareTo(FlexItem.keyFrameLayoutType) == 0){
							PageFrame frame = (PageFrame)item;
							frame.clearPages();
							// The event fires on the frame itself, after its pages are gone.
							frame.fireEvent(EventBinding.ON_CLEAR_FRAME);
						}
					}
				}catch (Exception e){
				}
			}
		});
		return null;
	}
}
