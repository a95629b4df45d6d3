/*
 * No members are declared; it serves purely as a type name.
 */
package app.net.io.loader;

public interface CacheKey {
}
