/*
 * Shows a captured or picked image inside a page item and, while visible, a live camera preview
 * that can take photos. A photo arrives by one of three paths: the preview's picture callback, a
 * file result from the camera or gallery, or a stored resource. Each path scales the image to the
 * max width and height specs, stores it in the media store and records its path in localFilePath.
 * The resource holder supplies the bitmap that refreshSnapshot scales into the item, and the
 * camera is a static shared by every instance, opened in surfaceCreated and released in
 * surfaceDestroyed. Properties pass through setProperty and getProperty, XML and JSON, each
 * handling only the names its super does not.
 */
package com.quaberix.flexcoder2.items;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import app.actions.FileAccessAction;
import app.actions.SourceSubscriber;
import app.data.Base64;
import app.data.Resource;

import com.google.gson.JsonObject;
import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.interfaces.ActivityResultHandler;
import com.quaberix.flexcoder2.interfaces.ChoiceListener;
import com.quaberix.flexcoder2.interfaces.PermissionListener;
import com.quaberix.flexcoder2.managers.AppContext;
import com.quaberix.flexcoder2.managers.SystemHelper;
import com.quaberix.flexcoder2.managers.XmlConfigManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Handles capturing image/photo via camera
 * or select from existing pictures
 */
public class ImagePickerItem extends FlexItem  implements ActivityResultHandler,SurfaceHolder.Callback,PermissionListener{
  private String localFilePath = null;
  /**
   * Percentage of the snapshot's own size used for wrap-content sizing and for the container's
   * layout size; refreshSnapshot sets it, and 0 is read as "use the full size".
   */
  public int wrapPercent = 100;
  public Action resultAction;
  /**
   * Stays true until the first onLayout; until then onVisibilityChanged neither builds the preview
   * nor unloads.
   */
  boolean firstLayout = true;
  public Bitmap snapshot;
  /**
   * Max size specs in the string form that DynamicActivity.parseDimension accepts; the image
   * scaling, getMaxWidth and getMaxHeight all parse them again on each call.
   */
  public String maxWidthSpec = "240%w";
  public String maxHeightSpec = "320%w";
  public Boolean useCamera = true,useGallery = false;
  public Boolean allowMultiple = false;
  public Boolean cameraFacing = false;
  public String cameraLabel = "",galleryLabel = "";
  /**
   * Static, so every picker shares one open camera; whichever instance's surface is destroyed
   * releases it for all.
   */
  private static Camera sharedCamera;
  private SurfaceHolder previewHolder;
  private SurfaceView previewView;
  private RelativeLayout container;
  
