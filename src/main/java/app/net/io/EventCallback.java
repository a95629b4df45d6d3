/*
 * An interface with no methods, usable only as a type tag.
 */
package app.net.io;

public interface EventCallback {
}
