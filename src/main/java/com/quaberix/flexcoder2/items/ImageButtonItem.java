/*
 * Builds a button that shows a bitmap or a solid color with a text label on top, and switches
 * between a normal and a selected look. Its settings arrive through setProperty, XML, JSON or a
 * table row, and image sources become bitmaps through ImageManager by cache key. loadNormalImage
 * works out a fitting scalePercent and sizes the image view with it. A touch shows the selected
 * look on press and calls requestDefaultFocus on release, and a one-second long-press callback
 * runs on a Handler created on the UI thread. With a group name set, requestDefaultFocus calls the
 * current page's deselectGroup before marking this button selected. With maskEnable on, touches on
 * pixels that are not fully opaque are not consumed.
 */
package com.quaberix.flexcoder2.items;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.data.Row;

import com.google.gson.JsonObject;
import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.managers.FontCache;
import com.quaberix.flexcoder2.managers.ImageManager;
import com.quaberix.flexcoder2.managers.SystemHelper;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ImageButtonItem extends FlexItem {

	private ImageView imageView;
	private TextView textView;
	/**
	 * Both states start as ImageSource(-1); each holds a cache key, an input type and, for colors,
	 * the color text in url.
	 */
	public ImageSource normalState, selectedState;
	/**
	 * These are resolved from the states' cache keys by loadNormalImage and loadSelectedImage;
	 * while one is null, the matching apply method leaves a non-color image as it is.
	 */
	public Bitmap normalBitmap, selectedBitmap;
	public boolean maskEnable=false;
	public boolean isSelected=false;
	public String groupName="";
	public String textTemplate;


	private int verticalAlignment = Gravity.CENTER_VERTICAL;
	private int horizontalAlignment = Gravity.CENTER_HORIZONTAL;
	private int textHorizontalAlignment = Gravity.CENTER_HORIZONTAL;
	private int textVerticalAlignment = Gravity.CENTER_VERTICAL;

	public String text;
    /**
     * This is set by the long-press runnable and reset on every ACTION_DOWN; while it is true,
     * requestDefaultFocus skips the superclass focus request.
     */
    private boolean longPressed=false;

	/**
	 * This is a percentage of the bitmap's natural size. loadNormalImage sets it to 0 first, and
	 * the wrap-content sizes treat 0 as double size.
	 */
	public int scalePercent=100;
	public Handler handler;
	public ImageButtonItem(Context context, Page page, int id) {
		super(context, page, id);
		type = FlexItem.keyButtonType;

		imageView = new ImageView(context);
		
		LayoutParams l = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		this.addView(imageView , l);

		
		this.setGravity(Gravity.CENTER);
		textView = new TextView(context);
		textView.setTextSize(20);

		l = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		textView.setTextColor(Color.BLACK);
		textView.setGravity(Gravity.CENTER);
		
		this.addView(textView , l);
		normalState = new ImageSource(-1);
		
		selectedState = new ImageSource(-1);

		// A no-argument Handler binds to the looper of the thread that creates it, so it is
		// created on the UI thread and the long-press callback runs there; handler stays null
		// until this runnable has run.
		DynamicActivity.instance.runOnUiThread(new Runnable() {
			public void run() {
				handler = new Handler();
			}
		});
	}
	

	public void applyNormalState()
	{		 
		try
		{

		if(normalState!=null)
		{
			if(normalState.getInputType() == ImageSource.TYPE_COLOR)
			{
				imageView.setImageBitmap(null);
				// For TYPE_COLOR the url holds the color text; if parseColor rejects it, the catch
				// leaves the bitmap already cleared.
				imageView.setBackgroundColor(Color.parseColor(normalState.url));			
			}
			else{
				if(normalBitmap!=null){
					// The background is cleared so a color from an earlier state does not show
					// through the transparent parts of the bitmap.
					imageView.setBackgroundColor(Color.TRANSPARENT);
					imageView.setImageBitmap(normalBitmap);
				}
					
			}
		}
		} catch (Exception e){}
	}


	public void applySelectedState()
	{		
		try
		{

		if(selectedState!=null)
		{
			if(selectedState.getInputType() == ImageSource.TYPE_COLOR)
			{
				imageView.setImageBitmap(null);
				imageView.setBackgroundColor(Color.parseColor(selectedState.url));			
			}
			else
			{
				if(selectedBitmap!=null)
				{
					imageView.setBackgroundColor(Color.TRANSPARENT);
					imageView.setImageBitmap(selectedBitmap);
				}			
			}
		}
		} catch (Exception e){}
		
	}

	
	@Override
	public void setTableRow(Row tableRow) {
		super.setTableRow(tableRow);
		
		// The stored source is treated as a template and filled from the row. An empty or http/www
		// result is kept as the url, and only http/www switches the input type to TYPE_URL;
		// anything else is re-parsed.
		String src = resolveTemplate(tableRow , normalState.getSource());
		
		if(src.compareTo("")==0 || src.startsWith("http") || src.startsWith("www"))
		{
			normalState.setUrl(src);	
			
			if(src.startsWith("http") || src.startsWith("www"))
				normalState.setInputType(ImageSource.TYPE_URL);		
		}
		else
			normalState.parseSource(src);
		
		// The label is resolved from textTemplate, which readPropertiesXml stores from the Text
		// property.
		setText(resolveTemplate(tableRow , textTemplate));
	}
	
	
	@Override
	public boolean setProperty(String key, String value) {
		
		// The keys below are only checked when the superclass did not handle the key, and unknown
		// keys return false.
		boolean handled = super.setProperty(key, value);
		if(handled==false)
		{
			if(key.compareTo(FlexItem.keyNormalResource)==0) {
				normalState.parseSource(value);
				// The raw value is kept in source because setTableRow later resolves it as a
				// template.
				normalState.source = value;
				loadNormalImage();
				return true;
			}
			if(key.compareTo(FlexItem.keySelectedResource)==0) {
				selectedState.parseSource(value);
				loadSelectedImage();
				return true;
			}
			if(key.compareTo(FlexItem.keyIsSelected)==0) {
				setIsSelected(Boolean.parseBoolean(value));
				return true;
			}
			if(key.compareTo(FlexItem.keyGroupName)==0) {
				setGroupName(value);
				return true;
			}

			if(key.compareTo(FlexItem.keyText)==0) {
				setText(value);
				return true;
			}

	}
		return handled;
	}

	@Override
	public String getProperty(String key) {
		// The superclass value wins; only a null value falls through to these keys, and an unknown
		// key returns null. The alignments come back as raw Gravity integers here, not the strings
		// that getDataJson writes.
		String value = super.getProperty(key);
		if(value==null)
	{
		if(key.compareTo(FlexItem.keyNormalResource)==0)
			return normalState.serialize();
		if(key.compareTo(FlexItem.keySelectedResource)==0)
			return selectedState.serialize();
		
		if(key.compareTo(FlexItem.keyMaskEnable)==0)
			return maskEnable+"";
		
		if(key.compareTo(FlexItem.keyHorizontalAlignment)==0)
			return horizontalAlignment+"";

		if(key.compareTo(FlexItem.keyVerticalAlignment)==0)
			return verticalAlignment+"";

		if(key.compareTo(FlexItem.keyIsSelected)==0)
			return isSelected+"";
		
		if(key.compareTo(FlexItem.keyGroupName)==0)
			return groupName;

		if(key.compareTo(FlexItem.keyText)==0)
			return text;

		}
		return value;
	}

	

	@Override
	public void readPropertiesXml(Node propertiesNode) {
		
		NodeList els = propertiesNode.getChildNodes();
		for(int i=0;i<els.getLength();i++) {
			Node el = els.item(i);
			String tagName = el.getNodeName();
			// Only PROPERTY elements are read, so DOM text nodes such as whitespace are skipped.
			if(tagName.compareTo("PROPERTY")!=0) continue;
			String name = el.getAttributes().getNamedItem("Name").getNodeValue();
			String value = el.getAttributes().getNamedItem("Value").getNodeValue();

			if(name.compareTo("NormalResourceId")==0) {
				// setNormalResourceId sets only the cache key, so the bitmap is looked up after
				// readXml has filled in the rest of the state.
				this.setNormalResourceId(Integer.parseInt(value));
				normalState.readXml(el);
				loadNormalImage();
			}
			else if(name.compareTo("SelectedResourceId")==0) {
				// setSelectedResourceId already loads the selected bitmap, before readXml runs on
				// the state.
				this.setSelectedResourceId(Integer.parseInt(value));
				selectedState.readXml(el);
			}
			else if(name.compareTo("VerticalAlignment")==0)
				verticalAlignment = DynamicActivity.instance.gravityFromString(value, true);
			else if(name.compareTo("HorizontalAlignment")==0)
				horizontalAlignment = DynamicActivity.instance.gravityFromString(value, false);
			else if(name.compareTo(FlexItem.keyTextVerticalAlignment)==0)
				textVerticalAlignment = DynamicActivity.instance.gravityFromString(value, true);
			else if(name.compareTo(FlexItem.keyTextHorizontalAlignment)==0)
				textHorizontalAlignment = DynamicActivity.instance.gravityFromString(value, false);
			else if(name.compareTo("MaskEnable")==0)
				this.setMaskEnable(Boolean.parseBoolean(value));
			else if(name.compareTo(FlexItem.keyIsSelected)==0)
				this.setIsSelected(Boolean.parseBoolean(value));
			else if(name.compareTo(FlexItem.keyGroupName)==0)
				this.setGroupName(value);
			else if(name.compareTo(FlexItem.keyText)==0) {
				this.setText(value);
				textTemplate = value;
			}
				else super.readPropertiesXml(el);
		}
		// Text gravity and margins are applied once, after all properties are read, so the order
		// of the XML properties does not matter.
		if(textView!=null) {

			textView.setGravity(textVerticalAlignment | textHorizontalAlignment);
			this.updateTextMargins();
		}
		// The selected look is shown only for a button that is both grouped and selected.
		if(hasGroupName() && isSelected)
			applySelectedState();
		else
			applyNormalState();
	}

	@Override
	public void onBlur() {
		super.onBlur();

		// A selected button keeps its selected look after losing focus.
		if(!isSelected)
			applyNormalState();

	}

	@Override
	public JsonObject getDataJson() {
		JsonObject o = super.getDataJson();
		o.addProperty(FlexItem.keyText, this.getText());
		o.addProperty(FlexItem.keyVerticalAlignment, DynamicActivity.instance.gravityToString(this.verticalAlignment, true));
		o.addProperty(FlexItem.keyHorizontalAlignment, DynamicActivity.instance.gravityToString(this.horizontalAlignment, false));
		o.addProperty(FlexItem.keyMaskEnable, this.maskEnable);
		o.addProperty(FlexItem.keyGroupName , this.groupName);
		o.add("Position" , getDataJsonPosition());
		return o;
	}

	public String getText() {
		return text;
	}


	@Override
	public int getWrapContentHeight() {

		if(normalBitmap!=null) {
			int h=normalBitmap.getHeight();
			// For example, a 40-pixel-high bitmap at 50 returns 20, and at 0 it returns 80; with
			// no bitmap the result is a fixed 20.
			if(scalePercent==0) return h*2;
			else
				return h*scalePercent/100;
		}
		else return 20;
	}

	@Override
	public int getWrapContentWidth() {

		if(normalBitmap!=null) {
			int w=normalBitmap.getWidth();
			if(scalePercent==0) return w*2;
			else
				return w*scalePercent/100;
		}
		else return 20;
	}

	public void deselectGroup(String groupName)
	{
		try
		{
			// Only a grouped button whose name matches is cleared; a null argument throws inside
			// compareTo, and the catch swallows it.
			if(hasGroupName() && this.groupName.compareTo(groupName)==0) {
				this.setIsSelected(false);
				applyNormalState();
			}
		} catch (Exception e){}
	}


    @Override

    public boolean requestDefaultFocus()
    {
        boolean res=false;
        // After a long press the focus request is skipped, but the group handling and the state
        // change below still run.
        if (!longPressed)
            res=super.requestDefaultFocus();
        if(hasGroupName())
        {
			// The group is deselected before this button is marked, so this one ends up selected
			// even though it shares the name.
			DynamicActivity.instance.pageController.getCurrentPage().deselectGroup(groupName);
            setIsSelected(true);
        }

        if(hasGroupName() && isSelected)
            applySelectedState();
        else
            applyNormalState();
        return res;
    }

    /**
     * This runs 1000 ms after ACTION_DOWN unless an ACTION_UP, an ACTION_CANCEL or an unconsumed
     * event removes it first.
     */
    Runnable longPressRunnable = new Runnable() {
		public void run() {
			longPressed = true;
			fireEvent(EventBinding.ON_LONG_CLICK);
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		
	
		try {			
	    int action = ev.getAction();
		
			{
				// A disabled button falls through to cancel the long press and returns false.
				if(this.getEnable()){
					
					if(action == MotionEvent.ACTION_DOWN) {
						longPressed = false;
						handler.postDelayed(longPressRunnable, 1000);
					}

					if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
						handler.removeCallbacks(longPressRunnable);
					}			

					if (maskEnable == false) {   
						if(action == MotionEvent.ACTION_DOWN){
							this.applySelectedState();
						}
						else
						 if(action == MotionEvent.ACTION_UP){
							requestDefaultFocus();
						}
						// Without a mask, every event on an enabled button is consumed, including
						// ACTION_MOVE, so the rest of the gesture keeps arriving.
						return true;
					} else {
					
					int x = (int) ev.getX();
					int y = (int) ev.getY();
	
					Drawable d = imageView.getDrawable();
					
				
					int alpha = 255;
					if(d!=null)
					{
					// The cast expects a BitmapDrawable; any other drawable throws, and the catch
					// below ends in return false.
					BitmapDrawable bd = (BitmapDrawable)d;
					if(bd!=null)
					{

						Bitmap bmp = bd.getBitmap();
						int offsetY=0, offsetX=0;
						if(verticalAlignment==Gravity.CENTER_VERTICAL) {
							// The touch point is shifted into image coordinates: with a paint
							// height of 100 and a 40-pixel bitmap at 100, the offset is 30, so a y
							// of 50 becomes 20.
							offsetY = (this.getPaintHeight() - ((bmp.getHeight() * scalePercent) / 100)) / 2;
							y -= offsetY;							
						}
						else if(verticalAlignment==Gravity.BOTTOM) {
							offsetY = (this.getPaintHeight() - ((bmp.getHeight() * scalePercent) / 100));
							y -= offsetY;							
						}
						
						if(horizontalAlignment==Gravity.CENTER_HORIZONTAL) {
							offsetX = (this.getPaintWidth() - ((bmp.getWidth() * scalePercent) / 100)) / 2;
							x -= offsetX;
						}
						else if(horizontalAlignment==Gravity.RIGHT) {
							offsetX = this.getPaintWidth() - ((bmp.getWidth() * scalePercent) / 100);
							x -= offsetX;
						}
						// Dividing by the scale maps view coordinates back to bitmap pixels, so
						// x=30 at 50 becomes 60. Coordinates outside the bitmap, or a scalePercent
						// of 0, throw and are caught.
						int pixel = bmp.getPixel(x*100/scalePercent, y*100/scalePercent);
						alpha = Color.alpha(pixel);
					}
					}
					
					// Only fully opaque pixels count as hits; with no drawable, alpha stays 255
					// and the whole area counts.
					if((alpha == 255) )
					{
						
						if(action == MotionEvent.ACTION_DOWN){
							this.applySelectedState();
						}
						else
						 if(action == MotionEvent.ACTION_UP){
							requestDefaultFocus();
						}
						
						return true;
					}
					else
					{
						// A touch on a transparent area restores the normal look and is left
						// unconsumed, so it can reach views underneath.
						applyNormalState();

					}
				}
				}
			}
			
		}
		catch(Exception e)
		{e.printStackTrace();
		}
	

		// This is reached for a disabled button, a transparent hit or an exception, and any
		// pending long press is cancelled.
		handler.removeCallbacks(longPressRunnable);
		return false;
	}

	@Override
	public void setCssId(int id)
	{
		super.setCssId(id);
		Typeface tf = FontCache.instance.getTypeface(fontFamily);
		textView.setTypeface(tf);
		textView.setTextColor(getTextColor());
		// The font size parsed from fontFamily is fitted to the typeface before it is applied.
		textView.setTextSize(SystemHelper.fitTextSize(parseFontSize(fontFamily), tf));

		textView.setGravity(textVerticalAlignment | textHorizontalAlignment);

	}
	
	@Override
	public void setDataJson(JsonObject o) {
		super.setDataJson(o);

		if(o.get(FlexItem.keyText)!=null && !o.get(FlexItem.keyText).isJsonNull())
			this.setText(o.get(FlexItem.keyText).getAsString());
		// Unlike Text, these four keys are read with no null check, so the JSON has to contain
		// them.
		verticalAlignment = DynamicActivity.instance.gravityFromString(o.get(FlexItem.keyVerticalAlignment).getAsString(), true);
		horizontalAlignment = DynamicActivity.instance.gravityFromString(o.get(FlexItem.keyHorizontalAlignment).getAsString(), false);
		maskEnable = o.get(FlexItem.keyMaskEnable).getAsBoolean();
		groupName = o.get(FlexItem.keyGroupName).getAsString();

		if(textView!=null) {

			textView.setGravity(textVerticalAlignment | textHorizontalAlignment);
			this.updateTextMargins();
			// setCssId(-1) reapplies the typeface, color, size and text gravity to the label.
			setCssId(-1);
		}
	}

	@Override
	public void setEnable(boolean enable) {
		super.setEnable(enable);

		if(imageView!=null) {
			try {
				imageView.setEnabled(enable);
			} catch (Exception e) {}
		}
	}



	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public void setIsSelected(boolean selected) {
		this.isSelected = selected;
	}

	public void setMaskEnable(boolean b) {
		if(maskEnable!=b) {
			this.maskEnable = b;
		}
	}

	public void setNormalResourceId(int resId) {
		
		// This only sets the key; the caller has to call loadNormalImage afterwards to fetch the
		// bitmap.
		normalState.setCacheKey(resId);


	}
	
	public void setSelectedResourceId(int resId) {
		
		selectedState.setCacheKey(resId);
		loadSelectedImage();
	}
	
	public void setText(String text) {
		this.text = text;

		// The field changes at once on the calling thread, but the view reads it only when the
		// runnable runs, so quick successive calls show the latest text.
		DynamicActivity.instance.runOnUiThread(new Runnable() {
			public void run() {
				textView.setText(ImageButtonItem.this.text);
			}
		});
	}
	
	@Override
	public void onFocus() {
		super.onFocus();
		applySelectedState();
	}

	
	public boolean hasGroupName()
	{
		return (groupName!=null && groupName.compareTo("")!=0);
	}
	
	public void loadNormalImage()
	{
		// scalePercent drops to 0 first and stays 0 when no bitmap is cached for the key.
		normalBitmap=ImageManager.getInstance().getBitmap(normalState.cacheKey);
		scalePercent=0;
		if(normalBitmap!=null)
		{

			int w= normalBitmap.getWidth();
			int h= normalBitmap.getHeight();

			// The smaller ratio fits the whole bitmap inside the paint area and keeps its aspect.
			// For example, a 200x100 bitmap in a 100x100 area gives sw=50 and sh=100, so the scale
			// is 50.
			int sw=this.getPaintWidth() *100/w;
			int sh=this.getPaintHeight() *100/h;

			scalePercent=sw<sh ? sw : sh;

			DynamicActivity.instance.runOnUiThread(new Runnable() {
				public void run() {

					if(normalBitmap!=null && normalState.getInputType() == ImageSource.TYPE_CACHE)
					{
						// The view is one pixel larger than the scaled bitmap in each direction,
						// so 200x100 at 50 gives 101x51.
						RelativeLayout.LayoutParams rl= new RelativeLayout.LayoutParams( normalBitmap.getWidth() * scalePercent / 100 + 1, normalBitmap.getHeight() * scalePercent / 100 + 1);

						if(verticalAlignment==Gravity.CENTER_VERTICAL)
							rl.addRule(RelativeLayout.CENTER_VERTICAL);
						else if(verticalAlignment==Gravity.TOP)
							rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						else if(verticalAlignment==Gravity.BOTTOM)
							rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

						if(horizontalAlignment==Gravity.CENTER_HORIZONTAL)
							rl.addRule(RelativeLayout.CENTER_HORIZONTAL);
						else if(horizontalAlignment==Gravity.LEFT)
							rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						else if(horizontalAlignment==Gravity.RIGHT)
							rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

						imageView.setLayoutParams(rl);
						imageView.setImageBitmap(normalBitmap);
						refreshLayout();
					}
					else{
						// This branch is taken only when a bitmap was found but the source is not
						// TYPE_CACHE.
						if(normalState!=null && normalState.getInputType() == ImageSource.TYPE_COLOR)
						{

							imageView.setBackgroundColor(Color.parseColor(normalState.url));
						}
					}

				}
			});
		}
		
	}
	
	public void loadSelectedImage()
	{
		// This only fetches the bitmap; it is shown later by applySelectedState.
		selectedBitmap=ImageManager.getInstance().getBitmap(selectedState.cacheKey);
	}

	public void updateTextMargins() {
		DynamicActivity.instance.runOnUiThread(new Runnable() {
			public void run() {
				try {
					int l = DynamicActivity.instance.parseDimension(marginLeftValue);
					int r = DynamicActivity.instance.parseDimension(marginRightValue);
					int t = DynamicActivity.instance.parseDimension(marginTopValue);
					int b = DynamicActivity.instance.parseDimension(marginBottomValue);

					// The margins come from the item's margin values; any parse or cast failure is
					// printed, and the label's layout stays unchanged.
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();
					layoutParams.setMargins(l, t, r, b);
					textView.setLayoutParams(layoutParams);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
