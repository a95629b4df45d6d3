package com.quaberix.flexcoder2.interfaces;

/**
 * Callbacks for an HTTP exchange: connection, returned bytes, or error.
 */
public interface HttpCallback {
    void onReturn(byte[] result);

    void onHttpConnect(String url);

    void onError(Exception exception, boolean downloading);
}
