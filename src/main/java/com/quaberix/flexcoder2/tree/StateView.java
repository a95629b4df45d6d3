/*
 * Holds one grid cell or template with two layout pages, a normal one and a selected one, each a
 * LayoutItemLoader registered with the activity's page controller. copyPage clones a page by
 * serialising it to DOM once and attaching the cached node to each new page. setTableRow and
 * applyItems push a Row into every item of both pages, refresh their layouts and render into this
 * view. getActiveLayout chooses which page to render from the focus state, using the same
 * more-than-one-item rule as hasSelectedItems, and touch hit-testing gives default focus to the
 * items under a point.
 */
package com.quaberix.flexcoder2.tree;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.data.Row;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.interfaces.ImageCallback;
import com.quaberix.flexcoder2.items.FlexItem;
import com.quaberix.flexcoder2.items.ImageItem;
import com.quaberix.flexcoder2.items.LayoutItemLoader;
import com.quaberix.flexcoder2.items.Page;
import com.quaberix.flexcoder2.items.ScrollItem;

import java.util.Enumeration;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StateView extends FlexItem{
	
	/**
	 * Null after the three-argument constructor until a caller assigns them; the one-argument
	 * constructor creates both at 100 by 100.
	 */
	public LayoutItemLoader normalPage;
	public LayoutItemLoader selectedPage;	
	/**
	 * Cached serialised pages, each filled on the first copyPage of that page and reused
	 * afterward.
	 */
	public Node normalNode;
	public Node selectedNode;
	
	public StateView(Context context) {
		super(context);		
		normalPage = createPage("Normal", 100,100);
		selectedPage = createPage("Selected", 100,100);		
	}
	public StateView(Context context,int id,Page parent) {
		super(context, parent,id);
		
		
		
	}
	
	public LayoutItemLoader copyPage(LayoutItemLoader template){
		Node node=normalNode;
		// The cache is chosen only by whether the template equals this view's selectedPage; any
		// other page, including one from another view, shares normalNode.
		if (template.equals(selectedPage))
			node = selectedNode;
		
		
    	try {
			// The template is serialized once; the cached node is reused for every copy
			if (node == null){
				DocumentBuilder b = DocumentBuilderFactory.newInstance().newDocumentBuilder();
	            Document d = b.newDocument();
	            Element root = d.createElement("root");
	            d.appendChild(root);
	            
	            template.writeXml(d, root);
	            // Only the first child under root is kept, so writeXml must produce a single
	            // top-level element. Later edits to the template do not reach copies made from the
	            // cache.
	            node = root.getFirstChild();
	            if (template.equals(selectedPage))
					selectedNode = node;
	            else
	            	normalNode = node;
				
			}
			
			
			LayoutItemLoader copy = createPage("", template.wrapContentWidth, template.wrapContentHeight);
			copy.attachRoot(node, false);
			
			copy.detachDimensions();
			copy.setDeafultFocus(null);
			
			return copy;
			
		} catch (Exception e) {
			e.printStackTrace();
		}	    	
    	
    	// On any failure the error is printed and an empty 100 by 100 page is returned, so callers
    	// always get a page.
    	return createPage("", 100,100);
	}		
	public LayoutItemLoader createPage(String type,int width, int height) {
		LayoutItemLoader page = new LayoutItemLoader(appContext,0);
		
		page.locked = true;
		// Requires DynamicActivity.instance to be set. Every page made here, copies included, is
		// registered with its page controller.
		DynamicActivity.instance.pageController.addSubPage(page);
		
		page.setBounds(0, 0, width, height);
		page.setDeafultFocus(null);
		return page;
	}
	@Override
	public void setTableRow(Row row) {		
		// A null row is ignored and leaves the previous row and rendering in place.
		if (row==null) return;				
		super.setTableRow(row);						
			
		applyItems(normalPage, row, true);			
		applyItems(selectedPage, row, true);			
	}
	

	public void applyItems(LayoutItemLoader page,Row row,boolean refresh){
		if (row == null || page == null) return;
		Vector er = page.items;
		if (er==null) return;				
		
		Enumeration e = er.elements();
		while (e.hasMoreElements()) {
			FlexItem i = (FlexItem)e.nextElement();		
			if (i!=null)
				i.setTableRow(row);					
		}
		// All items get the row before any layout refresh. refreshLayout then runs over the whole
		// list twice before the page is rendered into this view.
		if (refresh){
			e = er.elements();
			while (e.hasMoreElements()) {
				FlexItem i = (FlexItem)e.nextElement();		
				if (i!=null)
					i.refreshLayout();					
			}			
			e = er.elements();
			while (e.hasMoreElements()) {
				FlexItem i = (FlexItem)e.nextElement();		
				if (i!=null)
					i.refreshLayout();					
			}			
			page.render(this,true);
		}
	}
	public void writeItems(Document d,Element element,LayoutItemLoader page) {
		Vector er = page.items;
		// The page's own XML comes first, then each non-null item in list order.
		page.appendXml(d, element);
		if (er==null) return;
		Enumeration e = er.elements();
		while (e.hasMoreElements()) {
			FlexItem i = (FlexItem)e.nextElement();
			
			if (i!=null)
				i.appendXml(d, element);				
		}		
	}
	
	public void writeStatePage(Document d,Element element,String type,LayoutItemLoader page) {
		Vector source = page.items;
		// For type "Normal" the page is written in mode "NormalPage" and each item in mode
		// "Normal".
		page.subObjectMode = type+"Page";
		page.createXml(d, element);
		if (source==null) return;
		Enumeration e = source.elements();
		while (e.hasMoreElements()) {
			FlexItem i = (FlexItem)e.nextElement();
			
			if (i!=null){
				i.subObjectMode = type;
				i.createXml(d, element);											
			}
		}		
	}
		
	@Override
	public void readXml(Node node) {		
		// Only PROPERTIES children are read; pages and items under the node are not restored here.
		NodeList ce = node.getChildNodes();
		for (int i = 0; i < ce.getLength(); i++) {
			Node ci = ce.item(i);		
			if (ci.getNodeName().compareTo("PROPERTIES") == 0){
				readPropertiesXml(ci);			
			}
		}
		
	}
	

	@Override
	public Element appendPropertiesXml(Document d, Element element) {
		return super.appendPropertiesXml(d, element);		
	}	

	
	@Override
	public void readPropertiesXml(Node node) {
		String name,value;
		NodeList ce = node.getChildNodes();
		for (int i = 0; i < ce.getLength(); i++) {
			Node ci = ce.item(i);
			if (ci.getNodeName().compareTo("PROPERTY")==0){
				// Each PROPERTY must carry Name and Value attributes, since getNamedItem returns
				// null otherwise and the chained getNodeValue throws. The superclass is given the
				// whole node.
				name = ci.getAttributes().getNamedItem("Name").getNodeValue();
				value = ci.getAttributes().getNamedItem("Value").getNodeValue();
				super.readPropertiesXml(ci);
			}
		}				
	}
	public void writePages(Document d,Element element) {
		writeItems(d, element,normalPage);
		writeItems(d, element,selectedPage);		
	}
	public void writeStates(Document d,Element element) {
		writeStatePage(d, element,"Normal",normalPage);
		writeStatePage(d, element,"Selected",selectedPage);		
	}
	@Override
	public void refreshData() {}			

	public boolean onTouchChild(MotionEvent event) {				
		
		int px = (int)event.getX();
		int py = (int)event.getY();
		
		int top = getTop();			
		int left = getLeft();
			
		// Shifts the event point by this view's left and top so it can be compared with the
		// children's frames.
		px-=left;
		py-=top;
			
		for (int i = 0; i < getChildCount(); i++) {
			
			
			View vi = getChildAt(i);
			    			
			Rect r = new Rect(vi.getLeft(),vi.getTop(),vi.getRight(),vi.getBottom());
			
			// Children that miss the point, and children that are not ScrollItem, are passed over;
			// the first ScrollItem containing it decides the result.
			if (!r.contains(px, py)) continue;
			
			if (vi instanceof ScrollItem){
				return hitTestGroup((ScrollItem)vi, px,py);
			}
		}
		return false;
	}		
	/**
	 * Visits every child containing the point, not just the first, and returns true if any
	 * FlexItem among them accepted default focus. FlexItem is tested before ViewGroup, so a
	 * FlexItem that is also a group is not searched further.
	 */
	public boolean hitTestGroup(ViewGroup o,int px,int py){
		boolean res = false;
		for (int i = 0; i < o.getChildCount(); i++) {
			
			View vi;				
			
			
			vi = o.getChildAt(i);
			
			Rect r = new Rect(vi.getLeft(),vi.getTop(),vi.getRight(),vi.getBottom());
			
			if (!r.contains(px, py)) continue;
			
			if (vi instanceof FlexItem){
				if (((FlexItem)vi).requestDefaultFocus())
					res = true;
			}else
			if (vi instanceof ViewGroup){
				if (hitTestGroup((ViewGroup)vi,px,py))
					res = true;
			}				
		}
		return res;
	}	
    public void initPage(LayoutItemLoader page){
    	page.refreshLayout();
    
		// After refreshLayout the layout is sized to the page's wrap-content width and height,
		// then pinned to the origin with custom left and top of 0.
		page.relativeLayout.setBounds(0,0,page.wrapContentWidth,page.wrapContentHeight);
		page.relativeLayout.bindLeft(keyCustom, null, "0", 0, "");
		page.relativeLayout.bindTop(keyCustom, null, "0", 0, "");						
    }	
	public RelativeLayout getActiveLayout() {
		try {
			LayoutItemLoader page;
			// Focused with no selected page paints this view red and renders nothing. A selected
			// page of one item or fewer falls back to normalPage. Rendering errors are swallowed,
			// and the result is always this view.
			if (focused){
				if (selectedPage==null){
					setBackgroundColor(Color.RED);
					return this;
				}else
				if (selectedPage.getItemSize()>1)
					page = selectedPage;
	        	else
	        	if (normalPage!=null)
	        		page = normalPage;
	        	else
		        	return this;
			}else{
				if (normalPage==null)
		        	return this;
		        	
		         page = normalPage;
			}
			page.render(this,false);	        		        	
				        	
		} catch (Exception e) {
		}		
		return this;
	}	
	/**
	 * Both pages are scanned, and only ImageItem entries receive the callback.
	 */
	public void setPictureInterface(ImageCallback callback) {
		if (normalPage!=null)
		for (int i = 0; i < normalPage.items.size(); i++) {
			FlexItem o = (FlexItem)normalPage.items.get(i);
			if (o instanceof ImageItem){
				((ImageItem)o).setImageInterface(callback);				
			}
		}
		
		if (selectedPage!=null)
		for (int i = 0; i < selectedPage.items.size(); i++) {
			FlexItem o = (FlexItem)selectedPage.items.get(i);
			if (o instanceof ImageItem){
				((ImageItem)o).setImageInterface(callback);				
			}
		}
	}	
	@Override
	public void onUnload() {
		try {
			// Both unloads share one try, so an exception from the normal page skips the selected
			// page.
			normalPage.onUnload();			
			selectedPage.onUnload();
		} catch (Exception e) {
		}
	}
	public boolean hasSelectedItems() {
		// Example: a focused view whose selected page holds one item returns false, while two
		// items return true.
		if (focused)
			return selectedPage != null && selectedPage.getItemSize()>1;						
		else
			return false;
	}
	/**
	 * Re-applies the stored row without the layout refresh and render that setTableRow performs.
	 */
	public void refreshNormal() {
		applyItems(normalPage, tableRow,false);
	}
	public void refreshSelected() {
		applyItems(selectedPage, tableRow,false);
	}	
		
}
