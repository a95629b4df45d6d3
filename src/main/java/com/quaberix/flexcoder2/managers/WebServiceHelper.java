package com.quaberix.flexcoder2.managers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.quaberix.flexcoder2.items.DataRow;
import com.quaberix.flexcoder2.items.RecordTable;
import com.quaberix.flexcoder2.tools.Utilities;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.data.Base64;
import app.data.DataTable;

public class WebServiceHelper {

	private static WebServiceHelper instance = null;

	private WebServiceHelper(){
	}

	/**
	 * Created lazily on first call; synchronized so that concurrent first calls share one
	 * instance.
	 */
	public synchronized static WebServiceHelper getInstance(){
		if(Utilities.isNull(instance)){
			instance=new WebServiceHelper();
		}
		return instance;
	}

	// REST reply (JSON): an array of flat objects, or an object holding such an array (a lone object is one row)
	public DataTable parseResponse(String body){
		try{
			JsonElement json=JsonParser.parseString(body);
			// When the root is an object, its first array-valued member becomes the row list and
			// other members are dropped. An object with no array member stays a single row.
			if(json.isJsonObject()){
				for(Map.Entry<String,JsonElement> entry:json.getAsJsonObject().entrySet()){
					if(entry.getValue().isJsonArray()){
						json=entry.getValue();
						break;
					}
				}
			}
			JsonArray items=new JsonArray();
			if(json.isJsonArray()){
				items=json.getAsJsonArray();
			}else{
				items.add(json);
			}
			RecordTable records=new RecordTable();
			for(JsonElement item:items){
				// Array entries that are not objects (numbers, strings, nested arrays) produce no
				// row.
				if(!item.isJsonObject()){
					continue;
				}
				DataRow row=records.newRow();
				for(Map.Entry<String,JsonElement> field:item.getAsJsonObject().entrySet()){
					// A column is added the first time any row names it, so earlier rows may lack
					// later columns.
					if(records.findColumn(field.getKey())==null){
						records.addColumn(field.getKey());
					}
					JsonElement value=field.getValue();
					// JSON null becomes "", a primitive becomes its plain text, and a nested
					// object or array becomes its JSON text.
					row.put(field.getKey(), value.isJsonNull()?"":value.isJsonPrimitive()?value.getAsString():value.toString());
				}
				records.addRow(row);
			}
			DataTable table=new DataTable(0,"");
			table.loadFromItems(records);
			return table;
		}catch(Exception e){
			e.printStackTrace();
		}
		// Returns null on any parse or table failure.
		return null;
	}

	// OAuth 1.0 (consumer key/secret only, HMAC-SHA1): the oauth_* query to append to the url (RFC 5849)
	public String buildOAuthQuery(String url, String httpMethod, String consumerKey, String consumerSecret){
		try{
			// A url with no scheme is signed as http.
			if(!url.toLowerCase().startsWith("http")){
				url="http://"+url;
			}
			String query=url.contains("?")?url.substring(url.indexOf('?')+1):"";
			URL base=new URL(url.contains("?")?url.substring(0,url.indexOf('?')):url);
			int port=base.getPort();
			String scheme=base.getProtocol().toLowerCase();
			String baseUri=scheme+"://"+base.getHost().toLowerCase()
					+((port==-1 || (port==80 && scheme.equals("http")) || (port==443 && scheme.equals("https")))?"":":"+port)
					+(base.getPath().length()==0?"/":base.getPath());

			// The mask clears the sign bit so the hex nonce never starts with '-'. The timestamp
			// is in seconds.
			String oauth="oauth_consumer_key="+encode(consumerKey)
					+"&oauth_nonce="+Long.toHexString(new SecureRandom().nextLong()&Long.MAX_VALUE)
					+"&oauth_signature_method=HMAC-SHA1"
					+"&oauth_timestamp="+(System.currentTimeMillis()/1000)
					+"&oauth_version=1.0";

			// normalized parameters: encoded name=value pairs of the query and the oauth parameters, sorted
			ArrayList<String[]> params=new ArrayList<String[]>();
			for(String pair:(query.length()==0?oauth:query+"&"+oauth).split("&")){
				if(pair.length()==0){
					continue;
				}
				int eq=pair.indexOf('=');
				String name=eq==-1?pair:pair.substring(0,eq);
				String value=eq==-1?"":pair.substring(eq+1);
				// Decoding before encoding keeps pairs that are already percent-encoded in the url
				// from being encoded twice.
				params.add(new String[]{encode(decode(name)),encode(decode(value))});
			}
			// Sorted by encoded name, with equal names ordered by encoded value.
			Collections.sort(params, new Comparator<String[]>(){
				public int compare(String[] a, String[] b){
					return a[0].equals(b[0])?a[1].compareTo(b[1]):a[0].compareTo(b[0]);
				}
			});
			StringBuilder normalized=new StringBuilder();
			for(String[] param:params){
				normalized.append(normalized.length()==0?"":"&").append(param[0]).append("=").append(param[1]);
			}

			String baseString=httpMethod.toUpperCase()+"&"+encode(baseUri)+"&"+encode(normalized.toString());
			Mac mac=Mac.getInstance("HmacSHA1");
			// With no token, the key is the encoded consumer secret followed by a bare '&'.
			mac.init(new SecretKeySpec((encode(consumerSecret)+"&").getBytes("UTF-8"), "HmacSHA1"));
			String signature=new String(Base64.encode(mac.doFinal(baseString.getBytes("UTF-8"))), "UTF-8");
			// Only oauth_* pairs are returned; the url's own query must still be sent exactly as
			// it was signed.
			return oauth+"&oauth_signature="+encode(signature);
		}catch(Exception e){
			e.printStackTrace();
		}
		return "";
	}

	private static String encode(String text) throws Exception{
		// Turns URLEncoder's form encoding into RFC 3986 encoding: space becomes %20, '*' becomes
		// %2A, and '~' stays literal.
		return URLEncoder.encode(text,"UTF-8").replace("+","%20").replace("*","%2A").replace("%7E","~");
	}

	/**
	 * A '+' is read as a space. Malformed escapes are kept as given instead of failing the
	 * signature.
	 */
	private static String decode(String text){
		try{
			return URLDecoder.decode(text,"UTF-8");
		}catch(Exception e){
			return text;
		}
	}

}
