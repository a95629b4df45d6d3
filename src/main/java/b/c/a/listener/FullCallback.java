/*
 * Joins Callback and BaseCallback into one type without declaring members of its own.
 */
package b.c.a.listener;

import app.net.io.Callback;

public interface FullCallback extends Callback, BaseCallback {
}
