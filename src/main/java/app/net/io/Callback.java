/*
 * Empty interface: it declares no methods and carries no constants.
 */
package app.net.io;

public interface Callback {
}
