/*
 * Keeps a date as separate day, month and year integers and shows it in a text box that opens a
 * date picker instead of the keyboard. Text from XML, JSON or properties goes through setText,
 * which parses it into the three numbers and redraws it with dateFormat. A tap calls
 * showDatePicker, which stores the field in the static activeField and opens one shared dialog.
 * The dialog's listener writes the picked date back into whichever field is active and fires
 * ON_CHANGE when the date differs.
 */
package com.quaberix.flexcoder2.items;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;

import com.google.gson.JsonObject;
import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.managers.SystemHelper;

import java.util.Calendar;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DateField extends TextInputItem {
    /**
     * Both statics are shared by every DateField, so the dialog's listener reaches the tapped
     * field only through activeField.
     */
    static private DateField activeField;
    static private DatePickerDialog datePickerDialog;
    public String dateFormat = "dd/mm/yyyy";
    /**
     * Defaults to today. month is stored 1-based (January is 1), while Calendar and DatePicker
     * count from 0, so each hand-off adds or subtracts one.
     */
    private int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH), month = Calendar.getInstance().get(Calendar.MONTH) + 1, year = Calendar.getInstance().get(Calendar.YEAR);
    private char dateSeparator = '/';
    private DatePickerDialog.OnDateSetListener dateSetListener;

    @Override
    public void updateMaxLines() {
        DynamicActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    if (editText != null) {
                        editText.setSingleLine(true);
                        editText.setMaxLines(1);
                        editText.setGravity(Gravity.CENTER);
                    }
                } catch (Exception e) {

                }
            }
        });

    }


    public DateField(Context context, Page page, int tag) {
        super(context, page, tag);

        type = keyDateTimeType;

        // The listener is given to the dialog only when the dialog is built, and later fields
        // reuse that dialog, so it works on activeField rather than on this.
        dateSetListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int day) {
                if (activeField != null) {
                    boolean dateChanged = false;

                    // The picker's month is 0-based, so it is compared with the stored month minus
                    // one; a stored 5/3/2024 and a pick of day 5, month 2, year 2024 count as
                    // unchanged.
                    if (day == activeField.day && month == activeField.month - 1 && year == activeField.year)
                        dateChanged = false;
                    else
                        dateChanged = true;


                    // setText re-parses this string with '/', '-' or '.', so it is redrawn in
                    // activeField's own format; the text is set before ON_CHANGE so handlers read
                    // the new date.
                    activeField.setText("" + day + dateSeparator + (month + 1) + dateSeparator + year);

                    if (dateChanged)
                        activeField.fireEvent(EventBinding.ON_CHANGE);
                }
            }
        };
    }

    public void showDatePicker() {
        requestDefaultFocus();

        hideKeyboard();

        // Must be set before the dialog shows, because the shared listener writes to whatever
        // field this points at.
        activeField = this;

        // The dialog is rebuilt when none exists or when its owner is not the current
        // DynamicActivity.instance, so a dialog from a replaced activity is not reused.
        if (datePickerDialog == null || datePickerDialog.getOwnerActivity() != DynamicActivity.instance) {

            datePickerDialog = new DatePickerDialog(DynamicActivity.instance, dateSetListener, year, month - 1, day);
        }

        // Runs on every open, reused dialog or not, so the picker starts at this field's date.
        datePickerDialog.updateDate(year, month - 1, day);

        System.out.println("date : " + id + "." + year + "." + month);


        DynamicActivity.instance.showCustomDialog(datePickerDialog);
    }


    public void attachClickListener() {
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }

        });
    }

    public void attachFocusListener() {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                hideKeyboard();
            }
        });
    }

    @Override
    public boolean setProperty(String key, String value) {

        if (super.setProperty(key, value))
            return true;


        if (key.compareTo(keyDate) == 0) {
            setText(value);
            return true;
        } else if (key.compareTo(keyDay) == 0) {
            // The day, month and year setters change only the stored number; the shown text is not
            // rebuilt until the next setText.
            setDay(value);
            return true;
        } else if (key.compareTo(keyMonth) == 0) {
            setMonth(value);
            return true;
        } else if (key.compareTo(keyYear) == 0) {
            setYear(value);
            return true;
        }

        return false;
    }

    @Override
    public String getProperty(String key) {

        String value = super.getProperty(key);

        if (value != null)
            return value;


        if (key.compareTo(keyDate) == 0) {
            return getDateWithFormat();
        } else if (key.compareTo(keyDay) == 0) {
            return SystemHelper.twoDigits(day);
        } else if (key.compareTo(keyMonth) == 0) {
            return SystemHelper.twoDigits(month);
        } else if (key.compareTo(keyYear) == 0) {
            return "" + year;
        }


        return null;
    }

    @Override
    public void readPropertiesXml(Node node) {
        NodeList nodeList = node.getChildNodes();

        for (int i = 0; i < nodeList.getLength(); i++) {
            Node childNode = nodeList.item(i);

            // Order matters: a Date read after Format is drawn in the new format, while a Format
            // read after Date redraws the date through getDate.
            if (childNode.getNodeName().compareTo("PROPERTY") == 0) {
                String name = childNode.getAttributes().getNamedItem("Name").getNodeValue();
                String value = childNode.getAttributes().getNamedItem("Value").getNodeValue();

                if (name.compareTo("Date") == 0) {
                    setText(value);
                } else if (name.compareTo("Format") == 0) {
                    setFormat(value);
                    if (text != null) setText(getDate());
                } else {
                    super.readPropertiesXml(childNode);
                }
            }
        }

        applyPaddingFromFields();
    }

    @Override
    public JsonObject getDataJson() {
        JsonObject parent = super.getDataJson();


        parent.addProperty(keyDate, getDateWithFormat());
        parent.add("Position", getDataJsonPosition());

        return parent;
    }

    /**
     * Always day/month/year with '/' and no padding, whatever dateFormat says; day 5, month 3,
     * year 2024 gives 5/3/2024.
     */
    public String getDate() {
        return "" + day + "/" + month + "/" + year;
    }

    public String getDateWithFormat() {
        String formattedDate = dateFormat;

        // For day 5, month 3, year 2024, dd/mm/yyyy gives 05/03/2024 and yyyy-mm-dd gives
        // 2024-03-05; a token missing from the format leaves that part out.
        formattedDate = formattedDate.replace("dd", SystemHelper.twoDigits(day));
        formattedDate = formattedDate.replace("mm", SystemHelper.twoDigits(month));
        formattedDate = formattedDate.replace("yyyy", "" + year);

        return formattedDate;
    }

    @Override
    public String getValue() {
        return getDate();
    }


    @Override
    public void setDataJson(JsonObject data) {
        super.setDataJson(data);

        if (data.get(keyDate) != null) {
            setText(data.get(keyDate).getAsString());
        } else if (data.get(keyData) != null) {
            setText(data.get(keyData).getAsString());
        }

        applyPaddingFromFields();
    }

    public void setDay(String value) {
        try {
            day = Integer.parseInt(value);
        } catch (Exception e) {

        }
    }

    public void setFormat(String value) {
        try {
            // A null or empty format is ignored. The separator is the first of '/', '-' and '.'
            // found, in that order; with none of them the format is still stored but the old
            // separator kept.
            if (value != null && value.compareTo("") != 0) {
                dateFormat = value;

                int position = value.indexOf("/");

                if (position != -1)
                    dateSeparator = '/';
                else {
                    position = value.indexOf("-");

                    if (position != -1)
                        dateSeparator = '-';
                    else {
                        position = value.indexOf(".");

                        if (position != -1)
                            dateSeparator = '.';
                        else
                            return;
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    public void setMonth(String value) {
        try {
            month = Integer.parseInt(value);
        } catch (Exception e) {

        }
    }

    @Override
    public void setText(String value) {
        try {
            // Splitting tries '/', then '-', then '.', keeping the first that yields three parts;
            // any other count leaves the stored date as it was but still redraws it.
            String[] items = SystemHelper.splitOn(value, '/');

            if (items.length != 3)
                items = SystemHelper.splitOn(value, '-');
            if (items.length != 3)
                items = SystemHelper.splitOn(value, '.');

            if (items.length == 3) {
                // All three parts are parsed before any field is written, so a non-numeric part
                // jumps to the catch with both the stored date and the text untouched.
                int first = Integer.parseInt(items[0].trim());
                int second = Integer.parseInt(items[1].trim());
                int third = Integer.parseInt(items[2].trim());

                day = Integer.parseInt(items[0].trim());
                month = second;

                // The larger outer part is taken as the year, so both day-first and year-first input work
                if (first > third) {
                    // For 2024-03-05, first is 2024 and third is 5, giving year 2024 and day 5;
                    // 05/03/2024 takes the else branch with the same result, as do equal outer
                    // values.
                    year = first;
                    day = third;
                } else {
                    year = third;
                    day = first;
                }

            }

            super.setText(getDateWithFormat());
        } catch (Exception e) {

        }
    }

    public void setYear(String value) {
        try {
            year = Integer.parseInt(value);
        } catch (Exception e) {

        }
    }

    @Override
    public void onCustomize() {

        if (editText != null) {

            // The box cannot take focus, so typing is not offered and a tap goes to the click
            // listener that opens the picker.
            editText.setFocusable(false);
            editText.setFocusableInTouchMode(false);
            attachClickListener();
            attachFocusListener();
            editText.setSingleLine(true);
        }

    }
}
