/*
 * Marker interface that adds no members to EventCallback; FullCallback builds on it.
 */
package b.c.a.listener;

import app.net.io.EventCallback;

public interface BaseCallback extends EventCallback {
}
