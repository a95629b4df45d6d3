/*
 * Replaces the contents of a container item with items built from JSON text. execute takes the
 * Container item and the Data string. loadFromJson parses the string, detaches items laid out
 * against the container, clears it, asks the container's parent to create one item per JSON
 * object, lays them out and redraws the current page. execute fires ON_ERROR for any exception.
 */
package app.actions;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.EventBinding;
import com.quaberix.flexcoder2.items.FlexItem;
import com.quaberix.flexcoder2.items.ItemInput;
import com.quaberix.flexcoder2.items.LayoutItemLoader;
import com.quaberix.flexcoder2.items.ScrollItem;

import java.util.Vector;

public class ContainerDataItem extends Action {
	//Cut Properties//
	private static String containerKey = "Container", dataKey = "Data";
	//End Cut Properties//
	public ContainerDataItem(Context context , int id) {
		super(context, id , CREATE_COMPONENT);		
	}

	/**
	 * Removes items in the same parent whose relativeLayout field refers to item, recursing so
	 * that items positioned against those are removed too. With keepInParent false, the item
	 * itself also leaves its parent's items.
	 */
	public void remove(FlexItem item , boolean keepInParent){
		if(item != null && item.type.compareTo(FlexItem.keyRelativeLayoutType)==0) {
			Vector<FlexItem> arrayObject = item.parentItem.getItemListWithoutRelativeLayout();
			for (int i = 0; i < arrayObject.size(); i++) {
				FlexItem object = arrayObject.elementAt(i);
				if(object != null) {
					if (object.relativeLayout.equals(item)) {
						remove(object,false);
					}
				}
			}
		}
		if(!keepInParent) {
			if (item.parentItem.items != null) {
				item.parentItem.items.remove(item);
			}
		}
	}

	public void loadFromJson(String data , ScrollItem parentItem){
		// Malformed JSON throws here and execute reports ON_ERROR; a null result leaves the
		// container untouched.
		JsonElement jsonElement = new Gson().fromJson(data,JsonElement.class);
		if(jsonElement != null) {
			// Detaches the container's dependents but keeps the container itself, since only its
			// children are replaced.
			remove(parentItem,true);
			parentItem.clearItems();
			Vector<FlexItem> items = new Vector<>();
			if(jsonElement instanceof JsonObject){
				JsonObject jsonObject = (JsonObject)jsonElement;
				// The container's parent is cast to LayoutItemLoader; a parent of another type
				// makes the cast throw.
				LayoutItemLoader loader = (LayoutItemLoader) parentItem.parentItem;
				FlexItem item = loader.createItemFromJson(jsonObject , parentItem);
				if(item != null) {
					items.addElement(item);
				}
			}else if (jsonElement instanceof JsonArray){
				JsonArray array = (JsonArray)jsonElement;
				// Array entries that are not JSON objects are skipped; each object adds one item
				// unless the loader returns null.
				for (JsonElement element:array) {
					if(element instanceof JsonObject){
						LayoutItemLoader loader = (LayoutItemLoader) parentItem.parentItem;
						FlexItem item = loader.createItemFromJson((JsonObject) element, parentItem);
						if(item != null) {
							items.addElement(item);
						}
					}
				}
			}
			// Layout runs only after every item has been created; then the current page is shown
			// again.
			for (FlexItem item : items) {
				item.refreshLayout();
				item.onLayoutChanged();
			}
			DynamicActivity.instance.pageController.showCurrentPage();
		}
	}

	@Override
	public void init(){
		EventBinding successEventBinding = new EventBinding(context,EventBinding.ON_SUCCESS);
		events.add(successEventBinding);
		EventBinding errorEventBinding = new EventBinding(context,EventBinding.ON_ERROR);
		events.add(errorEventBinding);
	}

	@Override
	public String execute(){
		try{
			ItemInput propertyContainer = getProperty(containerKey);
			ItemInput propertyData = getProperty(dataKey);
			if(propertyContainer != null && propertyData != null){
				String data = propertyData.getValue();
				FlexItem item = propertyContainer.getObject();
				if(item != null){
					// Only items of the relative-layout type are filled; any other type ends
					// without an event.
					if(item.type.compareTo(FlexItem.keyRelativeLayoutType)==0){
						ScrollItem scrollItem = (ScrollItem) item;
						loadFromJson(data , scrollItem);
						fireEvent(EventBinding.ON_SUCCESS);
					}
				}
			}
		}catch(Exception e){
			fireEvent(EventBinding.ON_ERROR);
		}
		return null;	
	}
	
	/**
	 * Gives the action type followed by the Data property, e.g. type "A" with data "B" gives "A
	 * (B)".
	 */
	@Override
	public String toString(){
		String str = super.actionType;
		if(str.compareTo("")!=0){
			ItemInput property = getProperty(dataKey);
			if(property != null){
				str += " (" + property.toString() + ")";
			}
			return str;
		}else{
			return super.toString();
		}
	}
}
