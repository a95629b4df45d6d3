/*
 * A container item that can wrap its children in a ScrollView. Its children are entries of the
 * parent's items list whose getRelativeLayout() is this item, so JSON export, data, visibility and
 * wrap height all scan that list. When scrolling is enabled from XML or JSON, createScrollView
 * adds a ScrollView holding an inner RelativeLayout, and addView then routes child views into that
 * inner layout. The scroll settings are read before createScrollView runs, since they are applied
 * only when the view is built.
 */
package com.quaberix.flexcoder2.items;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quaberix.flexcoder2.activities.DynamicActivity;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ScrollItem extends FlexItem {

	public boolean scrollEnabled = false;
	private ScrollView scrollView;
	private RelativeLayout innerLayout;
	private boolean verticalScrollBarEnabled = true;
	private boolean horizontalScrollBarEnabled = true;
	
	public ScrollItem(Context context,Page parent,int id) {
		super(context,parent,id);
		type = FlexItem.keyRelativeLayoutType;
	}
	
	/**
	 * Each child writes its own entry into parentArray and the container adds none of its own,
	 * hence null.
	 */
	@Override
	public JsonObject toJsonEntry(JsonArray parentArray) {		
		int count = parentItem.items.size();
		for (int i=0;i<count;i++){
			FlexItem item = (FlexItem)parentItem.items.elementAt(i);
			if (item.getRelativeLayout() != null 
					&& item.getRelativeLayout().equals(this)){
				item.toJsonEntry(parentArray);
			}
		}
		return null;
	}
	
	@Override
	public boolean setVisible(boolean vis) {
		// Each child's stored visibility is re-applied so the child re-evaluates it after the
		// container changes; children are matched here by id.
		boolean modif = super.setVisible(vis);
		if(parentItem != null && parentItem.items != null) {
			Vector items = parentItem.items;
			for(int i=0;i<items.size();i++) {
				FlexItem item = (FlexItem)items.elementAt(i);
				if(item != null && item.getRelativeLayout() != null) {
					if(item.getRelativeLayout().getId() == this.getId()) {
						item.setVisible(item.getVisible());
					}
				}
			}
		}
		return modif;
	}
	
	/**
	 * innerLayout is created on the UI thread, so until that runnable has run children still go to
	 * the container itself.
	 */
	@Override
	public void addView(View view, ViewGroup.LayoutParams params) {
		// Once the scroll view exists, children go into its inner layout
		if(scrollEnabled == true && innerLayout != null) {
			innerLayout.addView(view, params);
		} else {
			super.addView(view, params);
		}
	}
	
	@Override
	public String getProperty(String propName) {
		// keyData collects every child's JSON entry into one array serialised with Gson.
		String propVal = super.getProperty(propName);
		if(propVal == null) {
			if(propName != null && propName.compareTo(FlexItem.keyData) == 0) {
				JsonArray json = new JsonArray();
				int count = parentItem.items.size();
				for (int i=0;i<count;i++){
					FlexItem item = (FlexItem)parentItem.items.elementAt(i);
					if(item.getRelativeLayout() != null 
							&& item.getRelativeLayout().equals(this)){
						item.toJsonEntry(json);
					}
				}//end for
				Gson parser = new Gson();
				propVal = parser.toJson(json);
			}
		}
		return propVal;
	}
	
	@Override
	public void refreshData() {
		super.refreshData();
		if(scrollView != null)scrollView.fullScroll(View.FOCUS_UP);
	}
	
	@Override
	public void readPropertiesXml(Node rootNode) {
		// The scroll view is built once after the loop, so all three flags are already read
		// whatever their order in the XML.
		NodeList items = rootNode.getChildNodes();
		for(int i=0;i<items.getLength();i++) {
			Node node = items.item(i);
			if(node.getNodeName().compareTo("PROPERTY") == 0){
				String propertyName = node.getAttributes().getNamedItem("Name").getNodeValue();
				String propertyValue = node.getAttributes().getNamedItem("Value").getNodeValue();
		        
				if(propertyName.compareTo(keyScrollEnable) == 0) {
					setScrollEnable(Boolean.parseBoolean(propertyValue));
				}else if(propertyName.compareTo(keyVerticalScrollBarEnable) == 0) {
					setVerticalScrollBarEnable(Boolean.parseBoolean(propertyValue));
				}else if(propertyName.compareTo(keyHorizontalScrollBarEnable) == 0) {
					setHorizontalScrollBarEnable(Boolean.parseBoolean(propertyValue));
				}else {
					super.readPropertiesXml(node);
				}
			}
		}//end for
		
		if(scrollEnabled == true) {
			createScrollView();
		}
    }
	
	@Override
	public LayoutParams getCustomLayoutParam() {
		return super.getCustomLayoutParam();
	}
	
	@Override
	public JsonObject getDataJson() {
		// Children's data objects go under "Items", skipping null ones; setDataJson reads the same
		// key.
		JsonObject json = super.getDataJson();

		JsonArray array = new JsonArray();
		int count = parentItem.items.size();
		for (int i=0;i<count;i++){
			FlexItem item = (FlexItem) parentItem.items.elementAt(i);
			
			if(item.getRelativeLayout() != null 
					&& item.getRelativeLayout().equals(this)){
				JsonObject childJson = item.getDataJson();
				if(childJson != null) {
					array.add(childJson);
				}
			}
		}
		
		json.add("Items",array);
		return json;
	}
	
	@Override
	public int getWrapContentHeight(){
		// While the parent is locked or absent, the last computed height is returned; otherwise it
		// is the lowest child bottom, e.g. y 0 height 40 and y 30 height 50 give 80, or 0 with no
		// children.
		if (parentItem == null || parentItem.locked)return wrapContentHeight;
		
		int cHeight = 0;
		if (parentItem.items != null){
			for (int i=parentItem.items.size()-1;i>=0;i--){
				FlexItem item = (FlexItem) parentItem.items.elementAt(i);
				if (item.getRelativeLayout() != null && item.getRelativeLayout().equals(this)){
					int ypos = item.getPaintPositionY() + item.getPaintHeight();
					if (ypos > cHeight)cHeight = ypos;
				}
			}
		}
		
		wrapContentHeight = cHeight;
		return cHeight;
	}
	
	@Override
	public void setDataJson(JsonObject json){
		// Missing scroll keys keep current settings; a non-array "Items" or non-object entries are
		// skipped, and layout waits until every child exists.
		super.setDataJson(json);
		if(json.get(keyScrollEnable) != null) {
			setScrollEnable(json.get(keyScrollEnable).getAsBoolean());
		}
		if(json.get(keyVerticalScrollBarEnable) != null) {
			setVerticalScrollBarEnable(json.get(keyVerticalScrollBarEnable).getAsBoolean());
		}
		if(json.get(keyHorizontalScrollBarEnable) != null) {
			setHorizontalScrollBarEnable(json.get(keyHorizontalScrollBarEnable).getAsBoolean());
		}
		JsonElement items = json.get("Items");
		if(items != null && items instanceof JsonArray) {
			JsonArray arrayItems = (JsonArray)items;
			Vector vecItems = new Vector();
			JsonObject mItem;
			Iterator iterator = arrayItems.iterator();
			while (iterator.hasNext()) {
				Object d = iterator.next();
				if(d instanceof JsonObject) {
					mItem = (JsonObject)d;
					FlexItem item = ((LayoutItemLoader)parentItem).createItemFromJson(mItem,this);
					if(item != null) {
						vecItems.addElement(item);
					}
				}
			}
			//Quand tous les items sont créés et rajoutés dans le conteneur
			//on peut les redimensionner et les placer à leur position finale
			iterator = vecItems.iterator();
			while (iterator.hasNext()) {
				FlexItem item = (FlexItem)iterator.next();
				item.refreshLayout();
				item.onLayoutChanged();
			}
		}
		
		if(scrollEnabled == true) {
			createScrollView();
		}
		
	}
	
	public void setHorizontalScrollBarEnable(boolean bEnabled) {
		if(horizontalScrollBarEnabled != bEnabled) {
			horizontalScrollBarEnabled = bEnabled;
		}
	}
	
	/**
	 * Only records the flag; the scroll view is built by readPropertiesXml or setDataJson.
	 */
	public void setScrollEnable(boolean bEnabled) {
		if(scrollEnabled != bEnabled) {
			scrollEnabled = bEnabled;
		}
	}
	
	public void setVerticalScrollBarEnable(boolean bEnabled) {
		if(verticalScrollBarEnabled != bEnabled) {
			verticalScrollBarEnabled = bEnabled;
		}
	}
	
	@Override
	public void onLayoutChanged(){
		// Nothing to update for this container
	}
	
	/**
	 * Posted to the UI thread, so scrollView and innerLayout stay null until it runs; on first
	 * build the ScrollView is added while innerLayout is still null, so addView places it in the
	 * container itself.
	 */
	public void createScrollView() {

		DynamicActivity.instance.runOnUiThread(new Runnable() {
	      @Override
	      public void run() {
	         try {
	        	 	scrollView = new ScrollView(appContext);
	    
	        	 	LayoutParams relLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	        	 	relLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
	        	 	
	        	 	scrollView.setVerticalScrollBarEnabled(verticalScrollBarEnabled);
	        	 	scrollView.setHorizontalScrollBarEnabled(horizontalScrollBarEnabled);
	        	 	addView(scrollView,relLayoutParams);
	    			
	        	 	innerLayout = new RelativeLayout(appContext);
	        	 	LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	        	 	layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
	        	 	scrollView.addView(innerLayout,layoutParams);
	         } 
			catch(Exception e) {
				e.printStackTrace();
			}
	      }
	   });
	}
	
	/**
	 * Clears the inner layout once it exists, otherwise the container's own views.
	 */
	public void clearItems() {
		if(innerLayout != null) {
			innerLayout.removeAllViews();
		}else {
			removeAllViews();
		}
	}
}
