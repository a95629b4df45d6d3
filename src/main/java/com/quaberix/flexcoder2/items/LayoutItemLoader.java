/*
 * A page that builds its items from a saved layout XML tree. attachRoot stores the root node and
 * parses it at once unless bwc is set. Otherwise the parse waits for the first refreshData.
 * parseRoot handles the LAYOUTS, DATA, EVENTS and PROPERTIES children in document order, then sets
 * loaded so later calls do nothing. loadLayouts creates or reuses items by id through createItem
 * and removes items the XML no longer lists. createItemFromJson is a separate JSON path that uses
 * nearly the same type-to-class table.
 */
package com.quaberix.flexcoder2.items;

import android.content.Context;

import app.map.MapItem;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.managers.IdMapper;
import com.quaberix.flexcoder2.tree.TableGridView;

import java.util.Vector;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LayoutItemLoader extends Page {
	/**
	 * Cleared only after a successful parse. If parsing throws, it stays set and loaded stays
	 * false, so the next refreshData tries again.
	 */
	private Node rootNode;
	public boolean loaded;

	public LayoutItemLoader(Context context,int id) {
		super(context,id);
		loaded=false;
	}

	/**
	 * An item already on the page with this id is returned as is, so reloading keeps existing
	 * items and only rereads their layout. Otherwise the type string picks the class. Unknown
	 * types go to DynamicActivity.instance.createItem, and a null from there is returned without
	 * adding anything.
	 */
	public FlexItem createItem(int id, String type, Node node){
		FlexItem item = findItemById(id);
		if(item!=null)
			return item;

		if (type.compareTo(FlexItem.keyLabelType) == 0){
			item = new AutoFitTextItem(FlexItem.appContext,this,id);
		}else if(type.compareTo(FlexItem.keyEditboxType) == 0){
			item = new TextField(FlexItem.appContext,this,id);
		}else if(type.compareTo(FlexItem.keyComboboxType) == 0){
			item = new DropdownItem(FlexItem.appContext,this,id);
		}else if(type.compareTo(FlexItem.keyButtonType) == 0){
			item = new ImageButtonItem(FlexItem.appContext,this,id);
		}else if (type.compareTo(FlexItem.keyLabelButtonType) == 0){	
			item = new LabelItem(FlexItem.appContext,this,id);
		}else if (type.compareTo(FlexItem.keyTreeType) == 0){
			item = new TableGridView(FlexItem.appContext,this,id);
		}else if (type.compareTo(FlexItem.keyDateTimeType) == 0){	
			item = new DateField(FlexItem.appContext,this,id);

		}else if (type.compareTo(FlexItem.keyRelativeLayoutType) == 0){
			int parentId = Integer.parseInt(node.getAttributes().getNamedItem("RelativeLayoutId").getNodeValue());
			if(parentId==-1){
				// the root layout reuses the existing relative layout and is not added again
				item = relativeLayout;
				item.id = id;
				return item;
			}
			item = new ScrollItem(FlexItem.appContext,this,id);
		}else if(type.compareTo(FlexItem.keyPictureType) == 0){
			item = new ImageItem(FlexItem.appContext,this,id);
		}else if(type.compareTo(FlexItem.keySnapshotType) == 0){
			item = new ImagePickerItem(FlexItem.appContext,this,id);
		}else if(type.compareTo(FlexItem.keyVideoRecordType) == 0){
			item = new AudioRecordItem(FlexItem.appContext,this,id);
		}else if(type.compareTo(FlexItem.keyTimerType) == 0){
			item = new TimerItem(FlexItem.appContext,this,id);
		}else if(type.compareTo(FlexItem.keyCheckboxType) == 0){
			item = new CheckListItem(FlexItem.appContext,this,id);
		}else if(type.compareTo(FlexItem.keyMapType) == 0){
			item = new MapItem(FlexItem.appContext,parentItem,id);
		}else if(type.compareTo(FlexItem.keyAudioType) == 0){
			item = new AudioItem(FlexItem.appContext,this,id);
		}else if(type.compareTo(FlexItem.keyVideoType) == 0){
			item = new VideoRecorderItem(FlexItem.appContext,this,id);
		}else if(type.compareTo(FlexItem.keyWebviewType) == 0){
			item = new WebItemView(FlexItem.appContext,this,id);
		}else if(type.compareTo(FlexItem.keyFrameLayoutType) == 0){
			item = new PageFrame(FlexItem.appContext,this,id);
		}else if(type.compareTo(FlexItem.keyBarcodeType) == 0){
			item = new DialogItem(FlexItem.appContext,this,id);
		}else if(type.compareTo(FlexItem.keyAdmobType) == 0){
			item = new AdBannerItem(FlexItem.appContext,this,id);
		}else if(type.compareTo(FlexItem.keyBlackboardType) == 0){
			item = new CanvasItem(FlexItem.appContext,this,id);
		}else if(type.compareTo(FlexItem.keyChat) == 0){
			item = new ChatView(FlexItem.appContext,this,id);
		}
		else{
			item = DynamicActivity.instance.createItem(id, type,this);
			if(item==null)
				return item;
		}
		// Only newly created items reach this point; the early returns above keep existing items
		// from being added twice.
		addItem(item);
		return item;
	}
	/**
	 * Unlike createItem, a relative layout here always becomes a new ScrollItem, and an unknown
	 * type yields null instead of going to DynamicActivity. A new item is registered, given its
	 * JSON data and placed under parent's id. An existing item with the same Id is returned
	 * without calling setDataJson.
	 */
	public FlexItem createItemFromJson(com.google.gson.JsonObject node,ScrollItem parent){
		FlexItem item = null;
		int id = node.get("Id").getAsInt();
		String type= node.get("Type").getAsString();

		item = findItemById(id);
		if(item!=null)
			return item;

		if (type.compareTo(FlexItem.keyLabelType) == 0){
			item = new AutoFitTextItem(FlexItem.appContext,this,id);
		}else if(type.compareTo(FlexItem.keyEditboxType) == 0){
			item = new TextField(FlexItem.appContext,this,id);
		}else if(type.compareTo(FlexItem.keyComboboxType) == 0){
			item = new DropdownItem(FlexItem.appContext,this,id);
		}else if(type.compareTo(FlexItem.keyButtonType) == 0){
			item = new ImageButtonItem(FlexItem.appContext,this,id);
		}else if (type.compareTo(FlexItem.keyLabelButtonType) == 0){	
			item = new LabelItem(FlexItem.appContext,this,id);
		}else if (type.compareTo(FlexItem.keyTreeType) == 0){
			item = new TableGridView(FlexItem.appContext,this,id);
		}else if (type.compareTo(FlexItem.keyDateTimeType) == 0){	
			item = new DateField(FlexItem.appContext,this,id);
		}else if (type.compareTo(FlexItem.keyRelativeLayoutType) == 0){
			item = new ScrollItem(FlexItem.appContext,this,id);
		}else if(type.compareTo(FlexItem.keyPictureType) == 0){
			item = new ImageItem(FlexItem.appContext,this,id);
		}else if(type.compareTo(FlexItem.keySnapshotType) == 0){
			item = new ImagePickerItem(FlexItem.appContext,this,id);
		}else if(type.compareTo(FlexItem.keyVideoRecordType) == 0){
			item = new AudioRecordItem(FlexItem.appContext,this,id);
		}else if(type.compareTo(FlexItem.keyTimerType) == 0){
			item = new TimerItem(FlexItem.appContext,this,id);
		}else if(type.compareTo(FlexItem.keyCheckboxType) == 0){
			item = new CheckListItem(FlexItem.appContext,this,id);
		}else if(type.compareTo(FlexItem.keyMapType) == 0){
			item = new MapItem(FlexItem.appContext,parentItem,id);
		}else if(type.compareTo(FlexItem.keyAudioType) == 0){
			item = new AudioItem(FlexItem.appContext,this,id);
		}else if(type.compareTo(FlexItem.keyVideoType) == 0){
			item = new VideoRecorderItem(FlexItem.appContext,this,id);
		}else if(type.compareTo(FlexItem.keyWebviewType) == 0){
			item = new WebItemView(FlexItem.appContext,this,id);
		}else if(type.compareTo(FlexItem.keyFrameLayoutType) == 0){
			item = new PageFrame(FlexItem.appContext,this,id);
		}else if(type.compareTo(FlexItem.keyBarcodeType) == 0){
			item = new DialogItem(FlexItem.appContext,this,id);
		}else if(type.compareTo(FlexItem.keyAdmobType) == 0){
			item = new AdBannerItem(FlexItem.appContext,this,id);
		}else if(type.compareTo(FlexItem.keyBlackboardType) == 0){
			item = new CanvasItem(FlexItem.appContext,this,id);
		}else if(type.compareTo(FlexItem.keyChat) == 0){
			item = new ChatView(FlexItem.appContext,this,id);
		}
		
		if(item!=null){
			addItem(item);
			item.setDataJson(node);
			item.setRelativeLayoutId(parent.getId());
		}
		return item;
	}

	/**
	 * Reconciles the page with the LAYOUTS node. Example: the page has items 3 and 5 and the XML
	 * lists 5 and 7. Item 5 is reused, item 7 is created, and item 3, whose id is left in removed,
	 * is removed after the loop.
	 */
	public void loadLayouts(Node node,boolean bwc){
		Vector<String> removed = new Vector<String>();
		if(items!=null)
			for (int i=0;i<items.size();i++){
				FlexItem ei = (FlexItem) items.elementAt(i);
				removed.add(""+ei.getId());
			}

		NodeList nl = node.getChildNodes();
		// Every child is read as an item element, so it must carry the Id, Name, RelativeLayoutId
		// and Type attributes.
		for (int i=0;i<nl.getLength();i++){
			Node current  = nl.item(i);
			NamedNodeMap current_attributes = 
				current.getAttributes();
			int id = 0;
			id=Integer.parseInt(current_attributes.getNamedItem("Id").getNodeValue());
			String name = current_attributes.getNamedItem("Name").getNodeValue();
			int parentId = Integer.parseInt(current_attributes.getNamedItem("RelativeLayoutId").getNodeValue());
			// Only the parent id goes through the item id map. createItem and the removed list use
			// the raw XML id.
			int mappedParentId= IdMapper.getInstance().getMapped(IdMapper.itemIds, parentId);
			String type = current_attributes.getNamedItem("Type").getNodeValue();
			String subObject="";
			if(current.getAttributes().getNamedItem("SubObjectMode")!=null)
				subObject = current.getAttributes().getNamedItem("SubObjectMode").getNodeValue();

			removed.remove(""+id);
			FlexItem item = createItem(id, type,current);
			if(item!=null){
				item.name = name;
				item.setRelativeLayoutId(mappedParentId);
				// In bwc mode, a relative layout with no layout or with parent -1 is sized to the
				// full screen instead of reading its bounds from XML. Every other item reads its
				// layout from the node.
				if(bwc && item.type.compareTo(FlexItem.keyRelativeLayoutType)==0 && (item.relativeLayout==null || item.relativeLayoutId==-1))
						item.setBounds(0,0,DynamicActivity.instance.getScreenWidth(),DynamicActivity.instance.getScreenHeight());
				else
					item.readLayoutXml(current);
			}
		}
		for (int i=0;i<removed.size();i++){
			removeItemById(Integer.parseInt(removed.elementAt(i)));
		}

	}
	/**
	 * With bwc the parse waits until refreshData calls parseRoot(true); without it the items are
	 * built now.
	 */
	public void attachRoot(Node root,boolean bwc) {
		rootNode = root;
		if(!bwc)
			parseRoot(bwc);
	}

	/**
	 * Sections are handled in document order, and loadData only fills items that already exist. A
	 * DATA section placed before LAYOUTS may therefore find nothing to fill.
	 */
	public void parseRoot(boolean bwc){
		try{
			if(!loaded && rootNode!=null){
				NodeList nl = rootNode.getChildNodes();
				for (int i=0;i<nl.getLength();i++){
					Node current = nl.item(i);
					if (current.getNodeName().compareTo("LAYOUTS")==0){
						loadLayouts(current,bwc);	
					}else if (current.getNodeName().compareTo("DATA")==0){
						loadData(current);			
					}else if (current.getNodeName().compareTo("EVENTS")==0){
						readEvents(current);
					}else if (current.getNodeName().compareTo("PROPERTIES")==0){
						readPropertiesXml(current);
					}
				}
				rootNode=null;
				loaded=true;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Forces the deferred parse, with bwc true, before the normal refresh runs.
	 */
	@Override
	public void refreshData() {
		if (!loaded) {
			parseRoot(true);
		}
		super.refreshData();
	}

	@Override
	public int getWrapContentHeight() {
		return super.getWrapContentHeight();
	}
	/**
	 * Each Id is mapped through the item id map before lookup, and children whose item is not on
	 * the page are skipped.
	 */
	public void loadData(Node node){
		NodeList nl = node.getChildNodes();
		for (int i=0;i<nl.getLength();i++){
			Node current  = nl.item(i);
			NamedNodeMap current_attributes = 
				current.getAttributes();
			int id = 0;
			id=Integer.parseInt(current_attributes.getNamedItem("Id").getNodeValue());
			int mappedItemId= IdMapper.getInstance().getMapped(IdMapper.itemIds, id);

			FlexItem item = findItemById(mappedItemId);
			if(item!=null){
				item.readXml(current);
			}
		}
	}
}
