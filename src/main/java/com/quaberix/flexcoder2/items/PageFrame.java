/*
 * Shows one page at a time inside this frame and keeps a stack of page ids as navigation history.
 * setActivePage updates the stack and active id and asks showPage to render on the UI thread,
 * either straight into the frame or, for pages with a viewPagerIndex, into a lazily created
 * ViewPager whose swipes feed the active id back through setActivePage. Lifecycle calls,
 * visibility, group deselection and data refreshes go to the active page, looked up by id through
 * the activity's page controller. An active id of -1 means no page.
 */
package com.quaberix.flexcoder2.items;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.widget.RelativeLayout;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.interfaces.PageAdapter;

import java.util.Stack;

import app.data.DataTable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PageFrame extends FlexItem
{
	private ViewPager pager;
	private PageAdapter pagerAdapter;

	public int activePageId = 0;
	public PageFrame self;
	private Stack<Integer> pageIdStack;

	/*
	 * Constructor
	 */
	public PageFrame(Context context, Page parentPage, int id)
	{
		super(context, parentPage, id);
		type = FlexItem.keyFrameLayoutType;

		// The Runnable in showPage passes this as the render target, where this inside it would
		// name the Runnable.
		self = this;

		pageIdStack = new Stack<Integer>();

		// Initial bounds,
		super.setBounds(0, 0, 80, DynamicActivity.instance.getScreenHeight());
	}

	/*
	 * Show page
	 */
	private void showPage()
	{
		// Work is posted to the UI thread, so callers return before the page is rendered and
		// errors are only printed. Order: ON_LOAD_BEGIN, refreshData on each item, sizing to the
		// frame's paint area and background, rendering, then ON_LOAD.
		DynamicActivity.instance.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try
				{
					Page page = DynamicActivity.instance.pageController.getPage(activePageId);
					// A page still being read by a loader thread is skipped; nothing is shown
					// until showPage runs again.
					if (page == null || (page instanceof LayoutItemLoader && !((LayoutItemLoader) page).loaded)) // not yet read (loading thread)
						return;

					page.fireEvent(EventBinding.ON_LOAD_BEGIN);

					// First, refresh data of the items in page,
					if (page.items != null) {
						for (int i=0; i<page.items.size(); i++)
							((FlexItem) page.items.elementAt(i)).refreshData();
					}

					// Initial page size,
					page.setSize(getPaintWidth(), getPaintHeight());
					applyBackground();

					if ((page.viewPagerIndex != null) && (page.viewPagerIndex.compareTo("") != 0))
					{
						// This Page is a Pager.

						// Create ViewPager if null.
						if (pager == null)
							createPager();

						// Render
						page.render(page, true);

						pagerAdapter.addItem(page);
						pagerAdapter.notifyDataSetChanged();
						// If the selection changes, onPageSelected runs and finds this id already
						// active, so it only fires ON_PAGE_SELECTED.
						pager.setCurrentItem(pagerAdapter.indexOfItem(page), true);

						// Re-attaches the pager after clearPages removed all views; while it is
						// still attached, addView throws because it already has a parent, and that
						// is ignored.
						try {
							// Add body of the ViewPager to the PageFrame.
							RelativeLayout.LayoutParams pagerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
							addView(pager, pagerLayoutParams);
						} catch (Exception ex) { }
					}
					else
					{
						// Create items as a basic Page.
						page.render(self, true);
					}

					// We are OK at this stage,
					page.fireEvent(EventBinding.ON_LOAD);

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

		});
	}

	/*
	 * Set active page and render.
	 */
	public void setActivePage(int pageId, boolean render, boolean clearStack)
	{
		// With clearStack the history is emptied and the active id reset to -1, so any other
		// pageId counts as a change, while oldActivePageId still names the page to unload. A new
		// id, or one already on top, is pushed; an id deeper in the stack pops back to it, e.g.
		// stack [1,2,3] with pageId 2 gives [1,2], with pageId 4 gives [1,2,3,4].
		int oldActivePageId = activePageId;

		// Clear the page history if requested.
		if (clearStack && (pageIdStack != null))
		{
			while (!pageIdStack.isEmpty())
				pageIdStack.pop();

			activePageId = -1;
		}

		if (activePageId != pageId)
		{
			// Go back to pageId if it is deeper in the stack, else push it
			if ((pageIdStack.isEmpty()) || (pageIdStack.peek().intValue() == pageId) || (pageIdStack.contains(pageId) == false))
				pageIdStack.push(pageId);
			else
			{
				while ((pageIdStack.peek().intValue()) != pageId)
					pageIdStack.pop();
			}

			try
			{
				// Raises this frame in its parent when the parent is a PageStackContainer; any
				// other parent makes the cast fail, and that is ignored.
				PageStackContainer stackContainer = (PageStackContainer) parentItem;
				stackContainer.moveToStackTop(this);
			}
			catch (Exception ex) {}

			// If the previously active page exists, call onUnload()
			if (pageId != oldActivePageId)
			{
				try
				{
					Page oldPage = DynamicActivity.instance.pageController.getPage(oldActivePageId);
					if (oldPage != null)
						oldPage.onUnload();
				} catch (Exception ex) {}
			}

			activePageId = pageId;

			if (render)
				showPage();
		}
	}

	public void refreshByDataSource(DataTable dataSource)
	{

		try
		{
			Page page = DynamicActivity.instance.pageController.getPage(activePageId);
			if (page != null)
				page.refreshByDataSource(dataSource);
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	@Override
	public boolean setProperty(String key, String value)
	{
		// Return if base function handled it
		if (super.setProperty(key, value))
			return true;

		// Handle other properties
		if (key.compareTo(keyActivePageId) == 0) { // Integer type
			// A non-numeric value throws NumberFormatException out of this method; otherwise the
			// page is rendered and history is kept.
			setActivePage(Integer.parseInt(value), true, false);
		}
		else
			return false;

		return true;
	}

	@Override
	public boolean setVisible(boolean visible)
	{
		boolean ret = super.setVisible(visible);

		try
		{
			Page page = DynamicActivity.instance.pageController.getPage(activePageId);
			if (page != null)
				page.setVisible(visible);

		} catch (Exception e) { e.printStackTrace(); }


		return ret;
	}

	/**
	 * Renders a page into the pager's adapter without making it active, creating the pager first
	 * if needed; pageId must resolve to a page, as a null result is dereferenced.
	 */
	public void loadPage(int pageId)
	{
		if (pager == null)
			createPager();

		Page page = DynamicActivity.instance.pageController.getPage(pageId);

		// First, refresh data of the items in page,
		if (page.items != null) {
			for (int i=0; i<page.items.size(); i++)
				((FlexItem) page.items.elementAt(i)).refreshData();
		}

		page.render(page, true);

		pagerAdapter.addItem(page);
		pagerAdapter.notifyDataSetChanged();
	}

	@Override
	public String getProperty(String key)
	{
		String base = super.getProperty(key);
		if (base == null)
		{
			// Extra keys are answered only when the base class returned null; the pager index is
			// reported only once a pager exists, else null.
			if (key.compareTo(keyActivePageId) == 0)
				return activePageId + "";
			else if (key.compareTo(keyStackSize) == 0)
				return getPageIdStackSize() + "";
			else if (key.compareTo(keyViewPagerIndex) == 0 && pager != null)
				return pager.getCurrentItem() + "";
		}

		return base;
	}

	/*
	 * Export properties as XML.
	 */
	@Override
	public Element appendPropertiesXml(Document doc, Element propElement)
	{
		Element xmlData = super.appendPropertiesXml(doc, propElement);

		Element property = doc.createElement("PROPERTY");

		property.setAttribute("Name", keyActivePageId);
		property.setAttribute("Value", getActivePageId() + "");
		xmlData.appendChild(property);

		return xmlData;
	}

	@Override
	public void refreshData()
	{
		showPage();
	}

	@Override
	public void readPropertiesXml(Node item)
	{
		Node node;
		NodeList list = item.getChildNodes();
		for (int j=0; j<list.getLength(); j++)
		{
			node = list.item(j);
			if (node.getNodeName().compareTo("PROPERTY") == 0)
			{
				String key = node.getAttributes().getNamedItem("Name").getNodeValue();
				String value = node.getAttributes().getNamedItem("Value").getNodeValue();

				// Each PROPERTY node is passed to the base class on its own; the active page id is
				// then applied without rendering.
				super.readPropertiesXml(node);

				if (key.compareTo(keyActivePageId) == 0)
						setActivePage(Integer.parseInt(value), false, false);
			}
		}
	}

	@Override
	public boolean fireEvent(String event)
	{
		if (event != null)
		{
			if (event.compareTo(EventBinding.ON_BACK_BUTTON_PRESSED) == 0)
			{
				try
				{
					FlexItem item = DynamicActivity.instance.pageController.getPage(activePageId);
					// The active page gets the back event first; if it does not consume it, the
					// frame steps back in its own history and reports the event consumed only when
					// the stack shrank, e.g. size 2 to 1 returns true, while a one-entry stack
					// returns false.
					if (item != null && item.fireEvent(event))
						return true;
					int stackSize = getPageIdStackSize();
					goBack(); // the active page has no back actions: back in this frame
					return getPageIdStackSize() < stackSize;
				} catch (Exception ex) { }
				return false;
			}
			else
				return super.fireEvent(event);
		}

		return false;
	}

	/*
	 * Return the active page's id
	 */
	public int getActivePageId()
	{
		return activePageId;
	}

	public int getPageIdStackSize()
	{
		try {
			// Returns 0 instead of throwing if the stack is unavailable.
			return pageIdStack.size();

		} catch (Exception ex) {
			return 0;
		}
	}

	public void deselectGroup(String groupName)
	{
		try
		{
			Page page;
			page = DynamicActivity.instance.pageController.getPage(activePageId);
			if (page != null)
				page.deselectGroup(groupName);

		} catch (Exception e) { }
	}

	@Override
	public void onPrepare()
	{
		try
		{
			Page page = DynamicActivity.instance.pageController.getPage(activePageId);
			if (page != null)
				page.onPrepare();

		} catch (Exception e) { }
	}

	@Override
	public void onShow()
	{
		try
		{
			Page page = DynamicActivity.instance.pageController.getPage(activePageId);
			if (page != null)
				page.onShow();

		} catch (Exception e) { }
	}

	@Override
	public void onHide()
	{
		try
		{
			Page page = DynamicActivity.instance.pageController.getPage(activePageId);
			if (page != null)
				page.onHide();

		} catch (Exception e) { }
	}

	@Override
	public void refreshLayout()
	{
		super.refreshLayout();

		try
		{
			showPage();
		}
		catch (Exception ex) {}
	}

	@Override
	public void onUnload()
	{
		try
		{
			Page page;
			page = DynamicActivity.instance.pageController.getPage(activePageId);
			if (page != null)
				page.onUnload();
		} catch (Exception e) {}
	}

	public void clearPages()
	{
		if (pageIdStack != null)
		{
			// Unloads pages from the top of the stack down, skipping -1 entries, so the stack ends
			// empty and the active id is -1.
			while (!pageIdStack.isEmpty())
			{
				int id = pageIdStack.peek().intValue();
				if (id != -1)
				{
					try
					{
						Page page = DynamicActivity.instance.pageController.getPage(id);
						if (page != null)
							page.onUnload();
					} catch (Exception ex) {}
				}
				pageIdStack.pop();
			}

			activePageId = -1;

			// View removal runs on the UI thread and so happens after this method returns.
			DynamicActivity.instance.runOnUiThread(new Runnable() {

				@Override
				public void run()
				{
					try
					{
						removeAllViews();
						setBackgroundColor(Color.TRANSPARENT);
					}
					catch (Exception e) { e.printStackTrace(); }
				}

			});
		}
	}

	public void createPager()
	{
		// Create the ViewPager.
		pager = new ViewPager(appContext);

		// Prepare PageAdapter input.
		pagerAdapter = new PageAdapter(appContext);
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {  }

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {  }

			// Keeps activePageId and the history in step with swipes; render is false because the
			// adapter already holds the rendered page.
			@Override
			public void onPageSelected(int position) {
				FlexItem item = pagerAdapter.getItem(position);
				setActivePage(item.getId(), false, false);

				fireEvent(EventBinding.ON_PAGE_SELECTED);
			}

		});

		// Add the ViewPager to the PageFrame.
		RelativeLayout.LayoutParams pagerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		addView(pager, pagerLayoutParams);
	}

	/**
	 * Needs an active page and at least two stack entries, else does nothing. The current page is
	 * unloaded while activePageId still names it, then the previous id becomes active and is
	 * shown; a -1 below the top leaves the top popped but the active id unchanged.
	 */
	public void goBack()
	{
		try
		{
			int pageId;
			if ((activePageId != -1) && (pageIdStack.size() > 1))
			{
				// Input focus is lost
				TextField.hideFocusedKeyboard();

				// Pop active page id
				pageIdStack.pop();

				// Go back to previous page
				pageId = pageIdStack.peek().intValue();
				if (pageId != -1)
				{
					// Fire OnUnload event
					try
					{
						Page page = DynamicActivity.instance.pageController.getPage(activePageId);
						if (page != null)
							page.onUnload();
					} catch (Exception ex) {}

					activePageId = pageId;
					showPage();
				}
			}

		} catch (Exception ex) {}
	}
}
