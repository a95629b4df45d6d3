/*
 * Container for the tree grid that measures, lays out and draws the grid's StateView groups itself
 * rather than as ordinary children. Each pass walks treeView.groups, skips negative ids, and swaps
 * in the shared item template for the focused group when that template has a selected state.
 * Touches reach the grid's handleTouch before normal dispatch, and the grid also receives clicks
 * and long clicks.
 */
package com.quaberix.flexcoder2.tree;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.quaberix.flexcoder2.items.FlexItem;

import java.util.Vector;

public class TreeLayout extends RelativeLayout {
	
	private TableGridView treeView;
	
	public TreeLayout(Context context,TableGridView treeView) {
		super(context);		
		this.treeView = treeView;
		
		this.setOnLongClickListener(treeView);
		this.setOnClickListener(treeView);
		
	}
	
	private void drawNodes(Canvas canvas) {
		
		
		if (treeView==null) return;
		if (treeView.groups==null) return;
		// Every draw requests a new layout, so measure and layout run again for the next frame.
		requestLayout();
    	for (int j = 0; j < treeView.groups.size(); j++) {
    		StateView wi = (StateView)treeView.groups.elementAt(j);
    		if (wi.getId()<0) continue;
    		
    		// The focused row is drawn with the template when it has a selected state
    		if (wi.getId() == treeView.focusedIndex){
    			if (treeView.itemTemplate!=null && treeView.itemTemplate.hasSelectedItems()) wi = treeView.itemTemplate;
    		}
    		canvas.save();
    		
    		// The canvas is moved to the grid position for the drawn view's id and restored
    		// afterward, so each group starts from the same origin.
    		Point p = treeView.getItemPosition(wi.getId());
    		
    		canvas.translate(p.x, p.y);
    		wi.draw(canvas);
    		canvas.restore();
		}    	
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);	
		drawNodes(canvas);
		
		// Schedules another frame 100 ms later, so the layout redraws about ten times a second for
		// as long as it draws.
		postInvalidateDelayed(100);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {		
		// The grid sees every event, including ones a child then consumes.
		treeView.handleTouch(event);
		return super.dispatchTouchEvent(event);
	}

	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		if (treeView==null) return;
		if (treeView.groups==null) return;
		
    	for (int j = 0; j < treeView.groups.size(); j++) {
    		StateView wi = (StateView)treeView.groups.elementAt(j);
    		if (wi.getId()<0) continue;
    		
    		if (wi.getId() == treeView.focusedIndex){
    			if (treeView.itemTemplate!=null && treeView.itemTemplate.hasSelectedItems()) wi =  treeView.itemTemplate;
    		}    		    		
    		// Each group is laid out again at its current left, top, width and height.
    		wi.layout(wi.getLeft(),wi.getTop(),wi.getLeft()+wi.getWidth(),wi.getTop()+wi.getHeight());    		
		}    	    	
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		if (treeView==null) return;
		if (treeView.groups==null) return;
    	for (int j = 0; j < treeView.groups.size(); j++) {
    		FlexItem wi = (StateView)treeView.groups.elementAt(j);
    		if (wi.getId()<0) continue;
    		
    		if (wi.getId() == treeView.focusedIndex){
    			if (treeView.itemTemplate!=null && treeView.itemTemplate.hasSelectedItems()) wi = treeView.itemTemplate;
    		}    		        	  
    		// Groups are measured with this layout's own measure specs.
    		measureChild(wi, widthMeasureSpec, heightMeasureSpec);
		}    			
	}
	  
}
