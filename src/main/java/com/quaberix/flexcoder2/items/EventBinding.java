/*
 * Holds the ordered list of actions bound to one named event and keeps it in step with XML and
 * JSON project data. The constructor draws a fresh event id from IdMapper. The list is then filled
 * either by addActionsFromJson or by readXml. Both build actions through Action.create and pass
 * them through addAction, which links each action back to this binding. writeXml saves the list
 * and runActions executes it in order. hasLaterBlockingAction looks ahead in the same list for
 * page-changing actions.
 */
package com.quaberix.flexcoder2.items;

import android.content.Context;

import com.quaberix.flexcoder2.managers.IdMapper;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EventBinding{
	/**
	 * Event type names a caller can pass as the constructor's type string. writeXml writes the
	 * chosen string verbatim as the Type attribute.
	 */
	public static String ON_ANNOTATION_OPEN = "On Annotation Open";
	public static String ON_ANNOTATION_CLOSE = "On Annotation Close";
	public static String ON_MARKER_TOUCH = "On Marker Touch";
	public static String ON_CLOSE = "On Close";
	public static String ON_OPEN = "On Open";
	public static String ON_TEXT_CHANGE = "On Text Change";
	public static String ON_TRUE = "On True";
	public static String ON_FALSE = "On False";
	public static String ON_LOOP = "On Loop";
	public static String ON_START = "On Start";
	public static String ON_STOP = "On Stop";
	public static String ON_PAUSE = "On Pause";
	public static String ON_RESUME = "On Resume";
	public static String ON_PREPARED = "On Prepared";
	public static String ON_FINISH = "On Finish";
	public static String ON_SUCCESS = "On Success";
	public static String ON_HELP = "On Help";
	public static String ON_FAILED  = "On Failed";
	public static String ON_ERROR = "On Error";
	public static String ON_MESSAGE = "On Message";
	public static String ON_LOGOUT = "On Logout";
	public static String ON_EXPIRE_TIME_ACTIVE = "On ExpireTime Active";
	public static String ON_BACK_BUTTON_PRESSED = "On Back Button Pressed";
	public static String ON_DOUBLE_CLICK = "On Double Click";
	public static String ON_PAGE_FINISHED = "On Page Finished";
	public static String ON_URL_LOADING_BEFORE = "On Url Loading Before";
	public static String ON_POSITIVE_CLICK = "On Positive Click";
	public static String ON_NEGATIVE_CLICK = "On Negative Click";
	public static String ON_OPEN_FRAME = "On Open Frame";
	public static String ON_BACK_FRAME = "On Back Frame";
	public static String ON_LOAD = "On Load";
	public static String ON_CLEAR_FRAME = "On Clear Frame";
	public static String ON_LOAD_BEGIN = "On Load Begin";
	public static String ON_PAGE_SELECTED = "On Page Selected";
	
	public static String ON_UNLOAD = "On Unload";
	public static String ON_PUSH_ACTIVE_STATE = "On Push Active State";
	public static String ON_PROPERTY_CHANGE = "On Property Change";
	public static String ON_PUSH_PASSIVE_STATE = "On Push Passive State";
	public static String ON_FOCUS = "On Focus";
	public static String ON_SMS_RECEIVED = "On SMS Received";
	public static String OFF_FOCUS = "Off Focus";
	public static String ON_NFC_RECEIVED = "On NFC Received";
	public static String ON_TOUCH = "On Touch";
	public static String ON_CALL_STATE_CHANGED = "On Call State Changed";
	public static String ON_SEARCH_CLICK = "On Search Click";
	public static String ON_CAPTURE_BARCODE = "On Capture Barcode";
	public static String ON_DONE_CLICK = "On Done Click";
	public static String ON_LONG_CLICK = "On Long Click";
	public static String ON_SEND_CLICK = "On Send Click";
	public static String ON_SHAKE = "On Shake";
	public static String ON_SELECTED_CHANGE  = "On Selected Change";
	public static String ON_ANIMATION_START = "On Animation Start";
	public static String ON_CHANGE = "On Change";
	public static String ON_ANIMATION_END = "On Animation End";
	public static String ON_IMAGE_SELECTED = "On Image Selected";
	public static String ON_CONNECTION_CHANGED = "On Connection Changed";
	public static String ON_MESSAGE_DELETE = "On Message Delete";
	public static String ON_POWER_CONNECTION_CHANGED = "On Power Connection Changed";
	public static String ON_MESSAGE_REDIRECT = "On Message Redirect";
	public static String ON_NO_PROVIDER = "On No Provider";
	public static String ON_ATTACHMENT_SELECTED = "On Attachment Selected";
	public static String ON_FORMATING = "On Formating";
	public static String ON_ITEM_SELECTED = "On Item Selected";
	public static String ON_BEACON_SERVICE_CONNECT = "On Beacon Service Connect";
	public static String ON_REFRESH = "On Refresh";

	public static String DID_ENTER_REGION = "Did Enter Region";
	public static String ON_SWIPE_RIGHT = "On SwipeRight";
	public static String DID_EXIT_REGION = "Did Exit Region";
	public static String ON_SWIPE_LEFT = "On SwipeLeft";
	public static String DID_DETERMINE_STATE_FOR_REGION = "Did Determine State For Region";
	public static String ON_SWIPE_TOP = "On SwipeTop";
	public static String DID_RANGE_BEACONS_IN_REGION = "Did Range Beacons In Region";
	public static String ON_SWIPE_BOTTOM = "On SwipeBottom";
	public Context context;
	public int eventId;
	/**
	 * Set only by the constructor; there is no setter, so it stays fixed for the binding's life.
	 */
	private String type;
	/**
	 * Created lazily by addAction and replaced wholesale by readXml. A null list is treated as
	 * empty by getActionCount, writeXml and runActions.
	 */
	public Vector<Action> actions;
	/**
	 * The id comes from the shared event id pool. readXml never restores the Id attribute that
	 * writeXml saves.
	 */
	public EventBinding(Context c,String t){
		this.context=c;
		eventId = IdMapper.getInstance().nextId(IdMapper.eventIds);
		type=t;
	}
	public int getActionCount(){
		if(actions!=null)
			return actions.size();
		else
			return 0;
	}
	/**
	 * Appends rather than replaces, so existing actions stay in front. A missing or non-array
	 * Actions entry is ignored and non-object elements are skipped. A type that Action.create
	 * returns null for is dropped. Each action is created with id 0 and then filled by loadJson.
	 */
	public void addActionsFromJson(com.google.gson.JsonObject jobj){
		if(jobj.get("Actions")!=null){
			com.google.gson.JsonElement jactions= jobj.get("Actions");
			if(jactions != null && jactions instanceof com.google.gson.JsonArray){
				for(com.google.gson.JsonElement a:(com.google.gson.JsonArray)jactions){
					if(a instanceof com.google.gson.JsonObject){
						com.google.gson.JsonObject action=(com.google.gson.JsonObject)a;
						Action addAction = Action.create(context, 0, action.get("Type").getAsString());
						if(addAction!=null){
							addAction.loadJson(action);
							addAction(addAction);
						}

					}

				}
			}
		}
	}
	/**
	 * The list is created even when ac is null, so a null argument turns a null list into an empty
	 * one. A non-null action is linked to this binding before it is appended, and duplicates are
	 * allowed.
	 */
	public void addAction(Action ac){
		if(actions==null)
			actions = new Vector<Action>();
		if(ac!=null){
			ac.setEvent(this);
			actions.add(ac);
		}

	}
	/**
	 * A binding without actions writes nothing at all. Otherwise one EVENT element carrying Id and
	 * Type is appended to parent, and the actions write themselves inside it in list order.
	 */
	public void writeXml(Document doc, Element parent) {
		if(actions!=null && actions.size()>0){
			Element element = doc.createElement("EVENT");
			element.setAttribute("Id", eventId+"");
			element.setAttribute("Type", type);
			parent.appendChild(element);
			for(int i=0;i<actions.size();i++)
				actions.elementAt(i).writeAction(doc,element);
		}
	}
	/**
	 * Discards the current actions and rebuilds the list from ACTION children, using their Type
	 * attribute to pick the class. Children with other names, such as whitespace text nodes, are
	 * skipped.
	 */
	public void readXml(Node parent) {
		actions = new Vector<Action>();
		NodeList nl = parent.getChildNodes();
		for(int i=0;i<nl.getLength();i++){
			Node  child  = nl.item(i);
			if(child.getNodeName().compareTo("ACTION")==0){ 
				String actionType =	child.getAttributes().getNamedItem("Type").getNodeValue();
				Action addAction = null;
				addAction = Action.create(context, 0, actionType);
				if(addAction!=null){
					addAction.loadXml(child);
				}
				// Runs even when create returned null; addAction ignores null, so actions of
				// unknown type are dropped.
				addAction(addAction);
			}
		}
	}

	/**
	 * Returns true whenever the list is non-empty, even if every entry is null, and false for a
	 * null or empty list. Each action receives the triggering item as its source just before it
	 * executes.
	 */
	public boolean runActions(FlexItem sourceItem){
		if(actions!=null && actions.size()>0){
			for(int k=0;k<actions.size();k++){
				Action a = actions.elementAt(k);
				if(a!=null){
					a.setSourceItem(sourceItem);
					a.execute();
				}
			}
			return true;
		}else{
			return false;
		}
	}
	public String getType(){
		return type;
	}
	/**
	 * Scans only the actions after a for OPEN_PAGE or BACK_PAGE. If a is not in the list, indexOf
	 * gives -1 and the scan starts at 0, so the whole list is checked. Example: [X, a, OPEN_PAGE]
	 * returns true, while [OPEN_PAGE, a] returns false.
	 */
	public boolean hasLaterBlockingAction(Action a){
		boolean result=false;
		if(actions!=null && a!=null){
			int start = actions.indexOf(a);
			for(int i=start+1;i<actions.size();i++){
				a = actions.elementAt(i);
				if(a.actionType.compareTo(Action.OPEN_PAGE)==0 ||
				   a.actionType.compareTo(Action.BACK_PAGE)==0){
				   result = true;
				   break;
				}
			}
		}
		return result;
	}
}
