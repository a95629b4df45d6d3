package com.quaberix.flexcoder2.items;

import android.content.Context;

public class ContextValueItem extends FlexItem {
    public static ContextValueItem instance;

    public static String firstValue = "";
    public static String secondValue = "";
    public static String thirdValue = "";

    public ContextValueItem(Context context, Page parentPage, int newZOrder) {

        super(context, parentPage, newZOrder);
        type = keySystemContactType;

        instance = this;

    }

    public void setValues(String firstValueParam, String secondValueParam, String thirdValueParam) {
        firstValue = firstValueParam;
        secondValue = secondValueParam;
        thirdValue = thirdValueParam;
    }

    @Override
    public String getProperty(String key) {

        String keyValue = super.getProperty(key);
        if (keyValue == null) {

            if (key.compareTo(keyName) == 0) {
                return secondValue;
            }

            if (key.compareTo(keyPhone) == 0) {
                return firstValue;

            }

            if (key.compareTo(keyEmail) == 0) {
                return thirdValue;
            }

        }

        return keyValue;
    }
}
