/*
 * Describes where a value comes from: fixed text, a named property of an item on a page, or the
 * result of an Action. Loading from XML or JSON stores only page and item ids, and resolve turns
 * them into objects through the page controller. The getters, writeXml and toString call resolve
 * first. getValue and getRawValue then return the text, ask the item for the property, or execute
 * the action according to inputType.
 */
package com.quaberix.flexcoder2.items;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quaberix.flexcoder2.activities.DynamicActivity;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ItemInput{
	/**
	 * The three input kinds; any other inputType makes getValue and getRawValue return null.
	 */
	public static int TYPE_TEXT=1;
	public static int TYPE_PROPERTY=2;
	public static int TYPE_ACTION=3;

	public FlexItem object;
	private Page page;
	public String property;
	public String text;
	public Action action;

	public int inputType=TYPE_PROPERTY;
	/**
	 * pageId and objectId are -1 when unset; while set, resolve overwrites page and object from
	 * them on each call.
	 */
	public int pageId;
	public int objectId;
	/**
	 * Read and written with the XML and JSON, but not used to look anything up here.
	 */
	public String propertyName="";

	public ItemInput(){}

	public ItemInput(Page page,FlexItem object,String property){
		configure(TYPE_PROPERTY, page, object,property,null, null);
	}

	public ItemInput(String text){
		setText(text);
	}
	
	public FlexItem getObject(){
		resolve();
		return object;
	}
	
	/**
	 * Clears every source field and id, then fills only those of the chosen type; ids stay -1 so
	 * resolve keeps the given page and object. propertyName is left as is.
	 */
	public void configure(int type,Page page,FlexItem object,String property,String text,Action action){
		inputType=type;

		this.page=null;
		pageId=-1;

		this.object=null;
		objectId=-1;

		this.property="";
		this.text=null;
		this.action=null;

		if(inputType==TYPE_TEXT){
			this.text=text;
		}else if(inputType==TYPE_PROPERTY){
			this.page=page;
			this.pageId=-1;

			this.object=object;
			this.objectId=-1;

			this.property=property;
		}else if(inputType==TYPE_ACTION){
			this.action=action;
		}
	}
	
	/**
	 * Copies references, so the copy shares the same page, item and action objects.
	 */
	public ItemInput(ItemInput prototype){
		this.inputType=prototype.inputType;
		this.page=prototype.page;
		this.pageId=prototype.pageId;
		this.object=prototype.object;
		this.objectId=prototype.objectId;
		this.property=prototype.property;
		this.text=prototype.text;
		this.action=prototype.action;
		this.propertyName=prototype.propertyName;
	}
	
	public String getValue(){
		resolve();
		if(inputType==TYPE_TEXT) return text;
		else if(inputType==TYPE_PROPERTY){
			if(object!=null) return object.getProperty(property);
			else return null;
		}else if(inputType==TYPE_ACTION){
			return action.execute();
		}else return null;
	}

	/**
	 * Same as getValue, except a property is read through getPropertyValue instead of getProperty.
	 */
	public String getRawValue(){
		resolve();
		if(inputType==TYPE_TEXT) return text;
		else if(inputType==TYPE_PROPERTY){ 
			if(object!=null) return object.getPropertyValue(property);
			else return null;
		}else if(inputType==TYPE_ACTION){
			return action.execute();
		}else return null;
	}
	
	/**
	 * Switches to text without clearing the page, item or action fields.
	 */
	public void setText(String text){
		this.text=text;
		this.inputType=TYPE_TEXT;
	}
	
	public Element writeXml(Document document,Element element){
		element.setAttribute("InputType","" + inputType);
		element.setAttribute("PropertyName",propertyName);
		if(inputType==TYPE_PROPERTY){
			// Ids are written from the resolved objects, not from pageId and objectId.
			resolve();
			if(page!=null) element.setAttribute("PageId","" + page.getId());

			if(object!=null) element.setAttribute("ObjectId","" + object.getId());

			if(property==null) return element;
			element.setAttribute("Property",property);
		}else if(inputType==TYPE_TEXT){
			element.setAttribute("Text",text);
		}else if(inputType==TYPE_ACTION){
			action.writeAction(document, element);
		}
		return element;
	}
	
	public void readXml(Node node){
		Node attribute=node.getAttributes().getNamedItem("InputType");
		if(attribute!=null) inputType=Integer.parseInt(attribute.getNodeValue());

		attribute=node.getAttributes().getNamedItem("PropertyName");
		if(attribute!=null) propertyName=attribute.getNodeValue();
		
		// Name is read after PropertyName, so when both are present Name wins.
		attribute=node.getAttributes().getNamedItem("Name");
		if(attribute!=null) propertyName=attribute.getNodeValue();

		if(inputType==TYPE_PROPERTY){

			attribute=node.getAttributes().getNamedItem("PageId");
			if(attribute!=null) pageId=Integer.parseInt(attribute.getNodeValue());

			attribute=node.getAttributes().getNamedItem("ObjectId");
			if(attribute!=null){
				objectId=Integer.parseInt(attribute.getNodeValue());
				// page is usually still null while loading; resolve then looks the item up later
				// from objectId.
				if(page!=null) object=page.findItemById(objectId);
			}

			attribute=node.getAttributes().getNamedItem("Property");
			if(attribute!=null) property=attribute.getNodeValue();

		}else if(inputType==TYPE_TEXT){
			attribute=node.getAttributes().getNamedItem("Text");
			if(attribute!=null) text=attribute.getNodeValue();

		}else if(inputType==TYPE_ACTION){
			NodeList actions=node.getChildNodes();
			for(int i=0;i<actions.getLength();i++){
				Node actionNode=actions.item(i);
				// Each ACTION child replaces the previous action, so the last one decides; a last
				// one of unknown type leaves action null.
				if(actionNode.getNodeName().compareTo("ACTION")!=0) continue;

				action=Action.create(null, 0, actionNode.getAttributes().getNamedItem("Type").getNodeValue());
				if(action==null) continue;
				action.loadXml(actionNode);
			}
		}
	}
	
	public void fromJson(JsonObject data){
		// InputType and PropertyName must be present; the other keys are optional.
		inputType = data.get("InputType").getAsInt();
		propertyName= data.get("PropertyName").getAsString();

		if(inputType == TYPE_PROPERTY){
			if(data.get("PageId") != null)
				pageId = data.get("PageId").getAsInt();

			if(data.get("ObjectId")!=null){
				objectId = data.get("ObjectId").getAsInt();
				if(page != null) object = page.findItemById(objectId);
			}
			if(data.get("Property") != null)
				property = data.get("Property").getAsString();
		}else if(inputType == TYPE_TEXT){
			if(data.get("Text")!=null) text = data.get("Text").getAsString();
		}else if(inputType == TYPE_ACTION){
			JsonElement actions=data.get("Action");
			// Only an object under Action is read; an unknown Type returns early and leaves action
			// null.
			if(actions instanceof JsonObject){
				JsonObject action=(JsonObject)actions;
				this.action = Action.create(null, 0, action.get("Type").getAsString());
				if(this.action==null) return;
				this.action.loadJson(action);
			}
		}
	}
	
	public Page getPage(){
		resolve();
		return page;
	}
	
	public void resolve(){
		// Example: objectId 7, when not found on the page with pageId 3, is searched on every
		// page; ids of 0 or below are only looked for on the resolved page.
		if(pageId!=-1) page=DynamicActivity.instance.pageController.findPageById(pageId);
		if(objectId!=-1){
			if(page!=null) object=page.findItemById(objectId);
			if(object==null){//not on the page: look it up across all pages
				if(objectId>0){
					object=DynamicActivity.instance.pageController.findItemOnAnyPage(objectId);
				}
			}
		}
	}
	
	@Override
	public String toString(){
		resolve();
		String response="";
		// Text inputs return the text itself, which may be null; unknown types return an empty
		// string.
		if(inputType==TYPE_TEXT) return text;
		else if(inputType==TYPE_PROPERTY){
			if(page!=null) response+=(page.toString()+" | ");
			if(object!=null) response+=(object.toString()+" | ");
			if(property!=null) response+=(property+" | ");

			// Parts are joined with " | " and the trailing separator removed, so page and property
			// alone give "<page> | <property>"; with no parts the result is "err".
			if(response.length()<3) return "err";
			response=response.substring(0,response.length()-3);
		}else if(inputType==TYPE_ACTION){
			if(action==null) return "No action";
			else{
				return action.toString();
			}
		}else return response;
		
		return response;
	}
}
