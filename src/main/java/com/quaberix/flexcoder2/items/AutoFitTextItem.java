/*
 * Wraps an AutoResizeTextView in a flex item that shows text supplied by a property, XML, JSON or
 * a row-bound template, and reports the height the text needs. Setters store values on fields
 * first and then push them to the view through DynamicActivity.instance.runOnUiThread.
 * getWrapContentHeight keeps the last measured string in lastMeasuredText and measures again only
 * when the shown text differs and wrapContentWidth is positive; setVisible clears that cache. The
 * XML and JSON readers set fields first and then call updateLayout, which applies margins and
 * gravity to the view.
 */
package com.quaberix.flexcoder2.items;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import app.data.Row;

import com.google.gson.JsonObject;
import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.managers.FontCache;
import com.quaberix.flexcoder2.managers.SystemHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AutoFitTextItem extends FlexItem {

	/**
	 * Child view that draws the text; it fills the item with FILL_PARENT params until updateLayout
	 * changes its height or margins.
	 */
	private AutoResizeTextView textView;
	/**
	 * Holds the last text accepted by setText, after "\\n" sequences are turned into newlines.
	 */
	private String text;
	/**
	 * Template resolved against each row in setTableRow; readPropertiesXml fills it from the
	 * "Text" property.
	 */
	public String bindingText;
	/**
	 * String the view held at the last measurement; null forces getWrapContentHeight to measure
	 * again.
	 */
	private String lastMeasuredText;

	/**
	 * The two Gravity values are combined with bitwise OR in updateLayout, so the default gives
	 * TOP | LEFT.
	 */
	private int verticalAlignment = Gravity.TOP;
	private int horizontalAlignment = Gravity.LEFT;

	/**
	 * Mirrored onto textView.autoFitEnabled by setAutoFitEnable.
	 */
	public boolean autoFit = false;

	public boolean strikeThrough = false;

	public AutoFitTextItem(Context context, Page page, int itemId) {
		super(context, page, itemId);

		// Create items that will be part of this field
		type = keyLabelType;

		textView = new AutoResizeTextView(context);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		// A scroller with ScrollingMovementMethod lets overflowing text scroll vertically;
		// disableScrolling removes the scroll bar and the movement method.
		textView.setScroller(new Scroller(context));
		textView.setVerticalScrollBarEnabled(true);
		textView.setMovementMethod(new ScrollingMovementMethod());
		// Adds 12 extra pixels between lines and keeps the multiplier at 1.
		textView.setLineSpacing(12.0f, 1.0f);
		// Add view into this flex item

		addView(textView, lp);
	}

	public void applyTextColor() {
		// Posted to the UI thread because the view may only be touched there; a failure leaves the
		// previous colour in place.
		DynamicActivity.instance.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					textView.setTextColor(getTextColor());
				} catch (Exception e) {
				}
			}
		});
	}

	@Override
	public String resolveTemplate(Row row, String bindingText) {
		return super.resolveTemplate(row, bindingText);
	}

	@Override
	public void setTableRow(Row row) {
		super.setTableRow(row);
		try {
			// If resolving or trimming throws, the text and colour stay unchanged, but the click
			// listener below is still set up.
			setText(resolveTemplate(row, bindingText).trim());
			applyTextColor();
		} catch (Exception e) {
		}

		setupClickListener();
	}

	@Override
	public boolean setProperty(String propertyName, String value) {
		// The superclass gets the first chance at every name; this item's own four keys are tried
		// only when it declines, and unknown names return false.
		if (!super.setProperty(propertyName, value)) {
			if (propertyName.compareTo(keyText) == 0) {
				setText(value);
				return true;
			} else if (propertyName.compareTo(keyStrikeThrough) == 0) {
				setStrikeThrough(Boolean.parseBoolean(value));
				return true;
			} else if (propertyName.compareTo(keyVerticalAlignment) == 0) {
				// Only the field changes here; the new gravity reaches the view on the next
				// updateLayout call.
				verticalAlignment = DynamicActivity.instance.gravityFromString(value, true);
				return true;
			} else if (propertyName.compareTo(keyHorizontalAlignment) == 0) {
				horizontalAlignment = DynamicActivity.instance.gravityFromString(value, false);
				return true;
			}
		} else return true;
		return false;
	}

	@Override
	public boolean setVisible(boolean visible) {
		// Clearing the cache makes the next getWrapContentHeight measure again even when the text
		// is unchanged.
		lastMeasuredText = null;
		return super.setVisible(visible);
	}

	@Override
	public String getProperty(String propertyName) {
		String property = super.getProperty(propertyName);
		if (property == null) {
			if (propertyName.compareTo(keyText) == 0) {
				return getText();
			} else if (propertyName.compareTo(keyStrikeThrough) == 0) {
				return strikeThrough + "";
			} else if (propertyName.compareTo(keyHorizontalAlignment) == 0) {
				return DynamicActivity.instance.gravityToString(horizontalAlignment, false);
			} else if (propertyName.compareTo(keyVerticalAlignment) == 0) {
				return DynamicActivity.instance.gravityToString(verticalAlignment, true);
			}
		}
		return property;
	}

	@Override
	public Element appendPropertiesXml(Document doc, Element e) {

		Element node = super.appendPropertiesXml(doc, e);

		// Add the text
		Element prop = doc.createElement("PROPERTY");
		prop.setAttribute("Name", "Text");
		prop.setAttribute("Value", this.getText());
		node.appendChild(prop);

		// Add vertical align
		prop = doc.createElement("PROPERTY");
		prop.setAttribute("Name", "VerticalAlignment");
		prop.setAttribute("Value", DynamicActivity.instance.gravityToString(verticalAlignment, true));
		node.appendChild(prop);

		// Add horizontal align
		prop = doc.createElement("PROPERTY");
		prop.setAttribute("Name", "HorizontalAlignment");
		prop.setAttribute("Value", DynamicActivity.instance.gravityToString(horizontalAlignment, false));
		node.appendChild(prop);

		// Add AutoFit
		prop = doc.createElement("PROPERTY");
		prop.setAttribute("Name", "AutoFit");
		prop.setAttribute("Value", autoFit + "");
		node.appendChild(prop);

		// Add StrikeThrough
		prop = doc.createElement("PROPERTY");
		// Unlike the entries above, this one is named by the keyStrikeThrough constant rather than
		// a literal.
		prop.setAttribute("Name", keyStrikeThrough);
		prop.setAttribute("Value", strikeThrough + "");
		node.appendChild(prop);

		// This is an exact string comparison, so a margin of "0" is left out while a value such as
		// "0dp" is still written.
		if (marginTopValue.compareTo("0") != 0) {
			// margin top
			prop = doc.createElement("PROPERTY");
			prop.setAttribute("Name", keyMarginTop);
			prop.setAttribute("Value", marginTopValue);
			node.appendChild(prop);
		}

		if (marginBottomValue.compareTo("0") != 0) {
			// margin bottom
			prop = doc.createElement("PROPERTY");
			prop.setAttribute("Name", keyMarginBottom);
			prop.setAttribute("Value", marginBottomValue);
			node.appendChild(prop);
		}

		if (marginLeftValue.compareTo("0") != 0) {
			// margin left
			prop = doc.createElement("PROPERTY");
			prop.setAttribute("Name", keyMarginLeft);
			prop.setAttribute("Value", marginLeftValue);
			node.appendChild(prop);
		}

		if (marginRightValue.compareTo("0") != 0) {
			// margin right
			prop = doc.createElement("PROPERTY");
			prop.setAttribute("Name", keyMarginRight);
			prop.setAttribute("Value", marginRightValue);
			node.appendChild(prop);
		}

		return node;
	}

	@Override
	public void refreshData() {
		// The listener is set up before super.refreshData runs.
		setupClickListener();
		super.refreshData();
	}

	@Override
	public void readPropertiesXml(Node parent) {

		// iterate through the nodes
		final NodeList list = parent.getChildNodes();

		// Only PROPERTY children are read; a PROPERTY lacking a Name or Value attribute makes
		// getNamedItem return null and the call throws.
		for (int i = 0; i < list.getLength(); i++) {
			final Node child = list.item(i);
			if (child.getNodeName().compareTo("PROPERTY") == 0) {
				final String propName = child.getAttributes().getNamedItem("Name").getNodeValue();
				final String propVal = child.getAttributes().getNamedItem("Value").getNodeValue();

				if (propName.compareTo("Text") == 0) {
					// Text is both shown right away and kept as the binding template for later
					// rows.
					setText(propVal);
					bindingText = propVal;
				} else if (propName.compareTo("VerticalAlignment") == 0) {
					verticalAlignment = DynamicActivity.instance.gravityFromString(propVal, true);
				} else if (propName.compareTo("HorizontalAlignment") == 0) {
					horizontalAlignment = DynamicActivity.instance.gravityFromString(propVal, false);
				} else if (propName.compareTo(keyAutoFit) == 0) {
					setAutoFitEnable(Boolean.parseBoolean(propVal));
				} else if (propName.compareTo(keyStrikeThrough) == 0) {
					setStrikeThrough(Boolean.parseBoolean(propVal));
				} else
					super.readPropertiesXml(child);
			}
		}

		// Applied once after every property is read, so the margins and alignments above all take
		// effect together.
		updateLayout();
	}

	public String getText() {
		return text;
	}

	@Override
	public int getWrapContentHeight() {
		final String newString = textView.getText().toString();
		if (newString != null) {
			// Measure again only when the shown text changed since the last measurement
			if ((lastMeasuredText == null || lastMeasuredText.compareTo(newString) != 0) && wrapContentWidth > 0) {
				final int leftmargin = DynamicActivity.instance.parseDimension(marginLeftValue);
				final int rightmargin = DynamicActivity.instance.parseDimension(marginRightValue);
				final int widthMeasureSpec = MeasureSpec.makeMeasureSpec(wrapContentWidth - (leftmargin + rightmargin), MeasureSpec.AT_MOST);
				final int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

				textView.measure(widthMeasureSpec, heightMeasureSpec);
				final int height = textView.getMeasuredHeight();
				lastMeasuredText = newString;
				final int topmargin = DynamicActivity.instance.parseDimension(marginTopValue);
				final int bottommargin = DynamicActivity.instance.parseDimension(marginBottomValue);
				final int oldHeight = wrapContentHeight;
				wrapContentHeight = topmargin + height + bottommargin;

				// An empty string reports zero height, whatever the measured view height.
				if (newString.compareTo("") == 0)
					wrapContentHeight = 0;

				// A zero height removes the background; otherwise it is re-applied only when the
				// height changed.
				if (wrapContentHeight == 0 || height == 0) {
					setBackgroundDrawable(null);
				} else if (oldHeight != wrapContentHeight)
					applyBackground();

				if (oldHeight != wrapContentHeight) {
					// Text that both starts with "[" and ends with "]", such as "[Name]", changes
					// the height without asking the parent to refresh its layouts.
					if (lastMeasuredText.startsWith("[") && lastMeasuredText.endsWith("]")) {
					} else {
						parentItem.refreshLayouts();
					}
				}
			}
		} else {
			wrapContentHeight = 0;
		}
		return wrapContentHeight;
	}

	public void onContentChanged() {

	}

	public void setAutoFitEnable(boolean value) {
		// Nothing happens when the value is unchanged; the field updates at once and the view flag
		// follows on the UI thread.
		if (autoFit != value) {
			autoFit = value;
			DynamicActivity.instance.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						textView.autoFitEnabled = autoFit;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

		}
	}

	@Override
	public void setCssId(int cssId) {
		super.setCssId(cssId);

		// Runs on the calling thread, unlike the other view updates; the text size comes from
		// parseFontSize and is then adjusted for the loaded typeface by SystemHelper.fitTextSize.
		Typeface fontFace = FontCache.instance.getTypeface(fontFamily);

		textView.setTypeface(fontFace);
		textView.setTextColor(getTextColor());
		textView.setTextSize(SystemHelper.fitTextSize(parseFontSize(fontFamily), fontFace));
		onContentChanged();
	}

	@Override
	public void setDataJson(JsonObject json) {
		super.setDataJson(json);
		// Text and StrikeThrough are optional in the JSON, but the two alignment keys are read
		// unchecked, so a missing key makes get return null and getAsString throw.
		if (json.get(keyText) != null && !json.get(keyText).isJsonNull())
			setText(json.get(keyText).getAsString());
		if (json.get(keyStrikeThrough) != null)
			setStrikeThrough(json.get(keyStrikeThrough).getAsBoolean());
		verticalAlignment = DynamicActivity.instance.gravityFromString(json.get(keyVerticalAlignment).getAsString(), true);
		horizontalAlignment = DynamicActivity.instance.gravityFromString(json.get(keyHorizontalAlignment).getAsString(), false);

		if (textView != null) {
			updateLayout();
			// A cssId of -1 is passed so the typeface, colour and size are applied to the view
			// again.
			setCssId(-1);
		}
	}

	@Override
	public JsonObject getDataJson() {
		final JsonObject json = super.getDataJson();
		json.addProperty(keyText, getText());
		json.addProperty(keyVerticalAlignment, DynamicActivity.instance.gravityToString(verticalAlignment, true));
		json.addProperty(keyHorizontalAlignment, DynamicActivity.instance.gravityToString(horizontalAlignment, false));
		json.addProperty(keyStrikeThrough, Boolean.valueOf(strikeThrough));
		// Adds a "Position" entry built by getDataJsonPosition on top of the superclass data.
		json.add("Position", getDataJsonPosition());

		return json;
	}

	public void setStrikeThrough(boolean value) {

		// Flags change only on a real toggle; clearing uses XOR on the strike-through bit.
		if (strikeThrough != value) {
			strikeThrough = value;
			if (value) {
				textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			} else {
				textView.setPaintFlags(textView.getPaintFlags() ^ Paint.STRIKE_THRU_TEXT_FLAG);
			}
		}
	}

	public void setText(String text) {
		// Null and unchanged text are ignored; otherwise the two characters "\\n" become a line
		// break, so "a\\nb" shows on two lines.
		if (text != null && ((this.text == null) || (this.text != null && this.text.compareTo(text) != 0))) {
			this.text = text.replace("\\n", "\n");

			DynamicActivity.instance.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						textView.setText(AutoFitTextItem.this.text);
						onContentChanged();
						// The layout is refreshed only when the height follows the content, so a
						// grown or shrunk text gets a new size.
						if (heightItem != null && heightItem.wrapContent) {
							refreshLayout();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

		}
	}

	public void disableScrolling() {
		if (textView != null) {
			textView.setVerticalScrollBarEnabled(false);
			textView.setMovementMethod(null);
		}
	}

	public void setupClickListener() {
		try {

			// The listener is installed only when a touch listener exists or the ON_TOUCH event
			// has at least one action; any exception leaves the view without a new listener.
			if (touchListener != null || (getOrCreateEvent(EventBinding.ON_TOUCH).actions != null && getOrCreateEvent(EventBinding.ON_TOUCH).actions.size() > 0)) {
				textView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// A click on the text view asks the item itself for default focus.
						AutoFitTextItem.this.requestDefaultFocus();
					}
				});
			}
		} catch (Exception e) {
		}
	}

	public void updateLayout() {
		DynamicActivity.instance.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					int leftmargin = DynamicActivity.instance.parseDimension(marginLeftValue);
					int rightmargin = DynamicActivity.instance.parseDimension(marginRightValue);
					int topmargin = DynamicActivity.instance.parseDimension(marginTopValue);
					int bottommargin = DynamicActivity.instance.parseDimension(marginBottomValue);

					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) textView.getLayoutParams();
					// Height switches to WRAP_CONTENT only when the height item wraps its content;
					// otherwise the current params height is kept.
					if (heightItem != null && heightItem.wrapContent) {
						lp.height = LayoutParams.WRAP_CONTENT;
					}
					// Margins here come from the same parseDimension values that
					// getWrapContentHeight subtracts and adds.
					lp.setMargins(leftmargin, topmargin, rightmargin, bottommargin);
					textView.setLayoutParams(lp);

					int gravity = horizontalAlignment | verticalAlignment;

					textView.setGravity(gravity);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

}
