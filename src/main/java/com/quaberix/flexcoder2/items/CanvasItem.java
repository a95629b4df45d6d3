/*
 * Provides a drawable board item that stores pen size, pen and background colours and two maximum
 * image dimensions as strings, and hosts a SketchView child that reads them. Properties arrive by
 * name through setProperty or as PROPERTY XML nodes in readPropertiesXml, and each colour or size
 * setter asks an existing canvas to refresh its paint. Reading the data property snapshots the
 * drawing, shrinks it to the maximum dimensions, saves it to the device image store and returns
 * the saved path behind a "[*!" prefix, the form ImageSource.parseSource turns back into a cached
 * bitmap.
 */
package com.quaberix.flexcoder2.items;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.RelativeLayout;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.managers.SystemHelper;
import com.quaberix.flexcoder2.managers.XmlConfigManager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CanvasItem extends FlexItem  {

	/**
	 * Colours are hex digits with or without a leading '#'; getPenTextColor and getBgColor convert
	 * them to colour ints.
	 */
	public  String penTextColor="000000";
    public  String bgColor="ffffff";
    /**
     * Dimension strings handed to DynamicActivity.parseDimension in scaleBitmap to bound the saved
     * image size.
     */
    public String maxWidth = "600%w";
    public String maxHeight = "600%w";
	/**
	 * Created only by recreateCanvas and null before that, which is why every setter checks it
	 * before refreshing paint.
	 */
	private SketchView canvas;
	/**
	 * Path of the last image saved by getImageDataWithBase64, returned again when no canvas exists
	 * or a new save fails.
	 */
	private String imageUri=null;
    private static int defaultPensize=5;
    private int pensize;
	
	/**
	 * Starts with 80 by 80 bounds and the default pen size; no canvas exists until recreateCanvas
	 * runs.
	 */
	public CanvasItem(Context context,Page page,int id) {
		super(context,page,id);
		type=FlexItem.keyBlackboardType;
        setBounds(0,0,80,80);
        pensize=defaultPensize;
	}
	
    private void setBgColor(String colorCode){
    	 this.bgColor=colorCode;
    	 if(canvas!=null)
    		 canvas.refreshPaint();
    }
    
    private void setPenTextColor(String colorCode){
   	 	this.penTextColor=colorCode;
   	 	if(canvas!=null)
  		 canvas.refreshPaint();
   }
	
    @Override
    public boolean setProperty(String name,String value){
		if(!super.setProperty(name, value)){
   		    if(name.compareTo(keyPenSize)==0){
   		    	setPensize(value);
   		    	return true;
   		   }else if(name.compareTo(keyPenTextColor)==0){
   			    setPenTextColor(value);
   			    return true;
   		   }else if(name.compareTo(keyBackgroundColor)==0){
   			 	setBgColor(value);
   			 	return true;
   		   }else if(name.compareTo(keyMaxWidth)==0){
	   				maxWidth=value;
	   			return true;
	   		}else if(name.compareTo(keyMaxHeight)==0){
	   				maxHeight=value;
	   			return true;
	   		}
   		}else return true;
		return false;
	}

    /**
     * Shrinks both sides by the larger overshoot and never enlarges. Example: a 1200x600 bitmap
     * with limits parsing to 600 and 400 gives 200% and 150%, so 200% is used and the result is
     * 600x300; integer division drops fractions.
     */
    public Bitmap scaleBitmap(Bitmap bitmap) {
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();

        int resizedWidth;
        int resizedHeight;

        int widthPercent = 100*originalWidth/DynamicActivity.instance.parseDimension(maxWidth);
        int heightPercent = 100*originalHeight/DynamicActivity.instance.parseDimension(maxHeight);
        int percent = widthPercent>heightPercent?widthPercent:heightPercent;

        if(percent>100){
            resizedWidth = originalWidth*100/percent;
            resizedHeight = originalHeight*100/percent;

        } else{
            resizedWidth = originalWidth;
            resizedHeight = originalHeight;
        }

        return Bitmap.createScaledBitmap(bitmap, resizedWidth, resizedHeight, false);
    }
    
    @Override
    public String getProperty(String name){
		String v= super.getProperty(name);
    	if(v==null){
    		if(name.compareTo(keyPenSize)==0)
    			return  getPensize()+"";
  		    else if(name.compareTo(keyPenTextColor)==0)
  			     return penTextColor+"";
  		    else if(name.compareTo(keyBackgroundColor)==0)
  		         return bgColor+"";
  		    else if((name.compareTo(keyData)==0))
  		         return getImageDataWithBase64();
  			else if(name.compareTo(keyMaxWidth)==0)
    	         return maxWidth;
			else if(name.compareTo(keyMaxHeight)==0)
				return maxHeight;
    		else
    			return null;
    			}
		return v;
    }

    @Override
    public Element appendPropertiesXml(Document doc,Element xItem){
    	Element xElm= super.appendPropertiesXml(doc,xItem);

           Element ePrp = doc.createElement("PROPERTY");
   	       ePrp.setAttribute("Name", keyPenSize);
   	       ePrp.setAttribute("Value", pensize+"");
   	       xElm.appendChild(ePrp);

            ePrp = doc.createElement("PROPERTY");
            // The two maximum dimensions use literal names here, matched by the same literals in
            // readPropertiesXml.
            ePrp.setAttribute("Name", "MaxWidth");
            ePrp.setAttribute("Value", maxWidth);
            xElm.appendChild(ePrp);

            ePrp = doc.createElement("PROPERTY");
            ePrp.setAttribute("Name", "MaxHeight");
            ePrp.setAttribute("Value", maxHeight);
            xElm.appendChild(ePrp);

            ePrp = doc.createElement("PROPERTY");
    	    ePrp.setAttribute("Name", keyPenTextColor);
     	    ePrp.setAttribute("Value", penTextColor);
     	    xElm.appendChild(ePrp);

     	    ePrp = doc.createElement("PROPERTY");
    	    ePrp.setAttribute("Name", keyBackgroundColor);
     	    ePrp.setAttribute("Value", bgColor);
     	    xElm.appendChild(ePrp);
     	    
     	    return xElm;
    }
    
	
	@Override
	public void readPropertiesXml(Node node){
				NodeList nl=node.getChildNodes();
				
				for (int i=0;i< nl.getLength();i++){
					Node nd=nl.item(i);
					if(nd.getNodeName().compareTo("PROPERTY")==0){
					 	 // getNamedItem returns null for a missing attribute, so a PROPERTY
					 	 // without Name or Value throws here.
					 	 String n=nd.getAttributes().getNamedItem("Name").getNodeValue();
					 	 String v=nd.getAttributes().getNamedItem("Value").getNodeValue();
					 	 
						if(n.compareTo(keyPenSize)==0){
						   setPensize(v);
						}else if(n.compareTo(keyPenTextColor)==0){
    			          setPenTextColor(v);
    		
						}else if(n.compareTo(keyBackgroundColor)==0){
						   setBgColor(v);
						}else if(n.compareTo("MaxWidth")==0){
    						this.maxWidth=v;
                        }else if(n.compareTo("MaxHeight")==0) {
							this.maxHeight=v;
						}else super.readPropertiesXml(nd);
					}
			}
		// Rebuilding after all properties are set lets the new SketchView start from the loaded
		// colours and pen size.
		recreateCanvas();
	}

	/**
	 * A value containing '#' goes straight to Color.parseColor; bare hex is parsed and padded to
	 * six digits, e.g. "ff" becomes 255, then "ff", then "#0000ff". A null colour falls back to
	 * white.
	 */
	public int getBgColor() {
		
        String clrString=null;
        if(bgColor!=null){
        	if(bgColor.contains("#"))
        		clrString=this.bgColor;
        	else{
        		// pad the hex value to six digits
        		clrString=Integer.toHexString(Integer.valueOf(this.bgColor, 16));
        		while(clrString.length()<6)
        			clrString="0"+clrString;
        		clrString="#"+clrString;
        	}
        }
        else
        	clrString="#ffffff";

       return Color.parseColor(clrString);
	}
    public String getImageDataWithBase64() {

        if(canvas!=null){
            try{
                // The drawing cache is copied into its own bitmap before the cache is destroyed,
                // then scaled to the maximum dimensions.
                Bitmap bitmap = scaleBitmap(Bitmap.createBitmap(canvas.getDrawingCache()));
                canvas.destroyDrawingCache();
                if (bitmap != null) {
                    // Saved under a random title and the resolved file path kept; any exception is
                    // printed and leaves the earlier imageUri in place.
                    imageUri = SystemHelper.getPathFromUri(Uri.parse(
                            MediaStore.Images.Media.insertImage(
                                    DynamicActivity.instance.getContentResolver(),
                                    bitmap, SystemHelper.randomAlphanumeric48(),
                                    "blackboard")));
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        if(imageUri!=null&&imageUri.compareTo("")!=0){

            // The prefixed path is registered with the config manager before being returned; with
            // no saved image the result is an empty string.
            XmlConfigManager.getInstance().putValue("[*!"+imageUri,imageUri);
            return "[*!"+imageUri;
        }

        return "";
    }


	/**
	 * Same parsing as getBgColor, falling back to black when the colour is null.
	 */
	public int getPenTextColor() {
		String clrString=null;
		if(penTextColor!=null){
			if(penTextColor.contains("#"))
				clrString=this.penTextColor;
			else{
				clrString=Integer.toHexString(Integer.valueOf(this.penTextColor, 16));
				while(clrString.length()<6)
					clrString="0"+clrString;
				clrString="#"+clrString;
			}
		}
		else
			clrString="#000000";

       return Color.parseColor(clrString);
	}
	
	public int getPensize() {
		return pensize;
	}

	/**
	 * A null value changes nothing; text that fails to parse resets the size to the default of 5.
	 */
	public void setPensize(String pensize) {
		if(pensize!=null){
			try{
			this.pensize = Integer.parseInt(pensize);
		}catch(Exception e){
			this.pensize=defaultPensize;
		}
		if(canvas!=null)
             canvas.refreshPaint();
		}
	}
	
	public void clearCanvas(){
		if(canvas!=null)
            canvas.clear();
		
	}

	/**
	 * Any old SketchView is removed and a new one fills this layout, so earlier drawing is lost.
	 */
	public void recreateCanvas(){
		if(canvas!=null)
	   			removeView(canvas);
    	    	
	       canvas = new SketchView(DynamicActivity.instance,this);
    	   RelativeLayout.LayoutParams f= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
    	   canvas.setLayoutParams(f);
    	   addView(canvas);
	}
    
}
