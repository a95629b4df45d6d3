package com.quaberix.flexcoder2.interfaces;

public interface ChoiceListener {
    void onResponse(int button_id, String response);
}
