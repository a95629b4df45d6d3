/*
 * A base page item that wraps a single-line or multi-line EditText plus an optional icon inside
 * the item's RelativeLayout. Changes to the views are posted to DynamicActivity's UI thread, while
 * callers may set text, padding and styles from any thread. setText and getText share a pending
 * counter, so a value just set is read back even before the editor shows it. Styles come from
 * StyleRegistry: setCssId styles the editor and setHolderCssId the placeholder. updateMaxLines
 * turns the item's height into a line count that chooses single-line or multi-line layout.
 */
package com.quaberix.flexcoder2.items;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.data.ItemProperties;

import com.elrorix.ouno.vbuyback.R;
import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.managers.FontCache;
import com.quaberix.flexcoder2.managers.ImageManager;
import com.quaberix.flexcoder2.managers.StyleRegistry;
import com.quaberix.flexcoder2.managers.SystemHelper;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class TextInputItem extends FlexItem {

    /**
     * The last value passed to setText, which getText returns while that value is still waiting to
     * reach the editor.
     */
    public String text;
    public ImageView icon;
    public String holderText = "";
    /**
     * This is null until the posted initEditText task has run on the UI thread, so every use
     * checks it or runs in a posted task.
     */
    protected EditText editText;
    public String holderFont;
    /**
     * Placeholder style looked up by setHolderCssId, and the source of the placeholder font and
     * color.
     */
    public ItemProperties holderStyle;
    public String holderColor = "#ffffff";
    // texts set but not yet shown by the edit box (setText posts them to the UI thread)
    private final AtomicInteger textsToShow = new AtomicInteger();


    /**
     * Width is the full screen width and height wraps content. initEditText runs at once when
     * constructed on the UI thread. Otherwise it is posted, and setCssId(1) may find the editor
     * null and skip the editor styling.
     */
    public TextInputItem(Context parent, Page page, int id) {
        super(parent, page, id);
        setBounds(0, 0, DynamicActivity.instance.getScreenWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        initEditText();
        setCssId(1);
    }

    @TargetApi(16)
    public void updateMaxLines(){
        DynamicActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (editText != null) {
                        // A zero height is replaced once by the painted height and then kept for
                        // later calls.
                        if (wrapContentHeight == 0) {
                            wrapContentHeight = getPaintHeight();
                        }
                        // For example, a height of 120 with a line height of 40 gives 3 lines:
                        // multi-line, top-aligned. A height of 80 gives 2 lines, which still
                        // counts as single-line and vertically centered.
                        int maxLines = (wrapContentHeight) / editText.getLineHeight();
                        if (maxLines <= 0) maxLines = 1;
                        // The editor is reconfigured only when the computed count differs from its
                        // current limit, so repeated refreshes do not reset it.
                        if (maxLines != editText.getMaxLines()) {
                            if (maxLines <= 2) {
                                editText.setSingleLine(true);
                                editText.setMaxLines(1);
                                editText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                            } else {
                                editText.setSingleLine(false);
                                editText.setMaxLines(maxLines);
                                editText.setGravity(Gravity.LEFT | Gravity.TOP);
                            }
                        }
                    }
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Unlike applyPaddingFromFields, this parses the four dimension strings and sets the padding
     * on the calling thread, and it needs the editor to exist already.
     */
    public void applyPaddingStyle(String left, String top, String right, String bottom){
        int paddingLeft = DynamicActivity.instance.parseDimension(left);
        int paddingRight = DynamicActivity.instance.parseDimension(right);
        int paddingTop = DynamicActivity.instance.parseDimension(top);
        int paddingBottom = DynamicActivity.instance.parseDimension(bottom);
        editText.setPadding(paddingLeft,paddingTop,paddingRight,paddingBottom);
    }

    @Override
    public void refreshData() {
        super.refreshData();
        // A refresh can change the item's height, so the line layout is computed again afterwards.
        updateMaxLines();
    }

    @Override
    public void onBlur() {
        super.onBlur();
    }

    public String getHolderText() {
        return holderText;
    }

    public int getHolderTextColor() {
        // The color is always derived again from the holder style, black when there is none
        holderColor = null;
        if (holderColor == null || holderColor.compareTo("") == 0 || holderColor.compareTo("#") == 0) {
            holderColor = "#000000";
            if (holderStyle != null && holderStyle.getPropertyValue(StyleRegistry.textColorKey) != null) {
                holderColor = "#" + holderStyle.getPropertyValue(StyleRegistry.textColorKey);
            }
        }
        return Color.parseColor(holderColor);
    }

    /**
     * While any setText is still queued the stored field is returned. Otherwise the editor's live
     * text is returned, which includes what the user typed.
     */
    public String getText() {
        return this.editText != null && textsToShow.get() == 0 ? this.editText.getText().toString() : this.text;
    }

    @Override
    public String getValue() {
        return getText();
    }

    @Override
    public void setValue(String value) {
        setText(value);
    }

    @Override
    public int getWrapContentHeight() {
        // Wrap-content height is a fixed 90, whatever the text or font.
        return 90;
    }

    @Override
    public int getWrapContentWidth() {
        return this.wrapContentWidth;
    }


    @Override
    public void applyBackground() {
        super.applyBackground();
        try {
            ImageSource icon = null;
            if (this.cssItem != null) {
                // The icon comes only from the item's css entry; without one the icon view keeps
                // its initial layout.
                icon = cssItem.getIconImage();
            }
            if (icon != null) {
                // The drawable is fetched on the calling thread, and only the layout change is
                // posted to the UI thread.
                final Drawable d = ImageManager.getInstance().getDrawable(icon.cacheKey);
                DynamicActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            boolean alignRight = TextInputItem.this.cssItem.isRightAligned();
                            int margin = TextInputItem.this.cssItem.getIconMarginPixels();
                            int width = TextInputItem.this.cssItem.getIconWidthPixels();
                            int height = TextInputItem.this.cssItem.getIconHeightPixels();
                            // Width, height and margin come from the css entry in pixels, and the
                            // same margin is applied on the left and right.
                            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(width, height);
                            p.addRule(RelativeLayout.CENTER_VERTICAL);
                            if (alignRight) {
                                p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            } else {
                                p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                            }
                            p.setMargins(margin, 0, margin, 0);
                            TextInputItem.this.icon.setLayoutParams(p);
                            // A missing cached drawable keeps the previous image but still applies
                            // the new layout.
                            if (d != null) TextInputItem.this.icon.setImageDrawable(d);
                        } catch (Exception ex) {
                        }
                    }
                });
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void focusView() {
        DynamicActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EditText edt = TextInputItem.this.editText;
                // Focus is requested only when the editor exists and does not already have it.
                if (edt != null && !edt.hasFocus()) {
                    edt.requestFocus();
                }
            }
        });
    }

    @Override
    public void setCssId(int cssId) {
        super.setCssId(cssId);
        if (this.editText != null) {
            // The editor takes the base item's font family, text color and a size fitted to that
            // typeface.
            Typeface tf = FontCache.instance.getTypeface(this.fontFamily);
            this.editText.setTypeface(tf);
            this.editText.setTextColor(getTextColor());
            this.editText.setTextSize(SystemHelper.fitTextSize(parseFontSize(this.fontFamily), tf));
        }
    }

    @Override
    public void setEnable(boolean enable) {
        super.setEnable(enable);
        try {
            if (this.editText != null) {
                this.editText.setEnabled(enable);
            }
        } catch (Exception ex) {
        }
    }

    public void setHolderCssId(int holderCssId) {
        // An unknown id falls back to the style registered under the item's type name.
        this.holderStyle = StyleRegistry.getInstance().findById(holderCssId);
        if (this.holderStyle == null) {
            this.holderStyle = StyleRegistry.getInstance().findByName(this.type);
        }
        // Font and color are read only when the style defines a font.
        if (this.holderStyle != null && this.holderStyle.getPropertyValue(StyleRegistry.textFontKey) != null) {
            String tempTextPropertyValue = this.holderStyle.getPropertyValue(StyleRegistry.textFontKey);
            if (tempTextPropertyValue != null) {
                try {
                    this.holderFont = tempTextPropertyValue;
                } catch (Exception ex) {
                }
            }
            tempTextPropertyValue = this.holderStyle.getPropertyValue(StyleRegistry.textColorKey);
            if (tempTextPropertyValue != null) {
                try {
                    // The color is parsed as hex and written back with a "#" prefix, so "ff0000"
                    // becomes "#ff0000". A value that is not valid hex leaves holderColor
                    // unchanged.
                    this.holderColor = "#" + Integer.toHexString(Integer.valueOf(tempTextPropertyValue, 16));
                } catch (Exception ex) {
                }
            }
        }
    }

    public void setHolderText(String holderText) {
        this.holderText = holderText;
    }

    public void setText(String text) {
        // The field is set and the counter raised before posting, so a getText right after this
        // call returns the new text rather than the editor's older content.
        this.text = text;
        textsToShow.incrementAndGet();
        DynamicActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EditText mEditText = TextInputItem.this.editText;
                if (mEditText != null) {
                    try {
                        mEditText.setText(TextInputItem.this.text);
                    } catch (Exception ex) {
                    }
                }
                // The counter is lowered even when the editor is still null or setText throws, so
                // getText goes back to reading the editor.
                textsToShow.decrementAndGet();
            }
        });
    }

    public void setTextGravity(final int gravity) {
        DynamicActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This runs on the UI thread with no null check on the editor.
                TextInputItem.this.editText.setGravity(gravity);
            }
        });
    }

    @Override
    public void onFocus() {
        super.onFocus();
    }


    public void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) DynamicActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden using the editor's window token, and any failure is only
            // printed.
            imm.hideSoftInputFromWindow(this.editText.getWindowToken(), 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public void initEditText() {
        DynamicActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The check makes repeated calls create the editor and icon only once.
                    if (TextInputItem.this.editText == null) {
                        LayoutInflater inflater = LayoutInflater.from(appContext);
                        // Inflating with a null root leaves layout params to the addView call
                        // below.
                        TextInputItem.this.editText = (EditText) inflater.inflate(R.layout.custom_edittext, null);
                        TextInputItem.this.editText.setSingleLine(true);
                        TextInputItem.this.editText.setMaxLines(1);
                        TextInputItem.this.editText.setBackgroundColor(Color.TRANSPARENT);
                        TextInputItem.this.editText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        TextInputItem.this.editText.setTextSize(16);
                        TextInputItem.this.editText.setPadding(0, 0, 0, 0);


                        // The editor fills the item's height, and its width comes from
                        // wrapContentWidth at the time this runs.
                        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(wrapContentWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
                        p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        addView(TextInputItem.this.editText, p);

                        TextInputItem.this.icon = new ImageView(appContext);
                        RelativeLayout.LayoutParams pIcon = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        // The icon is aligned to the editor's top, bottom and right edge until
                        // applyBackground replaces these layout params.
                        pIcon.addRule(RelativeLayout.ALIGN_TOP, TextInputItem.this.editText.getId());
                        pIcon.addRule(RelativeLayout.ALIGN_BOTTOM, TextInputItem.this.editText.getId());
                        pIcon.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        TextInputItem.this.icon.setScaleType(ImageView.ScaleType.FIT_END);
                        addView(TextInputItem.this.icon, pIcon);

                        // The hook runs after both views are added, so a subclass can adjust
                        // either one before the touch listener is set.
                        TextInputItem.this.onCustomize();
                        TextInputItem.this.editText.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // While focused, keep the parent from intercepting touches except on scroll
                                if (editText.hasFocus()) {
                                    // The request is sent on every touch while focused, and a
                                    // scroll event reverses it and consumes the event.
                                    v.getParent().requestDisallowInterceptTouchEvent(true);
                                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                                        case MotionEvent.ACTION_SCROLL:
                                            v.getParent().requestDisallowInterceptTouchEvent(false);
                                            return true;
                                    }
                                }
                                // Returning false lets the EditText handle the touch normally.
                                return false;
                            }
                        });
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Empty hook for subclasses, called once from initEditText on the UI thread.
     */
    public void onCustomize() {

    }

    public void applyPaddingFromFields() {
        DynamicActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The item's margin values are applied as the editor's inner padding, not as
                    // outer margins.
                    int paddingLeft = DynamicActivity.instance.parseDimension(TextInputItem.this.marginLeftValue);
                    int paddingRight = DynamicActivity.instance.parseDimension(TextInputItem.this.marginRightValue);
                    int paddingTop = DynamicActivity.instance.parseDimension(TextInputItem.this.marginTopValue);
                    int paddingBottom = DynamicActivity.instance.parseDimension(TextInputItem.this.marginBottomValue);
                    TextInputItem.this.editText.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                    // The line layout is computed again once the new padding is set, still on the
                    // UI thread.
                    updateMaxLines();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
