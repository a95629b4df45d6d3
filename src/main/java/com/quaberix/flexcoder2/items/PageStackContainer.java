/*
 * Hosts page frames and forwards data refresh, group deselection and show/hide calls to each child
 * that casts to PageFrame; any other child throws on the cast, and the swallowed exception skips
 * it. It also keeps its own ordered stack of page frames, filled by moveToStackTop, which
 * back-button handling walks from the most recently raised page downward. Measuring sizes the
 * container and its relative layout to the screen size from DynamicActivity.instance, refreshes
 * each child, then applies the page layout.
 */
package com.quaberix.flexcoder2.items;

import android.content.Context;

import app.data.DataTable;
import com.quaberix.flexcoder2.activities.DynamicActivity;

import java.util.Enumeration;
import java.util.Vector;

public class PageStackContainer extends LayoutItemLoader {
	
	/**
	 * Most recently raised page is last; moveToStackTop removes a page before re-adding it, so
	 * each page appears at most once.
	 */
	private Vector pageStack = new Vector();
	public  PageStackContainer(Context context, int item_id)
	{
		super(context, item_id);
		this.type = FlexItem.keyPageContainerType;	
	}
	
	@Override
	public void refreshByDataSource(DataTable dataSource)
	{
		if(this.items != null){
			// fire event on child widgets
			
			Enumeration children = this.items.elements();
			while(children.hasMoreElements()){
				FlexItem child = (FlexItem)children.nextElement();
				try{
					PageFrame pc = (PageFrame) child;
					pc.refreshByDataSource(dataSource);
				}
				catch(Exception cex)
				{
				}
			}
		}
	}
	
	@Override
	public boolean fireEvent(String eventName) {
		if(eventName!=null){
			
			 if(eventName.compareTo(EventBinding.ON_BACK_BUTTON_PRESSED)==0)
			 {
				 if(pageStack!=null){
					 	// Walks from the top of the stack; the first page whose own page id stack
					 	// holds more than one entry takes the back press, so nested page history
					 	// unwinds before default handling.
					 	for(int i=pageStack.size()-1;i>=0;i--)
					 	{
					 		try{
					 			PageFrame topPage = (PageFrame)pageStack.elementAt(i);
					 			if(topPage.getPageIdStackSize()>1){
					 				return topPage.fireEvent(eventName);
					 			}
					 		}catch(Exception cex){}
					 	}
					 				 
				 }
			 }
			 
			 // Reached for any other event, or when no stacked page has history left to go back
			 // through.
			 return super.fireEvent(eventName);
		 }
		return false;
	}

	
	
	@Override
	public void deselectGroup(String groupName)
	{
		if(this.items != null){
			// fire event on child widgets
			
			Enumeration children = this.items.elements();
			while(children.hasMoreElements()){
				FlexItem child = (FlexItem)children.nextElement();
				try{
					PageFrame pc = (PageFrame) child;
					pc.deselectGroup(groupName);
				}
				catch(Exception cex)
				{
				}
			}
		}
	}
	
	@Override
	public void onShow() {
		
		if(this.items != null){
			// fire event on child widgets
			
			Enumeration children = this.items.elements();
			while(children.hasMoreElements()){
				FlexItem child = (FlexItem)children.nextElement();
				try{
				// Only visible children get onShow; onHide below applies the same visibility
				// filter.
				if(child.getVisible()){
					PageFrame pc = (PageFrame) child;
					pc.onShow();
				}}
				catch(Exception cex)
				{
					
				}
				
			}
		}
	}
	@Override
	public void onHide() {
		if(this.items != null){
			// fire event on child widgets
			
			Enumeration children = this.items.elements();
			while(children.hasMoreElements()){
				FlexItem child = (FlexItem)children.nextElement();
				try{
				if(child.getVisible()){
					PageFrame pc = (PageFrame) child;
					pc.onHide();
				}}
				catch(Exception cex){}
			}
		}
	}
	
	
	public void moveToStackTop(PageFrame layout){
		
		// Removing first keeps the page unique, so raising a page that is already stacked moves it
		// to the end instead of duplicating it.
		if(this.pageStack.contains(layout)){
			
			pageStack.remove(layout);			
			
		}
		
		pageStack.add(layout);
	}
	
	@Override
	public void measureChildren()
	{
		setBounds(0,0,DynamicActivity.instance.getScreenWidth(),DynamicActivity.instance.getScreenHeight());	
				
			getRelativeLayout().setBounds(0, 0,DynamicActivity.instance.getScreenWidth(),DynamicActivity.instance.getScreenHeight());
		
		
		if(items!=null){
			for(int i=0;i<items.size();i++){
				FlexItem fi = (FlexItem)items.elementAt(i);
				try{
					// Each child's exception is swallowed so one failing child does not stop the
					// rest from being laid out.
					fi.refreshLayout();
				}catch(Exception ex){}
			}
		}	
		
		DynamicActivity.instance.applyPageLayout(this);		

	}

}
