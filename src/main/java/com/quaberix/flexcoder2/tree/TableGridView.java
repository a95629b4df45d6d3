/*
 * Displays the rows of a bound data table as a grid of recycled cell views ("groups"), each a copy
 * of the item template's normal page. setDataTable drives the flow on the UI thread:
 * recalculateLayout sizes the grid, ensureGroupViews grows the pool, layoutGroups mounts the
 * container in the scroll pane for the orientation, and updateVisibleGroups binds free groups to
 * cells inside the viewport. The two scroll panes call updateVisibleGroups as they scroll and, on
 * touch-up, either start ScrollSettleTask to snap to the nearest item or move focus by a page.
 * When the template's height wraps its content, refreshData switches to a ListView fed by
 * PageAdapter instead. A group is free while its id is negative, and it is bound while its id
 * equals the row index it shows.
 */
package com.quaberix.flexcoder2.tree;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import app.actions.HttpRequestItem;
import app.data.DataTable;
import app.data.Row;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.interfaces.ImageCallback;
import com.quaberix.flexcoder2.interfaces.HttpCallback;
import com.quaberix.flexcoder2.interfaces.SwipeTouchListener;
import com.quaberix.flexcoder2.items.EventBinding;
import com.quaberix.flexcoder2.items.FlexItem;
import com.quaberix.flexcoder2.items.ItemInput;
import com.quaberix.flexcoder2.items.Page;
import com.quaberix.flexcoder2.managers.IdMapper;
import com.quaberix.flexcoder2.managers.SystemHelper;
import com.quaberix.flexcoder2.managers.XmlConfigManager;
import com.quaberix.flexcoder2.tools.ExceptionUtils;
import com.quaberix.flexcoder2.tools.Logger;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Grid of data-bound groups that recycles its group views while scrolling
 * horizontally or vertically, or shows the rows in a list when the item
 * template wraps its height.
 */
