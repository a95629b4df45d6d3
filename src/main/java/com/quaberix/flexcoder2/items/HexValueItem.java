/*
 * Stores a byte array as a lowercase hex string in a static field and serves it under the tag id
 * key when the base class has no value. The string is shared by all instances, and instance points
 * at the last one constructed.
 */
package com.quaberix.flexcoder2.items;

import android.content.Context;

public class HexValueItem extends FlexItem {
    public static HexValueItem instance;

    public static String hexValue = "";

    public HexValueItem(Context context, Page parentPage, int id) {
        super(context, parentPage, id);
        type = keySystemSmsType;

        instance = this;
    }

    public static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();

        for (byte b : bytes) {
            // %02x gives two lowercase digits per byte; for example, bytes {10, -1} give "0aff".
            builder.append(String.format("%02x", b));
        }

        return builder.toString();
    }

    @Override
    public String getProperty(String key) {
        String keyValue = super.getProperty(key);
        if (keyValue == null && key.compareTo(keyTagId) == 0) {
            return hexValue;
        }

        return keyValue;
    }

    public void setTagId(byte[] bytes) {
        hexValue = toHex(bytes);
    }
}
