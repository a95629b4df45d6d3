/*
 * Supplies list rows as StateView cells, each built from a copy of the grid's item template page
 * and filled from one Row. getView creates a cell when no recycled view is passed in, then calls
 * bindView. bindView tags every item of the cell's normal page with the row position and routes
 * that item's touches back to onTouch. onTouch turns that position into a focus change on the
 * owning TableGridView. treeView must be assigned before the first getView, because creating a
 * cell reads its item template and cell width.
 */
package com.quaberix.flexcoder2.tree;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import app.data.Row;

import com.quaberix.flexcoder2.interfaces.TouchListener;
import com.quaberix.flexcoder2.items.AutoFitTextItem;
import com.quaberix.flexcoder2.items.EventBinding;
import com.quaberix.flexcoder2.items.FlexItem;

import java.util.Enumeration;
import java.util.Vector;

class PageAdapter extends BaseAdapter implements TouchListener{
    /**
     * Replaced wholesale by setRows and may be null, in which case getCount reports 0 and getView
     * passes a null row that bindView ignores.
     */
    protected Vector<Row> rows = new Vector<Row>();
    private Context context;
    public TableGridView treeView;
    /**
     * Position and view of the most recent bind. getView compares against this single pair, so two
     * recycled views used in turn rebind on every call.
     */
    private int boundPosition = 0;
    private View currentView = null;
        
    
    public PageAdapter(Context context,StateView template) {
         super();         
         this.context = context;         
    }

    public void bindView(View view,Row row,int position){
    	if (view==null || row==null) return;
    	
    	
    	StateView group =(StateView)view;
    	
    	Vector rt = group.tableRow;
    		
		// Items are re-tagged only when the cell holds no row yet or its row differs by
		// Vector.equals, so a cell given an equal row for another position keeps its old
		// dataSourceOffset.
		if (rt==null || !rt.equals(row)){
			Enumeration e;    		

			e = group.normalPage.items.elements();		    			
			while (e.hasMoreElements()) {
				FlexItem i = (FlexItem)e.nextElement();
				if (i!=null){
					// dataSourceOffset carries the row position that onTouch later hands to the
					// tree view.
					i.dataSourceOffset = position;
					i.setTouchListener(this);						
				}					
			}
		    			
			// Cells made in getView have no selectedPage, since that StateView constructor builds
			// none, and applyItems returns at once for a null page.
			group.setTableRow(row);
		}
    	
    }
    
    @Override
    public void onTouch(FlexItem o) {
    	// An item with at least one ON_TOUCH action moves focus without the focus event, while an
    	// item without one goes through setFocusedGroupById. getOrCreateEvent adds an empty
    	// binding when none exists.
    	if (o.getOrCreateEvent(EventBinding.ON_TOUCH).actions!=null && o.getOrCreateEvent(EventBinding.ON_TOUCH).actions.size()>0)
    		treeView.setFocusedGroupByIdWithoutEvent(o.dataSourceOffset);
    	else
    		treeView.setFocusedGroupById(o.dataSourceOffset);
	}

	public void setRows(Vector<Row> rows,int cellWidth){
         this.rows = rows;
         // Clearing currentView makes the next getView rebind even for the same view and position,
         // so the new rows show.
         currentView = null;
    }    
    
    @Override
    public int getCount() {
         if (rows!=null)
         	return rows.size();
         else
        	 return 0;
    }
   
    @Override
    public Object getItem(int position) {
         return rows.get(position);
    }
   
    @Override
    public long getItemId(int position) {
         return position;
    }
   

    

    @Override
    public int getItemViewType(int position) {
         return 1;
    }

    @Override
    @SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
         Row row = null;
         
         if (rows!=null)
        	 row = rows.get(position);
         
         StateView group;
         if (convertView == null) {             
        	 // New cells get id -100 and no parent page. Their layout is a fresh copy of the
        	 // template's normal page, with its width bound to the grid's cell width.
        	 group = new StateView(context,-100,null);
        	 group.normalPage = treeView.itemTemplate.copyPage(treeView.itemTemplate.normalPage);
        	 group.normalPage.relativeLayout.bindWidth(FlexItem.keyCustom, null, treeView.cellWidth+"", 0, "");
        	 group.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        	 
        	        	 
        	 Enumeration e = group.normalPage.items.elements();
 			while (e.hasMoreElements()) {
 				FlexItem i = (FlexItem)e.nextElement();
 				if (i!=null){     				
 	   			 	if (i instanceof AutoFitTextItem){
 	   			 		((AutoFitTextItem)i).disableScrolling();
 	   			 	}     				   			 	
 				}					
 			}
        	 
             convertView = group;
                           
         }
    	 
         // Rebind only when the view or the position changed
         if (currentView == null || !currentView.equals(convertView) || boundPosition != position){
        	 bindView(convertView, row,position);
        	 currentView = convertView;
        	 boundPosition = position;
         }
         
         return convertView;
    }

    
    @Override
    public int getViewTypeCount() {
         return 1;
    }        
}
