/*
 * Lets the user capture or pick a video, checks its size, and keeps its file path as the item's
 * data. selectSource stores the callback and, depending on the camera and gallery flags, either
 * asks the user through a two-entry list or goes straight to capture or picking. DynamicActivity
 * then reports back through onVideoResult or onCancel, which fire ON_SUCCESS or ON_ERROR on that
 * callback. The path is exposed through the property getters with a "[*!" prefix, and getDataJson
 * turns the file into Base64 content. The source flags, labels and duration limit round-trip
 * through PROPERTY nodes in the XML layout; the recorded path does not.
 */
package com.quaberix.flexcoder2.items;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Toast;

import app.actions.RegisterListenerAction;
import app.data.Base64;

import com.google.gson.JsonObject;
import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.interfaces.ActivityResultHandler;
import com.quaberix.flexcoder2.interfaces.ChoiceListener;
import com.quaberix.flexcoder2.managers.SystemHelper;
import com.quaberix.flexcoder2.managers.XmlConfigManager;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AudioRecordItem extends FlexItem implements ActivityResultHandler{
	/**
	 * Set only by a successful onVideoResult or by setVideoData; null or empty means no video.
	 */
	private String recordedPath=null;
	
	/**
	 * Limit in kilobytes; onVideoResult multiplies it by 1024 to compare with the file size in
	 * bytes, so the default 102400 KB rejects files above 104857600 bytes (100 MB).
	 */
	public int sizeLimitKb=100*1024;
	/**
	 * Kept as text and only stored, returned and serialized by this class.
	 */
	public String durationLimit="10";
	
	/**
	 * Receives ON_SUCCESS or ON_ERROR; it is replaced on each selectSource call.
	 */
	public RegisterListenerAction callback;
	
	public Boolean useCamera=true;
	/**
	 * cameraString and galleryString are the labels of entries 0 and 1 in the choice dialog.
	 */
	public String cameraString="";
	
	public Boolean useGallery=false;
	public String galleryString="";
	
	public AudioRecordItem(Context context, Page page, int id) {
		super(context, page, id);
		
		type=keyVideoRecordType;
		
		setBounds(0,0,DynamicActivity.instance.getScreenWidth(),LayoutParams.WRAP_CONTENT);
	}
	
	@Override
	public void onVideoResult(Uri uri){
		// A null URI returns without firing either event.
		if(uri!=null){
			long size=new File(SystemHelper.getPathFromUri(uri)).length();
			// Example: a 157286400-byte file is over the default limit, so ON_ERROR fires and the
			// toast shows whole megabytes, a dot, then the kilobytes modulo 1024, here "150.0 MB".
			if(size>sizeLimitKb*1024){
				onCancel();
				Toast toast=Toast.makeText(DynamicActivity.instance, "Video size : "+(size/(1024*1024))+"."+(size/1024)%1024+" MB\n\n", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}else{
				recordedPath=SystemHelper.getPathFromUri(uri);
				if(callback!=null) callback.fireEvent(EventBinding.ON_SUCCESS);
			}
		}
	}
	
	@Override
	public boolean setProperty(String key,String value){
		// Keys the base item handles take precedence; only unhandled ones are checked here, and
		// false tells the caller the key is unknown.
		if(super.setProperty(key, value) == false){
			if(key.compareTo(keyData)==0){
				setVideoData(value);
				return true;
			}else if(key.compareTo(keyDurationLimit)==0){
				durationLimit=value;
				return true;
			}else if(key.compareTo(keyUseCamera)==0){
				// Boolean.parseBoolean gives true only for "true" in any letter case, so any other
				// text turns the source off.
				setUseCamera(Boolean.parseBoolean(value));
				return true;
			}else if(key.compareTo(keyUseGallery)==0){
				setUseGallery(Boolean.parseBoolean(value));
				return true;
			}else if(key.compareTo(keyCameraString)==0){
				cameraString=value;
				return true;
			}else if(key.compareTo(keyGalleryString)==0){
				galleryString=value;
				return true;
			}else return false;
		}else return true;
	}
	
	
	public void selectSource(RegisterListenerAction callback){
		this.callback=callback;
		// With both sources enabled the user chooses; index 0 is camera and any other index the
		// gallery. With neither enabled, nothing is requested and the callback is never fired.
		if(useCamera && useGallery){
			String choices[]={cameraString,galleryString};
			ChoiceListener listener=new ChoiceListener(){
				@Override
				public void onChoice(int which,String newValue){
					if(which==0) DynamicActivity.instance.requestVideoCapture(AudioRecordItem.this);
					else DynamicActivity.instance.requestVideoPickPermission(AudioRecordItem.this);
				}
			};
			String title="";
			DynamicActivity.instance.showListDialog(choices, title, listener, true);
		}else if(useCamera){
			DynamicActivity.instance.requestVideoCapture(this);
		}else if(useGallery){
			DynamicActivity.instance.requestVideoPickPermission(this);
		}
	}
	
	@Override
	public String getProperty(String key){
		// A null from the base item means the key is not one of its own, so this item's keys are
		// tried; keyData returns the prefixed path while keyUrl returns the bare one.
		String value=super.getProperty(key);
		if(value==null){
			if(key.compareTo(keyData)==0){
				return getVideoData();
			}else if(key.compareTo(keyUrl)==0){
				return recordedPath;
			}else if(key.compareTo(keyDurationLimit)==0){
				return durationLimit;
			}else if(key.compareTo(keyUseCamera)==0){
				return useCamera+"";
			}else if(key.compareTo(keyUseGallery)==0){
				return useGallery+"";
			}else if(key.compareTo(keyCameraString)==0){
				return cameraString;
			}else if(key.compareTo(keyGalleryString)==0){
				return galleryString;
			}else return value;
		}else{
			return value;
		}
	}
	
	@Override
	public String getPropertyValue(String key){
		// keyData is answered here before the base class sees it.
		if(key.compareTo(keyData)==0){
			return getVideoData();
		}else return super.getPropertyValue(key);
	}
	
	
	@Override
	public Element appendPropertiesXml(Document doc,Element node){
		// The five PROPERTY children are appended to whatever element the base class returns,
		// using the same names readPropertiesXml matches.
		Element element=super.appendPropertiesXml(doc, node);

		Element durationLimitNode=doc.createElement("PROPERTY");
		durationLimitNode.setAttribute("Name", "DurationLimit");
		durationLimitNode.setAttribute("Value", durationLimit);
		element.appendChild(durationLimitNode);
		
		Element useCameraNode=doc.createElement("PROPERTY");
		useCameraNode.setAttribute("Name", "UseCamera");
		useCameraNode.setAttribute("Value", useCamera+"");
		element.appendChild(useCameraNode);

		Element useGalleryNode=doc.createElement("PROPERTY");
		useGalleryNode.setAttribute("Name", "UseGallery");
		useGalleryNode.setAttribute("Value", useGallery+"");
		element.appendChild(useGalleryNode);

		Element cameraStringNode=doc.createElement("PROPERTY");
		cameraStringNode.setAttribute("Name", "CameraString");
		cameraStringNode.setAttribute("Value", cameraString);
		element.appendChild(cameraStringNode);

		Element galleryStringNode=doc.createElement("PROPERTY");
		galleryStringNode.setAttribute("Name", "GalleryString");
		galleryStringNode.setAttribute("Value", galleryString);
		element.appendChild(galleryStringNode);
		
		return element;
	}
	
	@Override
	public void readPropertiesXml(Node node){
		NodeList properties=node.getChildNodes();
		for(int j=0;j<properties.getLength();j++){
			Node property=properties.item(j);
			// Only PROPERTY children are read; text and other nodes between them are skipped.
			if(property.getNodeName().compareTo("PROPERTY")!=0) continue;

			String name=property.getAttributes().getNamedItem("Name").getNodeValue();
			String value=property.getAttributes().getNamedItem("Value").getNodeValue();
			
			
			if(name.compareTo("DurationLimit")==0){
				durationLimit=value;
			}else if(name.compareTo("UseCamera")==0){
				useCamera=Boolean.parseBoolean(value);
			}else if(name.compareTo("UseGallery")==0){
				useGallery=Boolean.parseBoolean(value);
			}else if(name.compareTo("CameraString")==0){
				cameraString=value;
			}else if(name.compareTo("GalleryString")==0){
				galleryString=value;
			}else{
				// Names not owned here are handed to the base class one PROPERTY node at a time.
				super.readPropertiesXml(property);
			}			
		}
	}
	
	@Override
	public JsonObject getDataJson(){
		String videoData=getVideoData();
		String videoString="";
		if(videoData!=null){
			// Strips the three-character marker added by getVideoData to get back the file path.
			if(videoData.startsWith("[*!")) videoData=videoData.substring(3);
			File file=new File(videoData);

			// If reading or encoding throws, content stays empty and the JSON is still returned.
			try{
				byte[] bytes=SystemHelper.readFileBytes(file);
				byte[] encodedBytes=Base64.encode(bytes);
				videoString=new String(encodedBytes);
			}catch(Exception ex){
			}
		}
		JsonObject objectJson=new JsonObject();
		// The entry name is fixed whatever the file's format.
		objectJson.addProperty("name","audio.mp3");
		objectJson.addProperty("content",videoString);
		return objectJson;
	}

	public String getVideoData(){
		// Each call registers the prefixed key with its path in XmlConfigManager before returning
		// it; with no path it returns an empty string and registers nothing.
		if(recordedPath==null||recordedPath.compareTo("")==0) return "";
		else{
			XmlConfigManager.getInstance().putValue("[*!"+recordedPath,recordedPath);
			return "[*!"+recordedPath;
		}
	}

	public void setVideoData(String data){
		recordedPath=data;
	}
	
	public void setUseCamera(boolean value){
		useCamera=value;
	}
	public void setUseGallery(boolean value){
		useGallery=value;
	}

	/**
	 * Results other than video and cancel are ignored by this item.
	 */
	@Override
	public void onFileResult(File file,boolean newOne){
	}

	@Override
	public void onAudioResult(Uri uri){
	}

	@Override
	public void onContactResult(Uri uri){
	}

	/**
	 * Also called for oversized videos, so both a cancelled request and a rejected file report
	 * ON_ERROR.
	 */
	@Override
	public void onCancel(){
		if(callback!=null) callback.fireEvent(EventBinding.ON_ERROR);
	}

}
