/*
 * Shows a page item that either loads a web address, with a back/forward/reload bar and a loading
 * spinner, or renders inline text or HTML inside a generated page styled by background colour,
 * text colour and font size. Values arrive through setProperty, readPropertiesXml or a bound table
 * row; each text change rebuilds the WebView through createWebView and then loads it. View work
 * goes through DynamicActivity.instance.runOnUiThread, so runnables queued from one thread run in
 * call order. buildViews must create navBar and its buttons before showProgressBar, resizeView or
 * the button listeners touch them.
 */
package com.quaberix.flexcoder2.items;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Picture;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.elrorix.ouno.vbuyback.R;
import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.gcm.AppConfig;
import com.quaberix.flexcoder2.interfaces.DeviceCallback;
import com.quaberix.flexcoder2.managers.IdMapper;

import app.data.Row;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WebItemView extends FlexItem {
	/**
	 * Replaced on every createWebView run, so code in other runnables always reaches the newest
	 * instance through this field.
	 */
	private BrowserView webView;
	private String text = "";
	/**
	 * After setBgColor succeeds this always holds "#rrggbb", which is inserted directly into the
	 * generated body style.
	 */
	private String bgColor = "#ffffff";
	/**
	 * Dimension string resolved by DynamicActivity.parseDimension whenever it is read.
	 */
	public String fontSize = "0";
	public String scheme = "";

	/**
	 * True only when text starts with "http" or "www" and isExternalUrl rejects it. It decides
	 * scroll bars, navBar visibility, text zoom and whether double taps fire events.
	 */
	private boolean isUrl = false;
	private GestureDetector gestureDetector;
	DeviceCallback callback;
	private RelativeLayout navBar;
	private ProgressBar progressBar;
	private ImageView contentBackground, headerBackground, backButton,
			forwardButton, reloadButton;

	/**
	 * Width 80 with wrap-content height; buildViews queues creation of the nav bar and WebView on
	 * the UI thread.
	 */
	public WebItemView(Context activity, Page page, int id) {
		super(activity, page, id);
		type = keyWebviewType;
		setBounds(0, 0, 80, RelativeLayout.LayoutParams.WRAP_CONTENT);
		buildViews();
		DynamicActivity.instance.setDeviceListener(callback);
	}

	/**
	 * Removing before adding keeps a single spinner however often this is called; the same
	 * ProgressBar is reused and placed left of the reload button, aligned to its top and bottom.
	 */
	public void showProgressBar() {
		DynamicActivity.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressBar == null) {
					progressBar = new ProgressBar(appContext);
				}
				navBar.removeView(progressBar);
				RelativeLayout.LayoutParams reloadParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				reloadParams.addRule(RelativeLayout.LEFT_OF,
						reloadButton.getId());
				reloadParams.addRule(RelativeLayout.ALIGN_TOP,
						reloadButton.getId());
				reloadParams.addRule(RelativeLayout.ALIGN_BOTTOM,
						reloadButton.getId());
				navBar.addView(progressBar, reloadParams);
			}
		});
	}

	/**
	 * Back and forward show the spinner only when history allows the move; reload always shows it.
	 */
	public void bindNavigationButtons() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (webView.canGoBack()) {
					showProgressBar();
					webView.goBack();
				}
			}

		});
		forwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (webView.canGoForward()) {
					showProgressBar();
					webView.goForward();
				}
			}

		});
		reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProgressBar();
				webView.reload();
			}

		});
	}

	/**
	 * The null check covers a spinner that was never shown.
	 */
	public void hideProgressBar() {
		DynamicActivity.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressBar != null) {
					navBar.removeView(progressBar);
				}
			}
		});
	}

	/**
	 * Null rows are ignored. The text is rebuilt from the rawText template, not the current text,
	 * so each new row substitutes into a fresh template.
	 */
	@Override
	public void setTableRow(Row row) {
		if (row == null)
			return;
		super.setTableRow(row);
		setText(resolveTemplate(row, rawText));
	}

	/**
	 * Returns true when the base class or one of the four keys here handled the property, false
	 * otherwise.
	 */
	@Override
	public boolean setProperty(String propertyName, String propertyValue) {
		if (!super.setProperty(propertyName, propertyValue)) {
			if (propertyName.compareTo(keyText) == 0) {
				setText(propertyValue);
				return true;
			} else if (propertyName.compareTo(keyBgColor) == 0) {
				setBgColor(propertyValue);
				return true;
			} else if (propertyName.compareTo(keyFontSize) == 0) {
				setFontSize(propertyValue);
				return true;
			} else if (propertyName.compareTo(keyScheme) == 0) {
				setScheme(propertyValue);
				return true;
			}
		} else return true;
		return false;
	}

	public String rawText;

	/**
	 * The layout is removed before it is added again, because a view that already has a parent
	 * cannot be added twice. URL pages get scroll bars and pinch zoom without on-screen zoom
	 * controls; inline content hides the nav bar.
	 */
	public void resizeView(final int width, final int height) {
		DynamicActivity.instance.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams(
						width, height);
				if (isUrl) {
					webView.setHorizontalScrollBarEnabled(true);
					webView.setVerticalScrollBarEnabled(true);
					webView.getSettings().setBuiltInZoomControls(false);
					webView.getSettings().setSupportZoom(true);
				} else {
					navBar.setVisibility(View.GONE);
					webView.setHorizontalScrollBarEnabled(false);
					webView.setVerticalScrollBarEnabled(false);
				}
				removeView(webView.getLayout());
				WebItemView.this.addView(webView.getLayout(), webParams);
			}
		});
	}

	public void setText(String text) {
		createWebView();
		this.text = text;
		isUrl = this.text.startsWith("http") || this.text.startsWith("www");
		isUrl = isUrl && !isExternalUrl(this.text);
		resizeView(wrapContentWidth, wrapContentHeight);
		DynamicActivity.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (isUrl || isExternalUrl(WebItemView.this.text)) {
						if (!WebItemView.this.text.startsWith("http")) {
							WebItemView.this.text = "http://"
									+ WebItemView.this.text;
						}
						navigateTo(WebItemView.this.text);
					} else {
						if (WebItemView.this.text.startsWith("<html")) {

							webView.loadDataWithBaseURL(null,
									WebItemView.this.text, "text/html",
									"UTF-8", null);
						} else {
							String textToLoad = WebItemView.this.text;
							// Html.fromHtml reduces the markup to plain text, and formatHtml then
							// turns img markers and newlines back into tags.
							if (AppConfig.stripHtml) {
								Spanned spanned = Html
										.fromHtml(WebItemView.this.text);
								textToLoad = formatHtml(spanned.toString());
							}
							// The viewport width is the paint width and images are forced to that
							// width minus 20; for a paint width of 320, images are 300px. The text
							// colour is masked to 24 bits, so 0xFF112233 is written as "#112233".
							webView.loadDataWithBaseURL(
									null,
									"<html><meta name=\"viewport\" content=\"target-densitydpi=device-dpi,"
											+ "height=device-height, "
											+ "width="
											+ getPaintWidth()
											+ "px, user-scalable=no\" />"
											+ "<style type=\"text/css\">"
											+ "img{height:auto; max-width:"
											+ (getPaintWidth() - 20)
											+ "px; min-width:"
											+ (getPaintWidth() - 20)
											+ "px}</style><body  style=\"background-color:"
											+ getBgColor()
											+ "; "
											+ "font-family:'NeoSans-Regular';"
											+ "font-weight:400; text-align:justify; color:"
											+ String.format("#%06X", 0xFFFFFF & getTextColor()) + "\">"
											+ textToLoad + "</body></html>",
									"text/html", "UTF-8", null);
						}
					}
					// Zoom is reapplied after every load because isUrl may have changed.
					applyTextZoom();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Example: "img#a.png/>" becomes "img src=\"a.png\"/>". Every "/>" gets the closing quote, but
	 * only when an "img#" marker was replaced. Both a literal backslash-n and a real newline
	 * become "<br>".
	 */
	public String formatHtml(String text) {
		String formatted = text.replace("img#", "img src=\"");
		if (formatted.compareTo(text) != 0) {
			formatted = formatted.replace("/>", "\"/>");
		}
		formatted = formatted.replace("\\n", "<br>");
		formatted = formatted.replace("\n", "<br>");
		return formatted;
	}

	/**
	 * Parses the value as hex and reformats it. "ff00ff" gives "#ff00ff", "abc" gives "#000abc",
	 * and the eight-digit "ff112233" loses its leading alpha pair to give "#112233". Invalid hex
	 * throws, and the exception is swallowed, so the old colour stays and no re-render happens.
	 */
	public void setBgColor(String bgColor) {
		try {
			this.bgColor = String.format("%06x", Long.valueOf(bgColor, 16));
			if (this.bgColor.length() == 8) {
				this.bgColor = this.bgColor.substring(2);
			}
			this.bgColor = "#" + this.bgColor;
			// Re-renders the current text so the new colour reaches the generated body style.
			setText(text);
		} catch (Exception e) {

		}
	}

	/**
	 * Stores the value and re-runs the zoom calculation on the current WebView.
	 */
	public void setFontSize(String fontSize) {
		try {
			this.fontSize = fontSize;
			applyTextZoom();
		} catch (Exception e) {

		}
	}

	public void setScheme(String scheme) {
		try {
			this.scheme = scheme;
		} catch (Exception e) {

		}
	}

	/**
	 * Hides any full-screen custom view, then calls WebView.onPause reflectively. Both steps are
	 * wrapped in catches, so super.onUnload runs even if they throw.
	 */
	@Override
	public void onUnload() {
		try {
			if (webView.isCustomViewShowing())
				webView.hideCustomView();
			try {
				@SuppressWarnings("rawtypes")
				Class webViewClass = Class
						.forName("android.webkit.WebView");
				java.lang.reflect.Method m = webViewClass.getMethod("onPause");
				m.invoke(webView, (Object[]) null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
		}
		super.onUnload();
	}

	/**
	 * Before Ice Cream Sandwich the default font size is set directly. Later versions keep URL
	 * pages at 100% and zoom inline content by fontSize over the default size: 24 against a
	 * default of 16 gives 150.
	 */
	@SuppressLint("NewApi")
	public void applyTextZoom() {
		DynamicActivity.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						webView.getSettings()
								.setDefaultFontSize(
										DynamicActivity.instance
												.parseDimension(fontSize));
					} else {
						if (isUrl) {
							webView.getSettings().setTextZoom(100);
						} else {
							double fS = DynamicActivity.instance
									.parseDimension(fontSize);
							double dFS = webView.getSettings()
									.getDefaultFontSize();
							double scale = (fS / dFS) * 100d;
							webView.getSettings().setTextZoom((int) scale);
						}
					}
					webView.refreshDrawableState();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Fires the begin event, reloads the data source, re-renders the text and background, then
	 * fires ON_LOAD.
	 */
	@Override
	public void refreshData() {
		fireEvent(EventBinding.ON_LOAD_BEGIN);
		loadDataSourceItem();
		setText(text);
		applyBackground();
		fireEvent(EventBinding.ON_LOAD);
	}

	/**
	 * Only PROPERTY children are read, and each must carry Name and Value attributes. Text is also
	 * kept in rawText so setTableRow can use it as a template later; keys not listed here go to
	 * the base class one node at a time.
	 */
	@Override
	public void readPropertiesXml(Node properties) {
		NodeList list = properties.getChildNodes();
		for (int j = 0; j < list.getLength(); j++) {
			Node propertyNode = list.item(j);
			if (propertyNode.getNodeName().compareTo("PROPERTY") == 0) {
				String propertyName = propertyNode.getAttributes()
						.getNamedItem("Name").getNodeValue();
				String propertyValue = propertyNode.getAttributes()
						.getNamedItem("Value").getNodeValue();
				if (propertyName.compareTo(keyText) == 0) {
					setText(propertyValue);
					rawText = propertyValue;
				} else if (propertyName.compareTo(keyBgColor) == 0) {
					setBgColor(propertyValue);
				} else if (propertyName.compareTo(keyFontSize) == 0) {
					setFontSize(propertyValue);
				} else if (propertyName.compareTo(FlexItem.keyScheme) == 0) {
					scheme = propertyValue;
				} else {
					super.readPropertiesXml(propertyNode);
				}
			}
		}
	}

	public String getBgColor() {
		return bgColor;
	}

	public String getText() {
		return text;
	}

	/**
	 * The base class is asked first. The font size comes back as the parsed number, not the raw
	 * string, and the URL key returns the address the WebView currently holds.
	 */
	@Override
	public String getProperty(String propertyName) {
		String val = super.getProperty(propertyName);
		if (val == null) {
			if (propertyName.compareTo(keyText) == 0) {
				return getText();
			} else if (propertyName.compareTo(keyBgColor) == 0) {
				return getBgColor();
			} else if (propertyName.compareTo(keyFontSize) == 0) {
				return "" + DynamicActivity.instance.parseDimension(fontSize);
			} else if (propertyName.compareTo(keyScheme) == 0) {
				return scheme;
			} else if (propertyName.compareTo(FlexItem.keyUrl) == 0) {
				return webView.getUrl();
			}
		}
		return val;
	}

	/**
	 * Returns 0 until the WebView reports a positive content height, such as before anything is
	 * laid out.
	 */
	@Override
	public int getWrapContentHeight() {
		if (webView != null && webView.getContentHeight() > 0) {
			return webView.getContentHeight();
		}
		return 0;
	}

	/**
	 * Turns double taps on inline content into ON_DOUBLE_CLICK events; URL pages keep their own
	 * double-tap behaviour.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return true; // Must return true to receive the following events.
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (!isUrl) {
				fireEvent(EventBinding.ON_DOUBLE_CLICK);
			}
			return true;
		}
	}

	/**
	 * Returns false for every URL in this class, so setText and navigateTo take the plain loading
	 * path.
	 */
	public boolean isExternalUrl(String url) {
		return false;
	}

	public void navigateTo(String url) {
		if (url != null) {
			if (isExternalUrl(url)) {
				int index = url.lastIndexOf("http");
				String embeddedLink = url.substring(index);
				DynamicActivity.instance.openOfficeFile(embeddedLink);
			} else {
				showProgressBar();
				webView.loadUrl(url);
			}
		}
	}

	/**
	 * The nav bar is built first so its buttons and ids exist before the WebView or the spinner
	 * refer to them.
	 */
	public void buildViews() {
		DynamicActivity.instance.runOnUiThread(new Runnable() {
			public void run() {
				createNavigationBar();
				createWebView();
			}
		});
	}

	/**
	 * Each child gets an IdMapper id because RelativeLayout rules name siblings by id: forward
	 * sits RIGHT_OF back, and the spinner sits LEFT_OF reload. Buttons are squares of
	 * scaleToHeight(60) under a header of scaleToHeight(74), with a top margin of
	 * scaleToHeight(5)/2 + 9.
	 */
	public void createNavigationBar() {
		navBar = new RelativeLayout(appContext);
		navBar.setId(IdMapper.getInstance().nextId(IdMapper.itemIds));
		RelativeLayout.LayoutParams navBarParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		contentBackground = new ImageView(appContext);
		headerBackground = new ImageView(appContext);
		backButton = new ImageView(appContext);
		forwardButton = new ImageView(appContext);
		reloadButton = new ImageView(appContext);
		headerBackground
				.setBackgroundResource(R.drawable.popup_baslik_zemin);
		backButton.setBackgroundResource(R.drawable.sol_ok);
		forwardButton.setBackgroundResource(R.drawable.sag_ok);
		reloadButton.setBackgroundResource(R.drawable.yenile);
		contentBackground.setId(IdMapper.getInstance().nextId(
				IdMapper.itemIds));
		headerBackground.setId(IdMapper.getInstance().nextId(
				IdMapper.itemIds));
		backButton.setId(IdMapper.getInstance().nextId(IdMapper.itemIds));
		forwardButton
				.setId(IdMapper.getInstance().nextId(IdMapper.itemIds));
		reloadButton
				.setId(IdMapper.getInstance().nextId(IdMapper.itemIds));
		bindNavigationButtons();

		RelativeLayout.LayoutParams contentBackgroundParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		contentBackgroundParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		RelativeLayout.LayoutParams headerBackgroundParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				DynamicActivity.instance.scaleToHeight(74));
		headerBackgroundParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		RelativeLayout.LayoutParams backButtonParams = new RelativeLayout.LayoutParams(
				DynamicActivity.instance.scaleToHeight(60),
				DynamicActivity.instance.scaleToHeight(60));
		backButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		backButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		backButtonParams.setMargins(
				25,
				DynamicActivity.instance.scaleToHeight(5) / 2 + 9, 0, 0);
		RelativeLayout.LayoutParams forwardButtonParams = new RelativeLayout.LayoutParams(
				DynamicActivity.instance.scaleToHeight(60),
				DynamicActivity.instance.scaleToHeight(60));
		forwardButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		forwardButtonParams.addRule(RelativeLayout.RIGHT_OF,
				backButton.getId());
		forwardButtonParams
				.setMargins(
						50,
						DynamicActivity.instance.scaleToHeight(5) / 2 + 9, 0, 0);
		RelativeLayout.LayoutParams reloadButtonParams = new RelativeLayout.LayoutParams(
				DynamicActivity.instance.scaleToHeight(60),
				DynamicActivity.instance.scaleToHeight(60));
		reloadButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		reloadButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		reloadButtonParams.setMargins(
				0,
				DynamicActivity.instance.scaleToHeight(5) / 2 + 9, 25,
				0);

		navBar.addView(contentBackground, contentBackgroundParams);
		navBar.addView(headerBackground, headerBackgroundParams);
		navBar.addView(backButton, backButtonParams);
		navBar.addView(forwardButton, forwardButtonParams);
		navBar.addView(reloadButton, reloadButtonParams);
		addView(navBar, navBarParams);
	}

	/**
	 * Drops the previous WebView's layout, then builds a fresh WebView with JavaScript, DOM
	 * storage, a wide viewport and plugins off. A new GestureDetector is attached too, and its
	 * touch listener returns false so the WebView still scrolls and handles clicks.
	 */
	public void createWebView() {
		DynamicActivity.instance.runOnUiThread(new Runnable() {
			public void run() {
				if (webView != null) {
					removeView(webView.getLayout());
				}
				gestureDetector = new GestureDetector(appContext,
						new GestureListener());
				webView = new BrowserView(appContext, WebItemView.this);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setDomStorageEnabled(true);
				webView.getSettings().setLoadWithOverviewMode(true);
				webView.getSettings().setUseWideViewPort(true);
				webView.setPictureListener(new EmptyPictureListener());
				webView.getSettings().setPluginState(
						WebSettings.PluginState.OFF);
				webView.getSettings()
						.setUserAgentString(
								"Android Mozilla/5.0 AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
				webView.setInitialScale(100);
				webView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						gestureDetector.onTouchEvent(event);
						return false;
					}
				});
				addView(webView.getLayout());
			}
		});
	}

	/**
	 * Does nothing with each new picture.
	 */
	class EmptyPictureListener implements WebView.PictureListener {
		@Override
		public void onNewPicture(WebView view, Picture picture) {

		}
	}
}
