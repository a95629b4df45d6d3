/*
 * An ArrayList that also holds one extra value, read and written under the list's own lock.
 */
package b.c.a.buffer;

import java.util.ArrayList;

public class OnceValueList<T> extends ArrayList<T> {
  @SuppressWarnings("unchecked")
  public synchronized <V> V getValue() {
    return (V) value;
  }

  private Object value;
  // value can only be set once
  public synchronized <V> void setValue(V value) {
    // A null argument leaves the value unset for a later call.
    if (this.value == null)
      this.value = value;
  }
}
