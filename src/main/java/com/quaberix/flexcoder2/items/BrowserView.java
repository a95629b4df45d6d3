/*
 * Wraps a WebView in its own view tree so the page and a full-screen custom view, such as HTML5
 * video, can swap places inside one container, which callers get through getLayout. The chrome
 * client moves the custom view into a black overlay container and hides the WebView while it
 * shows, and undoes this on hide. The view client hands page-finished and link clicks to the
 * owning WebItemView. The back key walks WebView history only while no custom view is up and
 * history holds more than ignorable pages.
 */
package com.quaberix.flexcoder2.items;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class BrowserView extends WebView
{
	private BrowserChromeClient chromeClient;

	private FrameLayout outerContainer;
	private FrameLayout rootContainer;
	private FrameLayout webContainer;

	private View customView;
	private FrameLayout customViewContainer;
	private WebChromeClient.CustomViewCallback customViewCallback;

	private WebItemView webItem;
	static final FrameLayout.LayoutParams FILL_PARAMS = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT);

	private Context context;

	public BrowserView(Context context, WebItemView webItem)
	{
		super(context);

		this.webItem = webItem;
		init(context);
	}

	/**
	 * Starts a counter at the current history index and decrements it for each entry, from the
	 * current one down to the first, whose URL ends in an ignorable suffix; true when nothing
	 * countable is left. Example: entries [x/default.aspx, y#, z] with current index 2 give 2,
	 * minus 1 for y#, minus 1 for default.aspx, so 0 and true.
	 */
	private boolean isBackHistoryEmpty()
	{
		String[] ignorable = {"default.aspx", "#"};

		// No pages remaining through back button
		WebBackForwardList l = copyBackForwardList();
		// A single entry, or standing on the first one, leaves nothing to go back to, so the scan
		// is skipped.
		if ((l.getSize() == 1) || (l.getCurrentIndex() == 0))
			return true;

		// Count of undesired pages in history
		int c = l.getCurrentIndex();
		for (int i=0; i<l.getCurrentIndex()+1; i++) {

			String url = l.getItemAtIndex(l.getCurrentIndex()-i).getUrl();
			for (int j=0; j<ignorable.length; j++) {
				if (url.endsWith(ignorable[j])) {
					c--;
				}
			}
		}

		if (c <= 0)
			return true;
		else
			return false;
	}

	public void hideCustomView() {
		chromeClient.onHideCustomView();
	}

	/**
	 * Called from the constructor; builds the containers, installs both clients and the settings,
	 * and adds this view last into webContainer, so getLayout returns a complete tree once
	 * construction returns.
	 */
	public void init(Context context)
	{
		this.context = context;

		// Layout hierarchy:
		// OuterContainer
		// |_RootContainer
		//   |_WebContainer
		//     |_*this*
		//   |_Fullscreen (initially hidden)

		outerContainer = new FrameLayout(context);
		rootContainer = new FrameLayout(this.context);

		RelativeLayout.LayoutParams rootCParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		rootContainer.setLayoutParams(rootCParams);

		webContainer = new FrameLayout(this.context);

		RelativeLayout.LayoutParams webCParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		webContainer.setLayoutParams(webCParams);

		rootContainer.addView(webContainer);

		customViewContainer = new FrameLayout(this.context);

		RelativeLayout.LayoutParams customCParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		customViewContainer.setLayoutParams(customCParams);

		// Initially hidden
		customViewContainer.setVisibility(View.GONE);
		customViewContainer.setBackgroundColor(Color.BLACK);

		// Added after webContainer, so the overlay draws above the page when it is made visible.
		rootContainer.addView(customViewContainer);

		// Add rootContainer to view
		outerContainer.addView(rootContainer, FILL_PARAMS);

		// Default client
		chromeClient = new BrowserChromeClient();

		setWebChromeClient(chromeClient);
		setWebViewClient(new BrowserViewClient());

		WebSettings webSettings = this.getSettings();
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadsImagesAutomatically(true);

		// Add this view to webContainer
		webContainer.addView(this);
	}

	public boolean isCustomViewShowing() {
		return (customView != null);
	}

	public FrameLayout getLayout()
	{
		return outerContainer;
	}

		private class BrowserViewClient extends WebViewClient
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);

				// Fire event
				if (webItem != null)
				{
					webItem.hideProgressBar();
					webItem.fireEvent(EventBinding.ON_PAGE_FINISHED);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				if ((url != null) && (webItem != null))
				{
					webItem.fireEvent(EventBinding.ON_URL_LOADING_BEFORE);
					webItem.navigateTo(url);
				}
				// Returning true tells the WebView not to load the URL itself, since navigateTo
				// takes over; with no url or no webItem the WebView loads it normally.
				return (url != null) && (webItem != null);
			}
		}

	private class BrowserChromeClient extends WebChromeClient
	{
		@Override
		public View getVideoLoadingProgressView() {
			return new ProgressBar(context);
		}

		@Override
		public void onHideCustomView() {
			// Returns quietly when nothing is shown, so hideCustomView can be called at any time.
			if (customView == null)
				return;

			customView.setVisibility(View.GONE);

			customViewContainer.removeView(customView);
			customView = null;

			customViewContainer.setVisibility(View.GONE);
			// Tells the WebView the full-screen view is gone, after which the page itself is shown
			// again.
			customViewCallback.onCustomViewHidden();
			setVisibility(View.VISIBLE);
		}

		/**
		 * Scales 0..100 progress to the 0..10000 range of the window progress feature, e.g. 45
		 * becomes 4500; context must be an Activity for the cast.
		 */
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			((Activity) context).getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress*100);
		}

		@Override
		public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback)
		{
			// The WebView is hidden before the duplicate check, so it ends hidden on both paths.
			setVisibility(View.GONE);

			// If a view already exists then immediately terminate the new one
			if (customView != null) {
				callback.onCustomViewHidden();
				return;
			}

			customViewContainer.addView(view);
			customView = view;
			customViewCallback = callback;
			customViewContainer.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back goes through WebView history only when no custom view is open; otherwise, or when
		// history holds only ignorable pages, the key falls to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (customView == null) && canGoBack())
		{
			if (!isBackHistoryEmpty())
			{
				this.goBack();
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}
}
