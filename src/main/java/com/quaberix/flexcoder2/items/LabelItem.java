/*
 * Shows one centered line of text inside a flex item and keeps that text in step with XML
 * properties, generic property calls and bound data rows. When readPropertiesXml reads the "Text"
 * property, it shows the value and also keeps it as bindingText. Each later setTableRow call
 * resolves that template against the new row. setText stores the value at once but hands the view
 * update to the UI thread. setCssId restyles the font, colour, size and background.
 */
package com.quaberix.flexcoder2.items;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.data.Row;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.managers.FontCache;
import com.quaberix.flexcoder2.managers.SystemHelper;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LabelItem extends FlexItem {
	private String text;
	private TextView textView;
	public String bindingText;

	public LabelItem(Context context, Page page, int itemId) {
		super(context, page, itemId);

		// Create items that will be part of this field
		type = keyLabelButtonType;

		setBounds(0, 0, 80, 80);

		textView = new TextView(context);
		textView.setTextSize(20);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		textView.setLayoutParams(lp);
		textView.setPadding(10, 0, 10, 0);
		textView.setTextColor(Color.BLACK);
		textView.setGravity(Gravity.CENTER);

		setupClickListener();
		// Add view into this flex item
		addView(textView);
	}

	@Override
	public void setTableRow(Row row) {
		super.setTableRow(row);

		// The template is resolved from bindingText, not from the current text, so each new row
		// starts again from the original template. If readPropertiesXml never saw a "Text"
		// property, bindingText is null.
		setText(resolveTemplate(row, bindingText));
	}

	@Override
	public boolean setProperty(String propertyName, String value) {
		// The superclass gets the first chance at every name. keyText is checked only when the
		// superclass declines, and any other unhandled name returns false.
		if (!super.setProperty(propertyName, value)) {
			if (propertyName.compareTo(keyText) == 0) {
				setText(value);
				return true;
			}
		} else return true;
		return false;
	}

	@Override
	public String getProperty(String propertyName) {
		String property = super.getProperty(propertyName);
		// The label's own text is used only as a fallback, when the superclass has no value for
		// the name.
		if (property == null) {
			if (propertyName.compareTo(keyText) == 0) {
				return getText();
			}
		}
		return property;
	}

	@Override
	public void refreshData() {
		super.refreshData();
	}

	@Override
	public void readPropertiesXml(Node parent) {

		// iterate through the nodes
		final NodeList list = parent.getChildNodes();

		for (int i = 0; i < list.getLength(); i++) {
			final Node child = list.item(i);
			if (child.getNodeName().compareTo("PROPERTY") == 0) {
				final String propName = child.getAttributes()
						.getNamedItem("Name").getNodeValue();
				final String propVal = child.getAttributes()
						.getNamedItem("Value").getNodeValue();

				// Only "Text" is handled here. Every other PROPERTY node is passed to the
				// superclass one node at a time, rather than as the parent.
				if (propName.compareTo("Text") == 0) {
					setText(propVal);
					bindingText = propVal;
				} else
					super.readPropertiesXml(child);
			}
		}
	}

	public String getText() {
		return text;
	}

	@Override
	public int getWrapContentHeight() {
		// The height is fixed at 70 whatever the text's length or font size.
		return 70;
	}

	@Override
	public int getWrapContentWidth() {
		return wrapContentWidth;
	}

	@Override
	public void setCssId(int cssId) {
		super.setCssId(cssId);

		Typeface fontFace = FontCache.instance.getTypeface(fontFamily);

		textView.setTypeface(fontFace);
		textView.setTextColor(getTextColor());
		// The size is parsed from fontFamily and then passed through SystemHelper.fitTextSize with
		// the chosen typeface.
		textView.setTextSize(SystemHelper.fitTextSize(parseFontSize(fontFamily), fontFace));
		textView.setGravity(Gravity.CENTER);

		applyBackground();
	}

	public void setText(String text) {
		this.text = text;

		// The field is set before the post, so getText sees the new value at once. The runnable
		// reads the field when it runs, so if several calls queue up, each of them shows the
		// latest value.
		DynamicActivity.instance.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				textView.setText(LabelItem.this.text);
			}
		});
	}

	public void setupClickListener() {
		textView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap on the text moves focus to the item's default focus target.
				LabelItem.this.requestDefaultFocus();
			}
		});
	}

}
