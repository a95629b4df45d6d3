/*
 * Empty type with no methods to implement or call.
 */
package app.net.io.loader;

public interface FetchResult {
}
