/*
 * Loads a page into the frame that owns it. execute reads the Page property, takes the page's id
 * and its ownerFrame, and calls loadPage on that frame.
 */
package app.actions;

import android.content.Context;

import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.FlexItem;
import com.quaberix.flexcoder2.items.ItemInput;
import com.quaberix.flexcoder2.items.PageFrame;

public class PageIdItem extends Action {
	//Cut Properties//
	private static String pageKey = "Page";
	//End Cut Properties//
	public PageIdItem(Context context , int id) {
		super(context, id , ADD_VIEW_PAGER);		
	}
	
	@Override
	public String execute() {
		ItemInput input = getProperty(pageKey);
		// Stays -1 only when there is no page; no frame is found then, and nothing loads.
		int pageIndex = -1;
		ItemInput frameInput = null;
		if (input != null && input.getPage() != null) {
			pageIndex = input.getPage().getId();
			frameInput = input.getPage().ownerFrame;
		}
		if (frameInput != null) {
			FlexItem item = frameInput.getObject();
			if(item != null && item.type.compareTo(FlexItem.keyFrameLayoutType)==0) {
				PageFrame flexItem = (PageFrame) item;
				flexItem.loadPage(pageIndex);
			}
		}
		return null;
	}
}
