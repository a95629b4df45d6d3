/*
 * Sends HTTP GET and POST requests through HTTPManager and turns the replies into text for a
 * callback. When XmlConfigManager supplies no headers, a posted body gets an 8-digit length
 * prefix; when it does, the body goes out as attachments with those headers. Replies to GET
 * requests and to text or byte posts have their first 8 bytes dropped, are decrypted when
 * encryption is enabled, and pass through decodeText. getText and the posts then hand the text to
 * ServiceManager.loadContent and report "Ok" to the callback. getInstance creates one shared
 * instance lazily.
 */
package app.data;

import android.net.Uri;
import android.util.Log;

import com.elrorix.ouno.vbuyback.R;
import com.quaberix.flexcoder.http.AsyncHttpResponseHandler;
import com.quaberix.flexcoder.http.HTTPManager;
import com.quaberix.flexcoder.http.PostRequestAttachementsParmas;
import com.quaberix.flexcoder.http.PostRequestFileParams;
import com.quaberix.flexcoder.http.PostRequestParams;
import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.interfaces.HttpCallback;
import com.quaberix.flexcoder2.managers.ServiceManager;
import com.quaberix.flexcoder2.managers.SystemHelper;
import com.quaberix.flexcoder2.managers.XmlConfigManager;
import com.quaberix.flexcoder2.tools.ExceptionUtils;
import com.quaberix.flexcoder2.tools.Logger;
import com.quaberix.flexcoder2.tools.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import org.apache.http.Header;

public class HttpSender {

    private static HttpSender instance = null;

    private HttpSender() {
        DynamicActivity.instance.getString(R.string.large_file_error);
    }
    
    /**
     * Strips the 8-byte prefix, decrypts the rest and decodes it. A reply shorter than 8 bytes, or
     * a failed decryption, yields an empty string instead of an exception.
     */
    private String decodeResponse(byte[] response){     
   	    String result;
        try {
        	// The first 8 bytes hold the length prefix.
        	byte[] temp = new byte[response.length-8];
        	for(int i = 8;i<response.length;i++)
        	{
        		temp[i-8]=response[i];
        	}
        	String resString = new String(SystemHelper.decryptIfEnabled(temp));
            result = decodeText(resString);
            Log.e("",result);
		} catch (Exception e) {
			result = "";
		}
        return result;
    }



    /**
     * Record the last request passed to postAttachments by postText or postData; each such call
     * overwrites them.
     */
    String lastUrl;
	Hashtable headers;
	HttpCallback callback;

	private void postAttachments(final String url, final byte[] data, final Hashtable headers, final HttpCallback callback) {

		AsyncHttpResponseHandler handler;

		handler = new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String res = "";

    			if(Utilities.isEncrypted())
    			{
    				res = decodeResponse(response);
    			}
    			else 
    			{
    				// This path needs at least 8 bytes: a shorter reply throws here, while
    				// decodeResponse returns an empty string.
    				String resString = new String(response,8,response.length-8);
    				res = decodeText(resString);
    			}

				handleResult(res, callback);

			}

