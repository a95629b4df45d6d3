/*
 * Exposes a contact's name, phone and email as page item properties. The three values sit in
 * static fields, so every instance and every caller of setValues share one copy, and instance
 * points at the last item constructed. getProperty answers these three keys only when the base
 * class returns null for them.
 */
package com.quaberix.flexcoder2.items;

import android.content.Context;

public class ContextValueItem extends FlexItem {
    public static ContextValueItem instance;

    /**
     * The fields default to empty strings, so a lookup before setValues returns "" rather than
     * null.
     */
    public static String contactPhone = "";
    public static String contactName = "";
    public static String contactEmail = "";

    public ContextValueItem(Context context, Page parentPage, int id) {

        super(context, parentPage, id);
        type = keySystemContactType;

        instance = this;

    }

    public void setValues(String phone, String name, String email) {
        contactPhone = phone;
        contactName = name;
        contactEmail = email;
    }

    @Override
    public String getProperty(String key) {

        String keyValue = super.getProperty(key);
        if (keyValue == null) {

            if (key.compareTo(keyName) == 0) {
                return contactName;
            }

            if (key.compareTo(keyPhone) == 0) {
                return contactPhone;

            }

            if (key.compareTo(keyEmail) == 0) {
                return contactEmail;
            }

        }

        return keyValue;
    }
}
