/*
 * Shows a list of labelled check boxes, one per OptionItem in choices, with each box's id equal to
 * its index in choices and its child position. Choices come from the bound DataTable through
 * loadChoices or from the header text through parseChoices, and both clear the views before
 * rebuilding. addChoice lays each box out in a grid and gives it icon drawables. onCheckedChanged
 * keeps choice flags and boxes in step, and the updating flag stops its own setChecked calls from
 * re-entering it. Properties arrive through setProperty, XML or JSON, and each of these paths ends
 * by rebuilding the choices.
 */
package com.quaberix.flexcoder2.items;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.managers.FontCache;
import com.quaberix.flexcoder2.managers.SystemHelper;

import app.data.DataTable;
import app.data.Row;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CheckListItem extends FlexItem implements CompoundButton.OnCheckedChangeListener
{
	/**
	 * Order matches the child views, because every rebuild clears the views and addChoice appends
	 * one box per choice.
	 */
	public Vector<OptionItem> choices;
	/**
	 * Check state used when the header is not a JSON array and so becomes a single choice, and the
	 * state that requestDefaultFocus toggles when there are no choices.
	 */
	public String defaultCheck = "1";
	public boolean multiSelect = true;
	
	public Bitmap normalBitmap;
	public Bitmap selectedBitmap;
	public int iconPercent = 100;
	public String header = "";
	public String headerKey = "";
	/**
	 * Template resolved against each bound row to give that choice's value. It is also written
	 * back as the IsCheck property.
	 */
	public String checkValue;
	public String horizontalSpacing = "0";
	public String verticalSpacing = "0";
	public String iconWidth = "1";
	public String iconHeight = "1";
	public String iconMargin = "1";
	public int columns = 1;
	public int alignment;
	public ImageSource normalResource;
	public ImageSource selectedResource;
	
	public CheckListItem(Context context,Page owner,int id) {
		super(context,owner,id);
		type = keyCheckboxType;
		normalResource = new ImageSource(-1);
		selectedResource = new ImageSource(-1);
		setBounds(0, 0, DynamicActivity.instance.getScreenWidth(), 150);
		setupClickListener();
	}
	
	public void clearChoices() {
		choices = new Vector<OptionItem>();
	}
	
	public void setupClickListener() {
		// A click on the item itself only has an effect when there are no choice boxes (see
		// requestDefaultFocus).
		this.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				requestDefaultFocus();
			}
		});
	}
	
	public void loadChoices(DataTable binding) {
		if(binding == null)
			return;
		int i,count = binding.rowCount();

		Row rBinding = null;
		// Throws, and is ignored, when choices is null or empty, leaving rBinding null so the list
		// is rebuilt.
		try { rBinding = choices.elementAt(0).binding; }
		catch(Exception ex2) { }
		// Compares the Row objects themselves: if the first choice is already bound to this
		// table's first row, the same data is assumed and the rebuild is skipped.
		if((rBinding != null) && (rBinding == binding.getRow(0)))
			return;

		clearChoices();
		removeAllViews();
		for(i=0;i<count;i++) {
			Row row = binding.getRow(i);
			if(row != null) {
				// Label comes from headerKey and value from checkValue, both resolved as templates
				// against the row. Null rows are skipped.
				String text = resolveTemplate(row, headerKey);
				String value =  resolveTemplate(row, checkValue);
				OptionItem oi = new OptionItem(text,value);
				oi.setBinding(row);
				addChoice(oi);
			}
		}
	}
	
	public void addChoice(OptionItem item) {
		if(choices == null)
			choices = new Vector<OptionItem>();
		choices.addElement(item);
		int iconWidthInt, iconHeightInt, iconMarginInt;
		int marginLeftInt = DynamicActivity.instance.parseDimension(marginLeftValue);
		DynamicActivity.instance.parseDimension(marginRightValue);
		int marginTopInt = DynamicActivity.instance.parseDimension(marginTopValue);
		DynamicActivity.instance.parseDimension(marginBottomValue);
		iconWidthInt = DynamicActivity.instance.parseDimension(iconWidth);
		iconHeightInt = DynamicActivity.instance.parseDimension(iconHeight);
		iconMarginInt = DynamicActivity.instance.parseDimension(iconMargin);
		int horizontalSpacingInt = DynamicActivity.instance.parseDimension(horizontalSpacing);
		int verticalSpacingInt = DynamicActivity.instance.parseDimension(verticalSpacing);
		CheckBox chk = new CheckBox(appContext);
		// The id is the choice's index and is later used by onCheckedChanged to find the
		// OptionItem.
		chk.setId(choices.size() - 1);
		RelativeLayout.LayoutParams cbLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,iconHeightInt);
		cbLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// Fills the grid row by row, so columns must be positive. Example: columns=2 and the
		// fourth choice (index 3) gives row 1, column 1, so left = wrapContentWidth/2 + marginLeft
		// and top = iconHeight + verticalSpacing + marginTop.
		int row = (choices.size()-1) / columns;
		int column = (choices.size()-1) % columns;
		cbLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		cbLP.setMargins(column*(wrapContentWidth/columns)+marginLeftInt, row*(iconHeightInt+verticalSpacingInt)+marginTopInt, 0, 0);
		addView(chk,cbLP);
		chk.setText(item.text);
		chk.setEnabled(this.getEnable());
		updating = false;
		// Initial state comes from the item's flag, where only "1" means checked.
		chk.setChecked(item.getFlag().compareTo("1") == 0);
		updating = true;
		chk.setOnCheckedChangeListener(this);
		chk.setButtonDrawable(createStateDrawable());
		chk.setPadding(iconMarginInt, 0, 0, 0);
	}

	public void setHeader(String text,boolean build)
	{ 
		// With a data source, a rebuild only happens when build is true. Without one, the header
		// text itself is parsed into choices.
		header = text; 
		if(getDataSource() != null)
		{
			if(build)
				loadChoices(getDataSource().getTable());
		}
		else parseChoices(); 
	}
	
	@Override
	public boolean setProperty(String key,String value)
	{	
		// Keys the base class handles are accepted first, and only unhandled keys reach the checks
		// below.
		if(!super.setProperty(key,value))
		{
			if(key.compareTo(keyNormalResource) == 0)
			{
				normalResource.parseSource(value);
				refreshLayout();
				return true;
			}
			else if(key.compareTo(keySelectedResource) == 0)
			{
				selectedResource.parseSource(value);
				refreshLayout();
				return true;
			}
			else if(key.compareTo(keyIsCheck) == 0)
			{
				// setCheck failures are swallowed, but the key still counts as handled.
				try { setCheck(value); }
				catch(Exception e) { } 
				return true;
			}
			else if(key.compareTo(keyMultiSelectEnable) == 0)
			{
				multiSelect = Boolean.parseBoolean(value);
				return true;
			}
			else if(key.compareTo(FlexItem.keyHeader) == 0)
			{
				setHeader(value, true);
				return true;
			}
			else if(key.compareTo("IconWidth") == 0)
			{
				iconWidth = value;
				return true;
			}
			else if(key.compareTo("IconHeight") == 0)
			{
				iconHeight = value;
				return true;
			}
			else if(key.compareTo("IconMargin") == 0)
			{
				iconMargin = value;
				return true;
			}
			else if(key.compareTo(keyCellSpaceWidth) == 0)
				horizontalSpacing = value;
			else if(key.compareTo(keyCellSpaceHeight) == 0)
				verticalSpacing = value;
			else if(key.compareTo(keyCellCount) == 0)
				columns = Integer.parseInt(value);
			else return false;
		}	
		return true;
	}
	
	@Override
	public String getProperty(String key)
	{
		// Answers only keys the base class returns null for. A resource key with a null source
		// still yields null.
		String value = super.getProperty(key);
		if(value == null)
		{
			if(key.compareTo(keyNormalResource) == 0)
			{
				if(normalResource != null)
					return normalResource.serialize();
			}
			else if(key.compareTo(keySelectedResource) == 0)
			{
				if(selectedResource != null)
					return selectedResource.serialize();
			}
			else if(key.compareTo(keyIsCheck) == 0)
				return getCheck();
			else if(key.compareTo(keyMultiSelectEnable) == 0)
				return multiSelect + "";
			else if(key.compareTo(keyHeader) == 0)
				return getHeader();
			else if(key.compareTo("IconWidth") == 0)
				return iconWidth;
			else if(key.compareTo("IconHeight") == 0)
				return iconHeight;
			else if(key.compareTo("IconMargin") == 0)
				return iconMargin;
			else if(key.compareTo(keyCellSpaceWidth) == 0)
				return horizontalSpacing;
			else if(key.compareTo(keyCellSpaceHeight) == 0)
				return verticalSpacing;
			else if(key.compareTo(keyCellCount) == 0)
				return columns + "";
			
		}
		return value;
	}
	
	@Override
	public Element appendPropertiesXml(Document doc,Element parent)
	{
		parent = super.appendPropertiesXml(doc, parent);

		Element prop = doc.createElement("PROPERTY");
		prop.setAttribute("Name", "NormalResourceId");
		prop.setAttribute("Value", getNormalResourceId() + "");
		normalResource.writeXml(doc, prop);
		parent.appendChild(prop);
		
		prop = doc.createElement("PROPERTY");
		prop.setAttribute("Name", "SelectedResourceId");
		prop.setAttribute("Value", getSelectedResourceId() + "");
		selectedResource.writeXml(doc, prop);
		parent.appendChild(prop);

		prop = doc.createElement("PROPERTY");
		prop.setAttribute("Name", "IsCheck");
		// Writes the checkValue template, not the current check state.
		prop.setAttribute("Value",checkValue);
		parent.appendChild(prop);
		
		prop = doc.createElement("PROPERTY");
		prop.setAttribute("Name", "Header");
		prop.setAttribute("Value", getHeader());
		parent.appendChild(prop);
		
		prop = doc.createElement("PROPERTY");
		prop.setAttribute("Name", "HorizontalAlignment");
		prop.setAttribute("Value", ""+alignment);
		parent.appendChild(prop);

		// Name/value pairs written with the same keys that readPropertiesXml accepts.
		String[][] settings = { { keyMultiSelectEnable, multiSelect + "" }, { "IconWidth", iconWidth }, { "IconHeight", iconHeight },
				{ "IconMargin", iconMargin }, { keyCellSpaceWidth, horizontalSpacing }, { keyCellSpaceHeight, verticalSpacing }, { keyCellCount, columns + "" } };
		for(String[] setting : settings)
		{
			prop = doc.createElement("PROPERTY");
			prop.setAttribute("Name", setting[0]);
			prop.setAttribute("Value", setting[1]);
			parent.appendChild(prop);
		}
		return parent;
	}
	
	@Override
	public void refreshData()
	{
		// Load events bracket the reload. Restyling afterwards applies the font and colour to any
		// newly created boxes.
		fireEvent(EventBinding.ON_LOAD_BEGIN);
		if(getDataSource() != null)
		loadChoices(getDataSource().getTable());
		setCssId(getCssId());
		fireEvent(EventBinding.ON_LOAD);	
	}
	
	@Override
	public void readPropertiesXml(Node node)
	{
		NodeList nl = node.getChildNodes();
		for(int i=0;i<nl.getLength();i++) 
		{
            Node prop = nl.item(i);
            if (prop.getNodeName().compareTo("PROPERTY") == 0)
            {
            	// Each PROPERTY child must carry Name and Value attributes. Keys not recognised
            	// here are passed, one node at a time, to the base class.
            	String key = prop.getAttributes().getNamedItem("Name").getNodeValue();
            	String value = prop.getAttributes().getNamedItem("Value").getNodeValue();
            	if(key.compareTo("NormalResourceId") == 0)
            	{
            		setNormalResourceId(Integer.parseInt(value));
            		normalResource.readXml(prop);
            	}
            	else if(key.compareTo("SelectedResourceId") == 0)
            	{
            		setSelectedResourceId(Integer.parseInt(value));
            		selectedResource.readXml(prop);
            	}
            	else if(key.compareTo("IsCheck") == 0)
            	{
            		checkValue = value;
            		// Stores the template and also applies it as the current check state. Errors
            		// are ignored.
            		try { setCheck(value);} catch(Exception e) {}
            	}
            	else if(key.compareTo(keyMultiSelectEnable) == 0)
            		multiSelect = Boolean.parseBoolean(value);
            	else if(key.compareTo(keyHeader) == 0) 
            		{ 
            			headerKey = value;
            			// With build false, this only stores the header when a data source exists,
            			// and parses choices otherwise.
            			setHeader(value, false);
            		}
            	else if(key.compareTo("IconWidth") == 0)
            		iconWidth = value;
            	else if(key.compareTo("IconHeight") == 0)
            		iconHeight = value;
            	else if(key.compareTo("IconMargin") == 0)
            		iconMargin = value;
            	else if(key.compareTo("HorizontalAlignment") == 0)
            	{
            		alignment = DynamicActivity.instance.gravityFromString(value, false);
            		updateNormalBitmap();
            	}
            	else if(key.compareTo(keyCellSpaceWidth) == 0)
        			horizontalSpacing = value;
        		else if(key.compareTo(keyCellSpaceHeight) == 0)
        			verticalSpacing = value;
        		else if(key.compareTo(keyCellCount) == 0)
        			columns = Integer.parseInt(value);
           		else super.readPropertiesXml(prop);
            }
		}
		
		// Rebuilds the choices from the header once every property has been read, so the order of
		// the properties does not matter.
		parseChoices();
	}
	
	public String getCheck()
	{
		// Reports only the first choice's flag, with "0" when there are no choices.
		if((choices == null) || (choices.size() == 0))
			return "0";
		OptionItem oi = choices.elementAt(0);
		if(oi != null)
			return oi.getFlag();
		else return "0";
	}
	
	@Override
	public JsonObject getDataJson()
	{
		JsonObject json = super.getDataJson();
		json.addProperty(FlexItem.keyIconWidth,iconWidth);
		json.addProperty(FlexItem.keyIconHeight,iconHeight);
		json.addProperty(FlexItem.keyIconMargin,iconMargin);
		json.addProperty(FlexItem.keyCellCount,columns);
		json.addProperty(FlexItem.keyCellSpaceWidth,horizontalSpacing);
		json.addProperty(FlexItem.keyCellSpaceHeight,verticalSpacing);
		
		json.addProperty(keyMultiSelectEnable, multiSelect);
		// Writes defaultCheck rather than the live state of the boxes.
		json.addProperty(keyIsCheck,defaultCheck);
		json.addProperty(FlexItem.keyData,getHeader());
		json.addProperty(keyNormalResource,normalResource.serialize());
		json.addProperty(keySelectedResource,selectedResource.serialize());
		json.add("Position",getDataJsonPosition());
		
		JsonArray array = new JsonArray();
		if(choices != null)
		{
			int cSize = choices.size();
			// Items whose toJson gives null are left out of the array.
			for(int i = 0; i < cSize; i++)
			{
				OptionItem oi = choices.elementAt(i);
				JsonObject obj = oi.toJson();
				if(obj != null)
				{
					array.add(obj);
				}
			}
		}
		json.add("Choices",array);
		return json;
	}
	
	public String getHeader() { return header; }
	public int getNormalResourceId() { return normalResource.cacheKey; }
	public int getSelectedResourceId() { return selectedResource.cacheKey; }

	@Override
	public String getValue()
	{ 
		if(choices == null)
			return "0";
		int cSize = choices.size();
		if(cSize <= 0)
			return "0";
		// With several choices the value is the comma-joined text (not value) of the checked ones.
		// Example: A and C checked out of A, B, C gives "A,C", and none checked gives an empty
		// string. A single choice reports its flag instead.
		if(cSize > 1)
		{
			String ret = "";
			for(OptionItem item : choices)
			{
				if(item.getFlag().compareTo("1") == 0)
				{
					if(ret.compareTo("") != 0)
						ret += ",";
					ret += item.text;
				}
			}
			return ret;
		}
		else if (choices != null)
		{
			OptionItem oi = choices.elementAt(0);
			if(oi != null)
				return oi.getFlag();
			else return "0";
		} else return "0";
	}

	@Override
	public void setValue(String value)
	{ setCheck(value); }
	
	@Override
	public int getWrapContentHeight()
	{
		// Size of the normal icon bitmap, or 20 in each direction when it has not been loaded.
		if(normalBitmap != null)
			return normalBitmap.getHeight();
		return 20;
	}
	@Override
	public int getWrapContentWidth()
	{
		if(normalBitmap != null)
			return normalBitmap.getWidth();
		return 20;
	}
	
	@Override
	public boolean requestDefaultFocus()
	{
		// Only an item with no choice boxes reacts, by flipping defaultCheck and firing ON_CHANGE.
		// setCheck's lookup of the first choice fails and is caught, so only defaultCheck changes.
		if((choices == null) || (choices.size() == 0))
		{
			// toggles the stored default check state
			setCheck(defaultCheck.compareTo("1") != 0);
			return fireEvent(EventBinding.ON_CHANGE);
		}
		else return false;
	}
	
	@Override
	public void loadDataSourceItem()
	{
		if(getDataSource() != null)
		loadChoices(getDataSource().getTable());
	}
	/**
	 * Cleared while code calls setChecked itself, so the listener ignores those callbacks and
	 * fires no ON_CHANGE.
	 */
	public boolean updating = true;
	@Override
	public void onCheckedChanged(CompoundButton b,boolean flag)
	{
		// Only a change the code did not cause itself is processed. The flag is dropped first,
		// because the setChecked calls below trigger this method again.
		if(updating)
		{
			updating = false;
			int choiceIndex = b.getId();
			OptionItem oi = choices.elementAt(choiceIndex);
			if(oi != null)
			{
				// In single-select mode every choice and box is cleared, and then the clicked one
				// is set. The box's new state is ignored, so unticking the only checked box ticks
				// it again.
				if(!multiSelect)
				{
					//now uncheck all other checkboxes
					if(choices != null)
					{
						int i = 0;
						for(OptionItem oi2 : choices)
						{
							oi2.setFlag(false);
							View v = getChildAt(i);
							if(v instanceof CheckBox)
								((CheckBox)v).setChecked(false);
							i++;
						}
					}
					oi.setFlag(true);
					View v = getChildAt(choiceIndex);
					if(v instanceof CheckBox)
						((CheckBox)v).setChecked(true);
				}
				else oi.setFlag(flag);
				fireEvent(EventBinding.ON_CHANGE);
			}
			updating = true;
		}
	}
	
	public void setCheck(String value)
	{
		OptionItem oi;
		try 
		{ 
			// Only the first choice and first child are updated. When choices is empty or null
			// this throws, and the catch makes sure updating is restored.
			oi = choices.elementAt(0);
			if(oi != null)
			{
				oi.setValue(value);
				updating = false;
				View v = getChildAt(0);
				if(v instanceof CheckBox)
					((CheckBox)v).setChecked(oi.getFlag().compareTo("1") == 0);
				updating = true;
			}
		}
		catch(Exception e2) { updating = true; }
		// Only "1" or "true" count as checked, and any other non-null value stores "0". A null
		// value leaves defaultCheck unchanged.
		if(value != null)
		{
			if((value.compareTo("1") == 0) || (value.compareTo("true") == 0))
				defaultCheck = "1";
			else defaultCheck = "0";
		}
	}
	
	public void setCheck(boolean b)
	{ setCheck(b?"1":"0"); }

	@Override
	public void setCssId(int id)
	{
		super.setCssId(id);
		// Applies the item's typeface, text colour and fitted text size to each check box child.
		Typeface tf = FontCache.instance.getTypeface(fontFamily);
		int cc = getChildCount();
		for(int i = 0;i < cc; i++)
		{
			View v = getChildAt(i);
			if(v instanceof CheckBox)
			{
				CheckBox cb = (CheckBox)v;
				cb.setTypeface(tf);
				cb.setTextColor(getTextColor());
				cb.setTextSize(SystemHelper.fitTextSize(parseFontSize(fontFamily),tf));
			}
		}
	}
	
	@Override
	public void setDataJson(JsonObject json)
	{
		super.setDataJson(json);
		if(json.get(keyNormalResource) != null)
		{
			normalResource.parseSource(json.get(keyNormalResource).getAsString());
			updateNormalBitmap();
		}
		if(json.get(keySelectedResource) != null)
		{
			selectedResource.parseSource(json.get(keySelectedResource).getAsString());
			updateSelectedBitmap();
		}

		if(json.get(FlexItem.keyIconWidth) != null)
			this.iconWidth = json.get(FlexItem.keyIconWidth).getAsString();
		if(json.get(FlexItem.keyIconHeight) != null)
			this.iconHeight = json.get(FlexItem.keyIconHeight).getAsString();
		if(json.get(FlexItem.keyIconMargin) != null)
			this.iconMargin = json.get(FlexItem.keyIconMargin).getAsString();
		if(json.get(FlexItem.keyCellCount) != null)
			this.columns = json.get(keyCellCount).getAsInt();
		if(json.get(FlexItem.keyCellSpaceWidth) != null)
			this.horizontalSpacing = json.get(FlexItem.keyCellSpaceWidth).getAsString();
		if(json.get(FlexItem.keyCellSpaceHeight) != null)
			this.verticalSpacing = json.get(FlexItem.keyCellSpaceHeight).getAsString();
		
		if(json.get(keyMultiSelectEnable) != null)
			multiSelect = json.get(keyMultiSelectEnable).getAsBoolean();
		if(json.get(keyIsCheck) != null)
		{
			// Applied before the choices below are rebuilt, so its lasting effect is through
			// defaultCheck, which parseChoices uses for a single non-array choice.
			this.checkValue = json.get(keyIsCheck).getAsString();
			setCheck(json.get(keyIsCheck).getAsString());
		}
		if(json.get(FlexItem.keyData) != null)
		{
			headerKey = json.get(FlexItem.keyData).getAsString();
			setHeader(json.get(FlexItem.keyData).getAsString(), true); 
		}
		// The Choices array is turned back into JSON text and used as the header. It replaces the
		// header set from Data just above, and without a data source it is parsed into one choice
		// per entry.
		if(json.get("Choices") != null)
		{
			setHeader(json.get("Choices").toString(), true);
		}
		// Restyles after all rebuilds so the new boxes get the font settings.
		setCssId(-1);
	}
	
	@Override
	public void setEnable(boolean enable)
	{
		super.setEnable(enable);
		// Exceptions while propagating the enabled state to the boxes are swallowed.
		try
		{
			int cc = getChildCount();
			for(int i=0;i < cc; i++)
			{
				View v = getChildAt(i);
				if(v instanceof CheckBox)
					((CheckBox)v).setEnabled(enable);
			}
		} catch(Exception e) { }
	}
	
	public void setNormalResourceId(int id) 
	{ 
		// An id of -1 means no resource and leaves the current one in place. setResourceId behaves
		// the same way on the normal resource.
		if(id == -1) 
			return; 
		normalResource.setCacheKey(id);
		updateNormalBitmap();
	}
	public void setResourceId(int id) 
	{ 
		if(id == -1) 
			return; 
		normalResource.setCacheKey(id);
		updateNormalBitmap();
	}
	public void setSelectedResourceId(int id) 
	{ 
		if(id == -1) 
			return; 
		selectedResource.setCacheKey(id);
		updateSelectedBitmap();
	}
	
	public void updateNormalBitmap()
	{
		// Scale, as a percentage, that fits the bitmap inside the painted area while keeping its
		// aspect ratio. Example: a 100x50 area and a 200x200 bitmap give 50 and 25, so 25 is used.
		// It stays 0 when no bitmap loads.
		iconPercent = 0;
		normalBitmap = normalResource.getBitmap();
		if(normalBitmap != null)
		{
			int chW = normalBitmap.getWidth();
			int chH = normalBitmap.getHeight();
			int percentW = this.getPaintWidth() * 100 / chW;
			int percentH = this.getPaintHeight() * 100 / chH;
			iconPercent =  (percentW < percentH)?percentW:percentH;
			refreshLayout();
			DynamicActivity.instance.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					int w = DynamicActivity.instance.parseDimension(iconWidth);
					int h = DynamicActivity.instance.parseDimension(iconHeight);
					int iconMarginInt = DynamicActivity.instance.parseDimension(iconMargin);
					// When both icon dimensions parse to 0, the size falls back to the bitmap
					// scaled by iconPercent.
					if((w == 0) && (h == 0))
					{
						if(normalBitmap != null)
	    				{
	    					w = iconPercent * normalBitmap.getWidth() / 100; 
							h = iconPercent * normalBitmap.getHeight() / 100;
	    				}
					}
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w,h);
					lp.addRule(RelativeLayout.CENTER_VERTICAL);
					RelativeLayout.LayoutParams lpt = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
					lpt.addRule(RelativeLayout.CENTER_VERTICAL);
				}
			});
		}
	}
	public void updateSelectedBitmap()
	{
		// Only cache-type sources give a bitmap. For other types, selectedBitmap keeps its
		// previous value.
		if(this.selectedResource.getInputType() == ImageSource.TYPE_CACHE)
			selectedBitmap = this.selectedResource.getBitmap();
	}

	public StateListDrawable createStateDrawable()
	{
		int iconWidthInt, iconHeightInt;
		iconWidthInt = DynamicActivity.instance.parseDimension(iconWidth);
		iconHeightInt = DynamicActivity.instance.parseDimension(iconHeight);
		
		StateListDrawable sld = new StateListDrawable();
		BitmapDrawable bd;
		// The unchecked state uses normalBitmap and the checked state uses selectedBitmap, each
		// scaled to the icon dimensions. A missing bitmap adds no entry for that state.
		if(normalBitmap != null)
		{
			bd = new BitmapDrawable(getResources(),Bitmap.createScaledBitmap(normalBitmap, iconWidthInt, iconHeightInt, true));
			sld.addState(new int[] { -android.R.attr.state_checked }, bd);
		}
		if(selectedBitmap != null)
		{
			bd = new BitmapDrawable(getResources(),Bitmap.createScaledBitmap(selectedBitmap, iconWidthInt, iconHeightInt, true));
			sld.addState(new int[] { android.R.attr.state_checked }, bd);
		}
		return sld;
	}
	
	public void parseChoices()
	{
		// Clears the choices and views before parsing, so parseChoices always replaces the list
		// rather than adding to it.
		choices = new Vector<OptionItem>();
		removeAllViews();
		try
		{
			Gson parser = new Gson();
			JsonElement data = parser.fromJson(header, JsonElement.class);
			if(data != null)
			{
				if(data instanceof JsonArray)
				{
					JsonArray arr = (JsonArray)data;
					// Each array entry needs a Text string and may give a Value. Entries that fail
					// these casts or lookups are skipped without stopping the loop.
					for(Object obj : arr)
					{
						try
						{
							OptionItem io = new OptionItem(((JsonObject)obj).get("Text").getAsString());
							if(((JsonObject)obj).get("Value") != null)
								io.value = ((JsonObject)obj).get("Value").getAsString();
							addChoice(io);
						}
						catch(Exception e2) { }
					}
				}
				else addChoice(new OptionItem(header,defaultCheck));
				
			}
			else addChoice(new OptionItem(header,defaultCheck));
		}
		catch(Exception e)
		{
			addChoice(new OptionItem(header,defaultCheck));
		}
	}
}