			@Override
			public void onFailure(Throwable error, String content) {
				notifyError(new Exception(error), false, callback);
			}
		};

		HTTPManager.post(DynamicActivity.instance, SystemHelper.urlEncodeSpecialChars(url), new PostRequestAttachementsParmas(data,headers), null, handler);
	}



	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized HttpSender getInstance(){

		if(Utilities.isNull(instance))
			instance = new HttpSender();

		return instance;

	}

	/**
	 * Replaces caret escapes with letters and a fixed set of numeric HTML entities with their
	 * characters; other entities stay as they are. "^^" is replaced first, so "^^C" becomes "'C"
	 * rather than "^Ç". The byte order mark entity is removed entirely.
	 */
	public String decodeText( String result ) {

		String res = result;
		res = res.replace("^^", "'");
		res = res.replace("^C", "Ç");
		res = res.replace("^O", "Ö");
		res = res.replace("^S", "Ş");
		res = res.replace("^I","İ");
		res = res.replace("^G","Ğ");
		res = res.replace("^U","Ü");

		res = res.replace("^c", "ç");
		res = res.replace("^o", "ö");
		res = res.replace("^s", "ş");
		res = res.replace("^i","ı");
		res = res.replace("^g","ğ");
		res = res.replace("^u","ü");

		// Decodes HTML numeric entities.
		res = res.replace("&#8211;", "-");
		res = res.replace("&#8212;", "—");
		res = res.replace("&#8216;", "‘");
		res = res.replace("&#8217;", "’");
		res = res.replace("&#8218;", "‚");
		res = res.replace("&#8220;", "“");
		res = res.replace("&#8221;", "”");
		res = res.replace("&#8226;", "•");
		res = res.replace("&#8230;", "…");
		res = res.replace("&#8240;", "‰");
		res = res.replace("&#8364;", "€");
		res = res.replace("&#8482;", "™");
		res = res.replace("&#65279;", ""); // zero-width no-break space

		return res;
	}

	public void cancelRequests() {
		HTTPManager.cancel(DynamicActivity.instance);
	}

	/**
	 * A null listener drops the error without notice.
	 */
	protected void notifyError(Exception error, boolean dismissed, HttpCallback listener) {
		if (listener != null)
			listener.onError(error, dismissed);
	}

	public void uploadFile(final String url, final Uri uri, final String token, final HttpCallback callback) {

        postFile(url, uri, token, callback);
	}

	private void postFile(final String url, final Uri uri, final String token, final HttpCallback callback){


		// The Uri is resolved to a file path before the request is built.
		String path = SystemHelper.getPathFromUri(uri);

		AsyncHttpResponseHandler handler;

		handler = new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				// File uploads report the start to the callback with a null URL. They pass the raw
				// reply bytes straight through, without prefix stripping or decoding, and report
				// failures with a null error.
				callback.onHttpConnect(null);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				callback.onReturn(response);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				callback.onError(null,false);
			}
		};

		// The callback goes into the request parameters as well, along with the path and token.
		HTTPManager.post(DynamicActivity.instance, SystemHelper.urlEncodeSpecialChars(url), new PostRequestFileParams(path,token, callback), null, handler);


	}

	/**
	 * Fetches a URL and, on success, logs the decoded text, loads it into ServiceManager and tells
	 * the callback "Ok".
	 */
	public void getText(String url, final HttpCallback callback) {

		AsyncHttpResponseHandler handler;
		final String methodName = "get";

		handler = new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String res = "";

    			if(Utilities.isEncrypted())
    			{
    				res = decodeResponse(response);
    			}
    			else 
    			{
    				String resString = new String(response,8,response.length-8);
    				res = decodeText(resString);
    			}
				Logger.logger( HttpSender.class.getName(), methodName, "response => " + res);

				handleResult(res, callback);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				notifyError(new Exception(error), false, callback);
				Logger.logger( HttpSender.class.getName(), methodName, "failure, exception => " + ExceptionUtils.convertToString(error) );
			}
		};

		HTTPManager.get(DynamicActivity.instance, SystemHelper.urlEncodeSpecialChars(url), null, handler);

	}

	private void postBytes(String url, byte[] data, final HttpCallback callback) {

		// Example: a 123-byte body gets the prefix "00000123". A null body sends an empty prefix
		// and no data.
		String lenght = "";

		// The body is prefixed with its length, zero-padded to 8 digits.
		if (data != null) {
			lenght = Integer.toString(data.length);
			while (lenght.length() < 8)
				lenght = "0" + lenght;
		}

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		try {
			outputStream.write(lenght.getBytes());
			if (data != null)
				outputStream.write(data);
		} catch (IOException e) {
			e.printStackTrace();
		}

		AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String res = "";

    			if(Utilities.isEncrypted())
    			{
    				res = decodeResponse(response);
    			}
    			else 
    			{
    				String resString = new String(response,8,response.length-8);
    				res = decodeText(resString);
    			}

				handleResult(res, callback);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				notifyError(new Exception(error), false, callback);
			}
		};

		HTTPManager.post(DynamicActivity.instance, SystemHelper.urlEncodeSpecialChars(url), new PostRequestParams( outputStream ), null, handler);
	}
	
	

	public void postText( String url, String data, final HttpCallback callback ) {

		// The configured headers choose the transport: when they are missing or empty, the
		// length-prefixed body is sent; otherwise the body goes out as attachments. A null data
		// string throws at getBytes.
		Hashtable headers = XmlConfigManager.getInstance().getValues();

		if(headers == null || headers.size() <= 0)
		{
			postBytes(url, data.getBytes(), callback);
			return;
		}



		lastUrl = url;
		this.headers = headers;
		this.callback = callback;

		postAttachments(url, data.getBytes(), this.headers, this.callback);
	}
	
	/**
	 * Same routing as postText, but for raw bytes.
	 */
	public void postData( String url, byte[] data, final HttpCallback callback ) {
		
		Hashtable headers = XmlConfigManager.getInstance().getValues();


		if(headers == null || headers.size() <= 0)
		{
			postBytes(url, data, callback);
			return;
		}

		lastUrl = url;
		this.headers = headers;
		this.callback = callback;

		postAttachments(url, data, this.headers, this.callback);
	}
	
	public void fetchText(String url, HttpCallback callback){
		getText(url, callback);
	}
	
	public void getWithCallback(String url, final HttpCallback callback){
		
		final String methodName = "get";
		AsyncHttpResponseHandler handler;
		
		handler = new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				callback.onHttpConnect(url);
			}
			@Override
			public void onSuccess(int responseCode, Header[] headers, byte[] response) {
				String res = null;

    			if(Utilities.isEncrypted())
    			{
    				res = decodeResponse(response);
    			}
    			else 
    			{
    				String resString = new String(response,8,response.length-8);
    				res = decodeText(resString);
    			}
				
	        	Logger.logger( HttpSender.class.getName(), methodName, "response => " + res);
	        	// Content is loaded before the callback runs. The callback here receives the
	        	// decoded text bytes instead of "Ok".
	        	ServiceManager.getInstance().loadContent(res);
	        	callback.onReturn(res.getBytes());
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				notifyError(new Exception(error), false, callback);
				Logger.logger( HttpSender.class.getName(), methodName, "failure, exception => " + ExceptionUtils.convertToString(error) );
			}
		};

		HTTPManager.get(DynamicActivity.instance, SystemHelper.urlEncodeSpecialChars(url), null, handler);
	}

	/**
	 * Shared success path for getText, postBytes and postAttachments: the text is loaded first, so
	 * the callback hears "Ok" only after ServiceManager has it.
	 */
	public void handleResult( String result, HttpCallback callback ) {
		ServiceManager.getInstance().loadContent(result);
		callback.onReturn("Ok".getBytes());
	}
	
}
