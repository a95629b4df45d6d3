/*
 * Keeps the loaded pages in a list and navigates between them with a stack of page ids that
 * doubles as back history. loadPages builds or reuses a page for each PAGE element. finishLoading
 * parses them all and opens the start page. openPage unloads the old page, refreshes the new one
 * and lays it out at screen size. The last constructed instance is published in the static field.
 */
package com.quaberix.flexcoder2.managers;

import android.content.Context;

import app.data.DataTable;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.items.EventBinding;
import com.quaberix.flexcoder2.items.FlexItem;
import com.quaberix.flexcoder2.items.LayoutItemLoader;
import com.quaberix.flexcoder2.items.Page;
import com.quaberix.flexcoder2.items.PageStackContainer;

import java.util.Stack;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// the page controller: holds the pages, the page history and the current page
public class AppContext {
	public static AppContext instance;

	/**
	 * openPage always sets both ids together; getCurrentPage looks pages up by activePageId.
	 */
	public int activePageId = 0;
	public int currentPageId = 0;

	private DynamicActivity activity;
	private Vector<Page> pages = new Vector<Page>();
	private Vector<Page> subPages = new Vector<Page>();
	private Stack<Integer> pageIdStack = new Stack<Integer>();
	private int firstPageId = 0;

	public AppContext(DynamicActivity activity) {
		this.activity = activity;
		instance = this;
	}

	// creates the system page
	public void start() {
		activity.initMainView();
	}

	public void loadPages(Node node) {
		NodeList nl = node.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node current = nl.item(i);
			if (current.getNodeName().compareTo("PAGE") != 0)
				continue;
			int id = Integer.parseInt(current.getAttributes().getNamedItem("Id").getNodeValue());
			String type = current.getAttributes().getNamedItem("Type").getNodeValue();
			Page found = getPage(id);
			// An existing loader with this id is reused, so a content update re-attaches new XML
			// to the same page object. Otherwise Type chooses a container or a plain loader.
			LayoutItemLoader page = found instanceof LayoutItemLoader ? (LayoutItemLoader) found
					: type.compareTo(FlexItem.keyPageContainerType) == 0 ? new PageStackContainer(activity, id) : new LayoutItemLoader(activity, id);
			page.loaded = false;
			page.attachRoot(current, true);
			// The first PAGE element seen across all loads stays the start page.
			if (firstPageId == 0)
				firstPageId = page.getId();
		}
	}

	// opens the first page, or shows the current page again after a content update
	public void finishLoading() {
		// parse every page now: frames show pages and actions read pages (OwnerFrame) that were never opened
		for (int i = 0; i < pages.size(); i++)
			if (pages.elementAt(i) instanceof LayoutItemLoader)
				((LayoutItemLoader) pages.elementAt(i)).parseRoot(true);
		// After an update activePageId is already set, so the same page is shown again. 0 means no
		// page has been opened yet.
		openPage(activity, activePageId != 0 ? activePageId : firstPageId, true);
	}

	public boolean hasPage(int id) {
		return getPage(id) != null;
	}

	public void addPage(Page page) {
		// Id 0 is never stored, and getPage(0) therefore finds nothing, because 0 also stands for
		// "no page" in activePageId and firstPageId.
		if (page.getId() != 0)
			pages.add(page);
	}

	// template and sub pages (id 0) receive data updates
	public void addSubPage(Page page) {
		subPages.add(page);
	}

	public Page getPage(int id) {
		for (int i = 0; i < pages.size(); i++)
			if (pages.elementAt(i).getId() == id)
				return pages.elementAt(i);
		return null;
	}

	public Page getItem(int id) {
		return getPage(id);
	}

	public Page findPageById(int id) {
		return getPage(id);
	}

	public FlexItem findItemOnAnyPage(int objectId) {
		for (int i = 0; i < pages.size(); i++) {
			FlexItem item = pages.elementAt(i).findItemById(objectId);
			if (item != null)
				return item;
		}
		return null;
	}

	public Page getCurrentPage() {
		return getPage(activePageId);
	}

	public void openPage(Context context, int pageId, boolean show) {
		Page page = getPage(pageId);
		if (page == null)
			return;

		// Go back to pageId if it is deeper in the stack, else push it
		if (pageIdStack.contains(pageId))
			while (pageIdStack.peek().intValue() != pageId)
				pageIdStack.pop();
		else
			pageIdStack.push(pageId);

		// Reopening the active page refreshes its data without unloading it.
		if (pageId != activePageId && getCurrentPage() != null)
			getCurrentPage().onUnload();

		activePageId = currentPageId = pageId;
		// The data refresh runs even when show is false.
		page.refreshData();
		if (show)
			showCurrentPage();
	}

	public void backPage(boolean show) {
		// On the bottom page there is nothing to go back to; handleBack finishes the activity
		// instead.
		if (pageIdStack.size() < 2)
			return;
		// Pops the current page. openPage then finds the new top already on the stack and leaves
		// the stack unchanged.
		pageIdStack.pop();
		openPage(activity, pageIdStack.peek().intValue(), show);
	}

	public void handleBack() {
		// A page handler that returns true consumes the back press.
		if (getCurrentPage() != null && getCurrentPage().fireEvent(EventBinding.ON_BACK_BUTTON_PRESSED))
			return;
		if (pageIdStack.size() > 1)
			backPage(true);
		else
			activity.finish();
	}

	// sizes the current page to the screen and renders it
	public void showCurrentPage() {
		Page page = getCurrentPage();
		// Needs an active page. Before any openPage, getCurrentPage returns null and this call
		// would throw.
		page.setBounds(0, 0, activity.getScreenWidth(), activity.getScreenHeight());
		page.getRelativeLayout().setBounds(0, 0, activity.getScreenWidth(), activity.getScreenHeight());
		page.measureChildren();
		activity.applyPageLayout(page);
	}

	public AppContext getItemManager() {
		return this;
	}

	public void updateItems(DataTable dt) {
		for (int i = 0; i < subPages.size(); i++)
			subPages.elementAt(i).refreshByDataSource(dt);
		if (getCurrentPage() != null)
			getCurrentPage().refreshByDataSource(dt);
	}
}
