/*
 * Builds requests to the content service and loads the XML configuration. buildQueryUrl puts
 * device and project details from static fields and DynamicActivity into a query string.
 * checkUpdate, checkContentUpdate, clientStart and loadData add a q= command, then either append
 * the query to baseUrl or, when Utilities.isEncrypted() is true, encrypt it, Base64- and
 * URL-encode it, and send it as the single data parameter. baseUrl starts empty and is set by
 * readConfig. ensureLoaded uses a stored export when there is one, and otherwise the export
 * bundled in assets.
 */
package com.quaberix.flexcoder2.managers;

import app.data.Base64;
import app.data.HttpSender;
import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.gcm.AppConfig;
import com.quaberix.flexcoder2.interfaces.HttpCallback;
import com.quaberix.flexcoder2.tools.Logger;
import com.quaberix.flexcoder2.tools.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Locale;

import org.w3c.dom.Node;

public class ServiceManager {

	private static ServiceManager instance = null;
	public static String rootVersion="2.0";
	public static String baseUrl="";
	public static String projectId="9";
	public static String companyId="1";
	public static String contentVersion="1";
	public static String platform="android";
	/**
	 * The constructor overwrites this with SystemHelper.getAndroidId(), so the initial value only
	 * applies before getInstance is first called.
	 */
	public static String deviceId="e91ad09cb8f1bd48fe64687c12be6525652f324e";
	public static String deviceCapacity="";
	public static int osVersion;
	public static String deviceModel;

	
	/**
	 * These fields are static, so the first getInstance call fills them for every caller,
	 * including the static buildQueryUrl fields.
	 */
	private ServiceManager(){
		deviceId=SystemHelper.getAndroidId();
		osVersion = SystemHelper.getSdkVersion();
		deviceModel=SystemHelper.getDeviceName();
		deviceCapacity=SystemHelper.roundedStorageGb();
		
	}
	
    /**
     * getBytes uses the platform default charset before encryption.
     */
    private byte[] encryptBytes(String data) {
        return SystemHelper.encryptIfEnabled(data.getBytes());
    }
	
	
	public synchronized static ServiceManager getInstance(){
		if(Utilities.isNull(instance)){
			instance=new ServiceManager();
		}
		return instance;
	}
	
	public void cancelRequests(){
		HttpSender.getInstance().cancelRequests();
	}

	/**
	 * The whole query, including its own "getService.aspx?" prefix, is encrypted when encryption
	 * is on. For example "getService.aspx?model=android&...&q=CheckUpdate&version=1" is sent as
	 * baseUrl + "getService.aspx?data=" + the encoded ciphertext.
	 */
	public void checkUpdate(HttpCallback callback){
		
		String queryString=buildQueryUrl()+"&q=CheckUpdate&version="+contentVersion;
		String requestUrl;
		if(Utilities.isEncrypted()){
			String data=queryString;
			Logger.logger(ServiceManager.class.getName(),"update","data = "+data);
			byte[] bytes = data.getBytes();
			bytes = SystemHelper.encryptIfEnabled(bytes);
			data=new String(Base64.encode(bytes));
			// Base64 output can contain '+', '/' and '=', which would change the URL's meaning if
			// not percent-encoded.
			data=URLEncoder.encode(data);
			requestUrl = baseUrl+"getService.aspx?data="+data;
		}else{
			requestUrl = baseUrl+queryString;
		}
		
		// Cleared before the request is sent, so it is already 0 when the callback runs.
		DynamicActivity.checkUpdateType=0;
		
		Logger.logger(ServiceManager.class.getName(),"update","requestUrl = "+requestUrl);
		HttpSender.getInstance().fetchText(requestUrl, callback);
		
	}
	
	
	public void loadContent(String xml){
		XmlConfigManager.getInstance().loadXml(xml, true);
	}
	
	
	/**
	 * The URL always asks for LoadTable with requestedPackageList=TABLES, and postData goes in the
	 * request body. When encryption is on, the body is encrypted and sent as bytes; otherwise it
	 * is sent as text.
	 */
	public void loadData(String postData,HttpCallback callback){

		String postUrl="";
		if(Utilities.isEncrypted()){
			Logger.logger(ServiceManager.class.getName(),"loadData","postData = "+postData);
			postUrl=buildQueryUrl()+"&q=LoadTable&requestedPackageList=TABLES";
			String data=postUrl;
			Logger.logger(ServiceManager.class.getName(),"loadData","data = "+data);
			byte[] bytes=data.getBytes();
			bytes=SystemHelper.encryptIfEnabled(bytes);
			data=new String(Base64.encode(bytes));
			data=URLEncoder.encode(data);
			String requestUrl=baseUrl+"getService.aspx?data="+data;
			byte[] postBytes = encryptBytes(postData);
			HttpSender.getInstance().postData(requestUrl, postBytes, callback);
			Logger.logger(ServiceManager.class.getName(),"loadData","requestUrl = "+requestUrl);
		}else{
			postUrl=baseUrl+buildQueryUrl()+"&q=LoadTable&requestedPackageList=TABLES";
			HttpSender.getInstance().postText(postUrl, postData, callback);
			Logger.logger(ServiceManager.class.getName(),"loadData","requestUrl = "+postUrl);
		}
	}
	
