/*
 * Describes where an image comes from and resolves it to a bitmap through ImageManager, either by
 * URL or by a numeric cache key backed by a Resource entry. parseSource accepts a "type;key;url"
 * triple as produced by serialize, a bare http or www address, a "[*!"-prefixed local file path,
 * or a long base64 payload; the last two are decoded into new resources registered with the app
 * state. XML storage keeps only the input type and URL, and readXml restores those two without
 * touching the cache key.
 */
package com.quaberix.flexcoder2.items;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.managers.ImageManager;
import com.quaberix.flexcoder2.managers.SystemHelper;

import app.data.Base64;
import app.data.Resource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ImageSource {
	
	/**
	 * Type codes held in inputType; getBitmap uses the URL for TYPE_URL and the cache key for
	 * every other value.
	 */
	public static int TYPE_CACHE =1;
	public static int TYPE_URL =2;
	public static int TYPE_COLOR =3;

    public String url;
    public int cacheKey;
    /**
     * Kept in step with cacheKey by setCacheKey; created on first use and reused afterwards.
     */
    public Resource cacheEntry;
	public int inputType=TYPE_CACHE;
    public String source;

    public ImageSource(int resourceId){
        this.configure(TYPE_CACHE,resourceId, "");
     }

      public ImageSource(String source){
          parseSource(source);
      }
	  public String getCachePath() {
		  return this.getCacheKeyName();
	  }

	  public Element writeXml(Document doc,Element root){
		 	 root.setAttribute("InputType",""+inputType);
		 	 root.setAttribute("Url",url);

		 	 return root;
	  }
	  public  Bitmap getBitmap(){
		  if (this.inputType==ImageSource.TYPE_URL)
			  return  ImageManager.getInstance().getUrlBitmap(url);
		   else
			   return ImageManager.getInstance().getCachedBitmap(cacheKey);
	  }
	  public void configure(int inputType,int resourceId,String url){
	  		this.inputType=inputType;
	  		this.url=url;
	  	 	setCacheKey(resourceId);
	
	  }
	/**
	 * The existing Resource is updated in place rather than replaced.
	 */
	public void setCacheKey(int cacheKey){
        this.cacheKey=cacheKey;
		if (cacheEntry==null){
			this.cacheEntry = new Resource(cacheKey);
		}else{
            this.cacheEntry.setResourceId(cacheKey);
        }
	}
	/**
	 * Missing attributes leave current values; a non-numeric InputType throws
	 * NumberFormatException.
	 */
	public  void readXml(Node nd){
			Node inputTypeAttr = nd.getAttributes().getNamedItem("InputType");
			if (inputTypeAttr!=null)
				this.inputType=Integer.parseInt(inputTypeAttr.getNodeValue());

			Node url = nd.getAttributes().getNamedItem("Url");
			if (url!=null)
				this.setSourceUrl(url.getNodeValue());


	  }
	  /**
	   * Also sets source, the value getSource returns; parseSource does not set it.
	   */
	  public  void  setSourceUrl(String url) {
		  this.url=url;
		  this.source=url;
	  }


	public String getUrl() {
		return this.url;
	}

	public String getCacheKeyName() {
		 return ImageManager.getInstance().getCacheName(cacheKey);
	}

	public void setInputType(int inputType) {
		this.inputType = inputType;
	}

	public int getInputType() {
		return this.inputType;
	}
	/**
	 * Any exception, such as a non-numeric part in a triple, is swallowed, leaving whatever fields
	 * were already set.
	 */
	public void parseSource(String source) {
        try{
			boolean done=false;
			  String[] parts=  SystemHelper.split(source,';');
			 	  if(parts.length>=3){
					  this.configure(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), parts[2]);
					  done=true;
				  } else if (parts.length==1 && (parts[0].startsWith("http")|| parts[0].startsWith("www"))){
					  this.configure(TYPE_URL,-1,parts[0]);
					  done=true;
				  }
				  // "[*!" prefixes a local file path
				  else if  (source.startsWith("[*!")) {
					  // The hash of the whole prefixed string is the lookup key, so a path seen
					  // before reuses its resource instead of decoding the file again.
					  int cacheKey=source.hashCode();
					  Resource entry = DynamicActivity.instance.appState.findResource(cacheKey);
					  if (entry != null) {
						   this.inputType=TYPE_CACHE;
						   this.setCacheKey(entry.getResourceId());
						  return ;
					  }
					  File f=new File(source.substring(3));
					  f.getAbsolutePath();
					  // A missing file gives length 0 and a null bitmap, and a resource is still
					  // created for it.
					  long bytes=  f.length();
					  Bitmap bitmap=null;
					  try{
						  BitmapFactory.Options options = new BitmapFactory.Options();
						  options.inJustDecodeBounds = false;
						  bitmap = BitmapFactory.decodeStream(new FileInputStream(f), null, options);
					  }catch(FileNotFoundException e){
					  }
					  entry = DynamicActivity.instance.appState.createResource(cacheKey,"",bytes,bitmap);
					  // The new resource is flagged deleted, and this source switches to cache
					  // mode with the id the app state assigned.
					  entry.deleted =true;
					  this.inputType=TYPE_CACHE;
					  this.setCacheKey(entry.getResourceId());
					  done=true;
				  }
				  // long unrecognised sources are treated as base64 image data
				  if ( source.length()>500&& !done){
					 int cacheKey=source.hashCode();
					 Resource entry = DynamicActivity.instance.appState.findResource(cacheKey);
					  if (entry != null) {
						  this.inputType=TYPE_CACHE;
						  this.setCacheKey(entry.getResourceId());
						  return ;
					  }
                     // The base64 text is decoded in full and its byte count recorded before the
                     // bitmap is decoded; decode failures are printed and leave a null bitmap.
                     byte[] buffer= Base64.decode(source.getBytes());
					 long bytes=buffer.length;
 				     new ByteArrayInputStream(buffer);
					 Bitmap bitmap=null;
					 try{
						 bitmap =BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
					 }catch(Exception e){
						 e.printStackTrace();
					 }
					 entry = DynamicActivity.instance.appState.createResource(cacheKey,"",bytes,bitmap);
					 entry.deleted =true;
					 this.inputType=TYPE_CACHE;
					 this.setCacheKey(entry.getResourceId());
				   }
			   }catch(Exception e){
			   }
	  }

	public String getSource() {
		return this.source;
	}

	public void setUrl(String picPath) {
		this.url = picPath;
	}

	/**
	 * Produces the semicolon-separated triple that parseSource reads back through its three-part
	 * branch.
	 */
	public String serialize() {
		return this.inputType +";"+ this.cacheKey+";"+this.url;
	}

	/**
	 * Re-applies the current key, pointing the existing Resource at it again.
	 */
	public void reloadCache() {
		this.setCacheKey(this.cacheKey);
	}
}
