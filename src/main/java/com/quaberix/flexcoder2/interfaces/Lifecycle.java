/*
 * Callback contract with one hook, onTick, for periodic updates.
 */
package com.quaberix.flexcoder2.interfaces;

public interface Lifecycle {
    void onTick();
}
