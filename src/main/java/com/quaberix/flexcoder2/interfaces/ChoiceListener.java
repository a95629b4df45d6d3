package com.quaberix.flexcoder2.interfaces;

public interface ChoiceListener {
    void onChoice(int button_id, String response);
}
