/*
 * Empty deprecated marker interface; it declares no methods for implementers.
 */
package app.legacy;

@Deprecated
public interface LegacyMarker {
}