public class TableGridView extends FlexItem implements HttpCallback,
		View.OnLongClickListener, View.OnClickListener {
	
	/**
	 * Shared by both scroll panes: every touch event they handle cancels it, and a touch-up with
	 * snapping on and paging off starts a fresh one, so only the last gesture's settle snaps.
	 */
	private ScrollSettleTask scrollSettleTask = null;

	/*
	 * Objects properties
	 */
	public static String horizontalMode = "Horizontal";
	/**
	 * Orientation values matched against orientation. recalculateLayout, layoutGroups and
	 * scrollToFocusedItem treat anything other than verticalMode as horizontal, while
	 * positionGroup, getItemPosition and the visibility tests switch only on an exact
	 * horizontalMode match.
	 */
	public static String verticalMode = "Vertical";

	/*
	 * Layout properties
	 */

	private TreeLayout groupContainer;
	/**
	 * Pixel paddings that loadDimensionsFromProperties parses from the padding text fields;
	 * paddingLeft and paddingTop offset cell 0 from the container origin.
	 */
	public int paddingLeft;
	public int paddingTop;
	public int paddingRight;
	public int paddingBottom;
	/**
	 * Created once by initPictureListener and handed to every group and to the template by
	 * applyPictureListener, so swipes and pinches on images switch scroll-pane touch handling on
	 * and off.
	 */
	private ImageCallback pictureListener;

	/*
	 * Other values
	 */
	public Vector groups;
	/**
	 * Rows of the bound table. A row's index in this vector is the id of the group showing it and
	 * the value kept in focusedIndex. setDataTable replaces it and swaps null for an empty vector.
	 */
	protected Vector tableRows = new Vector();
	/**
	 * Only focusIndex range-checks this. setFocusedGroupByIdWithoutEvent and updateFocusedIndex
	 * store any value, and getTableRow returns null when it is out of range.
	 */
	protected int focusedIndex = 0;
	/**
	 * Rows per page for the paging-index property. For example, 23 rows with pageSize 10 report 3
	 * pages.
	 */
	public int pageSize = 10;
	/**
	 * Upper bound for loadMoreRows: more rows are requested only while tableRows holds fewer than
	 * this.
	 */
	public int totalCount = 10;
	/**
	 * When positive, cells are sized so this many fit across the paint width (vertical) or down
	 * the paint height (horizontal). Zero takes the cell size from the template's normal page.
	 */
	public int fixedGroupCount = 0;
	private ListView listView;
	private PageAdapter listAdapter;
	private SwipeRefreshLayout refreshLayout;
	/**
	 * Set only by refreshData, when the template height wraps its content. From then on
	 * setDataTable feeds listAdapter, and syncScrollPosition does nothing.
	 */
	private boolean listMode = false;
	public String orientation = verticalMode;
	/**
	 * Raw dimension strings from XML. loadDimensionsFromProperties parses them again on each
	 * layout pass, so changing one takes effect at the next recalculation.
	 */
	public String topPaddingText = "0";
	public String bottomPaddingText = "0";
	public String leftPaddingText = "0";
	public String rightPaddingText = "0";
	public String columnSpacingText = "0";
	public String rowSpacingText = "0";
	/**
	 * After a touch-up with paging off, the scroll is left to settle and the nearest item is then
	 * focused.
	 */
	public Boolean snapToItem = true;
	/**
	 * On touch-up, focus moves a whole screen of items forward or back according to the sign of
	 * the pane's scrollDelta.
	 */
	public Boolean pagingEnabled = false;
	public Boolean refreshing = false;
	/**
	 * When true, pressing or dragging does not move focus, vertical scrolling does not refresh it,
	 * and setDataTable re-applies focus through focusIndex instead of updateFocusedIndex.
	 */
	public Boolean manualScroll = false;
	public Boolean scrollBarVisible = true;
	/**
	 * Top, Bottom or Center. This sets where the focused row lands in the viewport in
	 * scrollToFocusedItem and which point getNearestItemIndex samples; any other value makes
	 * getNearestItemIndex return -1.
	 */
	public String verticalAlignment = "Top";
	public String horizontalAlignment = "Left";
	/**
	 * Where the whole content block sits when it is smaller than the viewport; getStartX and
	 * getStartY turn these into margins.
	 */
	public String horizontalStartAlign = "Left";
	public String verticalStartAlign = "Top";
	/**
	 * Full pixel height of all rows, computed by recalculateLayout. It is also returned as this
	 * item's wrap-content height.
	 */
	public int contentHeight = 0;
	public int contentWidth = 0;
	public int cellWidth = 0;
	public int cellHeight = 0;
	/**
	 * Grid dimensions over all rows. Vertical mode fixes columnCount to what fits and derives
	 * rowCount; horizontal mode does the opposite.
	 */
	public int columnCount = 1;
	public int rowCount = 1;
	/**
	 * Cells that fit on screen, plus two in the scrolling direction. ensureGroupViews multiplies
	 * the two to cap the pool size.
	 */
	public int visibleColumns = 1;
	public int visibleRows = 1;
	int columnSpacing = 0;
	int rowSpacing = 0;
	private boolean resizing = false;
	/**
	 * pressedIndex is the group id under the latest touch (-1 for none), and downIndex is the id
	 * seen at ACTION_DOWN. A tap is recognised only when the up event lands on the same id.
	 */
	private int pressedIndex = -1;
	private int downIndex = -1;

	/**
	 * Holds the normal and selected page definitions read from XML, which every group copies. It
	 * also serves as the overlay that bindFocusedItem binds to the focused row and lays over that
	 * cell.
	 */
	public StateView itemTemplate;

	/*
	 * Inner views
	 */
	private HorizontalScrollPane horizontalScroller;
	/**
	 * Only one of these is visible at a time; layoutGroups chooses by orientation.
	 */
	private VerticalScrollPane verticalScroller;

	private ProgressBar loadingIndicator;

	/**
	 * listMode is still false here, so the grid branch always runs; the list view is created later
	 * by refreshData.
	 */
	public TableGridView(Context context, Page p, int i) {
		super(context, p, i);
		type = keyTreeType;
		setBounds(0, 0, 80, 100);
		tableRows = new Vector();
		itemTemplate = new StateView(context);

		if (listMode) {
			initListView();
		} else {
			horizontalScroller = new HorizontalScrollPane(context);
			verticalScroller = new VerticalScrollPane(context);
			loadingIndicator = new ProgressBar(context);
			loadingIndicator.setVisibility(View.GONE);
			horizontalScroller.setFadingEdgeLength(0);
			verticalScroller.setFadingEdgeLength(0);
			addView(horizontalScroller);
			addView(verticalScroller);

			initPictureListener();
		}
	}

	/**
	 * Builds the listener only once. Swipes re-enable scroll-pane touch that onScaleStart
	 * disabled, so a pinch on an image does not scroll the grid.
	 */
	private void initPictureListener() {
		if (pictureListener == null) {
			pictureListener = new ImageCallback() {

				@Override
				public void onSwipeRight(View view) {
					if (orientation.contentEquals(horizontalMode)) {
						horizontalScroller.enableTouch();
					}
				}

				@Override
				public void onSwipeLeft(View view) {
					if (orientation.contentEquals(horizontalMode)) {
						horizontalScroller.enableTouch();
					}
				}

				// Clears scaling in either orientation. Only the horizontal pane tracks the
				// scaling flag.
				@Override
				public void onScaleEnd(View view) {
					if (orientation.contentEquals(horizontalMode)
							|| orientation.contentEquals(verticalMode)) {
						horizontalScroller.setScaling(false);
					}
				}

				// In horizontal mode touch stays disabled until a left or right swipe re-enables
				// it. In vertical mode only the horizontal pane's scaling flag is set, and the
				// vertical pane keeps touch enabled.
				@Override
				public void onScaleStart(View view) {
					if (orientation.contentEquals(horizontalMode)) {
						horizontalScroller.disableTouch();
						horizontalScroller.setScaling(true);
					} else if (orientation.contentEquals(verticalMode)) {
						horizontalScroller.setScaling(true);
						verticalScroller.enableTouch();
					}
				}

				@Override
				public void onSwipeUp(View view) {
					if (orientation.contentEquals(verticalMode)) {
						verticalScroller.enableTouch();
					}
				}

				@Override
				public void onSwipeDown(View view) {
					if (orientation.contentEquals(verticalMode)) {
						verticalScroller.enableTouch();
					}
				}
			};
		}
	}

	/**
	 * Unloads and drops every group, so the next ensureGroupViews rebuilds the pool from the
	 * template at the current cell size.
	 */
	private void recycleGroups() {
		if (groups != null) {
			for (int i = 0; i < groups.size(); i++) {
				StateView group = (StateView) groups.elementAt(i);

				// recycle
				group.onUnload();
			}
			groups.clear();
		}
	}

	private void applyPictureListener() {
		if (groups != null) {
			for (int i = 0; i < groups.size(); i++) {
				((StateView) groups.get(i)).setPictureInterface(pictureListener);
			}
		}
		if (itemTemplate != null) {
			itemTemplate.setPictureInterface(pictureListener);
		}
	}

	/**
	 * Tests against cellWidth and cellHeight rather than the view's own size, using the event
	 * coordinates relative to the container. The strict comparisons make a touch exactly on an
	 * edge miss.
	 */
	private boolean isTouchOnView(View v, MotionEvent e) {
		boolean success = false;
		int top = v.getTop();
		int left = v.getLeft();
		float x = e.getX();
		float y = e.getY();

		if (y > top && y < top + cellHeight) {
			if (x > left && x < left + cellWidth) {
				success = true;
			}
		}
		return success;
	}

	/**
	 * Example: paint width 340, cellWidth 100, spacing 20 gives 340/100 = 3, and 3*100 + 2*20 =
	 * 340 is not over 340, so 3 columns. With spacing 25, 350 > 340 drops it to 2. It corrects by
	 * one column at most and never returns less than 1. A cellWidth of 0 throws
	 * ArithmeticException, which recalculateLayout catches.
	 */
	public int calculateColumnCount() {
		int paintWidth = getPaintWidth();
		int columnSize = paintWidth / cellWidth;
		if (cellWidth * columnSize + (columnSize - 1) * columnSpacing > paintWidth) {
			columnSize--;
		}
		if (columnSize < 1) {
			columnSize = 1;
		}
		Logger.debug(TableGridView.class.getName(),
				"calculateRowSize", "columnSize = " + columnSize, 0);

		return columnSize;
	}

	/**
	 * Same rule as calculateColumnCount applied to paint height, cellHeight and rowSpacing. It is
	 * at least 1.
	 */
	public int calculateRowCount() {
		int paintHeight = getPaintHeight();
		int rowSize = paintHeight / (cellHeight);
		if (cellHeight * rowSize + (rowSize - 1) * rowSpacing > paintHeight) {
			rowSize--;
		}
		if (rowSize < 1) {
			rowSize = 1;
		}

		return rowSize;
	}

	/**
	 * Example, vertical: 23 rows with 3 columns gives 23/3 = 7 plus 1 for the remainder 2, so 8
	 * rows. With cellHeight 100, rowSpacing 20 and no padding, content height is 8*100 + 7*20 =
	 * 940. visibleRows is the number of rows that fit plus 2.
	 */
	public void recalculateLayout() {
		loadDimensionsFromProperties();
		columnCount = 1;
		rowCount = 1;
		int size = tableRows != null ? tableRows.size() : 0;
		// Zero only for an exact verticalMode match; every other value takes the horizontal
		// branch.
		int orientationId = orientation.compareTo(verticalMode);
		try {
			if (orientationId == 0) {
				// case vertical
				columnCount = calculateColumnCount();
				visibleColumns = columnCount;
				rowCount = size / columnCount;
				if (size % columnCount > 0) {
					rowCount += 1;
				}
				visibleRows = calculateRowCount() + 2;
			} else {
				// case horizontal
				rowCount = calculateRowCount();
				visibleRows = rowCount;
				columnCount = size / rowCount;
				if (size % rowCount > 0) {
					columnCount += 1;
				}
				visibleColumns = calculateColumnCount() + 2;

			}
		} catch (Exception e) {
			// A failed count (for example a zero cell size) leaves the counts at 1 or at whatever
			// was computed before the throw, and the content sizes below still use them.
			e.printStackTrace();
		}
		contentWidth = paddingLeft + paddingRight + (columnCount * cellWidth)
				+ (columnCount - 1) * columnSpacing;
		int newHeight = paddingTop + paddingBottom + (rowCount * cellHeight)
				+ (rowCount - 1) * rowSpacing;
		// The parent is asked to re-layout only when the height really changes, so repeated
		// recalculations with the same data do not cascade.
		if (newHeight != contentHeight) {
			// If set to "wrap content", recalculate it's bounds
			contentHeight = newHeight;
			if (heightItem.wrapContent) {
				parentItem.refreshLayouts();
			}
		}

		if ((getRelativeHeightItem().wrapContent
				|| getRelativeWidthItem().wrapContent) && !resizing) {
			try {
				resizing = true;
				resizing = false;
			} catch (Exception e) {
				resizing = false;
			}
		}
	}

	/**
	 * Marks every group free (id -100) so updateVisibleGroups rebinds them all. With a fixed count
	 * it also rebinds each copy's width, and its height when that matches the parent, to the
	 * current cell size, because the copies were made at an earlier size.
	 */
	public void clearActiveGroups() {
		if (groups != null) {
			for (int i = 0; i < groups.size(); i++) {
				StateView group = (StateView) groups.elementAt(i);
				group.id = -100;
				try {
					if (fixedGroupCount > 0) {
						group.normalPage.relativeLayout.bindWidth(keyCustom,
								null, cellWidth + "", 0, "");
						if (group.normalPage.relativeLayout.heightItem.matchParent) {
							group.normalPage.relativeLayout.bindHeight(
									keyCustom, null, cellHeight + "", 0, "");
						}
					}
				} catch (Exception e) {
					Logger.debug(TableGridView.class.getName(),
							"clearAllActiveGroups",
							ExceptionUtils.convertToString(e), 0);
				}
			}
		}
	}

	/**
	 * Posted to the UI thread because the HTTP callbacks onReturn and onError call it.
	 */
	public void hideLoadingIndicator() {
		DynamicActivity.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (hasMoreData() && loadingIndicator != null) {
					loadingIndicator.setVisibility(GONE);
				}
			}
		});
	}

	/**
	 * Pool size is the smaller of the row count and visibleColumns*visibleRows. For example, 3
	 * columns by 7 visible rows gives 21 groups even for 500 rows. The pool only grows, and an
	 * existing pool is freed before any new groups are added.
	 */
	public void ensureGroupViews() {
		int size = tableRows != null ? tableRows.size() : 0;

		if (visibleColumns * visibleRows < size) {
			size = visibleColumns * visibleRows;
		}

		if (groups == null) {
			groups = new Vector();
			for (int i = 0; i < size; i++) {
				addGroup();
			}
		} else {

			clearActiveGroups();

			if (size > groups.size()) {
				for (int i = groups.size(); i < size; i++) {
					addGroup();
				}

			}
		}

		applyPictureListener();
	}

	/**
	 * Runs on the UI thread. The swipe-to-refresh wrapper is created only when the ON_REFRESH
	 * event has actions, and the list view goes inside it if present. loadDataSourceItem runs
	 * after the adapter is set, so setDataTable's list branch finds listAdapter.
	 */
	public void initListView() {
		DynamicActivity.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {

					if (refreshLayout == null
							&& getOrCreateEvent(EventBinding.ON_REFRESH).actions != null
							&& getOrCreateEvent(EventBinding.ON_REFRESH).actions.size() > 0) {
						refreshLayout = new SwipeRefreshLayout(appContext);
						refreshLayout
								.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
									@Override
									public void onRefresh() {
										fireEvent(EventBinding.ON_REFRESH);
									}
								});
						RelativeLayout.LayoutParams refreshLayoutParams = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT,
								RelativeLayout.LayoutParams.MATCH_PARENT);
						addView(refreshLayout, refreshLayoutParams);
					}

					// Guarded so that repeated refreshData calls build the list and its listeners
					// only once.
					if (listView == null) {
						listView = new ListView(appContext);
						listView.setDividerHeight(10);
						listView.setVerticalScrollBarEnabled(scrollBarVisible);
						listView.setFastScrollEnabled(scrollBarVisible);

						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						lp.setMargins(0, 0, 0, 0);
						lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						if (refreshLayout != null) {
							refreshLayout.addView(listView, lp);
						} else {
							addView(listView, lp);
						}
						listAdapter = new PageAdapter(appContext, itemTemplate);
						listView.setAdapter(listAdapter);
						loadDataSourceItem();
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// The list position is used directly as the row index and group
								// id.
								setFocusedGroupById(position);
							}
						});
						listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
							@Override
							public boolean onItemLongClick(
									AdapterView<?> parent, View view, int position,
									long id) {
								// Returning true consumes the long press.
								return true;
							}
						});

						// Maps list swipes to the four swipe events; a downward swipe fires
						// ON_SWIPE_BOTTOM and an upward one ON_SWIPE_TOP.
						listView.setOnTouchListener(new SwipeTouchListener(
								appContext) {
							@Override
							public void onSwipeDown() {
								TableGridView.this
										.fireEvent(EventBinding.ON_SWIPE_BOTTOM);
							}

							@Override
							public void onSwipeLeft() {
								TableGridView.this
										.fireEvent(EventBinding.ON_SWIPE_LEFT);
							}

							@Override
							public void onSwipeRight() {
								TableGridView.this
										.fireEvent(EventBinding.ON_SWIPE_RIGHT);
							}

							@Override
							public void onSwipeUp() {
								TableGridView.this
										.fireEvent(EventBinding.ON_SWIPE_TOP);
							}
						});
					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	public void invalidateGroupContainer() {
		if (groupContainer != null) {
			groupContainer.invalidate();
		}
	}

	/**
	 * Any exception, such as a missing data source, counts as no more data.
	 */
	public boolean hasMoreData() {
		try {
			return getDataSource().isPagingEnabled();
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * The template shows the focused row over its cell. Its layout params are set to the cell
	 * size, and positionGroup then measures and lays it out at the focused index.
	 */
	public void bindFocusedItem() {
		if (itemTemplate != null) {
			itemTemplate.tableRow = getTableRow();
			itemTemplate.id = focusedIndex;
			itemTemplate.onFocus();

			itemTemplate.getActiveLayout();
			itemTemplate.refreshSelected();
			itemTemplate.setLayoutParams(new RelativeLayout.LayoutParams(cellWidth,
					cellHeight));

			positionGroup(itemTemplate, focusedIndex);
		}
	}

	/**
	 * The loading indicator's visibility acts as the in-flight flag. A request starts only when it
	 * is GONE, it is shown before the request, and onReturn or onError hide it again.
	 */
	public void loadMoreRows() {
		if (hasMoreData() && totalCount > tableRows.size()) {
			if (loadingIndicator != null
					&& loadingIndicator.getVisibility() == GONE) {
				loadingIndicator.setVisibility(VISIBLE);
				HttpRequestItem httpRequest = new HttpRequestItem(appContext,
						1);
				httpRequest.setListener(this);
				httpRequest.addProperty(new ItemInput(parentItem, this, ""));
				// The result returns through this item's HttpCallback methods, onReturn or
				// onError.
				httpRequest.refreshData(true);
			}
		}
	}

	/**
	 * Reuses one container and clears its children. It mounts the container in the pane for the
	 * orientation, then replaces its params with FrameLayout params of the full content size,
	 * offset by the start-alignment margins.
	 */
	public void layoutGroups() {
		int startX = getStartX();
		int startY = getStartY();
		if (groupContainer == null) {
			groupContainer = new TreeLayout(appContext, this);
		} else {
			groupContainer.removeAllViews();
		}

		groupContainer.setPadding(paddingLeft, paddingTop, paddingRight,
				paddingBottom);

		if (orientation.compareTo(verticalMode) == 0) {
			groupContainer.setLayoutParams(new RelativeLayout.LayoutParams(wrapContentWidth,
					RelativeLayout.LayoutParams.WRAP_CONTENT));
			verticalScroller.removeAllViews();
			verticalScroller.addView(groupContainer);
			horizontalScroller.setVisibility(View.GONE);
			verticalScroller.setVisibility(View.VISIBLE);
		} else {
			groupContainer.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, wrapContentHeight));
			// Removed first so re-adding does not fail when the container is already a child of
			// this pane; Android throws when a view that has a parent is added again.
			horizontalScroller.removeView(groupContainer);
			horizontalScroller.addView(groupContainer);
			horizontalScroller.setVisibility(View.VISIBLE);
			verticalScroller.setVisibility(View.GONE);
		}

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				contentWidth, contentHeight);
		layoutParams.setMargins(startX, startY, 0, 0);
		groupContainer.setLayoutParams(layoutParams);
		// The indicator, one cell in size, is placed with a top margin equal to the content
		// height, just below the last row.
		if (hasMoreData()) {
			RelativeLayout.LayoutParams loadingIndicatorParam = new RelativeLayout.LayoutParams(cellWidth,
					cellHeight);
			loadingIndicatorParam.setMargins(0, contentHeight, 0, 0);
			groupContainer.addView(loadingIndicator, loadingIndicatorParam);
		}
	}

	/**
	 * Returns the id (row index) of the first group whose cell bounds contain the touch, or -1
	 * when none does.
	 */
	public int getIndexAtTouch(MotionEvent event) {

		for (int i = 0; i < groups.size(); i++) {
			StateView item = (StateView) groups.elementAt(i);
			if (item != null) {
				if (isTouchOnView(item, event)) {
					return item.id;
				}
			}
		}
		return -1;
	}

	/**
	 * Writes the template's pages under a SUBOBJECTS element.
	 */
	@Override
	public Element appendXml(Document document, Element rootElement) {
		Element e = super.appendXml(document, rootElement);
		XmlConfigManager.getInstance();
		String propertyTag = "SUBOBJECTS";
		// Sub objects
		appendGroupNode(document, e, propertyTag);
		return e;
	}

	/**
	 * Indexes outside the rows are ignored. A valid one rebinds the overlay, syncs the scroll
	 * position and optionally fires ON_CHANGE before the container redraws.
	 */
	public void focusIndex(int index, boolean fireEvent) {
		if (tableRows != null
				&& index >= 0 && index < tableRows.size()) {
			focusedIndex = index;
			if (tableRows != null && tableRows.size() > 0) {
				bindFocusedItem();
				syncScrollPosition();
				if (fireEvent) {
					fireEvent(EventBinding.ON_CHANGE);
				}
			}
			invalidateGroupContainer();
		}
	}

	/**
	 * Does nothing unless the owner is visible. A change in row count scrolls both panes back to
	 * the origin. In grid mode the rebuild is posted to the UI thread, and every exception is
	 * swallowed.
	 */
	public void setDataTable(DataTable table) {
		if (table != null && getOwnerVisible()) {
			try {
				loadDimensionsFromProperties();
				itemTemplate.normalNode = null;
				itemTemplate.selectedNode = null;
				if (tableRows != null
						&& table != null && tableRows.size() != table
						.rowCount()) {
					if (horizontalScroller != null)
						horizontalScroller.smoothScrollTo(0, 0);
					if (verticalScroller != null)
						verticalScroller.smoothScrollTo(0, 0);
				}

				tableRows = table.getRows();

				if (tableRows == null) {
					tableRows = new Vector();
				}

				if (listMode) {
					if (listAdapter != null) {
						listAdapter.setRows(tableRows, cellWidth);
						listAdapter.treeView = this;
						listAdapter.notifyDataSetChanged();
					}

					int[] colors = {
							0,
							0,
							0
					};

					listView.setDivider(new GradientDrawable(
							GradientDrawable.Orientation.RIGHT_LEFT, colors));
					// Row spacing doubles as the list divider height, so list rows keep the same
					// gap as grid rows.
					listView.setDividerHeight(rowSpacing);

				} else {
					DynamicActivity.instance.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							recalculateLayout();
							ensureGroupViews();

							// Offsets are read before layoutGroups remounts the container and are
							// passed on, so groups are bound for where the user had scrolled.
							int currentScrollX = horizontalScroller
									.getScrollX();
							int currentScrollY = verticalScroller.getScrollY();

							layoutGroups();

							if (manualScroll) {
								focusIndex(focusedIndex, false);
							} else {
								updateFocusedIndex(focusedIndex);
							}
							updateVisibleGroups(currentScrollX, currentScrollY);
						}
					});
				}
			} catch (Exception e) {
			}

		}
	}

	@Override
	public void setTableRow(Row row) {
		super.setTableRow(row);
	}

	/**
	 * Example, vertical with 3 columns: index 7 is column 1, row 2, so left =
	 * 1*(cellWidth+columnSpacing)+paddingLeft and top = 2*(cellHeight+rowSpacing)+paddingTop.
	 * Horizontal with rowCount 2 fills columns first, so index 7 is column 3, row 1.
	 */
	public void positionGroup(StateView group, int index) {
		int left = (index % columnCount)
				* (cellWidth + columnSpacing) + paddingLeft;
		int top = (index / columnCount)
				* (cellHeight + rowSpacing) + paddingTop;
		if (orientation.compareTo(horizontalMode) == 0) {
			left = (index / rowCount)
					* (cellWidth + columnSpacing) + paddingLeft;
			top = (index % rowCount)
					* (cellHeight + rowSpacing) + paddingTop;

		}

		if (group != null) {
			group.measure(cellWidth, cellHeight);
			group.layout(left, top, left + cellWidth, top + cellHeight);
		}
	}

	public void appendGroupNode(Document aDoc, Element target,
								String propertyTag) {

		Element group = aDoc.createElement(propertyTag);

		itemTemplate.writePages(aDoc, group);

		target.appendChild(group);
	}

	/**
	 * After a successful switch both the stored seek and the focus go back to the first row.
	 */
	@Override
	public boolean changeDataSource(int newDataSourceId) {
		boolean success = super.changeDataSource(newDataSourceId);
		if (success) {
			dataSourceSeek = 0;
			focusedIndex = 0;
		}
		Logger.debug(TableGridView.class.getName(),
				"changeDataSourceId", "newDataSourceId = " + newDataSourceId, 0);

		return success;
	}

	/**
	 * The superclass handles the property first. A change of data source restores focus from
	 * dataSourceSeek, which getProperty records on every read. Of the keys handled here,
	 * selection, max item size and refreshing return true; the other layout keys store their value
	 * and return false. Numeric keys throw NumberFormatException on non-numeric text.
	 */
	@Override
	public boolean setProperty(String aPropertyName, String newPropertyValue) {
		Logger.debug(TableGridView.class.getName(),
				"setPropertyValue", "propertyName = " + aPropertyName
				+ ", value = " + newPropertyValue, 0);

		int oldDataSourceId = dataSourceId;
		boolean handled = super.setProperty(aPropertyName, newPropertyValue);
		if (aPropertyName.compareTo(keyDataSourceId) == 0) {

			if (oldDataSourceId != dataSourceId) {
				/*
				 * Record seek
				 */

				focusedIndex = dataSourceSeek;
				scrollToFocusedItem();
			}
		}
		if (!handled) {
			if (aPropertyName.compareTo(keySelectedIndex) == 0) {
				focusIndex(Integer.parseInt(newPropertyValue), true);
				if (!snapToItem && !pagingEnabled) {
					scrollToFocusedItem();
				}
				return true;
			} else if (aPropertyName.startsWith(keySelectedTableRow)) {
				// A name of the form key|Column focuses the first row whose Column value equals
				// the new value exactly; when no row matches, the method returns false.
				String[] strArray = SystemHelper.splitOn(aPropertyName, '|');
				if (strArray.length == 2) {
					for (int i = 0; i < tableRows.size(); i++) {
						Row row = (Row) tableRows.elementAt(i);
						if (row != null) {
							String value = row.getValue(strArray[1]);
							if (value != null
									&& (value.compareTo(newPropertyValue) == 0)) {
								focusIndex(i, true);
								if (!snapToItem && !pagingEnabled) {
									scrollToFocusedItem();
								}
								return true;
							}
						}
					}
				}

			} else if (aPropertyName.compareTo(keyThumbDirection) == 0) {
				orientation = newPropertyValue;
				return false;
			} else if (aPropertyName.compareTo(keyCellSpaceWidth) == 0) {
				columnSpacingText = newPropertyValue;
				return false;
			} else if (aPropertyName.compareTo(keyCellSpaceHeight) == 0) {
				rowSpacingText = newPropertyValue;
				return false;
			} else if (aPropertyName.compareTo(keyCellCount) == 0) {
				fixedGroupCount = Integer.parseInt(newPropertyValue);
				return false;
			} else if (aPropertyName.compareTo(keyVerticalAlignment) == 0) {
				verticalAlignment = newPropertyValue;
				return false;
			} else if (aPropertyName.compareTo(keyHorizontalAlignment) == 0) {
				horizontalAlignment = newPropertyValue;
				return false;
			} else if (aPropertyName.compareTo(keyContentVerticalAlignment) == 0) {
				verticalStartAlign = newPropertyValue;
				return false;
			} else if (aPropertyName.compareTo(keyContentHorizontalAlignment) == 0) {
				horizontalStartAlign = newPropertyValue;
				return false;
			} else if (aPropertyName.compareTo(keyIndicatorEnable) == 0) {
				snapToItem = Boolean.parseBoolean(newPropertyValue);
				return false;
			} else if (aPropertyName.compareTo(keyScrollBarVisible) == 0) {
				scrollBarVisible = Boolean.parseBoolean(newPropertyValue);
				return false;
			} else if (aPropertyName.compareTo(keyPaging) == 0) {
				pagingEnabled = Boolean.parseBoolean(newPropertyValue);
				return false;
			} else if (aPropertyName.compareTo(keyKeepSelection) == 0) {
				manualScroll = Boolean.parseBoolean(newPropertyValue);
				return false;
			} else if (aPropertyName.compareTo(keyPagingSize) == 0) {
				pageSize = Integer.parseInt(newPropertyValue);
				return false;
			} else if (aPropertyName.compareTo(keyMaxItemSize) == 0) {
				totalCount = Integer.parseInt(newPropertyValue);
				return true;
			} else if (aPropertyName.compareTo(keyRefreshing) == 0) {
				refreshing = Boolean.parseBoolean(newPropertyValue);
				if (refreshLayout != null) {
					refreshLayout.setRefreshing(refreshing);
				}
				return true;
			}
		}

		return false;
	}

	/**
	 * Rebinds the table after every visibility change, because setDataTable does nothing while the
	 * owner is hidden.
	 */
	@Override
	public boolean setVisible(boolean newVisible) {
		boolean visibilityChanged = super.setVisible(newVisible);
		if (getDataSource() != null) {
			setDataTable(getDataSource().getQuery());
		}
		return visibilityChanged;
	}

	/**
	 * Frees groups that have left the viewport, then binds a free group to every visible cell that
	 * has none. Example, vertical: vOffset 250, viewport height 400, cellHeight 100, rowSpacing
	 * 20, paddingTop 0. Row 2 at y 240 is visible (250 < 340 and 650 > 240), row 1 at y 120 is not
	 * (250 < 220 fails). Every cell of the grid is tested, not only those near the viewport.
	 */
	public void updateVisibleGroups(int hOffset, int vOffset) {
		resetGroupsOutside(hOffset, vOffset);

		for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
			for (int colIndex = 0; colIndex < columnCount; colIndex++) {
				try {
					int itemX = paddingLeft + (cellWidth + columnSpacing)
							* colIndex;
					int itemY = paddingTop + (cellHeight + rowSpacing)
							* rowIndex;
					int itemPosition = rowIndex * columnCount + colIndex;
					boolean isVisible = (vOffset < itemY + cellHeight && vOffset
							+ wrapContentHeight > itemY);
					if (orientation.compareTo(horizontalMode) == 0) {
						isVisible = (hOffset < itemX + cellWidth && hOffset
								+ wrapContentWidth > itemX);
						// Horizontal mode numbers cells column-major, matching positionGroup.
						itemPosition = colIndex * rowCount + rowIndex;
					}

					// If the pool has no free group, or the cell lies past the last row,
					// activateGroup's exception is swallowed and the cell stays empty until the
					// next pass.
					if (isVisible && !hasGroupAt(itemPosition)) {
						activateGroup(itemPosition);
					}
				} catch (Exception e) {
				}
			}
		}
		invalidateGroupContainer();
	}


	/**
	 * Writes the template's states, not its pages, under a SUBOBJECTS element; createXml uses this
	 * and appendXml uses appendGroupNode.
	 */
	public void appendGroupItemNode(Document aDoc,
									Element target, String propertyTag) {

		Element group = aDoc.createElement(propertyTag);

		itemTemplate.writeStates(aDoc, group);

		target.appendChild(group);
	}

	public boolean hasGroupAt(int index) {
		return getGroupById(index) != null;
	}

	/**
	 * Records the id under every event. On ACTION_UP with a matching down id, the press handling
	 * runs first. The touch then goes to the group bound to that id, and focus moves only when
	 * that group does not consume it. A move onto a different id counts as a drag.
	 */
	public boolean handleTouch(MotionEvent event) {
		pressedIndex = getIndexAtTouch(event);

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				downIndex = pressedIndex;
				break;
			}
			case MotionEvent.ACTION_UP:
				if (pressedIndex != -1 && pressedIndex == downIndex) {
					onPressGroup(pressedIndex);
					boolean touchHandled = false;
					if (groups != null && pressedIndex != -1) {
						StateView view = null;
						for (int i = 0; i < groups.size(); i++) {
							view = (StateView) groups.get(i);
							if (view.id == pressedIndex) {
								break;
							}
						}
						if (view != null) {
							touchHandled = view.onTouchChild(event);
							if (touchHandled) {
								return true;
							}
						}
					}
					if (!touchHandled) {
						focusGroupIfActive(pressedIndex);
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (pressedIndex != downIndex) {
					onDragGroup(pressedIndex);
				}
				break;
		}

		return false;
	}

	@Override
	public Element createXml(Document aDoc, Element target) {
		Element e = super.createXml(aDoc, target);
		XmlConfigManager.getInstance();
		String propertyTag = "SUBOBJECTS";
		// Sub objects
		appendGroupItemNode(aDoc, e, propertyTag);
		return e;
	}

	/**
	 * Takes a free group, binds it to the row at index and stores the normal page's paint height
	 * in the row's position field. Any failure, including no free group or an index past the rows,
	 * is swallowed.
	 */
	public void activateGroup(int index) {
		try {
			StateView group = getFreeGroup();
			group.tableRow = (Row) tableRows.elementAt(index);
			group.id = index;
			group.refreshNormal();
			group.tableRow.position = group.normalPage.getPaintHeight(); // save the height of the row
			group.getActiveLayout();
			positionGroup(group, index);
		} catch (Exception e) {
		}
	}

	@Override
	public void readLayoutXml(Node propertyNode) {
		super.readLayoutXml(propertyNode);
	}

	/**
	 * Applies the same viewport-overlap test as updateVisibleGroups to each bound group and frees
	 * (id -100) those outside it. In horizontal mode, index/rowCount gives the column used for the
	 * x test.
	 */
	public boolean resetGroupsOutside(int hOffset, int vOffset) {
		boolean updated = false;
		for (int i = 0; i < groups.size(); i++) {
			StateView item = (StateView) groups.elementAt(i);
			if (item != null && item.id >= 0) {
				int index = item.id;
				int row = index / columnCount;
				int column = index % columnCount;
				int itemY = paddingTop + (cellHeight + rowSpacing) * row;
				boolean isVisible = (vOffset < itemY + cellHeight && vOffset
						+ wrapContentHeight > itemY);
				if (orientation.compareTo(horizontalMode) == 0) {
					row = index / rowCount;
					column = index % rowCount;
					int itemX = paddingLeft + (cellWidth + columnSpacing)
							* row;
					isVisible = (hOffset < itemX + cellWidth && hOffset
							+ wrapContentWidth > itemX);
				}
				if (!isVisible) {
					item.id = -100;
				}

			}
		}
		return updated;
	}

	/**
	 * Same cell arithmetic as positionGroup, but returns the top-left point without measuring or
	 * laying out a view.
	 */
	public Point getItemPosition(int index) {
		int left = (index % columnCount)
				* (cellWidth + columnSpacing) + paddingLeft;
		int top = (index / columnCount)
				* (cellHeight + rowSpacing) + paddingTop;

		if (orientation.compareTo(horizontalMode) == 0) {
			left = (index / rowCount)
					* (cellWidth + columnSpacing) + paddingLeft;
			top = (index % rowCount)
					* (cellHeight + rowSpacing) + paddingTop;

		}
		Point pos = new Point();
		pos.x = left;
		pos.y = top;
		return pos;
	}

	/**
	 * Every read first stores focusedIndex as the data-source seek, so a later data-source switch
	 * through setProperty can restore it.
	 */
	@Override
	public String getProperty(String aPropertyName) {

		setDataSourceSeek(focusedIndex);

		String returnValue = super.getProperty(aPropertyName);
		if (returnValue == null) {
			if (aPropertyName.compareTo(keySelectedIndex) == 0) {
				return focusedIndex + "";
			} else if (aPropertyName.startsWith(keySelectedTableRow)) {

				// Falls back to the first row when the focus is out of range, so a selected-row
				// lookup on a non-empty table always reads some row.
				Row row = null;
				if (tableRows != null && focusedIndex >= 0
						&& focusedIndex < tableRows.size()) {
					row = ((Row) tableRows.elementAt(focusedIndex));
				}
				if (row == null) {
					row = getFirstGroupTableRow();
				}
				if (row != null) {

					String[] strArray = SystemHelper.splitOn(aPropertyName,
							'|');
					if (strArray.length == 2) {
						return row.getValue(strArray[1]);
					}
				}

			} else if (aPropertyName.startsWith(keyPagingIndex)) {
				try {
					// This local is the data source's row count, not the grid field. For example,
					// 20 rows with pageSize 10 gives 2 pages and 21 rows gives 3; any failure
					// returns "0".
					int rowCount = getDataSource().getRowCount();
					if (rowCount % pageSize == 0) {
						return (rowCount / pageSize) + "";
					} else {
						return (rowCount / pageSize + 1) + "";
					}
				} catch (Exception e) {
					return "0";
				}
			} else if (aPropertyName.compareTo(keyThumbDirection) == 0) {
				return orientation;
			} else if (aPropertyName.compareTo(keyCellSpaceWidth) == 0) {
				return columnSpacingText;
			} else if (aPropertyName.compareTo(keyCellSpaceHeight) == 0) {
				return rowSpacingText;
			} else if (aPropertyName.compareTo(keyCellCount) == 0) {
				return fixedGroupCount + "";
			} else if (aPropertyName.compareTo(keyVerticalAlignment) == 0) {
				return verticalAlignment;
			} else if (aPropertyName.compareTo(keyHorizontalAlignment) == 0) {
				return horizontalAlignment;
			} else if (aPropertyName.compareTo(keyContentVerticalAlignment) == 0) {
				return verticalStartAlign;
			} else if (aPropertyName.compareTo(keyContentHorizontalAlignment) == 0) {
				return horizontalStartAlign;
			} else if (aPropertyName.compareTo(keyIndicatorEnable) == 0) {
				return snapToItem + "";
			} else if (aPropertyName.compareTo(keyScrollBarVisible) == 0) {
				return scrollBarVisible + "";
			} else if (aPropertyName.compareTo(keyPaging) == 0) {
				return pagingEnabled + "";
			} else if (aPropertyName.compareTo(keyKeepSelection) == 0) {
				return manualScroll + "";
			} else if (aPropertyName.startsWith(keyPagingSize)) {
				return pageSize + "";
			} else if (aPropertyName.startsWith(keyMaxItemSize)) {
				return totalCount + "";
			} else if (aPropertyName.compareTo(keyRefreshing) == 0) {
				return refreshing + "";
			}
		}
		Logger.debug(TableGridView.class.getName(),
				"getPropertyValue", "value = " + returnValue, 0);

		return returnValue;
	}

	/**
	 * Linear search of the pool for the group bound to a row index; returns null when that row has
	 * no group.
	 */
	public StateView getGroupById(int groupId) {
		for (int i = 0; i < groups.size(); i++) {
			StateView group = (StateView) groups.elementAt(i);
			if (group != null && group.id == groupId) {
				return group;
			}
		}
		return null;
	}

	/**
	 * A template whose height wraps its content switches to list mode, because the grid places
	 * every cell on the same cellHeight. The table is then rebound and ON_LOAD fires.
	 */
	@Override
	public void refreshData() {
		if (itemTemplate != null && itemTemplate.normalPage != null
				&& itemTemplate.normalPage.heightItem != null
				&& itemTemplate.normalPage.heightItem.wrapContent) {
			listMode = true;
			initListView();
		}

		loadDataSourceItem();
		applyBackground();
		fireEvent(EventBinding.ON_LOAD);
		hideLoadingIndicator();
	}

	/**
	 * Only PROPERTY children are read. Names not matched here are passed to the superclass one
	 * node at a time. Scroll-bar visibility is applied to the panes immediately, while the other
	 * values wait for the next layout pass.
	 */
	@Override
	public void readPropertiesXml(Node propertyNode) {
		NodeList sList = propertyNode.getChildNodes();
		for (int loop = 0; loop < sList.getLength(); loop++) {
			Node cn = sList.item(loop);
			String aNodeName = cn.getNodeName();
			XmlConfigManager.getInstance();
			String propertyTag = "PROPERTY";
			if (aNodeName.compareTo(propertyTag) == 0) {
				String aPropertyName = cn.getAttributes().getNamedItem("Name")
						.getNodeValue();
				String aPropertyValue = cn.getAttributes().getNamedItem("Value")
						.getNodeValue();

				if (aPropertyName.compareTo(keyThumbDirection) == 0) {
					orientation = aPropertyValue;
				} else if (aPropertyName.compareTo(keyMarginTop) == 0) {
					topPaddingText = aPropertyValue;
				} else if (aPropertyName.compareTo(keyMarginBottom) == 0) {
					bottomPaddingText = aPropertyValue;
				} else if (aPropertyName.compareTo(keyMarginLeft) == 0) {
					leftPaddingText = aPropertyValue;
				} else if (aPropertyName.compareTo(keyMarginRight) == 0) {
					rightPaddingText = aPropertyValue;
				} else if (aPropertyName.compareTo(keyCellSpaceWidth) == 0) {
					columnSpacingText = aPropertyValue;
				} else if (aPropertyName.compareTo(keyCellSpaceHeight) == 0) {
					rowSpacingText = aPropertyValue;
				} else if (aPropertyName.compareTo(keyCellCount) == 0) {
					fixedGroupCount = Integer.parseInt(aPropertyValue);
				} else if (aPropertyName.compareTo(keyVerticalAlignment) == 0) {
					verticalAlignment = aPropertyValue;
				} else if (aPropertyName.compareTo(keyHorizontalAlignment) == 0) {
					horizontalAlignment = aPropertyValue;
				} else if (aPropertyName.compareTo(keyContentVerticalAlignment) == 0) {
					verticalStartAlign = aPropertyValue;
				} else if (aPropertyName.compareTo(keyContentHorizontalAlignment) == 0) {
					horizontalStartAlign = aPropertyValue;
				} else if (aPropertyName.compareTo(keyIndicatorEnable) == 0) {
					snapToItem = Boolean.parseBoolean(aPropertyValue);
				} else if (aPropertyName.compareTo(keyScrollBarVisible) == 0) {
					setScrollBarVisible(Boolean.parseBoolean(aPropertyValue));
				} else if (aPropertyName.compareTo(keyPaging) == 0) {
					pagingEnabled = Boolean.parseBoolean(aPropertyValue);
				} else if (aPropertyName.compareTo(keyKeepSelection) == 0) {
					manualScroll = Boolean.parseBoolean(aPropertyValue);
				} else if (aPropertyName.compareTo(keyPagingSize) == 0) {
					pageSize = Integer.parseInt(aPropertyValue);
				} else if (aPropertyName.compareTo(keyMaxItemSize) == 0) {
					totalCount = Integer.parseInt(aPropertyValue);
				} else if (aPropertyName.compareTo(keyRefreshing) == 0) {
					refreshing = Boolean.parseBoolean(aPropertyValue);
					if (refreshLayout != null) {
						refreshLayout.setRefreshing(refreshing);
					}
				} else {
					super.readPropertiesXml(cn);
				}
			}
		}
	}

	/**
	 * Stores the index without binding or positioning the overlay, and blurs the template.
	 * Scrolling and dragging use it so focus follows without a redraw.
	 */
	public void updateFocusedIndex(int index) {
		focusedIndex = index;
		try {
			itemTemplate.onBlur();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each child's XML id is mapped through IdMapper, then looked up in the normal page, the
	 * selected page, and finally the two pages themselves. Matches read their XML and take this
	 * grid's data source. A child without an Id attribute throws.
	 */
	@Override
	public void readSubObjectsXml(Node propertyNode) {
		NodeList sList = propertyNode.getChildNodes();

		for (int loop = 0; loop < sList.getLength(); loop++) {
			Node cn = sList.item(loop);

			int childId = Integer.parseInt(cn.getAttributes()
					.getNamedItem("Id").getNodeValue());
			childId = IdMapper.getInstance().getMapped(
					IdMapper.itemIds, childId);

			FlexItem childNode = itemTemplate.normalPage.findItemById(childId);
			if (childNode == null) {
				childNode = itemTemplate.selectedPage.findItemById(childId);
			}
			if (childNode == null) {
				if (itemTemplate.normalPage.getId() == childId) {
					childNode = itemTemplate.normalPage;
				} else if (itemTemplate.selectedPage.getId() == childId) {
					childNode = itemTemplate.selectedPage;
				}
			}

			if (childNode != null) {

				childNode.readXml(cn);
				try {
					childNode.setDataSourceId(getDataSource().id);
				} catch (Exception e) {
				}
			}
		}

		itemTemplate.normalPage.detachDimensions();
		itemTemplate.selectedPage.detachDimensions();
	}

	public void focusGroupIfActive(int id) {
		if (!enable) {
			return;
		}

		setFocusedGroupById(id);
	}

	/**
	 * SubObjectMode decides the target. Normal and Selected create items inside the matching page,
	 * NormalPage and SelectedPage configure the page itself, and other modes create nothing.
	 */
	@Override
	public void readSubObjectsLayout(Node propertyNode) {
		NodeList sList = propertyNode.getChildNodes();

		for (int loop = 0; loop < sList.getLength(); loop++) {
			Node cn = sList.item(loop);

			int childId = Integer.parseInt(cn.getAttributes()
					.getNamedItem("Id").getNodeValue());
			childId = IdMapper.getInstance().getMapped(
					IdMapper.itemIds, childId);

		/*
		 * Relative layouts
		 */
			cn.getAttributes().getNamedItem("Name").getNodeValue();
			int relativeLayoutId = Integer.parseInt(cn.getAttributes()
					.getNamedItem("RelativeLayoutId").getNodeValue());

			relativeLayoutId = IdMapper.getInstance().getMapped(
					IdMapper.itemIds, relativeLayoutId);

			/*
			 * Read it's type so we can create in correct type
			 */

			String ownerItemType = cn.getAttributes().getNamedItem("Type")
					.getNodeValue();
			FlexItem newItem = null;

			XmlConfigManager.getInstance();
			String subObjectMode = cn
					.getAttributes()
					.getNamedItem("SubObjectMode")
					.getNodeValue();

			if (subObjectMode.compareTo("Normal") == 0) {
				newItem = itemTemplate.normalPage
						.createItem(childId, ownerItemType, cn);

			} else if (subObjectMode.compareTo("Selected") == 0) {
				newItem = itemTemplate.selectedPage
						.createItem(childId, ownerItemType, cn);
			} else if (subObjectMode.compareTo("NormalPage") == 0) {

				itemTemplate.normalPage.id = childId;
				itemTemplate.normalPage.readLayoutXml(cn);
				itemTemplate.initPage(itemTemplate.normalPage);

			} else if (subObjectMode.compareTo("SelectedPage") == 0) {

				itemTemplate.selectedPage.id = childId;
				itemTemplate.selectedPage.readLayoutXml(cn);
				itemTemplate.initPage(itemTemplate.selectedPage);
			}

			if (newItem != null) {
				newItem.setRelativeLayoutId(relativeLayoutId);
				newItem.readLayoutXml(cn);
			}
		}
	}

	/**
	 * Returns null on an empty table.
	 */
	public Row getFirstGroupTableRow() {
		if (tableRows != null && tableRows.size() > 0) {
			return (Row) tableRows.elementAt(0);
		}

		return null;
	}

	/**
	 * Example, vertical Top: scrollY 250, paddingTop 0, cellHeight 100, rowSpacing 20, 3 columns
	 * gives a target of 300, 300/120 = 2, so index 6, the first cell of row 2. The result is
	 * always the first index of a row (vertical) or column (horizontal). It returns -1 for an
	 * unknown alignment, and focusIndex ignores that value.
	 */
	public int getNearestItemIndex() {
		int itemIndex;
		// Uses the offsets cached by the panes' onScrollChanged rather than asking the views.
		int verticalOffset = verticalScroller.scrollY;
		int horizontalOffset = horizontalScroller.scrollX;
		if (orientation.compareTo(verticalMode) == 0) {
			int targetPosition;
			if (verticalAlignment.compareTo("Top") == 0) {
				targetPosition = verticalOffset - paddingTop
						+ cellHeight / 2;
			} else {
				if (verticalAlignment.compareTo("Bottom") == 0) {
					targetPosition = verticalOffset - paddingTop
							+ wrapContentHeight - cellHeight / 2;
				} else {
					if (verticalAlignment.compareTo("Center") == 0) {
						targetPosition = (verticalOffset - paddingTop)
								+ wrapContentHeight / 2;
					} else {
						return -1;
					}
				}
			}

			itemIndex = (targetPosition / (cellHeight + rowSpacing)) * columnCount;
		} else {
			int targetPosition;
			if (horizontalAlignment.compareTo("Left") == 0) {
				targetPosition = horizontalOffset - paddingLeft
						+ cellWidth / 2;
			} else {
				if (horizontalAlignment.compareTo("Right") == 0) {
					targetPosition = horizontalOffset - paddingLeft
							+ wrapContentWidth - cellWidth / 2;
				} else {
					if (horizontalAlignment.compareTo("Center") == 0) {
						targetPosition = (horizontalOffset - paddingLeft)
								+ wrapContentWidth / 2;
					} else {
						return -1;
					}
				}
			}

			itemIndex = (targetPosition / (cellWidth + columnSpacing))
					* rowCount;
		}

		return itemIndex;
	}

	/**
	 * Example: viewport width 400, content 340, Center gives (400-340)/2 = 30; Right gives 60.
	 * Content wider than the viewport, or Left alignment, gives 0.
	 */
	public int getStartX() {
		int startX = 0;
		if (wrapContentWidth > contentWidth) {
			if (horizontalStartAlign.compareTo("Center") == 0) {
				startX += (wrapContentWidth - contentWidth) / 2;
			} else {
				if (horizontalStartAlign.compareTo("Right") == 0) {
					startX += wrapContentWidth - contentWidth;
				}
			}
		}
		Logger.debug(TableGridView.class.getName(), "getStartX",
				"startX = " + startX, 0);
		return startX;
	}

	public int getStartY() {
		int startY = 0;
		if (wrapContentHeight > contentHeight) {
			if (verticalStartAlign.compareTo("Center") == 0) {
				startY += (wrapContentHeight - contentHeight) / 2;
			} else {
				if (verticalStartAlign.compareTo("Bottom") == 0) {
					startY += wrapContentHeight - contentHeight;
				}
			}
		}
		Logger.debug(TableGridView.class.getName(), "getStartY",
				"startY = " + startY, 0);

		return startY;
	}

	@Override
	public Row getTableRow() {
		try {
			return ((Row) tableRows.elementAt(focusedIndex));
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public int getWrapContentHeight() {
		return contentHeight;
	}

	@Override
	public int getWrapContentWidth() {
		// Width is the parent's wrap width minus this item's x position.
		return parentItem.wrapContentWidth - positionX;
	}

	/**
	 * Returns the first group with a negative id, or null when every group is bound.
	 */
	public StateView getFreeGroup() {
		for (int i = 0; i < groups.size(); i++) {
			StateView group = (StateView) groups.elementAt(i);
			if (group != null && group.id < 0) {
				return group;
			}
		}
		return null;
	}

	/**
	 * Returns true even when disabled. With manualScroll on, the press leaves focus unchanged.
	 */
	public boolean onPressGroup(int index) {

		if (!enable) {
			return true;
		}

		if (!manualScroll) {
			setFocusedGroupByIdWithoutEvent(index);
		}
		return true;
	}

	public boolean onDragGroup(int index) {

		if (!manualScroll) {
			updateFocusedIndex(index);
		}
		return true;
	}

	@Override
	public void loadDataSourceItem() {

        /*
         * Used to re-bind table
         */
		if (getDataSource() != null) {
			setDataTable(getDataSource().getQuery());
		}
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * The pool is dropped before rebinding so that it is rebuilt at the new cell size.
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		recycleGroups();
		loadDataSourceItem();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onError(Exception e, boolean handled) {
		hideLoadingIndicator();
	}

	@Override
	public void onHttpConnect(String url) {
	}

	/**
	 * Uses the id recorded by the last handleTouch. It returns false either way, so the long click
	 * is not consumed.
	 */
	@Override
	public boolean onLongClick(View v) {
		int index = pressedIndex;
		if (index != -1) {
			onPressGroup(index);

			return false;
		}
		return false;
	}

	@Override
	public void onReturn(byte[] bytes) {
		hideLoadingIndicator();
	}

	/**
	 * The width before the refresh is compared with the paint width after it; a change rebinds the
	 * table so cells are resized.
	 */
	@Override
	public void refreshLayout() {
        /*
         * If the width changes then we have to re-bind the data to the
         * components
         */

		int oldWidth = getWidth();
		super.refreshLayout();

		if (oldWidth != getPaintWidth() && getDataSource() != null) {
			setDataTable(getDataSource().getQuery());
		}
	}

	/**
	 * Order matters: the overlay is bound first, then the scroll follows it, and only then is
	 * ON_ITEM_SELECTED fired.
	 */
	public void setFocusedGroupById(int i) {
		setFocusedGroupByIdWithoutEvent(i);

		syncScrollPosition();

		fireEvent(EventBinding.ON_ITEM_SELECTED);
	}

	public void setFocusedGroupByIdWithoutEvent(int index) {
		focusedIndex = index;
		bindFocusedItem();
		invalidateGroupContainer();
	}

	public void setScrollBarVisible(boolean newVisible) {
		scrollBarVisible = newVisible;
		if (horizontalScroller != null) {
			horizontalScroller.setHorizontalScrollBarEnabled(newVisible);
		}
		if (verticalScroller != null)
			verticalScroller.setVerticalScrollBarEnabled(newVisible);
	}

	/**
	 * Unloads every pooled group before the superclass unload.
	 */
	@Override
	public void onUnload() {
		if (groups != null) {
			for (int i = 0; i < groups.size(); i++) {
				StateView view = (StateView) groups.elementAt(i);
				view.onUnload();
			}
		}
		super.onUnload();
	}

	/**
	 * With a fixed count, the template's width is bound to the cell size before copying so the
	 * copy starts at that size, and the copy is then bound itself. Any exception leaves the group
	 * out of the pool.
	 */
	public void addGroup() {
		try {
			StateView group = new StateView(appContext, -100, parentItem);

			if (fixedGroupCount > 0) {
				itemTemplate.normalPage.relativeLayout.bindWidth(keyCustom, null,
						cellWidth + "", 0, "");

				if (itemTemplate.normalPage.relativeLayout.heightItem.matchParent) {
					itemTemplate.normalPage.relativeLayout.bindHeight(keyCustom,
							null, cellHeight + "", 0, "");
				}
			}

			group.normalPage = itemTemplate.copyPage(itemTemplate.normalPage);

			if (fixedGroupCount > 0) {
				group.normalPage.relativeLayout.bindWidth(keyCustom, null,
						cellWidth + "", 0, "");
				if (group.normalPage.relativeLayout.heightItem.matchParent) {
					group.normalPage.relativeLayout.bindHeight(keyCustom, null,
							cellHeight + "", 0, "");
				}
			}

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			group.setLayoutParams(layoutParams);

			group.getActiveLayout();

			groups.add(group);

		} catch (Exception e) {
		}

	}

	/**
	 * In free scrolling, only the visible groups are rebound at the current offsets. With snapping
	 * or paging, the view scrolls to bring the focused item into place; list mode does nothing.
	 */
	public void syncScrollPosition() {
		if (!listMode) {
			if (!snapToItem && !pagingEnabled) {
				DynamicActivity.instance.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							int currentScrollX = horizontalScroller.getScrollX();
							int currentScrollY = verticalScroller.getScrollY();
							updateVisibleGroups(currentScrollX, currentScrollY);
						} catch (Exception e) {
						}
					}
				});
			} else {
				scrollToFocusedItem();
			}
		}
	}

	/**
	 * Example, vertical Top: focusedIndex 7, 3 columns, cellHeight 100, rowSpacing 20, paddingTop
	 * 10 gives row 2 and a target of 250. With Bottom and a viewport of 400 the target is 3*120 -
	 * 400 + 10 = -30, clamped to 0. Targets are kept within 0 to content height minus viewport,
	 * and the horizontal branch measures the viewport with getPaintWidth.
	 */
	public void scrollToFocusedItem() {
		if (orientation.compareTo(verticalMode) == 0) {
			int targetY = 0;
			if (verticalAlignment.compareTo("Top") == 0) {
				targetY = (focusedIndex / columnCount)
						* (cellHeight + rowSpacing) + paddingTop;
			} else {
				if (verticalAlignment.compareTo("Bottom") == 0) {
					targetY = (focusedIndex / columnCount + 1)
							* (cellHeight + rowSpacing) - wrapContentHeight
							+ paddingTop;
				} else {
					if (verticalAlignment.compareTo("Center") == 0) {
						targetY = (focusedIndex / columnCount)
								* (cellHeight + rowSpacing) - (wrapContentHeight - cellHeight)
								/ 2 + paddingTop;
					}
				}
			}

			targetY -= getStartY();

			if (targetY < 0) {
				targetY = 0;
			} else if (targetY > contentHeight - wrapContentHeight) {
				targetY = contentHeight - wrapContentHeight;
				if (targetY < 0) {
					targetY = 0;
				}
			}

			verticalScroller.smoothScrollTo(0, targetY - 1);
		} else {
			int leftOffset = 0;
			if (horizontalAlignment.compareTo("Left") == 0) {
				leftOffset = (focusedIndex / rowCount)
						* (cellWidth + columnSpacing) + paddingLeft;
			} else {
				if (horizontalAlignment.compareTo("Right") == 0) {
					leftOffset = (focusedIndex / rowCount + 1)
							* (cellWidth + columnSpacing) - getPaintWidth()
							+ paddingLeft;
				} else {
					if (horizontalAlignment.compareTo("Center") == 0) {
						leftOffset = (focusedIndex / rowCount)
								* (cellWidth + columnSpacing)
								- (getPaintWidth() - cellWidth) / 2 + paddingLeft;
					}
				}
			}

			leftOffset -= getStartX();
			if (leftOffset < 0) {
				leftOffset = 0;
			} else if (leftOffset > contentWidth - getPaintWidth()) {
				leftOffset = contentWidth - getPaintWidth();
				if (leftOffset < 0) {
					leftOffset = 0;
				}
			}
			horizontalScroller.smoothScrollTo(leftOffset - 1, 0);
		}
	}

	/**
	 * Example with fixedGroupCount 3, vertical: paint width 400, paddings 10 and 10, spacing 20
	 * gives (400 - 20 - 40)/3 = 113 px per cell, and the height comes from the template. The
	 * template's normal page must exist, or this throws.
	 */
	public void loadDimensionsFromProperties() {
		paddingLeft = DynamicActivity.instance.parseDimension(leftPaddingText);
		paddingRight = DynamicActivity.instance.parseDimension(rightPaddingText);
		paddingTop = DynamicActivity.instance.parseDimension(topPaddingText);
		paddingBottom = DynamicActivity.instance.parseDimension(bottomPaddingText);
		columnSpacing = DynamicActivity.instance.parseDimension(columnSpacingText);
		rowSpacing = DynamicActivity.instance.parseDimension(rowSpacingText);
		if (fixedGroupCount == 0) {
			cellWidth = itemTemplate.normalPage.getPaintWidth();
			cellHeight = itemTemplate.normalPage.getPaintHeight();
		} else {
			if (orientation.compareTo(verticalMode) == 0) {
				cellWidth = (getPaintWidth() - (paddingLeft + paddingRight) - (fixedGroupCount - 1)
						* columnSpacing)
						/ fixedGroupCount;

				cellHeight = itemTemplate.normalPage.getPaintHeight();

			} else {
				cellWidth = itemTemplate.normalPage.getPaintWidth();
				cellHeight = (getPaintHeight() - (paddingTop + paddingBottom) - (fixedGroupCount - 1)
						* rowSpacing)
						/ fixedGroupCount;
			}

			// Only in fixed-count mode is the selected page's width bound to the computed cell
			// width.
			itemTemplate.selectedPage.relativeLayout.bindWidth(keyCustom, null,
					cellWidth + "", 0, "");
		}
	}

	/**
	 * Caches scrollX for getNearestItemIndex. scrollDelta keeps the sign of the last move larger
	 * than 2 px, which the paging logic uses as the direction.
	 */
	class HorizontalScrollPane extends HorizontalScrollView {
		public int scrollX = 0;
		int scrollDelta = 0;
		private boolean touchDisabled = false;
		private boolean scaling = false;
		PointF downPoint = new PointF();

		public HorizontalScrollPane(Context context) {
			super(context);
		}

		/**
		 * Rejects touches while disabled, while scaling, or with more than one pointer, so a pinch
		 * never scrolls the grid.
		 */
		private boolean isTouchAllowed(MotionEvent ev) {
			Log.i("ontouch", "mIsDisable : " + touchDisabled + " isScaling : "
					+ scaling);
			return !touchDisabled && !scaling && ev.getPointerCount() <= 1;

		}

		public void disableTouch() {
			setTouchDisabled(true);
		}

		public void setTouchDisabled(boolean touchDisabled) {
			this.touchDisabled = touchDisabled;
		}

		public void enableTouch() {
			setTouchDisabled(false);
		}

		public void setScaling(boolean isScaling) {
			this.scaling = isScaling;
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			boolean allowed = isTouchAllowed(ev);
			Log.e("ontouch control", allowed + "");
			if (!allowed) {
				return false;
			}
			try {
				return super.onInterceptTouchEvent(ev);
			} catch (Exception e) {
				return false;
			}
		}

		/**
		 * A change in bounds changes what is visible, so groups or scroll are resynced.
		 */
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			if (changed) {
				syncScrollPosition();

			}
		}

		/**
		 * Groups are rebound only while the previous offset is within the content width; the
		 * offset is then stored for the snap calculation.
		 */
		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt) {
			scrollX = l;
			if (Math.abs(oldl - scrollX) > 2) {
				scrollDelta = scrollX - oldl;
			}

			if (oldl <= contentWidth) {
				updateVisibleGroups(scrollX, 0);
			}
			super.onScrollChanged(l, t, oldl, oldt);
		}
		
		
		
		/**
		 * A disabled grid consumes touches without scrolling. Any pending settle task is
		 * cancelled, so a new gesture is never snapped by the old one.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			if(!isTouchAllowed(ev)){
				return false;
			}
			
			if (!enable) {
				return true;
			}

			Log.i("ontouch", "TREE ON TOUCH");

			int action = ev.getAction();
			if (scrollSettleTask != null) {
				scrollSettleTask.cancel(true);
				scrollSettleTask = null;
			}

			switch (action) {
			case MotionEvent.ACTION_DOWN:
				downPoint.set(ev.getX(), ev.getY());
				this.scrollDelta = 0;

				break;
			case MotionEvent.ACTION_UP:
				if (snapToItem && !pagingEnabled) {
					if (scrollSettleTask == null) {
						scrollSettleTask = new ScrollSettleTask();
					}
					scrollSettleTask.execute();
				}
				// This local pageSize is the number of columns per screen. Example: paint width
				// 400, spacing 20, cellWidth 100 gives 420/120 = 3; focusedIndex 4 is page 1, and
				// a forward scroll gives 6 (7 with Center, 8 with Right). The result is clamped to
				// the rows, and focus moves only after more than 5 px of horizontal travel.
				if (pagingEnabled) {
					try {
						int pageSize = (getPaintWidth() + columnSpacing)
								/ (columnSpacing + cellWidth);
						int currentPage = focusedIndex / pageSize;

						int newIndex = 0;
						if (scrollDelta > 0) {
							newIndex = (currentPage * pageSize) + pageSize;
							if (horizontalAlignment.compareTo("Right") == 0) {
								newIndex += pageSize - 1;
							} else if (horizontalAlignment.compareTo("Center") == 0) {
								newIndex += pageSize / 2;
							}
						} else if (scrollDelta < 0) {
							newIndex = (currentPage * pageSize) - (pageSize);
							if (horizontalAlignment.compareTo("Right") == 0) {
								newIndex += pageSize - 1;
							} else if (horizontalAlignment.compareTo("Center") == 0) {
								newIndex += pageSize / 2;
							}
						}
						Logger.debug(TableGridView.class.getName()
								+ "$MyHorizontalScrollView", "onTouchEvent",
								"dif = " + scrollDelta + ", newIndex = "
										+ newIndex, 0);

						if (newIndex < 0) {
							newIndex = 0;
						} else if (newIndex >= tableRows.size()) {
							newIndex = tableRows.size() - 1;
						}
						if (scrollDelta != 0 && Math.abs(ev.getX() - downPoint.x) > 5) {
							focusIndex(newIndex, true);
						}

						this.scrollDelta = 0;
						return true;
					} catch (Exception e) {
						Logger.debug(TableGridView.class.getName()
								+ "$MyHorizontalScrollView", "onTouchEvent",
								ExceptionUtils.convertToString(e), 0);
					}
				}
				break;
			default:
				// remember the start point when the down event was missed
				if (downPoint.x == 0.0F && downPoint.y == 0.0F) {
					downPoint.set(ev.getX(), ev.getY());
				}
				break;
			}

			try {
				return super.onTouchEvent(ev);

			} catch (Exception e) {
				Logger.debug(TableGridView.class.getName()
						+ "$MyHorizontalScrollView", "onTouchEvent",
						ExceptionUtils.convertToString(e), 0);
				return false;
			}
		}
	}

	/**
	 * Unlike the horizontal pane it has no scaling flag. Its scroll handler also refreshes focus
	 * and requests more rows near the bottom.
	 */
	class VerticalScrollPane extends ScrollView {
		public int scrollY = 0;
		int scrollDelta = 0;
		private boolean touchDisabled = false;

		public VerticalScrollPane(Context context) {
			super(context);
		}

		public void enableTouch() {
			setTouchDisabled(false);
		}

		public void setTouchDisabled(boolean touchDisabled) {
			this.touchDisabled = touchDisabled;
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {

			if (touchDisabled) {
				return false;
			}
			try {
				return super.onInterceptTouchEvent(ev);
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			if (changed) {
				syncScrollPosition();
			}
		}

		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt) {
			scrollY = t;
			if (Math.abs(oldt - scrollY) > 2) {
				scrollDelta = scrollY - oldt;
			}
			// With manualScroll off, every scroll step re-applies the current focus and blurs the
			// overlay.
			if (!manualScroll) {
				updateFocusedIndex(focusedIndex);
			}

			if (oldt <= contentHeight) {
				DynamicActivity.instance.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateVisibleGroups(0, scrollY);
					}
				});
			}

			// Example: content height 2000 and pane height 500 load more rows once t reaches 1500.
			if (hasMoreData() && t >= contentHeight - getHeight()) {
				DynamicActivity.instance.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						loadMoreRows();
					}
				});

			}
			super.onScrollChanged(l, t, oldl, oldt);
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			if (!enable) {
				return true;
			}

			if (touchDisabled) {
				return false;
			}

			int action = ev.getAction();
			if (scrollSettleTask != null) {
				scrollSettleTask.cancel(true);
				scrollSettleTask = null;
			}
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				this.scrollDelta = 0;
				break;
			case MotionEvent.ACTION_UP:
				if (snapToItem && !pagingEnabled) {
					if (scrollSettleTask == null) {
						scrollSettleTask = new ScrollSettleTask();
					}
					scrollSettleTask.execute();
				}
				// Focus steps by the number of rows that fit on screen, e.g. (400+20)/(20+100) =
				// 3. focusIndex ignores a result outside the rows, so a step past either end
				// leaves focus unchanged.
				if (pagingEnabled) {
					if (scrollDelta > 0) {
						int newIndex = (focusedIndex
								+ (getPaintHeight() + rowSpacing)
								/ (rowSpacing + cellHeight));
						focusIndex(newIndex, true);

					} else if (scrollDelta < 0) {
						int newIndex = (focusedIndex
								- (getPaintHeight() + rowSpacing)
								/ (rowSpacing + cellHeight));
						focusIndex(newIndex, true);
					}
					Logger.debug(TableGridView.class.getName()
							+ "$MyVerticalScrollView", "onTouchEvent",
							"dif = " + scrollDelta + ", focusedGroupIndex = "
									+ focusedIndex, 0);
					this.scrollDelta = 0;
					return true;
				}
				break;
			}
			return super.onTouchEvent(ev);

		}
	}

	/**
	 * Polls the scroll offset until it stops changing, then snaps to the
	 * nearest item.
	 */
	class ScrollSettleTask extends AsyncTask<String, Double, Integer> {
		/**
		 * Sentinel start values, so the first poll never matches and at least one 100 ms wait
		 * happens.
		 */
		int lastX = -100000;
		int lastY = -100000;

		/**
		 * Polls the scroll offset every 100 ms and stops when two readings in a row are equal. It
		 * returns the last x, which onPostExecute does not use.
		 */
		@Override
		protected Integer doInBackground(String... params) {
			while (true) {
				int x = 0;
				int y = 0;
				if (orientation.compareTo(verticalMode) == 0) {
					y = verticalScroller.getScrollY();
				} else {
					x = horizontalScroller.getScrollX();
				}
				if (x == lastX && y == lastY) {
					break;
				}
				lastX = x;
				lastY = y;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			return lastX;
		}

		/**
		 * Snaps only if snapping is still on and the grid is enabled when the scroll settles.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			DynamicActivity.instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (snapToItem) {
						if (enable) {
							focusIndex(getNearestItemIndex(), true);
						}
					}
				}
			});

		}
	}
}
