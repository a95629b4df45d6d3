package com.quaberix.flexcoder2.interfaces;

/**
 * Callback receiving the position and text of a chosen item.
 */
public interface ChoiceListener {
    void onChoice(int index, String item);
}
