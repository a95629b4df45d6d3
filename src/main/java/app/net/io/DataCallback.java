/*
 * Declares no members, so implementing it adds only a type.
 */
package app.net.io;

public interface DataCallback {
}