  /**
   * Supplies the bitmap for the snapshot and holds the resource id as its cacheKey, which starts
   * at -1.
   */
  public ImageSource resourceHolder = new ImageSource(-1);
  public ImagePickerItem(android.content.Context context, Page page, int ID) {
    super(context,page, ID);
    type = keySnapshotType;
    // Starts as full screen width with wrap-content height; the container is centred and filled by
    // the snapshot later.
    setBounds(0,0,DynamicActivity.instance.getScreenWidth(),RelativeLayout.LayoutParams.WRAP_CONTENT);
    setGravity(Gravity.CENTER);
    container = new RelativeLayout(context);
    RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    buttonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    addView(container,buttonParams);
    setupClickListener();
  }
  private Camera.PictureCallback pictureCallback;
  /**
   * Reuses the one SurfaceView: it is detached and added again at the end, so the preview is
   * always the last child view. Registering the holder callback is what leads to surfaceCreated,
   * which opens the camera.
   */
  private void initCameraPreview(){
	  if(previewView == null)previewView = new SurfaceView(FlexItem.appContext);
	  else removeView(previewView);
	  
	  previewHolder = previewView.getHolder();
	  previewHolder.addCallback(ImagePickerItem.this); 
	  previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	  pictureCallback = new Camera.PictureCallback() {
	 	 @Override
		 public void onPictureTaken(byte[] data, Camera camera) {
	 		try{
				Matrix m = new Matrix();
				// Rotates the photo by 90 degrees on portrait pages to match the
				// setDisplayOrientation(90) that surfaceCreated applies to the preview.
				if(ImagePickerItem.this.isPortraitPage()) {
		 			m.preRotate(90);
		 		}
				Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
				// Scaling happens before rotation, so the max width spec limits the sensor's
				// width, not the width after rotating.
				Bitmap scaledBitmap = scaleBitmap(bmp);
				Bitmap rotatedBitmap = Bitmap.createBitmap(scaledBitmap,0,0,scaledBitmap.getWidth(),scaledBitmap.getHeight(), m, true);	
				// The title combines today's date and the current hour and minute; the media store
				// returns a content URI, which is turned into a file path.
				Uri thumbnailUri = Uri.parse(MediaStore.Images.Media.insertImage(DynamicActivity.instance.getContentResolver(),rotatedBitmap, SystemHelper.todayDate()+" "+SystemHelper.currentTimeHhMm(), "Flexcoder tmp"));
				String filePath = SystemHelper.getPathFromUri(thumbnailUri);
				setLocalFilePath(filePath);
				if(resultAction != null){
					resultAction.fireEvent(EventBinding.ON_SUCCESS);
				}
	 		}
	 		catch (Exception e) {
	 			if(resultAction != null){
					resultAction.fireEvent(EventBinding.ON_ERROR);
				}
			}
	 		// Runs on success and on failure, since the camera's preview stops after takePicture
	 		// and has to be started again.
	 		restartPreview();
		}
	  };
	  addView(previewView);
  }
  /**
   * Maps an EXIF orientation tag to clockwise degrees; normal, undefined and mirrored values all
   * give 0.
   */
  private static int rotationForExif(int exif) {
      if (exif == ExifInterface.ORIENTATION_ROTATE_90) {
          return 90;
      } else if (exif == ExifInterface.ORIENTATION_ROTATE_180) {
          return 180;
      } else if (exif == ExifInterface.ORIENTATION_ROTATE_270) {
          return 270;
      }
      return 0;
    }
  public void setupClickListener(){
    setOnClickListener(new View.OnClickListener() {
      
      public void onClick(View v) {
        // A tap only moves focus to the item; capture and pick are started from outside through
        // startCapture or startPick.
        requestDefaultFocus();
      }
    });
  }
  @Override
  public void onCancel(){
    if(resultAction != null){
      resultAction.fireEvent(EventBinding.ON_ERROR);
    }
  }
  @Override
  public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
    // Request code 213 is the one checkCameraPermission uses. Only the first result, the camera,
    // is checked; when it is granted, the check runs again and now goes on to build the preview.
    if(requestCode == 213){
      if(grantResults[0] == PackageManager.PERMISSION_GRANTED)checkCameraPermission();
    }
  }
  @Override
  public void onVideoResult(Uri picUri) {
	
  }
  /**
   * Shoots from the live preview. Nothing happens unless a surface has opened the shared camera;
   * the result comes back in pictureCallback.
   */
  public void startCapture(SourceSubscriber subscriber){
    resultAction = subscriber;
    if(sharedCamera != null){
    	sharedCamera.takePicture(null, null,pictureCallback);
    }
  }
  public void printScreen(FileAccessAction action){
    // The action is stored as resultAction, so the save path that follows fires its success event
    // on it; errors from takeScreenshot are ignored.
    resultAction = action;
    try {
      DynamicActivity.instance.takeScreenshot(this);
    } catch (Exception e) {
    }
  }
  @Override
  public void onFileResult(File file,boolean b){
    try {
      //Decode image size
      BitmapFactory.Options o = new BitmapFactory.Options();
      o.inJustDecodeBounds = true;
      BitmapFactory.decodeStream(new FileInputStream(file),null,o);
      // Example: a 1920x1080 file with limits parsed to 480 and 640 gives widthScale 400 and
      // heightScale 168. The larger value, 400, wins, so the target is 480x270; at 100 or less the
      // size is kept.
      int widthScale = (o.outWidth * 100)/DynamicActivity.instance.parseDimension(maxWidthSpec);
      int heightScale = (o.outHeight * 100)/DynamicActivity.instance.parseDimension(maxHeightSpec);
      int scale = widthScale>heightScale?widthScale:heightScale;
      int newSizeWidth = o.outWidth,newSizeHeight = o.outHeight;
      if(scale>100){
        newSizeWidth = (o.outWidth * 100)/scale;
        newSizeHeight = (o.outHeight * 100)/scale;
      }
      
      // One is added to the computed sample size, so the decode always shrinks the file by at
      // least a factor of two.
      o.inSampleSize = SystemHelper.calculateInSampleSize(o, newSizeWidth, newSizeHeight) + 1;
      //Decode bitmap with inSampleSize set
      o.inJustDecodeBounds = false;
      Bitmap bmp = BitmapFactory.decodeStream(new FileInputStream(file), null, o);
      Uri uri = Uri.fromFile(file);
      ExifInterface exif;
      Bitmap rotatedBitmap  = null;
      try {
          exif = new ExifInterface(uri.getPath());
          // EXIF orientation is read from the file's own path; an orientation that is missing
          // reads as normal and leads to no rotation.
          int rotate = rotationForExif(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
          Matrix matrix = new Matrix();
          if(rotate != 0){
              matrix.preRotate(rotate);
          }
          // createBitmap runs even when there is no rotation, and then gives a same-size copy of
          // the decoded bitmap.
          rotatedBitmap= Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
      } catch (Exception e) {
          e.printStackTrace();
      }
      saveBitmap(rotatedBitmap,null);
      if(!b) file.delete(); // the camera's capture file; a gallery pick stays the user's
    } catch (FileNotFoundException e) {
    }
  }
  /**
   * Registers the bitmap as a new resource, which shows it through setResourceId. It then either
   * adds it to the media store, when fileUri is null, or uses the given URI, records the local
   * path and fires the success event. Any exception ends in a false return without an error event.
   */
  public boolean saveBitmap(Bitmap bmp,String fileUri){
    boolean ret = false;
    try {
      Resource resource = DynamicActivity.instance.appState.createResource(-1,"",0L,bmp);
      // The new resource is flagged as deleted right after it is created.
      resource.deleted = true;
      setResourceId(resource.getResourceId());
      Uri uri;
      if(fileUri == null)uri = Uri.parse(MediaStore.Images.Media.insertImage(DynamicActivity.instance.getContentResolver(),bmp, SystemHelper.todayDate()+" "+SystemHelper.currentTimeHhMm(), "Flexcoder tmp"));
      else uri = Uri.parse(fileUri);
      String filePath = SystemHelper.getPathFromUri(uri);
      setLocalFilePath(filePath);
      if(resultAction != null){
        resultAction.fireEvent(EventBinding.ON_SUCCESS);
      }
      ret = true;;
    } catch (Exception e) {
    }
    return ret;
  }
  @Override
  public boolean setProperty(String prop,String value){
    // super handles shared properties first; only names it rejects reach this item's keys, and an
    // unknown name returns false.
    if(!super.setProperty(prop, value)){
      if(prop.compareTo(keyResource)==0){
        resourceHolder.parseSource(value); 
        // The snapshot is loaded again from the new source, and the layout is refreshed twice in
        // all, once inside refreshSnapshot.
        refreshSnapshot();
        refreshLayout();
        return true;
      } else if(prop.compareTo(keyData)==0){
        setImageData(value);
        return true;
      } else if(prop.compareTo(keyMaxWidth)==0){
        maxWidthSpec= value;
        return true;
      } else if(prop.compareTo(keyMaxHeight)==0){
        maxHeightSpec= value;
        return true;
      } else if(prop.compareTo(keyUseCamera)==0){
        setUseCamera((Boolean.parseBoolean(value)));
        return true;
      } else if(prop.compareTo(keyUseGallery)==0){
        setUseGallery(Boolean.parseBoolean(value));
        return true;
      } else if(prop.compareTo(keyCameraString)==0){
        cameraLabel = value;
        return true;
      } else if(prop.compareTo(keyGalleryString)==0){
        galleryLabel = value;
        return true;
      } else if(prop.compareTo(keyAllowMultiple)==0){
        setAllowMultiple(Boolean.parseBoolean(value));
        return true;
      } else if(prop.compareTo(keyCameraFacing)==0){
        setCameraFacing(Boolean.parseBoolean(value));
        return true;
      } else {
        return false;
      }
    }
    return true;
  }
  /**
   * Applies the same max-size rule as onFileResult, on a bitmap already in memory: for example
   * 3000x2000 against limits of 600 and 800 gives scale 500 and a 600x400 result. Filtering is
   * off, so the downscale is nearest-neighbour.
   */
  public Bitmap scaleBitmap(Bitmap bitmap){
    int width = bitmap.getWidth(),height = bitmap.getHeight();
    int widthScale = (width * 100)/DynamicActivity.instance.parseDimension(maxWidthSpec);
    int heightScale = (height * 100)/DynamicActivity.instance.parseDimension(maxHeightSpec);
    int scale = widthScale>heightScale?widthScale:heightScale;
    int newSizeWidth = width,newSizeHeight = height;
    if(scale>100){
      newSizeWidth = (width * 100)/scale;
      newSizeHeight = (height * 100)/scale;
    }
    bitmap = Bitmap.createScaledBitmap(bitmap, newSizeWidth, newSizeHeight, false);
    
    return bitmap;
  }
  @Override
  public void onAudioResult(Uri picUri) {
  }
  public void startPick(final SourceSubscriber subscriber){
    resultAction = subscriber;
    // With both sources enabled, a dialog offers the two labels; the choice is matched against
    // cameraLabel, so if both labels are equal, either choice opens the camera.
    if(useCamera && useGallery){
      String processTypes[] = new String[]{cameraLabel,galleryLabel};
      ChoiceListener listener = new ChoiceListener() {
        @Override
         public void onChoice(int index, String selectedItem) {
          if(selectedItem.compareTo(cameraLabel) == 0){
            DynamicActivity.instance.requestCameraCapture(ImagePickerItem.this);
          } else {
            DynamicActivity.instance.requestImagePermission(ImagePickerItem.this);
          }
        }
       };
      DynamicActivity.instance.showListDialog(processTypes, "",listener, true);  
    } else if(useCamera){
      DynamicActivity.instance.requestCameraCapture(this);
    } else if(useGallery){
      DynamicActivity.instance.requestImagePermission(this);
    } else {
      // With neither source enabled, the photo is taken from the live preview instead.
      startCapture(subscriber);
    }
  }
  @Override
  public void onContactResult(Uri picUri) {
    
  }
  @Override
  public String getProperty(String propName) {
    // super returns null for names it does not own; only then are this item's keys checked, so a
    // name that super claims hides a key here.
    String ret = super.getProperty(propName); 
    if(ret == null){
      if(propName.compareTo(keyResource)==0){
        return resourceHolder.serialize();
      } else if(propName.compareTo(keyData) == 0){
        return getImageData();
      } else if(propName.compareTo(keyBase64) == 0){
        return getBase64();
      } else if(propName.compareTo(keyMaxWidth)==0){
        return maxWidthSpec;
      } else if(propName.compareTo(keyMaxHeight)==0){
        return maxHeightSpec;
      } else if(propName.compareTo(keyUseCamera) == 0){
        return "" + useCamera;
      } else if(propName.compareTo(keyUseGallery) == 0){
        return "" + useGallery;
      } else if(propName.compareTo(keyCameraString)==0){
        return cameraLabel;
      } else if(propName.compareTo(keyGalleryString)==0){
        return galleryLabel;
      } else if(propName.compareTo(keyAllowMultiple)==0){
        return "" + allowMultiple;
      } else if(propName.compareTo(keyCameraFacing)==0){
        return "" + cameraFacing;
      } else {
        return ret;
      }
    }
    return ret;
  }
  @Override
  public String getPropertyValue(String propName){
    if(propName.compareTo(keyResource) == 0){
      // For the resource key, the holder's cache path is returned instead of the serialized
      // source.
      if(resourceHolder != null)return resourceHolder.getCachePath();
    }
    return super.getPropertyValue(propName);
  }
  @Override
  public Element appendPropertiesXml(Document doc,Element itemNode) {
    Element item = super.appendPropertiesXml(doc,itemNode);
    
    // Property names here must match the literals that readPropertiesXml compares against. The
    // ResourceId property also carries the resource holder's own XML.
    Element prop = doc.createElement("PROPERTY");
    prop.setAttribute("Name", "ResourceId");
    prop.setAttribute("Value",""+ getResourceId());
    resourceHolder.writeXml(doc,prop);
    item.appendChild(prop);
    
    prop = doc.createElement("PROPERTY");
    prop.setAttribute("Name", "MaxWidth");
    prop.setAttribute("Value",maxWidthSpec );
    item.appendChild(prop);
    
    prop = doc.createElement("PROPERTY");
    prop.setAttribute("Name", "MaxHeight");
    prop.setAttribute("Value",maxHeightSpec );
    item.appendChild(prop);
    
    prop = doc.createElement("PROPERTY");
    prop.setAttribute("Name", "UseCamera");
    prop.setAttribute("Value",""+useCamera );
    item.appendChild(prop);
    
    prop = doc.createElement("PROPERTY");
    prop.setAttribute("Name", "UseGallery");
    prop.setAttribute("Value",""+useGallery );
    item.appendChild(prop);
    
    prop = doc.createElement("PROPERTY");
    prop.setAttribute("Name", "CameraString");
    prop.setAttribute("Value",cameraLabel );
    item.appendChild(prop);
    
    prop = doc.createElement("PROPERTY");
    prop.setAttribute("Name", "GalleryString");
    prop.setAttribute("Value",galleryLabel );
    item.appendChild(prop);
    
    prop = doc.createElement("PROPERTY");
    prop.setAttribute("Name", "AllowMultiple");
    prop.setAttribute("Value",""+allowMultiple );
    item.appendChild(prop);
    
    prop = doc.createElement("PROPERTY");
    prop.setAttribute("Name", "CameraFacing");
    prop.setAttribute("Value",""+cameraFacing );
    item.appendChild(prop);
    return item;
  }
  @Override
  public void refreshData(){
    // Besides loading the snapshot again, this checks the camera permission, which builds the
    // preview when the permission is granted.
    super.refreshData();
    refreshSnapshot();
    checkCameraPermission();
  }
  @Override
  public void readPropertiesXml(Node node) {
    NodeList propertyList = node.getChildNodes();
    // Only PROPERTY children are read; each unknown one is passed to super on its own.
    for(int i=0;i<propertyList.getLength();i++){//PROPERTY
      Node propertyNode = propertyList.item(i);
      if(propertyNode.getNodeName().compareTo("PROPERTY") == 0){
        String propName = propertyNode.getAttributes().getNamedItem("Name").getNodeValue();
        String propValue = propertyNode.getAttributes().getNamedItem("Value").getNodeValue();
        if(propName.compareTo("ResourceId")==0){
          
          // The id goes through setResourceId, so -1 leaves the holder's key as it was before
          // readXml reads in the source.
          int id = Integer.parseInt(propValue);
          setResourceId(id);
          resourceHolder.readXml(propertyNode);
          refreshSnapshot();
          refreshLayout();
        } else if(propName.compareTo("MaxWidth")==0){
          maxWidthSpec = propValue;
        } else if(propName.compareTo("MaxHeight")==0){
          maxHeightSpec = propValue;
        } else if(propName.compareTo("UseCamera")==0){
          useCamera = Boolean.parseBoolean(propValue);
        }  else if(propName.compareTo("UseGallery")==0){
          useGallery = Boolean.parseBoolean(propValue);
        } else if(propName.compareTo("CameraString")==0){
          cameraLabel = propValue;
        } else if(propName.compareTo("GalleryString")==0){
          galleryLabel = propValue;
        } else if(propName.compareTo("AllowMultiple")==0){
          allowMultiple = Boolean.parseBoolean(propValue);
        } else if(propName.compareTo("CameraFacing")==0){
          cameraFacing = Boolean.parseBoolean(propValue);
        } else {
          super.readPropertiesXml(propertyNode);
        }
      }
    } 
  }
  @Override
  public int getWrapContentWidth() {
    // Without a snapshot the item reports a 20-pixel placeholder; otherwise it reports the
    // snapshot's size scaled by wrapPercent.
    if(snapshot != null){
      int width = snapshot.getWidth();
      return wrapPercent == 0?width:width * wrapPercent/100 ;
    }
    return 20;
  }
  
  @Override
  public int getWrapContentHeight() {
      if(snapshot != null){
      int height = snapshot.getHeight();
      return wrapPercent == 0?height:height * wrapPercent/100 ;
    }
    return 20;
  }
  public String getBase64(){
    String filePath = getImageData();
    // Paths are only read when they carry the three-character "[*!" prefix that getImageData adds;
    // the prefix is removed before opening the file.
    if(!filePath.startsWith("[*!")) return "";
    File imgFile = new File(filePath.substring(3));
    return SystemHelper.readFileAsBase64(imgFile);
  }
  @Override
  public JsonObject getDataJson() {
    String imagePath = getImageData();
    String base64 = "";
    // The content stays empty when there is no local file or when reading or encoding fails; the
    // name is always "image.png".
    if(imagePath != null && imagePath.startsWith("[*!")){
    	 imagePath = imagePath.substring(3);
    	 File f = new File(imagePath);
    	 try {
  			byte[] arr = SystemHelper.readFileBytes(f);
  			byte[] encodedBytes = Base64.encode(arr);
  			base64 = new String(encodedBytes);
		} catch (Exception e) {}
   }
    JsonObject dataObject = new JsonObject();
    dataObject.addProperty("name", "image.png");
    dataObject.addProperty("content", base64);
    return dataObject;
  }
  public String getImageData(){
    // Each call registers the prefixed path in XmlConfigManager, keyed by itself; a null or empty
    // path gives an empty string and registers nothing.
    if(localFilePath != null && localFilePath.compareTo("") != 0){
      XmlConfigManager.getInstance().putValue("[*!"+localFilePath, localFilePath);
      return "[*!"+localFilePath;
    }
    return  "";
  }
  public int getMaxHeight() {
    return DynamicActivity.instance.parseDimension(maxHeightSpec);
  }
  public int getMaxWidth() {
    return DynamicActivity.instance.parseDimension(maxWidthSpec);
  }
  public int getResourceId(){
    return resourceHolder.cacheKey;
  }
  @Override
  public boolean requestDefaultFocus(){
    return super.requestDefaultFocus();
  }
  @Override
  protected void onLayout(boolean changed, int left, int top, int right,int bottom) {
    // Only marks that a layout has happened, so later visibility changes may build or unload the
    // preview.
    if(firstLayout){
      firstLayout = false;
    }
    super.onLayout(changed, left, top, right, bottom);
  }
  
  @Override
  protected void onVisibilityChanged(View changedView, int visibility) {
	    // Visible and shown rebuilds the preview, which leads to a new surface and a camera open;
	    // becoming invisible or gone calls onUnload.
	    if(visibility == VISIBLE && isShown()){
			 if(!firstLayout)initCameraPreview();
	    } else if(visibility == INVISIBLE || visibility == GONE){
	    	if(!firstLayout)onUnload();
	    }
	    super.onVisibilityChanged(changedView, visibility);
  }
  public void setAllowMultiple(boolean b) {
    this.allowMultiple = b;
  }
  public void setCameraFacing(boolean b) {
    this.cameraFacing = b;
  }
  @Override
  public void setDataJson(JsonObject dataObject) {
    super.setDataJson(dataObject);
    // Only keys present in the JSON are applied; the rest keep their values. getAsBoolean and
    // getAsString throw on values of the wrong type.
    if(dataObject.get(keyMaxWidth)!=null)this.maxWidthSpec = dataObject.get(keyMaxWidth).getAsString();
    if(dataObject.get(keyMaxHeight)!=null)this.maxHeightSpec = dataObject.get(keyMaxHeight).getAsString();
    if(dataObject.get(keyUseCamera)!=null)this.useCamera = dataObject.get(keyUseCamera).getAsBoolean();
    if(dataObject.get(keyUseGallery)!=null)this.useGallery = dataObject.get(keyUseGallery).getAsBoolean();
    if(dataObject.get(keyCameraString)!=null)this.cameraLabel = dataObject.get(keyCameraString).getAsString();
    if(dataObject.get(keyGalleryString)!=null)this.galleryLabel = dataObject.get(keyGalleryString).getAsString();
    if(dataObject.get(keyAllowMultiple)!=null)this.allowMultiple = dataObject.get(keyAllowMultiple).getAsBoolean();
    if(dataObject.get(keyCameraFacing)!=null)this.cameraFacing = dataObject.get(keyCameraFacing).getAsBoolean();
  }
  public void setImageData(String data){
    // The literal "null" is handled like an empty value and clears both the snapshot and the path.
    // Any other value is expected to carry the three-character prefix, which substring(3) removes.
    if(data == null || data.compareTo("") == 0 || data.compareTo("null") == 0){
      snapshot = null;
      localFilePath = null;
    } else {
      setLocalFilePath(data.substring(3));
      resourceHolder.parseSource(data);
      refreshSnapshot();
    }
  }
  public void setLocalFilePath(String filePath){
    this.localFilePath = filePath;
  }
  public void setResourceId(int id){
    // -1 means no resource, and leaves both the holder and the snapshot as they are.
    if(id == -1)return;
    resourceHolder.setCacheKey(id);
    refreshSnapshot();
  }
  public void setUseCamera(boolean bool) {
    this.useCamera = bool;
  }
  public void setUseGallery(boolean bool) {
    this.useGallery = bool;
  }
  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	  // The preview is restarted on the new surface whenever its format or size changes.
	  restartPreview();
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
	  try {
		  // The id stays 0 when no front camera exists, so cameraFacing then opens camera 0.
		  int id = 0;
    	  for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			    Camera.CameraInfo info = new Camera.CameraInfo();
			    Camera.getCameraInfo(i, info);
			    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			    	id = i;
			        break;
			    }
		  }
    	  // With cameraFacing false, Camera.open() opens the first back-facing camera.
    	  sharedCamera = cameraFacing?Camera.open(id):Camera.open();
    	  // Portrait pages turn the preview by 90 degrees, and pictureCallback turns captured
    	  // photos by the same amount.
    	  if(isPortraitPage())sharedCamera.setDisplayOrientation(90);
    	  sharedCamera.setPreviewDisplay(previewHolder);
    	  sharedCamera.startPreview();
	  } catch (Exception ioe) {
	  }
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
	  // the camera may have failed to open in surfaceCreated
	  if(sharedCamera == null)return;
	  sharedCamera.stopPreview();
	  sharedCamera.release();
	  sharedCamera = null;	  
  }
  public boolean isPortraitPage(){
 		// Without a current page, the item counts as landscape.
 		Page currentPage = AppContext.instance.getCurrentPage();
 		if(currentPage == null)return false;
 		return currentPage.orientationType.compareTo(Page.portraitType) == 0;
  }
  public void refreshSnapshot(){
    // The holder's bitmap is fetched again on every call, and a null result clears the background
    // to transparent.
    snapshot = resourceHolder.getBitmap();
    if(snapshot != null){
      int width = snapshot.getWidth(),height = snapshot.getHeight();
      System.out.println("Snapshot image size : "+width+" - "+height);
      // The smaller of the two fit percentages keeps the whole image inside the item: for paint
      // size 300x300 and an image of 600x400, widthPercent is 50 and heightPercent 75, so 50 is
      // used.
      int widthPercent = (getPaintWidth() * 100)/width;
      int heightPercent = (getPaintHeight() * 100)/height;
      wrapPercent = widthPercent>=heightPercent?heightPercent:widthPercent;
      refreshLayout();
      // View changes are posted to the UI thread, since this method is also called from picture
      // and file callbacks. Removing all views first leaves the container as the only child.
      DynamicActivity.instance.runOnUiThread(new Runnable() {
          public void run() {
    	      RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(wrapPercent * snapshot.getWidth()/100, wrapPercent * snapshot.getHeight()/100);
              buttonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
              removeAllViews();
              addView(container,buttonParams);
              BitmapDrawable resourceDrawable = new BitmapDrawable(snapshot);
              container.setBackgroundDrawable(resourceDrawable);
          }
        });      
    
    } else {
      container.setBackgroundColor(Color.TRANSPARENT);
    }
  }  
  @TargetApi(23)
  public String checkCameraPermission(){
	  try {
		  // Permission is requested at runtime only from API 23 on. A missing camera permission
		  // leads to a request for camera and storage access with code 213, and the preview is
		  // built later from onPermissionsResult; the method always returns null.
		  if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
			  if(DynamicActivity.instance.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
				  DynamicActivity.setPermissionCallback(this);
				  DynamicActivity.instance.requestPermissions(new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE},213);        
				  return null;
			  }
		  }
		  initCameraPreview();
	  } catch (Exception e) {
	}
	  return null;
  }
 
  public void restartPreview(){
	  // A holder without a surface means there is nothing to show the preview on yet; camera
	  // errors, including a camera that is not open, are ignored.
	  if(previewHolder.getSurface() == null){
	      return;
	   }
	   try {
		   sharedCamera.stopPreview();
		   sharedCamera.setPreviewDisplay(previewHolder);
		   sharedCamera.startPreview();
	   } catch (Exception e) {
	   }
  }
}