	/**
	 * "Id" takes priority over "ID". An empty Version is ignored. A non-empty one replaces
	 * contentVersion and is written through FileStorage as a serialized String to the private file
	 * "version". Any failure of that write is swallowed.
	 */
	public void readConfig(Node child){
		
		if(child.getAttributes().getNamedItem("Id")!=null){
			projectId = child.getAttributes().getNamedItem("Id").getNodeValue();
		}else if(child.getAttributes().getNamedItem("ID")!=null){
			projectId = child.getAttributes().getNamedItem("ID").getNodeValue();
		}
		if(child.getAttributes().getNamedItem("Name")!=null){
			child.getAttributes().getNamedItem("Name").getNodeValue();
		}
		if(child.getAttributes().getNamedItem("Url")!=null){
			baseUrl = child.getAttributes().getNamedItem("Url").getNodeValue();
		}
		if(child.getAttributes().getNamedItem("DeviceType")!=null){
			DynamicActivity.deviceType = child.getAttributes().getNamedItem("DeviceType").getNodeValue();
		}
		if(child.getAttributes().getNamedItem("Version")!=null){
			String version = child.getAttributes().getNamedItem("Version").getNodeValue();
			if(version.compareTo("")!=0){
				contentVersion=version;
				try{
					FileStorage.getInstance(DynamicActivity.instance).writeObject("version",contentVersion);
				}catch(Exception e){
				}
			}

		}
	}
	
	/**
	 * Values are joined as they are, with no per-value encoding; the encrypted path encodes the
	 * whole string afterwards. deviceLanguage joins the language code and
	 * DynamicActivity.screenInfo with ':'.
	 */
	public String buildQueryUrl(){
		
	    return "getService.aspx?" +
	    		  "model="+platform+"&" +
	    		  "deviceId="+deviceId+"&" +
	    		  "deviceToken="+DynamicActivity.instance.getDeviceToken()+"&" +
	    		  "deviceLanguage="+Locale.getDefault().getLanguage()+":"+DynamicActivity.screenInfo+"&"+
	    		  "deviceModel="+deviceModel+"&" +
	    		  "fxContentVersion="+contentVersion+"&" +
	    		  "fxRootVersion="+rootVersion+"&" +
                    "osVersion="+osVersion+"&" +
	    		  "companyId="+companyId+"&"+
                    "projectId="+projectId+"&" +
                    "m="+AppConfig.mode+"&"+
                    "screenWidth="+DynamicActivity.instance.getScreenWidth()+"&"+
                    "screenHeight="+DynamicActivity.instance.getScreenHeight();

	}
	
	/**
	 * Same request shape as checkUpdate, but with the IsContentUpdateAvailable command and sent
	 * through getWithCallback instead of fetchText.
	 */
	public void checkContentUpdate(HttpCallback callback) {

		String requestUrl;
		String queryString = buildQueryUrl() + "&q=IsContentUpdateAvailable&version=" + contentVersion;
		if (Utilities.isEncrypted()) {
			String data = queryString;
			Logger.logger(ServiceManager.class.getName(),"update","data = "+data);
			byte[] bytes = data.getBytes();
			bytes = SystemHelper.encryptIfEnabled(bytes);
			data = new String(Base64.encode(bytes));
			data = URLEncoder.encode(data);
			requestUrl = baseUrl + "getService.aspx?data=" + data;
		} else {
			requestUrl = baseUrl + queryString;
		}

		DynamicActivity.checkUpdateType = 0;

		Logger.logger(ServiceManager.class.getName(), "update",
				"requestUrl = " + requestUrl);
		HttpSender.getInstance().getWithCallback(
				requestUrl, callback);
	
	}

	   /**
	    * Falls back to the bundled asset only when loadStoredExport returns false.
	    */
	   public void ensureLoaded() {
	        if (!XmlConfigManager.getInstance().loadStoredExport()) {
	            loadExportFromAssets();
	        }
	    }


	    /**
	     * Unlike the update checks, this leaves DynamicActivity.checkUpdateType untouched.
	     */
	    public void clientStart(HttpCallback callback){
	        String requestUrl = "";
	        String queryString=buildQueryUrl()+"&q=ClientStart&version="+contentVersion;
	        if(Utilities.isEncrypted()) {
                String data=queryString;
                Logger.logger(ServiceManager.class.getName(),"update","data = "+data);
                byte[] bytes = data.getBytes();
                bytes = SystemHelper.encryptIfEnabled(bytes);
                data = new String(Base64.encode(bytes));
                data = URLEncoder.encode(data);
                requestUrl = baseUrl + "getService.aspx?data=" + data;
            } else {
                requestUrl = baseUrl + queryString;
            }
	        Logger.logger(ServiceManager.class.getName(),"update","requestUrl = "+requestUrl);
	        HttpSender.getInstance().fetchText(requestUrl, callback);
	    }


	/**
	 * The asset name is layoutPrefix + "export" + deviceType + ".flx"; with an empty prefix and
	 * deviceType "Phone" that is "exportPhone.flx". The file is read whole, decrypted when
	 * encryption is on, and passed to loadXml.
	 */
	public void loadExportFromAssets() {
		try {
			InputStream inputStream = DynamicActivity.instance.getAssets().open(
					DynamicActivity.layoutPrefix + "export"
							+ DynamicActivity.deviceType + ".flx");

			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			Utilities.copyStream(inputStream, byteStream);
			try {
				inputStream.close();
			} catch (IOException e) {
			} finally {
				try {
					byteStream.close();
				} catch (IOException ignored) {
				}
			}

			// Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
			// copied bytes.
			byte[] encodedBytes = byteStream.toByteArray();
			String xmlContent;
			if (Utilities.isEncrypted()) {
				byte[] decodedBytes = SystemHelper.decryptIfEnabled(encodedBytes);
				xmlContent = new String(decodedBytes);
			} else {
				xmlContent = new String(encodedBytes);
			}
			XmlConfigManager.getInstance().loadXml(xmlContent, false);
		} catch (Exception e) {
            // asset failed to load; proceed without local content
		    }
	}

	      
}
