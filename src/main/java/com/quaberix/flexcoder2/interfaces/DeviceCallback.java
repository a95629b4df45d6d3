package com.quaberix.flexcoder2.interfaces;

/**
 * Single callback delivering the path of a file to open.
 */
public interface DeviceCallback {
    void onOpenFile(String path);
}
