/*
 * Wraps an editable text box whose keyboard type, length limit, hint and editor-action events come
 * from XML, JSON or properties. Loading stores these settings in fields, and applyInputSettings
 * pushes them onto the view; it runs again after each load and, through runOnUiThread, from
 * refreshData and setTableRow. When a data row is bound, the text is rebuilt from initialText, the
 * template read from the XML Text property. The static focusedField records the last focused field
 * so its keyboard can be hidden from elsewhere, and keyboard actions fire search, done or send
 * events.
 */
package com.quaberix.flexcoder2.items;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import app.data.Row;

import com.google.gson.JsonObject;
import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.managers.FontCache;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TextField extends TextInputItem {
    /**
     * Set by onFocus to the last field that gained focus and not cleared in this class.
     */
    public static TextField focusedField;

    /**
     * Zero means no length limit; any other value becomes a LengthFilter in applyInputSettings.
     */
    private int maxCharSize;
    /**
     * Template from the XML Text property; setTableRow resolves it against each row and clears the
     * box when there is no row and both it and the shown text contain '['.
     */
    public String initialText;
    /**
     * Holds either a numeric code or one of the names Numeric, Decimal or Password.
     */
    private String inputType = "";

    public static void hideFocusedKeyboard() {
        // Both the page's focused item and focusedField are checked, since either may be set; when
        // they are the same field it is hidden twice.
        if (Page.focusedItem != null && Page.focusedItem instanceof TextField)
            ((TextField)Page.focusedItem).hideKeyboard();

        if (focusedField != null)
            focusedField.hideKeyboard();
    }

    public TextField(Context context, Page page, int tag) {
        super(context, page, tag);

        this.type = keyEditboxType;
    }

    public void attachTextWatcher() {
        // addTextChangedListener adds a watcher rather than replacing one, so each call registers
        // one more; ON_TEXT_CHANGE fires for programmatic setText as well as typing.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                TextField.this.fireEvent(EventBinding.ON_TEXT_CHANGE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void applyInputSettings() {
        if (editText == null)
            return;

        applyPaddingFromFields();

        // Zero skips this and leaves the view's current filters; otherwise setFilters replaces any
        // earlier filters with this single limit.
        if (maxCharSize != 0) {
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(maxCharSize);

            editText.setFilters(filterArray);
        }

        if (holderText != null && holderText.length() > 0) {
            // With a holder style the hint uses the holder font and colour, otherwise the field's
            // own; setTypeface changes the font of the typed text too.
            if (holderStyle != null) {
                Typeface tf = FontCache.instance.getTypeface(holderFont);
                editText.setTypeface(tf);
                editText.setHintTextColor(getHolderTextColor());
            } else {
                Typeface tf = FontCache.instance.getTypeface(fontFamily);
                editText.setTypeface(tf);
                editText.setHintTextColor(getTextColor());
            }
            editText.setHint(holderText);
        }

        if (inputType != null && inputType.compareTo("") != 0) {

            try {
                // Codes 0 to 5 and 65536 pick a keyboard; "2" gives a number pad and "65536" a
                // masked password. Any other number changes nothing.
                int inputNumber = Integer.parseInt(inputType);

                switch (inputNumber) {
                    case 0:
                        editText.setInputType(InputType.TYPE_CLASS_TEXT);
                        break;
                    case 1:
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                        break;
                    case 2:
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                        break;
                    case 3:
                        editText.setInputType(InputType.TYPE_CLASS_PHONE);
                        break;
                    case 4:
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                        break;
                    case 5:
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                        break;
                    case 65536:
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // A non-numeric value lands here and is matched by name; "Decimal" gives signed
                // decimal input, and an unknown name changes nothing.
                if (inputType.compareTo("Numeric") == 0) {
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                } else if (inputType.compareTo("Decimal") == 0) {
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                } else if (inputType.compareTo("Password") == 0) {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        }
    }

    public void attachListeners() {
        // Focus / Blur
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                TextField.this.requestDefaultFocus();
            }
        });


        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                try {
                    // Search, done and send hide the keyboard, fire their event and return true to
                    // consume the action; any other action returns false so default handling goes
                    // on.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        DynamicActivity.instance.hideKeyboard(editText);

                        fireEvent(EventBinding.ON_SEARCH_CLICK);
                        return true;
                    } else if (actionId == EditorInfo.IME_ACTION_DONE) {
                        DynamicActivity.instance.hideKeyboard(editText);

                        fireEvent(EventBinding.ON_DONE_CLICK);
                        return true;
                    } else if (actionId == EditorInfo.IME_ACTION_SEND) {
                        DynamicActivity.instance.hideKeyboard(editText);

                        fireEvent(EventBinding.ON_SEND_CLICK);
                        return true;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return false;
            }
        });
    }

    @Override
    public Element appendXml(Document doc, Element node) {

        return super.appendXml(doc, node);
    }

    @Override
    public void setTableRow(Row row) {

        // runOnUiThread runs this at once when already on the UI thread and queues it otherwise.
        DynamicActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    applyInputSettings();
                } catch (Exception e) {

                }
            }
        });


        if (row == null) {
            // With no row, a template whose '[' still shows is cleared; initialText [name] with
            // [name] shown leaves the box empty.
            if (initialText != null && initialText.indexOf("[") >= 0 && getText().indexOf("[") >= 0)
                setText("");

            return;
        }


        super.setTableRow(row);

        // The text is rebuilt from initialText on every binding, so a value set through
        // setProperty or setDataJson is replaced by the next row.
        setText(resolveTemplate(row, initialText));
    }


    @Override
    public boolean setProperty(String key, String value) {

        if (super.setProperty(key, value))
            return true;


        if (key.compareTo(keyText) == 0) {
            setText(value);
            return true;
        }

        return false;
    }

    @Override
    public String getProperty(String key) {

        String value = super.getProperty(key);

        if (value != null)
            return value;


        if (key.compareTo(keyText) == 0) {
            return getText();
        }


        return null;
    }

    @Override
    public Element appendPropertiesXml(Document doc, Element node) {
        // Text and Type use the names readPropertiesXml reads; Text is saved from the current box,
        // so after a reload it also becomes initialText.
        Element parent = super.appendPropertiesXml(doc, node);

        Element element = doc.createElement("PROPERTY");
        element.setAttribute("Name", "Text");
        element.setAttribute("Value", getText());
        parent.appendChild(element);

        element = doc.createElement("PROPERTY");
        element.setAttribute("Name", "Type");
        element.setAttribute("Value", "" + inputType);
        parent.appendChild(element);

        element = doc.createElement("PROPERTY");
        element.setAttribute("Name", keyMaxCharSize);
        element.setAttribute("Value", "" + maxCharSize);
        parent.appendChild(element);

        return parent;
    }

    @Override
    public void refreshData() {
        // on the UI thread, after the edit text is made
        DynamicActivity.instance.runOnUiThread(new Runnable() { public void run() {
        try {
            // Only the first of search, done and send that has actions sets the IME action, and it
            // is ORed into the existing options.
            if (getOrCreateEvent(EventBinding.ON_SEARCH_CLICK).getActionCount() > 0) {
                editText.setImeOptions(editText.getImeOptions() | EditorInfo.IME_ACTION_SEARCH);
            } else if (getOrCreateEvent(EventBinding.ON_DONE_CLICK).getActionCount() > 0) {
                editText.setImeOptions(editText.getImeOptions() | EditorInfo.IME_ACTION_DONE);
            } else if (getOrCreateEvent(EventBinding.ON_SEND_CLICK).getActionCount() > 0) {
                editText.setImeOptions(editText.getImeOptions() | EditorInfo.IME_ACTION_SEND);
            }
        } catch (Exception ex) {

        }
        applyInputSettings(); } });

        // Besides the UI-thread run above, settings are applied again here on the calling thread
        // after the base refresh.
        super.refreshData();

        applyInputSettings();

    }

    @Override
    public void readPropertiesXml(Node node) {
        NodeList nodeList = node.getChildNodes();

        for (int i = 0; i < nodeList.getLength(); i++) {
            Node childNode = nodeList.item(i);

            if (childNode.getNodeName().compareTo("PROPERTY") == 0) {
                String name = childNode.getAttributes().getNamedItem("Name").getNodeValue();
                String value = childNode.getAttributes().getNamedItem("Value").getNodeValue();

                if (name.compareTo("Text") == 0) {
                    setText(value);
                    initialText = value;
                } else if (name.compareTo("Type") == 0) {
                    inputType = value;
                } else if (name.compareTo(keyMaxCharSize) == 0) {
                    // The value must be an integer; Integer.parseInt throws otherwise and the
                    // exception is not caught here.
                    maxCharSize = Integer.parseInt(value);
                } else if (name.compareTo(keyHolderText) == 0) {
                    setHolderText(value);
                } else if (name.compareTo(keyHolderCssId) == 0) {
                    setHolderCssId(Integer.parseInt(value));
                } else {
                    super.readPropertiesXml(childNode);
                }
            }
        }

        applyInputSettings();
    }

    @Override
    public JsonObject getDataJson() {
        JsonObject parent = super.getDataJson();

        parent.addProperty(keyText, getText());
        // The "Input Type" key is written here and read in setDataJson; both spellings must match
        // for a round trip.
        parent.addProperty("Input Type", getInputType());
        parent.addProperty(keyMaxCharSize, getMaxCharSize());
        parent.addProperty(keyHolderText, getHolderText());
        parent.add("Position", getDataJsonPosition());

        return parent;
    }

    public String getInputType() {
        return inputType;
    }

    public int getMaxCharSize() {
        return maxCharSize;
    }

    @Override
    public void setDataJson(JsonObject data) {

        // Each key is optional; a missing key keeps the current value.
        super.setDataJson(data);

        if (data.get(keyText) != null) {
            setText(data.get(keyText).getAsString());
        }

        if (data.get("Input Type") != null) {
            setInputType(data.get("Input Type").getAsString());
        }

        if (data.get(keyMaxCharSize) != null) {
            setMaxCharSize(data.get(keyMaxCharSize).getAsInt());
        }

        if (data.get(keyHolderText) != null) {
            setHolderText(data.get(keyHolderText).getAsString());
        }

        applyInputSettings();
    }

    public void setInputType(String value) {
        try {
            inputType = value;
        } catch (Exception e) {

        }
    }

    public void setMaxCharSize(int value) {
        maxCharSize = value;
    }

    @Override
    public void onFocus() {
        // Set before the base onFocus runs, so anything that call triggers already sees this field
        // as focused.
        focusedField = this;

        super.onFocus();
    }

    @Override
    public void onCustomize() {

        if (editText != null) {
            // Runs only once the view exists: settings first, then the CSS is reapplied through
            // setCssId(getCssId()), then the watcher and listeners are attached.
            applyInputSettings();
            setCssId(getCssId());
            attachTextWatcher();
            attachListeners();
        }

    }
}
