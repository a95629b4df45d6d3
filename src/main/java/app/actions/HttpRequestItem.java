/*
 * Loads data from one or more web services described by a query XML and saves each parsed response
 * table through the SQL manager. refreshData gets the XML from the config manager, fires the start
 * event and passes it to sendXmlRequests. That method starts one asynchronous request per service
 * node, or returns false on a SOAP node so the service manager loads the XML instead. Each
 * request's handler is keyed to its table id in handlerIds. completeHandler and removeHandler
 * drain that map, and when it empties the collected tables are saved and onReturn or onError
 * fires. Connect, return and error callbacks are also forwarded to an optional HttpCallback
 * listener.
 */
package app.actions;

import android.content.Context;

import app.data.Base64;
import app.data.WebService;
import app.data.WebServiceMethod;
import app.data.WebServiceParam;

import com.quaberix.flexcoder.http.AsyncHttpResponseHandler;
import com.quaberix.flexcoder.http.HTTPManager;
import com.quaberix.flexcoder.http.PostRequestParams;
import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.interfaces.HttpCallback;
import com.quaberix.flexcoder2.items.Action;
import app.data.DataTable;
import com.quaberix.flexcoder2.items.EventBinding;
import com.quaberix.flexcoder2.items.ItemInput;
import com.quaberix.flexcoder2.items.TextField;
import com.quaberix.flexcoder2.managers.ServiceManager;
import com.quaberix.flexcoder2.managers.SqlManager;
import com.quaberix.flexcoder2.managers.SystemHelper;
import com.quaberix.flexcoder2.managers.WebServiceHelper;
import com.quaberix.flexcoder2.managers.XmlConfigManager;
import com.quaberix.flexcoder2.tools.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HttpRequestItem extends Action implements HttpCallback {
	
	/**
	 * Multipart boundary shared by the Content-Type header in buildHeaders and the FORM-DATA body
	 * built in sendXmlRequests; both must use the same value or the receiver cannot split the
	 * parts.
	 */
	private static String formBoundary = "----WebKitFormBoundary7MA4YWxkTrZu0gW";
	/**
	 * Property name whose boolean value is passed to the query builder as the forced flag.
	 */
	private static String isForcedKey = "IsForced";
	
	public HttpRequestItem(Context context, int id) {
		super(context, id, Action.LOAD_DATA);
	}
	
	/**
	 * Optional receiver of forwarded connect, return and error callbacks; when null, only this
	 * action's own events fire.
	 */
	HttpCallback httpListener;
	
	/**
	 * A null XML fires the expire-time event if one is bound, otherwise the finish event; an empty
	 * XML does nothing. Exceptions are swallowed and the method returns null on every path.
	 */
	public String refreshData(boolean isForced){
		try{
			
			String xml = XmlConfigManager.getInstance().buildQueryXml(properties, isForced);
			if(xml != null){
				if(xml.compareTo("") != 0){
					fireEvent(EventBinding.ON_START);
					xml = XmlConfigManager.getInstance().buildQueryXml(properties, isForced);
					// sendXmlRequests returns false only when it meets a SOAP node, and the
					// service manager then loads the whole XML with this object as its callback.
					if(!sendXmlRequests(xml)){	
						ServiceManager.getInstance().loadData(xml, this);
					}
				}
			}else{
				if(hasEventValue(EventBinding.ON_EXPIRE_TIME_ACTIVE))
					fireEvent(EventBinding.ON_EXPIRE_TIME_ACTIVE);
				else
					fireEvent(EventBinding.ON_FINISH);
			}
			
		}catch(Exception exx){}
	
		return null;
	}
	/**
	 * Drops a handler that finished without a table. If it was the last outstanding one and the
	 * batch has failed, the error is reported; tables collected so far are not saved on this path.
	 */
	public void removeHandler(AsyncHttpResponseHandler handler){
		if(handler != null && handlerIds.containsKey(handler)){
			handlerIds.remove(handler);
			if(handlerIds.size() == 0 && failed)
				onError(null, false);
		}
		
	}
	/**
	 * Records a handler's parsed table under its table id, or marks the batch failed when the
	 * table is null. Handlers not in handlerIds are ignored, so each one counts once. When the
	 * last handler completes, every collected table is saved, even after a failure, and then
	 * onError or onReturn is raised.
	 */
	public void completeHandler(AsyncHttpResponseHandler handler, DataTable result){
		if(handler != null && handlerIds.containsKey(handler)){
			if(result != null)
				results.put(handlerIds.get(handler), result);
			else
				failed = true;
			
			handlerIds.remove(handler);
			if(handlerIds.size() == 0){
				
				if(failed){
					
					if(results != null){
						Set<Integer> keys = results.keySet();
						for(Integer key : keys){
							SqlManager.getInstance().saveTable(key.intValue(), results.get(key));
						}
					}
					onError(null, false);
				}
				else
				{	
					if(results != null)
					{
						Set<Integer> keys = results.keySet();
						for(Integer key : keys){
							SqlManager.getInstance().saveTable(key.intValue(), results.get(key));
						}
						onReturn(null);
					}
				}
			}
		}
	}
	
	/**
	 * Tables parsed in the current batch, keyed by table id; a later response for the same id
	 * replaces the earlier table.
	 */
	Hashtable<Integer, DataTable> results;
	/**
	 * Outstanding requests of the current batch, each mapped to the table id it fills; the batch
	 * ends when this map becomes empty.
	 */
	Hashtable<AsyncHttpResponseHandler,Integer> handlerIds;
	public void setListener(HttpCallback listener){
		httpListener = listener;
	}
	
	/**
	 * Set when any request in the batch fails, and reset at the start of sendXmlRequests.
	 */
	boolean failed = false;
	
	/**
	 * Always adds the fixed User-Agent and a JSON Accept header. Content-Type is added only for
	 * the three known header types, and Authorization only when credentials are non-empty. Every
	 * parameter whose type is the header key is appended last. For example, JSON type with null
	 * credentials gives three headers plus any header parameters.
	 */
	public Header[] buildHeaders(Vector parameters, String headerType, String credentials){
		Vector headers = new Vector();
		headers.add(new BasicHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/54.0.2840.99 Safari/537.36"));
		headers.add(new BasicHeader("Accept", "application/json"));
		Header header = null;
		if(headerType.compareTo(WebService.FORMAT_JSON) == 0){
			header = new BasicHeader("Content-Type", "application/json");
			headers.add(header);
		}else if(headerType.compareTo("FORM-DATA") == 0){
			header = new BasicHeader("Content-Type", "multipart/form-data; boundary=" + formBoundary);
			headers.add(header);
		}else if(headerType.compareTo("X-WWW-FORM") == 0){
			header = new BasicHeader("Content-Type", "application/x-www-form-urlencoded");	
			headers.add(header);
		}
		if(credentials != null && credentials.compareTo("") != 0)
			headers.add(new BasicHeader("Authorization", credentials));
		
		for(int i = 0; i < parameters.size(); i++){
			WebServiceParam wsp = (WebServiceParam)parameters.elementAt(i);
			if(wsp.getType().compareTo(WebServiceMethod.KEY_HEADER) == 0)
				headers.add(new BasicHeader(wsp.getName(), wsp.getValueText()));
		}
		
		Header[] headerArray = new Header[headers.size()];
		for(int i = 0; i < headers.size(); i++){
			headerArray[i] = (Header)headers.elementAt(i);
		}
		
		return headerArray;
	}
	
	/**
	 * Registers the four events this action can fire: start, finish, error and expire-time active.
	 */
	@Override
	public void init() {
		
		EventBinding eb = new EventBinding(context, EventBinding.ON_START);
		events.add(eb);
		eb = new EventBinding(context, EventBinding.ON_FINISH);
		events.add(eb);
		eb = new EventBinding(context, EventBinding.ON_ERROR);
		events.add(eb);
		eb = new EventBinding(context, EventBinding.ON_EXPIRE_TIME_ACTIVE);
		events.add(eb);
	}
	/**
	 * A missing or unreadable IsForced property leaves the flag false, and any text other than
	 * "true" (ignoring case) also parses as false.
	 */
	@Override
	public String execute(){
		try{
			TextField.hideFocusedKeyboard();
			boolean isForced = false;
			try{
				ItemInput input = getProperty(isForcedKey);
				if(input != null)
					isForced = Boolean.parseBoolean(input.getValue());
			}catch(Exception ex){}
			refreshData(isForced);
		}catch(Exception ex){}
	
		return null;
	}
	/**
	 * Resets the batch state, parses the XML and walks the children of the root element, one
	 * service per child. Each child's attributes give the table id (default 0), the URL and the
	 * SOAP flag, and its own children are read into WebServiceParam objects. Any exception marks
	 * the batch failed and raises onError, and the method still returns true, so refreshData does
	 * not fall back to the service manager.
	 */
	public boolean sendXmlRequests(String xml){
		
		failed = false;
		results = new Hashtable<Integer, DataTable>();
		handlerIds = new Hashtable<AsyncHttpResponseHandler,Integer>();
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document d = db.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
			
			Node root = null;
			
			NodeList roots = d.getChildNodes();
			root = roots.item(0);
			
			roots = root.getChildNodes();
			// Signals the connect callback with an empty string before any request starts.
			onHttpConnect("");
			
			
			for(int i = 0; i < roots.getLength(); i++){
				Node rNode = roots.item(i);
				
				int wsTableId = 0;
				
				if(rNode.getAttributes().getNamedItem("WSTableId") != null){
					wsTableId = Integer.parseInt(rNode.getAttributes().getNamedItem("WSTableId").getNodeValue());
				}
				
				String urlText = "";
				if(rNode.getAttributes().getNamedItem("WSUrl") != null){
					urlText = rNode.getAttributes().getNamedItem("WSUrl").getNodeValue();
				}
				
				boolean isSoap = false;
				if(rNode.getAttributes().getNamedItem("IsSoap") != null){
					isSoap = rNode.getAttributes().getNamedItem("IsSoap").getNodeValue().compareTo("1") == 0;
				}
				// A SOAP node stops the loop and returns false; requests already started for
				// earlier nodes keep running.
				if(isSoap)
					return false;
				Vector parameters = new Vector();
				NodeList nlList = rNode.getChildNodes();
				for(int j = 0; j < nlList.getLength(); j++)
				{	
					Node currentNode = nlList.item(j);
					WebServiceParam wsp = new WebServiceParam();
					wsp.readXml(currentNode);
					parameters.addElement(wsp);
				}
				
				// Config manager values are read as file paths, and each file's Base64 content is
				// stored under its key so that key can be substituted in parameter values below.
				Hashtable tempFiles = XmlConfigManager.getInstance().getValues();
			
				Hashtable fileContents = new Hashtable();
				if(tempFiles != null && tempFiles.size() > 0){
					Enumeration e = tempFiles.keys();
					while(e.hasMoreElements()){
						String key = (String)e.nextElement();
						String value = (String)tempFiles.get(key);
						File attachedFile = new File(value);
						String finalValue = SystemHelper.readFileAsBase64(attachedFile);
						fileContents.put(key, finalValue);
					}
				}
				Hashtable parameterList = new Hashtable();
				
				String method = WebService.METHOD_GET;
				String header = WebService.FORMAT_JSON;
				String credential = WebService.AUTH_NONE;
				String key = "";
				String secret = "";
				String urlParameters = "";
				for(int j = 0; j < parameters.size(); j++){
					WebServiceParam wsp = (WebServiceParam)parameters.elementAt(j);
					String name = wsp.getName();
					String value = wsp.getValueText();
					String type = wsp.getType();
					
					// replace attached file keys in the value with the file contents
					Set fileKeys = fileContents.keySet();
					Iterator iterator = fileKeys.iterator();
					while(iterator.hasNext()){
						String fileKey = (String)iterator.next();
						// Also tries the value with doubled backslashes collapsed to single ones,
						// so a path key written with escaped separators still matches, e.g. a
						// value holding a\\b matches the key a\b.
						String tempValue = value.replace("\\\\", "\\");
						if(value.contains(fileKey))
							value = value.replace(fileKey, (String)fileContents.get(fileKey));
						else if(tempValue.contains(fileKey))
							value = tempValue.replace(fileKey, (String)fileContents.get(fileKey));
					}
					
					// Control parameters set the method, content type, auth type, consumer key and
					// consumer secret, and an empty value keeps the default (GET, JSON, no auth).
					// Header parameters are skipped here because buildHeaders adds them.
					if(type.compareTo(WebServiceMethod.KEY_HEADER) == 0 
							|| type.compareTo(WebServiceMethod.KEY_TYPE) == 0 
							|| type.compareTo(WebServiceMethod.KEY_CONTENT_TYPE) == 0 
							|| type.compareTo(WebServiceMethod.KEY_AUTH_TYPE) == 0
							|| type.compareTo(WebServiceMethod.KEY_CONSUMER_KEY) == 0
							|| type.compareTo(WebServiceMethod.KEY_CONSUMER_SECRET) == 0){
						if(type.compareTo(WebServiceMethod.KEY_TYPE) == 0){
							if(value == null || value.compareTo("") == 0){
							}else
								method = value;
						}else if(type.compareTo(WebServiceMethod.KEY_CONTENT_TYPE) == 0){
							if(value == null || value.compareTo("") == 0){
								
							}else{
								header = value;
							}
						}else if(type.compareTo(WebServiceMethod.KEY_AUTH_TYPE) == 0){
							if(value == null || value.compareTo("") == 0){
								
							}else{
								credential = value;
							}
						}else if(type.compareTo(WebServiceMethod.KEY_CONSUMER_KEY) == 0){
							if(value == null || value.compareTo("") == 0){
								
							}else{
								key = value;
							}
						}else if(type.compareTo(WebServiceMethod.KEY_CONSUMER_SECRET) == 0){
							if(value == null || value.compareTo("") == 0){
								
							}else{
								secret = value;
							}
						}
					}else{
						// Other parameters first fill a matching [name] placeholder in the URL,
						// e.g. "api/[id]" with id=5 becomes "api/5". Such a parameter is then not
						// sent as a query or body value.
						if(urlText.contains("[" + name + "]")){
							urlText = urlText.replace("[" + name + "]", value);
						}else{
							// Otherwise the URL-encoded pair is joined into the query string with
							// '&', and the value is also stored, converted by its declared type,
							// for a request body.
							String temp = urlParameters;
							if(temp.compareTo("") == 0)
								temp += ""; 
							else
								temp += "&";
							temp += URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
							urlParameters = temp;
							
							if(type.compareTo("System.String") == 0){
								parameterList.put(name, value);
							}else if(type.compareTo("System.Int32") == 0 || type.compareTo("System.Int64") == 0){
								// Int64 values become Long and Int32 values become Integer. A
								// non-numeric value throws NumberFormatException, which ends in
								// the outer catch and reports the batch as failed.
								Number intValue = type.compareTo("System.Int64") == 0 ? (Number)Long.valueOf(value) : Integer.valueOf(value);
								parameterList.put(name, intValue);
							}else if(type.compareTo("System.Boolean") == 0){
								Boolean boolValue = Boolean.parseBoolean(value);
								parameterList.put(name, boolValue);
							}else if(type.compareTo("JsonObject") == 0){
								com.google.gson.JsonElement newJson = new com.google.gson.JsonParser().parse(value);
								// A value that does not parse to a JSON object throws
								// ClassCastException here and ends in the outer catch.
								com.google.gson.JsonObject jsonObject = (com.google.gson.JsonObject)newJson;
								parameterList.put(name, jsonObject);
							}else if(type.compareTo("JsonArray") == 0){
								com.google.gson.JsonElement newJson = new com.google.gson.JsonParser().parse(value);
								// A single object is wrapped in a one-element array, while other
								// JSON kinds such as primitives are not added at all.
								if(newJson instanceof com.google.gson.JsonArray){
									com.google.gson.JsonArray jsonArray = (com.google.gson.JsonArray)newJson;
									parameterList.put(name, jsonArray);
								}else if(newJson instanceof com.google.gson.JsonObject){
									com.google.gson.JsonArray jsonArray = new com.google.gson.JsonArray();
									jsonArray.add(newJson);
									parameterList.put(name, jsonArray);
								}
							}else{
								parameterList.put(name, value);
							}
						}
					}
				}
				com.google.gson.JsonObject jsonobject = null;
				// GET sends the collected pairs in the query string, joined with '&' when the URL
				// already has a '?'. Other methods build a JSON object from the typed values
				// instead.
				if(method.compareTo(WebService.METHOD_GET) == 0)
				{
					if(urlParameters != null && urlParameters.compareTo("") != 0){
						
						if(urlText.contains("?"))
							urlText += "&" + urlParameters;
						else
							urlText += "?" + urlParameters;
					}
				}else{
					jsonobject = new com.google.gson.JsonObject();
					Set keys = parameterList.keySet();
					Iterator iterator = keys.iterator();
					while(iterator.hasNext()){
						String pKey = (String)iterator.next();
						// Each value keeps its JSON type, so Integer 5 is written as 5, not "5",
						// and nested objects and arrays are added as trees.
						if(parameterList.get(pKey) instanceof String){
							String pValue = (String)parameterList.get(pKey);
							jsonobject.addProperty(pKey, pValue);
						}else if(parameterList.get(pKey) instanceof Number){
							Number pValue = (Number)parameterList.get(pKey);
							jsonobject.addProperty(pKey, pValue);
						}else if(parameterList.get(pKey) instanceof Boolean){
							Boolean pValue = (Boolean)parameterList.get(pKey);
							jsonobject.addProperty(pKey, pValue);
						}else if(parameterList.get(pKey) instanceof com.google.gson.JsonObject){
							
							com.google.gson.JsonObject pValue = (com.google.gson.JsonObject)parameterList.get(pKey);
							jsonobject.add(pKey, pValue);
						}else if(parameterList.get(pKey) instanceof com.google.gson.JsonArray){
							com.google.gson.JsonArray pValue = (com.google.gson.JsonArray)parameterList.get(pKey);
							jsonobject.add(pKey, pValue);
						}else{
							String pValue = (String)parameterList.get(pKey);
							jsonobject.addProperty(pKey, pValue);
						}
					}
				}
				// For OAuth 1, the helper's signature query is appended after the GET parameters,
				// so it is computed over the URL as built so far.
				if(credential.compareTo(WebService.AUTH_OAUTH1) == 0){
					String signature = WebServiceHelper.getInstance().buildOAuthQuery(urlText, method, key, secret);
					if(signature != null && signature.compareTo("") != 0){
						if(urlText.contains("?"))
							urlText += "&" + signature;
						else
							urlText += "?" + signature;
					}
				}
				if(!urlText.toLowerCase().startsWith("http"))
					urlText = "http://" + urlText;
				
				final int tableId = wsTableId;
				
				
				// Each handler reports back to this object. A response body is parsed into a table
				// and passed to completeHandler, while a missing body marks the batch failed and
				// calls removeHandler. A failure that carries content still has that body parsed,
				// collected and saved.
				AsyncHttpResponseHandler httpHandler = new AsyncHttpResponseHandler(){
					@Override
					public void onFailure(Throwable error, String content) {
						if(content != null){
							DataTable table = WebServiceHelper.getInstance().parseResponse(content);
							failed = true;
							completeHandler(this, table);
						}else{
							failed = true;
							removeHandler(this);
						}
					}
					@Override
					public void onStart() {
						
					}
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBytes) {
						
						Logger.info("Handler Data Time : " + System.currentTimeMillis());
						String result = null;
						if(responseBytes != null)
							result = new String(responseBytes, 0, responseBytes.length);
						if(result != null){
							DataTable table = WebServiceHelper.getInstance().parseResponse(result);
							completeHandler(this, table);
						}
						else
						{
							failed = true;
							removeHandler(this);
						}
					}
				};
				
				// Registered before the request starts, so even a fast response finds its table id
				// in handlerIds.
				handlerIds.put(httpHandler, tableId);
				
				String credentialHeader = null;
				// Basic auth sends "Basic " followed by the Base64 of key:secret.
				if(credential.compareTo(WebService.AUTH_BASIC) == 0){
					byte[] usernamePassword = Base64.encode((key + ":" + secret).getBytes("UTF-8"));
					credentialHeader = "Basic " + new String(usernamePassword);
				}
				Header[] headers = buildHeaders(parameters, header, credentialHeader);
				
				// Sets the JSSE system property that turns off the TLS SNI extension for the whole
				// process, before each request.
				System.setProperty("jsse.enableSNIExtension", "false");
				// GET passes no body. Other methods encode a body according to the content type.
				if(method.compareTo(WebService.METHOD_GET) == 0)
					HTTPManager.get(DynamicActivity.instance, SystemHelper.urlEncodeSpecialChars(urlText), null, headers, httpHandler);
				else{
					
					String postBody = null;
					// JSON bodies serialize the object built above, or "{}" when none was built.
					if(header.compareTo(WebService.FORMAT_JSON) == 0){
						com.google.gson.Gson gson = new com.google.gson.Gson();
						String requestJson = "{}";
						if(jsonobject != null)
							requestJson = gson.toJson(jsonobject);
						
						postBody = requestJson;
					}else if(header.compareTo("FORM-DATA") == 0){
						// Each multipart field is a disposition line, a blank line and the value,
						// set between boundary lines, and the last boundary gets the closing "--".
						// With no fields the body is just the opening boundary plus "--\r\n".
						postBody = "--" + formBoundary;
						
						Set keys = parameterList.keySet();
						Iterator iterator = keys.iterator();
						while(iterator.hasNext()){
							String pKey = (String)iterator.next();
							String  pValue = String.valueOf(parameterList.get(pKey));
							postBody += "\r\n";
							postBody += "Content-Disposition: form-data; name=\"" + pKey + "\"\r\n\r\n";
							postBody += pValue + "\r\n";
							postBody += "--" + formBoundary;
						}
						postBody += "--\r\n";
					}else{
						// Any other content type is sent as URL-encoded name=value pairs joined by
						// '&'.
						postBody = "";
						Set keys = parameterList.keySet();
						Iterator iterator = keys.iterator();
						while(iterator.hasNext()){
							String pKey = (String)iterator.next();
							String  pValue = String.valueOf(parameterList.get(pKey));
							if(postBody.compareTo("") != 0)
								postBody += "&";
							postBody += URLEncoder.encode(pKey, "UTF-8") + "=" + URLEncoder.encode(pValue, "UTF-8");
						}
					}
					// A failed write leaves the buffer empty and does not stop the request.
					ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
					try{
						bodyBytes.write(postBody.getBytes("UTF-8"));
					
					}catch(Exception ex){}
					// Only POST, PUT and DELETE are dispatched with the body.
					if(method.compareTo("POST") == 0)
						HTTPManager.post(DynamicActivity.instance, SystemHelper.urlEncodeSpecialChars(urlText), headers, new PostRequestParams(bodyBytes), null, httpHandler);
					else if(method.compareTo("PUT") == 0)
						HTTPManager.put(DynamicActivity.instance, SystemHelper.urlEncodeSpecialChars(urlText), headers, new PostRequestParams(bodyBytes), null, httpHandler);
					else if(method.compareTo("DELETE") == 0)
						HTTPManager.delete(DynamicActivity.instance, SystemHelper.urlEncodeSpecialChars(urlText), headers, new PostRequestParams(bodyBytes), null, httpHandler);
				}
			}
		} catch (Exception e) {
			failed = true;
			onError(null, false);
		}
		
		return true;
		
	}
	
	/**
	 * Fires this action's error event, then forwards to the listener if one is set.
	 */
	@Override
	public void onError(Exception error, boolean showDialog) {
		fireEvent(EventBinding.ON_ERROR);
		if(httpListener != null)
			httpListener.onError(error, showDialog);
	}
	
	@Override
	public void onHttpConnect(String result) {
		if(httpListener != null)
			httpListener.onHttpConnect(result);
	}
	/**
	 * Forwards the result to the listener on the calling thread, then posts the finish event to
	 * the UI thread through the shared activity.
	 */
	@Override
	public void onReturn(byte[] result) {
		if(httpListener != null)
			httpListener.onReturn(result);
		
		DynamicActivity.instance.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				fireEvent(EventBinding.ON_FINISH);
				
			}
		});
	}
	
}
