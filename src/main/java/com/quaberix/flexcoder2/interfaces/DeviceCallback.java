package com.quaberix.flexcoder2.interfaces;

public interface DeviceCallback {
    void onResult(String result);
}
