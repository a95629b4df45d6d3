/*
 * Holds a page's child FlexItems in an ordered Vector, together with a ScrollItem used as its
 * relative layout, and passes most lifecycle, data, visibility and layout calls on to each child.
 * The constructor registers the page with the activity's page controller and reserves its id with
 * IdMapper, drawing a fresh id when the requested one already belongs to a registered page. render
 * clears the Android layout, applies the background resource and optionally empties scroll items
 * before adding every child. readPropertiesXml and writeXml move the page and its children to and
 * from XML. The focused item is kept in a static field, so it is shared by all pages.
 */
package com.quaberix.flexcoder2.items;

import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;

import app.data.DataTable;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.managers.IdMapper;
import com.quaberix.flexcoder2.managers.ImageManager;
import com.quaberix.flexcoder2.managers.SystemHelper;
import com.quaberix.flexcoder2.tools.Utilities;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Page extends FlexItem {
	public static String portraitType = "Portrait";
	public static String sensorType = "Sensor";
	public static String landscapeType = "Landscape";

	public static FlexItem focusedItem;
	public String orientationType = portraitType;

	public String viewPagerIndex = "";
	public ItemInput ownerFrame = new ItemInput();
	public boolean locked = false; // prevents layout refresh
	public Vector items;

	public Page(Context context, int id) {
		super(context, null, id);
		this.type = keyPageType;

		// An id of 0 skips the id bookkeeping and keeps whatever the superclass constructor set.
		if (id != 0) {
			// A requested id that clashes with an existing page is replaced by the next free page
			// id; otherwise it is kept and recorded in the page id pool.
			if (DynamicActivity.instance.pageController.hasPage(id))
				this.id = IdMapper.getInstance().nextId(IdMapper.pageIds);
			else {
				this.id = id;
				IdMapper.getInstance().recordId(IdMapper.pageIds, id);
			}
		} 

		// add page to pages manager
		DynamicActivity.instance.pageController.addPage(this);
		// The vector must exist before setRelativeLyout runs, because that method removes from and
		// appends to it.
		items = new Vector<FlexItem>();
		// The scroll layout's id is the page id offset by 10000, so page 5 gets scroll item 10005.
		if (this.relativeLayout == null)
			this.setRelativeLyout(new ScrollItem(context, this, this.id + 10000)); 
	}

	/**
	 * Returns the same layout it was given, refilled from this page's children in vector order;
	 * refreshScroll true first empties every ScrollItem child.
	 */
	public RelativeLayout render(RelativeLayout pageLayout, boolean refreshScroll) {
		// reset current layout
		pageLayout.removeAllViews();

		if (this.bgNormalResource != null) {
			this.background = ImageManager.getInstance().getDrawable(this.bgNormalResource.cacheKey);
			// Colour parse errors and drawable failures are swallowed, which leaves the layout's
			// previous background in place.
			try {
				// For TYPE_COLOR the resource url holds a colour string for Color.parseColor, such
				// as "#FF0000"; for TYPE_CACHE the drawable looked up by cacheKey is applied only
				// when it was found.
				if (this.bgNormalResource.getInputType() == ImageSource.TYPE_COLOR) {
					pageLayout.setBackgroundColor(Color.parseColor(this.bgNormalResource.url));
				} else if (this.bgNormalResource.getInputType() == ImageSource.TYPE_CACHE && this.background != null) {
					pageLayout.setBackgroundDrawable(this.background);
				}
			} catch (Exception ee) {
			}
		}      

		// Scroll items are cleared in a separate pass, so every one is empty before any child is
		// added back.
		if (this.items != null) {
			FlexItem item = null;
			for (int i = 0; i < this.items.size(); i++) {
				item = (FlexItem) this.items.elementAt(i);
				// clear scroll items if requested
				if (item instanceof ScrollItem && refreshScroll)
					((ScrollItem) item).clearItems();
			}
		}

		// add individually
		if (this.items != null) {
			for (int i = 0; i < this.items.size(); i++) {
				FlexItem item = (FlexItem) this.items.elementAt(i);
				item.addToLayout(pageLayout);
			}
		}
		return pageLayout;
	}

	@Override
	public void setBounds(int left, int top,
			int right, int bottom) { 
		super.setBounds(left, top, right, bottom);
	}

	/**
	 * Stamps the table's revision with the current time, then reloads only the children whose data
	 * source query name exactly equals the table name. With a null dt, reading dt.name throws
	 * inside the try and is swallowed, so no child reloads.
	 */
	public void refreshByDataSource(DataTable dt) {
		if (dt != null)
			dt.revision = SystemHelper.currentTimeMillisNow();

		if (this.items != null) {
			Enumeration e = this.items.elements();
			while (e.hasMoreElements()) {
				FlexItem item = (FlexItem) e.nextElement();
				try {
					// A failure for one child skips only that child; the loop goes on with the
					// rest.
					if ((Utilities.isNotNull(dt.name) && Utilities.isNotNull(item.getDataSource()) && item.getDataSource().getQuery().name.compareTo(dt.name) == 0)) {
						item.loadDataSourceItem();
					}
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Propagates the new visibility to every child but returns the page's previous value from the
	 * superclass.
	 */
	@Override
	public boolean setVisible(boolean v) { 
		boolean oldValue = super.setVisible(v);
		if (this.items != null) {
			for (int i = 0; i < this.items.size(); i++) {
				FlexItem item = (FlexItem) this.items.elementAt(i);
				item.setVisible(v);
			}
		}
		return oldValue;
	}

	/**
	 * Linear scan that returns the first child whose getId equals itemId, or null when none
	 * matches or there is no item list.
	 */
	public FlexItem findItemById(int itemId) {
		if (this.items == null)
			return null;

		IdMapper.getInstance().getMapped(IdMapper.itemIds, itemId);
		Enumeration e = this.items.elements(); 

		while (e.hasMoreElements()) {
			FlexItem item = null;
			try {
				item = (FlexItem) e.nextElement();
			} catch (Exception ex) {
			}
			if (item.getId() == itemId) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Acts only when the size differs from the cached wrap-content width or height. It then
	 * resizes the page and its relative layout to the origin-based box and refreshes each child,
	 * ignoring per-child failures.
	 */
	public void setSize(int width, int height) {
		if (this.wrapContentWidth != width || this.wrapContentHeight != height) {
			this.setBounds(0, 0, width, height);
			this.getRelativeLayout().setBounds(0, 0, width, height);

			if (this.items != null) {
				FlexItem item;
				for (int i = 0; i < this.items.size(); i++) {
					item = (FlexItem) this.items.elementAt(i);
					try {
						item.refreshLayout();
					} catch (Exception e) {
					}
				} 
			}
		}
	}
	 
	// add child item to this item
	public void addItem(FlexItem item) {
		// A null item is ignored. When no relative layout exists, a ScrollItem with the page's own
		// id is created and placed ahead of the new child, and the child is bound to that layout's
		// id.
		if (item == null)
			return;

		if (this.items == null) {
			this.items = new Vector<FlexItem>();
		}

		if (this.relativeLayout == null) {
			this.relativeLayout = new ScrollItem(appContext, this, this.id);
			this.items.addElement(this.relativeLayout);
		}
		
		this.items.addElement(item);
		item.parentItem = this;
		item.setRelativeLayoutId(this.relativeLayout.getId());
	}

	/**
	 * Removes only the first child with a matching id; errors are printed and do not propagate.
	 */
	public void removeItemById(int itemId) {
		try {
			FlexItem removed = this.findItemById(itemId);
			if (removed != null) {
				this.items.remove(removed);
			}
		} catch (Exception e) {
			e.printStackTrace(); 
		}
	}

	/**
	 * Children refresh between ON_LOAD_BEGIN and ON_LOAD, so handlers see the begin event before
	 * any child reloads and the load event after all of them.
	 */
	@Override
	public void refreshData() { 
		this.fireEvent(EventBinding.ON_LOAD_BEGIN);
		if (this.items != null) {
			for (int i = 0; i < this.items.size(); i++) {
				FlexItem item = (FlexItem) this.items.elementAt(i);
				item.refreshData();
			}
		}
		this.fireEvent(EventBinding.ON_LOAD);
	}

	/**
	 * Reads each PROPERTY child's Name and Value attributes and handles orientation, owner frame
	 * and view pager index here. Any other property is passed to the superclass as that single
	 * PROPERTY node.
	 */
	@Override
	public void readPropertiesXml(Node xml) {
		NodeList propertyNodes = xml.getChildNodes();
		for (int i = 0; i < propertyNodes.getLength(); i++) {
			Node node = propertyNodes.item(i);
			if (node.getNodeName().compareTo("PROPERTY") == 0) {
				String strName = node.getAttributes().getNamedItem("Name").getNodeValue();
				String strValue = node.getAttributes().getNamedItem("Value").getNodeValue();

				if (strName.compareTo("OrientationType") == 0) {
					this.setOrientationType(strValue);
				} else if (strName.compareTo(FlexItem.keyOwnerFrame) == 0) {
					this.ownerFrame.readXml(node);
				} else if (strName.compareTo(FlexItem.keyViewPagerIndex) == 0) {
					this.viewPagerIndex = strValue;
				} else
					super.readPropertiesXml(node);
			}
		}
	}
	 
	// writes the page and its items to xml
	public Element writeXml(Document doc, Element parent) {
		// Produces a PAGE element with Id and Type attributes, a LAYOUTS child filled by each
		// item's createXml, a DATA child filled by each item's appendXml, and then the page
		// properties. Items are walked twice so that all layouts come before all data.
		Element node = doc.createElement("PAGE");
		node.setAttribute("Id", "" + this.getId());
		node.setAttribute("Type", "" + this.getType());

		parent.appendChild(node);

		// child
		Element children = doc.createElement("LAYOUTS");
		node.appendChild(children);

		for (int i = 0; i < this.items.size(); i++) {
			FlexItem item = (FlexItem) this.items.elementAt(i);
			item.createXml(doc, children);
		}

		Element dataTable = doc.createElement("DATA");
		node.appendChild(dataTable);

		for (int i = 0; i < this.items.size(); i++) {
			FlexItem item = (FlexItem) this.items.elementAt(i);
			item.appendXml(doc, dataTable);
		}

		this.appendPropertiesXml(doc, node);
		return node;
	}

	/**
	 * The body height is the full screen height reported by the activity.
	 */
	public int getBodyLayoutHeight() {
		return DynamicActivity.instance.getScreenHeight();
	}

	/**
	 * Collects into a new Vector the children whose own relativeLayout field is set; elements that
	 * fail the cast are skipped.
	 */
	public Vector getItemListWithoutRelativeLayout() {
		Vector list = new Vector();
		if (this.items != null) {
			Enumeration e = this.items.elements();
			while (e.hasMoreElements()) {
				try {
					FlexItem item = (FlexItem) e.nextElement();
					if (item.relativeLayout != null)
						list.add(item);
				} catch (Exception ex) {
				}
			}
		}
		return list;
	}

	public int getItemSize() {
		if (this.items != null)
			return this.items.size();
		return 0;
	}

	/**
	 * Height is the largest bottom edge among the children and is cached in wrapContentHeight.
	 * Children at y=0 with height 50 and at y=40 with height 30 give 70; with no item list it is
	 * 0.
	 */
	@Override
	public int getWrapContentHeight() {
		if (this.items != null) {
			FlexItem item;
			int rowHeight = 0;
			for (int i = 0; i < this.items.size(); i++) {
				item = (FlexItem) this.items.elementAt(i);
				int childRowHeight = item.getPaintPositionY() + item.getPaintHeight();
				if (childRowHeight > rowHeight)
					rowHeight = childRowHeight;
			}
			return this.wrapContentHeight = rowHeight;
		}
		return this.wrapContentHeight = 0;
	}

	@Override
	public int getWrapContentWidth() {
		return super.getWrapContentWidth();
	}

	/**
	 * Only ImageButtonItem children receive the group deselection.
	 */
	public void deselectGroup(String groupName) {
		if (this.items != null) {
			Enumeration e = this.items.elements();
			while (e.hasMoreElements()) {
				FlexItem item = (FlexItem) e.nextElement();
				try {
					if (item instanceof ImageButtonItem) {
						((ImageButtonItem) item).deselectGroup(groupName);
					}
				} catch (Exception ex) {
				}
			}
		}
	}
	 
	/**
	 * onPrepare, onShow and onHide each forward to every child, so one child's exception does not
	 * stop the others.
	 */
	@Override
	public void onPrepare() {
		if (this.items != null) {
			Enumeration e = this.items.elements();
			while (e.hasMoreElements()) {
				FlexItem item = (FlexItem) e.nextElement();
				try {
					item.onPrepare();
				} catch (Exception ex) {
				}
			}
		}
	}

	@Override
	public void onShow() {
		if (this.items != null) {
			Enumeration e = this.items.elements();
			while (e.hasMoreElements()) {
				FlexItem item = (FlexItem) e.nextElement();
				try {
					item.onShow();
				} catch (Exception ex) {
				}
			}
		}
	}

	@Override
	public void onHide() {
		if (this.items != null) {
			Enumeration e = this.items.elements();
			while (e.hasMoreElements()) {
				FlexItem item = (FlexItem) e.nextElement();
				try {
					item.onHide();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * The page's own data source loads first, then each child's. A child's exception is not caught
	 * here and ends the loop.
	 */
	@Override
	public void loadDataSourceItem() {
		super.loadDataSourceItem();

		if (this.items != null) {
			for (int i = 0; i < this.items.size(); i++) {
				FlexItem item = (FlexItem) this.items.elementAt(i);
				item.loadDataSourceItem();
			}
		}
	}

	/**
	 * Children detach first, then the IdMapper item id mapping is cleared.
	 */
	@Override
	public void detachDimensions() {
		if (this.items != null) {
			for (int i = 0; i < this.items.size(); i++) {
				FlexItem item = (FlexItem) this.items.elementAt(i);
				try {
					item.detachDimensions();
				} catch (Exception ex) {
				}
			}
		}

		// clear id mapping for children
		IdMapper.getInstance().clearMapping(IdMapper.itemIds);
	}

	/**
	 * The background is reapplied as soon as its resource id changes.
	 */
	@Override
	public void setBgNormalResourceId(int bgNormalResourceId) { 
		super.setBgNormalResourceId(bgNormalResourceId);
		applyBackground();
	}

	/**
	 * Does nothing when the item already has focus. Otherwise the previous item is blurred and the
	 * new one is stored and focused; null clears focus without focusing anything.
	 */
	public void setDeafultFocus(FlexItem item) {
		if (Page.focusedItem != null && Page.focusedItem.equals(item))
			return;

		if (Page.focusedItem != null)
			Page.focusedItem.onBlur(); 
		Page.focusedItem = item; // may be null


		if (item == null) {
			return;
		}

		item.onFocus();
	}

	public void setOrientationType(String orientationType) {
		this.orientationType = orientationType;
	}

	
	/**
	 * A null item is ignored. Otherwise the old layout is removed from the children and the new
	 * one is recorded with its id and appended at the end.
	 */
	public void setRelativeLyout(ScrollItem item) {
		if (item != null) {
			this.items.remove(this.relativeLayout);
			this.relativeLayout = item;
			this.relativeLayoutId = item.id;
			this.items.addElement(item);
		}
	}

	
	/**
	 * Children unload before the page's own unload.
	 */
	@Override
	public void onUnload() {
		if (this.items != null) {
			for (int i = 0; i < this.items.size(); i++) {
				FlexItem item = (FlexItem) this.items.elementAt(i);
				item.onUnload();
			}
		}

		super.onUnload();
	}
	
	
	/**
	 * Skipped while locked. Each child is re-laid out and gets its custom layout params reapplied,
	 * and failures are ignored per child.
	 */
	public void refreshLayouts() {
		if(this.locked || this.items == null)
			return;
		
		for (int i = 0; i < this.items.size(); i++) {
			FlexItem item = (FlexItem) this.items.elementAt(i);
			try {
				item.refreshLayout();
				item.setLayoutParams(item.getCustomLayoutParam());
			} catch (Exception e) {
			}
		} 
	}
	
	/**
	 * Same per-child refresh as refreshLayouts, but without layout params and without the locked
	 * check.
	 */
	public void measureChildren() { 
		if (this.items != null) { 
			for (int i = 0; i < this.items.size(); i++) {
				FlexItem item = (FlexItem) this.items.elementAt(i);
				try {
					item.refreshLayout();
				} catch (Exception e) {
				}
			}   
		}
	} 
	
}
