/*
 * Makes the page chosen in the "Page" property the active page of the frame that owns it, then
 * fires the open-frame event on that frame. All of this runs on the UI thread of the shared
 * DynamicActivity, so execute returns null before the switch takes place. The "DeleteStack"
 * property supplies the third flag passed to setActivePage.
 */
package app.actions;

import android.content.Context;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.EventBinding;
import com.quaberix.flexcoder2.items.FlexItem;
import com.quaberix.flexcoder2.items.ItemInput;
import com.quaberix.flexcoder2.items.PageFrame;
import com.quaberix.flexcoder2.items.TextField;
import com.quaberix.flexcoder2.managers.SystemHelper;

public class DeletePageAction extends Action {
	
	private static String stackKey = "DeleteStack";
	private static String pageKey = "Page";
	public DeletePageAction(Context context, int d) {
		super(context, d,OPEN_FRAME);
	}
	
	@Override
	public String execute() {
		
		// Posted to the UI thread because it hides the keyboard and switches views; exceptions
		// thrown inside are swallowed in run, not in execute.
		DynamicActivity.instance.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				try{
					TextField.hideFocusedKeyboard();
					ItemInput itemInput = getProperty(pageKey);
					ItemInput deleteStack = getProperty(stackKey);
					// These stay at -1 and null when no page is set, and a null container then
					// skips every later step.
					int pageNo = -1;
					ItemInput container = null;
					if(itemInput != null) {
						pageNo = itemInput.getPage().getId();
						container = itemInput.getPage().ownerFrame;
					}
					
					if (container != null){
						FlexItem item = container.getObject();
						// A missing DeleteStack property is passed to isTrueOrNull as null rather
						// than being treated as false here.
						boolean clearUp = SystemHelper.isTrueOrNull(deleteStack != null ? deleteStack.getValue() : null);
						if (item != null && item.type.compareTo(FlexItem.keyFrameLayoutType) == 0){
							if (sourceItem != null && sourceItem.parentItem != null && sourceItem.parentItem.ownerFrame != null){
								FlexItem pager = sourceItem.parentItem.ownerFrame.getObject();
								if (pager != null && !pager.equals(item)){
									
								}
							}
							PageFrame frame = (PageFrame)item;
								
							frame.setActivePage(pageNo,true, clearUp);
							
							frame.fireEvent(EventBinding.ON_OPEN_FRAME);
						}
					}
				}catch (Exception e){	
				}
			}
		});		
		
		return null;
	}
	
}
