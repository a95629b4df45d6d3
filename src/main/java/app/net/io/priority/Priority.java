/*
 * Defines no methods or constants; only its type name exists.
 */
package app.net.io.priority;

public interface Priority {
}
