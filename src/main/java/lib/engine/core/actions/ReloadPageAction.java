package lib.engine.core.actions;

import android.content.Context;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.Page;

public class ReloadPageAction extends Action {

	private static String sourceKey = "Source";

	public ReloadPageAction(Context context, int id) {
		super(context, id, Action.RELOAD_PAGE);
	}

	@Override
	public String execute() {
		// Runs on the UI thread; execute returns before the reload happens.
		DynamicActivity.instance.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				try{
					Page page = getProperty(sourceKey).getPage();
					page.refreshData();
					// Layout is reapplied only when the reloaded page is the one being shown.
					if (page == DynamicActivity.instance.pageController.getCurrentPage())
						DynamicActivity.instance.applyPageLayout(page);
				}catch (Exception e){
				}
			}
		});
		return null;
	}
}
