/*
 * Asks ServiceManager whether new content is available and turns the XML reply into ON_TRUE,
 * ON_FALSE or ON_ERROR events. execute reads the Run Mode property and decides whether to start
 * the check, using DynamicActivity.EventRegistry so that the once-only modes start it a single
 * time. This object then serves as the HttpCallback: onHttpConnect fires ON_START, onError fires
 * ON_ERROR, and onReturn parses the reply through UpdateResponse.
 */
package app.actions;

import android.content.Context;
import android.util.Log;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.interfaces.HttpCallback;
import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.EventBinding;
import com.quaberix.flexcoder2.items.ItemInput;
import com.quaberix.flexcoder2.managers.ServiceManager;

import java.io.ByteArrayInputStream;
import java.io.Serializable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpdateCheck extends Action implements HttpCallback {

	private enum RunMode {
		NONE,
		ALWAYS,
		ONCE_ON_GO_FOREGROUND,
		ONCE_ON_OPEN_APPLICATION,
	}

	public UpdateCheck(Context context, int id) {
		super(context, id, IS_CONTENT_UPDATE_AVAILABLE);
	}
	
	/**
	 * Turns text such as "Once on open application" into ONCE_ON_OPEN_APPLICATION by swapping
	 * spaces for underscores and upper-casing with the English locale, so the default locale's
	 * case rules cannot change letters. Null or unknown text falls back to NONE.
	 */
	private RunMode parseRunMode(String mode) {
		RunMode rmode = null;
		try {
			rmode = RunMode.valueOf(mode.replaceAll(" ", "_").toUpperCase(java.util.Locale.ENGLISH));
		} catch (Exception e) {
			rmode = RunMode.NONE;
		}
		return rmode;
	}
	
	private static class UpdateResponse implements Serializable {
        public String status;

        static UpdateResponse parse (byte[] xml) {
        	UpdateResponse response = new UpdateResponse ();
        	response.status = null;
        	
        	response.parseXml(response, xml);
        	return response;
        }

        /**
         * Status ends as "-1" unless the FLEXCODER element has a CONTENTAVAILABLE child carrying
         * all of Status, ErrorPublicDesc and ErrorCode. An empty reply, a parse failure, a missing
         * FLEXCODER element or a missing attribute each skip or throw past the assignment at the
         * loop's end, leaving isErrorOccured true. With several CONTENTAVAILABLE children, the
         * last one's Status wins.
         */
        private void parseXml(UpdateResponse data, byte[] response) 
        {
        	boolean isErrorOccured = true;
        	
        	if (response != null && response.length > 0) {

        		String xmlText = new String(response);
        	
        		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        		try {
        			// refuse DOCTYPE declarations so no external entities are resolved
        			docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        		} catch (Exception e) {
        		}
        		try {
        			//Using factory get an instance of document builder
        			DocumentBuilder db = docBuilderFactory.newDocumentBuilder();
        			//parse using builder to get DOM representation of the XML file
        			Document dom = db.parse(new ByteArrayInputStream(response));
                
        			Node docElement = dom.getElementsByTagName("FLEXCODER").item(0);
        			NodeList list = docElement.getChildNodes();
                
        			int total = list.getLength();
        			// only counts as found once the whole list was read without error
        			boolean statusMissing = true;
        			for(int i = 0; i < total; i++) 
        			{
        				Node node = list.item(i);
        				if (node.getNodeName().compareTo("CONTENTAVAILABLE") == 0) 
        				{
        					data.status = node.getAttributes().getNamedItem("Status").getNodeValue();
        					node.getAttributes().getNamedItem("ErrorPublicDesc").getNodeValue();
        					node.getAttributes().getNamedItem("ErrorCode").getNodeValue();
                    	
        					statusMissing = false;
        				}
        			}
        			isErrorOccured = statusMissing;
        		} catch (Exception pce) {
        		}
        	}
            
            if (isErrorOccured || data.status == null) {
            	data.status = "-1";
            }
        }
	}

	@Override
	public void init() {
		EventBinding event = null;
		
		event = new EventBinding(context, EventBinding.ON_TRUE);
		events.add(event);
		event = null;
		
		event = new EventBinding(context, EventBinding.ON_FALSE);
		events.add(event);
		event = null;		

		event = new EventBinding(context, EventBinding.ON_ERROR);
		events.add(event);
		event = null;
		
		event = new EventBinding(context, EventBinding.ON_START);
		events.add(event);
		event = null;
	}

	@Override
	public String execute() {
		
		try {
			// A missing Run Mode property makes getValue throw; the catch prints the error and no
			// check starts.
			ItemInput item = getProperty("Run Mode");
			RunMode runMode = parseRunMode(item.getValue());
			
			boolean isRun = false;
			String key = null;
			
			// NONE has no case here, so isRun stays false and no check starts. The once-only modes
			// also need their activity flag set. The first execution that finds the key absent
			// records it, so later executions with the same key skip the check.
			switch (runMode)
			{
			case ONCE_ON_OPEN_APPLICATION:
				if (DynamicActivity.isActive) {
					key = DynamicActivity.EventRegistry.openEvent;
					if (DynamicActivity.EventRegistry.hasEvent(key) == false) {
						DynamicActivity.EventRegistry.addEvent(key);
						isRun = true;
					}
				}
				break;
			
			case ONCE_ON_GO_FOREGROUND:
				if (DynamicActivity.isInteractive) {
					key = DynamicActivity.EventRegistry.foregroundEvent;
					if (DynamicActivity.EventRegistry.hasEvent(key) == false) {
						DynamicActivity.EventRegistry.addEvent(key);
						isRun = true;
					}
				}
				break;
				
			case ALWAYS:
				isRun = true;
				break;
			}
			
			key = null;
			
			if (isRun) {
				// Passes this object as the callback, so the outcome is reported through the
				// HttpCallback methods below rather than as execute's return value.
				ServiceManager.getInstance().checkContentUpdate(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	@Override
	public void onError(Exception e, boolean isTimeout) {
		fireEvent(EventBinding.ON_ERROR);
	}

	@Override
	public void onHttpConnect(String urlString) {
		fireEvent(EventBinding.ON_START);
	}

	@Override
	public void onReturn(byte[] response) {
		// A null or empty reply returns without firing any event.
		if (response == null || response.length <= 0)
			return;
		
		
		UpdateResponse result = UpdateResponse.parse(response);
		Log.e("IsConUpdateAva-onReturn", "Status => " + (result.status != null ? result.status : "null"));
		
		// status cannot be null here because parseXml replaces null with "-1". "1" fires ON_TRUE
		// and "0" fires ON_FALSE; anything else, including that "-1", fires ON_ERROR.
		if (result.status.equalsIgnoreCase("1"))
			fireEvent(EventBinding.ON_TRUE);
		else if (result.status.equalsIgnoreCase("0"))
			fireEvent(EventBinding.ON_FALSE);
		else
			fireEvent(EventBinding.ON_ERROR);
	}
	
	

}
